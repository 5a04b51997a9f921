/*
 * Process-wide singleton that turns any object into one logcat line under a tag built from a
 * LogTagSet. Maps go through UtilKt helpers to JSON, lists straight to JSON, and other objects
 * through toString; the text then goes to the Log call that the LogChannel picks. The level-named
 * methods, logWithChannel and logException all funnel into the three-argument log, and one static
 * flag set by setEnabled gates all output.
 */
package com.dranetec.sdk.logging;

import android.util.Log;

import com.dranetec.sdk.utils.UtilKt;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import java.util.List;
import java.util.Map;

final public class Logger {
    public static final Logger INSTANCE = new Logger();
    private static boolean enabled = true;

    private Logger() {
    }

    /**
     * A null tag set gives the bare prefix "dranetec-sdk:"; otherwise tags follow, comma-joined,
     * e.g. "dranetec-sdk:json,sync".
     */
    private String buildTag(LogTagSet tagSet) {
        return "dranetec-sdk:" + (tagSet == null ? "" : tagSet);
    }

    public void debug(Object txt, LogTagSet tagSet) {
        log(txt, tagSet, LogChannel.DEBUG);
    }

    public void info(Object txt, LogTagSet tagSet) {
        log(txt, tagSet, LogChannel.INFO);
    }

    public void warn(Object txt, LogTagSet tagSet) {
        log(txt, tagSet, LogChannel.WARN);
    }

    public void error(Object txt, LogTagSet tagSet) {
        log(txt, tagSet, LogChannel.ERROR);
    }

    /** Logs on the DEBUG channel. */
    public void log(Object txt, LogTagSet tagSet) {
        log(txt, tagSet, LogChannel.DEBUG);
    }

    public void log(Object txt, LogTagSet tagSet, LogChannel channel) {
        if (enabled) {
            try {
                String txtString;
                if (txt instanceof Map) {
                    // A map that UtilKt.isNestedMap flags is first passed through
                    // expandJsonStrings and only then serialized.
                    if (UtilKt.isNestedMap((Map) txt)) {
                        txt = UtilKt.expandJsonStrings((Map) txt);
                    }
                    txtString = UtilKt.toJsonString(txt);
                } else if (txt instanceof List) {
                    txtString = UtilKt.toJsonString(txt);
                } else {
                    // Newlines become spaces so a message stays on one logcat line; a null txt
                    // throws here and lands in the catch.
                    txtString = txt.toString().replaceAll("\n", " ");
                }

                switch (channel) {
                    case VERBOSE:
                        Log.v(buildTag(tagSet), txtString);
                        break;
                    case DEBUG:
                        Log.d(buildTag(tagSet), txtString);
                        break;
                    case INFO:
                        Log.i(buildTag(tagSet), txtString);
                        break;
                    case WARN:
                        Log.w(buildTag(tagSet), txtString);
                        break;
                    case ERROR:
                        Log.e(buildTag(tagSet), txtString);
                        break;
                }
            } catch (Exception e) {
                // A failure, such as a null txt or channel, is logged as a plain String on ERROR,
                // which takes the toString branch.
                log("Logger exception - " + e.getClass() + ": " + e.getMessage(), tagSet, LogChannel.ERROR);
            }
        }
    }

    public void logException(Throwable e, String id, LogTagSet tagSet) {
        // The map always has "exception" and "message" keys, the message possibly null; "id" is
        // added only when one is given.
        final Map eMap = MapsKt.mutableMapOf(
                TuplesKt.to("exception", e.getClass().getSimpleName()),
                TuplesKt.to("message", e.getMessage())
        );
        if (id != null) {
            eMap.put("id", id);
        }
        // The json tag comes first, then the caller's tags in their order; a duplicate "json" is
        // dropped by the set.
        final LogTagSet jsonTags = new LogTagSet(LogTag.json);
        if (tagSet != null) {
            for (String tag : tagSet.getTags()) {
                jsonTags.addTagName(tag);
            }
        }
        error(
                eMap,
                jsonTags
        );
    }

    public void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    /** Logs on the DEBUG channel. */
    public void logWithChannel(Object txt, LogTagSet tagSet) {
        log(txt, tagSet, LogChannel.DEBUG);
    }

    public void logWithChannel(Object txt, LogTagSet tagSet, LogChannel channel) {
        log(txt, tagSet, channel);
    }
}
