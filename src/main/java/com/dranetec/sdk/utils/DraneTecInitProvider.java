/*
 * Bootstraps the SDK when Android creates this provider at process start. onCreate stores the
 * context in a static field, passes it to ApplicationScope.initialize, and registers an
 * AppLifecycleObserver with the process lifecycle. AppContextHolder is the accessor for that
 * static field and throws if it is read before onCreate has set it.
 */
package com.dranetec.sdk.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.dranetec.sdk.service.sync.AppLifecycleObserver;

/**
 * Content provider used only to capture the application context at process start
 * and initialize the application scope. All data operations are no-ops.
 */
public final class DraneTecInitProvider extends ContentProvider {
    public static final AppContextHolder companion = new AppContextHolder();

    public static final class AppContextHolder {

        private AppContextHolder() {
        }

        /**
         * Unlike reading the public field directly, this fails fast with IllegalStateException
         * when onCreate has not run.
         */
        public Context getApplicationContext() {
            if (DraneTecInitProvider.applicationContext == null)
                throw new IllegalStateException("applicationContext has not been initialized");
            return DraneTecInitProvider.applicationContext;
        }

        public void setApplicationContext(Context applicationContext) {
            DraneTecInitProvider.applicationContext = applicationContext;
        }
    }

    public static Context applicationContext;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        if (context == null) {
            // Throwing null raises a NullPointerException, so the provider fails to start without
            // a context.
            throw null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.createAttributionContext("dranetec-sdk");
        }
        // Must come before initialize, because the context passed on is read back through the
        // holder's getter, which throws while the field is unset.
        companion.setApplicationContext(context);
        ApplicationScope.INSTANCE.initialize(companion.getApplicationContext());
        // App start and stop reach the sync service through this observer's broadcasts.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleObserver(context));
        // Returning true tells Android that the provider loaded.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
