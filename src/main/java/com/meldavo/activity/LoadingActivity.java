/*
 * Runs at startup and chooses between a splash or loading screen and the first-run dialogs, then
 * hands off to the next screen. LoginService is started on every create. If data is already
 * stored, the runnable runs after a timeout or a splash tap, unless a newer version code needs
 * LoadDataService. Otherwise authentication, then the EULA, comes before the data load. The
 * runnable loads the selected event into the application and calls the static checkSelectedDay.
 * That method builds the day table and starts either the welcome video or the main activity, and
 * it also accepts a LoadDataService as its context.
 */
package com.meldavo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.meldavo.ConfGeniusApplication;
import com.meldavo.ConfgeniousPreferences;
import com.meldavo.R;
import com.meldavo.database.CommonHolder;
import com.meldavo.database.Event;
import com.meldavo.dialogs.AuthenticationDialog;
import com.meldavo.fragment.activity.VideoViewActivity;
import com.meldavo.service.LoadDataService;
import com.meldavo.service.LoginService;
import com.meldavo.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Calendar;

public class LoadingActivity extends Activity  {

	/**
	 * Dialog ids for showDialog; DIALOG_NOTIFICATIONS falls through to the progress dialog, so
	 * both ids yield the same dialog.
	 */
	private final int DIALOG_NOTIFICATIONS = 0;
	private final int PROGRESS_DIALOG = 1;
	private final int DIALOG_AUTHENTICATE = 2;
	private final int DIALOG_EULA = 3;

	
	/**
	 * Set only by a splash tap and passed on to the main activity as the "splash" extra.
	 */
	boolean didClickSplash;

	/**
	 * A single handler, so the same runnable can be removed before it is posted again, keeping it
	 * from running twice.
	 */
	private Handler mHandler;
	private WebView webView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		mHandler = new Handler();
		// Created and loaded here so the terms page is already loading when the EULA dialog takes
		// this view as its content.
		webView = new WebView(this);
		webView.loadUrl("file:///android_asset/terms.html");
		
		startService(new Intent(this, LoginService.class));
		
		SharedPreferences mSettings = ConfgeniousPreferences.getSharedPreferences(this);
		
		if (mSettings.getBoolean("dataLoaded", false)) {
			
			// A running app gets the tappable splash layout; a cold start shows the plain loading
			// layout instead.
			if (((ConfGeniusApplication)getApplication()).isAppRunning()) {
				setContentView(R.layout.splash_screen);
				findViewById(R.id.splash).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						didClickSplash = true;
						mHandler.removeCallbacks(runnable);
						mHandler.post(runnable);
						
					}
				});
			} else {
				setContentView(R.layout.loading_screen);
			}

			((ConfGeniusApplication)getApplication()).setAppRunning(true);
			// A missing dataVersion reads as 0, so any positive version code forces a reload. For
			// example, stored 3 against current 4 starts LoadDataService; equal values wait
			// SPLASH_SCREEN_TIMEOUT and then run the runnable.
			if (mSettings.getInt("dataVersion", 0) < ConfgeniousPreferences.currentVersionCode(this)) {
				startService(new Intent(this, LoadDataService.class));
			} else {
				mHandler.postDelayed(runnable, ConfgeniousPreferences.getInstance(this).SPLASH_SCREEN_TIMEOUT);
			}
		} else {
			
			// Authentication is checked before the EULA, and the data load starts directly only
			// when neither is required. Accepting the EULA starts the load through
			// DIALOG_NOTIFICATIONS.
			if (ConfgeniousPreferences.getInstance(this).SHOW_CREDENTIALS && !mSettings.getBoolean("authenticated", false)) {
				setContentView(R.layout.loading_screen);
				showDialog(DIALOG_AUTHENTICATE);
			} else if (ConfgeniousPreferences.getInstance(this).SHOW_EULA && !mSettings.getBoolean("eulaAccepted", false)) {
				setContentView(R.layout.loading_screen);
				showDialog(DIALOG_EULA);
			} else {
				setContentView(R.layout.loading_screen);
				startService(new Intent(this, LoadDataService.class));
			}

		}
	}


	/**
	 * Resolves the selected event from the content provider, stores it on the application, then
	 * picks the day and opens the next screen.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			ConfGeniusApplication application = (ConfGeniusApplication) getApplication();

			SharedPreferences mSettings = ConfgeniousPreferences.getSharedPreferences(LoadingActivity.this);
			
			// The uuid comes from the "selectedEvent" preference, and an empty string is used when
			// none is saved.
			Cursor c =  LoadingActivity.this.getContentResolver()
			.query(Event.EventsMetaData.CONTENT_URI, null, "uuid='" + mSettings.getString("selectedEvent", "") +"'", null, null);
			// A stored uuid that matches no row gives way to the first event, as the data load
			// selects it.
			if (!c.moveToFirst()) {
				c.close();
				c = LoadingActivity.this.getContentResolver().query(Event.EventsMetaData.CONTENT_URI, null, null, null, null);
				c.moveToFirst();
			}
			Event selectedEvent = new Event();
			selectedEvent.setValues(c, LoadingActivity.this);
			c.close();
			application.setSelectedEvent(selectedEvent);
			
			// The click flag is forwarded so the main activity can tell a tapped splash from a
			// timed one.
			checkSelectedDay(LoadingActivity.this, mSettings, application, selectedEvent, didClickSplash);
	
			
		}
	};
	
	// Fills the application's day table, selects a day and opens the next screen
	public static void checkSelectedDay(Context context, SharedPreferences mSettings, ConfGeniusApplication application, Event mSelectedEvent, boolean didClickSplash) {
		// if today lies within the event, select today; otherwise use the saved day or the first day of the event
		
		Calendar start = mSelectedEvent.getStartTime();
		Calendar end = mSelectedEvent.getEndTime();
		Calendar currentDate = Calendar.getInstance();
		// Today counts only when strictly between the event's start and end instants. For an event
		// from 09:00 to 18:00 two days later, 10:00 on the middle day takes the today branch.
		if (!(start.getTimeInMillis() < currentDate.getTimeInMillis() && currentDate.getTimeInMillis() < end.getTimeInMillis())) {
			// The saved day is a yyyyMMdd string and is matched against each generated day.
			if (mSettings.contains("selectedDay")) {
				String daySelected = mSettings.getString("selectedDay", "");

				// Adds one entry per calendar day while the day's time is at or before the end.
				// The example event above yields three entries at 09:00 on each day.
				while (start.getTimeInMillis() <= end.getTimeInMillis()) {
					// The label is the localised weekday name followed by " (dd.MM.yyyy)".
					String formattedStartDate = CommonHolder.getDay(context,start.get(Calendar.DAY_OF_WEEK)) + DateFormat.format(" (dd.MM.yyyy)", start).toString();
					formattedStartDate = CommonHolder.convertToLocale(formattedStartDate);
					application.addDayToTable(formattedStartDate,
									start.getTimeInMillis());
					String startDate = DateFormat.format("yyyyMMdd", start).toString();
					if (daySelected.equals(startDate))
							application.setSelectedDay(start.getTimeInMillis());
						// Calendar is lenient by default, so day-of-month plus one rolls over into
						// the next month.
						start.set(Calendar.DAY_OF_MONTH,start.get(Calendar.DAY_OF_MONTH) + 1);
				}

			} else {
				// With no saved day, the first day is selected before the loop moves start
				// forward.
				application.setSelectedDay(start.getTimeInMillis());
						while (start.getTimeInMillis() <= end.getTimeInMillis()) {
							String formattedStartDate = CommonHolder.getDay(context,start.get(Calendar.DAY_OF_WEEK)) + DateFormat.format(" (dd.MM.yyyy)", start).toString();
							formattedStartDate = CommonHolder.convertToLocale(formattedStartDate);

							application.addDayToTable(formattedStartDate,
									start.getTimeInMillis());
							start.set(Calendar.DAY_OF_MONTH,
									start.get(Calendar.DAY_OF_MONTH) + 1);

						}

				start.setTimeInMillis(application.getSelectedDay());
				String formattedStartDate = CommonHolder.getDay(context,start.get(Calendar.DAY_OF_WEEK))
						+ DateFormat.format(" (dd.MM.yyyy)", start).toString();
				formattedStartDate = CommonHolder.convertToLocale(formattedStartDate);

			}

		} else {
			
			// Today's date in the same yyyyMMdd form, so the loop selects the matching day entry.
			String daySelected = DateFormat.format("yyyyMMdd",currentDate).toString();

			while (start.getTimeInMillis() <= end.getTimeInMillis()) {
				String formattedStartDate = CommonHolder.getDay(context,start.get(Calendar.DAY_OF_WEEK)) + DateFormat.format(" (dd.MM.yyyy)", start).toString();
				formattedStartDate = CommonHolder.convertToLocale(formattedStartDate);
				application.addDayToTable(formattedStartDate,
								start.getTimeInMillis());
				String startDate = DateFormat.format("yyyyMMdd", start).toString();
				if (daySelected.equals(startDate))
						application.setSelectedDay(start.getTimeInMillis());
					start.set(Calendar.DAY_OF_MONTH,start.get(Calendar.DAY_OF_MONTH) + 1);
			}

		}
		
		// check if pre event video is enabled, if not, don't check for it.
		if (ConfgeniousPreferences.getInstance(context).WELCOME_VIDEO_ENABLED && !mSettings.getBoolean("videoPlayed", false)) {
			// Only the video screen is started on this path; the main activity is not opened here.
			Intent vid = VideoViewActivity.getIntent(context, true);
			context.startActivity(vid);
		} else {
			Intent i = new Intent(context, ConfGeniousMainActivity.class);
			// firstlaunch is true only when the caller is LoadDataService, not this activity.
			i.putExtra("firstlaunch", context instanceof LoadDataService);
			if (didClickSplash)  {
				i.putExtra("splash", true);
			}
			// NEW_TASK is required when the context is a service, and REORDER_TO_FRONT brings an
			// existing main activity forward instead of stacking another.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			context.startActivity(i);
		}
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The activity closes as soon as it leaves the foreground, so returning later never shows
		// the loading screen again, and a pending splash timeout no longer opens the main screen.
		mHandler.removeCallbacks(runnable);
		finish();
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_NOTIFICATIONS:
			// The splash view exists only when the splash layout was set, so the tap listener is
			// attached only then.
			if (findViewById(R.id.splash) != null) {
				findViewById(R.id.splash).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						didClickSplash = true;
						mHandler.removeCallbacks(runnable);
						mHandler.post(runnable);
						
					}
				});
			}
			
			SharedPreferences mSettings = ConfgeniousPreferences.getSharedPreferences(this);
			
			// Stored data only waits for the timeout; otherwise the loading service is started
			// while the progress dialog is shown.
			if (mSettings.getBoolean("dataLoaded", false)) {
				mHandler.postDelayed(runnable, ConfgeniousPreferences.getInstance(this).SPLASH_SCREEN_TIMEOUT);
			} else {
				startService(new Intent(this, LoadDataService.class));
			}
			// falls through: a progress dialog is shown while loading
		case PROGRESS_DIALOG:
  		   ProgressDialog progDialog = new ProgressDialog(this);

           progDialog.setMessage(getResources().getString(R.string.loading_data));

           return progDialog;
		case DIALOG_AUTHENTICATE:
			// Cancelling authentication closes the activity, so nothing loads until the user
			// authenticates.
			AuthenticationDialog authDialog = new AuthenticationDialog(this);
			authDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
					
				}
			});
			return authDialog;
			
		case DIALOG_EULA:
			// When the EULA is disabled, this id behaves as DIALOG_NOTIFICATIONS and returns the
			// progress dialog.
			if (!ConfgeniousPreferences.getInstance(this).SHOW_EULA) {
				return onCreateDialog(DIALOG_NOTIFICATIONS);
			}
			StringBuilder builder = new StringBuilder();
			try {
				BufferedReader fr = new BufferedReader(new InputStreamReader(getResources().getAssets().open("terms.html"), "utf-8"));
				while (true) {
					String line = fr.readLine();
					if (line == null)
						break;
					builder.append(line).append("\n");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			AlertDialog.Builder eulaBuilder =
				new AlertDialog.Builder(this)
			.setTitle(R.string.end_user_acceptance_license)
			.setView(webView)
			.setPositiveButton(R.string.accept,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						SharedPreferences mSettings = ConfgeniousPreferences.getSharedPreferences(LoadingActivity.this);
						SharedPreferences.Editor editor = mSettings.edit();
						editor.putBoolean("eulaAccepted", true);
						
						// commit writes synchronously, so the acceptance is saved before loading
						// starts.
						editor.commit();
						showDialog(DIALOG_NOTIFICATIONS);
						
					}
				})
			.setNegativeButton(R.string.reject,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Rejecting leaves eulaAccepted false, so the EULA appears again on the
						// next launch.
						finish();
					}
				})
			.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog,
						int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						LoadingActivity.this.finish();
					}
					// Returning false leaves the back key unconsumed, so the dialog still handles
					// it after the activity is told to finish.
					return false;
				}
			});
			AlertDialog eulaDialog = eulaBuilder.create();
			Utils.setCustomTypeFace(this, eulaDialog, getString(R.string.primaryFont));
			eulaDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
					
				}
			});
			return eulaDialog;
		}
		return super.onCreateDialog(id);
	}
	

	
	
}
