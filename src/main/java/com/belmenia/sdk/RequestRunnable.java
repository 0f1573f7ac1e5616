/*
 * Runs each backend call of the SDK as a task for an executor: a subclass supplies safeRun, and
 * run() turns any IOException or JSONException it throws into an onFailure callback on the
 * optional ResponseHandler. Most tasks first resolve the current Device through getDevice(), which
 * returns the cached device or registers one through a GET, POST or PATCH against the API and
 * caches the result. The tasks then call one static, lazily created ApiClient and report the
 * outcome to the handler. Each instance also carries its own exponential backoff state, which
 * callers read through nextBackOffMillis() to schedule a retry and clear with reset().
 */
package com.belmenia.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base task that catches failures, keeps the retry timing and holds the device lookup and
 * registration helpers. T is the type of value each subclass hands to onSuccess.
 */
abstract class RequestRunnable<T> implements Runnable {

	/**
	 * Key of the JSON object that wraps custom variables, both in the PATCH sent by
	 * SetVarsRunnable and in the GET response read by GetVarsRunnable.
	 */
	static final String     VARS_KEY                         = "vars";
	/**
	 * Sentinel that nextBackOffMillis returns once the retry window has passed; callers compare
	 * against it and schedule nothing more.
	 */
	static final long       STOP                             = -1;
    /**
     * SharedPreferences key under which CheckNotificationSettingsRunnable stores the last
     * notifications-enabled value the server accepted.
     */
    protected static final String PREFS_KEY_NOTIFICATION_SETTINGS = "com.belmenia.sdk.PREFS_KEY_NOTIFICATION_SETTINGS";

    /**
     * Starting backoff interval in milliseconds, restored by the constructor and by reset().
     */
    private static final int                             RETRY_INTERVAL     = 500;
    /**
     * Each delay is drawn from the current interval plus or minus this fraction, so 500 ms gives a
     * delay between 250 and 750 ms.
     */
    private static final double                          RANDOMIZATION_FACTOR = 0.5;
    /**
     * Growth factor applied to the interval after each backoff; the int field is truncated after
     * each multiplication.
     */
    private static final double                          MULTIPLIER           = 1.5;
    private static final int                             MAX_INTERVAL   = 60000; // Max interval of retries
    private static final int                          RETRY_TIMEOUT   = 120000;  // Stop retrying after this many milliseconds
    /**
     * Interval in milliseconds that the next randomized delay is centred on; it grows from 500
     * toward the 60000 cap.
     */
    private int                         currentIntervalMillis;
    /**
     * Start of the retry window, taken from System.nanoTime because that clock only moves forward
     * and is unaffected by wall-clock changes.
     */
    private long                        startTimeNanos;

    /**
     * One client shared by every task in the process: it is created on first use, and setApiClient
     * replaces it for all tasks.
     */
    private static ApiClient apiClient;

    /**
     * Optional callback; every subclass checks it for null before use, and several tasks pass null
     * because nobody waits on their result.
     */
    protected ResponseHandler<T> responseHandler;

    /**
     * Picks a value from [interval*(1-factor), interval*(1+factor)] using random in [0,1). For
     * example, factor 0.5, random 0.5 and interval 500 give min 250 and max 750, so 250 + 0.5*501
     * = 500.5, truncated to 500. The +1 lets the top of the range be reached before truncation:
     * random near 1 yields 750.
     */
    static int getRandomValueFromInterval(double randomizationFactor, double random, int currentIntervalMillis) {
        double minInterval = currentIntervalMillis - randomizationFactor * currentIntervalMillis;
        double maxInterval = currentIntervalMillis + randomizationFactor * currentIntervalMillis;

        return (int) (minInterval + random * (maxInterval - minInterval + 1));
    }

    /**
     * Starting the clock in the constructor means the 120-second retry window counts from the
     * moment the task is created, not from its first failure.
     */
    public RequestRunnable (ResponseHandler<T> responseHandler) {
        this.currentIntervalMillis = RETRY_INTERVAL;
        this.responseHandler = responseHandler;
        this.startTimeNanos = System.nanoTime();
    }

    /**
     * Entry point for the executor. Failures with an HTTP status report that status, and other IO
     * or JSON failures report status 0. Exceptions outside these three types are not caught here
     * and reach the executor.
     */
    public void run () {
        try {
            safeRun(responseHandler);
        }
        catch (HttpResponseException e) {
            // Without a handler the failure is dropped silently, which is intended for
            // fire-and-forget tasks built with a null handler.
            if (responseHandler != null) {
                responseHandler.onFailure(e.getStatusCode(), new Error(e));
            }
        }
        catch (IOException e) {
            if (responseHandler != null) {
                responseHandler.onFailure(0,new Error(e));
            }
        }
        catch (JSONException e) {
            if (responseHandler != null) {
                responseHandler.onFailure(0,new Error(e));
            }
        }
    }

    ResponseHandler<T> getResponseHandler() {
        return responseHandler;
    }

    /**
     * Returns the next retry delay, or STOP once more than RETRY_TIMEOUT ms have passed since
     * construction or reset(). The delay is randomized around the current interval, and the
     * interval then grows. Intervals run 500, 750, 1125, 1687, 2530, 3795, 5692, 8538, 12807,
     * 19210, 28815, 43222, then 60000 for every later call. Because the timeout check comes first,
     * the last delay returned can still push the actual retry past 120 s.
     */
    public long nextBackOffMillis() {
        long elapsedMillis = getElapsedTimeMillis();
        if (elapsedMillis > RETRY_TIMEOUT) {
            return STOP;
        }

        int randomizedInterval =
                getRandomValueFromInterval(RANDOMIZATION_FACTOR, Math.random(),
                        currentIntervalMillis);

        // The interval grows after the delay is computed, so the first retry is centred on 500 ms
        // rather than 750 ms.
        incrementCurrentInterval();
        return randomizedInterval;
    }

    /**
     * Converts nanoseconds to milliseconds by integer division, so fractions of a millisecond are
     * dropped.
     */
    private long getElapsedTimeMillis() { return (System.nanoTime() - startTimeNanos) / 1000000L; }

    /**
     * Multiplying by 1.5 from any value at or above 40000 (60000/1.5) would pass the cap, so such
     * values jump straight to 60000. For example, 43222 is at least 40000 and becomes 60000, while
     * 28815 becomes 43222.
     */
    private void incrementCurrentInterval() {
        if (currentIntervalMillis >= MAX_INTERVAL / MULTIPLIER) {
            currentIntervalMillis = MAX_INTERVAL;
        } else {
            // The compound assignment casts the double product back to int, truncating it: 1125 *
            // 1.5 = 1687.5 is stored as 1687.
            currentIntervalMillis *= MULTIPLIER;
        }
    }

    /**
     * Restores the starting interval and restarts the timeout window, so a task can be reused for
     * a fresh series of retries.
     */
    public final void reset() {
        currentIntervalMillis = RETRY_INTERVAL;
        startTimeNanos = System.nanoTime();
    }

    /**
     * Cache first, so most tasks make no extra request for the device. On a cache miss,
     * createDevice makes one or two HTTP calls before the task's own request.
     */
    Device getDevice () throws IOException, JSONException {
        if (Device.fromCache() != null) {
            return Device.fromCache();
        } else {
            return createDevice();
        }
    }

    /**
     * Builds and caches a local Device, then syncs it with the server. If the device already has
     * an id, it is fetched (and re-posted on 404). Otherwise it is posted as new. Each path caches
     * the server's answer. When no push token is known yet, a Firebase lookup is started in the
     * background, and this method returns without waiting for it.
     */
    Device createDevice () throws IOException, JSONException {
        Device device = new Device().cache();
        if (device.hasDeviceId()) {
            device = findOrCreateDevice(device);
        } else {
            device = postDevice(device);
        }
        if (device.getToken() == null) {
            retrieveFirebaseToken(device);
        }
        return device;
    }

    /**
     * Submits a RetrieveFirebaseTokenRunnable and handles its result. On success the token is
     * stored only if it is non-empty and the device still has none. On failure the runnable is
     * rescheduled on the same executor.
     */
    void retrieveFirebaseToken(final Device device) {
        final RetrieveFirebaseTokenRunnable runnable = new RetrieveFirebaseTokenRunnable();
        runnable.setResponseHandler(new ResponseHandler<InstanceIdResult>() {
            @Override
            public void onSuccess(int status, InstanceIdResult instanceIdResult) {
                // Re-checking device.getToken() here matters because the lookup finishes
                // asynchronously, and a token may have been set in the meantime.
                if ((instanceIdResult != null)
                        && !TextUtils.isEmpty(instanceIdResult.getToken())
                        && (device.getToken() == null)) {
                    Carnival.setDeviceToken(instanceIdResult.getToken());
                }
            }

            @Override
            public void onFailure(int status, Error error) {
                // This call resolves to the enclosing task's backoff state, not the token
                // runnable's, so all token retries share the timeout window of the task that
                // called createDevice. After 120 s from that task's creation no retry is
                // scheduled.
                long delay = nextBackOffMillis();
                if (delay != STOP) {
                    // The same runnable instance is scheduled again, and it keeps this handler, so
                    // a later failure repeats the backoff.
                    Carnival.getInstance().getExecutorQueue().schedule(runnable,
                            delay,
                            TimeUnit.MILLISECONDS);
                }
                return;
            }
        });
        Carnival.getInstance().getExecutorQueue().submit(runnable);
    }


    /**
     * GETs the server copy of a device that already has an id and merges it in. A 404 means the
     * server does not know the id, so the device is registered through postDevice. Other HTTP
     * errors are rethrown to run(), which reports their status.
     */
    private Device findOrCreateDevice (Device device) throws IOException, JSONException {
        try {
            JSONObject deviceJSON = getApiClient().get(device.getPath());
            device = DeviceJSONBuilder.fillDevice(device, deviceJSON).cache();
        } catch (HttpResponseException e) {
            if (e.getStatusCode() == 404) {
                device = postDevice(device);
            } else {
                throw e;
            }
        }

        return device;
    }

    /**
     * PUT replaces the server record with the given JSON. The response is merged back into the
     * device and cached. It uses the same path as patchDevice.
     */
    Device putDevice (Device device, JSONObject deviceJSON) throws IOException {
        return DeviceJSONBuilder.fillDevice(device, getApiClient().put(device.putPath(), deviceJSON)).cache();
    }

    /**
     * Sends every device field the builder knows about. The returned JSON is merged into the same
     * Device object, which is then cached.
     */
    Device postDevice (Device device) throws IOException, JSONException {
        JSONObject request = new DeviceJSONBuilder(device).addAll().toJson();
        JSONObject deviceJSON = getApiClient().post(device.postPath(), request);
        return DeviceJSONBuilder.fillDevice(device, deviceJSON).cache();
    }

    /**
     * PATCH with the complete field set; UpdateDeviceRunnable uses this to push the whole local
     * state.
     */
    Device patchDevice (Device device) throws IOException, JSONException {
        JSONObject request = new DeviceJSONBuilder(device).addAll().toJson();
        return patchDevice(device, request);
    }

    /**
     * PATCH with a caller-built partial body. Most setter tasks send only the field they changed,
     * and the server's reply is merged and cached.
     */
    Device patchDevice (Device device, JSONObject request) throws IOException {
        JSONObject deviceJSON = getApiClient().patch(device.putPath(), request);
        return DeviceJSONBuilder.fillDevice(device, deviceJSON).cache();
    }

    protected void followSailthruLink (String url) throws IOException {
        getApiClient().followSailthruLink(url);
    }

    public void setResponseHandler (ResponseHandler<T> responseHandler) {
        this.responseHandler = responseHandler;
    }

    /**
     * Subclass body. It is called by run() with the task's current handler, and anything it throws
     * from the declared types becomes an onFailure callback.
     */
    abstract void safeRun (ResponseHandler<T> responseHandler) throws IOException, JSONException;

    /**
     * Lazy creation needs Carnival.getInstance() to have an app key by the first request. After
     * that, the same client serves all later tasks.
     */
    private static ApiClient getApiClient () {
        if (apiClient == null) {
            apiClient = new ApiClientImpl(Carnival.getInstance().getAppKey());
        }

        return apiClient;
    }

    protected static void setApiClient (ApiClient apiClient) {
        RequestRunnable.apiClient = apiClient;
    }

    /**
     * Callbacks for a task's outcome. status is the HTTP status where known. It is 0 for
     * transport, JSON or token-lookup failures raised outside an HTTP response, and 200 for parse
     * failures in a successful response or rejected input.
     */
    protected interface ResponseHandler<T> {
        public void onSuccess (int status, T response);
        public void onFailure (int status, Error e);
    }

    /**
     * Sends the device's notifications-enabled value to the server only when it differs from the
     * last value stored locally, then records it.
     */
    static class CheckNotificationSettingsRunnable extends RequestRunnable<Void> {

        private Context context;

        public CheckNotificationSettingsRunnable(Context context, ResponseHandler<Void> responseHandler) {
            super(responseHandler);
            this.context = context;
        }

        @Override
        void safeRun(ResponseHandler<Void> responseHandler) throws IOException, JSONException {
            //Get the current device.
            Device device = getDevice();
            int enabled = device.getNotificationsEnabled();
            // "CorePushPrefs" is private to the app. The default of -1 means the first run always
            // sends the value unless the device itself reports -1.
            SharedPreferences prefs = context.getSharedPreferences("CorePushPrefs", Context.MODE_PRIVATE);
            int lastKnownValue = prefs.getInt(PREFS_KEY_NOTIFICATION_SETTINGS, -1);

            if (lastKnownValue != enabled) {
                //Got some work to do.
                JSONObject request = new DeviceJSONBuilder(device).addNotificationsEnabled().toJson();
                // If this PATCH throws, the method exits before the preference is written, so the
                // next run tries again.
                patchDevice(device, request);

                //If we got here, the PATCH above was successful so record the new value.
                prefs.edit()
                        .putInt(PREFS_KEY_NOTIFICATION_SETTINGS, enabled)
                        .commit();
            }

            // Success is reported whether or not a PATCH was needed.
            if (responseHandler != null) { responseHandler.onSuccess(200, null); }
        }
    }

    /**
     * Asks the server to clear selected data kinds for the device. clearValues is a bit mask: 1
     * attributes ("custom"), 2 message stream, 4 events. For example, 5 sends
     * {"clear":["custom","events"]}. Bits outside 1, 2 and 4 are ignored, and 0 sends an empty
     * array.
     */
    static class ClearDeviceRunnable extends RequestRunnable<Device> {

        public static final String JSON_KEY_MESSAGE_STREAM = "message_stream";
        public static final String JSON_KEY_ATTRIBUTES     = "custom";
        public static final String JSON_KEY_EVENTS         = "events";
        public static final String JSON_KEY_CLEAR          = "clear";

        int clearValues;

        public ClearDeviceRunnable (int clearValues, ResponseHandler<Device> responseHandler) {
            super(responseHandler);
            this.clearValues = clearValues;
        }

        @Override
        void safeRun(ResponseHandler<Device> responseHandler) throws IOException, JSONException {

            //for jsons that should be sent
            JSONObject request = new JSONObject();
            JSONArray clearArray = new JSONArray();
            try {
                // The array is attached before it is filled; org.json keeps the reference, so
                // later puts still appear in the request.
                request.put(JSON_KEY_CLEAR, clearArray);
                if ((this.clearValues & 1) == 1) {
                    clearArray.put(JSON_KEY_ATTRIBUTES);
                }
                if ((this.clearValues & 2) == 2) {
                    clearArray.put(JSON_KEY_MESSAGE_STREAM);
                    // The local message cache is emptied while the request is being built, before
                    // the POST is attempted.
                    Carnival.getInstance().clearMessageCache();
                }
                if ((this.clearValues & 4) == 4) {
                    clearArray.put(JSON_KEY_EVENTS);
                }
            } catch (JSONException e) {
                Carnival.getLogger().w("Carnival", "Failed to clear device: " + e.getLocalizedMessage());
            }
            Device device = getDevice();
            // The response is merged into the device and cached, so the handler gets the state the
            // server reports after clearing.
            JSONObject result = getApiClient().post(device.postDeviceClearPath(), request);

            device = DeviceJSONBuilder.fillDevice(device, result).cache();
            if(responseHandler != null) { responseHandler.onSuccess(200, device); }
        }
    }

    /**
     * Deletes one message of the current device by id and reports success with no value.
     */
    static class DeleteMessageRunnable extends RequestRunnable<Void> {

        private String messageId;

        public DeleteMessageRunnable (String messageId, RequestRunnable.ResponseHandler<Void> responseHandler) {
            super(responseHandler);
            this.messageId = messageId;
        }

        @Override
        void safeRun(ResponseHandler<Void> responseHandler) throws IOException, JSONException {
            Device device = getDevice();
            getApiClient().delete(device.getMessagePath(messageId));

            if(responseHandler != null) { responseHandler.onSuccess(200, null); }
        }
    }

    /**
     * Fetches the raw HTML at an arbitrary URL through the shared client. It needs no device, so
     * it throws only IOException.
     */
    static class GetHtmlRunnable extends RequestRunnable<String> {

        private String url;

        public GetHtmlRunnable (String url, ResponseHandler<String> responseHandler) {
            super(responseHandler);
            this.url = url;
        }

        @Override
        void safeRun(ResponseHandler<String> responseHandler) throws IOException {
            String html = getApiClient().getHTML(url);

            if(responseHandler != null) { responseHandler.onSuccess(200, html); }
        }

    }

    /**
     * Fetches the in-app message for the device, if there is one, and updates the global unread
     * count when the response includes it.
     */
    static class GetInAppMessageRunnable extends RequestRunnable<Message> {

        GetInAppMessageRunnable (ResponseHandler<Message> responseHandler) {
            super(responseHandler);
        }

        @Override
        void safeRun(ResponseHandler<Message> responseHandler) throws IOException, JSONException {

            Device device = getDevice();
            JSONObject result = getApiClient().get(device.getInAppMessagePath());

            try {
                if (result.has("unread_count")) { // the unread count is not always included
                    Message.setUnreadMessageCount(result.getInt("unread_count"));
                }
                // isNull is true both when "message" is absent and when it is JSON null; both
                // cases report success with a null message.
                if (!result.isNull("message")) {
                    result = result.getJSONObject("message");
                    Message message = new Message(result);
                    if(responseHandler != null) { responseHandler.onSuccess(200, message); }
                } else {
                    if(responseHandler != null) { responseHandler.onSuccess(200, null); }
                }
            } catch (JSONException e) {
                // A malformed body after a successful request is reported as a failure carrying
                // status 200.
                if(responseHandler != null) { responseHandler.onFailure(200, new Error(e)); }
            }
        }
    }

    /**
     * Reads the unread message count from the server, stores it globally and passes it to the
     * handler. A missing or non-numeric field is reported as status 400.
     */
    static class GetMessageUnreadCountRunnable extends RequestRunnable<Integer> {

        public GetMessageUnreadCountRunnable (ResponseHandler<Integer> responseHandler) {
            super(responseHandler);
        }

        @Override
        void safeRun(ResponseHandler<Integer> responseHandler) throws IOException, JSONException {
            Device device = getDevice();
            JSONObject result = getApiClient().get(device.getMessageUnreadCountPath());

            if (result != null) {
                try {
                    int unreadCount = result.getInt("unread_count");
                    Message.setUnreadMessageCount(unreadCount);
                    if(responseHandler != null) { responseHandler.onSuccess(200, unreadCount); }
                } catch (JSONException e) {
                    Carnival.getLogger().w("Carnival", "Unable to retrieve unread Message count.");
                    if(responseHandler != null) { responseHandler.onFailure(400, new Error(e)); }
                }
            }
        }
    }

    /**
     * Loads the device's message list and refreshes the unread count from the same response.
     */
    static class GetMessagesRunnable extends RequestRunnable<List<Message>> {

        public GetMessagesRunnable (ResponseHandler<List<Message>> responseHandler) {
            super(responseHandler);
        }

        @Override
        void safeRun(ResponseHandler<List<Message>> responseHandler) throws IOException, JSONException {

            Device device = getDevice();
            JSONObject result = getApiClient().get(device.getMessagesPath());

            JSONArray array = result.optJSONArray("messages");
            // optInt yields 0 when "unread_count" is missing or not a number, so the stored count
            // is reset rather than kept.
            Message.setUnreadMessageCount(result.optInt("unread_count"));
            // Messages keep the server's order, and each array entry becomes one Message.
            List<Message> messages = new ArrayList<Message>(array.length());
            for (int i = 0; i < array.length(); i++) {
                messages.add(new Message(array.optJSONObject(i)));
            }

            if (responseHandler != null) { responseHandler.onSuccess(200, messages); }
        }
    }

    /**
     * Fetches one message by id. A body without a "message" object is reported as a failure with
     * status 200.
     */
    static class GetMessageRunnable extends RequestRunnable<Message> {

        private String messageId;

        GetMessageRunnable (String messageId, ResponseHandler<Message> responseHandler) {
            super(responseHandler);
            this.messageId = messageId;
        }

        @Override
        void safeRun(ResponseHandler<Message> responseHandler) throws IOException, JSONException {

            Device device = getDevice();
            JSONObject result = getApiClient().get(device.getMessagePath(messageId));

            try {
                result = result.getJSONObject("message");
                Message message = new Message(result);
                if(responseHandler != null) { responseHandler.onSuccess(200, message); }
            } catch (JSONException e) {
                if(responseHandler != null) { responseHandler.onFailure(200, new Error(e)); }
            }
        }
    }

    /**
     * Resolves a push notification id to its message and caches the message in Carnival. It can
     * run through the executor or synchronously through getMessage().
     */
    static class GetMessageFromNotificationIdRunnable extends RequestRunnable<Message> {

        /**
         * Holds the last message parsed by safeRun so getMessage() can return it after a
         * synchronous run.
         */
        private Message message;
        private String notificationId;

        GetMessageFromNotificationIdRunnable(String notificationId, ResponseHandler<Message> responseHandler) {
            super(responseHandler);
            this.notificationId = notificationId;
        }

        /**
         * On 404 the device is assumed unknown to the server: a new Device is registered and the
         * GET repeats once against the new device's path. A second 404, or any other HTTP error,
         * propagates to run().
         */
        private JSONObject getMessageByNotificationId(Device device, final String notificationId) throws IOException, JSONException {
            JSONObject messageResult;
            try {
                messageResult = getApiClient().get(device.getNotificationMessagePath(notificationId));
            } catch (HttpResponseException e) {
                if (e.getStatusCode() == 404) {
                    device = postDevice(new Device());
                    messageResult = getApiClient().get(device.getNotificationMessagePath(notificationId));
                } else {
                    throw e;
                }
            }
            return messageResult;
        }

        @Override
        void safeRun (ResponseHandler<Message> responseHandler) throws IOException, JSONException {
            Device device = getDevice();
            JSONObject result = getMessageByNotificationId(device, notificationId);

            try {
                // The unread count is updated before the message is parsed, so it is stored even
                // if the message itself fails to parse.
                if (result.has("unread_count")) { // the unread count is not always included
                    Message.setUnreadMessageCount(result.getInt("unread_count"));
                }
                if (result.has("message")) {
                        result = result.getJSONObject("message");
                        message = new Message(result);
                    // Every fetched message is cached and kept in the field, including push-only
                    // ones.
                    Carnival.getInstance().putCachedMessage(message);
                    // Messages of type "push_message" are reported to the handler as null even
                    // though they were cached and stored, so getMessage() still returns them.
                    if ("push_message".equals(message.getType())) {
                        if (responseHandler != null) {
                            responseHandler.onSuccess(200, null);
                        }
                    } else {
                        if(responseHandler != null) { responseHandler.onSuccess(200, message); }
                    }
                } else {
                    if(responseHandler != null) { responseHandler.onSuccess(200, null); }
                }
            } catch (JSONException e) {
                if(responseHandler != null) { responseHandler.onFailure(200, new Error(e)); }
            }
        }

        // Runs the request synchronously and returns the fetched message
        Message getMessage() {
            run();
            return message;
        }

    }

    /**
     * Marks one message as read and updates the global unread count from the response. It has no
     * handler, so failures are dropped by run().
     */
    static class PostMessageMarkAsReadRunnable extends RequestRunnable<Void> {

        private String messageId;

        public PostMessageMarkAsReadRunnable (String messageId) {
            super(null);
            this.messageId = messageId;
        }

        @Override
        void safeRun(ResponseHandler<Void> responseHandler) throws IOException, JSONException {

            Device device = getDevice();
            JSONObject result = getApiClient().post(device.postMessageMarkAsReadPath(messageId));

            if(result != null) {
                try {
                    int unreadCount = result.getInt("unread_count");
                    Message.setUnreadMessageCount(unreadCount);
                } catch (JSONException e) {
                    Carnival.getLogger().w("Carnival", "Unable to update unread Message count.");
                }
            }
        }
    }

    /**
     * Marks a batch of messages as read in one POST of {"message_ids":[...]} and then refreshes
     * the unread count.
     */
    static class PostMessagesMarkAsReadRunnable extends RequestRunnable<Void> {

        private List<Message> messages;

        public PostMessagesMarkAsReadRunnable(List<Message> messages, ResponseHandler<Void> responseHandler) {
            super(responseHandler);
            this.messages = messages;
        }

        @Override
        void safeRun(ResponseHandler<Void> responseHandler) throws IOException, JSONException {

            JSONObject request = new JSONObject();
            try {
                JSONArray msgIdArray = new JSONArray();
                request.put("message_ids", msgIdArray);
                // Ids are sent in list order. Duplicates are sent as given, and an empty list
                // sends an empty array.
                for (Message message : messages) { msgIdArray.put(message.getMessageID()); }
            } catch (JSONException ignored) { }

            Device device = getDevice();
            JSONObject result = getApiClient().post(device.postMessagesMarkAsReadPath(), request);
            if (result != null) {
                // The handler is called before the unread count is stored, and a missing count
                // only logs a warning after success has been reported.
                if (responseHandler != null) { responseHandler.onSuccess(200, null); }
                try {
                    Message.setUnreadMessageCount(result.getInt("unread_count"));
                } catch (JSONException e) {
                    Carnival.getLogger().w("Carnival", "Unable to update unread Message count.");
                }
            }
        }
    }

    /**
     * Sends all stored events in one session POST. Events are taken out of the store first and put
     * back if anything fails, so a failed upload keeps them for a later attempt.
     */
    static class PostEventsRunnable extends RequestRunnable<Void> {

        private static final String TAG = PostEventsRunnable.class.getSimpleName();

        private static final String JSON_SESSION       = "session";
        private static final String JSON_EVENTS        = "events";
        private static final String JSON_CUSTOM_EVENTS = "custom_events";

        private EventStore eventStore;

        public PostEventsRunnable (EventStore eventStore) {
            super(null);
            this.eventStore = eventStore;
        }

        @Override
        void safeRun(ResponseHandler<Void> responseHandler) throws IOException, JSONException {
            // Removing events before sending keeps events added during the request out of this
            // batch, so they are not sent twice.
            List<Event> events = eventStore.clearEvents();
            try {
                JSONObject request = getEventJson(events);
                Device device = getDevice();
                getApiClient().post(device.postSessionPath(), request);

            } catch (Exception e) {
                // Any exception, including runtime ones, returns the batch to the store. Java's
                // precise rethrow lets the Exception be rethrown from a method that declares only
                // IOException and JSONException, because only those checked types can reach it.
                eventStore.saveEvents(events);
                throw e;
            }
        }

        /**
         * Builds {"session":{"events":[...],"custom_events":[...]}}. Session-type events go to
         * "events", custom-type events go to "custom_events", and events of other types are left
         * out. An empty list still produces both arrays, empty.
         */
        public JSONObject getEventJson(List<Event> events) {
            JSONObject request = new JSONObject();
            JSONObject session = new JSONObject();
            JSONArray  regular = new JSONArray();
            JSONArray  custom  = new JSONArray();
            try {
                for (Event event : events) {
                    if (event.getType() == EventType.TYPE_SESSION) {
                        regular.put(event.toJson());
                    } else if (event.getType() == EventType.TYPE_CUSTOM) {
                        custom.put(event.toJson());
                    }
                }

                // The session object is attached before it is filled; org.json keeps the
                // reference, so the later puts still appear in the request.
                request.put(JSON_SESSION, session);
                session.put(JSON_EVENTS, regular);
                session.put(JSON_CUSTOM_EVENTS, custom);

            } catch (JSONException ignored) { }

            return request;
        }
    }

    /**
     * Sends a purchase as a PATCH on the device's purchase path; the response body is not read.
     */
    static class PurchaseRunnable extends RequestRunnable<Void> {

        protected Purchase purchase;

        public PurchaseRunnable (Purchase purchase, ResponseHandler<Void> responseHandler) {
            super(responseHandler);
            this.purchase = purchase;
        }

        @Override
        void safeRun(ResponseHandler<Void> responseHandler) throws IOException, JSONException {
            Device device = getDevice();
            JSONObject request = purchase.toJSON();

            getApiClient().patch(device.purchasePath(), request);
            if(responseHandler!= null) { responseHandler.onSuccess(200, null); }
        }
    }

    /**
     * Asks Firebase for the instance id result that carries the push token. It makes no HTTP call
     * of its own and is driven by retrieveFirebaseToken.
     */
    static class RetrieveFirebaseTokenRunnable extends RequestRunnable<InstanceIdResult> {

        public RetrieveFirebaseTokenRunnable () {
            super(null);
        }

        @Override
        void safeRun(final ResponseHandler<InstanceIdResult> responseHandler) throws IOException {
            // safeRun returns right after registering the listener, so run() finishes before
            // either callback, and a failed lookup never reaches run()'s catch blocks.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(Task<InstanceIdResult> task) {
                            if(task.isSuccessful()) {
                                if(responseHandler != null) { responseHandler.onSuccess(200, task.getResult()); }
                            } else {
                                Exception e = task.getException();
                                Carnival.getLogger().e("Carnival", "FCM Registration Error: " + e.getMessage());
                                // Lookup failures use status 0. The handler installed by
                                // retrieveFirebaseToken uses this to schedule a retry.
                                if(responseHandler != null) { responseHandler.onFailure(0, new Error(e)); }
                            }
                        }
                    });
        }
    }

    /**
     * Stores a new FCM token on the server when it differs from the device's current token.
     */
    static class RefreshFcmTokenRunnable extends RequestRunnable<Device> {

        private String token;

        public RefreshFcmTokenRunnable (String token) {
            this(token, null);
        }

        public RefreshFcmTokenRunnable (String token, ResponseHandler<Device> responseHandler) {
            super(responseHandler);
            this.token = token;
        }

        @Override
        void safeRun(ResponseHandler<Device> responseHandler) throws IOException, JSONException {
            // The device is resolved before the token is checked, so even an empty token can
            // trigger device registration.
            Device device = getDevice();
            if (TextUtils.isEmpty(token)) {
                if (responseHandler != null) {
                    // An empty or null token is rejected as a failure with status 200, and no
                    // request is sent.
                    responseHandler.onFailure(200, new Error("No FCM token received"));
                    }
                return;
            }

            // TextUtils.equals handles nulls, so a device with no token and a non-empty new token
            // counts as a change. An unchanged token skips the PATCH but still reports success.
            if (!TextUtils.equals(device.getToken(), token)) {
                device.setToken(token);
                device = patchDevice(device, new DeviceJSONBuilder(device).addToken().toJson());
            }

            if (responseHandler!= null) { responseHandler.onSuccess(200, device); }
        }
    }

    /**
     * Posts a location to the server, adding a city and country from the platform Geocoder when a
     * lookup succeeds.
     */
    static class PostLocationRunnable extends RequestRunnable<Void> {

        private Location location;

        public PostLocationRunnable (Location location) {
            super(null);
            this.location = location;
        }

        @Override
        void safeRun(ResponseHandler<Void> responseHandler) throws IOException, JSONException {
            JSONObject         json     = new JSONObject();
            JSONObject         coords = new JSONObject();
            List<Address>      addresses = new ArrayList<Address>();

            // The application context may be null if the Carnival instance failed to initialize.
            try {
                // Geocoder.isPresent() is false on devices without a geocoding backend, and a
                // missing application context also skips the lookup, leaving only coordinates.
                if (Geocoder.isPresent() && (Carnival.getInstance().getApplicationContext() != null)) {
                    Geocoder geocoder = new Geocoder(Carnival.getInstance().getApplicationContext());
                    // At most one address is requested. A lookup IOException is swallowed below,
                    // so the post still goes out with bare coordinates.
                    addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                }
            } catch (IOException ignored) { }

            try {
                // coords is attached first and filled afterwards; org.json keeps the reference, so
                // the fields still reach the request.
                json.putOpt("location", coords);

                // Latitude and longitude are sent as strings, for example "52.52", not as JSON
                // numbers.
                coords.put("latitude", Double.toString(location.getLatitude()));
                coords.put("longitude", Double.toString(location.getLongitude()));

                if(addresses.size() > 0) {
                    Address address = addresses.get(0);
                    String locality = address.getLocality();
                    // City falls back to the sub-admin area when the locality is empty. putOpt
                    // skips null values, so a missing city or country leaves the key out.
                    coords.putOpt("city", TextUtils.isEmpty(locality) ? address.getSubAdminArea() : locality);
                    coords.putOpt("country", address.getCountryName());
                }

            } catch (JSONException ignored) { }

            Device device = getDevice();
            getApiClient().post(device.postLocationPath(), json);
        }
    }

    /**
     * Requests a tracked link URL through the shared client and reports success once the request
     * returns.
     */
    static class FollowSailthruLinkRunnable extends RequestRunnable<Void> {

        String url;

        FollowSailthruLinkRunnable (Uri uri, ResponseHandler<Void> responseHandler) {
            super(responseHandler);
            // The Uri is turned into a string at construction, so a null Uri fails when the task
            // is created, not when it runs.
            this.url = uri.toString();
        }

        @Override
        void safeRun(ResponseHandler<Void> responseHandler) throws IOException {
            followSailthruLink(url);
            if (responseHandler != null) { responseHandler.onSuccess(200, null); }
        }
    }

    /**
     * Removes one custom attribute by setting it to a null String-typed value and patching only
     * that key.
     */
    static class RemoveAttributeRunnable extends RequestRunnable<Void> {

        private String key;

        public RemoveAttributeRunnable (String key, ResponseHandler<Void> responseHandler) {
            super(responseHandler);
            this.key = key;
        }

        @Override
        void safeRun(ResponseHandler<Void> responseHandler) throws IOException, JSONException {
            Device device = getDevice();
            Device.Attribute nullAttribute = new Device.GenericAttribute<>(null, String.class);
            device.setAttribute(key, nullAttribute);

            JSONObject request = new DeviceJSONBuilder(device).addAttribute(key).toJson();
            patchDevice(device, request);

            if (responseHandler != null) { responseHandler.onSuccess(200, null); }
        }
    }

    /**
     * Loads content recommendations for a section id into ContentItem objects.
     */
    static class GetRecommendationsRunnable extends RequestRunnable<ArrayList<ContentItem>> {

        private String JSON_KEY_RECOMMENDATIONS = "recommendations";
        private String sectionID;

        GetRecommendationsRunnable (String sectionID, ResponseHandler<ArrayList<ContentItem>> responseHandler) {
            super(responseHandler);
            this.sectionID = sectionID;
        }

        @Override
        void safeRun(ResponseHandler<ArrayList<ContentItem>> responseHandler) throws IOException, JSONException {
            Device device = getDevice();

            // HTTP errors are reported here with their status. Other IO failures from the GET go
            // on to run() and are reported with status 0, and failures in getDevice() above take
            // the same route.
            try {
                JSONObject result = getApiClient().get(device.getRecommendationsPath(sectionID));

                ArrayList<ContentItem> contentItems = new ArrayList<ContentItem>();
                // A missing "recommendations" array or a non-object entry throws, and is reported
                // with status 200; no partial list is delivered.
                JSONArray recommendations = result.getJSONArray(JSON_KEY_RECOMMENDATIONS);
                for (int i = 0; i < recommendations.length(); i++) {
                    JSONObject item = recommendations.getJSONObject(i);
                    contentItems.add(new ContentItem(item));
                }
                if(responseHandler != null) { responseHandler.onSuccess(200, contentItems); }
            } catch (HttpResponseException e) {
                if(responseHandler != null) { responseHandler.onFailure(e.getStatusCode(), new Error(e)); }
            } catch (JSONException e) {
                if(responseHandler != null) { responseHandler.onFailure(200, new Error(e)); }
            }
        }
    }

    /**
     * Posts caller-supplied tracking parameters unchanged to the device's track path.
     */
    static class PostTrackRunnable extends RequestRunnable<Void> {

        private JSONObject params;

        JSONObject getParams() {
            return params;
        }

        PostTrackRunnable (JSONObject params, ResponseHandler<Void> responseHandler) {
            super(responseHandler);
            this.params = params;
        }

        @Override
        void safeRun(ResponseHandler<Void> responseHandler) throws IOException, JSONException {
            Device device = getDevice();
            getApiClient().post(device.getTrackPath(), params);

            if(responseHandler != null) { responseHandler.onSuccess(200, null); }
        }
    }

    /**
     * Sets one attribute on the cached device and sends only that key in a PATCH, then returns the
     * merged device.
     */
    static class PutAttributesOnDeviceRunnable extends RequestRunnable<Device> {

        private String key;
        private Device.Attribute attribute;

        PutAttributesOnDeviceRunnable(String key, Device.Attribute attribute, ResponseHandler<Device> responseHandler) {
            super(responseHandler);
            this.key = key;
            this.attribute = attribute;
        }

        @Override
        void safeRun(ResponseHandler<Device> responseHandler) throws IOException, JSONException {
            Device device = getDevice();
            device.setAttribute(key, attribute);

            JSONObject request = new DeviceJSONBuilder(device).addAttribute(key).toJson();
            device = patchDevice(device, request);

            if (responseHandler != null) { responseHandler.onSuccess(200, device); }
        }
    }

	/**
	 * Sends custom variables wrapped as {"vars": vars} in a PATCH; the response is not read.
	 */
	static class SetVarsRunnable extends RequestRunnable<Void> {

        private JSONObject vars;

        public SetVarsRunnable(JSONObject vars, ResponseHandler<Void> responseHandler) {
            super(responseHandler);
            this.vars = vars;
        }

        @Override
        void safeRun(ResponseHandler<Void> responseHandler) throws IOException, JSONException {
            Device device = getDevice();
            //if there is a new var, or an overwriting of current one, put in json and submit to server
            JSONObject request = new JSONObject().put(VARS_KEY, vars);
            getApiClient().patch(device.varsPath(), request);
            if(responseHandler != null) { responseHandler.onSuccess(200, null); }
        }
    }

	/**
	 * Reads the device's custom variables and passes the inner "vars" object to the handler. A
	 * response without it throws JSONException, which run() reports with status 0.
	 */
	static class GetVarsRunnable extends RequestRunnable<JSONObject> {

        public GetVarsRunnable (ResponseHandler<JSONObject> responseHandler) {
            super(responseHandler);
        }

        @Override
        void safeRun(ResponseHandler<JSONObject> responseHandler) throws IOException, JSONException {
            Device device = getDevice();
            JSONObject jsonVars = getApiClient().get(device.varsPath());
            jsonVars = jsonVars.getJSONObject(VARS_KEY);
            if(responseHandler != null) { responseHandler.onSuccess(200, jsonVars); }
        }
    }

    /**
     * Records the name and version of a wrapping framework on the device and patches just those
     * two fields. It has no handler.
     */
    static class SetWrapperInfoRunnable extends RequestRunnable<Void> {

        private String wrapperName;
        private String wrapperVersion;

        public SetWrapperInfoRunnable(String wrapperName, String wrapperVersion) {
            super(null);
            this.wrapperName = wrapperName;
            this.wrapperVersion = wrapperVersion;
        }

        @Override
        void safeRun(ResponseHandler<Void> responseHandler) throws IOException, JSONException {
            Device device = getDevice();
            device.setWrapperName(wrapperName);
            device.setWrapperVersion(wrapperVersion);
            patchDevice(device, new DeviceJSONBuilder(device).addWrapperName().addWrapperVersion().toJson());
        }
    }

    /**
     * Stores the geo-IP setting inverted, so enabled=true sends "tracking disabled" as false, and
     * patches only that field.
     */
    static class PutGeoIpEnabledRunnable extends RequestRunnable<Void> {

        protected boolean geoIpEnabled;

        public PutGeoIpEnabledRunnable(boolean geoIpEnabled, ResponseHandler<Void> responseHandler) {
            super(responseHandler);
            this.geoIpEnabled = geoIpEnabled;
        }

        @Override
        void safeRun(ResponseHandler<Void> responseHandler) throws IOException, JSONException {
            Device device = getDevice();
            device.setDisabledGeoIpTracking(!geoIpEnabled);
            JSONObject request = new DeviceJSONBuilder(device).addGeoIpTrackingDisabled().toJson();
            patchDevice(device, request);
            if (responseHandler != null) { responseHandler.onSuccess(200, null); }
        }
    }

    /**
     * Applies an AttributeMap according to its merge rule. 2 replaces all attributes and sends
     * them by PUT. 1 adds to the existing attributes and sends the full set by PATCH.
     */
    static class PutAttributeMapOnDeviceRunnable extends RequestRunnable<Device> {

        private AttributeMap attributes;

        PutAttributeMapOnDeviceRunnable(AttributeMap map, ResponseHandler<Device> responseHandler) {
            super(responseHandler);
            this.attributes = map;
        }

        @Override
        void safeRun(ResponseHandler<Device> responseHandler) throws IOException, JSONException {
            Device device = getDevice();

            JSONObject request;
            // For any other rule value no request is sent and nothing changes, yet the handler
            // below still gets success with the cached device.
            switch (attributes.getMergeRules()) {
                case 2:
                    device.setAttributes(attributes);
                    request = new DeviceJSONBuilder(device).addAllAttributes().toJson();
                    device = putDevice(device, request);
                    break;
                case 1:
                   device.addAttributes(attributes);
                   request = new DeviceJSONBuilder(device).addAllAttributes().toJson();
                   device = patchDevice(device, request);
                    break;
            }

            if (responseHandler != null) { responseHandler.onSuccess(200, device); }
        }
    }

    /**
     * Re-registers the device and pushes every local field to the server.
     */
    static class UpdateDeviceRunnable extends RequestRunnable<Device> {

        public UpdateDeviceRunnable (RequestRunnable.ResponseHandler<Device> responseHandler) {
            super(responseHandler);
        }

        @Override
        void safeRun(RequestRunnable.ResponseHandler<Device> responseHandler) throws IOException, JSONException {
            // createDevice is called even when a cached device exists, so the device is re-fetched
            // or re-posted before the full PATCH.
            Device device = patchDevice(createDevice());
            if(responseHandler != null) { responseHandler.onSuccess(200, device); }
        }
    }

    /**
     * Hands the handler the current device, using the cache when it is available and registering a
     * device otherwise.
     */
    static class GetDeviceRunnable extends RequestRunnable<Device> {

        public GetDeviceRunnable (RequestRunnable.ResponseHandler<Device> responseHandler) {
            super(responseHandler);
        }

        @Override
        void safeRun(RequestRunnable.ResponseHandler<Device> responseHandler) throws IOException, JSONException {
            Device device = getDevice();
            if(responseHandler != null) { responseHandler.onSuccess(200, device); }
        }
    }

    /**
     * Sets the user id on the device and patches only that field.
     */
    static class PutUserIdRunnable extends RequestRunnable<Void> {

        private String userId;

        PutUserIdRunnable(String userId, ResponseHandler<Void> responseHandler) {
            super(responseHandler);
            this.userId = userId;
        }

        @Override
        void safeRun(ResponseHandler<Void> responseHandler) throws IOException, JSONException {
            Device device = getDevice();
            device.setUserId(userId);
            patchDevice(device, new DeviceJSONBuilder(device).addUserId().toJson());
            if (responseHandler != null) { responseHandler.onSuccess(200, null); }
        }
    }

    /**
     * Sets the user email on the device and patches only that field.
     */
    static class PutUserEmailRunnable extends RequestRunnable<Void> {

        private String userEmail;

        PutUserEmailRunnable(String email, ResponseHandler<Void> responseHandler) {
            super(responseHandler);
            this.userEmail = email;
        }

        @Override
        void safeRun(ResponseHandler<Void> responseHandler) throws IOException, JSONException {
            Device device = getDevice();
            device.setUserEmail(userEmail);
            patchDevice(device, new DeviceJSONBuilder(device).addUserEmail().toJson());
            if (responseHandler != null) { responseHandler.onSuccess(200, null); }
        }
    }
}
