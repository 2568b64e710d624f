/*
 * Exercises the My Event screen with the list helpers inherited from ListsTestBase. Each test
 * loads the data, opens MyEventActivity, and taps one of its rows by the text in the row's key
 * view. plan() marks a row in any content table as planned by setting my_plan to 1, and the open
 * lists are expected to show the change without reopening. The tests cover the plan and notes
 * lists with their segments, the social network link, and the web page that gets the device's
 * tokens as headers and the planned session ids through a script call and a background post.
 */
package com.meldavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavo.database.Booth;
import com.meldavo.database.Document;
import com.meldavo.database.Product;
import com.meldavo.database.Session;
import com.meldavo.fragment.activity.MyEventActivity;
import com.meldavo.fragment.activity.NotesEditorActivity;
import com.meldavo.fragment.adapter.FragmentArrayAdapter;
import com.meldavo.fragment.adapter.ViewPagerConverterAdapter;
import com.meldavo.fragment.list.SessionsAllDaysList;
import com.meldavo.utils.DeviceUuidFactory;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

/**
 * The shown fragment, pagers, lists and waiting for rows come from ListsTestBase.
 */
public class MyEventTest extends ListsTestBase {

	private MyEventActivity openMyEvent() throws Exception {
		loadSampleData();
		return open(MyEventActivity.class, null).get();
	}

	/** Taps a row of the My Event list, by its title. */
	private void tap(MyEventActivity activity, String title) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			// Each row is built fresh through the adapter, so rows off screen are checked too;
			// rows with no key view, such as headers, are skipped.
			View row = list.getAdapter().getView(i, null, list);
			TextView key = (TextView) row.findViewById(R.id.key);
			if (key != null && key.getText().toString().equals(title)) {
				// The position is passed as the id as well.
				list.performItemClick(row, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError(title + " not listed");
	}

	/** The list of the first day that the plan's or notes' Conference segment shows. */
	private ListView firstDay(MyEventActivity activity) throws InterruptedException {
		// Both the plan and the notes open the sessions screen with one pager page per day.
		SessionsAllDaysList days = (SessionsAllDaysList) shown(activity);
		waitFor(() -> findPager(days.getView()).getAdapter() != null);
		// Unwraps the pager's adapter to reach page 0's fragment, whose list shows the first day.
		FragmentArrayAdapter pages = (FragmentArrayAdapter) ((ViewPagerConverterAdapter) findPager(days.getView()).getAdapter()).getFragmentAdapter();
		return listOf(pages.getItem(0));
	}

	private void plan(android.net.Uri table, String uuid) {
		ContentValues plan = new ContentValues();
		plan.put("my_plan", 1);
		// Only rows whose uuid matches are updated; an unknown uuid changes nothing and raises no
		// error.
		app.getContentResolver().update(table, plan, "uuid=?", new String[] { uuid });
	}

	@Test
	public void myPlanShowsWhatThePlanBoxesLeft() throws Exception {
		MyEventActivity activity = openMyEvent();
		tap(activity, app.getString(R.string.my_plan));
		ListView day = firstDay(activity);
		View empty = ((View) day.getParent()).findViewById(android.R.id.empty);
		// Before anything is planned, the first day shows its empty view with the plan text and an
		// image.
		waitFor(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals(app.getString(R.string.empty_myPlan_text), ((TextView) empty.findViewById(R.id.emptyText)).getText());
		assertTrue(((ImageView) empty.findViewById(R.id.emptyImage)).getDrawable() != null);

		plan(Session.SessionMetaData.CONTENT_URI, "se-1");
		plan(Booth.BoothMetaData.CONTENT_URI, "bo-1");
		plan(Document.DocumentMetaData.CONTENT_URI, "doc-2");
		plan(Product.ProductsMetaData.CONTENT_URI, "pr-1");
		// Four items in four tables are planned; each segment then shows only the one planned item
		// of its kind, doc-2 being the planned document.
		waitForRows(day, R.id.sessionTitle, "[09:00]Eröffnung");
		tapSegment(activity, R.string.segment_exhibition);
		waitForRows(listOf(shown(activity)), R.id.title, "[A]ACME Medizintechnik");
		tapSegment(activity, R.string.segment_documents);
		waitForRows(listOf(shown(activity)), R.id.title, "[A]Abstract Herzinsuffizienz");
		tapSegment(activity, R.string.segment_products);
		waitForRows(listOf(shown(activity)), R.id.title, "[S]Sonoscan 5");
	}

	@Test
	public void myNotesShowTheNotes() throws Exception {
		MyEventActivity activity = openMyEvent();
		// The notes preferences are keyed by uuid; commit writes them before the screen is opened,
		// so the lists read them.
		ConfgeniousPreferences.getNotesData(app).edit().putString("se-1", "Früh kommen").putString("bo-1", "Stand besuchen").commit();
		tap(activity, app.getString(R.string.notes));
		ListView day = firstDay(activity);
		waitForRows(day, R.id.sessionTitle, "[09:00]Eröffnung");
		// A row's note view shows the note label, a colon, then the text.
		assertEquals(app.getString(R.string.note) + ": Früh kommen", note(day, 0));
		tapSegment(activity, R.string.segment_exhibition);
		ListView booths = listOf(shown(activity));
		waitForRows(booths, R.id.title, "[A]ACME Medizintechnik");
		assertEquals(app.getString(R.string.note) + ": Stand besuchen", note(booths, 0));

		// A note saved in the editor appears in the open list.
		tapSegment(activity, R.string.segment_products);
		ListView products = listOf(shown(activity));
		View empty = ((View) products.getParent()).findViewById(android.R.id.empty);
		waitFor(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals(app.getString(R.string.empty_note_text), ((TextView) empty.findViewById(R.id.emptyText)).getText());
		// The editor is given the product's name, uuid and table URI, which the saved note is
		// filed under.
		NotesEditorActivity editor = open(NotesEditorActivity.class, new Intent(app, NotesEditorActivity.class)
				.putExtra(Intent.EXTRA_SUBJECT, "Sonoscan 5").putExtra(Intent.EXTRA_UID, "pr-1")
				.putExtra(NotesEditorActivity.ENTITY_URI_AS_STRING, Product.ProductsMetaData.CONTENT_URI.toString())).get();
		((TextView) editor.findViewById(R.id.note)).setText("Preis erfragen");
		editor.findViewById(R.id.saveButton).performClick();
		// Saving must update the products list that is already open, which was empty before.
		waitForRows(products, R.id.title, "[S]Sonoscan 5");
		assertEquals(app.getString(R.string.note) + ": Preis erfragen", note(products, 0));
	}

	private static String note(ListView list, int position) {
		// Builds the row view anew for the position and reads its note text.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.note)).getText().toString();
	}

	@Test
	public void socialNetworksOpenTheirLinks() throws Exception {
		MyEventActivity activity = openMyEvent();
		tap(activity, "Twitter");
		Intent link = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		// The row opens its link with ACTION_VIEW instead of a screen inside the app.
		assertEquals(Uri.parse("http://twitter.com/example"), link.getData());
	}

	@Test
	public void serokiLoadsItsPageAndSendsThePlan() throws Exception {
		MyEventActivity activity = openMyEvent();
		plan(Session.SessionMetaData.CONTENT_URI, "se-1");
		plan(Session.SessionMetaData.CONTENT_URI, "se-3");
		// The plan is sent in the background; here it runs only after the user has left the page.
		List<Runnable> background = new ArrayList<Runnable>();
		// Background work is queued in the list instead of being run, so the post happens only
		// when the test runs it.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		tap(activity, app.getString(R.string.seroki));
		WebView page = (WebView) activity.findViewById(R.id.webView);
		ShadowWebView web = shadowOf(page);
		assertEquals(app.getString(R.string.configSerokiMainPageUrl), web.getLastLoadedUrl());
		Map<String, String> headers = web.getLastAdditionalHttpHeaders();
		String device = DeviceUuidFactory.getDeviceUuid(activity);
		// The push token falls back to the device id when no deviceApid is stored.
		String apid = ConfgeniousPreferences.getSharedPreferences(app).getString("deviceApid", device);
		assertEquals(device, headers.get("X-MEG-Device-Token"));
		assertEquals(apid, headers.get("X-MEG-Push-Token"));

		// The loaded page gets the plan through its script, every id a string.
		web.getWebViewClient().onPageFinished(page, web.getLastLoadedUrl());
		// The arguments are the device id, the push token, a number, and the planned session ids
		// as quoted strings in table order.
		assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().matches("javascript:postMyPlanUuids\\('" + device + "','" + apid
				+ "',[0-9.E]+,\\['se-1','se-3'\\]\\)"));

		activity.getSupportFragmentManager().popBackStackImmediate();
		// Leaving the page and idling for a second come first; only then are the queued background
		// tasks run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		background.forEach(Runnable::run);
		File stored = new File(folder, "seroki.txt");
		waitFor(() -> stored.exists());
		// The stored line is the device id, a tab, the planned ids joined by commas, and a
		// newline.
		assertEquals(device + "\tse-1,se-3\n", FileUtils.readFileToString(stored, "UTF-8"));
	}
}
