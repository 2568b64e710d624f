package com.meldavo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;


import com.meldavo.activity.LoadingActivity;
import com.meldavo.database.Version;
import com.meldavo.service.LoadDataService;
import com.meldavo.utils.ImageService;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.EventServer;

/** Runs the app under Robolectric against the server stand-in, on a copy of its sample folder. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Application app;
	protected EventServer server;
	protected File folder;

	@Before
	public void startServer() throws Exception {
		// A temporary copy, so tests that edit the sample leave stubs/sample unchanged.
		folder = Files.createTempDirectory("standin").toFile();
		FileUtils.copyDirectory(new File("stubs/sample"), folder);
		server = EventServer.start(folder, EventServer.DEFAULT_PORT);
	}

	@Before
	public void prepareDevice() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Each test starts with an empty sdcard.
		FileUtils.deleteQuietly(new File("/sdcard"));
		linkDataDir();
		// The system creates a bound service for its first client; Robolectric is told which binder to hand out.
		Intent image = new Intent(app, ImageService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(image.getComponent(),
				Robolectric.buildService(ImageService.class, image).create().get().onBind(image));
		// Robolectric keeps static fields from one test to the next; a new process starts without a cached version.
		Field version = Version.class.getDeclaredField("instance");
		version.setAccessible(true);
		version.set(null, null);
	}

	@After
	public void stopServer() {
		server.stop();
		FileUtils.deleteQuietly(folder);
	}

	/**
	 * The app's code names its data folder as a device has it, /data/data/PACKAGE; Robolectric
	 * keeps it in a temporary folder, so the device's path is made to lead there.
	 */
	private void linkDataDir() throws Exception {
		Path device = Paths.get("/data/data/" + app.getPackageName());
		Files.createDirectories(device.getParent());
		if (!Files.deleteIfExists(device) || Files.exists(device)) {
			FileUtils.deleteQuietly(device.toFile());
		}
		// createSymbolicLink fails if anything is already at the path, so an earlier test's link
		// is removed first.
		Files.createSymbolicLink(device, app.getDataDir().toPath());
	}

	/** Idles the main looper until the condition holds, for at most 20 seconds. */
	protected void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			// Fails only while the condition is still false, so a condition that holds late but
			// within 20 seconds passes.
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// A last idle runs the work that the change behind the condition posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next service the app started, which must be of this class. */
	protected Intent nextService(Class<? extends Service> cls) {
		Intent intent = shadowOf(app).getNextStartedService();
		// Started services of other classes are skipped and lost from the queue.
		while (intent != null && !intent.getComponent().getClassName().equals(cls.getName())) {
			intent = shadowOf(app).getNextStartedService();
		}
		assertTrue(cls.getSimpleName() + " not started", intent != null);
		return intent;
	}

	/** Creates and starts the service that the app asked for, as the system would. */
	protected <T extends Service> T runService(Class<T> cls) {
		// startCommand(0, 1) means no flags and start id 1, as for a first start.
		return Robolectric.buildService(cls, nextService(cls)).create().startCommand(0, 1).get();
	}

	/** The next activity the app started, which must be of this class. */
	protected Intent nextActivity(Class<? extends Activity> cls) throws InterruptedException {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent intent = shadowOf(app).getNextStartedActivity();
			// Started activities of other classes are skipped and lost from the queue.
			while (intent != null && !intent.getComponent().getClassName().equals(cls.getName())) {
				intent = shadowOf(app).getNextStartedActivity();
			}
			found[0] = intent;
			return intent != null;
		});
		return found[0];
	}

	protected <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** Runs the data load that the app started and waits until it has opened its next screen. */
	protected void runLoad() throws InterruptedException {
		while (shadowOf(app).getNextStartedActivity() != null);
		runService(LoadDataService.class);
		// Both must hold, since the flag can be set before the next screen has been started.
		waitFor(() -> ConfgeniousPreferences.getSharedPreferences(app).getBoolean("dataLoaded", false)
				&& shadowOf(app).peekNextStartedActivity() != null);
	}

	/** Starts the app past its first-run gates and loads the sample data from the stand-in. */
	protected void loadSampleData() throws InterruptedException {
		ConfgeniousPreferences.getSharedPreferences(app).edit().putBoolean("authenticated", true)
				.putBoolean("eulaAccepted", true).putBoolean("videoPlayed", true).commit();
		open(LoadingActivity.class, null);
		runLoad();
		while (shadowOf(app).getNextStartedService() != null);
	}

	/** The stand-in answers one request at a time: one whose body never comes holds the rest until it is closed. */
	protected static Socket holdServer() throws Exception {
		Socket hold = new Socket("localhost", EventServer.DEFAULT_PORT);
		// Content-Length 1 with no body byte sent keeps the server waiting on this request.
		hold.getOutputStream().write("POST /hold HTTP/1.1\r\nHost: localhost\r\nContent-Length: 1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		// Gives the server time to accept this request before the caller sends its own.
		Thread.sleep(200);
		return hold;
	}

	protected int count(android.net.Uri uri, String selection) {
		Cursor c = app.getContentResolver().query(uri, null, selection, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}
