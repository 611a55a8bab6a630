/*
 * Part of the Facebook SDK stand-in: turns the result of the host's login screen into a callback.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new com.facebook.login.LoginManager.LoginCallbackManager();
        }
    }
}
