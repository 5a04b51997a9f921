/*
 * Fetches a Firebase push token, saves it through the account repository, and resumes a suspended
 * caller with a success or failure result. fetchPushToken wraps the caller's continuation in a
 * SafeContinuation and picks one source: FirebaseMessaging.getToken when that method exists,
 * otherwise the FirebaseInstanceId getInstanceId task, otherwise its synchronous getToken, both
 * reached by reflection. Each path resumes the same continuation, either at once or later from a
 * task listener. If FirebaseMessaging.getInstance throws IllegalStateException, it reports failure
 * without trying any source.
 */
package com.dranetec.sdk.pipelines;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dranetec.sdk.account.AccountRepository;
import com.dranetec.sdk.logging.DebugLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.SafeContinuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugProbesKt;

public final class FetchPushTokenStep {
    /**
     * Package-private so PushTokenFailureListener logs under the same tag.
     */
    static final String TAG = "FetchPushTokenStep";

    private final AccountRepository accountRepository;

    public FetchPushTokenStep(AccountRepository accountRepository) {
        this.accountRepository = accountRepository;
    }

    /**
     * Only IllegalStateException counts as unavailable; any other exception from getInstance
     * propagates to the caller.
     */
    private boolean isMessagingUnavailable() {
        boolean unavailable;
        try {
            FirebaseMessaging.getInstance();
            unavailable = false;
        } catch (IllegalStateException e) {
            DebugLog.w(TAG, "Got exception while trying to access FirebaseMessaging instance", e);
            unavailable = true;
        }
        return unavailable;
    }

    /**
     * Suspends until a push token was fetched. Uses FirebaseMessaging when it offers getToken,
     * otherwise falls back to FirebaseInstanceId through reflection.
     */
    public final Object fetchPushToken(Continuation<? super Result> continuation) {
        // Intercepting lets later resumes from task listeners go through the caller's dispatcher,
        // and SafeContinuation also accepts a resume that happens before getOrThrow.
        SafeContinuation<Result> safeContinuation = new SafeContinuation<>(IntrinsicsKt.intercepted(continuation));
        if (isMessagingUnavailable()) {
            safeContinuation.resumeWith(Failure.instance);
        } else if (hasGetTokenMethod()) {
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(new OnSuccessListener<String>() {
                        @Override
                        public final void onSuccess(String token) {
                            DebugLog.d(TAG, "Got Firebase token " + token);
                            // The token is saved before resuming, so it is already stored when the
                            // caller continues.
                            accountRepository.savePushToken(token);
                            safeContinuation.resumeWith(Success.instance);
                        }
                    })
                    .addOnFailureListener(new PushTokenFailureListener(safeContinuation));
        } else if (hasGetInstanceIdMethod()) {
            // The returned task or Unit is ignored; the result arrives through safeContinuation.
            fetchTokenViaInstanceIdTask(safeContinuation);
        } else {
            fetchTokenViaInstanceId(safeContinuation);
        }
        // Returns the result if a path already resumed, as the synchronous and failed-reflection
        // paths do, otherwise COROUTINE_SUSPENDED, and the result is later delivered to the
        // caller's continuation.
        Object result = safeContinuation.getOrThrow();
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            DebugProbesKt.probeCoroutineSuspended(continuation);
        }
        return result;
    }

    /**
     * Returns the class with the instance so callers can look up further methods on it.
     */
    private Pair<Class<?>, Object> loadFirebaseInstanceId() throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        Class<?> firebaseInstanceIdClass = Class.forName("com.google.firebase.iid.FirebaseInstanceId");
        // getInstance is static, so Method.invoke ignores the receiver passed here.
        Object iidInstance = firebaseInstanceIdClass.getMethod("getInstance").invoke(firebaseInstanceIdClass);
        return new Pair<>(firebaseInstanceIdClass, iidInstance);
    }

    /**
     * Reads the token synchronously through FirebaseInstanceId.getToken(), called via reflection.
     */
    private void fetchTokenViaInstanceId(Continuation<? super Result> continuation) {
        try {
            Pair<Class<?>, Object> firebaseInstanceId = loadFirebaseInstanceId();
            Class<?> firebaseInstanceIdClass = firebaseInstanceId.getFirst();
            Object iidInstance = firebaseInstanceId.getSecond();
            Method getInstanceIdMethod = firebaseInstanceIdClass.getMethod("getToken");
            Object getInstanceIdResult = getInstanceIdMethod.invoke(iidInstance);
            Result result;
            // A null or non-String return counts as failure, and nothing is saved.
            if (getInstanceIdResult instanceof String) {
                DebugLog.d(TAG, "Got firebase token from FirebaseInstanceId.getToken() " + getInstanceIdResult);
                accountRepository.savePushToken((String) getInstanceIdResult);
                result = Success.instance;
            } else {
                result = Failure.instance;
            }
            continuation.resumeWith(result);
        } catch (Exception exception) {
            continuation.resumeWith(Failure.instance);
        }
    }

    /**
     * Reads the token from the task returned by FirebaseInstanceId.getInstanceId(), called via reflection.
     */
    private Object fetchTokenViaInstanceIdTask(Continuation<? super Result> continuation) {
        Object outcome;
        try {
            Pair<Class<?>, Object> firebaseInstanceId = loadFirebaseInstanceId();
            Class<?> firebaseInstanceIdClass = firebaseInstanceId.getFirst();
            Object iidInstance = firebaseInstanceId.getSecond();
            Object task = firebaseInstanceIdClass.getMethod("getInstanceId").invoke(iidInstance);
            // The instanceof check also sends a null return to the failure branch.
            if (task instanceof Task) {
                outcome = ((Task<?>) task)
                        .addOnSuccessListener((Object iIdResult) -> onInstanceIdResult(this, continuation, iIdResult))
                        .addOnFailureListener(exception -> onInstanceIdFailure(continuation, exception));
            } else {
                continuation.resumeWith(Failure.instance);
                outcome = Unit.INSTANCE;
            }
        } catch (Exception exception) {
            continuation.resumeWith(Failure.instance);
            outcome = Unit.INSTANCE;
        }
        return outcome;
    }

    /**
     * Runs as the task's success listener and pulls the token out of the result object by
     * reflection.
     */
    private static void onInstanceIdResult(FetchPushTokenStep step, Continuation<? super Result> continuation,
            Object iIdResult) {
        try {
            // getDeclaredMethod finds only methods declared on the result's own runtime class, not
            // inherited ones.
            Method getTokenMethod = iIdResult.getClass().getDeclaredMethod("getToken");
            Object token = getTokenMethod.invoke(iIdResult);
            Result result;
            if (token instanceof String) {
                DebugLog.d(TAG, "Got Token from FirebaseInstanceId " + token);
                step.accountRepository.savePushToken((String) token);
                result = Success.instance;
            } else {
                result = Failure.instance;
            }
            continuation.resumeWith(result);
        } catch (Throwable throwable) {
            // Reflection exceptions leave the listener unchanged through sneakyThrow; no result is
            // sent to the continuation on this path.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * The exception is discarded without logging, unlike the FirebaseMessaging failure path.
     */
    private static void onInstanceIdFailure(Continuation<? super Result> continuation, Exception exception) {
        continuation.resumeWith(Failure.instance);
    }

    private boolean hasGetTokenMethod() {
        // getDeclaredMethods lists only the runtime class's own methods, so a getToken inherited
        // from a superclass is not found.
        Method[] declaredMethods = FirebaseMessaging.getInstance().getClass().getDeclaredMethods();
        boolean found = false;
        for (Method method : declaredMethods) {
            if ("getToken".equals(method.getName())) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Returns true at the first method named getInstanceId, and false when there is none or the
     * class can't be loaded.
     */
    private boolean hasGetInstanceIdMethod() {
        boolean found = false;
        try {
            Method[] declaredMethods =
                    Class.forName("com.google.firebase.iid.FirebaseInstanceId").getDeclaredMethods();
            for (Method method : declaredMethods) {
                if ("getInstanceId".equals(method.getName())) {
                    return true;
                }
            }
            return found;
        } catch (Exception exception) {
        }
        return found;
    }

    // Rethrows checked reflection exceptions from the success listener unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the throwable is rethrown unchanged; the RuntimeException return type
        // lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
