package com.dranetec.sdk.service;

import j.r;
import j.u.d_2;
import j.x.c.l_2;

public interface LocationSensor<T> {
    void subscribe(int priority, l_2<? super T, r> onLocationCallback);

    void unsubscribe();

    /**
     * Returns Object rather than T, so callers cast the result themselves.
     */
    Object fetchLocation(d_2<? super T> continuation);
}
