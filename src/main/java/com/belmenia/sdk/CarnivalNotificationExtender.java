package com.belmenia.sdk;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import java.util.List;

/**
 * The built-in look of a notification, used when the config has no extenders of its own: the
 * payload's title and alert with the config's icons, colour, sound, vibration, lights and
 * defaults, a tap that goes through {@link NotificationTappedReceiver}, and the actions of the
 * payload's category.
 * <p>
 * The payload is read from the builder's extras, so these must be set before this extender is
 * applied.
 */
class CarnivalNotificationExtender implements NotificationCompat.Extender {

    @Override
    public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
        // Needs startEngine() to have run: before it the context and config are null.
        Context context = Carnival.getInstance().getApplicationContext();
        // This Bundle is the payload. The same one goes into every PendingIntent below, so each
        // tap carries it.
        Bundle extras = builder.getExtras();
        NotificationBundle notificationBundle = new NotificationBundle(extras);
        NotificationConfig config = Carnival.getInstance().getNotificationConfig();
        IntentProvider intentProvider = Carnival.getInstance().getIntentProvider();

        // The alert is both the collapsed text and the expanded big text, so a long alert can be
        // read in full.
        builder.setContentTitle(notificationBundle.getTitle())
                .setContentText(notificationBundle.getAlert())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationBundle.getAlert()))
                // Without an icon in the config the app's own icon is used.
                .setSmallIcon(config.smallIcon != 0 ? config.smallIcon : context.getApplicationInfo().icon)
                .setColor(config.color)
                .setDefaults(config.defaults)
                .setLights(config.lightsArgb, config.lightsOnMs, config.lightsOffMs)
                .setSound(config.sound)
                .setVibrate(config.vibrate)
                .setAutoCancel(true)
                .setContentIntent(intentProvider.notificationTapped(context, extras, null));

        // 0 means no large icon, and nothing is decoded.
        if (config.largeIcon != 0) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), config.largeIcon));
        }

        // Each action tap is a broadcast naming the action's title; the receiver then sends the
        // action's own intent.
        List<NotificationConfig.ActionWrapper> actions = config.actionCategories.get(notificationBundle.getCategory());
        // A category with no configured actions adds no buttons.
        if (actions != null) {
            for (NotificationConfig.ActionWrapper action : actions) {
                // Each action's request code is hashed with its title, so actions with distinct
                // titles and the content tap don't replace one another's PendingIntent.
                builder.addAction(action.icon, action.title,
                        intentProvider.notificationTapped(context, extras, String.valueOf(action.title)));
            }
        }

        return builder;
    }
}
