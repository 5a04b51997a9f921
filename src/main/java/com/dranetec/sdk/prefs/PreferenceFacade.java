/*
 * Implements the preference API by forwarding every call to a single backend fixed at
 * construction. Instances come only from the factory, which wraps a new SqliteDataStorage built
 * for the given context. The typed getters and setters first reject a null key through a Kotlin
 * parameter check, which throws, and then return the backend's answer unchanged. clearKeys passes
 * its keys and continuation straight through.
 */
package com.dranetec.sdk.prefs;

import android.content.Context;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.Collection;

public final class PreferenceFacade implements PreferenceStore {
    /**
     * Shared entry point for creating facades; the private constructor leaves this field as the
     * only Factory instance.
     */
    public static final Factory factory = new Factory();
    private final PreferenceBackend backend;

    private PreferenceFacade(PreferenceBackend backend) {
        this.backend = backend;
    }

    @Override
    public int getInt(String key, int defaultValue) {
        Intrinsics.checkNotNullParameter(key, "key");
        return backend.getInt(key, defaultValue);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        Intrinsics.checkNotNullParameter(key, "key");
        return backend.getLong(key, defaultValue);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        Intrinsics.checkNotNullParameter(key, "key");
        return backend.getBoolean(key, defaultValue);
    }

    @Override
    public String getString(String key, String defaultValue) {
        Intrinsics.checkNotNullParameter(key, "key");
        return backend.getString(key, defaultValue);
    }

    @Override
    public boolean putString(String key, String string) {
        Intrinsics.checkNotNullParameter(key, "key");
        return backend.putString(key, string);
    }

    @Override
    public Object clearKeys(Collection<String> keys, Continuation<? super Unit> cont) {
        // Under the Kotlin suspend calling convention the backend returns either
        // COROUTINE_SUSPENDED, meaning it will resume cont later, or its finished result.
        Object clearKeys = backend.clearKeys(keys, cont);

        // A suspended backend result is returned unchanged. Any other result is replaced by
        // Unit.
        if (clearKeys == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return clearKeys;
        }

        return Unit.INSTANCE;
    }

    @Override
    public boolean putLong(String key, long value) {
        Intrinsics.checkNotNullParameter(key, "key");
        return backend.putLong(key, value);
    }

    @Override
    public boolean putBoolean(String key, boolean value) {
        Intrinsics.checkNotNullParameter(key, "key");
        return backend.putBoolean(key, value);
    }

    @Override
    public boolean putInt(String key, int value) {
        Intrinsics.checkNotNullParameter(key, "key");
        return backend.putInt(key, value);
    }

    public static final class Factory {
        private Factory() {
        }

        public final PreferenceFacade create(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");

            // Each call builds a new storage object, so facades from separate create calls share
            // no backend instance.
            SqliteDataStorage sqliteDataStorage = new SqliteDataStorage(context);
            return new PreferenceFacade(sqliteDataStorage);
        }
    }
}
