/*
 * Service that refuses every bind by returning null from onBind and defines nothing else.
 */
package com.belrora.leonardocezary.smsimporter.receiver;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HeadlessSmsSendService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // binding is not supported
        return null;
    }
}
