package com.belmenia.sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

/**
 * Builds the PendingIntent sent when a notification is tapped. Set it with
 * {@link NotificationConfig#setContentIntentBuilder(ContentIntentBuilder)}.
 */
public interface ContentIntentBuilder {

    /**
     * Called when the notification is tapped, except for deep link notifications, which always
     * open their link. Returning null falls through to the default content intent, then to the
     * message screen or the launcher activity.
     *
     * @param context the context the tap was received in
     * @param bundle the payload of the tapped notification, see {@link NotificationBundle}
     * @return the PendingIntent to send, or null
     */
    PendingIntent build(Context context, Bundle bundle);
}
