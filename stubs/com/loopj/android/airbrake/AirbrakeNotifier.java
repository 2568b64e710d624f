// Stand-in for the Airbrake crash reporter (com.loopj.android.airbrake.AirbrakeNotifier): sends nothing.
package com.loopj.android.airbrake;

import android.content.Context;

public class AirbrakeNotifier {

	public static void register(Context context, String apiKey) {
	}
}
