/*
 * Stand-in for the Facebook SDK's CallbackManager, written for this project. The stand-in's login
 * and share dialog open no Facebook activity and deliver their results straight to the registered
 * callback on the main looper, so onActivityResult has nothing to hand on and returns false.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /** True when the result belonged to a Facebook dialog; never, with this stand-in. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {
        private Factory() { }

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
