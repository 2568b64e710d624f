/*
 * Checks the person and product detail pages built from the sample, which each test first extends
 * with addToSample before start() opens the overview. The person test opens a moderator through
 * the speakers list's own query. It checks the name, image, description and contact rows, then the
 * action-grid intents, then the related sessions list, including how recycled rows reset their day
 * header and track label. The product test checks the facts list, the grid actions, the enlarged
 * image and the booth link, then a product that has no booth.
 */
package com.meldavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.meldavo.activity.ConfGeniousMainActivity;
import com.meldavo.database.Person;
import com.meldavo.database.Product;
import com.meldavo.fragment.activity.NotesEditorActivity;
import com.meldavo.fragment.activity.OverviewActivity;
import com.meldavo.fragment.detail.BoothDetail;
import com.meldavo.fragment.detail.MapDetail;
import com.meldavo.fragment.detail.PersonDetail;
import com.meldavo.fragment.detail.ProductDetail;
import com.meldavo.fragment.detail.SessionDetail;
import com.meldavo.fragment.list.ProductsList;
import com.meldavo.fragment.list.SpeakersList;
import com.meldavo.fragment.widget.ContactDetailsList;
import com.meldavo.widget.TextRotated;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class PersonProductDetailTest extends DetailTest {

	@Test
	public void personDetail() throws Exception {
		// Inserts a survey link after pe-1's uuid element, which the survey button checked below
		// opens.
		addToSample("<uuid>pe-1</uuid>", "<survey_link>http://www.example.org/referentin</survey_link>");
		// a later session of the same day without a track, chaired by her too
		addToSample("<sessions>\n", "<session><uuid>se-7</uuid><title>Fallvorstellung</title><start_time>2013-05-07T12:00:00+02:00</start_time>"
				+ "<end_time>2013-05-07T12:30:00+02:00</end_time><moderators><moderator><person>pe-1</person></moderator></moderators></session>");
		OverviewActivity activity = start();
		// as the speakers list opens it: the moderators by last name, Schmidt after Becker
		SpeakersList.pushNewPersonDetailList(activity, activity.managedQuery(Person.PersonMetaData.CONTENT_URI, null,
				null, null, "upper(last_name) ASC, upper(first_name) ASC "), 1);
		// Index 1 in the last-name order is pe-1.
		PersonDetail person = page(activity, PersonDetail.class);

		assertEquals("Prof. Dr. Anna Schmidt", text(person, R.id.person_name));
		assertEquals("Chefärztin", text(person, R.id.person_type));
		assertTrue(((ImageView) person.getView().findViewById(R.id.person_image)).getDrawable() != null);
		String page = shadowOf((WebView) person.getView().findViewById(R.id.person_description)).getLastLoadedUrl();
		assertEquals("<p>Lebenslauf</p>", FileUtils.readFileToString(new File(page.substring(7)), StandardCharsets.UTF_8));
		assertEquals("Document: Programmheft", text(person, R.id.person_documents_button));
		ListView contact = (ListView) ((ContactDetailsList) person.getView().findViewById(R.id.contactContainer)).getChildAt(0);
		// Row 1 of the contact list is the work e-mail, shown as key and value.
		assertEquals("Email (Work) a.schmidt@example.org", row(contact, 1, R.id.key, R.id.value));
		tapAt(contact, 1);
		// Tapping the e-mail row starts a send intent addressed to it.
		assertEquals("a.schmidt@example.org", started(Intent.ACTION_SEND).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		click(person, R.id.session_surveylink_button);
		assertEquals("http://www.example.org/referentin", started(Intent.ACTION_VIEW).getDataString());

		GridView actions = (GridView) person.getView().findViewById(R.id.actionGrid);
		tap(actions, R.string.action_bubble_contact_large);
		// The contact action puts the name and e-mail into an insert-or-edit intent.
		Intent add = started(Intent.ACTION_INSERT_OR_EDIT);
		assertEquals("Prof. Dr. Anna Schmidt", add.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("a.schmidt@example.org", add.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
		tap(actions, R.string.action_bubble_note_large);
		Intent note = nextActivity(NotesEditorActivity.class);
		assertEquals("pe-1", note.getStringExtra(Intent.EXTRA_UID));
		assertEquals("JT13 Note: Prof. Dr. Anna Schmidt", note.getStringExtra(Intent.EXTRA_SUBJECT));

		ListView sessions = list(person, R.id.relatedSessions);
		assertEquals("Eröffnung", row(sessions, 1, R.id.sessionTitle));
		// With the list scrolled to the later session, its plan box is ticked and the list binds that
		// row first, yet the day's header stays on the day's first session. That row, recycled for the
		// later session, drops the track's short title.
		View later = sessions.getAdapter().getView(2, null, sessions);
		// Ticks the plan box on a view bound for position 2, the later trackless session.
		later.findViewById(R.id.myplanIndicator).performClick();
		// Binding that view again for position 2 hides the day header, which belongs to position
		// 1.
		assertEquals(View.GONE, sessions.getAdapter().getView(2, later, sessions).findViewById(R.id.list_category_item).getVisibility());
		View first = sessions.getAdapter().getView(1, null, sessions);
		assertEquals(View.VISIBLE, first.findViewById(R.id.list_category_item).getVisibility());
		// The track label is read by reflection from TextRotated's private text field.
		Field track = TextRotated.class.getDeclaredField("text");
		track.setAccessible(true);
		// Row 1's session has a track, so its short title is set.
		assertEquals("KAR", track.get(first.findViewById(R.id.trackColor)));
		// Reusing row 1's view for the trackless session clears the label back to null.
		assertEquals(null, track.get(sessions.getAdapter().getView(2, first, sessions).findViewById(R.id.trackColor)));
		tapAt(sessions, 1);
		assertEquals("Eröffnung", text(page(activity, SessionDetail.class), R.id.session_title));
	}

	@Test
	public void productDetail() throws Exception {
		// A third product with no booth, opened at the end.
		addToSample("<products>\n", "<product><uuid>pr-3</uuid><title>Zubehör</title><event>ev-1</event></product>");
		OverviewActivity activity = start();
		// A null selection lists all products, and position 0 is pr-1, as the plan check below
		// confirms.
		ProductsList.pushNewListFragment(activity, null, 0);
		ProductDetail product = page(activity, ProductDetail.class);

		assertEquals("Sonoscan 5", text(product, R.id.booth_name));
		ListView facts = (ListView) product.getView().findViewById(R.id.booth_details_layout);
		assertEquals("Area Halle 1", row(facts, 0, R.id.key, R.id.value));
		assertEquals("Booth Saal A", row(facts, 1, R.id.key, R.id.value));
		// The product has no documents, so the documents button is hidden.
		assertEquals(View.GONE, product.getView().findViewById(R.id.booth_documents_button).getVisibility());

		GridView actions = (GridView) product.getView().findViewById(R.id.actionGrid);
		tap(actions, R.string.action_bubble_myplan_large);
		assertEquals(1, count(Product.ProductsMetaData.CONTENT_URI, "uuid='pr-1' and my_plan=1"));
		tap(actions, R.string.action_bubble_map_large);
		// The map action broadcasts a tab change carrying the map uuid and the product to focus.
		Intent map = broadcast("changeCurrentTab");
		assertEquals(ConfGeniousMainActivity.TAG_MAPS, map.getStringExtra("newTabTag"));
		assertEquals("loc-hall", map.getStringExtra("mapUuid"));
		assertEquals("pr-1", map.getStringExtra("focusUuid"));
		tap(actions, R.string.action_bubble_contact_large);
		assertEquals("Sonoscan 5", started(Intent.ACTION_INSERT_OR_EDIT).getStringExtra(ContactsContract.Intents.Insert.NAME));
		tap(actions, R.string.action_bubble_note_large);
		assertEquals("pr-1", nextActivity(NotesEditorActivity.class).getStringExtra(Intent.EXTRA_UID));

		// The title image enlarges to the detail image; the booth row opens the booth.
		ImageView image = (ImageView) product.getView().findViewById(R.id.product_image);
		assertTrue(image.getDrawable() != null);
		click(product, R.id.product_image);
		MapDetail enlarged = top(activity, MapDetail.class);
		// The enlarged image loads asynchronously, so its drawable is awaited.
		waitFor(() -> ((ImageView) enlarged.getView().findViewById(R.id.imageView)).getDrawable() != null);
		// Popping the enlarged image returns to the product page for the booth row.
		activity.getSupportFragmentManager().popBackStackImmediate();
		ListView booth = (ListView) page(activity, ProductDetail.class).getView().findViewById(R.id.booth_products);
		assertEquals("ACME Medizintechnik", row(booth, 0, R.id.title));
		tapAt(booth, 0);
		assertEquals("ACME Medizintechnik", text(top(activity, BoothDetail.class), R.id.booth_name));

		// A product without a booth shows without one.
		ProductsList.pushNewListFragment(activity, "uuid='pr-3'", 0);
		product = page(activity, ProductDetail.class);
		assertEquals("Zubehör", text(product, R.id.booth_name));
		// Without a booth the facts list is hidden.
		assertEquals(View.GONE, product.getView().findViewById(R.id.booth_details_layout).getVisibility());
	}
}
