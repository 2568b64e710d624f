package com.meldavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.meldavo.activity.ConfGeniousMainActivity;
import com.meldavo.database.Booth;
import com.meldavo.fragment.activity.NotesEditorActivity;
import com.meldavo.fragment.activity.OverviewActivity;
import com.meldavo.fragment.detail.BoothDetail;
import com.meldavo.fragment.detail.PersonDetail;
import com.meldavo.fragment.detail.ProductDetail;
import com.meldavo.fragment.detail.SessionDetail;
import com.meldavo.fragment.widget.ContactDetailsList;

import org.junit.Test;

public class BoothDetailTest extends DetailTest {

	@Test
	public void showsTheBooth() throws Exception {
		OverviewActivity activity = start();
		// openBooth shows position 0 of the booths in Booth.SORT_ORDER, which in the sample is the
		// ACME booth with uuid bo-1.
		BoothDetail booth = openBooth(activity);

		assertEquals("ACME Medizintechnik", text(booth, R.id.booth_name));
		assertTrue(((ImageView) booth.getView().findViewById(R.id.booth_image)).getDrawable() != null);
		ListView facts = (ListView) booth.getView().findViewById(R.id.booth_details_layout);
		assertEquals("Area Saal A", row(facts, 0, R.id.key, R.id.value));
		assertEquals("Booth A12", row(facts, 1, R.id.key, R.id.value));
		assertEquals("Contact person", text(booth, R.id.contactPerson));
		assertEquals("Document: Programmheft", text(booth, R.id.booth_documents_button));

		// The contact lists: address opens a map, phone dials, e-mail sends, web opens.
		ContactDetailsList contact = (ContactDetailsList) booth.getView().findViewById(R.id.contactContainer);
		ListView address = (ListView) contact.getChildAt(0);
		ListView others = (ListView) contact.getChildAt(1);
		assertEquals("Address Industriestraße 5, Hamburg, 20095", row(address, 1, R.id.key, R.id.value));
		tapAt(address, 1);
		assertEquals("geo:0,0?q=Industriestraße 5, Hamburg, 20095", started(Intent.ACTION_VIEW).getData().toString());
		// Rows 1 to 3 of the second list are phone, e-mail and web. started() skips any started
		// activity with another action, so each check reads the intent its own tap started.
		tapAt(others, 1);
		assertEquals("tel:+49 40 987654", started(Intent.ACTION_DIAL).getDataString());
		tapAt(others, 2);
		assertEquals("messe@acme.example", started(Intent.ACTION_SEND).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		tapAt(others, 3);
		assertEquals("http://acme.example", started(Intent.ACTION_VIEW).getDataString());

		// Its products and sessions open their details, the contact person the person.
		ListView products = list(booth, R.id.booth_products);
		ListView sessions = list(booth, R.id.sessions);
		assertEquals("Sonoscan 5", row(products, 1, R.id.title));
		assertEquals("Eröffnung", row(sessions, 1, R.id.sessionTitle));
		tapAt(products, 1);
		assertEquals("Sonoscan 5", text(page(activity, ProductDetail.class), R.id.booth_name));
		// After the product detail is popped, page() is called again and waits until the pager
		// once more shows a BoothDetail with a view before its sessions list is tapped.
		activity.getSupportFragmentManager().popBackStackImmediate();
		tapAt(list(page(activity, BoothDetail.class), R.id.sessions), 1);
		assertEquals("Eröffnung", text(page(activity, SessionDetail.class), R.id.session_title));
		activity.getSupportFragmentManager().popBackStackImmediate();
		click(page(activity, BoothDetail.class), R.id.contactPerson);
		// The person detail is not a pager page, so top() reads it straight from R.id.rootView.
		assertEquals("Prof. Dr. Anna Schmidt", text(top(activity, PersonDetail.class), R.id.person_name));
	}

	@Test
	public void itsActionsWork() throws Exception {
		OverviewActivity activity = start();
		GridView actions = (GridView) openBooth(activity).getView().findViewById(R.id.actionGrid);

		tap(actions, R.string.action_bubble_myplan_large);
		// count() queries the content provider, so the stored row is checked. The first tap sets
		// my_plan to 1 for bo-1 and the second clears it.
		assertEquals(1, count(Booth.BoothMetaData.CONTENT_URI, "uuid='bo-1' and my_plan=1"));
		tap(actions, R.string.action_bubble_myplan_large);
		assertEquals(0, count(Booth.BoothMetaData.CONTENT_URI, "uuid='bo-1' and my_plan=1"));

		tap(actions, R.string.action_bubble_note_large);
		// nextActivity waits for a NotesEditorActivity intent and skips any other started
		// activities.
		Intent note = nextActivity(NotesEditorActivity.class);
		assertEquals("bo-1", note.getStringExtra(Intent.EXTRA_UID));
		assertEquals("JT13 Note: ACME Medizintechnik", note.getStringExtra(Intent.EXTRA_SUBJECT));

		tap(actions, R.string.action_bubble_map_large);
		// broadcast() returns the last changeCurrentTab sent. Its extras name the maps tab, the
		// map loc-hall and bo-1 as the booth to focus.
		Intent map = broadcast("changeCurrentTab");
		assertEquals(ConfGeniousMainActivity.TAG_MAPS, map.getStringExtra("newTabTag"));
		assertEquals("loc-hall", map.getStringExtra("mapUuid"));
		assertEquals("bo-1", map.getStringExtra("focusUuid"));

		tap(actions, R.string.action_bubble_contact_large);
		// The contact bubble starts an insert-or-edit contact intent carrying the same phone,
		// e-mail and address that the booth's contact lists show.
		Intent contact = started(Intent.ACTION_INSERT_OR_EDIT);
		assertEquals("ACME Medizintechnik", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("+49 40 987654", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		assertEquals("messe@acme.example", contact.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
		assertEquals("Industriestraße 5, Hamburg, 20095", contact.getStringExtra(ContactsContract.Intents.Insert.POSTAL));
	}
}
