/*
 * Walks the start-up flow through the loading screen. A wrong password is refused, the right one
 * brings up the EULA, and accepting the EULA leads through the load to the main screen as a first
 * launch. Later starts skip to the main screen after the splash timeout, with the saved event and
 * day restored. A saved event that no longer exists falls back to the first event. A second test
 * rejects the EULA and checks that the app finishes without starting the load service.
 */
package com.meldavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateFormat;
import android.widget.EditText;

import com.meldavo.activity.ConfGeniousMainActivity;
import com.meldavo.activity.LoadingActivity;
import com.meldavo.dialogs.AuthenticationDialog;
import com.meldavo.service.LoadDataService;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTest {

	private AlertDialog enterPassword(AuthenticationDialog dialog, String password) {
		((EditText) dialog.findViewById(R.id.passwordBox)).setText(password);
		dialog.findViewById(R.id.notification_button_verify).performClick();
		// The verify click posts its result; running the looper lets the next dialog appear before
		// it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void passwordAndEulaLeadToTheLoadAndTheMainScreen() throws Exception {
		// Marking the video as played keeps the first start from detouring into the welcome video,
		// so that the load leads straight to the main screen.
		ConfgeniousPreferences.getSharedPreferences(app).edit().putBoolean("videoPlayed", true).commit();
		LoadingActivity loading = open(LoadingActivity.class, null).get();

		AuthenticationDialog password = (AuthenticationDialog) ShadowDialog.getLatestDialog();
		AlertDialog refused = enterPassword(password, "wrong");
		assertEquals(app.getString(R.string.invalid_password_message),
				shadowOf(refused).getMessage().toString());
		// The refusal dialog is dismissed, and the same password dialog is reused for the second
		// attempt.
		refused.dismiss();

		AlertDialog eula = enterPassword(password, "dgk2013");
		assertEquals(app.getString(R.string.end_user_acceptance_license), shadowOf(eula).getTitle().toString());
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The EULA has to be accepted and the looper run before the load is run.
		runLoad();

		Intent main = nextActivity(ConfGeniousMainActivity.class);
		// The first completed load marks the main screen's launch with firstlaunch set to true.
		assertTrue(main.getBooleanExtra("firstlaunch", false));

		// A second start goes through the splash timeout to the main screen with the saved event and day.
		open(LoadingActivity.class, null);
		// The clock is advanced by exactly the splash timeout, so the posted switch to the main
		// screen fires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ConfgeniousPreferences.getInstance(app).SPLASH_SCREEN_TIMEOUT));
		Intent again = nextActivity(ConfGeniousMainActivity.class);
		assertEquals(false, again.getBooleanExtra("firstlaunch", true));
		ConfGeniusApplication application = (ConfGeniusApplication) app;
		assertEquals("ev-1", application.getSelectedEvent().getUuid());
		assertEquals("20130507", DateFormat.format("yyyyMMdd", application.getSelectedDay()).toString());

		// A stored event that no longer exists gives way to the first one.
		ConfgeniousPreferences.getSharedPreferences(app).edit().putString("selectedEvent", "ev-gone").commit();
		open(LoadingActivity.class, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ConfgeniousPreferences.getInstance(app).SPLASH_SCREEN_TIMEOUT));
		nextActivity(ConfGeniousMainActivity.class);
		// The fallback is also written back to the preferences, replacing the unknown uuid with
		// ev-1.
		assertEquals("ev-1", ConfgeniousPreferences.getSharedPreferences(app).getString("selectedEvent", null));
	}

	@Test
	public void rejectingTheEulaClosesTheApp() {
		// With the password already accepted, the first dialog shown is the EULA.
		ConfgeniousPreferences.getSharedPreferences(app).edit().putBoolean("authenticated", true).commit();
		LoadingActivity loading = open(LoadingActivity.class, null).get();
		AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
		eula.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(loading.isFinishing());
		// Drains every service start that was recorded, and none of them may be the load service.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			assertFalse(i.getComponent().getClassName().equals(LoadDataService.class.getName()));
		}
	}
}
