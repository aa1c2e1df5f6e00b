/*
 * Stand-in for the Flurry analytics SDK, which no registry serves with these members.
 * Plain stand-in: it keeps no data and sends nothing; it only lets the app's calls run.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void init(Context context, String apiKey) {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void onEvent(String eventId) {
    }

    public static void setLogEnabled(boolean enabled) {
    }

    public static void setLogEvents(boolean enabled) {
    }
}
