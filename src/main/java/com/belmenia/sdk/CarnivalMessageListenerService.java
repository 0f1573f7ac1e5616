package com.belmenia.sdk;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives the app's Firebase messages and hands them to the SDK, which posts their
 * notifications. Declared in the manifest with the com.google.firebase.MESSAGING_EVENT action.
 */
public class CarnivalMessageListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Uses the manager made by startEngine(), which the app calls from Application#onCreate().
        // That runs before any service of the app is created.
        Carnival.getInstance().getNotificationReceivedManager().onMessageReceived(this, message);
    }
}
