/*
 * Handles sync broadcasts, such as those from AppLifecycleObserver, by decoding a SyncTrigger from
 * the ordinal extra. If the account is valid, it hands the trigger to the SDK controller.
 */
package com.dranetec.sdk.service.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dranetec.sdk.account.AccountRepository;
import com.dranetec.sdk.logging.DebugLog;
import com.dranetec.sdk.utils.ApplicationScope;

public final class SyncBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.d("SyncBroadcastReceiver", "Received sync broadcast " + intent);
        // A null intent or a missing extra leaves -1, which the range check below rejects.
        int ordinal = -1;
        if (intent != null) {
            ordinal = intent.getIntExtra("com.dranetec.sdk.service.sync.SyncBroadcastReceiver.TRIGGER_ORDINAL_EXTRA", -1);
        }
        // Rejects ordinals outside the enum; with six triggers, 6 and above are skipped, as are
        // negative values.
        if (ordinal < 0 || SyncTrigger.values().length <= ordinal) {
            DebugLog.d("SyncBroadcastReceiver", "No valid trigger specified. Skipping intent " + intent);
            return;
        }

        ApplicationScope scope = ApplicationScope.INSTANCE;
        AccountRepository account = scope.getAccount();
        // With no valid account the broadcast is dropped without logging.
        if (account.isAccountValid()) {
            SyncTrigger trigger = SyncTrigger.values()[ordinal];

            switch (trigger) {
                // Only APP_STOP is skipped. Every other trigger is handed on to the sync service.
                case APP_STOP:
                    break;
                default:
                    scope.getOrCreateComponents(account).getSdkController().sync(trigger);
                    break;
            }
        }
    }

}
