/*
 * Edits a plain-text note kept in the notes SharedPreferences under the intent's EXTRA_UID key,
 * with EXTRA_SUBJECT shown as the title. The box starts with the stored note, or an empty string
 * if there is none. save writes the box back. Back compares the box to the stored value, so
 * leaving with unchanged text needs no prompt. Send shares the current text without saving it.
 */
package com.meldavo.fragment.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.meldavo.ConfgeniousPreferences;
import com.meldavo.R;
import com.meldavo.utils.MEGEventsLog;
import com.meldavo.utils.Utils;

public class NotesEditorActivity extends MegActivity implements View.OnClickListener {
	private EditText notesEditBox; // Edit Box to Input Notes
	private Button sendButton, saveButton; // buttons to run functionality
	/**
	 * Stays null when the ENTITY_URI_AS_STRING extra is absent, and then save sends no change
	 * notification.
	 */
	private Uri contentUri;
	public static final String ENTITY_URI_AS_STRING = "entityUriString"; // add this to intent extras to refresh activity from where the editor was called

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note_editor);
		MEGEventsLog.logEvent(this,"Add/Edit Notes: "+ getIntent().getStringExtra(Intent.EXTRA_SUBJECT));
		((TextView)findViewById(R.id.subject)).setText(getIntent().getStringExtra(Intent.EXTRA_SUBJECT));
		if (getIntent().hasExtra(ENTITY_URI_AS_STRING)) contentUri = Uri.parse(getIntent().getStringExtra(ENTITY_URI_AS_STRING));
		notesEditBox = (EditText) findViewById(R.id.note);
		sendButton = (Button) findViewById(R.id.sendButton);
		saveButton = (Button) findViewById(R.id.saveButton);
		SharedPreferences prefs = ConfgeniousPreferences.getNotesData(this);
		String content = prefs.getString(getIntent().getStringExtra(Intent.EXTRA_UID), "");
		notesEditBox.setText(content);
		saveButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
	}

	public void onBackPressed() {
		SharedPreferences prefs = ConfgeniousPreferences.getNotesData(this);
		String content = prefs.getString(getIntent().getStringExtra(Intent.EXTRA_UID), "");		
		// A removed key and an empty box both read as "", so clearing a note that was never saved
		// exits without the prompt.
		if (notesEditBox.getText().toString().equals(content)) {
			super.onBackPressed();
		} else {
			// onCreateDialog does not examine the id; it always builds the save-or-discard dialog.
			showDialog(1);
		}
	}

	public void onClick(View v) {
		if (v == sendButton) { /** Send Button was pressed */
			Intent intent = new Intent(Intent.ACTION_SEND);
			// Only the subject and body go to whichever app handles ACTION_SEND; this path does
			// not save the edit.
			intent.setType("text/html");
			intent.putExtra(Intent.EXTRA_SUBJECT, getIntent().getStringExtra(Intent.EXTRA_SUBJECT));
			intent.putExtra(Intent.EXTRA_TEXT, notesEditBox.getText().toString());
			startActivity(intent);
		} else if (v == saveButton) { /** Save Button was pressed */
			save();
			/** Hide the soft keyboard before leaving the editor */
			InputMethodManager manager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
			manager.hideSoftInputFromWindow(notesEditBox.getWindowToken(), 0);
			finish();
		}
	}
	
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setMessage(R.string.save_before_exit)
		.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				save();
				finish();
			}
		})
		.setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				finish();
				
			}
		})
		.create();
		Utils.setCustomTypeFace(this, dialog, getString(R.string.primaryFont));
		return dialog;
	}
	
	/**
	 * An empty note removes the key instead of storing "", which keeps the preferences free of
	 * blank entries. commit writes synchronously before the change notification goes out, so
	 * observers of contentUri read the new value.
	 */
	private void save() {
		String note= notesEditBox.getText().toString();
		SharedPreferences prefs = ConfgeniousPreferences.getNotesData(this);
		SharedPreferences.Editor edit= prefs.edit();
		if (note.length()>0) {
			edit.putString(getIntent().getStringExtra(Intent.EXTRA_UID), note);
		} else {
			edit.remove(getIntent().getStringExtra(Intent.EXTRA_UID));
		}
		edit.commit();
		if(contentUri != null) {
			getContentResolver().notifyChange(contentUri, null);
		}
	}
}
