/*
 * Registers this device's data with a configured endpoint as a suspending call written against the
 * raw continuation API. The constructor builds the DeviceInfo once and reads the URL from the
 * config. register compares that object's hashCode with the data version stored in the
 * AccountRepository and sends a request only when they differ. The outcome reaches the caller
 * through a SafeContinuation, resumed either at once (nothing to send, or no request could be
 * built) or later from the Volley success or error listener. A successful send saves the hash as
 * the new version, so the next call with unchanged data skips the network.
 */
package com.dranetec.sdk.pipelines;

import android.content.Context;

import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.dranetec.sdk.account.AccountRepository;
import com.dranetec.sdk.config.SdkConfig;
import com.dranetec.sdk.logging.LogChannel;
import com.dranetec.sdk.logging.LogTag;
import com.dranetec.sdk.logging.LogTagSet;
import com.dranetec.sdk.logging.Logger;
import com.dranetec.sdk.models.DeviceInfo;
import com.dranetec.sdk.network.AuthorizedNetworkManager;
import com.dranetec.sdk.network.RequestConfig;
import com.dranetec.sdk.service.SdkServiceState;
import com.dranetec.sdk.utils.OsApis;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.SafeContinuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugProbesKt;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;

public final class DeviceRegistration {

    /**
     * Endpoint taken from SdkConfig, used for the request and in the debug log.
     */
    private final String deviceInfoUrl;

    /**
     * Built once in the constructor; its hashCode serves as the device data version that is
     * compared with, and saved to, the repository.
     */
    private final DeviceInfo deviceInfo;
    private final AccountRepository accountRepository;
    private final AuthorizedNetworkManager networkManager;

    // Sends the device data unless the stored data version already matches it
    @Nullable
    public final Object register(@NotNull Continuation<? super PushTokenOutcome> frame) {
        // SafeContinuation accepts one resume. If a branch below resumes it before getOrThrow,
        // register returns the outcome directly; otherwise the caller suspends until a listener
        // resumes it.
        final SafeContinuation safeContinuation = new SafeContinuation(IntrinsicsKt.intercepted(frame));
        final Continuation resultContinuation = safeContinuation;
        Logger.INSTANCE.debug(
                "init device registration on url " + deviceInfoUrl,
                new LogTagSet(DeviceRegistration.class)
        );
        Map map = MapsKt.mapOf(TuplesKt.to("device info", deviceInfo));
        LogTagSet tags = new LogTagSet(DeviceRegistration.class);
        tags.addTag(LogTag.json);
        Logger.INSTANCE.logWithChannel(map, tags, LogChannel.DEBUG);
        RequestConfig deviceInfoRequest;
        // Example: a hash of 42 with a stored version of 42 skips sending and returns
        // PushTokenPending at once.
        if (deviceInfo.hashCode() == accountRepository.getDeviceDataVersion()) {
            Logger.INSTANCE.logWithChannel("already registered (no changes in device data)",
                    new LogTagSet(DeviceRegistration.class), LogChannel.DEBUG);
            PushTokenOutcome outcome = (PushTokenOutcome) PushTokenPending.instance;
            safeContinuation.resumeWith(outcome);
        } else {
            Response.Listener  responseListener = (Response.Listener<JsonObject>)(new Response.Listener<JsonObject>() {
                @Override
                public final void onResponse(JsonObject response) {
                    Logger.INSTANCE.debug("device registered successfully", new LogTagSet(DeviceRegistration.this.getClass()));
                    // The version is saved only here, so a failed or unsent request leaves the old
                    // version and the next register call tries again.
                    accountRepository.saveDeviceDataVersion(DeviceRegistration.this.deviceInfo.hashCode());
                    PushTokenPending outcome = PushTokenPending.instance;
                    resultContinuation.resumeWith((PushTokenOutcome)outcome);
                }
            });
            Response.ErrorListener errorListener = (Response.ErrorListener)(new RegistrationErrorListener(safeContinuation));

            // The request carries the repository's device id; a null result from forDeviceInfo is
            // handled below.
            deviceInfoRequest = RequestConfig.forDeviceInfo(

                    "DeviceRegistrationStep", deviceInfoUrl,
                    accountRepository.getDeviceId() ,deviceInfo, responseListener, errorListener);
            Unit queued;
            if (deviceInfoRequest == null) {
                queued = null;
            } else {
                networkManager.execute(deviceInfoRequest);
                queued = Unit.INSTANCE;
            }

            // No request was built, so resume with a PushTokenFailure right away rather than leave
            // the caller suspended.
            if (queued == null) {
                PushTokenFailure failure = new PushTokenFailure((Throwable)(new IllegalStateException("Can't create registration request")));
                safeContinuation.resumeWith(failure);
            }
        }

        // Returns the outcome if it was already resumed, otherwise COROUTINE_SUSPENDED, which
        // tells the calling coroutine machinery to wait for a later resume.
        Object result = safeContinuation.getOrThrow();
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            DebugProbesKt.probeCoroutineSuspended(frame);
        }

        return result;
    }

    /**
     * Context, sdkState and osApis are used only to build the DeviceInfo; config supplies only the
     * URL.
     */
    public DeviceRegistration(@NotNull Context context,
                              @NotNull AuthorizedNetworkManager networkManager,
                              @NotNull SdkServiceState sdkState,
                              @NotNull SdkConfig config,
                              @NotNull AccountRepository accountRepository,
                              @NotNull OsApis osApis) {
        super();
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(networkManager, "networkManager");
        Intrinsics.checkNotNullParameter(sdkState, "sdkState");
        Intrinsics.checkNotNullParameter(config, "config");
        Intrinsics.checkNotNullParameter(accountRepository, "accountRepository");
        Intrinsics.checkNotNullParameter(osApis, "osApis");
        this.networkManager = networkManager;
        this.accountRepository = accountRepository;
        String deviceInfoUrlBase = config.deviceInfoUrl;
        // Fails fast with an exception when the config has no URL, before any device data is
        // gathered.
        Intrinsics.checkExpressionValueIsNotNull(deviceInfoUrlBase, "config.deviceInfoUrl");
        this.deviceInfoUrl = deviceInfoUrlBase;
        DeviceInfo deviceData = DeviceInfo.getDeviceData(context, sdkState, osApis, this.accountRepository);
        Intrinsics.checkExpressionValueIsNotNull(deviceData, "getDeviceData(context, sdkState, osApis, accountRepository)");
        this.deviceInfo = deviceData;
    }
}
