package com.belmenia.sdk;

import android.content.Context;

/**
 * The entry point of the SDK. The app starts it once with {@link #startEngine(Context, String)}
 * from its Application#onCreate(), then hands in its notification settings and listeners.
 */
public final class Carnival {
    /**
     * The one instance exists from class load on, so code that runs before startEngine() (a
     * receiver made by the system, a PreferenceStore read) finds it with nothing set yet rather
     * than finding no instance at all.
     */
    private static final Carnival instance = new Carnival();
    private static final Logger logger = new Logger();

    private Context applicationContext;
    private String appKey;
    private NotificationConfig notificationConfig;
    private IntentProvider intentProvider;
    private LockingExecutorService executorService;
    private NotificationReceivedManager notificationReceivedManager;
    private NotificationTappedManager notificationTappedManager;

    private Carnival() {
    }

    public static Carnival getInstance() {
        return instance;
    }

    /**
     * Starts the SDK. Every call starts afresh: a new default NotificationConfig and no
     * listeners, so set the config and add listeners after this call.
     *
     * @param context any context of the app; its application context is kept
     * @param appKey the app key of this app
     */
    public static void startEngine(Context context, String appKey) {
        // Only the application context is kept, so an activity passed in is not held past its
        // life.
        instance.applicationContext = context.getApplicationContext();
        // Set first, so PreferenceStore has a context from here on.
        PreferenceStore.setContext(instance.applicationContext);
        instance.appKey = appKey;
        // A fresh default config on every start drops one set before, so set the config after this
        // call.
        instance.notificationConfig = new NotificationConfig();
        instance.intentProvider = new IntentProvider();
        // Every start makes a new executor and new managers. Listeners added to the old managers
        // are no longer reached from here.
        instance.executorService = new LockingExecutorService();
        // Shares the intent provider and executor made just above, so those must be built first.
        instance.notificationReceivedManager = new NotificationReceivedManager(instance.intentProvider, instance.executorService);
        instance.notificationTappedManager = new NotificationTappedManager(instance.intentProvider);
    }

    /**
     * Replaces the settings used for every notification received or tapped from now on.
     */
    public static void setNotificationConfig(NotificationConfig config) {
        instance.notificationConfig = config;
    }

    /**
     * Adds a listener that is told about every received message that has data, whether or not
     * a notification is posted for it.
     */
    public static void addNotificationReceivedListener(NotificationReceivedListener listener) {
        // Needs startEngine() first, since before it the manager is null.
        instance.notificationReceivedManager.addListener(listener);
    }

    protected static Logger getLogger() {
        return logger;
    }

    /**
     * @return the application context, or null before startEngine() was called
     */
    protected Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * This getter and the ones after it return null before startEngine() has run.
     */
    protected NotificationConfig getNotificationConfig() {
        return notificationConfig;
    }

    protected IntentProvider getIntentProvider() {
        return intentProvider;
    }

    protected NotificationReceivedManager getNotificationReceivedManager() {
        return notificationReceivedManager;
    }

    protected NotificationTappedManager getNotificationTappedManager() {
        return notificationTappedManager;
    }
}
