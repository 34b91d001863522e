/*
 * Stand-in for the Facebook SDK's CallbackManager: reads the result of the Facebook sign-in screen
 * (see LoginManager) and makes its token the current AccessToken.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;

public interface CallbackManager {

    /** @return whether the result was the Facebook sign-in screen's */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> {
                if (requestCode != LoginManager.REQUEST_CODE) return false;
                if (resultCode == Activity.RESULT_OK && data != null) {
                    AccessToken.setCurrentAccessToken(new AccessToken(data.getStringExtra(LoginManager.EXTRA_TOKEN),
                            data.getStringExtra(LoginManager.EXTRA_USER_ID)));
                }
                return true;
            };
        }
    }
}
