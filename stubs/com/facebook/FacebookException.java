/*
 * Stand-in for the Facebook SDK's FacebookException, written for this project: the error handed
 * to FacebookCallback.onError (e.g. a sign-in with no account token set).
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FacebookException(String message) {
        super(message);
    }
}
