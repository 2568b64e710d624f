/*
 * Adds extra rows to the More tab's served data and checks what each row opens. openMoreTab
 * rewrites events.xml, loads the data, opens the screen and keeps its controller and activity in
 * two fields that tap, back and the tests then use, so it must run first in every test. tap finds
 * a row by its MoreTab title, clicks it and returns the fragment then in rootView. assertOpened
 * checks the detail pager a link opened and pops back to the list. The tests cover row order and
 * icons, in-app screens, a document download that spans a screen rotation, and intents that leave
 * the app.
 */
package com.meldavo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.meldavo.database.MoreTab;
import com.meldavo.fragment.activity.MoreTabActivity;
import com.meldavo.fragment.adapter.BoothDetailCursorAdapter;
import com.meldavo.fragment.adapter.MultiCursorAdapter;
import com.meldavo.fragment.adapter.PersonDetailCursorAdapter;
import com.meldavo.fragment.adapter.ProductDetailCursorAdapter;
import com.meldavo.fragment.adapter.SessionDetailCursorAdapter;
import com.meldavo.fragment.adapter.ViewPagerStateConverterAdapter;
import com.meldavo.fragment.detail.EventInformation;
import com.meldavo.fragment.detail.MapDetail;
import com.meldavo.fragment.detail.SimpleDetail;
import com.meldavo.utils.DeviceUuidFactory;
import com.meldavo.utils.Utils;

import java.io.File;
import java.math.BigInteger;
import java.net.Socket;
import java.security.MessageDigest;
import java.time.Duration;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The More tab with the sample's item and one item of each kind added to the served data. */
public class MoreTabTest extends AppTest {

	/**
	 * Set by openMoreTab; recreate() on it rotates the screen during the document download.
	 */
	private ActivityController<MoreTabActivity> screen;
	/**
	 * The activity tap and back search; after screen.recreate() it may no longer be the one
	 * showing.
	 */
	private MoreTabActivity activity;

	/**
	 * Builds one more_tab_item element whose uuid is "mt-" plus the order, with icon always web
	 * and event ev-1; `more` is inserted after the value and before the order, e.g. item(8,
	 * "Hotline", "phone", "+4930123456", "") gives uuid mt-8 and order 8 with no extra fields.
	 */
	private static String item(int order, String title, String type, String value, String more) {
		return "<more_tab_item><uuid>mt-" + order + "</uuid><title>" + title + "</title><type>" + type + "</type>"
				+ "<icon>web</icon><value>" + value + "</value>" + more + "<order>" + order + "</order><event>ev-1</event></more_tab_item>";
	}

	private ListView openMoreTab() throws Exception {
		File events = new File(folder, "events.xml");
		// The eleven new items, orders 2 to 12, are inserted before the closing more_tab tag, so
		// they join the rows already in the data; String.replace changes every occurrence of that
		// tag.
		FileUtils.writeStringToFile(events, FileUtils.readFileToString(events, UTF_8).replace("</more_tab>",
				item(2, "Sonoscan", "link", "meglink://products/pr-1", "")
						+ item(3, "Eröffnung", "link", "meglink://session/se-1", "")
						+ item(4, "ACME", "link", "meglink://booth/bo-1", "")
						+ item(5, "Programmheft", "link", "meglink://document/doc-1", "")
						+ item(6, "Prof. Schmidt", "link", "meglink://person/pe-1", "")
						+ item(7, "Website", "link", "http://www.example.org/", "")
						+ item(8, "Hotline", "phone", "+4930123456", "")
						+ item(9, "Hallenplan", "image", "/maps/halle1.png", "")
						+ item(10, "Parken", "detail", "/images/more/anreise.png",
								"<phone>+49 30 1</phone><email>park@example.org</email><website>http://park.example.org</website>")
						+ item(11, "myTaxi", "link", "http://webapp.mytaxi.net/", "")
						+ item(12, "Festabend", "link", "meglink://session/se-9", "") + "</more_tab>"), UTF_8);
		loadSampleData();
		screen = open(MoreTabActivity.class, null);
		activity = screen.get();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// The adapter is set once the items have been read; settling afterwards lays out the rows
		// that the icon check reads with getChildAt.
		waitFor(() -> list.getAdapter() != null);
		settle();
		return list;
	}

	/**
	 * Runs main-looper tasks due within the next 50 ms of the emulated clock, enough for fragment
	 * transactions and posted updates.
	 */
	private void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Taps the row with this title and returns the fragment that then shows. */
	private Fragment tap(String title) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Matches on the bound MoreTab item rather than on a row view, so rows that are not laid
		// out are found too; a missing title fails with an AssertionError.
		for (int i = 0; i < list.getCount(); i++) {
			if (title.equals(((MoreTab) list.getItemAtPosition(i)).getTitle())) {
				// The row view is passed as null; only the position selects the item.
				list.performItemClick(null, i, 0);
				settle();
				return activity.getSupportFragmentManager().findFragmentById(R.id.rootView);
			}
		}
		throw new AssertionError("no row " + title);
	}

	private void back() {
		// popBackStackImmediate runs at once; settle then lets the list screen handle what is
		// posted afterwards.
		activity.getSupportFragmentManager().popBackStackImmediate();
		settle();
	}

	/** The detail pager that a meglink opened: its adapter's class and the one row it shows. */
	private void assertOpened(Fragment shown, Class<?> adapterClass, String uuid) throws Exception {
		// The pager is the first child of the fragment's root view.
		ViewPager pager = (ViewPager) ((ViewGroup) shown.getView()).getChildAt(0);
		waitFor(() -> pager.getAdapter() != null);
		// The shown adapter wraps the cursor adapter; unwrapping it lets the test check its class,
		// that it holds one row, and that row's uuid column.
		MultiCursorAdapter details = (MultiCursorAdapter) ((ViewPagerStateConverterAdapter) pager.getAdapter()).getFragmentAdapter();
		assertEquals(adapterClass, details.getClass());
		assertEquals(1, details.getCount());
		assertEquals(uuid, details.getCursor(0).getString(details.getCursor(0).getColumnIndex("uuid")));
		// Returns to the list so the next tap finds its row.
		back();
	}

	private String md5(String text) throws Exception {
		// BigInteger with sign 1 reads the digest as positive and drops leading zero bytes; %032x
		// pads back to 32 hex digits, so a digest starting 00 1f still gives a string starting
		// "001f".
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
	}

	@Test
	public void theRowsComeInOrderWithIconsAndOpenTheirScreens() throws Exception {
		ListView list = openMoreTab();
		String[] titles = { "Information", "Welcome video", "Anreise", "Sonoscan", "Eröffnung", "ACME", "Programmheft",
				"Prof. Schmidt", "Website", "Hotline", "Hallenplan", "Parken", "myTaxi", "Festabend" };
		// Fourteen rows: the first three are those already in the data, followed by the eleven
		// added items in their order values.
		assertEquals(titles.length, list.getCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((MoreTab) list.getItemAtPosition(i)).getTitle());
		}
		// Only the first four rows' icons are checked; the fourth, Sonoscan, is an added item with
		// the web icon.
		int[] icons = { R.drawable.icon_information, R.drawable.icon_greeting, R.drawable.icon_directions, R.drawable.icon_web };
		for (int i = 0; i < icons.length; i++) {
			ImageView icon = (ImageView) list.getChildAt(i).findViewById(R.id.icon);
			assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}

		assertTrue(tap("Information") instanceof EventInformation);
		back();
		assertOpened(tap("Sonoscan"), ProductDetailCursorAdapter.class, "pr-1");
		assertOpened(tap("Eröffnung"), SessionDetailCursorAdapter.class, "se-1");
		assertOpened(tap("ACME"), BoothDetailCursorAdapter.class, "bo-1");
		assertOpened(tap("Prof. Schmidt"), PersonDetailCursorAdapter.class, "pe-1");
		// A link to a session the data does not hold opens no page, and no spinner stays over the empty pager.
		ViewPager none = (ViewPager) ((ViewGroup) tap("Festabend").getView()).getChildAt(0);
		waitFor(() -> none.getAdapter() != null);
		// The link's target is missing from the data, so the pager has an adapter with no pages.
		assertEquals(0, none.getAdapter().getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.rootView).findViewById(R.id.progressBar).getVisibility());
		back();

		// The document was loaded with the data, so its link opens the stored file.
		tap("Programmheft");
		// The document row starts an outside viewer instead of showing a fragment.
		Intent document = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, document.getAction());
		assertTrue(new File(document.getData().getPath()).exists());

		// An image item shows the image alone; a detail item without description the image with its contact bar.
		MapDetail image = (MapDetail) tap("Hallenplan");
		waitFor(() -> ((ImageView) image.getView().findViewById(R.id.imageView)).getDrawable() != null);
		// The contact bar is hidden for an image item.
		assertEquals(View.GONE, image.getView().findViewById(R.id.contactHolder).getVisibility());
		back();
		MapDetail parking = (MapDetail) tap("Parken");
		waitFor(() -> ((ImageView) parking.getView().findViewById(R.id.imageView)).getDrawable() != null);
		LinearLayout contacts = (LinearLayout) parking.getView().findViewById(R.id.contactHolder);
		assertEquals(View.VISIBLE, contacts.getVisibility());
		// One child each for the phone, email and website fields given to the Parken item.
		assertEquals(3, contacts.getChildCount());
		back();

		// A detail item with a description shows it as a page.
		SimpleDetail detail = (SimpleDetail) tap("Anreise");
		String page = shadowOf((WebView) detail.getView().findViewById(R.id.info_description)).getLastLoadedUrl();
		assertEquals("<p>Mit der U-Bahn</p>", FileUtils.readFileToString(new File(page.substring("file://".length())), UTF_8));
	}

	@Test
	public void aDocumentLinkOpensWhenTheScreenTurnsDuringItsDownload() throws Exception {
		openMoreTab();
		while (shadowOf(app).getNextStartedActivity() != null);
		// The row is tapped and the screen recreated while holdServer's socket is open; the socket
		// is closed when the block ends.
		try (Socket hold = holdServer()) {
			tap("Programmheft");
			screen.recreate();
		}
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent document = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, document.getAction());
		// The opened file must match the served document byte for byte, so the download finished
		// after the rotation.
		assertTrue(FileUtils.contentEquals(new File(folder, "documents/programm.pdf"), new File(document.getData().getPath())));
	}

	@Test
	public void linksPhoneAndTaxiLeaveTheApp() throws Exception {
		openMoreTab();
		tap("Website");
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.example.org/", browser.getDataString());

		tap("Hotline");
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel://+4930123456", dial.getDataString());

		// The taxi link signs in with the MD5 of this device's id and a password derived from it.
		tap("myTaxi");
		String username = md5(DeviceUuidFactory.getDeviceUuid(app));
		// The password is the MD5 of the username followed by the salt text; the signature is
		// Utils.SHA1 over username, password, partner reference and auth key, joined in that
		// order.
		String password = md5(username + "YOUR_PASSWORD_SALT");
		String signature = Utils.SHA1(username + password + "YOUR_PARTNER_REF" + "YOUR_AUTH_KEY");
		assertEquals("http://webapp.mytaxi.net/mobile/username=" + username + "/password=" + password
				+ "/ref=YOUR_PARTNER_REF/signature=" + signature + "/frame=yes",
				shadowOf(app).getNextStartedActivity().getDataString());
	}
}
