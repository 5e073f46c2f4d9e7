/*
 * Stand-in for the Facebook SDK's LoginManager, written for this project (Facebook sign-in can't
 * be used here). logInWithReadPermissions opens no dialog: when the system property
 * "facebook.access_token" names a token, that token becomes the current, unexpired AccessToken
 * and the registered callback's onSuccess gets a LoginResult; with no setting, onError gets a
 * FacebookException. The callback runs on the main looper, as the real SDK's result would.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    private LoginManager() { }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** The callback gets the result of the next sign-in; a later registration replaces it. */
    public synchronized void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> cb;
        synchronized (this) {
            cb = callback;
        }
        String token = System.getProperty(AccessToken.TOKEN_PROPERTY);
        if (token == null || token.isEmpty()) {
            post(() -> {
                if (cb != null)
                    cb.onError(new FacebookException("Facebook sign-in failed: no account token is set (system property "
                            + AccessToken.TOKEN_PROPERTY + ")"));
            });
            return;
        }
        final AccessToken at = new AccessToken(token, "", new Date(System.currentTimeMillis() + 60L * 24 * 60 * 60 * 1000));
        AccessToken.setCurrentAccessToken(at);
        final Set<String> granted = permissions == null ? Collections.<String>emptySet() : new LinkedHashSet<>(permissions);
        post(() -> {
            if (cb != null)
                cb.onSuccess(new LoginResult(at, granted, Collections.<String>emptySet()));
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
