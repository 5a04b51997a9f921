package com.dranetec.sdk.network;

import com.dranetec.sdk.logging.DebugLog;
import com.dranetec.sdk.models.DeviceInfo;
import com.dranetec.sdk.models.Event;
import com.dranetec.sdk.models.Geotag;
import com.dranetec.sdk.utils.ApplicationScope;

import f.a.a.p;
import f.e.c.f_2;
import f.e.c.i_2;
import f.e.c.l_2;
import f.e.c.o;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

/**
 * One request: URL, JSON body, method code and listeners. The static factories return null instead
 * of a config when a usable body cannot be built.
 */
public class RequestConfig {
    final static Integer MAX_AUTH_RETRIES = 2;
    private static final Object LOCK = new Object();
    private static o sdkInfo;
    final HashMap<String, String> additionalHeaders;
    final l_2 requestBody;
    private final String tag;
    private final String url;
    final int requestMethod;
    Integer retryCount = 0;
    private final p.b<o> responseListener;
    private p.a errorListener;

    RequestConfig(String tag, String url, l_2 requestBody, p.b<o> responseListener, p.a errorListener, int requestMethod) {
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
     * Otherwise each element for which r() holds gains "source" and "device_id". Every element
     * shares one cached sdkInfo object, so changing it in one changes all.
     */
    private static i_2 buildEventsArray(String deviceId, List<?> events, String parentTag, f_2 gson, Type typeToken) {
        if(events.isEmpty()) {
            return null;
        } else {
            final l_2 eventsJsonElement = gson.A(events, typeToken);
            if(!(eventsJsonElement instanceof i_2)) {
                DebugLog.e(parentTag, "Invalid events argument, should be of list type but got: " + events);
                return null;
            } else {
                if(deviceId == null) {
                    return null;
                }
                i_2 eventsArray = (i_2)eventsJsonElement;
                for (l_2 event : eventsArray) {
                    if(event.r()) {
                        event.g().B("source", getSdkInfo());
                        event.g().C("device_id", deviceId);
                    }
                }
                return eventsArray;
            }
        }
    }

    /**
     * The URL joins baseUrl and deviceId, adding "/" only when missing: "base" and "d1" give
     * "base/d1", and so does "base/".
     */
    public static RequestConfig forGeotags(String tag, String baseUrl, String deviceId, List<Geotag> geotags, f_2 gson, p.b<o> responseListener, p.a errorListener) {
        final i_2 eventsArray = buildEventsArray(deviceId, geotags, tag, gson, (new f.e.c.y.a<List<Geotag>>() {
        }).e());
        if(eventsArray == null) {
            return null;
        } else {
            String geotagsUrl;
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
     * one. Returns null if the body is not an o or deviceId is null.
     */
    public static RequestConfig forDeviceInfo(String tag, String baseUrl, String deviceId, DeviceInfo deviceInfo, p.b<o> responseListener, p.a errorListener) {
        f_2 gson = ApplicationScope.INSTANCE.getNetworkClient();
        final l_2 requestBody = gson.z(deviceInfo);
        if(!(requestBody instanceof o)) {
            DebugLog.e(tag, "Invalid device info format");
            return null;
        } else {
            if(deviceId == null) {
                return null;
            }
            o infoObject = (o)requestBody;
            // device_id goes into the body as well as the URL.
            infoObject.C("device_id", deviceId);
            String infoUrl = baseUrl + deviceId;
            DebugLog.d(tag, "Device info url is " + infoUrl);
            return new RequestConfig(tag, infoUrl, infoObject, responseListener, errorListener, 7);
        }
    }

    /**
     * url is used unchanged; returns null whenever buildEventsArray rejects the list.
     */
    public static RequestConfig forEvents(String tag, String url, String deviceId, List<Event> events, p.b<o> responseListener, p.a errorListener, f_2 gson) {
        final i_2 eventsArray = buildEventsArray(deviceId, events, tag, gson, (new f.e.c.y.a<List<Event>>() {
        }).e());
        if (eventsArray == null) {
            return null;
        }
        return new RequestConfig(tag, url, eventsArray, responseListener, errorListener, 1);
    }

    public static RequestConfig forEmptyBody(String tag, String url, p.b<o> responseListener, p.a errorListener) {
        // Each config gets its own new o() as body, with method code 0.
        return new RequestConfig(tag, url, new o(), responseListener, errorListener, 0);
    }

    /**
     * Built on first use and then cached; later calls return the cached object.
     */
    private static o getSdkInfo() {
        if (sdkInfo == null) {
            synchronized (LOCK) {
                sdkInfo = new o();
                sdkInfo.C("sdk_version", "Android 5.4.5");
            }
        }
        return sdkInfo;
    }

    p.a getErrorListener() {
        return this.errorListener;
    }

    public p.b<o> getResponseListener() {
        return this.responseListener;
    }

    /**
     * Serialises through the application-wide network client, not the gson passed to the
     * factories.
     */
    public Object getRequestBody() {
        final f_2 gson = ApplicationScope.INSTANCE.getNetworkClient();
        return gson.s(requestBody);
    }

    public String getTag() {
        return this.tag;
    }

    public String getUrl() {
        return this.url;
    }

    void setErrorListener(p.a errorListener) {
        this.errorListener = errorListener;
    }

    @Override
    public String toString() {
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
