/*
 * Sets up the app's services once per process: crash reporting, the Facebook SDK and Parse, using
 * the app ID and client key from string resources, then subscribes the device to the global push
 * channel. Crash reporting is enabled before Parse.initialize, and the Facebook SDK is initialized
 * before ParseFacebookUtils, which builds on it.
 */
package com.tormetra.spicymusic;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.parse.Parse;
import com.parse.ParseCrashReporting;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParsePush;
import com.parse.SaveCallback;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        ParseCrashReporting.enable(this);
        String parseID = getResources().getString(R.string.parse_application_id);
        String parseKey = getResources().getString(R.string.parse_client_key);

        FacebookSdk.sdkInitialize(this);
        Parse.initialize(this, parseID, parseKey);
        ParseFacebookUtils.initialize(this);

        // The subscription result is ignored.
        ParsePush.subscribeInBackground("global", new SaveCallback() {
            @Override
            public void done(ParseException e) {
            }
        });
    }


}
