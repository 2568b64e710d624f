/*
 * Shows a ScheduleFragment built from the "query" and "day" extras. Callers start it with the
 * static getIntent, which writes exactly those two keys.
 */
package com.meldavo.fragment.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.meldavo.R;
import com.meldavo.fragment.ScheduleFragment;

public class ScheduleActivity extends MegActivity {

	private ScheduleFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_view);
		fragment = ScheduleFragment.scheduleForDate(getIntent().getStringExtra("query"));
		fragment.setDay(getIntent().getStringExtra("day"));
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.rootView, fragment);
		fragmentTransaction.commit();
	}
	
	/**
	 * Static and named like Activity.getIntent() but with different parameters, so it overloads
	 * the instance method that onCreate reads from rather than replacing it.
	 */
	public static Intent getIntent(Context context, String query, String day) {
		Intent intent = new Intent(context, ScheduleActivity.class);
		intent.putExtra("query", query);
		intent.putExtra("day", day);
		return intent;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
