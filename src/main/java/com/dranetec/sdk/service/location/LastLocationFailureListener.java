/*
 * Resumes the coroutine suspended in fetchLocation with the exception a location task reports, so
 * the awaiting caller sees that exception thrown.
 */
package com.dranetec.sdk.service.location;

import android.location.Location;

import com.google.android.gms.tasks.OnFailureListener;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;

final class LastLocationFailureListener implements OnFailureListener {

    final Continuation<Location> continuation;

    @SuppressWarnings("unchecked")
    LastLocationFailureListener(Continuation<? super Location> continuation) {
        // The unchecked cast lets resumeWith take a failure result typed for Location.
        this.continuation = (Continuation<Location>) continuation;
    }

    @Override
    public final void onFailure(Exception it) {
        continuation.resumeWith(ResultKt.createFailure(it));
    }

}
