/*
 * Builds a Message whose what field holds the given type and whose Bundle stores the percentage
 * under PERCENTAGE; ProgressHandler reads type 1.
 */
package com.belrora.leonardocezary.smsimporter.activity.tasks;

import android.os.Bundle;
import android.os.Message;

public class MessageFactory {
    public static Message createProgressMessage(int type, int percentage) {
        Bundle data = new Bundle();
        data.putInt("PERCENTAGE", percentage);

        Message message = new Message();
        message.what = type;
        message.setData(data);
        return message;
    }
}
