package com.dranetec.sdk.utils;

import com.dranetec.sdk.logging.Logger;

import kotlin.Unit;
import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

import org.jetbrains.annotations.NotNull;

/**
 * Process-wide coroutine scopes; every launch made here shares one handler that reports uncaught
 * exceptions to Logger.
 */
public final class AppScopes {

    public static final AppScopes instance = new AppScopes();
    @NotNull
    private static final CoroutineExceptionHandler exceptionHandler = new LoggingExceptionHandler(CoroutineExceptionHandler.Key);
    @NotNull
    private static final CoroutineScope backgroundScope;
    @NotNull
    private static final CoroutineScope computeScope;

    /**
     * The compute scope's context has no dispatcher, so launched blocks run on
     * Dispatchers.Default.
     */
    @NotNull
    public final Job launchInComputeScope(@NotNull Function2<? super CoroutineScope, ? super Continuation<? super Unit>, ?> block) {
        Intrinsics.checkNotNullParameter(block, "block");
        Job job = BuildersKt.launch(computeScope, exceptionHandler, CoroutineStart.DEFAULT, block);
        return job;
    }

    /**
     * The background scope is backed by MainScope, so blocks start on the main thread unless they
     * switch dispatcher.
     */
    @NotNull
    public final Job launchInBackgroundScope(@NotNull Function2<? super CoroutineScope, ? super Continuation<? super Unit>, ?> block) {
        Intrinsics.checkNotNullParameter(block, "block");
        Job job = BuildersKt.launch(backgroundScope, exceptionHandler, CoroutineStart.DEFAULT, block);
        return job;
    }

    private AppScopes() {
    }

    static {
        // MainScope pairs a SupervisorJob with Dispatchers.Main, so one failing child does not
        // cancel its siblings.
        backgroundScope = CoroutineScopeKt.MainScope();
        // CoroutineScope adds a plain Job because the given context has none.
        computeScope = CoroutineScopeKt.CoroutineScope(EmptyCoroutineContext.INSTANCE);
    }

    // Reports uncaught coroutine exceptions to the logger
    private static final class LoggingExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {

        LoggingExceptionHandler(CoroutineContext.Key<?> key) {
            super(key);
        }

        @Override
        public void handleException(@NotNull CoroutineContext context, @NotNull Throwable exception) {
            Logger.logException$default(Logger.INSTANCE, exception, "coroutine_exception", null, 4, null);
        }
    }
}
