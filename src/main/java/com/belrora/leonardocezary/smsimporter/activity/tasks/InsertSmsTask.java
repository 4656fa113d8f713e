package com.belrora.leonardocezary.smsimporter.activity.tasks;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Callable;

/*
Inserts the given messages into the SMS inbox and reports progress as a percentage.
 */
public class InsertSmsTask implements Callable {
    private List<ContentValues> values;
    private ContentResolver resolver;
    private WeakReference<TaskExecutor> listenerRef;

    // report progress through the executor to its listener
    private void reportProgress(int percentage) {
        // Type 1 is the only message type ProgressHandler acts on.
        Message message = MessageFactory.createProgressMessage(1, percentage);
        if (listenerRef != null && listenerRef.get() != null)
            listenerRef.get().dispatchMessage(message);
    }

    public void setResolver(ContentResolver resolver) {
        this.resolver = resolver;
    }

    public void setListener(TaskExecutor executor) {
        listenerRef = new WeakReference<TaskExecutor>(executor);
    }

    public void setValues(List<ContentValues> values) {
        this.values = values;
    }

    /**
     * The interrupt flag is checked once, before the first insert; after that every value is
     * inserted. Always returns null. With an empty list no insert runs and only 100 is reported.
     */
    @Override
    public Object call() {
        try {
            if (Thread.interrupted())
                throw new InterruptedException();

            // we want to reduce the number of UI calls
            boolean isBigList = values.size() >= 5;
            // With 12 values, progress is sent at i = 0, 5 and 10 as 0, 41 and 83 percent, then
            // 100 after the loop; 100 is never sent inside the loop.
            for (int i = 0; i < values.size(); i++) {
                ContentValues value = values.get(i);
                resolver.insert(Uri.parse("content://sms/inbox"), value);
                // if is a big list call once every 5th item, or
                // if is a small list call once per item
                if ((isBigList && i % 5 == 0) ||
                        !isBigList)
                    // report progress
                    reportProgress((i * 100) / values.size());
            }

            // report completion
            reportProgress(100);
        }
        catch(InterruptedException e) {
            e.printStackTrace();
        }

        return null;
    }
}
