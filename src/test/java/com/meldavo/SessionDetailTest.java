/*
 * Checks the session detail page, reached from a day's session list, and the pages that it links
 * to. showsTheSession adds a sub-session and reads the detail's facts, its description file,
 * moderator, track, document button and related lists. It then follows taps to the person, the
 * booth and the sub-session, popping the back stack between them. itsActionsWork runs each
 * action-grid entry and checks the intent or database row that each entry produces.
 * theLocationListsItsSessionsAndShowsItsMap covers the location page that the location action
 * opens.
 */
package com.meldavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;

import com.meldavo.activity.ConfGeniousMainActivity;
import com.meldavo.database.Session;
import com.meldavo.fragment.activity.NotesEditorActivity;
import com.meldavo.fragment.activity.OverviewActivity;
import com.meldavo.fragment.detail.BoothDetail;
import com.meldavo.fragment.detail.LocationDetail;
import com.meldavo.fragment.detail.PersonDetail;
import com.meldavo.fragment.detail.SessionDetail;
import com.meldavo.fragment.list.SessionsList;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class SessionDetailTest extends DetailTest {

	@Test
	public void showsTheSession() throws Exception {
		// The sub-session has se-1 as its parent and lies within the opening's 9:00–10:30, so it
		// appears in the opening's metasessions list.
		addToSample("<sessions>\n", "<session><uuid>se-sub</uuid><title>Grußwort</title><parent>se-1</parent>"
				+ "<start_time>2013-05-07T09:30:00+02:00</start_time><end_time>2013-05-07T09:45:00+02:00</end_time>"
				+ "<location>loc-hall</location></session>");
		OverviewActivity activity = start();
		// Pushing the day's list with position 0 opens the first session of 07.05.2013, the
		// opening se-1, in the pager.
		SessionsList.pushNewListFragment(activity, "dayString='20130507'", 0);
		SessionDetail detail = page(activity, SessionDetail.class);

		assertEquals("Eröffnung", text(detail, R.id.session_title));
		ListView facts = (ListView) detail.getView().findViewById(R.id.session_details_layout);
		assertEquals("Date 07.05.2013", row(facts, 0, R.id.key, R.id.value));
		assertEquals("Time 09:00", row(facts, 1, R.id.key, R.id.value));
		// 09:00 plus 90 minutes matches the 9:00–10:30 span that the schedule grid gives the
		// opening.
		assertEquals("Duration 90 min", row(facts, 2, R.id.key, R.id.value));
		assertEquals("Location Saal A", row(facts, 3, R.id.key, R.id.value));
		assertEquals("Kardiologie", text(detail, R.id.session_track));
		String page = shadowOf((WebView) detail.getView().findViewById(R.id.session_description)).getLastLoadedUrl();
		assertEquals("<p>Begrüßung</p>", FileUtils.readFileToString(new File(page.substring(7)), StandardCharsets.UTF_8));
		assertEquals("Prof. Dr. Anna Schmidt", text(detail, R.id.person_name));
		assertEquals("Chefärztin", text(detail, R.id.person_type));
		assertEquals("Document: Programmheft", text(detail, R.id.session_documents_button));

		// Rows are read from position 1; in the location list below, three rows hold two sessions,
		// at positions 1 and 2.
		assertEquals("Grußwort", row(list(detail, R.id.session_metasessions_list), 1, R.id.sessionTitle));
		assertEquals("ACME Medizintechnik", row(list(detail, R.id.relatedBooths), 1, R.id.title));

		// A moderator tap opens the person, a booth tap the booth, a sub-session tap the sub-session.
		tapAt((ListView) detail.getView().findViewById(R.id.moderators_list), 0);
		assertEquals("Prof. Dr. Anna Schmidt", text(page(activity, PersonDetail.class), R.id.person_name));
		// Each popBackStackImmediate returns to the session pager, so the next tap starts from the
		// detail again.
		activity.getSupportFragmentManager().popBackStackImmediate();
		tapAt(list(page(activity, SessionDetail.class), R.id.relatedBooths), 1);
		assertEquals("ACME Medizintechnik", text(top(activity, BoothDetail.class), R.id.booth_name));
		activity.getSupportFragmentManager().popBackStackImmediate();
		tapAt(list(page(activity, SessionDetail.class), R.id.session_metasessions_list), 1);
		assertEquals("Grußwort", text(page(activity, SessionDetail.class), R.id.session_title));
	}

	@Test
	public void itsActionsWork() throws Exception {
		OverviewActivity activity = start();
		SessionsList.pushNewListFragment(activity, "dayString='20130507'", 0);
		SessionDetail detail = page(activity, SessionDetail.class);
		GridView actions = (GridView) detail.getView().findViewById(R.id.actionGrid);

		tap(actions, R.string.action_bubble_myplan_large);
		// The plan action writes my_plan=1 to the session's row, and its grid label switches to
		// the selected text.
		assertEquals(1, count(Session.SessionMetaData.CONTENT_URI, "uuid='se-1' and my_plan=1"));
		assertEquals(app.getString(R.string.action_bubble_myplan_small_selected), row(actions, 0, R.id.actionType));

		tap(actions, R.string.action_bubble_calendar_large);
		// The calendar entry is an ACTION_INSERT on the events URI carrying the session's title
		// and location as extras.
		Intent calendar = started(Intent.ACTION_INSERT);
		assertEquals(CalendarContract.Events.CONTENT_URI, calendar.getData());
		assertEquals("Eröffnung", calendar.getStringExtra(CalendarContract.Events.TITLE));
		assertEquals("Saal A", calendar.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
		// The end minus the begin must be 90 × 60 000 = 5 400 000 ms, the opening's 90 minutes.
		assertEquals(90 * 60000, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0)
				- calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));

		tap(actions, R.string.action_bubble_note_large);
		Intent note = nextActivity(NotesEditorActivity.class);
		assertEquals("se-1", note.getStringExtra(Intent.EXTRA_UID));
		// The subject is built from a fixed prefix, the title, the date and the start time.
		assertEquals("JT13 Note: Eröffnung 07.05.2013 - 09:00", note.getStringExtra(Intent.EXTRA_SUBJECT));

		click(detail, R.id.session_surveylink_button);
		assertEquals("http://www.example.org/umfrage", started(Intent.ACTION_VIEW).getDataString());

		// Its one document opens in a viewer.
		click(detail, R.id.session_documents_button);
		Intent viewer = started(Intent.ACTION_VIEW);
		// The data string doubles as the assertion message, so a failure shows the URI that was
		// actually produced.
		assertTrue(viewer.getDataString(), viewer.getDataString().endsWith("/documents/programm.pdf.pdf"));
		assertEquals("application/pdf", viewer.getType());

		tap(actions, R.string.action_bubble_location_large);
		assertEquals("Saal A", text(top(activity, LocationDetail.class), R.id.location_name));

		// Back in the list, the session's plan box is ticked.
		while (activity.getSupportFragmentManager().popBackStackImmediate());
		// A one-element array lets the lambda below hand the found row out, since the lambda can
		// only capture effectively final locals.
		View[] row = new View[1];
		waitFor(() -> {
			// Each poll first runs a frame, so that the list is laid out and the row can be found.
			frame();
			row[0] = rowOf(activity.getWindow().getDecorView(), R.id.sessionTitle, "Eröffnung");
			return row[0] != null;
		});
		assertTrue(((CheckBox) row[0].findViewById(R.id.myplanIndicator)).isChecked());
	}

	@Test
	public void theLocationListsItsSessionsAndShowsItsMap() throws Exception {
		OverviewActivity activity = start();
		SessionsList.pushNewListFragment(activity, "dayString='20130507'", 0);
		tap((GridView) page(activity, SessionDetail.class).getView().findViewById(R.id.actionGrid), R.string.action_bubble_location_large);
		LocationDetail location = top(activity, LocationDetail.class);
		ListView sessions = list(location, R.id.location_sessions);
		// Three rows hold two sessions; the sessions sit at positions 1 and 2.
		assertEquals(3, sessions.getAdapter().getCount());
		assertEquals("Eröffnung", row(sessions, 1, R.id.sessionTitle));
		assertEquals("Workshop Echokardiographie", row(sessions, 2, R.id.sessionTitle));

		tap((GridView) location.getView().findViewById(R.id.actionGrid), R.string.action_bubble_map_large);
		// The map action switches the main screen's tab by broadcast; the location's uuid is sent
		// as both the map and the focus.
		Intent map = broadcast("changeCurrentTab");
		assertEquals(ConfGeniousMainActivity.TAG_MAPS, map.getStringExtra("newTabTag"));
		assertEquals("loc-hall", map.getStringExtra("mapUuid"));
		assertEquals("loc-hall", map.getStringExtra("focusUuid"));

		tapAt(sessions, 2);
		assertEquals("Workshop Echokardiographie", text(page(activity, SessionDetail.class), R.id.session_title));
		// Back on the location, its loader hands over the sessions it loaded before.
		activity.getSupportFragmentManager().popBackStackImmediate();
		// The same location fragment's list is read again, and after the pop it still holds all
		// three rows.
		assertEquals(3, ((ListView) location.getView().findViewById(R.id.location_sessions)).getAdapter().getCount());
	}
}
