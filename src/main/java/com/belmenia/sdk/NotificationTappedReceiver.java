/*
 * Broadcast receiver for taps on notifications and on notification actions. A plain tap is handed
 * straight to NotificationTappedManager. An action tap is matched by its title against the actions
 * registered for the notification's category in the config, and the matching action's
 * PendingIntent is rebuilt and sent. When that action targets an Activity, the manager is also
 * told before the intent is sent.
 */
package com.belmenia.sdk;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import java.util.List;

/**
 * Handles taps on Notifications and on Notification Actions.
 * <p>
 * {@link NotificationTappedManager NotificationTappedManager} does the actual handling of
 * the NotificationTapped call.
 */
public class NotificationTappedReceiver extends BroadcastReceiver {
    protected static final String ACTION_TITLE = "ACTION_TITLE";

    private NotificationTappedManager manager;

    /**
     * Construct a receiver that handles NOTIFICATION_TAPPED and NOTIFICATION_ACTION_TAPPED intents.
     */
    public NotificationTappedReceiver(){
        // The public no-argument constructor lets Android create the receiver from the manifest;
        // it takes the manager from the singleton.
        manager = Carnival.getInstance().getNotificationTappedManager();
    }

    protected NotificationTappedReceiver(NotificationTappedManager manager){
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents with any other action are ignored.
        if (intent.getAction().equals("com.belmenia.sdk.NOTIFICATION_TAPPED")) {
            manager.tapped(context, intent);
        } else if (intent.getAction().equals("com.belmenia.sdk.NOTIFICATION_ACTION_TAPPED")) {
            handleActionTapped(context, intent);
        }
    }

   protected void handleActionTapped(final Context context, Intent intent) {
        /** prepare notification. do this here and not in a separate Thread in order to keep the content received in the intent */
        NotificationBundle notificationBundle = new NotificationBundle(intent.getExtras());

        /** ensure notification ID is included in the intent */
        if (notificationBundle.getNotificationId() == null) {
            // Without a notification ID, no action is fired.
            return;
        }

        // retrieve action category
        NotificationConfig config = Carnival.getInstance().getNotificationConfig();
        String category = notificationBundle.getCategory();

        // get the actions of the category
        List<NotificationConfig.ActionWrapper> actions = config.actionCategories.get(category);
        PendingIntent pendingIntent = null;

        // An unknown category gives null actions, and then nothing is sent.
        if(actions != null) {
            for (NotificationConfig.ActionWrapper actionWrapper : actions) {
                // Matching compares each action's title with the ACTION_TITLE extra, and the loop
                // does not stop at the first match, so every action with that title in the
                // category is sent.
                if (actionWrapper.title == null) {
                    continue;
                } else if (actionWrapper.title.equals(intent.getStringExtra(ACTION_TITLE))) {
                    //send the pending intent
                    try {
                        Bundle extras = notificationBundle.getBundle();
                        // This ID becomes the PendingIntent request code inside getAction.
                        int id = notificationBundle.generateAndroidNotificationID();
                        NotificationCompat.Action action = actionWrapper.getAction(context, id, extras);

                        pendingIntent = action.getActionIntent();

                        // The stored action intent is resolved against the package manager to
                        // decide whether the manager is told before sending.
                        if (isActivityIntent(context, actionWrapper.actionIntent)) {
                            manager.actionTapped(context, intent);
                        }

                        pendingIntent.send();

                    } catch (ClassNotFoundException exception) {
                        // Failures are logged for each action, and the loop moves on to the next
                        // one.
                        Carnival.getLogger().e("Carnival", "Cannot build PendingIntent for Action \"" + actionWrapper.title +
                                "\" in category \"" + category + "\":\n" + exception.getMessage());
                    } catch (PendingIntent.CanceledException exception) {
                        Carnival.getLogger().e("Carnival", "Cannot call PendingIntent for Action \"" + actionWrapper.title +
                                "\" in category \"" + category + "\":\n" + exception.getMessage());
                    }
                }
            }
        }
    }

    protected boolean isActivityIntent(Context context, Intent intent){
        ComponentName componentName = null;
        try {
            componentName = intent.resolveActivity(context.getPackageManager());
            if(componentName == null){
                return false;
            }

            Class cls = Class.forName(componentName.getClassName());
            // asSubclass throws ClassCastException for classes that are not Activity subclasses,
            // and the catch below turns that into false.
            cls.asSubclass(Activity.class);
            return true;

        } catch (ClassNotFoundException e) {
            // A class that resolves but cannot be loaded is logged and reported as not an
            // activity.
            Carnival.getLogger().e("Carnival", "Cannot find class \"" + componentName.getClassName() + "\" for intent.");
        } catch (ClassCastException e){
            return false;
        }

        return false;
    }
}
