/*
 * Suspends a coroutine while WhitelistingActivity runs. showPrompt stores the continuation,
 * registers on the default EventBus and starts the activity. onWhitelistingFinished unregisters,
 * saves the outcome with setWhitelistingShown and resumes with it. The static supportedBrands list
 * is built once at class initialisation and decides which brands the activity shows instructions
 * for at all.
 */
package com.dranetec.sdk.permissions;

import android.content.Context;
import android.content.Intent;

import com.dranetec.sdk.logging.DebugLog;
import com.dranetec.sdk.service.SdkServiceState;
import com.dranetec.sdk.utils.StaticUtilsAdapter;

import java.util.ArrayList;
import java.util.List;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.SafeContinuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugProbesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public final class WhitelistingStep {
    /**
     * Every Brand except Other and Nokia, with Google kept only when the utility reports an
     * emulator; enum order is preserved.
     */
    private static final List<Brand> supportedBrands;

    public static final Companion Companion = new Companion(null);
    private Continuation<? super Boolean> continuation;
    private SdkServiceState sdkState;

    static {
        // Three filter passes run in sequence; the emulator check runs once at class
        // initialisation, so the list is fixed for the life of the process.
        Brand[] values = Brand.values();
        ArrayList withoutOther = new ArrayList();
        for (Brand brand : values) {
            boolean supported = false;
            if (brand != Brand.Other) {
                supported = true;
            }
            if (supported) {
                withoutOther.add(brand);
            }
        }
        ArrayList withoutGoogle = new ArrayList();
        for (Object candidate : withoutOther) {
            if (((Brand) candidate) != Brand.Google || StaticUtilsAdapter.shared.isEmulator()) {
                withoutGoogle.add(candidate);
            }
        }
        ArrayList withoutNokia = new ArrayList();
        for (Object candidate : withoutGoogle) {
            if (((Brand) candidate) != Brand.Nokia) {
                withoutNokia.add(candidate);
            }
        }
        supportedBrands = withoutNokia;
    }

    public WhitelistingStep(SdkServiceState sdkState) {
        this.sdkState = sdkState;
    }

    /**
     * Shows WhitelistingActivity and suspends until it reports whether the user went through the
     * brand's instructions.
     */
    public final Object showPrompt(Context context, Continuation<? super Boolean> completion) {
        SafeContinuation<Boolean> safeContinuation = new SafeContinuation<>(IntrinsicsKt.intercepted(completion));
        // Stored so onWhitelistingFinished can resume it; registration comes next, before the
        // activity starts, so its result cannot be missed.
        continuation = safeContinuation;
        // Registers before starting the activity, so its result can't arrive unheard.
        EventBus.getDefault().register(this);
        context.startActivity(new Intent(context, WhitelistingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Returns COROUTINE_SUSPENDED unless the event already resumed the continuation before
        // this point.
        Object result = safeContinuation.getOrThrow();
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            DebugProbesKt.probeCoroutineSuspended(completion);
        }
        return result;
    }

    public static final List getSupportedBrands() {
        return supportedBrands;
    }

    @Subscribe
    public final void onWhitelistingFinished(WhitelistingFinishedEvent event) {
        DebugLog.d("WhitelistingStep", "onWhitelistingFinished " + event.isGranted());
        // Unregisters first, so later WhitelistingFinishedEvents are ignored by this instance.
        EventBus.getDefault().unregister(this);
        sdkState.setWhitelistingShown(event.isGranted());
        Continuation<? super Boolean> pending = continuation;
        if (pending != null) {
            // Cleared before resuming, so this continuation cannot be resumed a second time from
            // here.
            continuation = null;
            Boolean valueOf = Boolean.valueOf(event.isGranted());
            pending.resumeWith(valueOf);
        }
    }

    /**
     * Static-style holder exposing supportedBrands, which WhitelistingActivity reads through
     * Companion.
     */
    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final List<Brand> getSupportedBrands() {
            return WhitelistingStep.getSupportedBrands();
        }
    }
}
