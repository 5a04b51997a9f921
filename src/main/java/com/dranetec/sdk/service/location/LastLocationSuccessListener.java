/*
 * Resumes the coroutine suspended in fetchLocation with a successful location result, which
 * completes that call.
 */
package com.dranetec.sdk.service.location;

import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;

final class LastLocationSuccessListener<TResult> implements OnSuccessListener<Location> {

    final Continuation<Location> continuation;

    @SuppressWarnings("unchecked")
    LastLocationSuccessListener(Continuation<? super Location> continuation) {
        this.continuation = (Continuation<Location>) continuation;
    }

    @Override
    public final void onSuccess(Location it) {
        // The task can succeed with no location; that case is turned into a NullPointerException
        // failure so the awaiting caller never receives null.
        if (it != null) {
            continuation.resumeWith(it);
        } else {
            continuation.resumeWith(
                ResultKt.createFailure(new NullPointerException("empty location receive"))
            );
        }
    }

}
