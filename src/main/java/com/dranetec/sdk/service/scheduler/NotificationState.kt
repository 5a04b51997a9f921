/*
 * Holds a notification's title, body and large and small icon ids in memory and mirrors each
 * change to the preference store. Each field starts from its stored value through asyncInit. Each
 * setter updates the field first, then writes the store in a coroutine, so the getters see the new
 * value before it is saved.
 */
package com.dranetec.sdk.service.scheduler

import com.dranetec.sdk.prefs.PreferenceStore
import com.dranetec.sdk.utils.AppScopes
import com.dranetec.sdk.utils.asyncInit

class NotificationState(private val dataStore: PreferenceStore) {

    private var _title: String? by asyncInit { dataStore.getString("notification_title", null) }

    private var _body: String? by asyncInit { dataStore.getString("notification_body", null) }

    /**
     * A missing key yields -1 for either icon id.
     */
    private var _largeIcon: Int by asyncInit {
        dataStore.getInt(
            "large_icon_id", -1
        )
    }

    private var _smallIcon: Int by asyncInit { dataStore.getInt("small_icon_id", -1) }

    fun setTitle(value: String?) {
        _title = value
        // Shared title, body and icon ids use separate keys.
        AppScopes.instance.launchInComputeScope {
            dataStore.putString("notification_title", value)
        }
    }

    fun getTitle() = _title
    fun setBody(value: String?) {
        _body = value
        AppScopes.instance.launchInComputeScope {
            dataStore.putString("notification_body", value)
        }
    }
    fun getBody() = _body
    fun setLargeIcon(value: Int) {
        _largeIcon = value
        AppScopes.instance.launchInComputeScope {
            dataStore.putInt("large_icon_id", value)
        }
    }
    fun getLargeIcon() = _largeIcon
    fun setSmallIcon(value: Int) {
        _smallIcon = value
        AppScopes.instance.launchInComputeScope {
            dataStore.putInt("small_icon_id", value)
        }
    }
    fun getSmallIcon() = _smallIcon
}
