/*
 * Stand-in for the Facebook Android SDK (com.facebook.CallbackManager), written from its callers:
 * the host activity's results are handed to it, and it passes each to the callback registered
 * for its request code.
 */
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
