// Stand-in for UIUtils of the Google I/O schedule app (com.google.android.apps.iosched.util.UIUtils): local zone, real clock.
package com.google.android.apps.iosched.util;

import android.content.Context;

import java.util.TimeZone;

public class UIUtils {

	// Session times are read as local time, so the conference zone is the device's zone.
	public static TimeZone CONFERENCE_TIME_ZONE = TimeZone.getDefault();

	public static long getCurrentTime(Context context) {
		return System.currentTimeMillis();
	}
}
