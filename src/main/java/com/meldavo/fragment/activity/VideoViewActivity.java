/*
 * Plays a welcome video bundled as an asset, after first recording "videoPlayed" in preferences. A
 * background task copies the asset into the app's files directory, and on success the copy is
 * played from there. When the copy fails, playback completes or back is pressed, onCompletion may
 * open the main activity and then closes this one.
 */
package com.meldavo.fragment.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.meldavo.ConfgeniousPreferences;
import com.meldavo.R;
import com.meldavo.activity.ConfGeniousMainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class VideoViewActivity extends MegActivity implements MediaPlayer.OnCompletionListener {
	private VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_view);
		videoView = (VideoView) findViewById(R.id.videoView);
		SharedPreferences prefs = ConfgeniousPreferences.getSharedPreferences(this);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("videoPlayed", true);
		edit.commit();
		// The task does not read its string argument.
		new PrepareViewAsyncTask().execute("");
	}
	
	class PrepareViewAsyncTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result;
			try {
			String fileExtention = ".mp4";
			// The path is built by hand from the package name and must match the URI built in
			// onPostExecute.
			File file = new File("/data/data/" + getPackageName() + "/files/video" + fileExtention);
			if(file.exists()) {
				file.delete();
			}
			// Both streams are closed however the copy ends.
			try (FileOutputStream fos = openFileOutput("video" + fileExtention, Context.MODE_WORLD_READABLE);
					InputStream is = getAssets().open("welcome_video" + fileExtention)) {
				byte[] buffer = new byte[1024];
				int nread;
				// read returns -1 only at the end of the stream, so the loop copies chunks of up
				// to 1024 bytes until then. A 2500-byte asset takes three writes of 1024, 1024 and
				// 452 bytes.
				while ((nread = is.read(buffer)) >= 0) {
					fos.write(buffer, 0, nread);
				}
				fos.flush();
			}
			result = true;
			} catch(Exception e) {
				e.printStackTrace();
				result = false;
			}
			return result;
		}
		
		protected void onPostExecute(Boolean result) {
			if(result) {
				videoView.setVideoURI(Uri.parse("file:///data/data/" + getPackageName() + "/files/" + "video" + ".mp4"));
				videoView.setOnCompletionListener(VideoViewActivity.this);
				videoView.setMediaController(new MediaController(VideoViewActivity.this));
				videoView.start();
			} else {
				// A failed copy skips playback and goes straight to the completion path.
				onCompletion(null);
			}
		};
	}

	public void onCompletion(MediaPlayer mp) {
		// Only callers that set startMainActivity through getIntent bring the main activity
		// forward before this screen closes.
		if(getIntent().getBooleanExtra("startMainActivity", false)) {
			Intent intent = new Intent(this, ConfGeniousMainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		finish();
	}
	
	public void onBackPressed() {
		onCompletion(null);
		super.onBackPressed();
	}
	
	public static Intent getIntent(Context context, boolean startMainActivity) {
		Intent intent = new Intent(context, VideoViewActivity.class);
		intent.putExtra("startMainActivity", startMainActivity);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

}
