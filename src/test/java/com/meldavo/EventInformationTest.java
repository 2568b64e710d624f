/*
 * Robolectric tests of the event information screen, pushed straight onto the overview activity's
 * back stack. The first test walks the whole screen: the title and its width, the image, the
 * description page, the contact lists, the add-contact intent from the action grid and the
 * documents list. The second rewrites this test's events file so the event's image path points
 * elsewhere, then checks that the screen still comes up.
 */
package com.meldavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.meldavo.fragment.BaseFragment;
import com.meldavo.fragment.activity.OverviewActivity;
import com.meldavo.fragment.detail.EventInformation;
import com.meldavo.fragment.list.DocumentsList;
import com.meldavo.fragment.widget.ContactDetailsList;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class EventInformationTest extends DetailTest {

	@Test
	public void showsTheSelectedEvent() throws Exception {
		OverviewActivity activity = start();
		// as the more tab's information item opens it
		BaseFragment.pushFragmentToBackStack(activity.getSupportFragmentManager(), new EventInformation());
		EventInformation info = top(activity, EventInformation.class);

		assertEquals("Jahrestagung 2013", text(info, R.id.event_title));
		// The screen spans the width of rootView, less the layout's 8dp padding on either side.
		int padding = Math.round(16 * activity.getResources().getDisplayMetrics().density);
		// With a density of 2, for example, the 16dp of padding rounds to 32 pixels, so a
		// 720-pixel rootView must give a 688-pixel title.
		assertEquals(activity.findViewById(R.id.rootView).getWidth() - padding, info.getView().findViewById(R.id.event_title).getWidth());
		assertTrue(((ImageView) info.getView().findViewById(R.id.info_image)).getDrawable() != null);
		String page = shadowOf((WebView) info.getView().findViewById(R.id.info_description)).getLastLoadedUrl();
		assertEquals("<p>Willkommen zur Jahrestagung</p>", FileUtils.readFileToString(new File(page.substring(7)), StandardCharsets.UTF_8));
		ContactDetailsList contact = (ContactDetailsList) info.getView().findViewById(R.id.contactContainer);
		assertEquals("Address Messeplatz 1, Berlin, 10115, Deutschland", row((ListView) contact.getChildAt(0), 1, R.id.key, R.id.value));
		assertEquals("Phone (Work) +49 30 123456", row((ListView) contact.getChildAt(1), 1, R.id.key, R.id.value));

		// Tapping the large contact action starts an insert-or-edit intent whose name and postal
		// extras carry the event's title and address.
		tap((GridView) info.getView().findViewById(R.id.actionGrid), R.string.action_bubble_contact_large);
		Intent add = started(Intent.ACTION_INSERT_OR_EDIT);
		assertEquals("Jahrestagung 2013", add.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("Messeplatz 1, Berlin, 10115, Deutschland", add.getStringExtra(ContactsContract.Intents.Insert.POSTAL));

		// Two documents open a list of both.
		assertEquals("Documents (2)", text(info, R.id.documents_button));
		click(info, R.id.documents_button);
		DocumentsList documents = top(activity, DocumentsList.class);
		// The list fills after the push, so the test waits for one known row before it checks the
		// other row and the count.
		waitFor(() -> rowOf(documents.getView(), R.id.title, "Abstract Herzinsuffizienz") != null);
		assertTrue(rowOf(documents.getView(), R.id.title, "Programmheft") != null);
		assertEquals(2, ((ListView) documents.getView().findViewById(android.R.id.list)).getAdapter().getCount());
	}

	@Test
	public void anImageTheServerLacksStillShowsTheScreen() throws Exception {
		File events = new File(folder, "events.xml");
		// Rewrites this test's copy of events.xml before start, so that the image reference names
		// a path other than the sample's logo.
		FileUtils.writeStringToFile(events, FileUtils.readFileToString(events, StandardCharsets.UTF_8)
				.replace("<image>/images/event/logo.png</image>", "<image>/logo.png</image>"), StandardCharsets.UTF_8);
		OverviewActivity activity = start();
		BaseFragment.pushFragmentToBackStack(activity.getSupportFragmentManager(), new EventInformation());
		EventInformation info = top(activity, EventInformation.class);
		assertEquals("Jahrestagung 2013", text(info, R.id.event_title));
	}
}
