/*
 * Volley request queue built with a single dispatcher thread, so its requests run one at a time.
 * The Factory pairs it with no cache and a BasicNetwork over HurlStack and starts it, so a queue
 * from create accepts requests with no further start call.
 */
package com.dranetec.sdk.network;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

final public class HyperRequestQueue extends RequestQueue {
    public static final HyperRequestQueue.Factory FACTORY = new HyperRequestQueue.Factory();

    public HyperRequestQueue(Cache cache, Network network) {
        super(cache, network, 1);
    }

    /**
     * Reached only through FACTORY; create calls start() on each new queue before returning it.
     */
    final public static class Factory {
        private Factory() {
        }

        public final HyperRequestQueue create() {
            HyperRequestQueue queue = new HyperRequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            queue.start();
            return queue;
        }
    }
}
