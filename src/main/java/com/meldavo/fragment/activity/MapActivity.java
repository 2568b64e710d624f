/*
 * Hosts the map screen and a receiver for "openLocationInMap" broadcasts, registered from onCreate
 * to onDestroy. At start it shows one map directly when exactly one location is flagged for map
 * display, and a list of maps otherwise. Each broadcast carries a map uuid and a focus uuid.
 * performBroadcastAction clears the back stack down to the root fragment, then either focuses the
 * annotation on the root map or pushes a new MapDetail for the requested location.
 */
package com.meldavo.fragment.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.meldavo.R;
import com.meldavo.database.Location;
import com.meldavo.fragment.BaseFragment;
import com.meldavo.fragment.detail.MapDetail;
import com.meldavo.fragment.list.MapsList;

public class MapActivity extends MegActivity {
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			performBroadcastAction(intent.getStringExtra("mapUuid"), intent.getStringExtra("focusUuid"));
		}
		
	};

	/**
	 * Pops once per back stack entry, so with 3 entries it pops 3 times and leaves only the
	 * fragment that onCreate added.
	 */
	void performBroadcastAction(final String mapUuid, final String focusUuid) {
		int count = getSupportFragmentManager()
				.getBackStackEntryCount();

		for (int i = count - 1; i >= 0; i--) {
			getSupportFragmentManager().popBackStackImmediate();
		}
		// The check runs in a later main-looper message, and fragment is the root from onCreate.
		// When the root already shows mapUuid, only the focus changes. Otherwise a new MapDetail
		// is pushed, but only if the location exists and has a non-empty map URL.
		new Handler().post(new Runnable() {
		
			public void run() {
				if(fragment instanceof MapDetail) {
					MapDetail m = (MapDetail)fragment;
					if( m.getLocation().getUuid().equals(mapUuid) ) {
						m.focusAnnotation(focusUuid);
					} else {
						Location location = Location.getLocationForUuid(MapActivity.this,
								mapUuid);
						if ( location!=null && !TextUtils.isEmpty(location.getMapUrl())) {
							MapDetail newMapDetail = MapDetail.newInstance(
									location.getMapUrl(), location, focusUuid);
							BaseFragment.pushFragmentToBackStack(
									getSupportFragmentManager(), newMapDetail);
						}
					}
				} else {
					Location location = Location.getLocationForUuid(MapActivity.this,
							mapUuid);
					if ( location!=null && !TextUtils.isEmpty(location.getMapUrl())) {
						MapDetail newMapDetail = MapDetail.newInstance(
								location.getMapUrl(), location, focusUuid);
						BaseFragment.pushFragmentToBackStack(
								getSupportFragmentManager(), newMapDetail);
					}
				}
			}
		});
	}

	private Fragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_view);
		
		// Exactly one matching row opens that location's map directly; zero rows, or two or more,
		// fall back to MapsList.
		Cursor cursor = managedQuery( Location.LocationMetaData.CONTENT_URI, null, "display_as_map=1", null, null);
		if(cursor.getCount()==1){
			Location location = new Location();
			cursor.moveToFirst();
			location.setValues(cursor);
			fragment = MapDetail.newInstance(location.getMapUrl(), location, null);
		} else {
			fragment = new MapsList();
		}
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.rootView, fragment);
		fragmentTransaction.commit();
		registerReceiver(receiver, new IntentFilter("openLocationInMap"));
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	};
}
