/*
 * Ordered set of escaped tag names that Logger joins with commas after its "dranetec-sdk:" prefix
 * to form a logcat tag. Each constructor seeds one tag, and the add methods return the same set so
 * calls can be chained.
 */
package com.dranetec.sdk.logging;

import android.text.TextUtils;

import java.util.LinkedHashSet;
import java.util.Set;

public final class LogTagSet {
    /**
     * LinkedHashSet keeps first-insertion order and drops duplicates, so adding "sync" twice
     * prints it once.
     */
    private final Set<String> tags = new LinkedHashSet<>();

    public LogTagSet(LogTag tag) {
        this.addTag(tag);
    }

    public LogTagSet(Class<?> clazz) {
        this.addClassTag(clazz);
    }

    public LogTagSet addTag(LogTag tag) {
        return this.addTagName(tag.name());
    }

    public LogTagSet addClassTag(Class<?> clazz) {
        return this.addTagName("class-" + clazz.getSimpleName());
    }

    // Commas and colons are escaped so they cannot clash with the tag separators.
    public LogTagSet addTagName(String tag) {
        // Example: "a,b:c" becomes "a<comma>b<..>c"; an escaped name has neither sign, so adding
        // it again leaves it unchanged.
        this.tags.add(tag.replace(",", "<comma>").replace(":", "<..>"));
        return LogTagSet.this;
    }

    public final Set<String> getTags() {
        // Returns the live set, so names added through it skip escaping.
        return this.tags;
    }

    @Override
    public String toString() {
        return TextUtils.join(",", this.tags);
    }

}
