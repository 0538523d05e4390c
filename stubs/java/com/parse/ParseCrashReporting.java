// Stand-in for com.parse.ParseCrashReporting (Parse's crash-reporting library is not served):
// enabling it does nothing.
package com.parse;

import android.content.Context;

public class ParseCrashReporting {
    public static void enable(Context context) {
    }
}
