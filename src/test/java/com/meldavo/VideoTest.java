/*
 * Checks the welcome video on both of its routes. After a first load the loading screen asks for
 * the video with startMainActivity set to true; after playback it records videoPlayed and starts
 * the main screen. From the More tab the same video runs with that flag false, and nothing is
 * started afterwards. playToTheEnd opens the requested video screen and checks that the asset was
 * copied byte for byte into the app's files. It then fires completion and expects the screen to
 * finish.
 */
package com.meldavo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.VideoView;

import com.meldavo.activity.ConfGeniousMainActivity;
import com.meldavo.activity.LoadingActivity;
import com.meldavo.database.MoreTab;
import com.meldavo.fragment.activity.MoreTabActivity;
import com.meldavo.fragment.activity.VideoViewActivity;

import java.io.File;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

/** The welcome video: played once on the first start, and again from the More tab. */
public class VideoTest extends AppTest {

	/** Opens the video screen the app asked for and lets the clip play to its end. */
	private VideoViewActivity playToTheEnd(Intent intent) throws Exception {
		VideoViewActivity activity = open(VideoViewActivity.class, intent).get();
		ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.videoView));
		// Playback starts only after the asset copy, so the test waits for the START state before
		// checking the file.
		waitFor(() -> video.getCurrentVideoState() == ShadowVideoView.START);
		File copy = new File("/data/data/" + app.getPackageName() + "/files/video.mp4");
		assertEquals("file://" + copy.getPath(), video.getVideoURIString());
		// The copy must match the bundled asset byte for byte.
		assertArrayEquals(IOUtils.toByteArray(app.getAssets().open("welcome_video.mp4")), IOUtils.toByteArray(copy.toURI()));
		// Completion is fired by hand with no player, which is all the listener gets here; it has
		// to finish the screen.
		video.getOnCompletionListener().onCompletion(null);
		assertTrue(activity.isFinishing());
		return activity;
	}

	@Test
	public void theFirstStartPlaysTheVideoAndThenOpensTheMainScreen() throws Exception {
		// The password and the EULA are set as done, so the load runs directly and the video comes
		// next.
		ConfgeniousPreferences.getSharedPreferences(app).edit().putBoolean("authenticated", true)
				.putBoolean("eulaAccepted", true).commit();
		open(LoadingActivity.class, null);
		runLoad();
		Intent video = nextActivity(VideoViewActivity.class);
		assertTrue(video.getBooleanExtra("startMainActivity", false));
		playToTheEnd(video);
		assertTrue(ConfgeniousPreferences.getSharedPreferences(app).getBoolean("videoPlayed", false));
		nextActivity(ConfGeniousMainActivity.class);
	}

	@Test
	public void theMoreTabPlaysItAgainWithoutOpeningTheMainScreen() throws Exception {
		loadSampleData();
		MoreTabActivity more = open(MoreTabActivity.class, null).get();
		ListView list = (ListView) more.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(MoreTab.TYPE_WELCOME_VIDEO, ((MoreTab) list.getItemAtPosition(1)).getType());
		while (shadowOf(app).getNextStartedActivity() != null);
		// Position 1 is the welcome-video entry checked above; the view passed is null and the id
		// is 0.
		list.performItemClick(null, 1, 0);
		Intent video = nextActivity(VideoViewActivity.class);
		assertFalse(video.getBooleanExtra("startMainActivity", true));
		playToTheEnd(video);
		// With startMainActivity false, finishing the video starts no further activity.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
