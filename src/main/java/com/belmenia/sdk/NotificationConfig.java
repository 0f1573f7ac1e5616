package com.belmenia.sdk;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Modify the appearance and behaviour of Notifications received by your app, such as the
 * icons, color, lights, sound and vibration, the content intent and notification Actions.
 */
public final class NotificationConfig {
    /**
     * The two extra keys below are written into the default content intent and read back when its
     * PendingIntent is built, so both sides must use the same names.
     */
    protected static final String EXTRA_KEY_REQUEST_CODE = "com.belmenia.sdk.EXTRA_KEY_REQUEST_CODE";
    protected static final String EXTRA_KEY_FLAGS = "com.belmenia.sdk.EXTRA_KEY_FLAGS";
    protected int color = 0;
    protected int defaults = 0;
    protected int smallIcon = 0;
    protected int largeIcon = 0;
    protected int lightsArgb = 0;
    protected int lightsOnMs = 0;
    protected int lightsOffMs = 0;
    protected Uri sound;
    /**
     * Starts as an empty array rather than null, so an unset vibration pattern can be read without
     * a null check.
     */
    protected long[] vibrate = new long[0];
    protected NotificationSilencer silencer;

    protected ContentIntentBuilder contentIntentBuilder;
    protected Intent rawContentIntent;

    /**
     * Maps a payload category to its actions in the order they were added; a category key can only
     * appear once, but titles inside a list may repeat.
     */
    protected HashMap<String, List<ActionWrapper>> actionCategories = new HashMap<>();

    /**
     * A set, so adding the same extender instance twice applies it only once; the order in which
     * extenders run is not defined.
     */
    protected Set<NotificationCompat.Extender> extenders = new HashSet<>();

    protected NotificationChannel notificationChannel;

    /**
     * Modify the {@link NotificationSilencer} with which you want to handle notifications.
     * <p>
     * If NotificationSilencer#isSilent(Context, Bundle) returns true, the notification will
     * not be posted to the notification tray.
     *
     * @param notificationSilencer an instance of an class implementing NotificationSilencer
     */
    public NotificationConfig setSilencer(NotificationSilencer notificationSilencer) {
        silencer = notificationSilencer;

        return this;
    }

    /**
     * Adds a {@link NotificationCompat.Extender NotificationCompat.Extender}
     * to every Notification received by the app.
     * <p>
     * Note that if a NotificationCompat.Extender is added, the default Carnival extender will not
     * be used.
     *
     * @param extender a NotificationCompat.Extender to be applied to each Notification
     * @see NotificationCompat.Extender
     */
    public NotificationConfig addNotificationExtender(NotificationCompat.Extender extender) {
        extenders.add(extender);

        return this;
    }

    /**
     *
     * @return a Boolean on whether or not a NotificationCompat.Extender has been added with
     * NotificationConfig#addNotificationExtender(NotificationCompat.Extender)
     */
    protected boolean hasNotificationExtenders(){
        // Any extender at all switches off the built-in Carnival extender when a notification is
        // posted.
        return extenders.size() > 0;
    }

    /**
     * Modify the notification color.
     * <p>
     * Caution: Android is expecting an ARGB value, not an RGB one. If you want to pass in an RGB
     * value, make sure to add 0xFF to beginning your hexadecimal value to make an ARGB. For example
     * if you want a blue color of 00a5ec, make sure to pass in 0xFF00a5ec.
     *
     * @param color  the baseline notification color.
     */
    public NotificationConfig setColor(int color) {
        this.color = color;

        return this;
    }

    /**
     * Use the bitmask defined in {@link android.app.Notification}
     *
     * @param defaults Bitfield of flags indicating if defaults or actions should be used
     * @see android.app.Notification
     */
    public NotificationConfig setDefaults(int defaults) {
        this.defaults = defaults;

        return this;
    }

    /**
     * Modify the small notification icon drawable resource.
     *
     * @param smallIconResId  the resource ID of the icon.
     */
    public NotificationConfig setSmallIcon(int smallIconResId) {
        this.smallIcon = smallIconResId;

        return this;
    }

    /**
     * Modify the large notification icon drawable resource.
     *
     * @param largeIconResId  the resource ID of the icon.
     */
    public NotificationConfig setLargeIcon(int largeIconResId) {
        this.largeIcon = largeIconResId;

        return this;
    }

    /**
     * <p>
     * Carnival uses the NotificationChannel for Android Oreo+, to provide channels into which Notifications
     * can be posted. For more information about Notification channels on Android, see
     * https://developer.android.com/training/notify-user/channels.html
     * <p>
     * This method allows you to change the default notification channel that Carnival uses.
     * Notifications whose channel ID does not match an existing notification channel on the
     * device are posted to the default channel.
     * <p>
     * @param notificationChannel the {@link NotificationChannel} that Carnival's default channel
     *                            should become in place of the one it creates by default.
     * @see NotificationConfig#setDefaultContentIntent(Intent, int, int)
     * @see NotificationConfig#setContentIntentBuilder(ContentIntentBuilder)
     */
    public NotificationConfig setDefaultNotificationChannel(NotificationChannel notificationChannel) {
        this.notificationChannel = notificationChannel;

        return this;
    }

    /**
     *
     * @return Retrieves the {@link NotificationChannel} that your app uses as a default notification
     * channel.
     */
    protected NotificationChannel getDefaultNotificationChannel(){
        if(isOreoOrLater() && notificationChannel == null){
            // Created lazily and kept, so every later call on Oreo or above returns this same
            // channel object; below Oreo this stays null unless one was set.
            notificationChannel = new NotificationChannel("channel_default",
                    "Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT);
        }

        return notificationChannel;
    }

    /**
     * Set the notification LED color and flashing speed.
     */
    public NotificationConfig setLights(int argb, int onMs, int offMs) {
        this.lightsArgb = argb;
        this.lightsOnMs = onMs;
        this.lightsOffMs = offMs;

        return this;
    }

    /**
     * Set the notification sound.
     */
    public NotificationConfig setSound(Uri sound) {
        this.sound = sound;

        return this;
    }

    /**
     * Set the notification vibration settings.
     */
    public NotificationConfig setVibrate(long[] vibrate) {
        this.vibrate = vibrate;

        return this;
    }

    /**
     * Define the default notification content.
     * <p>
     * This will affect all Notifications received by your app, when tapped on.
     * <p>
     * Note that deep link Notifications will always use the relevant deep link's Activity instead
     * of the one sent here.
     * </p>
     *
     * @param intent a raw Intent you wish to use for the default Notification content
     * @param requestCode the request code used to differentiate the PendingIntent from others
     * @param flags See {@link Flags}
     * @see NotificationConfig#setContentIntentBuilder(ContentIntentBuilder)
     */
    public NotificationConfig setDefaultContentIntent(Intent intent, int requestCode, @Flags int flags) {
        // The request code and flags travel inside the intent as extras; the PendingIntent builder
        // reads them back and falls back to its own defaults when they are missing.
        intent.putExtra(EXTRA_KEY_REQUEST_CODE, requestCode);
        intent.putExtra(EXTRA_KEY_FLAGS, flags);
        // The intent is stored as given, so changes the caller makes to it later are seen when a
        // notification is tapped.
        rawContentIntent = intent;

        return this;
    }

    /**
     * Define a ContentIntentBuilder to configure the Notification content intent.
     * <p>
     * Note that deep link Notifications will always use the relevant deep link's Activity.
     * </p>
     *
     * @param builder a ContentIntentBuilder, that will create a PendingIntent to be used when a Notification is tapped
     * @see ContentIntentBuilder#build(Context, Bundle)
     * @see NotificationConfig#setDefaultContentIntent(Intent, int, int)
     */
    public NotificationConfig setContentIntentBuilder(ContentIntentBuilder builder) {
        contentIntentBuilder = builder;

        return this;
    }

    /**
     * Add an Action to a notification category.
     * <strong>This will send a PendingIntent when the Action is tapped.</strong>
     * <p>
     * Add Actions to a category to send with the Notification with the same category
     * in the payload.
     * <pre><code>
     * NotificationConfig.addAction("buy_category", R.drawable.action_buy_image, "Buy", buyActionIntent, 0)
     * NotificationConfig.addAction("buy_category", R.drawable.action_cart_image, "Add to Cart", addToCartIntent, 0)
     * </code></pre>
     *
     * <p>By adding an {@link Activity} as the PendingIntent, an Action can start the desired Activity when tapped.
     * You can also use {@link Service Services} and/or {@link BroadcastReceiver BroadcastReceivers} to perform more
     * custom operations without starting Activities. </p>
     *
     * @param category a category to which the Action should be added. This should match the category
     *                 specified in the notification payload.
     * @param iconResId An icon resource id to be displayed with the action.
     * @param title Title string to be displayed for the action.
     * @param intent The Intent to start when the action is tapped.
     * @param flags See {@link Flags}
     */
    public NotificationConfig addAction(String category, int iconResId, CharSequence title, Intent intent,
                                        @Flags int flags) {
        return addAction(category, iconResId, title, intent, null, flags);
    }
    /**
     * Add an Action to a notification category.
     * <strong>This will send a PendingIntent when the Action is tapped.</strong>
     * <p>
     * Add Actions to a category to send with the Notification with the same category
     * in the payload.
     * <pre><code>
     * NotificationConfig.addAction("buy_category", R.drawable.action_buy_image, "Buy", buyActionIntent, 0)
     * NotificationConfig.addAction("buy_category", R.drawable.action_cart_image, "Add to Cart", addToCartIntent, 0)
     * </code></pre>
     *
     * <p>By adding an {@link Activity} as the PendingIntent, an Action can start the desired Activity when tapped.
     * You can also use {@link Service Services} and/or {@link BroadcastReceiver BroadcastReceivers} to perform more
     * custom operations without starting Activities. </p>
     *
     * @param category a category to which the Action should be added. This should match the category
     *                 specified in the notification payload.
     * @param iconResId An icon resource id to be displayed with the action.
     * @param title Title string to be displayed for the action.
     * @param intent The Intent to start when the action is tapped.
     * @param remoteInput A {@link RemoteInput} to allow user text input.
     * @param flags See {@link Flags}
     */
    public NotificationConfig addAction(String category, int iconResId, CharSequence title, Intent intent,
                                        RemoteInput remoteInput, @Flags int flags) {
        // Missing categories get a new list; an existing list is appended to, so calling this
        // twice with the same title adds two actions.
        List<ActionWrapper> actions = actionCategories.get(category);
        if (actions == null) {
            actions = new ArrayList<>();
        }

        ActionWrapper wrapper = new ActionWrapper();
        wrapper.title = title;
        wrapper.icon = iconResId;
        wrapper.actionIntent = intent;
        wrapper.flags = flags;
        wrapper.remoteInput = remoteInput;

        actions.add(wrapper);
        // Putting the list back is only needed the first time a category is seen, and is harmless
        // afterwards.
        actionCategories.put(category, actions);

        return this;
    }

    /**
     * Defines which flags used to create the PendingIntent for Notification Actions.
     */
    @Retention(RetentionPolicy.CLASS)
    public @interface Flags {}

    private static Boolean isOreoOrLater(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Holds one action's settings until a notification is built; the PendingIntent is created
     * then, not when the action is added.
     */
    protected class ActionWrapper {
        public CharSequence title;
        public int icon;
        public Intent actionIntent;
        public int flags;
        public RemoteInput remoteInput;

        /**
         * The id is passed as the PendingIntent request code, and the extras are merged into a
         * copy of the stored intent, so one call's extras do not reach the next.
         */
        public NotificationCompat.Action getAction(Context context, int id, Bundle extras) throws ClassNotFoundException, IllegalArgumentException {
            Intent actionIntent = this.actionIntent == null ? null : new Intent(this.actionIntent);

            PendingIntent pendingIntent = null;
            Class targetReceiverClass = null;

            /** create PendingIntent. Supported actions are Service, Activity, BroadcastReceiver */

            if (actionIntent != null && actionIntent.getComponent() != null) {
                actionIntent.putExtras(extras);
                // Throws ClassNotFoundException when the named class is not on the classpath; the
                // caller has to handle it.
                targetReceiverClass = Class.forName(actionIntent.getComponent().getClassName());
            } else {
                throw new IllegalArgumentException("All Intents used in notification actions should be explicitly defined with a Service, Activity, or BroadcastReceiver class");
            }

            if (targetReceiverClass != null) {
                // Service is checked first; a class that is none of the three supported types gets
                // an IllegalArgumentException.
                if (Service.class.isAssignableFrom(targetReceiverClass)) {
                    pendingIntent = PendingIntent.getService(context, id, actionIntent, flags);
                } else if (Activity.class.isAssignableFrom(targetReceiverClass)) {
                    pendingIntent = PendingIntent.getActivity(context, id, actionIntent, flags);
                } else if (BroadcastReceiver.class.isAssignableFrom(targetReceiverClass)) {
                    pendingIntent = PendingIntent.getBroadcast(context, id, actionIntent, flags);
                } else {
                    throw new IllegalArgumentException("All Intents used in notification actions should be explicitly defined with a Service, Activity, or BroadcastReceiver class");
                }
            }

            /** build NotificationCompat.Action from pendingIntent */
            NotificationCompat.Action.Builder builder = new NotificationCompat.Action.Builder(icon, title, pendingIntent);
            // The remote input is optional and only attached when one was given.
            if (remoteInput != null) {
                builder.addRemoteInput(remoteInput);
            }
            return builder.build();

        }


    }

}
