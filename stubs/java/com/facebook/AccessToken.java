/*
 * Stand-in for the Facebook SDK's AccessToken (com.facebook.android:facebook-login). The real SDK
 * signs in through Facebook's own servers, which are not rebuilt here: a token comes from the
 * sign-in screen's result (see LoginManager) and names the signed-in Facebook user.
 */
package com.facebook;

public class AccessToken {

    private static AccessToken current;

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    /** Tokens here carry no expiry time. */
    public boolean isExpired() {
        return false;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /** Keeps the token and tells every tracking AccessTokenTracker. */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old = current;
        current = accessToken;
        for (AccessTokenTracker tracker : AccessTokenTracker.TRACKING.toArray(new AccessTokenTracker[0])) {
            tracker.onCurrentAccessTokenChanged(old, accessToken);
        }
    }
}
