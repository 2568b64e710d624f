/*
 * Drives the note editor from a session's detail page: the note action on the detail's action grid
 * yields an intent, and each editor(text) call reuses it to start a fresh NotesEditorActivity over
 * the same note. After each step the test reads the notes SharedPreferences under the entity's
 * uid: after a save, after either answer to the back-press dialog, after sending, and after saving
 * empty text. It then repeats a save with a hand-built intent. noteIntent must be set before
 * editor is first called.
 */
package com.meldavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.meldavo.fragment.activity.NotesEditorActivity;
import com.meldavo.fragment.activity.OverviewActivity;
import com.meldavo.fragment.detail.SessionDetail;
import com.meldavo.fragment.list.SessionsList;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class NotesTest extends DetailTest {

	/**
	 * Intent that starts the editor. editor() reuses it, so every editor opened from it edits the
	 * same stored note.
	 */
	private Intent noteIntent;

	/**
	 * Null leaves the field as the activity filled it, which is the stored note. Any other value,
	 * including an empty one, replaces that text before the test acts.
	 */
	private NotesEditorActivity editor(String text) {
		NotesEditorActivity editor = open(NotesEditorActivity.class, noteIntent).get();
		if (text != null) {
			((EditText) editor.findViewById(R.id.note)).setText(text);
		}
		return editor;
	}

	private String note(NotesEditorActivity editor) {
		return ((EditText) editor.findViewById(R.id.note)).getText().toString();
	}

	/**
	 * Back on an edited note must raise the save-before-exit dialog. The first idle lets the
	 * dialog show and the second lets the click's handler run. The editor has to finish whichever
	 * button is clicked.
	 */
	private void answer(NotesEditorActivity editor, int button) {
		editor.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.save_before_exit), shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(editor.isFinishing());
	}

	@Test
	public void aNoteIsSavedEditedSentAndRemoved() throws Exception {
		OverviewActivity activity = start();
		SessionsList.pushNewListFragment(activity, "dayString='20130507'", 0);
		GridView actions = (GridView) page(activity, SessionDetail.class).getView().findViewById(R.id.actionGrid);
		tap(actions, R.string.action_bubble_note_large);
		// Captured once and reused by every editor below, so all of them work on the note stored
		// under se-1.
		noteIntent = nextActivity(NotesEditorActivity.class);
		SharedPreferences notes = ConfgeniousPreferences.getNotesData(app);

		NotesEditorActivity editor = editor("Folien anfordern");
		assertEquals("JT13 Note: Eröffnung 07.05.2013 - 09:00", ((TextView) editor.findViewById(R.id.subject)).getText().toString());
		editor.findViewById(R.id.saveButton).performClick();
		assertTrue(editor.isFinishing());
		assertEquals("Folien anfordern", notes.getString("se-1", null));

		// Leaving with changes asks: discard keeps the saved note, save stores the edit.
		editor = editor(null);
		assertEquals("Folien anfordern", note(editor));
		((EditText) editor.findViewById(R.id.note)).append(" und Abstract");
		// The negative answer drops the appended text, and the earlier saved value stays.
		answer(editor, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Folien anfordern", notes.getString("se-1", null));
		// This text differs from the stored note, so back prompts again, and the positive answer
		// stores it.
		editor = editor("Folien und Abstract anfordern");
		answer(editor, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Folien und Abstract anfordern", notes.getString("se-1", null));

		editor = editor(null);
		// With null text the field shows the stored note, and the send intent must carry that note
		// and the subject from noteIntent.
		editor.findViewById(R.id.sendButton).performClick();
		Intent send = started(Intent.ACTION_SEND);
		assertEquals("Folien und Abstract anfordern", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(noteIntent.getStringExtra(Intent.EXTRA_SUBJECT), send.getStringExtra(Intent.EXTRA_SUBJECT));

		// Saving an empty note removes the key rather than storing an empty value.
		editor = editor("");
		editor.findViewById(R.id.saveButton).performClick();
		assertFalse(notes.contains("se-1"));

		// A caller with no list to refresh, as the event information's note action, names no entity.
		noteIntent = new Intent(app, NotesEditorActivity.class).putExtra(Intent.EXTRA_SUBJECT, "JT13 Note").putExtra(Intent.EXTRA_UID, "ev-1");
		// The note is stored under whatever EXTRA_UID the intent names, here ev-1.
		editor("Anreise planen").findViewById(R.id.saveButton).performClick();
		assertEquals("Anreise planen", notes.getString("ev-1", null));
	}
}
