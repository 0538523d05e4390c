package com.parse;

/**
 * Parse keeps its set-up in static fields for the whole JVM; each test's application sets it up
 * again once the last one is torn down.
 */
public final class ParseTesting {
    private ParseTesting() {
    }

    public static void destroy() {
        // Its command cache has no connectivity notifier under Robolectric and fails to stop.
        Parse.eventuallyQueue = null;
        Parse.destroy();
    }
}
