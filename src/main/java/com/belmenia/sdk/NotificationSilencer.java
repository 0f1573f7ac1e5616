package com.belmenia.sdk;

import android.content.Context;
import android.os.Bundle;

/**
 * Decides, per received message, whether its notification stays out of the notification tray.
 * Set it with {@link NotificationConfig#setSilencer(NotificationSilencer)}.
 */
public interface NotificationSilencer {

    /**
     * Called on the thread that received the message; listeners and the message broadcast are
     * unaffected by the answer, and deep link notifications are posted whatever it is.
     *
     * @param context the context the message was received in
     * @param bundle the message payload, see {@link NotificationBundle}
     * @return true to keep the notification out of the tray
     */
    boolean isSilent(Context context, Bundle bundle);
}
