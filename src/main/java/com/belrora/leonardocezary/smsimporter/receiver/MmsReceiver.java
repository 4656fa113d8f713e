/*
 * Broadcast receiver with an empty onReceive, so each delivered intent is ignored.
 */
package com.belrora.leonardocezary.smsimporter.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
