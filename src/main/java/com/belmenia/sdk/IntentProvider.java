package com.belmenia.sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Objects;

/**
 * Makes the intents the SDK puts on notifications and opens when they are tapped.
 */
class IntentProvider {

    /**
     * A broadcast to {@link NotificationTappedReceiver} carrying the payload: a tap on the
     * notification itself for a null action title, else a tap on the action with that title.
     * The request code is derived from the notification ID and the title, so the PendingIntents
     * of different notifications and actions do not replace one another.
     */
    protected PendingIntent notificationTapped(Context context, Bundle bundle, String actionTitle) {
        Intent intent = new Intent(context, NotificationTappedReceiver.class);
        // The payload rides along, so the receiver can rebuild the NotificationBundle from the
        // extras.
        intent.putExtras(bundle);
        if (actionTitle == null) {
            intent.setAction("com.belmenia.sdk.NOTIFICATION_TAPPED");
        } else {
            intent.setAction("com.belmenia.sdk.NOTIFICATION_ACTION_TAPPED");
            intent.putExtra(NotificationTappedReceiver.ACTION_TITLE, actionTitle);
        }

        // For notification ID 7 and no title: 31 * (31 + 7) + 0 = 1178.
        int requestCode = Objects.hash(new NotificationBundle(bundle).generateAndroidNotificationID(), actionTitle);
        // The same ID and title give the same request code, and FLAG_UPDATE_CURRENT then swaps the
        // newer extras into the existing PendingIntent.
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    protected Intent blank() {
        return new Intent();
    }

    protected Intent messageActivity(Context context, Bundle bundle, String messageId) {
        Intent intent = new Intent(context, MessageActivity.class);
        intent.putExtras(bundle);
        // Put after putExtras, so this ID wins over any the payload holds under the same key.
        intent.putExtra(NotificationBundle.MESSAGE_ID, messageId);
        return intent;
    }

    /**
     * @return the intent that starts the app's launcher activity, or null when it has none
     */
    protected Intent launchIntent(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }
}
