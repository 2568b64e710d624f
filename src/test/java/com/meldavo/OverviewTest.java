/*
 * Exercises the overview screen over the extended sample. The segmented control switches among the
 * session day pager and the booth, speaker, product and password-protected document lists. Each
 * list is checked for its rows, filters, plan toggles and the detail it opens. Most tests start
 * from overview(), which loads the data and turns off the instructions before the activity opens;
 * the document tests also pre-authenticate their segment through openDocuments. Lists fill
 * asynchronously, so checks wait, and started-activity queues are drained before any tap whose
 * launch is checked.
 */
package com.meldavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldavo.database.Booth;
import com.meldavo.database.Document;
import com.meldavo.database.Product;
import com.meldavo.database.Session;
import com.meldavo.fragment.adapter.FragmentArrayAdapter;
import com.meldavo.fragment.adapter.ViewPagerConverterAdapter;
import com.meldavo.dialogs.AuthenticationDialog;
import com.meldavo.fragment.activity.OverviewActivity;
import com.meldavo.fragment.activity.ScheduleActivity;
import com.meldavo.fragment.list.BoothsList;
import com.meldavo.fragment.list.DocumentsList;
import com.meldavo.fragment.list.ProductsList;
import com.meldavo.fragment.list.SessionsAllDaysList;
import com.meldavo.fragment.list.SessionsList;
import com.meldavo.fragment.list.SpeakersList;
import com.meldavo.utils.ImageService;

import java.io.File;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class OverviewTest extends ListsTestBase {

	/**
	 * Returns just the activity, for tests that never recreate it.
	 */
	private OverviewActivity openOverview() throws Exception {
		return overview().get();
	}

	/** Loads the extended sample and opens the Overview tab without its instructions. */
	private ActivityController<OverviewActivity> overview() throws Exception {
		extendSample();
		loadSampleData();
		// Committed before open, so the new activity already sees the flag.
		ConfgeniousPreferences.getSharedPreferences(app).edit().putBoolean("disableInstruction", true).commit();
		return open(OverviewActivity.class, null);
	}

	@Test
	public void segmentsSwitchBetweenTheLists() throws Exception {
		OverviewActivity activity = openOverview();
		List<String> labels = new ArrayList<String>();
		// Reads the first five segment buttons by position; the assertion below fixes their order.
		for (int i = 0; i < 5; i++) {
			View button = ((ViewGroup) activity.findViewById(R.id.segmentedControls)).getChildAt(i);
			labels.add(((TextView) button.findViewById(R.id.segmented_button_text)).getText().toString());
		}
		assertEquals(Arrays.asList("Conference", "Exhibition", "Speakers", "Products", "Documents"), labels);
		assertTrue(shown(activity) instanceof SessionsAllDaysList);

		tapSegment(activity, R.string.segment_exhibition);
		assertTrue(shown(activity) instanceof BoothsList);
		// Segment buttons are found using their label's string resource as the view id.
		assertTrue(activity.findViewById(R.string.segment_exhibition).findViewById(R.id.segmented_button_background).isSelected());
		waitForRows(listOf(shown(activity)), R.id.title, rec(), "ACME Medizintechnik", "[A]ACME Medizintechnik", "[B]Beta Pharma");

		tapSegment(activity, R.string.segment_speakers);
		assertTrue(shown(activity) instanceof SpeakersList);
		// For these lists only the row count is checked, awaited until the adapter reaches it.
		waitFor(() -> listOf(shown(activity)).getAdapter().getCount() == 2);

		tapSegment(activity, R.string.segment_products);
		assertTrue(shown(activity) instanceof ProductsList);
		waitFor(() -> listOf(shown(activity)).getAdapter().getCount() == 4);

		tapSegment(activity, R.string.segment_conference);
		assertTrue(shown(activity) instanceof SessionsAllDaysList);
		assertTrue(!activity.findViewById(R.string.segment_exhibition).findViewById(R.id.segmented_button_background).isSelected());
	}

	@Test
	public void sessionsByDay() throws Exception {
		OverviewActivity activity = openOverview();
		SessionsAllDaysList days = (SessionsAllDaysList) shown(activity);
		ViewPager pager = findPager(days.getView());
		// The pager's adapter is set after the days load, so it is awaited before the cast below.
		waitFor(() -> pager.getAdapter() != null);
		// The pager wraps a FragmentArrayAdapter with one page per day; the sample has two days,
		// 07.05 and 08.05.
		FragmentArrayAdapter pages = (FragmentArrayAdapter) ((ViewPagerConverterAdapter) pager.getAdapter()).getFragmentAdapter();
		assertEquals(2, pages.getCount());
		TextView day = (TextView) days.getView().findViewById(R.id.selected_day);
		assertTrue(day.getText().toString().endsWith("07.05.2013"));
		SessionsList first = (SessionsList) pages.getItem(0);
		waitForRows(listOf(first), R.id.sessionTitle, rec(), "Herzinsuffizienz heute", "[09:00]Eröffnung",
				"[11:00]Herzinsuffizienz heute", "[13:00]Posterbegehung");

		// The day picker moves to the second day.
		day.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Item 1 of the day picker is the second day, and choosing it moves both the pager and the
		// day label.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, pager.getCurrentItem());
		assertTrue(day.getText().toString().endsWith("08.05.2013"));
		waitForRows(listOf((SessionsList) pages.getItem(1)), R.id.sessionTitle, "[14:00]Workshop Echokardiographie");
		// Returns to the first day for the track and plan checks that follow.
		pager.setCurrentItem(0);
		shadowOf(Looper.getMainLooper()).idle();

		// The track filter narrows the day to the track's sessions, and back.
		Spinner tracks = (Spinner) days.getView().findViewById(R.id.trackSelector);
		// Index 0 shows the whole day, as the count of 5 after resetting shows, and index 1
		// narrows the day to one track.
		waitFor(() -> tracks.getAdapter().getCount() == 2);
		tracks.setSelection(1);
		waitForRows(listOf(first), R.id.sessionTitle, rec(), "Herzinsuffizienz heute", "[09:00]Eröffnung",
				"[11:00]Herzinsuffizienz heute");
		tracks.setSelection(0);
		waitFor(() -> listOf(first).getAdapter().getCount() == 5);

		// The plan box keeps the session in the plan.
		ListView list = listOf(first);
		((CheckBox) list.getAdapter().getView(2, null, list).findViewById(R.id.myplanIndicator)).performClick();
		// Row 2 is session se-1. The click writes my_plan=1 at once, while the box's ticked state
		// is awaited after the list binds again.
		assertEquals(1, count(Session.SessionMetaData.CONTENT_URI, "uuid='se-1' and my_plan=1"));
		waitFor(() -> ((CheckBox) list.getAdapter().getView(2, null, list).findViewById(R.id.myplanIndicator)).isChecked());

		// The schedule button opens the schedule of the shown day.
		days.getView().findViewById(R.id.scheduleView).performClick();
		Intent schedule = nextActivity(ScheduleActivity.class);
		// The schedule receives the day label verbatim and a query restricted to that day.
		assertEquals(day.getText().toString(), schedule.getStringExtra("day"));
		assertTrue(schedule.getStringExtra("query").contains("dayString='20130507'"));

		// A tap opens the session's detail pager.
		tapRow(list, 2);
		// Row 2 is the session ticked above, so its uuid is expected.
		assertEquals("se-1", detailShown(activity));
	}

	@Test
	public void exhibitors() throws Exception {
		OverviewActivity activity = openOverview();
		tapSegment(activity, R.string.segment_exhibition);
		BoothsList booths = (BoothsList) shown(activity);
		ListView list = listOf(booths);
		waitForRows(list, R.id.title, rec(), "ACME Medizintechnik", "[A]ACME Medizintechnik", "[B]Beta Pharma");

		// The track filter keeps the booths of the track (Beta Pharma has none), and back.
		Spinner tracks = (Spinner) booths.getView().findViewById(R.id.trackSelector);
		// Waits until the filter container is visible before reading the spinner's default entry,
		// which must be the all-tracks label.
		waitFor(() -> booths.getView().findViewById(R.id.boothFiltersContainer).getVisibility() == View.VISIBLE);
		assertEquals(app.getString(R.string.all_tracks_booth), ((TextView) tracks.getSelectedView().findViewById(android.R.id.text1)).getText());
		tracks.setSelection(1);
		// Index 1 keeps only the booths that carry the track.
		waitForRows(list, R.id.title, rec(), "ACME Medizintechnik", "[A]ACME Medizintechnik");
		tracks.setSelection(0);
		waitForRows(list, R.id.title, rec(), "ACME Medizintechnik", "[A]ACME Medizintechnik", "[B]Beta Pharma");

		// The star keeps the booth in the plan.
		list.getAdapter().getView(3, null, list).findViewById(R.id.myplanIndicator).performClick();
		// Row 3 is the second booth, bo-2.
		assertEquals(1, count(Booth.BoothMetaData.CONTENT_URI, "uuid='bo-2' and my_plan=1"));

		tapRow(list, 3);
		assertEquals("bo-2", detailShown(activity));
	}

	@Test
	public void theExhibitorsIndexLeadsToEachLetter() throws Exception {
		OverviewActivity activity = openOverview();
		// Beta Pharma gets the track, ACME none.
		ContentValues track = new ContentValues();
		// Gives bo-2 track tr-1 and bo-1 an empty track id, so only bo-2 passes the track filter.
		track.put("track_uuid", "tr-1");
		app.getContentResolver().update(Booth.BoothMetaData.CONTENT_URI, track, "uuid='bo-2'", null);
		track.put("track_uuid", "");
		app.getContentResolver().update(Booth.BoothMetaData.CONTENT_URI, track, "uuid='bo-1'", null);
		tapSegment(activity, R.string.segment_exhibition);
		BoothsList booths = (BoothsList) shown(activity);
		ListView list = listOf(booths);
		waitForRows(list, R.id.title, rec(), "ACME Medizintechnik", "[A]ACME Medizintechnik", "[B]Beta Pharma");
		SectionIndexer index = (SectionIndexer) list.getAdapter();
		// Section B maps to list position 3, the position of the B row in the list above.
		assertEquals(3, index.getPositionForSection(Arrays.asList(index.getSections()).indexOf("B")));

		// Filtered to the track, Beta Pharma comes first; back to all, the index starts at A again.
		Spinner tracks = (Spinner) booths.getView().findViewById(R.id.trackSelector);
		waitFor(() -> tracks.getAdapter().getCount() == 2);
		tracks.setSelection(1);
		// Filtered to the track, the B booth is the only row, so B heads the index.
		waitForRows(list, R.id.title, "[B]Beta Pharma");
		tracks.setSelection(0);
		waitForRows(list, R.id.title, rec(), "ACME Medizintechnik", "[A]ACME Medizintechnik", "[B]Beta Pharma");
		// After the filter is cleared the sections are rebuilt, so A is first again instead of the
		// filtered list's B.
		assertEquals("A", index.getSections()[0]);
	}

	@Test
	public void speakersAreTheModeratorsByLastName() throws Exception {
		OverviewActivity activity = openOverview();
		tapSegment(activity, R.string.segment_speakers);
		ListView list = listOf(shown(activity));
		// Rows come sorted by last name, and row 1 is the person pe-1.
		waitForRows(list, R.id.title, "[D]Becker, Jonas Dr.", "[P]Schmidt, Anna Prof. Dr.");
		tapRow(list, 1);
		assertEquals("pe-1", detailShown(activity));
	}

	@Test
	public void productsRecommendedFirst() throws Exception {
		// Keeps the controller so the same activity can be recreated below.
		ActivityController<OverviewActivity> controller = overview();
		OverviewActivity activity = controller.get();
		tapSegment(activity, R.string.segment_products);
		ListView list = listOf(shown(activity));
		waitForRows(list, R.id.title, rec(), "Zytoscan", "[S]Sonoscan 5", "[Z]Zytoscan");
		list.getAdapter().getView(2, null, list).findViewById(R.id.myplanIndicator).performClick();
		assertEquals(1, count(Product.ProductsMetaData.CONTENT_URI, "uuid='pr-1' and my_plan=1"));
		tapRow(list, 2);
		assertEquals("pr-1", detailShown(activity));

		// Turning the device makes the screen and its lists anew.
		activity = controller.recreate().get();
		tapSegment(activity, R.string.segment_products);
		waitForRows(listOf(shown(activity)), R.id.title, rec(), "Zytoscan", "[S]Sonoscan 5", "[Z]Zytoscan");
	}

	/** The Documents segment, past its password, once it lists the sample's document. */
	private ListView openDocuments() throws Exception {
		// Pre-sets the key made of the segment's label plus "authenticated", so the tap skips the
		// password dialog.
		ConfgeniousPreferences.getSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.segment_documents) + "authenticated", true).commit();
		OverviewActivity activity = openOverview();
		tapSegment(activity, R.string.segment_documents);
		ListView list = listOf(shown(activity));
		waitForRows(list, R.id.title, rec(), "Programmheft", "[P]Programmheft");
		return list;
	}

	@Test
	public void documentsDownloadAndOpen() throws Exception {
		ListView list = openDocuments();

		// A tap downloads the document from the stand-in and hands it to a viewer.
		tapDocument(list, 2);
		// The viewer intent must use the view action and the PDF type, and point at a file under
		// /sdcard/documents/<package>.
		Intent view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		File file = new File(view.getData().getPath());
		assertTrue(file.getPath().startsWith("/sdcard/documents/" + app.getPackageName() + "/"));
		// Identical bytes to the served sample file show the download is complete.
		assertTrue(FileUtils.contentEquals(new File(folder, "documents/programm.pdf"), file));

		// Without a viewer the app says so (and offers a reader from the store).
		shadowOf(app).checkActivities(true);
		// With activity checking on, no viewer resolves. Only this store URI gets a resolver, so
		// the app's fallback launch can be observed.
		Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.adobe.reader"));
		ResolveInfo reader = new ResolveInfo();
		reader.activityInfo = new ActivityInfo();
		reader.activityInfo.packageName = "com.android.vending";
		reader.activityInfo.name = "Store";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, reader);
		tapDocument(list, 1);
		assertEquals(app.getString(R.string.compatible_application_not_found), ShadowToast.getTextOfLatestToast());
		assertEquals(store.getData(), started().getData());

		// The long-press menu's e-mail item attaches the file.
		shadowOf(app).checkActivities(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// getChildAt takes an index among the visible rows, so the first visible position is
		// subtracted from 2.
		list.getChildAt(2 - list.getFirstVisiblePosition()).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Item 0 of the long-press menu is the e-mail action.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		Intent mail = started();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The attachment is named after the document title plus .pdf and holds the same bytes as
		// the viewed file.
		File attached = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals("Programmheft.pdf", attached.getName());
		assertTrue(FileUtils.contentEquals(file, attached));
	}

	@Test
	public void aCancelledOrRefusedDownloadOpensNothing() throws Exception {
		ExecutorService tasks = Executors.newCachedThreadPool();
		// A real thread pool runs the download off the main looper, so the cancel can happen while
		// the task is blocked on the server.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		ListView list = openDocuments();
		File documents = new File("/sdcard/documents/" + app.getPackageName());

		// Cancelled while the download waits for the server: nothing is kept.
		try (Socket hold = holdServer()) {
			// Position 2 is the document row, and its download dialog is found by the tag
			// documentDownload.
			list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
			shadowOf(Looper.getMainLooper()).idle();
			((DialogFragment) ((FragmentActivity) list.getContext()).getSupportFragmentManager().findFragmentByTag("documentDownload"))
					.getDialog().cancel();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Shutting down and awaiting lets the cancelled task end before the folder is checked; the
		// wait is capped at 20 seconds.
		tasks.shutdown();
		tasks.awaitTermination(20, TimeUnit.SECONDS);
		// Neither a complete nor a partial file may remain.
		assertTrue(FileUtils.listFiles(documents, null, true).isEmpty());

		// A document the server no longer has is reported, not opened.
		ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
		// Moving the file out of the served documents folder leaves the server without it.
		FileUtils.moveFile(new File(folder, "documents/programm.pdf"), new File(folder, "programm.pdf"));
		while (shadowOf(app).getNextStartedActivity() != null);
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		waitFor(() -> "Error connecting server".equals(ShadowToast.getTextOfLatestToast()));
		// The started-activity queue was drained before the tap, so null means the failed download
		// launched nothing.
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void anImageTwoListsAskForReachesTheLaterOne() throws Exception {
		// Loads the data only; no activity is opened.
		loadSampleData();
		ImageService[] images = new ImageService[1];
		// A one-element array holds the service, because the anonymous class can only write
		// through an effectively final variable.
		app.bindService(new Intent(app, ImageService.class), new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				images[0] = ((ImageService.ServiceBinder) binder).getService();
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Idling delivers onServiceConnected, so images[0] is set before it is used.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> heard = new ArrayList<String>();
		images[0].addImageRequest("/images/booths/bo-1.png", (url, bitmap) -> heard.add("first"));
		images[0].addImageRequest("/images/booths/bo-1.png", (url, bitmap) -> heard.add("later"));
		// Only the second listener for the same URL has to be called; the first one is not
		// awaited.
		waitFor(() -> heard.contains("later"));
	}

	@Test
	public void documentsWithoutRecommendations() throws Exception {
		ListView list = openDocuments();
		ContentValues none = new ContentValues();
		none.put("recommended", 0);
		app.getContentResolver().update(Document.DocumentMetaData.CONTENT_URI, none, null, null);
		// With every recommendation cleared, the P row is the only row left.
		waitForRows(list, R.id.title, "[P]Programmheft");

		// Without the recommendations' header the index, a tap and the long-press menu take the row itself.
		SectionIndexer index = (SectionIndexer) list.getAdapter();
		// With no header rows ahead of it, section P starts at position 0.
		assertEquals(0, index.getPositionForSection(Arrays.asList(index.getSections()).indexOf("P")));
		tapDocument(list, 0);
		File file = new File(started().getData().getPath());
		assertTrue(FileUtils.contentEquals(new File(folder, "documents/programm.pdf"), file));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		list.getChildAt(0).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(FileUtils.contentEquals(file, new File(((Uri) started().getParcelableExtra(Intent.EXTRA_STREAM)).getPath())));
	}

	/**
	 * Drains earlier launches so the peek sees only what this tap starts, then waits for the
	 * download to start something.
	 */
	void tapDocument(ListView list, int position) throws InterruptedException {
		while (shadowOf(app).getNextStartedActivity() != null);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
	}

	@Test
	public void theProtectedSegmentAsksForItsPassword() throws Exception {
		OverviewActivity activity = openOverview();
		tapSegment(activity, R.string.segment_documents);
		// The tap raises the password dialog instead of switching lists.
		AuthenticationDialog dialog = (AuthenticationDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.passwordBox)).setText("wrong");
		dialog.findViewById(R.id.notification_button_verify).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.invalid_password_message),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// A wrong password shows the invalid-password message and leaves the session list in
		// place.
		assertTrue(shown(activity) instanceof SessionsAllDaysList);

		((EditText) dialog.findViewById(R.id.passwordBox)).setText("dgk2013");
		dialog.findViewById(R.id.notification_button_verify).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The correct password closes the dialog and shows the documents list.
		assertTrue(!dialog.isShowing());
		assertTrue(shown(activity) instanceof DocumentsList);

		// Remembered: the next Overview opens the segment without asking.
		Dialog refused = ShadowDialog.getLatestDialog();
		OverviewActivity again = open(OverviewActivity.class, null).get();
		tapSegment(again, R.string.segment_documents);
		assertTrue(shown(again) instanceof DocumentsList);
		assertEquals(refused, ShadowDialog.getLatestDialog());
	}

	@Test
	public void openDesiredViewOpensTheItem() throws Exception {
		OverviewActivity activity = openOverview();
		// Waits for the session pager's adapter before the first broadcast.
		waitFor(() -> findPager(shown(activity).getView()).getAdapter() != null);
		assertEquals("bo-1", desired(activity, "booth", "bo-1", BoothsList.class).getString("uuid"));
		assertEquals("se-2", desired(activity, "session", "se-2", SessionsAllDaysList.class).getString("uuid"));
		desired(activity, "location", "loc-hall", SessionsAllDaysList.class);
		assertEquals("Saal A", ((TextView) activity.findViewById(R.id.location_name)).getText());
		assertEquals("pr-1", desired(activity, "product", "pr-1", ProductsList.class).getString("uuid"));

		while (shadowOf(app).getNextStartedActivity() != null);
		// A document target launches a viewer instead of opening a detail fragment, so only the
		// started intent's path is checked.
		activity.sendBroadcast(new Intent("openDesiredView").putExtra("targetList", "document").putExtra("uuid", "doc-2"));
		assertTrue(started().getData().getPath().endsWith("abstract-se-3.pdf.pdf"));
	}

	/** Sends what the main screen sends and returns the saved state of the detail it opened. */
	Bundle desired(OverviewActivity activity, String target, String uuid, Class<?> list) throws InterruptedException {
		// The broadcast is handled on the main looper, so it is idled before the checks.
		activity.sendBroadcast(new Intent("openDesiredView").putExtra("targetList", target).putExtra("uuid", uuid));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.isInstance(shown(activity)));
		Fragment detail = activity.getSupportFragmentManager().findFragmentById(R.id.rootView);
		// The detail's class name must begin with the target capitalized: booth must give a name
		// starting with Booth.
		assertTrue(detail.getClass().getSimpleName().startsWith(target.substring(0, 1).toUpperCase() + target.substring(1)));
		Bundle state = new Bundle();
		// The saved state exposes the detail's uuid without reaching into its fields.
		detail.onSaveInstanceState(state);
		return state;
	}
}
