/*
 * Shows a password prompt and compares the entry with SECURITY_PASSWORD from
 * ConfgeniousPreferences, exactly or ignoring case as PASSWORD_CASESENSITIVE says. On success
 * inside a LoadingActivity, it records authenticated=true in shared preferences and asks the
 * activity to show its next dialog. Otherwise it shows an invalid-password alert. Cancel and Back
 * finish the host, so the context must be an Activity.
 */
package com.meldavo.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.meldavo.ConfgeniousPreferences;
import com.meldavo.R;
import com.meldavo.activity.LoadingActivity;
import com.meldavo.utils.Utils;

public class AuthenticationDialog extends AlertDialog implements android.view.View.OnClickListener {

	private EditText passwordBox;
	private Context mContext;

	public AuthenticationDialog(Context context) {
		super(context);
		mContext = context;
		setTitle(R.string.authorization);
		View view = View.inflate(context, R.layout.authentication_dialog, null);
		passwordBox = (EditText) view.findViewById(R.id.passwordBox);
		setView(view);
		view.findViewById(R.id.notification_button_verify).setOnClickListener(this);
		view.findViewById(R.id.notification_button_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.notification_button_verify) {
			// Both tests must pass. A correct password typed while hosted by another activity
			// still shows the invalid-password alert.
			if (verifyPassword() && mContext instanceof LoadingActivity) {
				dismiss();
				SharedPreferences prefs = ConfgeniousPreferences.getSharedPreferences(mContext);
				SharedPreferences.Editor edit = prefs.edit();
				// commit writes synchronously, so the flag is saved before the next dialog
				// appears.
				edit.putBoolean("authenticated", true);
				edit.commit();
				((Activity) mContext).showDialog(3);
			} else {
				AlertDialog dialog = new AlertDialog.Builder(mContext).setMessage(R.string.invalid_password_message)
				.setPositiveButton(android.R.string.ok, null).create();
				// Applies the font named by the primaryFont string to the alert.
				Utils.setCustomTypeFace(getContext(), dialog, getContext().getString(R.string.primaryFont));
				dialog.show();
			}

		} else if (v.getId() == R.id.notification_button_cancel) {
			((Activity) mContext).finish();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		switch (keyCode) {

		// Back is consumed on key down and never reaches super, so the default cancel does not
		// run. onKeyUp then finishes the activity instead.
		case KeyEvent.KEYCODE_BACK:
			flag = true;
			break;
		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}
		return flag;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean flag = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			(((Activity) mContext)).finish();
			flag = true;
			break;
		default:
			flag = super.onKeyUp(keyCode, event);
			break;
		}
		return flag;
	}

	private boolean verifyPassword() {
		String pwdEntered = passwordBox.getText().toString();
		// The flag is read on every check, so a changed preference applies to the next press of
		// verify.
		if (ConfgeniousPreferences.getInstance(mContext).PASSWORD_CASESENSITIVE) {
			return pwdEntered.equals(ConfgeniousPreferences.getInstance(getContext()).SECURITY_PASSWORD);
		} else {
			return pwdEntered.equalsIgnoreCase(ConfgeniousPreferences.getInstance(getContext()).SECURITY_PASSWORD);
		}
	}

	/**
	 * Returns the raw field text without verifying it.
	 */
	public String getPassword() {
		return passwordBox.getText().toString();
	}
}
