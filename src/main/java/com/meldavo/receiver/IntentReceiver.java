package com.meldavo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meldavo.ConfGeniusApplication;
import com.meldavo.fragment.activity.MegActivity;
import com.meldavo.fragment.activity.MessageActivity;

/**
 * Receives the push messages: while a screen of the app is visible it shows the text there,
 * otherwise it opens the message screen.
 */
public class IntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String message = intent.getStringExtra(Intent.EXTRA_TEXT);
		// The flag is set true in ConfGeniousMainActivity.onResume and false in onPause.
		if (((ConfGeniusApplication) context.getApplicationContext()).isApplicationVisible()) {
			context.sendBroadcast(new Intent(MegActivity.NOTIFICATION_INTENT_ACTION).putExtra(Intent.EXTRA_TEXT, message));
		} else {
			Intent i = new Intent(context, MessageActivity.class);
			i.putExtra(Intent.EXTRA_TEXT, message);
			// Needed because the activity is started from a receiver context, which is not an
			// activity.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
	}
}
