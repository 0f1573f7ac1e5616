package com.belmenia.sdk;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Does what {@link NotificationTappedReceiver} receives: opens a tapped notification's content,
 * and tidies up before an action opens an activity.
 */
class NotificationTappedManager {
    private IntentProvider intentProvider;

    NotificationTappedManager(IntentProvider intentProvider) {
        this.intentProvider = intentProvider;
    }

    /**
     * Sends the content PendingIntent that {@link NotificationTappedIntentBuilder} picks for the
     * payload in the intent's extras, with the config in use at the time of the tap. Nothing is
     * sent when it finds none (no launcher activity).
     */
    protected void tapped(Context context, Intent intent) {
        NotificationTappedIntentBuilder builder = new NotificationTappedIntentBuilder(context, intentProvider,
                Carnival.getInstance().getNotificationConfig());
        // Nothing here keeps state between taps: a new builder is made for each one.
        PendingIntent pendingIntent = builder.build(intent.getExtras());
        if (pendingIntent == null) {
            return;
        }

        try {
            // A canceled PendingIntent is only logged; the tap then does nothing.
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            Carnival.getLogger().e("Carnival", "Cannot call content PendingIntent: " + e.getMessage());
        }
    }

    /**
     * Cancels the tapped notification and closes the notification shade, so the activity the
     * action starts is seen. An action tap does not dismiss either by itself.
     */
    @SuppressWarnings("deprecation")
    protected void actionTapped(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The ID comes from the payload's fields alone, so the action title in these extras leaves
        // it equal to the posted notification's ID.
        notificationManager.cancel(new NotificationBundle(intent.getExtras()).generateAndroidNotificationID());
        // This broadcast is deprecated, hence the suppression on the method.
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }
}
