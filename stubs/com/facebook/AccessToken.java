/*
 * Stand-in for the Facebook SDK's AccessToken, written for this project (Facebook sign-in can't
 * be used here). The current token is, in this order:
 *  - the one set in this process by a sign-in (LoginManager.logInWithReadPermissions) or by
 *    setCurrentAccessToken(token);
 *  - otherwise the token named by the system property "facebook.access_token", standing for an
 *    account already signed in on this device (as the real SDK's cached token would);
 *  - otherwise null (signed out).
 * setCurrentAccessToken(null) forgets the in-process token, so the setting decides again.
 * Tokens last 60 days. The user id is not known to the stand-in (the Graph API "me" call gives
 * it), so getUserId() is "".
 */
package com.facebook;

import java.util.Date;

public final class AccessToken {
    /** The setting that names the signed-in account's token. */
    public static final String TOKEN_PROPERTY = "facebook.access_token";

    private static final long LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private static AccessToken current;

    private final String token;
    private final String userId;
    private final Date expires;

    public AccessToken(String token, String userId, Date expires) {
        if (token == null || token.isEmpty())
            throw new IllegalArgumentException("token must not be empty");
        this.token = token;
        this.userId = userId == null ? "" : userId;
        this.expires = expires;
    }

    /** A fresh token from the setting, or null when the setting is not set. */
    static AccessToken fromSetting() {
        String t = System.getProperty(TOKEN_PROPERTY);
        if (t == null || t.isEmpty())
            return null;
        return new AccessToken(t, "", new Date(System.currentTimeMillis() + LIFETIME_MS));
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current != null ? current : fromSetting();
    }

    public static synchronized void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public String getToken() { return token; }

    public String getUserId() { return userId; }

    public boolean isExpired() {
        return expires != null && new Date().after(expires);
    }

    @Override
    public String toString() {
        return "{AccessToken token:ACCESS_TOKEN_REMOVED userId:" + userId + " expires:" + expires + "}";
    }
}
