// Stand-in for the Urban Airship logger (com.urbanairship.Logger): writes to android.util.Log.
package com.urbanairship;

import android.util.Log;

public class Logger {

	public static void info(String message) {
		Log.i("UrbanAirship", message);
	}
}
