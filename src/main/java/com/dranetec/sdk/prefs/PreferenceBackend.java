/*
 * Declares the storage operations behind the preference facade: typed reads that take a fallback
 * value, typed writes that report success as a boolean, and a coroutine-style bulk key removal.
 */
package com.dranetec.sdk.prefs;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import java.util.Collection;

public interface PreferenceBackend {

    int getInt(String key, int defaultValue);

    long getLong(String key, long defaultValue);

    boolean getBoolean(String key, boolean defaultValue);

    String getString(String key, String defaultValue);

    Object clearKeys(Collection<String> key, Continuation<? super Unit> cont);

    boolean putString(String key, String string);

    boolean putBoolean(String key, boolean value);

    boolean putInt(String key, int value);

    boolean putLong(String key, long value);
}
