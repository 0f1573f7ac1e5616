/*
 * Lazily supplies SharedPreferences for the SDK, backed by an application context held in a static
 * field that all instances share.
 */
package com.belmenia.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * A {@link PreferenceStore} that saves its data to internal {@link android.content.SharedPreferences} file.
 */
class PreferenceStore {
    private static Context context;
    private SharedPreferences preferences;

    protected static Context getContext() {
        if (context == null) {
            // When no context was set, the singleton's application context is used, and a null
            // result there means the SDK was not started.
            context = Carnival.getInstance().getApplicationContext();

            if(context == null) {
                throw new IllegalStateException("Carnival has not been initialised. Make sure startEngine() " +
                        "is being called from your Application#onCreate() method");
            }
        }

        return context;
    }

    static void setContext(Context context) {
        PreferenceStore.context = context;
    }

    protected SharedPreferences getSharedPreferences(){
        Context context = getContext();

        if (preferences == null) {
            // The private "CorePushPrefs" file is opened once per instance and then cached.
            preferences = context.getSharedPreferences("CorePushPrefs", Context.MODE_PRIVATE);
        }

        return preferences;
    }

    @SuppressWarnings("deprecation")
    protected SharedPreferences getDefaultPreferences(){
        // Not cached; it is looked up on every call.
        return PreferenceManager.getDefaultSharedPreferences(getContext());
    }

}
