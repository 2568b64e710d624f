package com.meldavo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.meldavo.database.Document;
import com.meldavo.fragment.activity.SearchActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SearchTest extends ListsTestBase {

	private SearchActivity activity;
	private ExpandableListView results;

	private void search(String word) {
		// Looked up on each search because the test reopens the activity between searches.
		results = (ExpandableListView) activity.findViewById(android.R.id.list);
		((EditText) activity.findViewById(R.id.searchEditBox)).setText(word);
		activity.findViewById(R.id.searchButton).performClick();
	}

	/** The result groups as shown, e.g. "Speakers (1)". */
	private List<String> groups() {
		List<String> groups = new ArrayList<String>();
		ExpandableListAdapter adapter = results.getExpandableListAdapter();
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			// Group views are built straight from the adapter, so their text can be read without a
			// layout pass.
			groups.add(((TextView) adapter.getGroupView(i, true, null, results).findViewById(android.R.id.text1)).getText().toString());
		}
		return groups;
	}

	private void tapChild(int group, int child) throws InterruptedException {
		// performItemClick takes the flat position, which counts the rows of expanded groups, not
		// the child index.
		int position = results.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		results.performItemClick(results.getExpandableListAdapter().getChildView(group, child, false, null, results), position, position);
		waitForDetail(activity);
	}

	@Test
	public void aWordFindsItsItemsInTitlesAndDescriptions() throws Exception {
		extendSample();
		loadSampleData();
		ContentValues description = new ContentValues();
		description.put("description", "Herztage");
		app.getContentResolver().update(Document.DocumentMetaData.CONTENT_URI, description, "uuid=?", new String[] { "doc-1" });
		// The Documents segment is password-protected: while it is locked, not even a description finds its items.
		activity = open(SearchActivity.class, null).get();
		search("Herz");
		// While Documents is locked there is no extra group to wait for, so the test gives the
		// loaders a fixed 1.5 s.
		long searched = System.currentTimeMillis() + 1500;
		waitFor(() -> System.currentTimeMillis() > searched);
		assertEquals(Arrays.asList("Speakers (1)", "Conference (2)", "Exhibition (1)"), groups());
		// Once it is unlocked, its items are searched.
		ConfgeniousPreferences.getSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.segment_documents) + "authenticated", true).commit();
		// Reopened after the flag is set, so the new screen searches Documents too.
		activity = open(SearchActivity.class, null).get();

		// A word with a quote finds nothing, and the empty text says so.
		search("O'Neil");
		TextView empty = (TextView) activity.findViewById(android.R.id.empty);
		// The empty text is set by posted work, so the looper is idled inside each poll.
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return app.getString(R.string.empty_search_text).equals(empty.getText().toString()) && groups().isEmpty();
		});
		assertEquals(View.VISIBLE, empty.getVisibility());

		// Beta Pharma and Dr. Becker match only in their descriptions; a sub-session is found too.
		search("Herz");
		List<String> expected = Arrays.asList("Speakers (1)", "Conference (2)", "Exhibition (1)", "Documents (1)");
		// Group 3 is Documents; it must also be expanded before its children are read.
		waitFor(() -> groups().equals(expected) && results.isGroupExpanded(3));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("Herzecho am Fall", ((TextView) results.getExpandableListAdapter().getChildView(1, 0, false, null, results)
				.findViewById(R.id.sessionTitle)).getText());
		assertEquals("Beta Pharma", ((TextView) results.getExpandableListAdapter().getChildView(2, 0, false, null, results)
				.findViewById(R.id.title)).getText());

		// A sub-session opens its parent.
		tapChild(1, 0);
		assertEquals("se-1", detailShown(activity));

		// Products are found by their titles too, and a tap opens the product.
		activity = open(SearchActivity.class, null).get();
		search("Zyto");
		// The search goes through the segments one loader after the other; the last has to finish before a tap.
		long loaded = System.currentTimeMillis() + 1500;
		// The wall-time floor keeps the tap from landing while a later segment's loader may still
		// replace the list.
		waitFor(() -> groups().equals(Arrays.asList("Products (1)")) && System.currentTimeMillis() > loaded);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		results.expandGroup(0);
		tapChild(0, 0);
		assertEquals("pr-2", detailShown(activity));
	}
}
