/*
 * Abstracts a location source: a callback subscription with a priority, unsubscription, and a
 * one-shot fetch shaped as a Kotlin suspend function.
 */
package com.dranetec.sdk.service;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

public interface LocationSensor<T> {
    void subscribe(int priority, Function1<? super T, Unit> onLocationCallback);

    void unsubscribe();

    Object fetchLocation(Continuation<? super T> continuation);
}
