/*
 * Describes the current installation to the server. It keeps the push token, user id, user email
 * and device id in shared preferences, and holds the device attributes, badge count, wrapper name
 * and version, and geo-IP tracking flag in memory. Read-only getters report platform facts such as
 * locale, time zone, hardware and app version, and getNotificationsEnabled reduces the
 * notification settings to disabled, enabled or quiet. Most path methods build versioned REST
 * paths around the stored device id and return null until one exists. A single instance can be
 * kept in a static cache, and nested Attribute types turn each attribute into a value-and-type
 * JSON object.
 */
package com.belmenia.sdk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Device extends PreferenceStore {

    private static final String TAG = Device.class.getSimpleName();
    
    private static final String PREFS_KEY_USER_ID = "com.belmenia.sdk.PREFS_KEY_USER_ID";
    private static final String PREFS_KEY_USER_EMAIL = "com.belmenia.sdk.PREFS_KEY_USER_EMAIL";
    private static final String PREFS_KEY_DEVICE_ID = "CARNIVAL_KEY_DEVICE_ID";
    private static final String PREFS_KEY_TOKEN = "CARNIVAL_KEY_TOKEN";


    /**
     * Shared by cache, fromCache and clearCache; fromCache returns null until cache is first
     * called or after clearCache.
     */
    private static Device cachedDevice;

    /**
     * Keyed by attribute name. It is replaced wholesale by setAttributes and clearAttributes, and
     * updated in place by setAttribute and addAttributes.
     */
    private Map<String, Attribute> attributes;
    private String wrapperVersion;
    private String wrapperName;
    private int badge;
    private Boolean disabledGeoIpTracking;

    /**
     * Levels returned by getNotificationsEnabled. Quiet means the app may post, but every channel
     * is at most minimum importance.
     */
    protected static final int NOTIFICATIONS_DISABLED = 0;
    protected static final int NOTIFICATIONS_ENABLED = 1;
    protected static final int NOTIFICATIONS_QUIET = 2;
    
    protected static Device fromCache() {
        return cachedDevice;
    } 
    
    protected static void clearCache() {
        cachedDevice = null;
    } 

    protected Device() {
        attributes = new HashMap<>();
        badge = 0;
        // Stores the opposite of the app-wide geo-IP default, so a default of enabled gives false
        // here.
        disabledGeoIpTracking = !Carnival.getInstance().isGeoIPTrackingDefaultEnabled();
    }
    
    protected Device(String deviceId) {
        this();
        setDeviceId(deviceId);
    }

    protected String getToken() {
        return getSharedPreferences().getString(PREFS_KEY_TOKEN, null);
    }
    
    protected void setToken(String token) {
        // commit writes synchronously, so the token is on disk when the call returns; the user id
        // and email setters do the same.
        getSharedPreferences().edit().putString(PREFS_KEY_TOKEN, token).commit();
    }
    
    protected String getUserId(){
    	return getSharedPreferences().getString(PREFS_KEY_USER_ID, null);
    }
    
    protected void setUserId(String userId){
        getSharedPreferences().edit().putString(PREFS_KEY_USER_ID, userId).commit();
    }
    
    protected String getUserEmail(){
    	return getSharedPreferences().getString(PREFS_KEY_USER_EMAIL, null);
    }
    
    protected void setUserEmail(String email){
        getSharedPreferences().edit().putString(PREFS_KEY_USER_EMAIL, email).commit();
    }
    
    /**
     * Migrates a device id left in the default preferences: if one is found, it is copied into the
     * shared preferences and then removed from the default ones, so later calls read only the
     * shared copy. The key is the base key followed by the app key, so each app key keeps its own
     * id.
     */
    protected String getDeviceId() {
        String deviceId = getDefaultPreferences().getString(PREFS_KEY_DEVICE_ID + Carnival.getInstance().getAppKey(), null);

        if (!TextUtils.isEmpty(deviceId)) {
            // The copy is committed synchronously before the removal is applied asynchronously, so
            // the id is persisted before its old entry goes away.
            setDeviceId(deviceId);
            getDefaultPreferences().edit().remove(PREFS_KEY_DEVICE_ID + Carnival.getInstance().getAppKey()).apply();
        }

        return getSharedPreferences().getString(PREFS_KEY_DEVICE_ID + Carnival.getInstance().getAppKey(), null);
    }

    protected void setDeviceId(String deviceId) {
        // Nothing is written while the app key is empty, so in that case the id stays unset.
        if (!TextUtils.isEmpty(Carnival.getInstance().getAppKey())) {
            getSharedPreferences().edit().putString(PREFS_KEY_DEVICE_ID + Carnival.getInstance().getAppKey(), deviceId).commit();
        }
    }
    
    /**
     * Runs the full getDeviceId lookup, including the migration step, on every call; each path
     * method that needs an id calls it before reading the id again.
     */
    protected boolean hasDeviceId() {
        return !TextUtils.isEmpty(getDeviceId());
    }

    protected int getNotificationsEnabled() {
        return isNotificationEnabled(getContext());
    }

    protected static List<NotificationChannel> getNotificationChannels(){
        return retrieveNotificationChannels(getContext());
    }

    private static int isNotificationEnabled(Context context)
    {
        int status = NOTIFICATIONS_ENABLED;

        // Without a context nothing can be checked, so notifications are reported as enabled.
        if(context == null){
            return status;
        }

        //On Api 26+ the importance of the notification channels is checked as well
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            List<NotificationChannel> channels = retrieveNotificationChannels(context);

            // A null or empty channel list leaves the status at enabled and falls through to the
            // app-wide check.
            if(channels != null && channels.size() > 0){

                // Flags start true and are cleared by any channel above the threshold: "allDisabled"
                // means every channel has importance 0 (none), "quiet" means every channel
                // has importance of at most 1.
                boolean allDisabled = true;
                boolean quiet = true;
                // For example, channels with importances 1 and 0 clear allDisabled (1 > 0) but not
                // quiet (neither is above 1), giving quiet if the app-wide switch is on.
                for (NotificationChannel channel: channels) {

                    if(channel.getImportance() > NotificationManager.IMPORTANCE_NONE){
                        allDisabled = false;
                    }

                    if(channel.getImportance() > NotificationManager.IMPORTANCE_MIN){
                        quiet = false;
                    }

                }

                // if all channels are disabled the value is 0
                if(allDisabled) return NOTIFICATIONS_DISABLED;

                //If notifications are in quiet mode
                if(quiet) status = NOTIFICATIONS_QUIET;
            }

        }

        // The app-wide switch is checked last: when notifications are off for the app, the result
        // is disabled whatever the channels say.
        return NotificationManagerCompat.from(context).areNotificationsEnabled() ? status : NOTIFICATIONS_DISABLED;
    }

    private static List<NotificationChannel> retrieveNotificationChannels(Context context){
        List<NotificationChannel> notificationChannels = null;
        // Returns null when the notification service is unavailable, so callers must handle null
        // as well as an empty list.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationChannels = notificationManager.getNotificationChannels();
        }
        return notificationChannels;
    }


    protected String getAppVersion() {
        Context context = getContext();

        // Falls back to an empty string when there is no context or the package lookup fails.
        if (context != null) {
            try {
                PackageManager manager = context.getPackageManager();
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                return info.versionName;
            } catch (PackageManager.NameNotFoundException ignore) { }
        }

        return "";
    }

    protected String getLocale() {
        return Locale.getDefault().toString();
    }
    
    protected String getOsName() {
        return "Android";
    }

    protected String getHardwareName() {
        return Build.MODEL;
    }

    protected String getHardwareVersion() {
        return Build.HARDWARE;
    }

    protected String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    protected String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    protected String getPushPlatform() {
        return "gcm-android";
    }

    protected String getWrapperVersion() {
        return wrapperVersion;
    }

    protected String getWrapperName() {
        return wrapperName;
    }

    protected void setWrapperVersion(String wrapperVersion) {
        this.wrapperVersion = wrapperVersion;
    }

    protected void setWrapperName(String wrapperName) {
        this.wrapperName = wrapperName;
    }

    protected String getSdkVersion() {
        return "9.0.0";
    }
    
    /**
     * The only synchronized attribute mutator; addAttributes goes through it for each entry.
     */
    protected synchronized void setAttribute(String key, Attribute attribute) {
        attributes.put(key, attribute);
    }

    protected void setAttributes(AttributeMap attributeMap) {
        // Replaces the whole map with the one held by attributeMap, dropping attributes not
        // present in it, whereas addAttributes merges and overwrites entries with the same key.
        attributes = attributeMap.getAttributes();
    }

    protected void addAttributes(AttributeMap attributeMap) {
        Map<String, Attribute> newAttributes = attributeMap.getAttributes();
        for (String key : newAttributes.keySet()) {
            setAttribute(key, newAttributes.get(key));
        }
    }
    
    protected Attribute getAttribute(String key) {
        return attributes.get(key);
    }

    protected Map<String, Attribute> getAttributes() {
        return attributes;
    }

    protected void clearAttributes() {
        // A fresh map is installed before the old attributes are nulled, so the device no longer
        // lists them, while any Attribute object held elsewhere now reads a null value.
        Map<String, Attribute> oldAttributes = attributes;
        attributes = new HashMap<>();
        for (String key : oldAttributes.keySet()) {
            oldAttributes.get(key).setValue(null);
        }
    }

    protected int getBadge() {
        return badge;
    }

    protected void setBadge(int badge) {
        this.badge = badge;
    }

    protected Device cache() {
        // Stores this instance in the static cache and returns it, so the call can be chained
        // after construction.
        cachedDevice = this;
        return this;
    }

    /**
     * Every device path uses API version 7 and embeds the stored id; for example, id "abc" gives
     * "/v7/devices/abc.json". Without an id these methods return null.
     */
    protected String getPath() {
        if (hasDeviceId()) return String.format("/v%s/devices/%s.json", "7", getDeviceId());
        else return null;
    }

    protected String getTrackPath() {
        if (hasDeviceId()) return String.format("/v%s/devices/%s/track.json", "7", getDeviceId());
        else return null;
    }

    /**
     * The section id is inserted as given into the query string, e.g.
     * "/v7/devices/abc/recommendations.json?section_id=top".
     */
    protected String getRecommendationsPath(String sectionId) {
        return hasDeviceId() ?
                String.format("/v%s/devices/%s/recommendations.json?section_id=%s", "7", getDeviceId(), sectionId) : null;
    }

    protected enum ContentType {
        HTML, JSON;
    }

    /**
     * The extension is the enum name in lower case, so HTML gives ".../messages.html" and the
     * no-argument form gives ".../messages.json".
     */
    protected String getMessagesPath(ContentType contentType) {
        return hasDeviceId() ?
                String.format("/v%s/devices/%s/messages.%s", "7", getDeviceId(),
                        contentType.toString().toLowerCase()) : null;
    }

    protected String getMessagesPath() {
        return getMessagesPath(ContentType.JSON);
    }

    protected String postSessionPath() {
        if (hasDeviceId()) return String.format("/v%s/devices/%s/sessions.json", "7", getDeviceId());
        else return null;
    }

    /**
     * Needs no device id, so it returns a path even before one is stored.
     */
    protected String postPath() {
        return String.format("/v%s/devices.json", "7");
    }

    protected String putPath() {
        if (hasDeviceId()) return String.format("/v%s/devices/%s.json", "7", getDeviceId());
        else return null;
    }

    protected String getInAppMessagePath() {
        if (hasDeviceId()) return String.format("/v%s/devices/%s/messages/in_app_message.json", "7", getDeviceId());
        else return null;
    }

    protected String getMessagePath(String messageId) {
        if (hasDeviceId()) return String.format("/v%s/devices/%s/messages/%s.json", "7", getDeviceId(), messageId);
        else return null;
    }

    protected String getNotificationMessagePath(String notificationId) {
        if (hasDeviceId()) return String.format("/v%s/devices/%s/notifications/%s/message.json", "7", getDeviceId(), notificationId);
        else return null;
    }

    protected String postMessageMarkAsReadPath(String messageId) {
        if (hasDeviceId()) return String.format("/v%s/devices/%s/messages/%s/mark_as_read.json", "7", getDeviceId(), messageId);
        else return null;
    }

    protected String postMessagesMarkAsReadPath() {
        if (hasDeviceId()) return String.format("/v%s/devices/%s/messages/mark_as_read.json", "7", getDeviceId());
        else return null;
    }

    protected String getMessageUnreadCountPath() {
        if (hasDeviceId()) return String.format("/v%s/devices/%s/messages/unread_count.json", "7", getDeviceId());
        else return null;
    }

    protected String postLocationPath() {
        if (hasDeviceId()) return String.format("/v%s/devices/%s/locations.json", "7", getDeviceId());
        else return null;
    }

    protected String postDeviceClearPath() {
        if (hasDeviceId()) return String.format("/v%s/devices/%s/clear", "7", getDeviceId());
        else return null;
    }

    protected String varsPath() {
        if (hasDeviceId()) return String.format("/v%s/devices/%s/vars", "7", getDeviceId());
        else return null;
    }

    protected String purchasePath() {
        if (hasDeviceId()) return String.format("/v%s/devices/%s/purchase", "7", getDeviceId());
        else return null;
    }

    /**
     * Each attribute serializes to an object with a "value" key and a "type" key; the value may be
     * JSONObject.NULL.
     */
    protected interface Attribute<T> {
        String JSON_KEY_ATTRIBUTE_VALUE = "value";
        String JSON_KEY_ATTRIBUTE_TYPE = "type";

        T getValue();
        void setValue(T value);
        JSONObject toJson() throws JSONException;
    }

    protected Boolean isGeoIpTrackingDisabled() {
        return disabledGeoIpTracking;
    }

    protected void setDisabledGeoIpTracking(Boolean disabledGeoIpTracking) {
        this.disabledGeoIpTracking = disabledGeoIpTracking;
    }

    protected static final class ArrayAttribute<T> implements Attribute<ArrayList<T>> {
        private ArrayList<T> value;
        private String type;

        public ArrayAttribute(ArrayList<T> value, Class<T> type) {
            this.value = value;
            // The type name is the element class's simple name in lower case, so Date gives "date"
            // and String gives "string"; toJson relies on the "date" name to choose the date
            // branch.
            this.type = type.getSimpleName().toLowerCase(Locale.ROOT);
        }

        @Override
        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();

            if (value == null) json.put(Attribute.JSON_KEY_ATTRIBUTE_VALUE, JSONObject.NULL);
            else {
                // Date elements become whole epoch seconds, e.g. 90500 ms becomes 90; other
                // element types go into the JSONArray as they are.
                if ("date".equals(type)) {
                    JSONArray jsonArray = new JSONArray();
                    for (Date d : (ArrayList<Date>) value) jsonArray.put((d.getTime() / 1000));
                    json.put(Attribute.JSON_KEY_ATTRIBUTE_VALUE, jsonArray);
                } else {
                    json.put(Attribute.JSON_KEY_ATTRIBUTE_VALUE, new JSONArray(value));
                }
            }

            json.put(Attribute.JSON_KEY_ATTRIBUTE_TYPE, type);
            return json;
        }

        @Override
        public ArrayList<T> getValue() {
            return value;
        }

        @Override
        public void setValue(ArrayList<T> value) {
            this.value = value;
        }
    }
    
    protected static final class DateAttribute implements Attribute<Date> {
        private Date value;

        public DateAttribute(Date value) {
            this.value = value;
        }

        @Override
        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            // Sent as whole epoch seconds or JSON null; the type is always "date".
            json.put(Attribute.JSON_KEY_ATTRIBUTE_VALUE, value == null ? JSONObject.NULL : (value.getTime() / 1000));
            json.put(Attribute.JSON_KEY_ATTRIBUTE_TYPE, "date");
            return json;
        }

        @Override
        public Date getValue() {
            return value;
        }

        @Override
        public void setValue(Date value) {
            this.value = value;
        }
    }

    protected static final class GenericAttribute<T> implements Attribute<T> {
        private T value;
        private String type;

        public GenericAttribute(T value, Class<T> type) {
            this.value = value;
            // As in ArrayAttribute, the type comes from the class's simple name, so Boolean gives
            // "boolean" and Integer gives "integer".
            this.type = type.getSimpleName().toLowerCase(Locale.ROOT);
        }

        @Override
        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            // Null values become JSONObject.NULL, so the "value" key is still present in the
            // output.
            json.put(Attribute.JSON_KEY_ATTRIBUTE_VALUE, value == null ? JSONObject.NULL : value);
            json.put(JSON_KEY_ATTRIBUTE_TYPE, type);
            return json;
        }

        @Override
        public T getValue() {
            return value;
        }

        @Override
        public void setValue(T value) {
            this.value = value;
        }
    }
}
