package com.belmenia.sdk;

import android.content.Context;
import android.os.Bundle;

/**
 * Told about every received message that has data, also when its notification is silenced or
 * has nothing to show. Add it with
 * {@link Carnival#addNotificationReceivedListener(NotificationReceivedListener)}.
 */
public interface NotificationReceivedListener {

    /**
     * Called on the thread that received the message, before its notification is posted.
     *
     * @param context the context the message was received in
     * @param bundle the message payload, see {@link NotificationBundle}
     */
    void onNotificationReceived(Context context, Bundle bundle);
}
