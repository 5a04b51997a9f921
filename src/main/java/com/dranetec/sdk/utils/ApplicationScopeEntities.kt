/*
 * Holds the SDK-wide shared objects built from one Context. The preference store, the account and
 * config repositories and the database helper use asyncInit: each one's initializer is launched
 * when this object is constructed, and a read that comes before it finishes blocks until it does.
 * The scheduler is built lazily on first use. Gson, the network manager and the event factory are
 * built right away.
 */
package com.dranetec.sdk.utils

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.dranetec.sdk.account.AccountRepository
import com.dranetec.sdk.account.ConfigRepository
import com.dranetec.sdk.battery.BatteryMonitor
import com.dranetec.sdk.models.Event
import com.dranetec.sdk.models.EventAdapter
import com.dranetec.sdk.models.EventFactory
import com.dranetec.sdk.network.BasicNetworkManager
import com.dranetec.sdk.network.NetworkManager
import com.dranetec.sdk.prefs.PreferenceFacade
import com.dranetec.sdk.prefs.PreferenceStore
import com.dranetec.sdk.prefs.db.AccountPreferences
import com.dranetec.sdk.prefs.db.DatabaseHelper
import com.dranetec.sdk.service.scheduler.CoroutineBasedScheduler
import com.dranetec.sdk.service.scheduler.Scheduler
import okhttp3.OkHttpClient

internal class ApplicationScopeEntities(private val context: Context) {

    val dataStore: PreferenceStore by asyncInit {
        PreferenceFacade.factory.create(context)
    }
    val scheduler: Scheduler by lazy {
        CoroutineBasedScheduler()
    }

    /**
     * One Gson with EventAdapter registered for Event, shared by the config repository and the
     * network manager so both map Event the same way.
     */
    val gson: Gson =
        GsonBuilder().apply { registerTypeAdapter(Event::class.java, EventAdapter()) }.create()

    val accountRepository by asyncInit {
        // Reading dataStore here waits for the store's own initializer if it has not finished yet.
        AccountRepository.create(createLocalStore(dataStore))
    }

    val configRepository by asyncInit {
        ConfigRepository(dataStore, gson)
    }

    private val okHttpClient = OkHttpClient()
    val networkManager: NetworkManager = BasicNetworkManager(okHttpClient, gson)

    val dbHelper: DatabaseHelper by asyncInit {
        DatabaseHelper.getInstance(context)
    }

    private val batteryMonitor = BatteryMonitor(context.applicationContext)
    val eventFactory = EventFactory(batteryMonitor)

    fun createLocalStore(dataStore: PreferenceStore) = AccountPreferences(dataStore)
}
