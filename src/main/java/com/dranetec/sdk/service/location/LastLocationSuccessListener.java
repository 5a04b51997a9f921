package com.dranetec.sdk.service.location;

import android.location.Location;

import f.e.a.b.h.h_2;

import j.m;
import j.u.d_2;

/**
 * Turns a null result into a failure, so callers never resume with a null location.
 */
final class LastLocationSuccessListener<TResult> implements h_2<Location> {

    final d_2<Location> continuation;

    @SuppressWarnings("unchecked")
    LastLocationSuccessListener(d_2<? super Location> continuation) {
        // The unchecked cast is sound because a Location is always accepted by a consumer of any
        // Location supertype.
        this.continuation = (d_2<Location>) continuation;
    }

    @Override
    public final void b(Location it) {
        if (it != null) {
            continuation.resumeWith(it);
        } else {
            continuation.resumeWith(
                m.a(new NullPointerException("empty location receive"))
            );
        }
    }

}
