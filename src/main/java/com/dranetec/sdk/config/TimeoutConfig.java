/*
 * Carries a fixed request timeout of 10 seconds, stored as 10000 milliseconds. getInstance goes
 * through the shared factory, which builds a new object on every call.
 */
package com.dranetec.sdk.config;

import java.util.concurrent.TimeUnit;

/**
 * Simple config holding timeout value
 */
public final class TimeoutConfig extends BaseConfig {
    public static final Factory factory = new Factory();

    private final long timeoutMillis = TimeUnit.SECONDS.toMillis(
            10
    );
    public static final TimeoutConfig getInstance() {
        return factory.create();
    }

    public final long getTimeoutMillis() {
        return timeoutMillis;
    }
        public static final class Factory {
        private Factory() {
        }
        public final TimeoutConfig create() {
            return new TimeoutConfig();
        }
    }
}
