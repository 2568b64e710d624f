// Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent): records nothing.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void onEvent(String event) {
	}

	public static void logEvent(String event) {
	}
}
