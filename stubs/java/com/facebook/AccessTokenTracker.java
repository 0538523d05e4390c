// Stand-in for the Facebook SDK's com.facebook.AccessTokenTracker (Facebook's services can't be
// reached here): told of every change of the current access token.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class AccessTokenTracker {
    private static final List<AccessTokenTracker> trackers = new ArrayList<AccessTokenTracker>();

    /**
     * A new tracker starts tracking at once.
     */
    public AccessTokenTracker() {
        synchronized (trackers) {
            trackers.add(this);
        }
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken,
            AccessToken currentAccessToken);

    static void notifyTrackers(AccessToken oldAccessToken, AccessToken currentAccessToken) {
        List<AccessTokenTracker> live;
        synchronized (trackers) {
            live = new ArrayList<AccessTokenTracker>(trackers);
        }
        for (AccessTokenTracker tracker : live) {
            tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
        }
    }
}
