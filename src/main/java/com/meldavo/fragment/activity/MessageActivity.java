/*
 * Displays the text of an incoming message in a dialog-styled window with the app icon. The
 * run-app button is offered only when the application is not currently visible. It brings the
 * loading screen forward in a new task and closes this window, while ok simply closes it.
 */
package com.meldavo.fragment.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.meldavo.ConfGeniusApplication;
import com.meldavo.R;
import com.meldavo.activity.LoadingActivity;

public class MessageActivity extends MegActivity implements View.OnClickListener {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.dialog_activity);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				R.drawable.icon);
		((TextView) findViewById(R.id.text)).setText(getIntent().getStringExtra(
				Intent.EXTRA_TEXT));
		// The listener is attached only in the else branch, so the hidden button never has a click
		// handler.
		if (((ConfGeniusApplication) getApplication()).isApplicationVisible()) {
			findViewById(R.id.runApp).setVisibility(View.GONE);
		} else {
			findViewById(R.id.runApp).setOnClickListener(this);
		}
		findViewById(R.id.ok).setOnClickListener(this);

	}

	public void onClick(View v) {
		if(v.getId()==R.id.runApp) {
			Intent intent = new Intent(this, LoadingActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		} else if(v.getId() == R.id.ok) {
			finish();
		}
	}

}
