/*
 * Base activity for the app's screens. It pairs a Flurry session start and end with onStart and
 * onStop, turns the hardware search key into a "changeCurrentTab" broadcast, and shows incoming
 * notification text in a dialog. The notification receiver is registered in onResume and
 * unregistered in onPause, so broadcasts reach only a resumed activity. Text left on the
 * application object while no activity was resumed is shown on the next onResume and then cleared.
 * finish is overridden so fragment back stack entries are popped before the activity closes.
 */
package com.meldavo.fragment.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.meldavo.ConfGeniusApplication;
import com.meldavo.ConfgeniousPreferences;
import com.meldavo.R;
import com.meldavo.activity.ConfGeniousMainActivity;
import com.meldavo.utils.Utils;

/**
 * This clas Created for Handling the some common functionality for all the
 * activities Like FlurryAgent tracking Start and End Session Handling Search
 * Request etc.
 * 
 */
public class MegActivity extends FragmentActivity {

	public static final String NOTIFICATION_INTENT_ACTION = "messageReceived";
	
	/**
	 * Built in onCreate and reused across each onResume and onPause registration cycle.
	 */
	private BroadcastReceiver notificationBroadcast;
	
	private Handler	mHandler = new Handler();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (notificationBroadcast == null) {
			notificationBroadcast = new BroadcastReceiver() {

				public void onReceive(Context context, Intent intent) {
					String message = intent
							.getStringExtra(Intent.EXTRA_TEXT);
					showNotificationDialog(message);
				}

			};
		}
	}

	/** This function for starting session for Flurry */
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, ConfgeniousPreferences
				.getInstance(this).FLURRY_KEY);
		FlurryAgent.onEvent("Activity Started " + this.getClass().getSimpleName());
	}

	/** Initial the Search Tab when Hard Search Button Press on Device */
	public boolean onSearchRequested() {
		FlurryAgent.onEvent("Search Button Pressed "
				+ this.getClass().getSimpleName());
		Intent intent = new Intent("changeCurrentTab");
		intent.putExtra("newTabTag", ConfGeniousMainActivity.TAG_FIND);
		sendBroadcast(intent);
		// Returning true tells the framework the search request was handled, so the default search
		// handling is not started.
		return true;
	}

	protected void onPause() {
		super.onPause();
		try {
			// Any exception from unregistering, such as when the receiver is not currently
			// registered, is swallowed so onPause always completes.
			unregisterReceiver(notificationBroadcast);
		} catch (Exception e) {

		}
	}

	protected void onResume() {
		// Clearing the field after showing it keeps the same stored text from appearing again on a
		// later resume.
		String notification = ((ConfGeniusApplication) getApplication()).notification;
		if (!TextUtils.isEmpty(notification)) {
			showNotificationDialog(notification);
			((ConfGeniusApplication) getApplication()).notification = null;
		}
		try {
			registerReceiver(notificationBroadcast, new IntentFilter(
					NOTIFICATION_INTENT_ACTION));
		} catch (Exception e) {

		}
		super.onResume();
	}

	/** This method for Ending Session for Flurry */
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	public void finish() {
		// With entries on the back stack, finish only pops the top one and the activity stays
		// open. With 2 entries, for example, it takes three calls to close it.
		if (getSupportFragmentManager().getBackStackEntryCount()>0) {
			getSupportFragmentManager().popBackStack();
		} else {
			super.finish();
		}
	}
	
	void showNotificationDialog(final String message) {
    	// Posting through mHandler defers building the dialog to a later message on the handler's
    	// looper rather than running inside the caller.
    	mHandler.post(new Runnable() {
        	
    		public void run() {
                BitmapDrawable logo = (BitmapDrawable) getResources().getDrawable(R.drawable.icon);
                BitmapDrawable scaledlogo = new BitmapDrawable(Bitmap.createScaledBitmap(
                        logo.getBitmap(), View.MeasureSpec.makeMeasureSpec(40, 1),
                        View.MeasureSpec.makeMeasureSpec(40, 1), false));
                AlertDialog dialog = new AlertDialog.Builder(MegActivity.this)
                    .setMessage(message)
                    .setIcon(scaledlogo)
                    .setPositiveButton(R.string.ok, null)
                    .create();
                dialog.setCustomTitle(View.inflate(MegActivity.this, R.layout.dialog_title, null));
                Utils.setCustomTypeFace(MegActivity.this, dialog, getString(R.string.primaryFont));
                dialog.show();
            }
        });
    }	

}
