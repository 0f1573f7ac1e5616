/*
 * Checks how the SDK handles an incoming push: whether it is dropped, posted to the tray or only
 * passed to listeners, and how a notification config's icons, actions, silencer and extenders
 * shape what is posted. start() runs before each test on a plain Application and starts the SDK
 * through Pushes. It collects every bundle given to received listeners and every message id
 * broadcast locally, so tests can assert on both. receive is given key and value pairs for the
 * push data; posted finds a tray notification by its title and gives null when none was posted.
 */
package com.belmenia.sdk;

import static com.belmenia.sdk.Pushes.posted;
import static com.belmenia.sdk.Pushes.receive;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import co.belvirex.app.R;

/** Runs on a plain Application, so the SDK is started here as the app's Application will start it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotificationReceivedTest {
    /**
     * Action of the intent that a tapped notification sends, checked on the content intent of
     * posted pushes.
     */
    private static final String TAPPED = "com.belmenia.sdk.NOTIFICATION_TAPPED";
    private Application app;
    /**
     * Bundles in the order the listener got them, so index 0 is the first push received.
     */
    private final List<Bundle> heard = new ArrayList<>();
    private final List<String> messageBroadcasts = new ArrayList<>();

    @Before
    public void start() {
        // Pushes.start returns the application the SDK runs on, used below for the local broadcast
        // manager and for action intents.
        app = Pushes.start();
        Carnival.addNotificationReceivedListener((context, bundle) -> heard.add(bundle));
        // Only the message intent reaches this receiver, so messageBroadcasts lists the ids of
        // pushes that carried a message_id.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messageBroadcasts.add(intent.getStringExtra("com.belmenia.sdk.MESSAGE_ID"));
            }
        }, new IntentFilter("com.belmenia.MessageIntent"));
    }

    @Test
    public void pushIsPostedInItsChannelIfThatExistsAndListenersAndMessageStreamAreTold() {
        Pushes.notificationManager().createNotificationChannel(
                new NotificationChannel("offers", "Offers", NotificationManager.IMPORTANCE_HIGH));

        receive("title", "Sale", "alert", "All half price", "channel_id", "offers", "message_id", "m1");
        // No channel by that name exists, so this push falls back to channel_default.
        receive("title", "News", "channel_id", "no_such_channel");

        Notification sale = posted("Sale");
        assertEquals("All half price", sale.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("offers", sale.getChannelId());
        assertEquals(R.drawable.ic_launcher, sale.getSmallIcon().getResId());
        assertEquals(TAPPED, shadowOf(sale.contentIntent).getSavedIntent().getAction());
        assertEquals("channel_default", posted("News").getChannelId());
        // Both pushes reach the listeners, but only the first carries a message_id, so there is
        // one broadcast.
        assertEquals(2, heard.size());
        assertEquals("m1", heard.get(0).getString("com.belmenia.sdk.MESSAGE_ID"));
        assertEquals(List.of("m1"), messageBroadcasts);
    }

    @Test
    public void pushWithoutDataIsDroppedAndOneWithoutTextIsOnlyHeard() {
        // A push with no data at all is not passed to the listeners either.
        receive();
        assertTrue(heard.isEmpty());

        // Data without title or alert: listeners hear it, but nothing is posted.
        receive("category", "buy");
        assertEquals(1, heard.size());
        assertTrue(shadowOf(Pushes.notificationManager()).getAllNotifications().isEmpty());
    }

    @Test
    public void silencedPushStaysOutOfTrayButDeepLinkIsPosted() {
        // The silencer answers true for every bundle, yet the push with a deep link is still
        // posted, and the silenced one still reaches the listeners and the message broadcast.
        Carnival.setNotificationConfig(new NotificationConfig().setSilencer((context, bundle) -> true));

        receive("title", "Quiet", "message_id", "m2");
        receive("title", "Link", "deep_link", "belvirex://product/7");

        assertNull(posted("Quiet"));
        assertNotNull(posted("Link"));
        assertEquals(2, heard.size());
        assertEquals(List.of("m2"), messageBroadcasts);
    }

    @Test
    public void configExtendersReplaceBuiltInExtenderAfterContentIntentIsSet() {
        List<Object> contentIntentSeen = new ArrayList<>();
        Carnival.setNotificationConfig(new NotificationConfig()
                .addAction("buy", 0, "Buy", new Intent(app, Pushes.TargetService.class), 0)
                .addNotificationExtender(builder -> {
                    // Building inside the extender shows that the content intent is already on the
                    // builder when config extenders run.
                    contentIntentSeen.add(builder.build().contentIntent);
                    return builder.setContentTitle("Custom").setSmallIcon(android.R.drawable.star_on);
                }));

        receive("title", "Shoes", "alert", "New in", "category", "buy");

        // Found by the title the extender set, not the one in the push.
        Notification custom = posted("Custom");
        assertNotNull(contentIntentSeen.get(0));
        assertEquals(TAPPED, shadowOf(custom.contentIntent).getSavedIntent().getAction());
        assertNull(custom.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals(0, custom.actions == null ? 0 : custom.actions.length);
    }

    @Test
    @SuppressWarnings("deprecation")
    public void builtInExtenderAppliesConfigAndCategoryActions() {
        Uri sound = Uri.parse("android.resource://co.belvirex.app/raw/chime");
        Carnival.setNotificationConfig(new NotificationConfig()
                .setSmallIcon(android.R.drawable.star_on)
                .setLargeIcon(R.drawable.ic_launcher)
                .setColor(0xFF00A5EC)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setLights(0xFFFF0000, 300, 700)
                .setSound(sound)
                .setVibrate(new long[] {0, 100})
                .addAction("buy", 0, "Buy", new Intent(app, Pushes.TargetService.class), 0)
                .addAction("buy", 0, "Later", new Intent(app, Pushes.TargetReceiver.class), 0)
                .addAction("other", 0, "Other", new Intent(app, Pushes.TargetService.class), 0));

        // This builder is handed to the received manager and filled by the SDK, so the test can
        // build it again without a channel afterwards.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app);
        Carnival.getInstance().getNotificationReceivedManager().setBuilder(builder);

        receive("title", "Shoes", "alert", "New in", "category", "buy");

        Notification n = posted("Shoes");
        assertEquals(android.R.drawable.star_on, n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon());
        assertEquals(0xFF00A5EC, n.color);
        // On Android O+ a channel's sound, vibration, lights and defaults replace the ones set on
        // the notification, so they are read back from the same builder built without a channel.
        Notification own = builder.setChannelId(null).build();
        assertEquals(Notification.DEFAULT_LIGHTS, own.defaults);
        assertEquals(0xFFFF0000, own.ledARGB);
        assertEquals(300, own.ledOnMS);
        assertEquals(sound, own.sound);
        assertArrayEquals(new long[] {0, 100}, own.vibrate);
        // The auto-cancel flag removes the notification from the tray once it is tapped.
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(2, n.actions.length);
        Intent later = shadowOf(n.actions[1].actionIntent).getSavedIntent();
        assertEquals("Later", n.actions[1].title);
        assertEquals("com.belmenia.sdk.NOTIFICATION_ACTION_TAPPED", later.getAction());
        // The action's title travels in the intent as an extra under the tapped receiver's
        // ACTION_TITLE key.
        assertEquals("Later", later.getStringExtra(NotificationTappedReceiver.ACTION_TITLE));
    }
}
