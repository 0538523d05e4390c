// Stand-in for the Facebook SDK's com.facebook.FacebookSdk (Facebook's services can't be reached
// here): remembers the application context and reads the app id from the app's manifest.
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class FacebookSdk {
    private static final String APPLICATION_ID_KEY = "com.facebook.sdk.ApplicationId";

    private static Context applicationContext;

    public static void sdkInitialize(Context context) {
        initialize(context);
    }

    /**
     * The request code offset is not used: the stand-in's login starts no activity.
     */
    public static void sdkInitialize(Context context, int callbackRequestCodeOffset) {
        initialize(context);
    }

    /**
     * Returns the manifest meta-data com.facebook.sdk.ApplicationId, or null when it is missing.
     */
    public static String getApplicationId() {
        Context context;
        synchronized (FacebookSdk.class) {
            context = applicationContext;
        }
        if (context == null) {
            throw new FacebookException("The Facebook SDK has not been initialized: call "
                    + "FacebookSdk.sdkInitialize first");
        }
        ApplicationInfo info;
        try {
            info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        if (info.metaData == null) {
            return null;
        }
        Object value = info.metaData.get(APPLICATION_ID_KEY);
        if (value == null) {
            return null;
        }
        if (!(value instanceof String)) {
            throw new FacebookException("The meta-data " + APPLICATION_ID_KEY
                    + " must be a string resource, not " + value);
        }
        return (String) value;
    }

    private static synchronized void initialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
