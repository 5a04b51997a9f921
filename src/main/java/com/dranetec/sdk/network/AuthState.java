/*
 * Base of the auth states; its package-private constructor keeps subclasses inside this package,
 * as with AccessToken and NoToken.
 */
package com.dranetec.sdk.network;

abstract public class AuthState {
    AuthState() {
    }

}
