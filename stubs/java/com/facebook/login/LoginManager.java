// Stand-in for the Facebook SDK's com.facebook.login.LoginManager (Facebook's sign-in can't be
// reached here): signs in the account of the stand-in account file (see AccountFile) instead of
// showing Facebook's login screen.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.AccountFile;
import com.facebook.internal.CallbackManagerImpl;

import org.json.JSONObject;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {
    private static final long TOKEN_LIFETIME_MILLIS = 60L * 24 * 60 * 60 * 1000;

    private static LoginManager instance;

    private CallbackManagerImpl callbackManager;

    LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * Registers callback with callbackManager; logins report to the callback of the manager
     * registered last.
     */
    public void registerCallback(CallbackManager callbackManager,
            FacebookCallback<LoginResult> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("The CallbackManager must come from "
                    + "CallbackManager.Factory.create()");
        }
        CallbackManagerImpl manager = (CallbackManagerImpl) callbackManager;
        manager.setLoginCallback(callback);
        synchronized (this) {
            this.callbackManager = manager;
        }
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logInWithPublishPermissions(Fragment fragment, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * Grants every requested permission to the account of the account file. Like the real
     * sign-in, the result comes later, on the main thread: the new token is made current there
     * and then the callback gets onSuccess. With no account the callback gets onCancel, and with
     * an unreadable account file onError.
     */
    private void logIn(Collection<String> permissions) {
        JSONObject account;
        try {
            account = AccountFile.read();
        } catch (final FacebookException e) {
            post(new Runnable() {
                @Override
                public void run() {
                    FacebookCallback<LoginResult> callback = currentCallback();
                    if (callback != null) {
                        callback.onError(e);
                    }
                }
            });
            return;
        }
        if (account == null) {
            post(new Runnable() {
                @Override
                public void run() {
                    FacebookCallback<LoginResult> callback = currentCallback();
                    if (callback != null) {
                        callback.onCancel();
                    }
                }
            });
            return;
        }

        String userId = account.optString("id");
        final Set<String> granted = new HashSet<String>();
        if (permissions != null) {
            granted.addAll(permissions);
        }
        final Set<String> declined = Collections.emptySet();
        Date now = new Date();
        final AccessToken accessToken = new AccessToken("fbstub-" + userId,
                FacebookSdk.getApplicationId(), userId, granted, declined,
                AccessTokenSource.WEB_VIEW, new Date(now.getTime() + TOKEN_LIFETIME_MILLIS), now);
        post(new Runnable() {
            @Override
            public void run() {
                AccessToken.setCurrentAccessToken(accessToken);
                FacebookCallback<LoginResult> callback = currentCallback();
                if (callback != null) {
                    callback.onSuccess(new LoginResult(accessToken, granted, declined));
                }
            }
        });
    }

    private synchronized FacebookCallback<LoginResult> currentCallback() {
        if (callbackManager == null) {
            return null;
        }
        return callbackManager.getLoginCallback();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
