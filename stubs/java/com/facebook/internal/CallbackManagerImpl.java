// Part of the Facebook SDK stand-in (Facebook's services can't be reached here): the
// CallbackManager that LoginManager.registerCallback registers its callback with.
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

public final class CallbackManagerImpl implements CallbackManager {
    private FacebookCallback<LoginResult> loginCallback;

    /**
     * No activity result belongs to the stand-in's login, so none is handled.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public synchronized void setLoginCallback(FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
    }

    public synchronized FacebookCallback<LoginResult> getLoginCallback() {
        return loginCallback;
    }
}
