/*
 * Strips optional leading and trailing quote characters from a string and returns the inner text,
 * or an empty string when the input doesn't fit.
 */
package com.dranetec.sdk.account;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UnquoteStringKt {
    public static final String unquote(String s) {
        // The inner text must be non-empty and quote-free: "abc" gives abc, while a"b gives an
        // empty result.
        Pattern pattern = Pattern.compile("^'?\"?'?([^'\"]+)'?\"?'?$");
        Matcher matcher = pattern.matcher(s);
        String result = "";
        if (matcher.matches()) {
            String group = matcher.group(1);
            if (group != null) {
                result = group;
            }
        }
        return result;
    }
}
