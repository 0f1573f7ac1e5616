/*
 * Chooses the PendingIntent that fires when a notification is tapped, based on the bundle of
 * notification extras. build tries sources in a fixed order: a deep link, then the config's
 * ContentIntentBuilder, then the config's raw content intent, then a message activity when the
 * extras hold a message ID, and finally the app's launch intent. Deep link and message intents are
 * placed on a back stack behind the launcher activity through the TaskStackBuilder made in the
 * constructor. The other intents become a PendingIntent whose kind follows the target class.
 */
package com.belmenia.sdk;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.TaskStackBuilder;

class NotificationTappedIntentBuilder{

    private Context context;
    private TaskStackBuilder taskStackBuilder;
    private NotificationConfig notificationConfig;
    private IntentProvider intentProvider;

    NotificationTappedIntentBuilder(Context context, IntentProvider intentProvider, NotificationConfig config){
        this.context = context;
        this.intentProvider = intentProvider;
        this.taskStackBuilder = TaskStackBuilder.create(context);
        this.notificationConfig = config;
    }

    public PendingIntent build(Bundle extras){
        NotificationBundle notificationBundle = new NotificationBundle(extras);
        String messageId = extras.getString(NotificationBundle.MESSAGE_ID);

        // check if it's a deep link - if not, check for configs/message
        if (notificationBundle.isDeepLinkNotification()) {
            return buildDeepLinkContentIntent(notificationBundle);
        }

        // A ContentIntentBuilder that returns null is treated as absent, and the raw intent or the
        // later fallbacks are used.
        PendingIntent pendingIntent = buildWithContentIntentBuilder(notificationConfig, extras);
        if(pendingIntent != null){
            return pendingIntent;
        }

        if (notificationConfig.rawContentIntent != null) {
            return buildConfiguredContentIntent(notificationConfig, extras, messageId);
        }

        if (!TextUtils.isEmpty(messageId)) {
            return buildMessageContentIntent(extras, messageId);
        }

        // Can return null when the app has no launch intent.
        return buildDefaultContentIntent(extras);
    }

    protected TaskStackBuilder getTaskStackBuilder(){
        return taskStackBuilder;
    }

    private PendingIntent buildWithContentIntentBuilder(NotificationConfig notificationConfig, Bundle extras) {
        if(notificationConfig.contentIntentBuilder == null){
            return null;
        }

        return notificationConfig.contentIntentBuilder.build(context, extras);
    }

    private PendingIntent buildDeepLinkContentIntent(NotificationBundle notificationBundle){
        String deepLink = notificationBundle.getDeepLink();

        Intent intent = intentProvider.blank();
        intent.putExtras(notificationBundle.getBundle());
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(deepLink));
        intent.addFlags(Intent.FLAG_FROM_BACKGROUND);

        // Request code 0 with FLAG_UPDATE_CURRENT means that a new deep link PendingIntent
        // matching an earlier one updates that one's extras instead of creating a second one.
        return buildBackStackToMainActivity(context, intent, 0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent buildMessageContentIntent(Bundle extras, String messageId) {
        extras.putString(NotificationBundle.MESSAGE_ID, messageId);

        Intent intent = intentProvider.messageActivity(context, extras, messageId);

        return buildBackStackToMainActivity(context, intent, 0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent buildConfiguredContentIntent(NotificationConfig notificationConfig, Bundle extras, String messageId) {
        if (!TextUtils.isEmpty(messageId)) {
            extras.putString(NotificationBundle.MESSAGE_ID, messageId);
        }

        if (notificationConfig.rawContentIntent != null) {
            // The stored raw intent is copied, so the extras and flags added in buildPendingIntent
            // do not change the config's own intent.
            return buildPendingIntent(context, new Intent(notificationConfig.rawContentIntent), extras);
        }

        return null;
    }

    private PendingIntent buildDefaultContentIntent(Bundle extras) {
        Intent launcherIntent = intentProvider.launchIntent(context);
        if (launcherIntent != null) {
            launcherIntent.putExtras(extras);
            return buildPendingIntent(context, launcherIntent, extras);
        }

        return null;
    }

    private PendingIntent buildBackStackToMainActivity(Context context, Intent intent, int requestCode, int flags) {
        Intent launcherIntent = intentProvider.launchIntent(context);
        if (launcherIntent != null) {
            // Intents are appended to the builder created in the constructor; when there is a
            // launch intent it sits under the target, so pressing Back from the target leads to
            // the launcher activity.
            taskStackBuilder.addNextIntent(launcherIntent);
        }

        taskStackBuilder.addNextIntent(intent);

        return taskStackBuilder.getPendingIntent(requestCode, flags);
    }

    /**
     * Create and return a Service, Activity, or BroadcastReceiver PendingIntent based on the
     * specified intent. PendingIntent type is determined based on the class hierarchy (e.g.
     * Service, Activity, or BroadcastReceiver.
     *
     */
    private PendingIntent buildPendingIntent(Context context, Intent intent, Bundle extras)
            throws IllegalArgumentException {

        PendingIntent pendingIntent = null;
        Class targetReceiverClass = null;

        intent.addFlags(Intent.FLAG_FROM_BACKGROUND);

        /** default to PendingIntent.FLAG_UPDATE_CURRENT and a time based request code unless the intent specifies them */
        int id = (int) System.currentTimeMillis() & 0xfffffff;
        // Values stored by setDefaultContentIntent under these keys override the defaults; other
        // intents fall back to FLAG_UPDATE_CURRENT and the time-based ID.
        int flags = intent.getIntExtra(NotificationConfig.EXTRA_KEY_FLAGS, PendingIntent.FLAG_UPDATE_CURRENT);
        // When no request code is stored, the time-based ID is used: the cast keeps the clock's
        // low 32 bits and the mask keeps 28 of them, so the ID is non-negative, and low bits
        // 0x1234ABCD become 0x0234ABCD.
        int requestCode = intent.getIntExtra(NotificationConfig.EXTRA_KEY_REQUEST_CODE, id);

        /** retrieve assigned class */
        intent.putExtras(extras);
        // An intent with no component enters neither branch below, and the method returns null.
        if (intent.getComponent() != null) {
            try {
                targetReceiverClass = Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                String intentClassString = intent.getComponent().getClassName();
                Intent launcherIntent = intentProvider.launchIntent(context);

                // If the named class cannot be loaded, the launcher activity is used instead;
                // targetReceiverClass stays null, so the type checks below are skipped and this
                // PendingIntent is returned.
                pendingIntent = PendingIntent.getActivity(context, requestCode, launcherIntent, flags);

                Carnival.getLogger().e("Carnival", "Failed to find class \"" + intentClassString + "\" while building Notification PendingIntent, reverting to Application's Launcher Activity: " + launcherIntent);
            }
        }

        /** build PendingIntent */
        if (targetReceiverClass != null) {
            // MessageActivity is tested before the generic types, so a matching target gets the
            // launcher back stack instead of a standalone PendingIntent.
            if (MessageActivity.class.isAssignableFrom(targetReceiverClass)) {
                pendingIntent = buildBackStackToMainActivity(context, intent, requestCode, flags);
            } else if (Service.class.isAssignableFrom(targetReceiverClass)) {
                pendingIntent = PendingIntent.getService(context, requestCode, intent, flags);
            } else if (Activity.class.isAssignableFrom(targetReceiverClass)) {
                pendingIntent = PendingIntent.getActivity(context, requestCode, intent, flags);
            } else if (BroadcastReceiver.class.isAssignableFrom(targetReceiverClass)) {
                pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, flags);
            } else {
                // A class that is none of these types is rejected with IllegalArgumentException,
                // which build passes on to its caller.
                throw new IllegalArgumentException("All Intents used in notification actions should be explicitly defined with a Service, Activity, or BroadcastReceiver class");
            }
        }

        return pendingIntent;
    }
}
