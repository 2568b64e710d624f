/*
 * Drives a day's schedule grid from sample data that gains one extra overlapping session. The
 * grid's layout, its location headers, its drag scrolling and its reload on resume are checked.
 * Taps are then followed into the session pager, which openedSession inspects once the main looper
 * has run. The test first taps a single-session block, then a shared block whose dialog lists both
 * of its sessions. settle is called after each step that posts work, so that fragments and views
 * exist before they are read.
 */
package com.meldavo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.meldavo.database.Session;
import com.meldavo.fragment.activity.ScheduleActivity;
import com.meldavo.fragment.adapter.MultiCursorAdapter;
import com.meldavo.fragment.adapter.ViewPagerStateConverterAdapter;
import com.meldavo.fragment.widget.scheduleview.BlockView;
import com.meldavo.fragment.widget.scheduleview.BlocksLayout;

import java.io.File;
import java.time.Duration;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The schedule grid of a day, opened as the sessions list opens it. */
public class ScheduleTest extends AppTest {

	private void settle() {
		// Advances the paused main looper by 50 ms, so tasks posted for that span run before the
		// next assertion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** The uuid of the session that the shown session pager opens on. */
	private String openedSession(ScheduleActivity activity) throws Exception {
		// The tap that opened the pager posts the fragment transaction, so the looper has to run
		// before rootView holds the new fragment.
		settle();
		Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.rootView);
		// The shown fragment's root is expected to hold the ViewPager as its first child; the cast
		// fails otherwise.
		ViewPager pager = (ViewPager) ((ViewGroup) shown.getView()).getChildAt(0);
		waitFor(() -> pager.getAdapter() != null);
		ViewPagerStateConverterAdapter adapter = (ViewPagerStateConverterAdapter) pager.getAdapter();
		MultiCursorAdapter sessions = (MultiCursorAdapter) adapter.getFragmentAdapter();
		// Exactly one cursor must back the pager, so the uuid read below is that of the one
		// session that was opened.
		assertEquals(1, sessions.getCount());
		return sessions.getCursor(0).getString(sessions.getCursor(0).getColumnIndex("uuid"));
	}

	private BlockView block(BlocksLayout blocks, int column) {
		for (int i = 0; i < blocks.getChildCount(); i++) {
			// Children that are not BlockView are skipped, and the first block in the column wins;
			// a shared column has one block for all of its sessions.
			if (blocks.getChildAt(i) instanceof BlockView && ((BlockView) blocks.getChildAt(i)).getColumn() == column) {
				return (BlockView) blocks.getChildAt(i);
			}
		}
		// Fails the test with the missing column named, rather than returning null to a later
		// assertion.
		throw new AssertionError("no block in column " + column);
	}

	@Test
	public void aDaysSessionsAreBlocksInTheirLocationsColumnsAndOpenOnTap() throws Exception {
		// A poster exhibition in Saal A from 10:00 to 15:00 overlaps the opening (9:00-10:30) there.
		File events = new File(folder, "events.xml");
		// The extra session is spliced in before the closing sessions tag and the file is
		// rewritten before loadSampleData, so that the load reads it; if the tag were absent,
		// replace would change nothing and the grid would stay short.
		FileUtils.writeStringToFile(events, FileUtils.readFileToString(events, UTF_8).replace("</sessions>",
				"<session><uuid>se-4</uuid><title>Posterausstellung</title><type>Poster</type>"
						+ "<start_time>2013-05-07T10:00:00+02:00</start_time><end_time>2013-05-07T15:00:00+02:00</end_time>"
						+ "<location>loc-hall</location><row_bottom>Saal A</row_bottom></session></sessions>"), UTF_8);
		loadSampleData();

		ActivityController<ScheduleActivity> controller = open(ScheduleActivity.class,
				ScheduleActivity.getIntent(app, "parent is null and dayString='20130507'", "Di, 07.05.2013"));
		ScheduleActivity activity = controller.get();
		BlocksLayout blocks = (BlocksLayout) activity.findViewById(R.id.blocks);
		// The layout is filled asynchronously, so the test polls until all four children are
		// present before it measures anything.
		waitFor(() -> blocks.getChildCount() == 4);
		settle();
		assertEquals("Di, 07.05.2013", ((TextView) activity.findViewById(R.id.selected_day)).getText().toString());
		LinearLayout columns = (LinearLayout) activity.findViewById(R.id.columnRuler);
		assertEquals(2, columns.getChildCount());
		assertEquals("A", ((TextView) columns.getChildAt(0).findViewById(R.id.text)).getText().toString());
		assertEquals("B", ((TextView) columns.getChildAt(1).findViewById(R.id.text)).getText().toString());
		// Coming back to the screen reloads the day; its location headers are not added again.
		BlockView first = block(blocks, 0);
		controller.pause().resume();
		// Waiting for a new instance in column 0 proves that the blocks were rebuilt rather than
		// kept; the header count just after must still be 2.
		waitFor(() -> blocks.getChildCount() == 4 && block(blocks, 0) != first);
		assertEquals(2, columns.getChildCount());

		// The ruler runs from 9:00 to 16:00, an hour being 90 px; Saal A is column 0, Saal B column 1.
		assertEquals(7 * 90, activity.findViewById(R.id.blocks_ruler).getHeight());
		BlockView shared = block(blocks, 0);
		BlockView talk = block(blocks, 1);
		assertEquals(app.getString(R.string.overlapping_sessions_calendar) + " (2)", shared.getText().toString());
		assertEquals(2, shared.getSessions().size());
		assertTrue(shared.isMultipleSessionsAssociated());
		// A top of 0 puts the shared block at 9:00, the ruler's start; 135 px is 1.5 h × 90, the
		// 9:00–10:30 span.
		assertEquals(0, shared.getTop());
		assertEquals(135, shared.getHeight());
		assertEquals("Herzinsuffizienz heute", talk.getText().toString());
		// 180 px is 2 h below 9:00, so the talk starts at 11:00; 90 px makes it one hour long.
		assertEquals(180, talk.getTop());
		assertEquals(90, talk.getHeight());
		// The columns touch: column 1 starts where column 0 ends.
		assertEquals(shared.getRight(), talk.getLeft());

		// Dragging the grid moves it both ways, and the time ruler follows.
		View scroller = activity.findViewById(R.id.blocks_scroller);
		// Each row holds the action and then x and y; from (200, 100) to (100, 50) the drag covers
		// 100 px left and 50 px up.
		for (int[] at : new int[][] { { MotionEvent.ACTION_DOWN, 200, 100 }, { MotionEvent.ACTION_MOVE, 190, 90 }, { MotionEvent.ACTION_MOVE, 100, 50 }, { MotionEvent.ACTION_UP, 100, 50 } }) {
			scroller.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), at[0], at[1], at[2], 0));
		}
		// The horizontal scroll equals the 100 px drag exactly; the vertical scroll is only
		// required to be positive and to match the time ruler.
		assertEquals(100, scroller.getScrollX());
		assertTrue(scroller.getScrollY() > 0);
		assertEquals(scroller.getScrollY(), activity.findViewById(R.id.timeRuler).getScrollY());

		talk.performClick();
		assertEquals("se-3", openedSession(activity));
		activity.getSupportFragmentManager().popBackStackImmediate();
		settle();
		// Popping the pager returns to the grid, and its headers are still not duplicated.
		assertEquals(2, ((LinearLayout) activity.findViewById(R.id.columnRuler)).getChildCount());

		block((BlocksLayout) activity.findViewById(R.id.blocks), 0).performClick();
		settle();
		// Tapping the shared block does not open a session; it offers a dialog listing the block's
		// sessions, and item 0 is the opening.
		ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		ListAdapter offered = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		assertEquals("Eröffnung", ((Session) offered.getItem(0)).getTitle());
		assertEquals("Posterausstellung", ((Session) offered.getItem(1)).getTitle());
		choice.clickOnItem(0);
		assertEquals("se-1", openedSession(activity));
	}
}
