/*
 * Static shortcuts onto Logger.INSTANCE: debugFor tags a DEBUG message with "class-" plus the
 * class's simple name, and verboseTagged logs on VERBOSE with the given tags.
 */
package com.dranetec.sdk.logging;

public class TaggedLog {

    public static void debugFor(String message, Class<?> clazz) {
        Logger.INSTANCE.log(message, new LogTagSet(clazz), LogChannel.DEBUG);
    }

    public static void verboseTagged(String message, LogTagSet tags) {
        Logger.INSTANCE.log(message, tags, LogChannel.VERBOSE);
    }
}
