package com.belmenia.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Drives the SDK as the app and the system do: start, receive a push, tap. */
final class Pushes {
    private Pushes() {
    }

    static Application start() {
        Application app = RuntimeEnvironment.getApplication();
        Carnival.startEngine(app, "test-app-key");
        return app;
    }

    /** Delivers a data message (keys and values alternating) to the messaging service. */
    static void receive(String... keysAndValues) {
        Bundle data = new Bundle();
        // An odd number of arguments throws ArrayIndexOutOfBoundsException at the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // A new service instance is used for each push.
        Robolectric.buildService(CarnivalMessageListenerService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
        // Runs the work the SDK posted to the main looper before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static NotificationManager notificationManager() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    /** The posted notification with this title, or null. */
    static Notification posted(String title) {
        for (Notification n : shadowOf(notificationManager()).getAllNotifications()) {
            // The first notification whose title matches wins.
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                return n;
            }
        }
        return null;
    }

    /** The system's side of a tap: the broadcast the PendingIntent holds, to a new receiver. */
    static void tap(PendingIntent pendingIntent) {
        // A new receiver handles each tap, as the system would make one per broadcast.
        new NotificationTappedReceiver().onReceive(RuntimeEnvironment.getApplication(),
                shadowOf(pendingIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static class TargetActivity extends Activity {
    }

    public static class TargetService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    public static class TargetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
