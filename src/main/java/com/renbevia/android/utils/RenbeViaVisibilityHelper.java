/*
 * Keeps one static flag that ActivityResumed sets and ActivityPaused clears, so code can check
 * isActivityVisible without an activity reference.
 */
package com.renbevia.android.utils;

import android.app.Application;

public class RenbeViaVisibilityHelper extends Application {
    private static boolean activityVisible;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void ActivityResumed() {
        activityVisible = true;
    }

    public static void ActivityPaused() {
        activityVisible = false;
    }
}
