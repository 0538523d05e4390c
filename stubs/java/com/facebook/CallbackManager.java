// Stand-in for the Facebook SDK's com.facebook.CallbackManager (Facebook's services can't be
// reached here): holds the login callback; the stand-in's login starts no activity, so no
// activity result is for it.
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
