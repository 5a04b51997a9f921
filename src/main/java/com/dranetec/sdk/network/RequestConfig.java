/*
 * Describes one HTTP request: a tag for logs, the URL, a JSON body, a method code and the Volley
 * success and error listeners. Static factories build it for events, geotags, device info and
 * empty bodies. The event and geotag factories share buildEventsArray, which serializes the list
 * and stamps each object with the cached SDK-info object and the device id. Those factories and
 * forDeviceInfo return null instead of a config when input is empty or malformed, so callers must
 * check. BasicNetworkManager reads the URL, and ResponseCallback calls the listeners.
 */
package com.dranetec.sdk.network;

import com.dranetec.sdk.logging.DebugLog;
import com.dranetec.sdk.models.DeviceInfo;
import com.dranetec.sdk.models.Event;
import com.dranetec.sdk.models.Geotag;
import com.dranetec.sdk.utils.ApplicationScope;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

public class RequestConfig {
    /**
     * Shown in toString next to retryCount, which starts at 0 and can be changed by code in this
     * package.
     */
    final static Integer MAX_AUTH_RETRIES = 2;
    private static final Object LOCK = new Object();
    /**
     * Volatile so the double-checked build in getSdkInfo hands other threads a fully built object.
     */
    private static volatile JsonObject sdkInfo;
    /**
     * Starts empty; code in this package may add entries after construction.
     */
    final HashMap<String, String> additionalHeaders;
    final JsonElement requestBody;
    private final String tag;
    private final String url;
    final int requestMethod;
    Integer retryCount = 0;
    private final Response.Listener<JsonObject> responseListener;
    /**
     * Not final, unlike responseListener, so code in this package can replace it through
     * setErrorListener.
     */
    private Response.ErrorListener errorListener;

    RequestConfig(String tag, String url, JsonElement requestBody, Response.Listener<JsonObject> responseListener, Response.ErrorListener errorListener, int requestMethod) {
        this.tag = tag;
        this.url = url;
        this.responseListener = responseListener;
        this.errorListener = errorListener;
        this.requestMethod = requestMethod;
        this.additionalHeaders = new HashMap<>();
        this.requestBody = requestBody;
    }

    /**
     * Returns null for an empty list, for a result that is not an array, or for a null deviceId.
     * Otherwise each JSON object element gains "source" and "device_id". Every element
     * shares one cached sdkInfo object, so changing it in one changes all.
     */
    private static JsonArray buildEventsArray(String deviceId, List<?> events, String parentTag, Gson gson, Type typeToken) {
        // Checked first, so an empty list returns null before serialization or the deviceId check.
        if(events.isEmpty()) {
            return null;
        } else {
            final JsonElement eventsJsonElement = gson.toJsonTree(events, typeToken);
            if(!(eventsJsonElement instanceof JsonArray)) {
                DebugLog.e(parentTag, "Invalid events argument, should be of list type but got: " + events);
                return null;
            } else {
                if(deviceId == null) {
                    return null;
                }
                JsonArray eventsArray = (JsonArray)eventsJsonElement;
                for (JsonElement event : eventsArray) {
                    // Elements that are not objects, such as a serialized null, pass through
                    // without the added fields.
                    if(event.isJsonObject()) {
                        event.getAsJsonObject().add("source", getSdkInfo());
                        // addProperty replaces any device_id already present in the serialized
                        // element.
                        event.getAsJsonObject().addProperty("device_id", deviceId);
                    }
                }
                return eventsArray;
            }
        }
    }

    public static RequestConfig forGeotags(String tag, String baseUrl, String deviceId, List<Geotag> geotags, Gson gson, Response.Listener<JsonObject> responseListener, Response.ErrorListener errorListener) {
        final JsonArray eventsArray = buildEventsArray(deviceId, geotags, tag, gson, (new TypeToken<List<Geotag>>() {
        }).getType());
        if(eventsArray == null) {
            return null;
        } else {
            String geotagsUrl;
            // Example: base "api/geotags" or "api/geotags/" with deviceId "d1" both give
            // "api/geotags/d1".
            if(baseUrl.endsWith("/")) {
                geotagsUrl = baseUrl + deviceId;
            } else {
                geotagsUrl = baseUrl + "/" + deviceId;
            }

            return new RequestConfig(tag, geotagsUrl, eventsArray, responseListener, errorListener, 1);
        }
    }

    /**
     * baseUrl is joined directly to deviceId with no separator added, so it must already end with
     * one. Returns null if the body is not a JSON object or deviceId is null.
     */
    public static RequestConfig forDeviceInfo(String tag, String baseUrl, String deviceId, DeviceInfo deviceInfo, Response.Listener<JsonObject> responseListener, Response.ErrorListener errorListener) {
        // Uses the shared ApplicationScope Gson, whereas forGeotags and forEvents take theirs from
        // the caller.
        Gson gson = ApplicationScope.INSTANCE.getGson();
        final JsonElement requestBody = gson.toJsonTree(deviceInfo);
        // A null deviceInfo serializes to JsonNull, so it also ends here.
        if(!(requestBody instanceof JsonObject)) {
            DebugLog.e(tag, "Invalid device info format");
            return null;
        } else {
            if(deviceId == null) {
                return null;
            }
            JsonObject infoObject = (JsonObject)requestBody;
            // addProperty replaces any device_id field that DeviceInfo itself serialized.
            infoObject.addProperty("device_id", deviceId);
            // Example: "info/" plus "d1" gives "info/d1", while "info" would give "infod1".
            String infoUrl = baseUrl + deviceId;
            DebugLog.d(tag, "Device info url is " + infoUrl);
            return new RequestConfig(tag, infoUrl, infoObject, responseListener, errorListener, 7);
        }
    }

    public static RequestConfig forEvents(String tag, String url, String deviceId, List<Event> events, Response.Listener<JsonObject> responseListener, Response.ErrorListener errorListener, Gson gson) {
        // Unlike forGeotags, the url is used as given; deviceId goes only into each event's body.
        final JsonArray eventsArray = buildEventsArray(deviceId, events, tag, gson, (new TypeToken<List<Event>>() {
        }).getType());
        if (eventsArray == null) {
            return null;
        }
        return new RequestConfig(tag, url, eventsArray, responseListener, errorListener, 1);
    }

    public static RequestConfig forEmptyBody(String tag, String url, Response.Listener<JsonObject> responseListener, Response.ErrorListener errorListener) {
        // Each config gets its own new JsonObject as body, with method code 0.
        return new RequestConfig(tag, url, new JsonObject(), responseListener, errorListener, 0);
    }

    private static JsonObject getSdkInfo() {
        // The unlocked read skips the lock once the object is built, and the second check under
        // LOCK stops two threads from both building it.
        if (sdkInfo == null) {
            synchronized (LOCK) {
                if (sdkInfo == null) {
                    JsonObject info = new JsonObject();
                    info.addProperty("sdk_version", "Android 5.4.5");
                    sdkInfo = info;
                }
            }
        }
        return sdkInfo;
    }

    Response.ErrorListener getErrorListener() {
        return this.errorListener;
    }

    public Response.Listener<JsonObject> getResponseListener() {
        return this.responseListener;
    }

    public Object getRequestBody() {
        // Serializes the stored tree again on each call; a forEmptyBody config gives the string
        // "{}".
        final Gson gson = ApplicationScope.INSTANCE.getGson();
        return gson.toJson(requestBody);
    }

    public String getTag() {
        return this.tag;
    }

    public String getUrl() {
        return this.url;
    }

    void setErrorListener(Response.ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    @Override
    public String toString() {
        // Labels differ from the field names (TAG, mResponseListener, currentRetryCount), and the
        // whole body is printed, so large batches give long strings.
        return "RequestConfig{" +
                "additionalHeaders=" + additionalHeaders +
                ", maxRetryCountOnAuthFailure=" + MAX_AUTH_RETRIES +
                ", requestBody=" + requestBody +
                ", TAG='" + tag + '\'' +
                ", url='" + url + '\'' +
                ", mResponseListener=" + responseListener +
                ", mErrorListener=" + errorListener +
                ", currentRetryCount=" + retryCount +
                ", requestMethod=" + requestMethod +
                '}';
    }
}
