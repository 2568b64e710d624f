/*
 * Hosts OverviewFragment, set up with the overview segment list from preferences, and forwards
 * "openDesiredView" broadcasts to its performAction the same way MoreTabActivity does. On resume
 * it shows the instructions dialog unless the "disableInstruction" preference is set or the dialog
 * has already been shown. That flag survives recreation through the saved instance state.
 */
package com.meldavo.fragment.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;

import com.meldavo.ConfgeniousPreferences;
import com.meldavo.R;
import com.meldavo.dialogs.InstructionsDialog;
import com.meldavo.fragment.OverviewFragment;

public class OverviewActivity extends MegActivity {
	public static final int DIALOG_SHOW_INSTRUCTIONS = 1;
	private OverviewFragment overview;
	/**
	 * Set when the instructions dialog is created and restored in onRestoreInstanceState, which
	 * runs before onResume, so a rotation does not show the dialog a second time.
	 */
	private boolean instructionDialogDisplayed;

	private BroadcastReceiver desiredViewOpenReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String tab = intent.getStringExtra("targetList");
			final String uuid = intent.getStringExtra("uuid");
			new Handler().post(new Runnable() {
				public void run() {
					overview.performAction(tab, uuid);
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_view);
		overview = new OverviewFragment();
		overview.setSections(ConfgeniousPreferences
				.getInstance(this).SEGEMENTED_CONTROLS_OVERVIEW);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.rootView, overview);
		fragmentTransaction.commit();
		registerReceiver(desiredViewOpenReceiver, new IntentFilter("openDesiredView"));
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("instructionsDisplayed", instructionDialogDisplayed);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if(savedInstanceState!=null) {
			instructionDialogDisplayed = savedInstanceState.getBoolean("instructionsDisplayed");
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected void onStart() {
		super.onStart();
	};

	protected void onResume() {
		super.onResume();
		if (!ConfgeniousPreferences.getSharedPreferences(this)
				.getBoolean("disableInstruction", false) && !instructionDialogDisplayed) {
			// showDialog calls onCreateDialog only on the first request for this id. That call
			// sets the flag that stops later resumes from asking again.
			showDialog(DIALOG_SHOW_INSTRUCTIONS);
		}
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(desiredViewOpenReceiver);
		super.onDestroy();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {		
		case DIALOG_SHOW_INSTRUCTIONS :
			instructionDialogDisplayed = true;
			dialog = new InstructionsDialog(this);
			break;
		// Any other id goes to the default implementation, which returns null.
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

}
