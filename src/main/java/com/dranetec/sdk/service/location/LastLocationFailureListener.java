package com.dranetec.sdk.service.location;

import android.location.Location;

import f.e.a.b.h.g_2;

import j.m;
import j.u.d_2;

/**
 * Passes the task's exception to the caller unchanged, as a failed result.
 */
final class LastLocationFailureListener implements g_2 {

    final d_2<Location> continuation;

    @SuppressWarnings("unchecked")
    LastLocationFailureListener(d_2<? super Location> continuation) {
        this.continuation = (d_2<Location>) continuation;
    }

    @Override
    public final void d(Exception it) {
        continuation.resumeWith(m.a(it));
    }

}
