/*
 * Takes progress Messages on the given Looper's thread and passes each type-1 percentage to a
 * RestoreTask held only weakly, so the handler does not keep the task alive.
 */
package com.belrora.leonardocezary.smsimporter.activity.tasks;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belrora.leonardocezary.smsimporter.activity.ImportActivity;

import java.lang.ref.WeakReference;

public class ProgressHandler extends Handler {
    private WeakReference<ImportActivity.RestoreTask> listenerRef;
    public ProgressHandler(Looper looper, ImportActivity.RestoreTask task) {
        super(looper);
        listenerRef = new WeakReference<>(task);
    }

    @Override
    public void handleMessage(Message message) {
        super.handleMessage(message);
        // InsertSmsTask sends type 1 through MessageFactory; messages of any other type are
        // ignored.
        if (message.what == 1) {
            Bundle data = message.getData();
            int percentage = data.getInt("PERCENTAGE");
            listenerRef.get().publishPercent(percentage);
        }
    }
}
