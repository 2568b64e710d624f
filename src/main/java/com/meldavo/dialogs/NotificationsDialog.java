/*
 * Asks for a notification email, prefilled from the "emailAdd" preference. Save stores a valid
 * address or clears it when the field is empty. Skip and Back keep whatever is already stored.
 * When the host is LoadingActivity, each of these actions then shows that activity's dialog 1 and
 * starts LoadDataService; elsewhere they only close this dialog.
 */
package com.meldavo.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.meldavo.ConfgeniousPreferences;
import com.meldavo.R;
import com.meldavo.activity.LoadingActivity;
import com.meldavo.service.LoadDataService;

/**
 * Dialog that ask user for notification email and set it in Shared preferences
 * and support deleting it by passing empty string in email on save
 * 
 */
public class NotificationsDialog extends AlertDialog implements
		android.view.View.OnClickListener {
	private EditText emailBox;
	/**
	 * Kept to reach the preferences and to test whether the host is LoadingActivity.
	 */
	private Context mContext;

	public NotificationsDialog(Context context) {
		super(context);
		mContext = context;

		setTitle(R.string.notifications);
		View view = View.inflate(context, R.layout.notifications_dialog, null);
		emailBox = (EditText) view.findViewById(R.id.emailId);
		SharedPreferences settings = ConfgeniousPreferences
				.getSharedPreferences(context);
		emailBox.setText(settings.getString("emailAdd", ""));
		setView(view);
		view.findViewById(R.id.notification_button_save).setOnClickListener(
				this);
		view.findViewById(R.id.notification_button_skip).setOnClickListener(
				this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.notification_button_save) {
			// Continues only when saveEmail returns true, so an invalid address leaves the loading
			// flow waiting.
			if (saveEmail() && mContext instanceof LoadingActivity) {
				((Activity) mContext).showDialog(1);
				mContext.startService(new Intent(mContext,
						LoadDataService.class));
			}
		} else if (v.getId() == R.id.notification_button_skip) {
			if (mContext instanceof LoadingActivity) {
			skipEmail();
				((Activity) mContext).showDialog(1);
				mContext.startService(new Intent(mContext,
						LoadDataService.class));
			} else
				dismiss();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
		// Consumed on key down so the default cancel never runs; the real action happens in
		// onKeyUp.
		case KeyEvent.KEYCODE_BACK:
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back behaves exactly like the skip button.
			if (mContext instanceof LoadingActivity) {
				skipEmail();
				((Activity) mContext).showDialog(1);
				mContext.startService(new Intent(mContext,
						LoadDataService.class));
			}else
				dismiss();
			result = true;
			break;
		default:
			result = super.onKeyUp(keyCode, event);
		}
		return result;
	}
	
	private void skipEmail() {
		SharedPreferences settings = ConfgeniousPreferences
				.getSharedPreferences(mContext);
		SharedPreferences.Editor editor = settings.edit();
		// Writes back the existing value, or "" when none is stored, so the saved address is
		// unchanged.
		editor.putString("emailAdd", settings.getString("emailAdd", ""));
		editor.commit();
		dismiss();
		
	}

	private boolean saveEmail() {
		boolean result = true;
		String email = emailBox.getText().toString().trim();
		SharedPreferences settings = ConfgeniousPreferences
				.getSharedPreferences(mContext);
		if (email.length() > 0) {
			if (email.contains("@") && email.contains(".")) {

				SharedPreferences.Editor editor = settings.edit();
				editor.putString("emailAdd", email);
				editor.commit();
				dismiss();
			} else {
				AlertDialog dialog = new AlertDialog.Builder(mContext)
						.setMessage(R.string.invalid_email_id)
						.setPositiveButton(R.string.ok, null).create();
				dialog.show();
				result = false;
			}
		} else {
			// An empty field clears the stored address and still counts as a successful save.
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("emailAdd", "");
			editor.commit();
			dismiss();
		}
		return result;
	}
}
