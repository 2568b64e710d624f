/*
 * A lazily built singleton of server endpoint URLs. Each URL is the base URL from the
 * configBaseUrl string resource followed by a fixed API path.
 */
package com.meldavo;

import android.content.Context;

public class ConfGeniusUrls {

	public static String DOCUMENTS_STORAGE_URL = "/sdcard/documents/";

	public String LOGIN;
	public String AUTH_UPDATE_LOGOUT;
	public String EVENTS;
	public String SYNCHRONIZE;
	public String GET_SUBSCRIPTION;
	public String SET_SUBSCRIPTION;
	public String SUBMIT_FEEDBACK;
	public String SERVER;

	private ConfGeniusUrls(Context context) {
		SERVER = context.getString(R.string.configBaseUrl);
		LOGIN = SERVER + "/api/v1/auth.xml?";
		AUTH_UPDATE_LOGOUT = SERVER + "/api/v1/auth/";
		EVENTS = SERVER + "/api/v1/events.xml";
		SYNCHRONIZE = SERVER + "/api/v1/synchronize.xml";
		GET_SUBSCRIPTION = SERVER + "/api/v1/subscriptions.xml?";
		SET_SUBSCRIPTION = SERVER + "/api/v1/subscriptions";
		SUBMIT_FEEDBACK = SERVER + "/api/v1/feedback";
	}

	private static ConfGeniusUrls instance;

	/**
	 * The first caller's context fixes SERVER. Later calls return that same instance whatever
	 * context they pass.
	 */
	public static ConfGeniusUrls getInstance(Context context) {
		if (instance == null) {
			instance = new ConfGeniusUrls(context);
		}
		return instance;
	}
}
