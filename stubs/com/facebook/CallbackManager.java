/*
 * Stand-in for the Facebook SDK's CallbackManager, written for this project. The stand-in's share
 * dialog starts its screen for result and registers here, under its request code, what to do with
 * that result; the activity hands its results on through onActivityResult. The stand-in's login
 * opens no screen and calls its callback directly.
 */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {

    /** True when the result belonged to a dialog registered here, which then got it. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /** The dialog that starts its screen with requestCode gets that screen's result. */
    void registerCallback(int requestCode, Callback callback);

    interface Callback {
        void onActivityResult(int resultCode, Intent data);
    }

    final class Factory {
        private Factory() { }

        public static CallbackManager create() {
            return new CallbackManager() {
                private final Map<Integer, Callback> callbacks = new HashMap<>();

                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    Callback callback = callbacks.get(requestCode);
                    if (callback == null)
                        return false;
                    callback.onActivityResult(resultCode, data);
                    return true;
                }

                @Override
                public void registerCallback(int requestCode, Callback callback) {
                    callbacks.put(requestCode, callback);
                }
            };
        }
    }
}
