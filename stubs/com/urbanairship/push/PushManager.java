// Stand-in for the Urban Airship push manager (com.urbanairship.push.PushManager): no push service; remembers the intent receiver.
package com.urbanairship.push;

import android.content.BroadcastReceiver;

public class PushManager {

	private static PushManager instance;

	private Class<? extends BroadcastReceiver> intentReceiver;
	private PushPreferences preferences = new PushPreferences();

	// No push service runs here; push counts as enabled.
	public static void enablePush() {
	}

	public static synchronized PushManager shared() {
		if (instance == null) {
			instance = new PushManager();
		}
		return instance;
	}

	public void setIntentReceiver(Class<? extends BroadcastReceiver> receiver) {
		intentReceiver = receiver;
	}

	public Class<? extends BroadcastReceiver> getIntentReceiver() {
		return intentReceiver;
	}

	public PushPreferences getPreferences() {
		return preferences;
	}
}
