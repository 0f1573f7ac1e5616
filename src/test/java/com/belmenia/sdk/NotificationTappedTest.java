/*
 * Checks what the SDK does when a posted push notification, or one of its action buttons, is
 * tapped. Each test sets a notification config on Carnival and delivers a data push through
 * Pushes.receive. It then finds the posted Notification by its title with Pushes.posted and
 * replays its PendingIntent into a new NotificationTappedReceiver with Pushes.tap. Results are
 * read from Robolectric's shadow application: the queues of started activities and started
 * services, and the list of sent broadcasts. Each getNext call takes the oldest remaining intent,
 * so the assertions also check the order in which the receiver issued them.
 */
package com.belmenia.sdk;

import static com.belmenia.sdk.Pushes.posted;
import static com.belmenia.sdk.Pushes.receive;
import static com.belmenia.sdk.Pushes.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import co.belvirex.app.R;

/** Runs on a plain Application, so the SDK is started here as the app's Application will start it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotificationTappedTest {
    private Application app;
    private ShadowApplication shadowApp;
    /**
     * The component the package manager resolves as this app's launch target; tests compare
     * started activities against it.
     */
    private ComponentName launcher;

    @Before
    public void start() {
        app = Pushes.start();
        shadowApp = shadowOf(app);
        // getLaunchIntentForPackage gives null when the package has no launcher activity, so this
        // chain needs one to be registered before any test runs.
        launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent();
    }

    @Test
    public void deepLinkTapOpensLinkOverLauncher() {
        Carnival.setNotificationConfig(new NotificationConfig()
                .setContentIntentBuilder((context, bundle) -> PendingIntent.getBroadcast(context, 1, new Intent("built"), 0)));
        receive("title", "Shoes", "deep_link", "belvirex://product/7", "message_id", "m1");

        tap(posted("Shoes").contentIntent);

        // Started activities are read in issue order: the deep-link view comes first, then the
        // launcher.
        Intent link = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("belvirex://product/7"), link.getData());
        assertEquals(launcher, shadowApp.getNextStartedActivity().getComponent());
        // No broadcast at all shows the builder's "built" PendingIntent was never sent, so a
        // deep_link in the payload wins over the content intent builder.
        assertTrue(shadowApp.getBroadcastIntents().isEmpty());
    }

    @Test
    public void contentIntentBuilderComesBeforeDefaultContentIntentWhichComesBeforeMessageScreen() {
        // The builder gives null for any title other than "Built", which lets "Plain" fall through
        // to the default content intent.
        Carnival.setNotificationConfig(new NotificationConfig()
                .setDefaultContentIntent(new Intent(app, Pushes.TargetService.class), 42, PendingIntent.FLAG_CANCEL_CURRENT)
                .setContentIntentBuilder((context, bundle) -> "Built".equals(bundle.getString("title"))
                        ? PendingIntent.getBroadcast(context, 1, new Intent("built"), 0) : null));
        receive("title", "Built");
        receive("title", "Plain", "message_id", "m2");

        tap(posted("Built").contentIntent);
        assertEquals("built", shadowApp.getBroadcastIntents().get(0).getAction());
        // Null here shows the default content intent was not used for the notification the builder
        // handled.
        assertNull(shadowApp.getNextStartedService());

        tap(posted("Plain").contentIntent);
        Intent started = shadowApp.getNextStartedService();
        assertEquals(new ComponentName(app, Pushes.TargetService.class), started.getComponent());
        assertEquals("Plain", started.getStringExtra("title"));
        // FLAG_NO_CREATE only looks up an existing PendingIntent with request code 42 and creates
        // none, so this finds the one the SDK made and checks that the configured flag reached it.
        PendingIntent sent = PendingIntent.getService(app, 42, new Intent(app, Pushes.TargetService.class),
                PendingIntent.FLAG_NO_CREATE);
        assertEquals(PendingIntent.FLAG_CANCEL_CURRENT, shadowOf(sent).getFlags() & PendingIntent.FLAG_CANCEL_CURRENT);
        // "Plain" has a message_id, yet no activity started: the default content intent comes
        // before the message screen.
        assertNull(shadowApp.getNextStartedActivity());
    }

    @Test
    public void configuredIntentsCarryNoExtrasFromAnEarlierTap() {
        Carnival.setNotificationConfig(new NotificationConfig()
                .setDefaultContentIntent(new Intent(app, Pushes.TargetService.class), 7, PendingIntent.FLAG_CANCEL_CURRENT)
                .addAction("buy", 0, "Save", new Intent(app, Pushes.TargetService.class), 0));
        receive("title", "First", "category", "buy", "notification_id", "n4", "message_id", "m4");
        // Only "First" carries a message_id, so any MESSAGE_ID on Second's intents could only come
        // from an earlier tap.
        receive("title", "Second", "category", "buy", "notification_id", "n5");

        for (String title : new String[] {"First", "Second"}) {
            tap(posted(title).contentIntent);
            tap(posted(title).actions[0].actionIntent);
        }

        // Four service starts in tap order: First's content, First's action, Second's content,
        // Second's action. A shorter queue would give null here and fail with a
        // NullPointerException rather than an assertion.
        for (String messageId : new String[] {"m4", "m4", null, null}) {
            assertEquals(messageId, shadowApp.getNextStartedService().getStringExtra("com.belmenia.sdk.MESSAGE_ID"));
        }
    }

    @Test
    public void plainTapOpensLauncherWithPayload() {
        // The app's launcher activity is not part of the SDK's build, so a test one stands in.
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        // Swapping in TargetActivity with a MAIN/LAUNCHER filter makes the launch intent resolve
        // to a component that exists.
        packageManager.removeActivity(launcher);
        ComponentName testLauncher = new ComponentName(app, Pushes.TargetActivity.class);
        packageManager.addActivityIfNotPresent(testLauncher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(testLauncher, filter);
        receive("title", "Hello");

        tap(posted("Hello").contentIntent);

        Intent opened = shadowApp.getNextStartedActivity();
        assertEquals(testLauncher, opened.getComponent());
        // The push payload's keys come through as string extras on the launcher intent.
        assertEquals("Hello", opened.getStringExtra("title"));
    }

    @Test
    public void messageTapOpensMessageScreenOverLauncherShowingTitleAndAlert() {
        receive("title", "Parcel", "alert", "Your parcel is on its way", "message_id", "m9");

        tap(posted("Parcel").contentIntent);

        // The message screen is started first, with the message_id under the SDK's extra key, and
        // then the launcher.
        Intent screen = shadowApp.getNextStartedActivity();
        assertEquals("m9", screen.getStringExtra("com.belmenia.sdk.MESSAGE_ID"));
        assertEquals(launcher, shadowApp.getNextStartedActivity().getComponent());
        // setup() takes the activity through create, start and resume with the captured intent, so
        // the views show what the screen read from that intent.
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class, screen).setup().get();
        assertEquals("Parcel", ((TextView) activity.findViewById(R.id.sdk_message_title)).getText().toString());
        assertEquals("Your parcel is on its way",
                ((TextView) activity.findViewById(R.id.sdk_message_alert)).getText().toString());
    }

    @Test
    public void activityActionCancelsNotificationAndClosesShadeThenOpens() {
        ComponentName target = new ComponentName(app, Pushes.TargetActivity.class);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(target);
        Carnival.setNotificationConfig(new NotificationConfig()
                .addAction("buy", 0, "Buy", new Intent().setComponent(target), 0));
        receive("title", "Shoes", "category", "buy", "notification_id", "n1");

        tap(posted("Shoes").actions[0].actionIntent);

        // posted gives null once the notification is gone, so an activity action cancels its
        // notification.
        assertNull(posted("Shoes"));
        // The close-system-dialogs broadcast is the first one sent, which closes the shade before
        // the target opens.
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, shadowApp.getBroadcastIntents().get(0).getAction());
        Intent opened = shadowApp.getNextStartedActivity();
        assertEquals(target, opened.getComponent());
        // The action's intent gets the push payload, here its notification_id, as extras.
        assertEquals("n1", opened.getStringExtra("notification_id"));
    }

    @Test
    public void serviceAndReceiverActionsAreSentAndLeaveNotification() {
        Carnival.setNotificationConfig(new NotificationConfig()
                .addAction("buy", 0, "Save", new Intent(app, Pushes.TargetService.class), 0)
                .addAction("buy", 0, "Share", new Intent(app, Pushes.TargetReceiver.class), 0));
        receive("title", "Shoes", "category", "buy", "notification_id", "n2");
        Notification.Action[] actions = posted("Shoes").actions;

        tap(actions[0].actionIntent);
        tap(actions[1].actionIntent);

        assertEquals(new ComponentName(app, Pushes.TargetService.class), shadowApp.getNextStartedService().getComponent());
        assertEquals(new ComponentName(app, Pushes.TargetReceiver.class), shadowApp.getBroadcastIntents().get(0).getComponent());
        // Unlike an activity action, service and receiver actions leave the notification posted.
        assertNotNull(posted("Shoes"));
    }

    @Test
    public void actionWithMissingClassIsLoggedAndPayloadWithoutNotificationIdIsIgnored() {
        Carnival.setNotificationConfig(new NotificationConfig()
                .addAction("buy", 0, "Ghost", new Intent().setClassName(app, "com.belmenia.sdk.NoSuchTarget"), 0)
                .addAction("buy", 0, "Save", new Intent(app, Pushes.TargetService.class), 0));
        receive("title", "Shoes", "category", "buy", "notification_id", "n3");
        // "Boots" has no notification_id, so tapping its action should do nothing.
        receive("title", "Boots", "category", "buy");

        tap(posted("Shoes").actions[0].actionIntent);
        tap(posted("Boots").actions[1].actionIntent);

        // A missing target class is logged under the "Carnival" tag, with the action's title in
        // quotes.
        assertTrue(ShadowLog.getLogsForTag("Carnival").get(0).msg.contains("\"Ghost\""));
        // Nothing was started or sent: neither the missing class nor the payload without a
        // notification_id led to any launch.
        assertNull(shadowApp.getNextStartedService());
        assertNull(shadowApp.getNextStartedActivity());
        assertTrue(shadowApp.getBroadcastIntents().isEmpty());
    }
}
