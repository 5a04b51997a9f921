package com.dranetec.sdk.permissions;

import android.os.Build;

import java.util.Locale;

/**
 * Device makers whose background limits the whitelisting prompt explains, keyed by
 * Build.MANUFACTURER.
 */
public enum Brand {
    Huawei("huawei"),
    OnePlus("oneplus"),
    Samsung("samsung"),
    Xiaomi("xiaomi"),
    Oppo("oppo"),
    Vivo("vivo"),
    Sony("sony"),
    Google("google"),
    Nokia("nokia"),
    Other(null);

    public static final Companion companion = new Companion();
    private final String dontKillMyAppName;

    Brand(String dontKillMyAppName) {
        this.dontKillMyAppName = dontKillMyAppName;
    }

    /** The brand's page name on dontkillmyapp.com, or null when it has none. */
    public String getDontKillMyAppName() {
        return dontKillMyAppName;
    }

    public static final class Companion {
        private Companion() {
        }

        public Brand getCurrentBrand() {
            String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
            for (Brand brand : values()) {
                if (brand.dontKillMyAppName != null && manufacturer.contains(brand.dontKillMyAppName)) {
                    return brand;
                }
            }
            return Other;
        }
    }
}
