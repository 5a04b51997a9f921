/*
 * Holds process-wide SDK singletons behind one static entry point. initialize stores the context
 * and builds an ApplicationScopeEntities, and every getter that reads those entities or the
 * context throws IllegalStateException until that call has run. getOrCreateComponents and
 * createComponents build the account-scoped SdkComponents graph, whose constructor calls back into
 * these getters, so initialize must come first. The location source is built once on demand, while
 * getDeviceInfo makes a fresh object on each call.
 */
package com.dranetec.sdk.utils;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dranetec.sdk.account.AccountRepository;
import com.dranetec.sdk.account.ConfigRepository;
import com.dranetec.sdk.models.EventFactory;
import com.dranetec.sdk.network.NetworkManager;
import com.dranetec.sdk.prefs.PreferenceStore;
import com.dranetec.sdk.prefs.db.DatabaseHelper;
import com.dranetec.sdk.service.location.FusedLocationSource;
import com.dranetec.sdk.service.scheduler.Scheduler;

@SuppressLint({"StaticFieldLeak"})
public final class ApplicationScope {
    public static final ApplicationScope INSTANCE = new ApplicationScope();
    // Null until initialize; read by getOrCreateComponents, createComponents, getLocationSource
    // and getDeviceInfo.
    private static Context appContext;
    // Null until initialize; every delegating getter checks it first and throws if it is unset.
    private static ApplicationScopeEntities applicationScopeEntities;
    // Cached component graph shared by getOrCreateComponents and createComponents;
    // createComponents replaces it, and no code here resets it to null.
    private static SdkComponents sdkComponents;
    // Created lazily on first use.
    private static FusedLocationSource locationSource;

    private ApplicationScope() {
    }

    // Returns the cached graph if one exists, so the account argument is used only on the first
    // call. A later call with a different account still gets the graph built for the first one
    // until createComponents replaces it.
    public final synchronized SdkComponents getOrCreateComponents(AccountRepository account) {
        if (sdkComponents == null) {
            Context context = appContext;
            if (context == null) {
                throw new IllegalStateException("ctx has not been initialized");
            }
            // The lock is the instance monitor, while getLocationSource locks the class object,
            // so the two do not exclude each other.
            sdkComponents = new SdkComponents(account, context);
        }
        return sdkComponents;
    }

    // Each getter reads the field once into a local, so a concurrent initialize cannot swap it
    // between the null check and the delegation.
    public final AccountRepository getAccount() {
        ApplicationScopeEntities entities = applicationScopeEntities;
        if (entities == null) {
            throw new IllegalStateException("applicationScopeEntities has not been initialized");
        }
        return entities.getAccountRepository();
    }

    public final NetworkManager getNetworkManager() {
        ApplicationScopeEntities entities = applicationScopeEntities;
        if (entities == null) {
            throw new IllegalStateException("applicationScopeEntities has not been initialized");
        }
        return entities.getNetworkManager();
    }

    public final ConfigRepository getConfigRepository() {
        ApplicationScopeEntities entities = applicationScopeEntities;
        if (entities == null) {
            throw new IllegalStateException("applicationScopeEntities has not been initialized");
        }
        return entities.getConfigRepository();
    }

    public final PreferenceStore getDataStore() {
        ApplicationScopeEntities entities = applicationScopeEntities;
        if (entities == null) {
            throw new IllegalStateException("applicationScopeEntities has not been initialized");
        }
        return entities.getDataStore();
    }

    public final DatabaseHelper getDbHelper() {
        ApplicationScopeEntities entities = applicationScopeEntities;
        if (entities == null) {
            throw new IllegalStateException("applicationScopeEntities has not been initialized");
        }
        return entities.getDbHelper();
    }

    public final EventFactory getEventFactory() {
        ApplicationScopeEntities entities = applicationScopeEntities;
        if (entities == null) {
            throw new IllegalStateException("applicationScopeEntities has not been initialized");
        }
        return entities.getEventFactory();
    }

    public final com.google.gson.Gson getGson() {
        ApplicationScopeEntities entities = applicationScopeEntities;
        if (entities == null) {
            throw new IllegalStateException("applicationScopeEntities has not been initialized");
        }
        return entities.getGson();
    }

    public final FusedLocationSource getLocationSource() {
        synchronized (ApplicationScope.class) {
            if (locationSource == null) {
                Context context = appContext;
                if (context == null) {
                    throw new IllegalStateException("ctx has not been initialized");
                }
                locationSource = new FusedLocationSource(context);
            }
            return locationSource;
        }
    }

    // Builds a new DeviceInfoImpl on every call rather than caching one; each instance holds only
    // the context.
    public final OsApis getDeviceInfo() {
        Context context = appContext;
        if (context == null) {
            throw new IllegalStateException("ctx has not been initialized");
        }
        return new DeviceInfoImpl(context);
    }

    public final Scheduler getScheduler() {
        ApplicationScopeEntities entities = applicationScopeEntities;
        if (entities == null) {
            throw new IllegalStateException("applicationScopeEntities has not been initialized");
        }
        return entities.getScheduler();
    }

    // Overwrites both fields with no guard, so a second call replaces the entities. An
    // SdkComponents that was already built keeps the objects it was wired with, except in clear,
    // which fetches the DB helper from here each time.
    public final void initialize(Context context) {
        appContext = context;
        applicationScopeEntities = new ApplicationScopeEntities(context);
    }

    // Always builds a new graph for the given account and makes it the cached one that later
    // getOrCreateComponents calls return.
    public final SdkComponents createComponents(AccountRepository account) {
        Context context = appContext;
        if (context == null) {
            throw new IllegalStateException("ctx has not been initialized");
        }
        sdkComponents = new SdkComponents(account, context);
        return sdkComponents;
    }
}
