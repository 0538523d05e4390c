package com.parse;

import java.util.concurrent.ThreadPoolExecutor;

import bolts.Task;

/**
 * Parse keeps its set-up in static fields for the whole JVM; each test's application sets it up
 * again once the last one is torn down.
 */
public final class ParseTesting {
    private ParseTesting() {
    }

    /** Whether no request or background task of Parse is running or queued. */
    public static boolean idle() {
        for (Object executor : new Object[]{ParseRequest.NETWORK_EXECUTOR, Task.BACKGROUND_EXECUTOR}) {
            ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
            if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public static void destroy() {
        // Its command cache has no connectivity notifier under Robolectric and fails to stop.
        Parse.eventuallyQueue = null;
        Parse.destroy();
    }
}
