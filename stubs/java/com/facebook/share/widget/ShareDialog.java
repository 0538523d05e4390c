// Stand-in for the Facebook SDK's com.facebook.share.widget.ShareDialog (Facebook's share service
// can't be reached here): showing content only records it as the last shown.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareContent;

public class ShareDialog {
    private static ShareContent lastShown;

    public static synchronized void show(Activity activity, ShareContent shareContent) {
        lastShown = shareContent;
    }

    /**
     * Returns the content of the last show call, or null before the first.
     */
    public static synchronized ShareContent getLastShown() {
        return lastShown;
    }
}
