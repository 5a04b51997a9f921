/*
 * Lists the activity kinds an event can carry, each paired with its lowercase wire string.
 */
package com.dranetec.sdk.models;

public enum ActivityType {
    walk("walk"),
    run("run"),
    drive("drive"),
    cycle("cycle"),
    stop("stop"),
    unknown("unknown");

    public static final FACTORY FACTORY = new FACTORY();
    private final String type;

    ActivityType(String str) {
        this.type = str;
    }

    public final String getType() {
        return this.type;
    }

    public static final class FACTORY {
        private FACTORY() {
        }

        public final ActivityType forString(String str) {
            // "moving" folds into unknown, and other strings must match a constant name exactly.
            // For example, "run" gives run, while an unlisted name throws IllegalArgumentException
            // and null throws NullPointerException.
            return ActivityType.valueOf("moving".equals(str) ? "unknown" : str);
        }

    }
}
