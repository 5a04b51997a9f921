package com.dranetec.sdk.account

import com.dranetec.sdk.config.LocationConfig
import com.dranetec.sdk.config.SdkConfig
import com.dranetec.sdk.config.SyncConfig

import com.dranetec.sdk.logging.DebugLog
import com.dranetec.sdk.prefs.PreferenceStore
import com.dranetec.sdk.utils.AppScopes
import com.dranetec.sdk.utils.asyncInit

import com.google.gson.Gson

/**
 * Holds the SDK config. Stored configs are read from the data store asynchronously,
 * new ones are persisted in the background.
 */
class ConfigRepository(
    private val dataStore: PreferenceStore,
    private val gson: Gson
) {
    /**
     * Both fields parse the same stored JSON under KEY_CONFIG; a missing key or a parse failure
     * leaves the field null.
     */
    private var syncConfig: SyncConfig? by asyncInit {
        try {
            dataStore.getString(KEY_CONFIG, null)?.let {
                gson.fromJson(it, SyncConfig::class.java)
            }
        } catch (e: Throwable) {
            null
        }
    }
    private var locationConfig: LocationConfig? by asyncInit {
        try {
            dataStore.getString(KEY_CONFIG, null)?.let {
                gson.fromJson(it, LocationConfig::class.java)
            }
        } catch (e: Throwable) {
            null
        }
    }
    /**
     * Read from the fields on every access, so a config passed to addConfig is used at once.
     */
    private val config get() = SdkConfig.getInstance(syncConfig, locationConfig)
    fun addConfig(configUrl: String, newConfig: String, syncConfig: SyncConfig?, locationConfig: LocationConfig?) {
        DebugLog.v(TAG, "Adding config $configUrl as $newConfig")
        this.syncConfig = syncConfig
        this.locationConfig = locationConfig
        // The fields change at once, while the store write runs later in the background.
        AppScopes.instance.launchInComputeScope {
            dataStore.putString(KEY_CONFIG, newConfig)
        }
    }

    /**
     * The id is only logged; every id gets the same instance.
     */
    fun getConfig(id: String): SdkConfig {
        DebugLog.v(TAG, "Requested config for id $id")
        return config
    }

    private companion object {
        private const val KEY_CONFIG =
            "com.dranetec.sdk.repositories.ConfigRepository.config"

        private const val TAG = "ConfigRepository"
    }
}
