/*
 * Receives push messages, tells the registered listeners, and posts a notification built from the
 * message's NotificationBundle unless the configured silencer suppresses it. onMessageReceived
 * runs the flow in order: listeners first, then publishCarnivalMessage, then a local broadcast of
 * the message ID. The notification manager, builder and config can be injected through the
 * setters, and when one is left null the system service, a fresh builder or the singleton's config
 * is used instead. Calls into app-supplied code (listeners, silencer and custom extenders) are
 * each wrapped in lockThread/unlockThread on the executor for the current thread ID.
 */
package com.belmenia.sdk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashSet;
import java.util.Set;

/** Handles Notifications as they are received, posting
 * the Notifications based on their {@link NotificationBundle}.
 */
class NotificationReceivedManager {

    private IntentProvider intentProvider;
    private NotificationCompat.Builder builder;
    private NotificationManager notificationManager;
    private NotificationConfig notificationConfig;
    /**
     * A HashSet, so adding the same listener twice registers it once, and the order in which
     * listeners are called is unspecified.
     */
    private Set<NotificationReceivedListener> listeners = new HashSet<>();
    private LockingExecutorService executorService;


    NotificationReceivedManager(IntentProvider intentProvider, LockingExecutorService executorService) {
        this.intentProvider = intentProvider;
        this.executorService = executorService;
    }

    protected void setNotificationManager(NotificationManager manager){
        notificationManager = manager;
    }

    protected void setBuilder(NotificationCompat.Builder builder){
        this.builder = builder;
    }

    protected void setNotificationConfig(NotificationConfig config){
        notificationConfig = config;
    }

    protected NotificationConfig getNotificationConfig(){
        // A config set through setNotificationConfig wins; otherwise the singleton's config is
        // read on each call, so later changes made there are picked up.
        return notificationConfig == null ? Carnival.getInstance().getNotificationConfig() : notificationConfig;
    }

    private NotificationManager getNotificationManager(Context context){
        return notificationManager == null ? (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE) : notificationManager;
    }

    private NotificationCompat.Builder getBuilder(Context context){
        // An injected builder is reused for every message, while without one each call gets a new
        // builder, so settings from one notification do not carry into the next.
        return builder == null ? new NotificationCompat.Builder(context) : builder;
    }

    /**
     * Adds a listener that is told about every received notification.
     * @param listener listens for an onNotificationReceived event and sends it back to the app
     */
    public void addListener(NotificationReceivedListener listener) {
        listeners.add(listener);
    }

    /**
     * Handles a received message: informs the listeners, posts the notification unless it is
     * silenced, and broadcasts the message ID locally if the payload has one.
     *
     * @param context The context used to post the notification
     * @param message The received message; messages without data are ignored
     * @see NotificationBundle
     */
    public void onMessageReceived(Context context, RemoteMessage message) {
        // Messages with a null or empty data map produce no listener call, no notification and no
        // broadcast.
        if (message == null || message.getData() == null || message.getData().isEmpty()) {
            return;
        }

        CarnivalNotificationExtender extender = getCarnivalNotificationExtender();
        NotificationBundle notificationBundle = new NotificationBundle(message);

        // Listeners are told before any silencing decision, so they also see messages that are
        // never shown.
        sendNotificationToListeners(context, notificationBundle.getBundle());

        // deep link notifications are always published and never silenced
        if(notificationBundle.isDeepLinkNotification()) {
            publishCarnivalMessage(context, notificationBundle, extender);
        }else {
            String messageId = notificationBundle.getMessageIdFromPayload();

            if (!isSilentNotification(context, notificationBundle.getBundle(), getNotificationConfig())) {
                publishCarnivalMessage(context, notificationBundle, extender);
            }

            if (messageId != null) {
                // Note: this is sent regardless of whether the notification is published or not
                Intent messageIntent = new Intent("com.belmenia.MessageIntent");
                messageIntent.putExtra(NotificationBundle.MESSAGE_ID, messageId);
                LocalBroadcastManager.getInstance(context).sendBroadcast(messageIntent);
            }
        }
    }

    private boolean isSilentNotification(Context context, Bundle notificationData, NotificationConfig notificationConfig) {
        // Without a silencer, no message counts as silent.
        if (notificationConfig.silencer == null) {
            return false;
        }

        // The finally block makes the unlock call run even when the silencer throws.
        long threadId = Thread.currentThread().getId();
        try {
            executorService.lockThread(threadId);
            return notificationConfig.silencer.isSilent(context, notificationData);
        } finally {
            executorService.unlockThread(threadId);
        }
    }

    private void sendNotificationToListeners(Context context, Bundle data) {
        if (listeners.size() == 0) {
            return;
        }

        long threadId = Thread.currentThread().getId();
        try {
            executorService.lockThread(threadId);
            for (NotificationReceivedListener listener : listeners) {
                listener.onNotificationReceived(context, data);
            }
        } finally {
            executorService.unlockThread(threadId);
        }
    }

    private void publishCarnivalMessage(Context context, NotificationBundle notificationBundle, CarnivalNotificationExtender extender) {
        String message = notificationBundle.getAlert();
        String title = notificationBundle.getTitle();

        // A payload with neither alert nor title text is dropped without posting anything.
        if (TextUtils.isEmpty(message) && TextUtils.isEmpty(title)) {
            return;
        }

        // The notification ID comes from the bundle, so two payloads that yield the same ID
        // replace each other in the tray.
        int notificationId = notificationBundle.generateAndroidNotificationID();
        Bundle extras = notificationBundle.getBundle();
        NotificationCompat.Builder builder = getBuilder(context);
        builder.setExtras(extras);

        // Custom extenders replace the built-in CarnivalNotificationExtender entirely, and the
        // content intent is set here from the intent provider before they run, so an extender can
        // still override it.
        if(getNotificationConfig().hasNotificationExtenders()) {
            builder.setContentIntent(intentProvider.notificationTapped(context, extras, null));
            applyCustomNotificationExtensions(builder);
        }else{
            builder.extend(extender);
        }

        NotificationManager notificationManager = getNotificationManager(context);
        if(isOreoOrLater()) {
            NotificationChannel channel = getNotificationConfig().getDefaultNotificationChannel();
            // The default channel is created before every post, because on Oreo and later the
            // channel has to exist before notify or the notification is not shown; re-creating an
            // existing channel ID does not reset it.
            notificationManager.createNotificationChannel(channel);

            // A payload channel ID is used only if the app has already created that channel, since
            // nothing here creates it.
            NotificationChannel overrideChannel = notificationManager.getNotificationChannel(notificationBundle.getChannelId());
            // When the payload names a channel that exists on the device it is used; otherwise the
            // default channel is used.
            if (overrideChannel == null) {
                builder.setChannelId(channel.getId());
            } else {
                builder.setChannelId(overrideChannel.getId());
            }

        }

        notificationManager.notify(notificationId, builder.build());
    }

    private void applyCustomNotificationExtensions(NotificationCompat.Builder builder) {
        long threadId = Thread.currentThread().getId();
        try {
            executorService.lockThread(threadId);
            // Extenders run in HashSet order, which is unspecified, so a later extender can
            // overwrite fields that an earlier one set.
            for (NotificationCompat.Extender extender : getNotificationConfig().extenders) {
                builder.extend(extender);
            }
        } finally {
            executorService.unlockThread(threadId);
        }
    }

    public Boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * A new instance is created for each message.
     */
    private CarnivalNotificationExtender getCarnivalNotificationExtender(){
        return new CarnivalNotificationExtender();
    }
}
