/*
 * Base for the app's one-shot network services: each start runs the subclass's runRequest on a
 * fresh thread and stops the service when it returns. A Handler made in onStart lets subclasses
 * post toasts back to the thread that started the service. The helper methods add the client,
 * device, language and authorization headers each request needs.
 */
package com.meldavo.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.meldavo.ConfGeniusApplication;
import com.meldavo.ConfgeniousPreferences;

import org.apache.http.client.methods.HttpRequestBase;

public abstract class NetworkRequestService extends Service {

	public static final String KEY_DEVICE_ID = "DeviceID";
	public static final String KEY_DEVICE = "Device";
	public static final String KEY_LANGUAGE = "Language";
	public static final String KEY_CONTENT_TYPE = "Content-Type";
	public static final String KEY_AUTHORIZATION = "Authorization";
	public static final String KEY_CLIENT = "Client";
	public static final String KEY_ORGANIZER = "Organizer";
	public static final String KEY_CLIENT_VERSION = "ClientVersion";
	public static final String KEY_LAST_KNOWN_VERSION = "lastKnownVersion";

	public static final String VALUE_CONTENT_TYPE = "application/xml";

	public static final int HTTP_OK_200 = 200;
	public static final int HTTP_OK_201 = 201;
	public static final int HTTP_BAD_400 = 400;
	public static final int HTTP_BAD_401 = 401;
	public final static int HTTP_BAD_409 = 409;
	public final static int HTTP_BAD_424 = 424;
	public final static int HTTP_BAD_417 = 417;

	public static final String CALLER = "caller";
	
	public abstract boolean runRequest(final Intent intent);

	@Override
	public void onStart(final Intent intent, int startId) {
		super.onStart(intent, startId);
		// The Handler must be made here, on the thread that delivers onStart, before the worker
		// thread that calls getHandler starts.
		mHandler = new Handler();
		Thread th = new Thread() {

			@Override
			public void run() {
				runRequest(intent);
				// runRequest's boolean result is ignored; the service stops whenever runRequest
				// returns, including after its retries.
				stopSelf();
			}
		};
		th.start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients can only start this service, not bind to it.
		return null;
	}

	/**
	 * setHeader replaces any earlier value of the same header, so calling this more than once
	 * leaves one value per header.
	 */
	public void addRequiredParams(HttpRequestBase httpConn) {
		httpConn.setHeader(KEY_CLIENT, ConfgeniousPreferences.getInstance(this).VALUE_CLIENT);
		httpConn.setHeader(KEY_ORGANIZER, ConfgeniousPreferences.getInstance(this).VALUE_ORGANIZER);
		httpConn.setHeader(KEY_CLIENT_VERSION, ConfgeniousPreferences.getInstance(this).VALUE_CLIENT_VERSION);
		httpConn.setHeader(KEY_DEVICE, ConfgeniousPreferences.getInstance(this).VALUE_DEVICE);
		httpConn.setHeader(KEY_LANGUAGE, ConfgeniousPreferences.getInstance(this).VALUE_LANGUAGE);
		httpConn.setHeader(KEY_DEVICE_ID, ConfgeniousPreferences.getInstance(this).VALUE_DEVICE_ID);
		httpConn.setHeader(KEY_CONTENT_TYPE, VALUE_CONTENT_TYPE);

	}

	public void addAuthorizationKey(HttpRequestBase httpConn) {
		// Reads the key from the application object at call time, so the header carries whatever
		// key it holds then.
		httpConn.setHeader(KEY_AUTHORIZATION, ((ConfGeniusApplication)getApplication()).getAuthKey());
	}

	/**
	 * Null until the first onStart.
	 */
	private Handler mHandler;

	public Handler getHandler() {
		return mHandler;
	}

}
