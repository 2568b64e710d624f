/*
 * Robolectric tests of the main tabbed screen and its menu, each run after the sample data has
 * been loaded. They check that each tab opens its screen and that changeCurrentTab broadcasts and
 * the search key switch tabs and pass their extras on. They also check that a non-first launch
 * runs the update service, that a push shows as a dialog and how the instructions dialog steps and
 * turns off. The rest cover the menu's notification address, event switch, version list and
 * sync-test dialogs. Most checks read dialogs through ShadowDialog's latest dialog and drain the
 * main looper after anything handled there.
 */
package com.meldavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.meldavo.activity.ConfGeniousMainActivity;
import com.meldavo.database.Event;
import com.meldavo.database.KeyValuePair;
import com.meldavo.database.Session;
import com.meldavo.dialogs.InstructionsDialog;
import com.meldavo.dialogs.NotificationsDialog;
import com.meldavo.fragment.activity.MapActivity;
import com.meldavo.fragment.activity.MegActivity;
import com.meldavo.fragment.activity.MoreTabActivity;
import com.meldavo.fragment.activity.MyEventActivity;
import com.meldavo.fragment.activity.OverviewActivity;
import com.meldavo.fragment.activity.SearchActivity;
import com.meldavo.service.LoginService;
import com.meldavo.service.UpdateService;
import com.urbanairship.push.PushManager;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

public class MainScreenTest extends AppTest {

	/**
	 * TAGS and SCREENS are parallel: index i holds tab i's tag and the activity class that its
	 * content intent must name.
	 */
	private static final String[] TAGS = { ConfGeniousMainActivity.TAG_OVERVIEW, ConfGeniousMainActivity.TAG_MY_EVENT,
			ConfGeniousMainActivity.TAG_MAPS, ConfGeniousMainActivity.TAG_FIND, ConfGeniousMainActivity.TAG_MORE };
	private static final Class<?>[] SCREENS = { OverviewActivity.class, MyEventActivity.class, MapActivity.class,
			SearchActivity.class, MoreTabActivity.class };

	@Before
	public void load() throws Exception {
		loadSampleData();
	}

	/**
	 * With firstlaunch true the main screen starts no service; with false it starts a
	 * synchronization, as openingWithoutFirstLaunchSynchronizes checks.
	 */
	private ConfGeniousMainActivity openMain(boolean firstLaunch) {
		return open(ConfGeniousMainActivity.class, new Intent(app, ConfGeniousMainActivity.class)
				.putExtra("firstlaunch", firstLaunch)).get();
	}

	private String currentTab(ConfGeniousMainActivity main) {
		return main.getTabHost().getCurrentTabTag();
	}

	private Intent broadcast(String action) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Scans from the newest broadcast back, so a repeated action yields its latest intent;
		// returns null if the action was never sent.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
		return null;
	}

	private String title(String uuid) {
		Cursor c = app.getContentResolver().query(Session.SessionMetaData.CONTENT_URI, null, "uuid=?", new String[] { uuid }, null);
		// The uuid must exist: with no row, reading the first row fails.
		c.moveToFirst();
		String title = c.getString(c.getColumnIndex("title"));
		c.close();
		return title;
	}

	@Test
	public void theTabsOpenTheirScreens() throws Exception {
		ConfGeniousMainActivity main = openMain(true);
		TabHost tabs = main.getTabHost();
		ShadowTabHost shadow = shadowOf(tabs);
		for (int i = 0; i < TAGS.length; i++) {
			tabs.setCurrentTab(i);
			assertEquals(TAGS[i], tabs.getCurrentTabTag());
			Intent content = shadowOf(shadow.getSpecByTag(TAGS[i])).getContentAsIntent();
			assertEquals(SCREENS[i].getName(), content.getComponent().getClassName());
			// Turning the instructions off before each open keeps the instructions dialog from
			// appearing on the tab's screen.
			ConfgeniousPreferences.getSharedPreferences(app).edit().putBoolean("disableInstruction", true).commit();
			// The screen is opened with the very intent the tab spec holds, and it must have put
			// something into rootView.
			MegActivity screen = (MegActivity) open((Class) SCREENS[i], content).get();
			assertTrue(SCREENS[i].getSimpleName(), ((android.view.ViewGroup) screen.findViewById(R.id.rootView)).getChildCount() > 0);
		}
	}

	@Test
	public void broadcastsAndTheSearchKeySwitchTabs() throws Exception {
		ConfGeniousMainActivity main = openMain(true);

		app.sendBroadcast(new Intent("changeCurrentTab").putExtra("newTabTag", ConfGeniousMainActivity.TAG_MAPS)
				.putExtra("mapUuid", "loc-hall").putExtra("focusUuid", "bo-1"));
		// The tab switch and the follow-up broadcast are handled on the main looper, so the looper
		// is drained before checking.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ConfGeniousMainActivity.TAG_MAPS, currentTab(main));
		// The map tab gets the map and focus uuids passed on in an openLocationInMap broadcast.
		assertEquals("loc-hall", broadcast("openLocationInMap").getStringExtra("mapUuid"));
		assertEquals("bo-1", broadcast("openLocationInMap").getStringExtra("focusUuid"));

		app.sendBroadcast(new Intent("changeCurrentTab").putExtra("newTabTag", ConfGeniousMainActivity.TAG_OVERVIEW)
				.putExtra("targetList", "session").putExtra("uuid", "se-1"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ConfGeniousMainActivity.TAG_OVERVIEW, currentTab(main));
		// Switching to the overview passes the target list and uuid on in an openDesiredView
		// broadcast.
		assertEquals("session", broadcast("openDesiredView").getStringExtra("targetList"));
		assertEquals("se-1", broadcast("openDesiredView").getStringExtra("uuid"));

		ConfgeniousPreferences.getSharedPreferences(app).edit().putBoolean("disableInstruction", true).commit();
		// Pressing the search key on the My Event screen moves the main screen to the Find tab.
		open(MyEventActivity.class, null).get().onSearchRequested();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ConfGeniousMainActivity.TAG_FIND, currentTab(main));
	}

	@Test
	public void openingWithoutFirstLaunchSynchronizes() throws Exception {
		openMain(true);
		// A first launch starts no service.
		assertNull(shadowOf(app).getNextStartedService());

		openMain(false);
		// Runs the update service that the second opening started; once the service stops itself,
		// se-2 must carry the renamed title.
		UpdateService update = runService(UpdateService.class);
		waitFor(() -> shadowOf(update).isStoppedBySelf());
		assertEquals("Workshop Echokardiographie (verlegt)", title("se-2"));
	}

	@Test
	public void aPushWhileTheAppIsVisibleShowsOnTheCurrentScreen() throws Exception {
		openMain(true);
		ConfgeniousPreferences.getSharedPreferences(app).edit().putBoolean("disableInstruction", true).commit();
		open(MyEventActivity.class, null);
		// Builds the app's registered push receiver and hands it a message; with a screen open,
		// the text shows in an alert dialog.
		PushManager.shared().getIntentReceiver().newInstance()
				.onReceive(app, new Intent().putExtra(Intent.EXTRA_TEXT, "Raumwechsel"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Raumwechsel", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void theInstructionsStepThroughAndCanBeTurnedOff() throws Exception {
		open(OverviewActivity.class, null);
		Dialog skipped = ShadowDialog.getLatestDialog();
		// The first opening shows the instructions dialog; skipping closes it without turning the
		// instructions off.
		assertTrue(skipped instanceof InstructionsDialog);
		skipped.findViewById(R.id.skipButton).performClick();
		assertFalse(skipped.isShowing());
		assertFalse(ConfgeniousPreferences.getSharedPreferences(app).getBoolean("disableInstruction", false));

		open(OverviewActivity.class, null);
		Dialog instructions = ShadowDialog.getLatestDialog();
		// So the second opening shows a new instructions dialog.
		assertTrue(instructions != skipped && instructions.isShowing());
		Button button = (Button) instructions.findViewById(R.id.button);
		button.performClick();
		button.performClick();
		// After two steps the button offers never show again, and a third click closes the dialog.
		assertEquals(app.getString(R.string.never_show_again), button.getText().toString());
		button.performClick();
		assertFalse(instructions.isShowing());

		open(OverviewActivity.class, null);
		// The third opening shows no new dialog, so the latest is still the closed one: never show
		// again turned the instructions off.
		assertTrue(ShadowDialog.getLatestDialog() == instructions);
	}

	@Test
	public void theMenuSavesTheNotificationAddress() throws Exception {
		ConfGeniousMainActivity main = openMain(true);
		shadowOf(main).clickMenuItem(R.string.notifications);
		NotificationsDialog dialog = (NotificationsDialog) ShadowDialog.getLatestDialog();
		EditText email = (EditText) dialog.findViewById(R.id.emailId);
		email.setText("kein-at-zeichen.de");
		dialog.findViewById(R.id.notification_button_save).performClick();
		// An address without an at sign keeps the dialog open and shows the invalid-address alert
		// on top.
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.invalid_email_id), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

		email.setText("gast@example.org");
		dialog.findViewById(R.id.notification_button_save).performClick();
		assertFalse(dialog.isShowing());
		// Saving a valid address closes the dialog. The login service is then started and run, and
		// the server must map the app's auth key to the address.
		app.startService(new Intent(app, LoginService.class));
		LoginService login = runService(LoginService.class);
		waitFor(() -> shadowOf(login).isStoppedBySelf());
		assertEquals("gast@example.org", server.userOf(((ConfGeniusApplication) app).getAuthKey()));

		shadowOf(main).clickMenuItem(R.string.notifications);
		NotificationsDialog again = (NotificationsDialog) ShadowDialog.getLatestDialog();
		((EditText) again.findViewById(R.id.emailId)).setText("");
		again.findViewById(R.id.notification_button_save).performClick();
		// An empty address is accepted and stored as an empty string.
		assertEquals("", ConfgeniousPreferences.getSharedPreferences(app).getString("emailAdd", null));
	}

	@Test
	public void theMenuSwitchesTheEventAndShowsTheVersions() throws Exception {
		Cursor first = app.getContentResolver().query(Event.EventsMetaData.CONTENT_URI, null, null, null, null);
		first.moveToFirst();
		ContentValues second = new ContentValues();
		// Copies the loaded event's row and drops _id so the insert gets a fresh one, then changes
		// uuid, name and times to make a second event.
		DatabaseUtils.cursorRowToContentValues(first, second);
		first.close();
		second.remove("_id");
		second.put("uuid", "ev-2");
		second.put("name", "Herbsttagung 2013");
		second.put("start_time", "201310100900");
		second.put("end_time", "201310121800");
		app.getContentResolver().insert(Event.EventsMetaData.CONTENT_URI, second);

		ConfGeniousMainActivity main = openMain(true);
		shadowOf(main).clickMenuItem(R.string.select_event);
		AlertDialog events = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = events.getListView();
		// The select-event dialog lists both events, and clicking item 1 selects ev-2.
		assertEquals(2, list.getAdapter().getCount());
		shadowOf(events).clickOnItem(1);
		ConfGeniusApplication application = (ConfGeniusApplication) app;
		assertEquals("ev-2", application.getSelectedEvent().getUuid());
		// The second event's start and end fall on three different days, so its day vector has
		// three entries.
		assertEquals(3, application.getDayVector().size());

		shadowOf(main).clickMenuItem(R.string.version);
		ListView versions = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals("1.0", ((KeyValuePair) versions.getAdapter().getItem(0)).getValue());
		// The versions list shows 1.0 first and then 12, the data version that the sample load
		// stores.
		assertEquals("12", ((KeyValuePair) versions.getAdapter().getItem(1)).getValue());
	}

	private void writeSyncFile(String name, String change) throws Exception {
		// Each sync file holds a single change wrapped in a changeset element and is written under
		// /sdcard/sync.
		FileUtils.writeStringToFile(new File("/sdcard/sync", name), "<changeset>" + change + "</changeset>", "UTF-8");
	}

	@Test
	public void theSyncTestDialogsApplyTheFilesInOrder() throws Exception {
		String moved = FileUtils.readFileToString(new File(folder, "changeset.xml"), "UTF-8");
		// Cuts the first change element out of the sample changeset; 9 is the length of </change>,
		// so the closing tag is kept.
		String first = moved.substring(moved.indexOf("<change>"), moved.indexOf("</change>") + 9);
		writeSyncFile("android_0.4.0_sync_1.0.xml", first);
		// The second file, 1.1, deletes se-1.
		writeSyncFile("android_0.4.0_sync_1.1.xml", "<change><type>delete</type><version>20</version><session><uuid>se-1</uuid></session></change>");
		ConfGeniousMainActivity main = openMain(true);

		shadowOf(main).clickMenuItem(R.string.update_all);
		AlertDialog all = (AlertDialog) ShadowDialog.getLatestDialog();
		// Picking the first file applies it alone: nextSync becomes 1, se-2 is renamed and se-1 is
		// still there.
		shadowOf(all).clickOnItem(0);
		waitFor(() -> ConfgeniousPreferences.getSharedPreferences(app).getInt("nextSync", 0) == 1);
		assertEquals("Workshop Echokardiographie (verlegt)", title("se-2"));
		assertEquals(1, count(Session.SessionMetaData.CONTENT_URI, "uuid='se-1'"));

		shadowOf(main).clickMenuItem(R.string.update_all);
		AlertDialog rest = (AlertDialog) ShadowDialog.getLatestDialog();
		// Reopened, the dialog lists only the file not yet applied.
		assertEquals(1, rest.getListView().getAdapter().getCount());
		// The negative button then applies what remains, deleting se-1. The test also waits for a
		// new dialog and for a folder with a fourteen-digit name under /sdcard.
		rest.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> count(Session.SessionMetaData.CONTENT_URI, "uuid='se-1'") == 0);
		waitFor(() -> ShadowDialog.getLatestDialog() != rest);
		File[] runs = new File("/sdcard").listFiles((dir, name) -> name.matches("\\d{14}"));
		assertTrue(runs.length > 0);

		shadowOf(main).clickMenuItem(R.string.sync_test);
		// The sync test menu leaves a file named with 1.01 under /sdcard/sync_part1/1.
		assertTrue(new File("/sdcard/sync_part1/1/android_0.4.0_sync_1.01.xml").isFile());
	}

	@Test
	public void theSyncTestDialogsWithNothingToApply() throws Exception {
		ConfGeniousMainActivity main = openMain(true);
		// No sync folder yet: the sync test opens without files.
		shadowOf(main).clickMenuItem(R.string.sync_test);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// The first opening makes the sync folder; with no file in it Next applies nothing.
		shadowOf(main).clickMenuItem(R.string.update_all);
		// On this second opening the dialog's positive button is pressed while the folder is still
		// empty.
		shadowOf(main).clickMenuItem(R.string.update_all);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// nextSync stays at its default of 0 because no file was applied.
		assertEquals(0, ConfgeniousPreferences.getSharedPreferences(app).getInt("nextSync", 0));
	}
}
