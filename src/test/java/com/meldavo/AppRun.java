package com.meldavo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.meldavo.activity.ConfGeniousMainActivity;
import com.meldavo.activity.LoadingActivity;
import com.meldavo.fragment.activity.OverviewActivity;
import com.meldavo.fragment.activity.VideoViewActivity;
import com.meldavo.service.LoadDataService;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app from its launcher activity against the server stand-in that runs on this
 * machine, goes through the password, the EULA and the data load as a user does until the main
 * screen opens, and saves a PNG of each screen under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun extends AppTest {

	/**
	 * Numbers the PNG files so they sort in the order they were taken.
	 */
	private int shots;

	@Override
	public void startServer() {
	}

	@Override
	public void stopServer() {
	}

	private void save(String name, Activity activity) throws Exception {
		// Idles first so that pending layout and drawing finish before the capture.
		shadowOf(Looper.getMainLooper()).idle();
		View screen = activity.getWindow().getDecorView();
		// At least 1 by 1, since createBitmap rejects a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a showing dialog that belongs to this screen is drawn, centred over it: 300 wide on
		// a 480 screen starts at 90.
		if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
			View window = dialog.getWindow().getDecorView();
			canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
		}
		File dir = new File("target/screens");
		dir.mkdirs();
		File file = new File(dir, String.format("%02d-%s.png", ++shots, name));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + file);
	}

	@Test
	public void run() throws Exception {
		LoadingActivity loading = open(LoadingActivity.class, null).get();
		save("password", loading);
		Dialog password = ShadowDialog.getLatestDialog();
		((EditText) password.findViewById(R.id.passwordBox)).setText("dgk2013");
		password.findViewById(R.id.notification_button_verify).performClick();
		save("eula", loading);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		save("loading", loading);
		runLoad();

		Intent next = shadowOf(app).peekNextStartedActivity();
		// After the load the app opens either the welcome video or the main screen directly.
		if (next.getComponent().getClassName().equals(VideoViewActivity.class.getName())) {
			VideoViewActivity video = open(VideoViewActivity.class, nextActivity(VideoViewActivity.class)).get();
			// Waits until the downloaded clip has content before the capture.
			waitFor(() -> new File(video.getFilesDir(), "video.mp4").length() > 0);
			save("welcome-video", video);
			// The clip does not play here; the back key ends it as its end would.
			video.onBackPressed();
		}
		ConfGeniousMainActivity main = open(ConfGeniousMainActivity.class, nextActivity(ConfGeniousMainActivity.class)).get();
		save("main", main);
		// Robolectric records the tabs but starts no tab activity inside them: the first tab is started on its own.
		OverviewActivity overview = open(OverviewActivity.class, shadowOf(shadowOf(main.getTabHost())
				.getSpecByTag(ConfGeniousMainActivity.TAG_OVERVIEW)).getContentAsIntent()).get();
		save("instructions", overview);
		ShadowDialog.getLatestDialog().findViewById(R.id.skipButton).performClick();
		// Twenty passes, each 100 ms of looper time plus 50 ms of real time, give background work
		// time to finish and post its results.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		save("overview", overview);
	}
}
