/*
 * Robolectric tests of the data load. Loading the sample fills the provider tables, stores the
 * data version and copies booth images and documents to disk. A load whose events file is missing
 * leaves dataLoaded false. Sessions and booths in the user's plan keep my_plan after a forced
 * reload. The tests wait for the saved-plan preferences to disappear, because the load's last step
 * removes them.
 */
package com.meldavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.SharedPreferences;

import com.meldavo.activity.LoadingActivity;
import com.meldavo.database.Booth;
import com.meldavo.database.Company;
import com.meldavo.database.Document;
import com.meldavo.database.Event;
import com.meldavo.database.Location;
import com.meldavo.database.MapAnnotation;
import com.meldavo.database.MoreTab;
import com.meldavo.database.Person;
import com.meldavo.database.Product;
import com.meldavo.database.Session;
import com.meldavo.database.SocialNetwork;
import com.meldavo.database.Track;
import com.meldavo.database.Version;
import com.meldavo.service.LoadDataService;

import java.io.File;

import org.junit.Test;

public class LoadDataTest extends AppTest {

	@Test
	public void theLoadFillsTheProviderFromTheStandIn() throws Exception {
		loadSampleData();

		assertEquals(1, count(Event.EventsMetaData.CONTENT_URI, "uuid='ev-1'"));
		assertEquals(1, count(Session.SessionMetaData.CONTENT_URI, "uuid='se-1' and dayString='20130507'"));
		assertEquals(1, count(Session.SessionMetaData.CONTENT_URI, "uuid='se-2' and dayString='20130508'"));
		assertEquals(1, count(Booth.BoothMetaData.CONTENT_URI, "uuid='bo-1'"));
		assertEquals(1, count(Company.CompanyMetaData.CONTENT_URI, "uuid='co-1'"));
		assertEquals(1, count(Person.PersonMetaData.CONTENT_URI, "uuid='pe-1' and isModerator=1"));
		assertEquals(1, count(Document.DocumentMetaData.CONTENT_URI, "uuid='doc-1'"));
		assertEquals(1, count(Location.LocationMetaData.CONTENT_URI, "uuid='loc-hall' and display_as_map=1"));
		assertTrue(count(MapAnnotation.MapAnnotationMetaData.CONTENT_URI, "contentUuid='loc-hall'") > 0);
		assertEquals(1, count(Product.ProductsMetaData.CONTENT_URI, "uuid='pr-1'"));
		assertEquals(1, count(Track.TrackMetaData.CONTENT_URI, "uuid='tr-1'"));
		assertEquals("Anreise", MoreTab.getMoreTabItem(app, "mt-1").getTitle());
		assertEquals(1, count(SocialNetwork.SocialNetworkMetaData.CONTENT_URI, null));
		assertEquals(12, Version.getVersion(app));

		// The load writes booth images under the app's images directory and documents to external
		// storage; a non-empty file shows that each copy arrived.
		assertTrue(new File(app.getDir("images", 0), "images/booths/bo-1.png").length() > 0);
		assertTrue(new File("/sdcard/documents/documents/programm.pdf").length() > 0);
	}

	@Test
	public void aServerErrorLeavesTheDataUnloaded() throws Exception {
		// Deleting events.xml from this test's folder makes the load's fetch fail.
		new File(folder, "events.xml").delete();
		SharedPreferences prefs = ConfgeniousPreferences.getSharedPreferences(app);
		// The preferences put the user past login, licence and intro video, with one document in
		// the saved plan whose removal marks the load's end.
		prefs.edit().putBoolean("authenticated", true).putBoolean("eulaAccepted", true).putBoolean("videoPlayed", true)
				.putString("documentsMyPlan", "'doc-1'").commit();
		open(LoadingActivity.class, null);
		runService(LoadDataService.class);
		// The load's last step uses up the saved plan.
		waitFor(() -> !prefs.contains("documentsMyPlan"));
		// Even after the last step has run, a failed load must not set dataLoaded.
		assertFalse(prefs.getBoolean("dataLoaded", false));
	}

	@Test
	public void thePlanSurvivesAReload() throws Exception {
		loadSampleData();
		ContentValues plan = new ContentValues();
		plan.put("my_plan", 1);
		// Marks one session and one booth as in the plan before the reload replaces the data.
		app.getContentResolver().update(Session.SessionMetaData.CONTENT_URI, plan, "uuid='se-2'", null);
		app.getContentResolver().update(Booth.BoothMetaData.CONTENT_URI, plan, "uuid='bo-1'", null);

		// An older data version makes the next start load the data again.
		ConfgeniousPreferences.getSharedPreferences(app).edit().putInt("dataVersion", 0).commit();
		open(LoadingActivity.class, null);
		runLoad();
		// When boothsMyPlan disappears, the reload has reached its last step and restored the
		// plan.
		waitFor(() -> !ConfgeniousPreferences.getSharedPreferences(app).contains("boothsMyPlan"));

		// There is exactly one planned session, and it is se-2: the reload neither loses the mark
		// nor spreads it to other rows.
		assertEquals(1, count(Session.SessionMetaData.CONTENT_URI, "my_plan=1"));
		assertEquals(1, count(Session.SessionMetaData.CONTENT_URI, "uuid='se-2' and my_plan=1"));
		assertEquals(1, count(Booth.BoothMetaData.CONTENT_URI, "uuid='bo-1' and my_plan=1"));
	}
}
