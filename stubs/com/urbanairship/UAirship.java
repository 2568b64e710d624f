// Stand-in for the Urban Airship push SDK (com.urbanairship.UAirship): keeps the application for the push classes.
package com.urbanairship;

import android.app.Application;

public class UAirship {

	private static Application application;

	public static void takeOff(Application app) {
		application = app;
	}

	public static Application getApplication() {
		return application;
	}
}
