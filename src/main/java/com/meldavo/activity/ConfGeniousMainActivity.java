/*
 * Builds the main tab screen, where each tab hosts its own activity started from an Intent and
 * ConfgeniousPreferences flags decide which tabs exist. A receiver registered for the screen's
 * whole life switches tabs when another screen broadcasts "changeCurrentTab", and for the map and
 * overview tabs it passes the target on in a second broadcast. The options menu opens
 * notification, event selection, version and sync dialogs. onResume and onPause keep the
 * application's visibility flag, which IntentReceiver reads to choose between an in-app broadcast
 * and opening MessageActivity.
 */
package com.meldavo.activity;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.meldavo.ConfGeniusApplication;
import com.meldavo.ConfgeniousPreferences;
import com.meldavo.R;
import com.meldavo.adapters.EventListAdapter;
import com.meldavo.adapters.VersionInfoAdapter;
import com.meldavo.database.Event;
import com.meldavo.dialogs.DebugSyncAllDialog;
import com.meldavo.dialogs.DebugSyncDialog;
import com.meldavo.dialogs.NotificationsDialog;
import com.meldavo.fragment.activity.MapActivity;
import com.meldavo.fragment.activity.MoreTabActivity;
import com.meldavo.fragment.activity.MyEventActivity;
import com.meldavo.fragment.activity.OverviewActivity;
import com.meldavo.fragment.activity.SearchActivity;
import com.meldavo.fragment.activity.SerokiActivity;
import com.meldavo.service.UpdateService;

/**
 * The main screen: one tab for each of the app's sections. Other screens switch tabs through the
 * "changeCurrentTab" broadcast.
 */
public class ConfGeniousMainActivity extends TabActivity {

	public static final String TAG_OVERVIEW = "overview";
	public static final String TAG_MY_EVENT = "myEvent";
	public static final String TAG_MAPS = "maps";
	public static final String TAG_FIND = "find";
	public static final String TAG_SEROKI = "seroki";
	public static final String TAG_MORE = "more";

	/**
	 * Expects "newTabTag" to hold one of the TAG_ constants; the extras naming the map or list
	 * target arrive in the same intent and are copied into the follow-up broadcast.
	 */
	private BroadcastReceiver changeTabReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String tag = intent.getStringExtra("newTabTag");
			// The tab is made current before the follow-up broadcast is sent, so the activity
			// behind it has been created by then.
			getTabHost().setCurrentTabByTag(tag);
			// The maps tab exists only when onCreate added it, but this broadcast is sent for the
			// tag either way.
			if (TAG_MAPS.equals(tag)) {
				Intent open = new Intent("openLocationInMap");
				open.putExtra("mapUuid", intent.getStringExtra("mapUuid"));
				open.putExtra("focusUuid", intent.getStringExtra("focusUuid"));
				sendBroadcast(open);
			} else if (TAG_OVERVIEW.equals(tag)) {
				Intent open = new Intent("openDesiredView");
				open.putExtra("targetList", intent.getStringExtra("targetList"));
				open.putExtra("uuid", intent.getStringExtra("uuid"));
				sendBroadcast(open);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConfgeniousPreferences prefs = ConfgeniousPreferences.getInstance(this);

		// Tabs appear in call order: overview, my event, maps when enabled, then seroki or find
		// but never both, and more last, which makes four or five tabs.
		addTab(TAG_OVERVIEW, R.string.overview, R.drawable.overview_icon, OverviewActivity.class);
		addTab(TAG_MY_EVENT, R.string.my_event, R.drawable.myplan_icon, MyEventActivity.class);
		if (prefs.DISPLAY_MAPS_TAB && !prefs.SEROKI_HIDE_MAPS_TAB) {
			addTab(TAG_MAPS, R.string.maps, R.drawable.maps_icon, MapActivity.class);
		}
		if (prefs.SEROKI_SHOW_IN_TABBAR) {
			addTab(TAG_SEROKI, R.string.seroki, R.drawable.seroki_button_selector, SerokiActivity.class);
		} else {
			addTab(TAG_FIND, R.string.find, R.drawable.search_icon, SearchActivity.class);
		}
		addTab(TAG_MORE, R.string.more, R.drawable.more_icon, MoreTabActivity.class);

		// Registered here and unregistered in onDestroy, so tab switches are still handled while
		// the screen is paused.
		registerReceiver(changeTabReceiver, new IntentFilter("changeCurrentTab"));

		// A launch carrying "firstlaunch" as true does not start UpdateService; every other launch
		// does.
		if (!getIntent().getBooleanExtra("firstlaunch", false)) {
			startService(new Intent(this, UpdateService.class));
		}
	}

	private void addTab(String tag, int label, int icon, Class<?> activity) {
		// The indicator is inflated against the tab widget to get its layout parameters but is not
		// attached, because TabHost adds it itself.
		View indicator = getLayoutInflater().inflate(R.layout.tab, getTabWidget(), false);
		((ImageView) indicator.findViewById(R.id.tab_icon)).setImageResource(icon);
		((TextView) indicator.findViewById(R.id.tab_text)).setText(label);
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(indicator)
				.setContent(new Intent(this, activity)));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.more_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs before every showing of the menu, so the event picker stays hidden while zero or
		// one event is stored and appears from two events on.
		menu.findItem(R.string.select_event).setVisible(Event.getEventsVector(this).size() > 1);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.string.notifications:
			new NotificationsDialog(this).show();
			break;
		case R.string.select_event:
			// The click handler reads this cursor again, so it must stay open after the dialog is
			// built.
			final Cursor events = getContentResolver().query(Event.EventsMetaData.CONTENT_URI, null, null, null, null);
			new AlertDialog.Builder(this).setTitle(R.string.select_event)
					.setAdapter(new EventListAdapter(this, R.layout.event_select_list, events, new String[0], new int[0]),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									ConfGeniusApplication app = (ConfGeniusApplication) getApplication();
									Event event = new Event();
									// Moves the shared cursor to the clicked position and copies
									// that row into a new Event, which becomes the application's
									// selected event before the day check runs.
									events.moveToPosition(which);
									event.setValues(events, ConfGeniousMainActivity.this);
									app.setSelectedEvent(event);
									LoadingActivity.checkSelectedDay(ConfGeniousMainActivity.this,
											ConfgeniousPreferences.getSharedPreferences(ConfGeniousMainActivity.this), app, event, false);
								}
							}).show();
			break;
		case R.string.version:
			new AlertDialog.Builder(this).setTitle(R.string.version).setAdapter(VersionInfoAdapter.createAdapter(this), null).show();
			break;
		case R.string.sync_test:
			new DebugSyncDialog(this).show();
			break;
		case R.string.update_all:
			new DebugSyncAllDialog(this).show();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		((ConfGeniusApplication) getApplication()).setApplicationVisible(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		((ConfGeniusApplication) getApplication()).setApplicationVisible(false);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate, because unregistering a receiver that was never
		// registered throws.
		unregisterReceiver(changeTabReceiver);
		super.onDestroy();
	}
}
