package com.dranetec.sdk.prefs;

import android.content.Context;

import j.r;
import j.x.d.i_2;

import java.util.Collection;

/**
 * Forwards every call to one backend. The constructor is private, so Factory.create is the only
 * way to get an instance, and it always uses SqliteDataStorage.
 */
public final class PreferenceFacade implements PreferenceStore {
    public static final Factory factory = new Factory();
    private final PreferenceBackend backend;

    private PreferenceFacade(PreferenceBackend backend) {
        this.backend = backend;
    }

    @Override
    public int getInt(String key, int defaultValue) {
        i_2.d(key, "key");
        return backend.getInt(key, defaultValue);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        i_2.d(key, "key");
        return backend.getLong(key, defaultValue);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        i_2.d(key, "key");
        return backend.getBoolean(key, defaultValue);
    }

    @Override
    public String getString(String key, String defaultValue) {
        i_2.d(key, "key");
        return backend.getString(key, defaultValue);
    }

    @Override
    public boolean putString(String key, String string) {
        i_2.d(key, "key");
        return backend.putString(key, string);
    }

    @Override
    public Object clearKeys(Collection<String> keys, j.u.d_2<? super r> cont) {
        Object clearKeys = backend.clearKeys(keys, cont);

        // A backend result equal to j.u.j.b.c() is returned unchanged. Any other result is
        // replaced by r.a.
        if (clearKeys == j.u.j.b.c()) {
            return clearKeys;
        }

        return r.a;
    }

    @Override
    public boolean putLong(String key, long value) {
        i_2.d(key, "key");
        return backend.putLong(key, value);
    }

    @Override
    public boolean putBoolean(String key, boolean value) {
        i_2.d(key, "key");
        return backend.putBoolean(key, value);
    }

    @Override
    public boolean putInt(String key, int value) {
        i_2.d(key, "key");
        return backend.putInt(key, value);
    }

    public static final class Factory {
        private Factory() {
        }

        /**
         * Each call builds a new SqliteDataStorage and a new facade; nothing is cached here.
         */
        public final PreferenceFacade create(Context context) {
            i_2.d(context, "context");

            SqliteDataStorage sqliteDataStorage = new SqliteDataStorage(context);
            return new PreferenceFacade(sqliteDataStorage);
        }
    }
}
