/*
 * Persists account and device identity values in a PreferenceStore, mapping each getter and setter
 * of the account storage contract to one fixed preference key. Setters write through the store and
 * ignore its boolean result. When nothing is stored, getters fall back to per-key defaults: null
 * for the device id, auth token, publishable key and push token, an empty string for the name,
 * "{}" for the metadata, 0 for the data version and false for validity.
 */
package com.dranetec.sdk.prefs.db;

import com.dranetec.sdk.account.AccountRepository;
import com.dranetec.sdk.prefs.PreferenceStore;

public class AccountPreferences implements AccountRepository.AccountStorage {

    private final PreferenceStore prefs;
    /**
     * These key strings are what the store persists, so changing one makes values saved under the
     * old string unreachable through this class.
     */
    private static final String PUBLISHABLE_KEY = "publishable_key";

    public AccountPreferences(PreferenceStore preferenceStore) {
        prefs = preferenceStore;
    }

    private static final String KEY_IS_ACCOUNT_VALID = "is_account_valid";
    private static final String KEY_DEVICE_INFO_VERSION = "device_info_version";
    private static final String DEVICE_ID = "device_id";
    private static final String AUTH_TOKEN = "auth_token";
    private static final String KEY_DEVICE_META_DATA = "key_meta_data";
    private static final String KEY_NAME = "key_name";
    private static final String KEY_PUSH_TOKEN = "push_token";

    @Override
    public void setAuthToken(String token) {
        prefs.putString(AUTH_TOKEN, token);
    }

    @Override
    public void setDeviceName(String deviceName) {
        prefs.putString(KEY_NAME, deviceName);
    }

    @Override
    public void setPublishableKey(String publishableKey) {
        prefs.putString(PUBLISHABLE_KEY, publishableKey);
    }

    @Override
    public void setDeviceId(String deviceId) {
        prefs.putString(DEVICE_ID, deviceId);
    }

    @Override
    public void setDeviceMetaData(String metaData) {
        prefs.putString(KEY_DEVICE_META_DATA, metaData);
    }

    @Override
    public String getDeviceId() {
        return prefs.getString(DEVICE_ID, null);
    }

    @Override
    public String getAuthToken() {
        return prefs.getString(AUTH_TOKEN, null);
    }

    @Override
    public String getName() {
        return prefs.getString(KEY_NAME, "");
    }

    @Override
    public String getDeviceMetaData() {
        return prefs.getString(KEY_DEVICE_META_DATA, "{}");
    }

    @Override
    public String getPublishableKey() {
        return prefs.getString(PUBLISHABLE_KEY, null);
    }

    @Override
    public int getDeviceDataVersion() {
        return prefs.getInt(KEY_DEVICE_INFO_VERSION, 0);
    }

    @Override
    public void setDeviceDataVersion(int version) {
        prefs.putInt(KEY_DEVICE_INFO_VERSION, version);
    }

    @Override
    public boolean isAccountValid() {
        // Reads false until setIsAccountValid has stored a value.
        return prefs.getBoolean(KEY_IS_ACCOUNT_VALID, false);
    }

    @Override
    public void setPushToken(String deviceName) {
        prefs.putString(KEY_PUSH_TOKEN, deviceName);
    }

    @Override
    public String getPushToken() {
        return prefs.getString(KEY_PUSH_TOKEN, null);
    }

    @Override
    public void setIsAccountValid(boolean isAccountValid) {
        prefs.putBoolean(KEY_IS_ACCOUNT_VALID, isAccountValid);
    }

}
