// Stand-in for the Facebook SDK's com.facebook.GraphRequest (Facebook's Graph service can't be
// reached here): answers /me and /me/friends from the stand-in account file (see AccountFile).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.internal.AccountFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers Graph calls from a local account file, with no network. executeAsync returns nothing,
 * where the SDK returns a GraphRequestAsyncTask, and the GraphResponse carries no error, so a
 * failure shows only as a null result.
 */
public class GraphRequest {
    /**
     * The Graph API gives only id and name for /me when no fields are named; these defaults give
     * more.
     */
    private static final String[] DEFAULT_ME_FIELDS = {"id", "name", "birthday", "gender",
            "location"};

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback objectCallback;
    private final GraphJSONArrayCallback arrayCallback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback objectCallback,
            GraphJSONArrayCallback arrayCallback) {
        this.accessToken = accessToken;
        this.objectCallback = objectCallback;
        this.arrayCallback = arrayCallback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken,
            GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback, null);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken,
            GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, null, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Answers on the main thread. /me gives the fields named in the "fields" parameter
     * (comma-separated; id, name, birthday, gender and location when none are named) and
     * /me/friends gives the account's friends. When the token is null or its user id is not the
     * account's, the callback gets null.
     */
    public void executeAsync() {
        JSONObject account = tokenAccount();
        final GraphResponse response = new GraphResponse();
        if (objectCallback != null) {
            final JSONObject object = account == null ? null : pickFields(account);
            post(new Runnable() {
                @Override
                public void run() {
                    objectCallback.onCompleted(object, response);
                }
            });
        } else if (arrayCallback != null) {
            JSONArray friends = null;
            if (account != null) {
                friends = account.optJSONArray("friends");
                if (friends == null) {
                    friends = new JSONArray();
                }
            }
            final JSONArray objects = friends;
            post(new Runnable() {
                @Override
                public void run() {
                    arrayCallback.onCompleted(objects, response);
                }
            });
        }
    }

    private JSONObject tokenAccount() {
        if (accessToken == null || accessToken.getUserId() == null) {
            return null;
        }
        JSONObject account;
        try {
            account = AccountFile.read();
        } catch (FacebookException e) {
            return null;
        }
        if (account == null || !accessToken.getUserId().equals(account.optString("id"))) {
            return null;
        }
        return account;
    }

    private JSONObject pickFields(JSONObject account) {
        String[] names = DEFAULT_ME_FIELDS;
        String fields = parameters == null ? null : parameters.getString("fields");
        if (fields != null && !fields.trim().isEmpty()) {
            names = fields.split(",");
        }
        JSONObject object = new JSONObject();
        for (String name : names) {
            name = name.trim();
            if (!name.isEmpty() && account.has(name)) {
                try {
                    object.put(name, account.get(name));
                } catch (JSONException e) {
                    throw new FacebookException("Cannot copy the field " + name, e);
                }
            }
        }
        return object;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
