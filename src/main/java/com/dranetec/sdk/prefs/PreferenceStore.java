/*
 * Defines the preference API that callers such as the account storage use: typed getters each
 * taking a default value, typed setters returning a boolean, and clearKeys in suspend-function
 * calling form.
 */
package com.dranetec.sdk.prefs;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import java.util.Collection;

public interface PreferenceStore {

    int getInt(String key, int defaultValue);

    long getLong(String key, long defaultValue);

    boolean getBoolean(String key, boolean defaultValue);

    String getString(String key, String defaultValue);

    boolean putString(String key, String string);

    Object clearKeys(Collection<String> keys, Continuation<? super Unit> cont);

    boolean putLong(String key, long value);

    boolean putBoolean(String key, boolean value);

    boolean putInt(String key, int value);

}
