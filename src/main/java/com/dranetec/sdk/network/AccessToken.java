/*
 * AuthState for an authenticated session, holding the token string given at construction.
 */
package com.dranetec.sdk.network;

final public class AccessToken extends AuthState {
    private final String token;

    public AccessToken(String token) {
        super();
        this.token = token;
    }

    public String getToken() {
        return this.token;
    }

}
