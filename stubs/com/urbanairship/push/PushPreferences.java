// Stand-in for the Urban Airship push preferences (com.urbanairship.push.PushPreferences): a push id made once and kept.
package com.urbanairship.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.urbanairship.UAirship;

import java.util.UUID;

public class PushPreferences {

	// Read from the application that took off last, so the id lives in that app's preferences.
	public String getPushId() {
		SharedPreferences prefs = UAirship.getApplication().getSharedPreferences("com.urbanairship.push", Context.MODE_PRIVATE);
		String id = prefs.getString("apid", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("apid", id).commit();
		}
		return id;
	}
}
