/*
 * Holds NONE, a shared boxed Long constant with the value -1.
 */
package com.dranetec.sdk.service;

public class DefaultValues {
    public static final Long NONE = -1L;
}
