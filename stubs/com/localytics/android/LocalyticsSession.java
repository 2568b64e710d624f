// Stand-in for the Localytics analytics SDK (com.localytics.android.LocalyticsSession): records nothing.
package com.localytics.android;

import android.content.Context;

public class LocalyticsSession {

	public LocalyticsSession(Context context, String appKey) {
	}

	public void open() {
	}

	public void close() {
	}

	public void upload() {
	}

	public void tagEvent(String event) {
	}

	public void tagScreen(String screen) {
	}
}
