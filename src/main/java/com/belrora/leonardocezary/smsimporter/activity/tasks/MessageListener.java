/*
 * Callback that TaskExecutor.dispatchMessage hands each progress Message to.
 */
package com.belrora.leonardocezary.smsimporter.activity.tasks;

import android.os.Message;

public interface MessageListener {
    void onMessage(Message message);
}
