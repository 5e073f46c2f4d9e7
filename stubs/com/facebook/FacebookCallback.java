/*
 * Stand-in for the Facebook SDK's FacebookCallback, written for this project: the outcome of a
 * sign-in or share, called on the main looper.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
