/*
 * Singleton AuthState for having no token; the private constructor makes INSTANCE the only
 * instance.
 */
package com.dranetec.sdk.network;

final public class NoToken extends AuthState {
    public static final NoToken INSTANCE = new NoToken();

    private NoToken() {
    }
}
