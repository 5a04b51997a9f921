/*
 * Screen that shows vendor-specific steps for keeping the app running, in autostart, battery
 * manager and app-locking sections, plus a button into the matching settings screen. onCreate
 * binds the views, reads the device brand and fills the text for it. Each vendor path points the
 * settings button at a vendor activity, or at the app's details screen when that activity cannot
 * be resolved. Exits go through finishWithResult, which posts WhitelistingFinishedEvent for
 * WhitelistingStep: true for the done button or onActivityResult, false for back or a brand
 * outside the supported list.
 */
package com.dranetec.sdk.permissions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dranetec.sdk.R;
import com.dranetec.sdk.logging.DebugLog;
import com.dranetec.sdk.utils.UtilKt;

import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import org.greenrobot.eventbus.EventBus;

public final class WhitelistingActivity extends Activity {

    private static final String LC = "WhitelistingAct";

    private TextView settingsTitle;
    private View autostartSection;
    private TextView autostartHeader;
    private TextView autostartText;
    private View batteryManagerSection;
    private TextView batteryManagerHeader;
    private TextView batteryManagerText;
    private View lockAppSection;
    private TextView lockAppText;
    private Button buttonDone;
    private Button buttonSettings;
    /**
     * Resolved on first use from this package's ApplicationInfo; a missing package surfaces as the
     * unwrapped NameNotFoundException.
     */
    private final Lazy<CharSequence> appLabel = LazyKt.lazy(new Function0<CharSequence>() {
        @Override
        public CharSequence invoke() {
            try {
                return getPackageManager().getApplicationLabel(
                    getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA));
            } catch (PackageManager.NameNotFoundException e) {
                throw WhitelistingActivity.<RuntimeException>rethrow(e);
            }
        }
    });

    // Rethrows a checked exception unchanged, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T erases to Throwable, so the cast never fails and the compiler treats the throw as
        // unchecked; the RuntimeException return type only lets callers write throw rethrow(e).
        throw (T) thrown;
    }

    private final CharSequence getAppLabel() {
        return (CharSequence) appLabel.getValue();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.d(LC, "onActivityResult for code " + requestCode);

        // Any returning activity counts as confirmed; requestCode and resultCode are not
        // inspected.
        finishWithResult(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.d(LC, "onCreate");

        setContentView(R.layout.ht_activity_whitelisting);

        View buttonDoneView = findViewById(R.id.ht_whitelisting_button_done);
        buttonDone = (Button) buttonDoneView;
        View buttonSettingsView = findViewById(R.id.ht_whitelisting_button_settings);
        buttonSettings = (Button) buttonSettingsView;
        View settingsTitleView = findViewById(R.id.ht_whitelist_setting_title);
        settingsTitle = (TextView) settingsTitleView;
        View autostartSectionView = findViewById(R.id.ht_autostart_section);
        autostartSection = autostartSectionView;
        View autostartHeaderView = findViewById(R.id.ht_autostsart_header);
        autostartHeader = (TextView) autostartHeaderView;
        View autostartTextView = findViewById(R.id.ht_autostart_text);
        autostartText = (TextView) autostartTextView;
        View batteryManagerSectionView = findViewById(R.id.ht_battery_manager_section);
        batteryManagerSection = batteryManagerSectionView;
        View batteryManagerHeaderView = findViewById(R.id.ht_battery_manager_header);
        batteryManagerHeader = (TextView) batteryManagerHeaderView;
        View batteryManagerTextView = findViewById(R.id.ht_battery_manager_text);
        batteryManagerText = (TextView) batteryManagerTextView;
        View lockAppSectionView = findViewById(R.id.ht_lock_app_section);
        lockAppSection = lockAppSectionView;
        View lockAppTextView = findViewById(R.id.ht_lock_app_text);
        lockAppText = (TextView) lockAppTextView;
        // The detected brand is logged and then drives which instructions appear.
        Brand.Companion companion = Brand.companion;
        DebugLog.d(LC, "Showing hint for brand " + companion.getCurrentBrand());
        showBrandInstructions(companion.getCurrentBrand());
    }

    /**
     * The package URI selects this app's own entry in the system app details screen.
     */
    private Intent createAppSettingsIntent(Context context) {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        return intent;
    }

    /**
     * Four vendors get tailored text. Any other brand either closes at once with false when
     * WhitelistingStep does not list it, or gets a generic title. The help link and done button
     * are wired after the switch in every case.
     */
    private void showBrandInstructions(Brand brand) {
        switch (brand) {
            case Huawei:
                showHuaweiInstructions();
                break;
            case OnePlus:
                showOnePlusInstructions();
                break;
            case Samsung:
                showSamsungInstructions();
                break;
            case Xiaomi:
                showXiaomiInstructions();
                break;
            default:
                if(!WhitelistingStep.Companion.getSupportedBrands().contains(brand)) {
                    finishWithResult(false);
                }
                else {
                    showUnsupportedBrandInstructions(brand.name());
                }
                break;
        }

        View moreInfoView = findViewById(R.id.ht_whitelisting_more_info);
        // The help link is shown only when the brand supplies a page name, which is appended to a
        // fixed base address with a fixed anchor.
        if (brand.getDontKillMyAppName() != null) {
            moreInfoView.setVisibility(View.VISIBLE);
            moreInfoView.setOnClickListener(v -> {
                UtilKt.openUrl(this, "https://dontkillmyapp.com/" + brand.getDontKillMyAppName() + "#user-solution-title");
            });
        } else {
            moreInfoView.setVisibility(View.GONE);
        }

        // The done button reports true through finishWithResult.
        buttonDone.setOnClickListener(v -> onDoneClicked(this, v));
    }

    /**
     * Body of the done listener; the activity is passed explicitly as this$0.
     */
    private static void onDoneClicked(WhitelistingActivity this$0, View v) {
        this$0.finishWithResult(true);
    }

    /** Leaving with back goes through the instructions without confirming them. */
    @Override
    public void onBackPressed() {
        finishWithResult(false);
    }

    /**
     * Posts before finish so WhitelistingStep can resume its waiting coroutine; this is the only
     * place in this activity where the event is posted.
     */
    private void finishWithResult(boolean granted) {
        DebugLog.d(LC, "onWhitelistingFinished");
        EventBus.getDefault().post(new WhitelistingFinishedEvent(granted));

        finish();
    }

    private void showHuaweiInstructions() {
        settingsTitle.setText(getString(R.string.ht_whitelisting_title_huawei));

        // This string resource takes the app label as three format arguments.
        autostartText.setText(getString(R.string.ht_autostart_text_huawei, getAppLabel(), getAppLabel(), getAppLabel()));

        batteryManagerText.setText(getString(R.string.ht_battery_manager_text_huawei, getAppLabel()));
        lockAppText.setText(getString(R.string.ht_lock_app_text_huawei, getAppLabel()));

        // Each vendor path ends by pointing the settings button at its own package and activity
        // class.
        openManufacturerSettings("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
    }

    private void showOnePlusInstructions() {
        settingsTitle.setText(getString(R.string.ht_whitelisting_title_oneplus));

        // Unlike the other vendors, this one also replaces both section headers.
        autostartHeader.setText(getString(R.string.ht_autostart_header_oneplus));

        autostartText.setText(getString(R.string.ht_autostart_text_oneplus, getAppLabel()));

        batteryManagerHeader.setText(getString(R.string.ht_battery_manager_header_oneplus));
        batteryManagerText.setText(getString(R.string.ht_battery_manager_text_oneplus));
        lockAppText.setText(getString(R.string.ht_lock_app_text_oneplus, getAppLabel()));

        openManufacturerSettings("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity");
    }

    @SuppressLint("DefaultLocale")
    private void showUnsupportedBrandInstructions(String brandName) {
        // The brand's enum name, first letter capitalised, fills the generic title; with the
        // sections and the settings button hidden, only the title, help link and done button
        // remain.
        settingsTitle.setText(getString(R.string.ht_whitelisting_title_other, StringsKt.capitalize(brandName)));

        autostartSection.setVisibility(View.GONE);
        batteryManagerSection.setVisibility(View.GONE);
        lockAppSection.setVisibility(View.GONE);

        buttonSettings.setVisibility(View.GONE);
    }

    private void showSamsungInstructions() {
        settingsTitle.setText(getString(R.string.ht_whitelisting_title_samsung));

        // Only the battery manager section stays visible for this vendor.
        autostartSection.setVisibility(View.GONE);

        batteryManagerText.setText(getString(R.string.ht_battery_manager_text_samsung, getAppLabel(), getAppLabel()));

        lockAppSection.setVisibility(View.GONE);

        openManufacturerSettings("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.setting.BatterySettingsActivity");
    }

    private void showXiaomiInstructions() {
        settingsTitle.setText(getString(R.string.ht_whitelisting_title_xiaomi));

        autostartText.setText(getString(R.string.ht_autostart_text_xiaomi, getAppLabel()));

        batteryManagerText.setText(getString(R.string.ht_battery_manager_text_xiaomi, getAppLabel()));
        lockAppText.setText(getString(R.string.ht_lock_app_text_xiaomi, getAppLabel()));

        openManufacturerSettings("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
    }

    @SuppressLint("QueryPermissionsNeeded")
    private void openManufacturerSettings(String packageName, String className) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, className));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        List<ResolveInfo> resolved = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        DebugLog.d(LC, "Resolved handlers " + resolved);

        // Fall back to the app's details screen when the vendor screen can't be resolved
        if (resolved.isEmpty()) {
            intent = createAppSettingsIntent(this);
        }
        // The lambda needs an effectively final variable, hence the copy.
        Intent i = intent;

        buttonSettings.setOnClickListener(v -> navigateToSettings(this, i, v));
    }

    /**
     * Any Throwable from startActivity is caught. It is logged, a toast is shown, and the button
     * is disabled so the failing intent is not retried.
     */
    private static void navigateToSettings(WhitelistingActivity this$0, Intent intent, View v) {
        try {
            this$0.startActivity(intent);
        } catch (Throwable th) {
            DebugLog.w(LC, "Failed to navigate to the settings " + th);
            Toast.makeText(this$0, "Can't navigate to whitelisting pp", Toast.LENGTH_LONG).show();
            this$0.buttonSettings.setEnabled(false);
        }
    }
}
