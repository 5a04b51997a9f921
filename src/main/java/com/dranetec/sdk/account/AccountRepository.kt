/*
 * Keeps a cached copy of one account's key, device and token values over a caller-supplied
 * AccountStorage. Reads return the cached fields. Saves change the cache at once and then write to
 * storage in a coroutine on the compute scope. Because the cache changes first, a read right after
 * a save sees the new value even before storage has it. switchAccount resets the device state
 * whenever the publishable key changes.
 */
package com.dranetec.sdk.account

import com.dranetec.sdk.utils.AppScopes
import com.dranetec.sdk.utils.OsApis
import com.dranetec.sdk.utils.asyncInit
import com.dranetec.sdk.account.UnquoteStringKt.unquote

/**
 * The constructor is private, so instances come only from create.
 */
internal class AccountRepository private constructor(private val storage: AccountStorage) {

    /**
     * Each field takes its first value from the matching storage getter through asyncInit. The
     * private setters below replace only the cached value and leave storage untouched.
     */
    private var _publishableKey: String? by asyncInit { storage.getPublishableKey() }
    private var _deviceId: String? by asyncInit { storage.getDeviceId() }
    private var _authToken: String? by asyncInit { storage.getAuthToken() }
    private var _isAccountValid: Boolean by asyncInit { storage.isAccountValid() }
    private var _deviceName: String? by asyncInit { storage.getName() }
    private var _deviceMetaData: String? by asyncInit { storage.getDeviceMetaData() }
    private var _pushToken: String? by asyncInit { storage.getPushToken() }
    private var _deviceDataVersion: Int by asyncInit { storage.getDeviceDataVersion() }

    fun getDeviceDataVersion(): Int {
        return getStoredDeviceDataVersion()
    }

    fun getDeviceId(): String? {
        return getStoredDeviceId()
    }

    fun getDeviceMetaData(): String? {
        return getStoredDeviceMetaData()
    }

    fun getDeviceName(): String? {
        return getStoredDeviceName()
    }

    /**
     * An expired token is set to null in the cache before the final read, so this returns null for
     * it. A valid or null token comes back unchanged.
     */
    fun getLatestAuthToken(): String? {
        val authToken = readAuthToken()
        if (authToken != null && isTokenExpired(authToken)) {
            saveAuthToken(null)
            AppScopes.instance.launchInComputeScope {
                storage.setAuthToken(null)
            }
        }
        return readAuthToken()
    }

    fun getPublishableKey(): String? {
        return getStoredPublishableKey()
    }

    fun getPushToken(): String? {
        return getStoredPushToken()
    }

    fun isAccountValid(): Boolean {
        return getStoredIsAccountValid()
    }

    /**
     * Every public save follows one order: update the cache, then launch the storage write, so
     * callers never wait for storage.
     */
    fun saveDeviceDataVersion(deviceDataVersion: Int) {
        setDeviceDataVersion(deviceDataVersion)
        AppScopes.instance.launchInComputeScope {
            storage.setDeviceDataVersion(deviceDataVersion)
        }
    }

    fun saveDeviceMetaData(deviceMetaData: String?) {
        setDeviceMetaData(deviceMetaData)
        AppScopes.instance.launchInComputeScope {
            storage.setDeviceMetaData(deviceMetaData)
        }
    }

    fun saveDeviceName(deviceName: String?) {
        setDeviceName(deviceName)
        AppScopes.instance.launchInComputeScope {
            storage.setDeviceName(deviceName)
        }
    }

    fun saveIsAccountValid(isAccountValid: Boolean) {
        setIsAccountValid(isAccountValid)
        AppScopes.instance.launchInComputeScope {
            storage.setIsAccountValid(isAccountValid)
        }
    }

    fun savePushToken(pushToken: String?) {
        setPushToken(pushToken)
        AppScopes.instance.launchInComputeScope {
            storage.setPushToken(pushToken)
        }
    }

    /**
     * Returns this same instance in every case rather than building a new repository. A key that
     * is empty after unquote throws. A key equal to the cached one leaves all state as it is.
     */
    fun switchAccount(newKey: String, osApis: OsApis): AccountRepository {
        val pk = unquote(newKey)
        if (pk.isEmpty()) {
            throw IllegalArgumentException("Can't create an account for the empty pk")
        }

        if (pk == getPublishableKey()) {
            // Do nothing
            return this
        }

        // The device id comes from getDeviceUuid with the new key, so each key gets its own id. It
        // is computed before the key is saved.
        saveDeviceId(getDeviceUuid(pk, osApis))
        savePublishableKey(pk)
        // The old account's token, name, metadata and data version are cleared so none of them
        // carry over to the new key. Account validity is set back to true.
        saveAuthToken(null)
        saveIsAccountValid(true)
        saveDeviceName(null)
        saveDeviceMetaData(null)
        // The data version is always reset to -1 on a switch.
        saveDeviceDataVersion(-1)

        return this
    }

    /**
     * No expiry check happens here. getLatestAuthToken applies it later, when the token is read.
     */
    fun updateLatestAuthToken(authToken: String?) {
        saveAuthToken(authToken)
        AppScopes.instance.launchInComputeScope {
            storage.setAuthToken(authToken)
        }
    }

    private fun getStoredPublishableKey(): String? {
        return _publishableKey
    }

    private fun savePublishableKey(publishableKey: String?) {
        setPublishableKey(publishableKey)
        AppScopes.instance.launchInComputeScope {
            storage.setPublishableKey(publishableKey)
        }
    }

    private fun getStoredDeviceId(): String? {
        return _deviceId
    }

    private fun saveDeviceId(deviceId: String?) {
        setDeviceId(deviceId)
        AppScopes.instance.launchInComputeScope {
            storage.setDeviceId(deviceId)
        }
    }

    private fun getStoredAuthToken(): String? {
        return _authToken
    }

    /**
     * Private, so outside callers change the token only through updateLatestAuthToken or
     * switchAccount.
     */
    private fun saveAuthToken(authToken: String?) {
        setAuthToken(authToken)
        AppScopes.instance.launchInComputeScope {
            storage.setAuthToken(authToken)
        }
    }

    private fun readAuthToken(): String? {
        return getStoredAuthToken()
    }

    private fun getStoredIsAccountValid(): Boolean {
        return _isAccountValid
    }

    private fun getStoredDeviceName(): String? {
        return _deviceName
    }

    private fun getStoredDeviceMetaData(): String? {
        return _deviceMetaData
    }

    private fun getStoredPushToken(): String? {
        return _pushToken
    }

    private fun getStoredDeviceDataVersion(): Int {
        return _deviceDataVersion
    }

    private fun setPublishableKey(publishableKey: String?) {
        this._publishableKey = publishableKey
    }

    private fun setDeviceId(deviceId: String?) {
        this._deviceId = deviceId
    }

    private fun setAuthToken(authToken: String?) {
        this._authToken = authToken
    }

    private fun setIsAccountValid(isAccountValid: Boolean) {
        this._isAccountValid = isAccountValid
    }

    private fun setDeviceName(deviceName: String?) {
        this._deviceName = deviceName
    }

    private fun setDeviceMetaData(deviceMetaData: String?) {
        this._deviceMetaData = deviceMetaData
    }

    private fun setPushToken(pushToken: String?) {
        this._pushToken = pushToken
    }

    private fun setDeviceDataVersion(deviceDataVersion: Int) {
        this._deviceDataVersion = deviceDataVersion
    }

    companion object {
        /**
         * Uses the given storage object directly without copying it. The new repository reads its
         * starting values from it.
         */
        fun create(accountStorage: AccountStorage): AccountRepository {
            return AccountRepository(accountStorage)
        }
    }

    /**
     * Interface which should be implemented to storage the data through Sdk.
     */
    interface AccountStorage {
        /**
         * The getters supply each cached field's starting value through asyncInit. getName backs
         * the device name.
         */
        fun getPublishableKey(): String?

        fun getDeviceId(): String?

        fun getAuthToken(): String?

        fun isAccountValid(): Boolean

        fun getName(): String?

        fun getDeviceMetaData(): String?

        fun getPushToken(): String?

        fun getDeviceDataVersion(): Int


        /**
         * The setters are called from coroutines launched on the compute scope, not on the
         * caller's thread, and only after the cached value has already changed.
         */
        fun setPublishableKey(publishableKey: String?)

        fun setDeviceId(deviceId: String?)

        fun setAuthToken(authToken: String?)

        fun setIsAccountValid(isAccountValid: Boolean)

        fun setDeviceName(deviceName: String?)

        fun setDeviceMetaData(deviceMetaData: String?)

        fun setPushToken(pushToken: String?)

        fun setDeviceDataVersion(deviceDataVersion: Int)

    }
}
