package com.dranetec.sdk.network;

import f.a.a.o;

final public class HyperRequestQueue extends o {
    public static final HyperRequestQueue.Factory FACTORY = new HyperRequestQueue.Factory();

    public HyperRequestQueue(f.a.a.b cache, f.a.a.h_2 network) {
        super(cache, network, 1);
    }

    /**
     * Reached only through FACTORY; create calls g() on each new queue before returning it.
     */
    final public static class Factory {
        private Factory() {
        }

        public final HyperRequestQueue create() {
            HyperRequestQueue queue = new HyperRequestQueue(new f.a.a.x.i_2(), new f.a.a.x.b(new f.a.a.x.f_2()));
            queue.g();
            return queue;
        }
    }
}
