package com.belmenia.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Objects;

/**
 * A push payload held as a Bundle: made from a received message's data, or read back from the
 * extras of the intents the SDK builds from that Bundle.
 * <p>
 * The payload keys are "title", "alert", "deep_link", "channel_id", "category",
 * "notification_id" and "message_id". The message ID is kept in the Bundle under
 * "com.belmenia.sdk.MESSAGE_ID", the key the tap handling and the local message broadcast use.
 */
class NotificationBundle {
    /**
     * Namespaced, so it cannot clash with a payload key. The payload's own key is message_id.
     */
    protected static final String MESSAGE_ID = "com.belmenia.sdk.MESSAGE_ID";
    private static final String KEY_MESSAGE_ID = "message_id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_ALERT = "alert";
    private static final String KEY_DEEP_LINK = "deep_link";
    private static final String KEY_CHANNEL_ID = "channel_id";
    private static final String KEY_CATEGORY = "category";
    private static final String KEY_NOTIFICATION_ID = "notification_id";

    private Bundle bundle;

    /**
     * Copies every data entry of the message into a new Bundle, and the payload's message ID
     * also under {@link #MESSAGE_ID}.
     */
    NotificationBundle(RemoteMessage message) {
        bundle = new Bundle();
        // Every value is stored as a string, since message data holds nothing else.
        for (Map.Entry<String, String> entry : message.getData().entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        // Copied here, so getMessageIdFromPayload() reads the same key whichever constructor made
        // the bundle.
        if (bundle.containsKey(KEY_MESSAGE_ID)) {
            bundle.putString(MESSAGE_ID, bundle.getString(KEY_MESSAGE_ID));
        }
    }

    /**
     * Wraps the Bundle itself, not a copy.
     */
    NotificationBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    protected Bundle getBundle() {
        return bundle;
    }

    protected boolean isDeepLinkNotification() {
        // An empty deep_link counts as none.
        return !TextUtils.isEmpty(getDeepLink());
    }

    protected String getDeepLink() {
        return bundle.getString(KEY_DEEP_LINK);
    }

    protected String getMessageIdFromPayload() {
        return bundle.getString(MESSAGE_ID);
    }

    protected String getAlert() {
        return bundle.getString(KEY_ALERT);
    }

    protected String getTitle() {
        return bundle.getString(KEY_TITLE);
    }

    /**
     * A payload without a channel reads as "", which names no channel, so its notification goes
     * to the default channel (null is not a channel id the notification manager documents).
     */
    protected String getChannelId() {
        return bundle.getString(KEY_CHANNEL_ID, "");
    }

    protected String getCategory() {
        return bundle.getString(KEY_CATEGORY);
    }

    /**
     * @return the notification ID the payload was sent with, or null when it has none
     */
    protected String getNotificationId() {
        return bundle.getString(KEY_NOTIFICATION_ID);
    }

    /**
     * Hashes the payload's own fields, so the same payload always gets the same ID, also when
     * it is read back from intent extras that carry more keys (such as an action title). Posting,
     * cancelling and the PendingIntent request codes all use this ID.
     */
    protected int generateAndroidNotificationID() {
        // Objects.hash accepts nulls, so a payload missing any of these fields still gets an ID.
        // Two payloads equal in all five fields share one, and the later notification replaces the
        // earlier.
        return Objects.hash(getNotificationId(), getMessageIdFromPayload(), getDeepLink(), getTitle(), getAlert());
    }
}
