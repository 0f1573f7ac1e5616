package com.belmenia.sdk;

import android.util.Log;

/**
 * Writes the SDK's messages to the Android log.
 */
class Logger {

    /**
     * Instance methods, reached through Carnival.getLogger().
     */
    protected void e(String tag, String message) {
        Log.e(tag, message);
    }

    protected void w(String tag, String message) {
        Log.w(tag, message);
    }
}
