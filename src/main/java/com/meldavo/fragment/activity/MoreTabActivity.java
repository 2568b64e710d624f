/*
 * Hosts the MoreTabList fragment and forwards the targetList and uuid extras of each
 * "openDesiredView" broadcast to its performAction. The receiver is registered in onCreate and
 * unregistered in onDestroy. Unlike the notification receiver in MegActivity, it still receives
 * while the activity is paused or stopped.
 */
package com.meldavo.fragment.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;

import com.meldavo.R;
import com.meldavo.fragment.list.MoreTabList;

public class MoreTabActivity extends MegActivity {
	
	private MoreTabList fragment;

	private BroadcastReceiver desiredViewOpenReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String tab = intent.getStringExtra("targetList");
			final String uuid = intent.getStringExtra("uuid");
			// The call is posted to run in a later main-looper message instead of inside
			// onReceive.
			new Handler().post(new Runnable() {
				public void run() {
					fragment.performAction(tab, uuid);
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_view);
		fragment = new MoreTabList();
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.rootView, fragment);
		fragmentTransaction.commit();
		registerReceiver(desiredViewOpenReceiver, new IntentFilter("openDesiredView"));
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(desiredViewOpenReceiver);
		super.onDestroy();
	}

}
