/*
 * Stand-in for the Flurry analytics SDK, which is not used here: a small working replacement
 * written from its callers in this project (GarantActivity). The app logs no events, so every
 * call does nothing.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
    }

    public static void init(Context context, String apiKey) {
    }

    public static void onStartSession(Context context) {
    }

    public static void onEndSession(Context context) {
    }
}
