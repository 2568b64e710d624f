package com.meldavo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavo.fragment.adapter.MultiCursorAdapter;
import com.meldavo.fragment.adapter.ViewPagerStateConverterAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

/** What the tests of the Overview, My Event and Find tabs share: reading the lists, tapping rows. */
public abstract class ListsTestBase extends AppTest {

	/**
	 * Adds to this test's copy of the sample what the lists need to show their rules: a session
	 * without a track (with a second moderator), a sub-session, a booth without a track, a
	 * recommended product, a description to search in; session 3 becomes the recommended one.
	 */
	void extendSample() throws Exception {
		File events = new File(folder, "events.xml");
		String xml = FileUtils.readFileToString(events, "UTF-8")
				.replace("<session_tips>se-1</session_tips>", "<session_tips>se-3</session_tips>")
				.replace("<position>Oberarzt</position>", "<position>Oberarzt</position><description>Herzzentrum</description>")
				.replace("  </sessions>\n  <booths>", "    <session><uuid>se-5</uuid><title>Posterbegehung</title><type>Poster</type>"
						+ "<start_time>2013-05-07T13:00:00+02:00</start_time><end_time>2013-05-07T14:00:00+02:00</end_time>"
						+ "<location>loc-saal-b</location><row_bottom>Saal B</row_bottom>"
						+ "<moderators><moderator><category>Vorsitz</category><person>pe-2</person></moderator></moderators></session>\n"
						+ "    <session><uuid>se-6</uuid><title>Herzecho am Fall</title><type>Vortrag</type><parent>se-1</parent>"
						+ "<start_time>2013-05-07T09:30:00+02:00</start_time><end_time>2013-05-07T10:00:00+02:00</end_time>"
						+ "<location>loc-hall</location><track_uuid>tr-1</track_uuid></session>\n"
						+ "  </sessions>\n  <booths>")
				.replace("  </booths>", "    <booth><uuid>bo-2</uuid><title>Beta Pharma</title><first_letter>B</first_letter>"
						+ "<booth_number>B3</booth_number><description>Herzmedikamente</description><location>loc-hall</location></booth>\n"
						+ "  </booths>")
				.replace("  </products>", "    <product><uuid>pr-2</uuid><title>Zytoscan</title><booth>bo-2</booth><event>ev-1</event>"
						+ "<is_new>false</is_new><recommended>true</recommended></product>\n  </products>");
		FileUtils.writeStringToFile(events, xml, "UTF-8");
	}

	/** The header above the recommended rows. */
	String rec() {
		return "[" + app.getString(R.string.recommendation) + "]";
	}

	static ListView listOf(Fragment fragment) {
		return (ListView) fragment.getView().findViewById(android.R.id.list);
	}

	/** The rows as shown: a visible section header in brackets, then the row's title. */
	static List<String> rows(ListView list, int titleId) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			View header = row.findViewById(R.id.list_category_item);
			TextView title = (TextView) row.findViewById(titleId);
			String text = header != null && header.getVisibility() == View.VISIBLE
					? "[" + ((TextView) header.findViewById(android.R.id.text1)).getText() + "]" : "";
			rows.add(title == null ? text : text + title.getText());
		}
		return rows;
	}

	/** Waits until the list shows exactly these rows. */
	void waitForRows(ListView list, int titleId, String... expected) throws InterruptedException {
		try {
			waitFor(() -> list.getAdapter() != null && rows(list, titleId).equals(Arrays.asList(expected)));
		} catch (AssertionError timedOut) {
			assertEquals(Arrays.asList(expected), list.getAdapter() == null ? null : rows(list, titleId));
		}
	}

	/** The child list that the segmented screen shows now. */
	static Fragment shown(FragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	/**
	 * Idling the main looper lets the click's fragment change finish before the caller reads
	 * shown().
	 */
	static void tapSegment(FragmentActivity activity, int label) {
		activity.findViewById(label).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The uuid of the item that the detail pager, pushed onto the tab's root, shows. */
	static String detailShown(FragmentActivity activity) {
		ViewPager pager = findPager(activity.getSupportFragmentManager().findFragmentById(R.id.rootView).getView());
		MultiCursorAdapter items = (MultiCursorAdapter) ((ViewPagerStateConverterAdapter) pager.getAdapter()).getFragmentAdapter();
		Cursor item = items.getCursor(pager.getCurrentItem());
		return item.getString(item.getColumnIndex("uuid"));
	}

	void tapRow(ListView list, int position) throws InterruptedException {
		// The position also serves as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		waitForDetail((FragmentActivity) list.getContext());
	}

	/** Waits until the detail pager pushed onto the tab's root has its items (a list's own day pager has others). */
	void waitForDetail(FragmentActivity activity) throws InterruptedException {
		waitFor(() -> {
			Fragment root = activity.getSupportFragmentManager().findFragmentById(R.id.rootView);
			// The adapter type tells the detail pager apart from a day pager that a list may hold.
			return findPager(root.getView()) != null && findPager(root.getView()).getAdapter() instanceof ViewPagerStateConverterAdapter;
		});
	}

	/** The next activity the app started, of any class. */
	Intent started() throws InterruptedException {
		// Peeking only waits. getNextStartedActivity then takes the intent off the queue, so a
		// second call returns the next one.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	/** The first pager in the view (the day pager and the detail pager get ids drawn at random). */
	static ViewPager findPager(View view) {
		if (view instanceof ViewPager) {
			return (ViewPager) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ViewPager pager = findPager(((ViewGroup) view).getChildAt(i));
			if (pager != null) {
				return pager;
			}
		}
		return null;
	}
}
