/*
 * Shows one Location: its name, the sessions held there grouped by day and loaded through a
 * CursorLoader, and an action grid that can hold a map action. The location must be given through
 * newInstance or setLocation before onActivityCreated, or the views are never filled. The inflated
 * view is kept in a field and reused across onCreateView calls. onPause drops the list adapter and
 * sets pause, so onResume restarts the loader to rebuild the list, and onDestroy clears all state.
 */
package com.meldavo.fragment.detail;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavo.ConfgeniousPreferences;
import com.meldavo.R;
import com.meldavo.activity.ConfGeniousMainActivity;
import com.meldavo.adapters.SessionsArrayAdapter;
import com.meldavo.database.CommonHolder;
import com.meldavo.database.Location;
import com.meldavo.database.Session;
import com.meldavo.fragment.BaseFragment;
import com.meldavo.fragment.activity.ScheduleActivity;
import com.meldavo.fragment.adapter.ActionAdapter;
import com.meldavo.fragment.adapter.SessionDetailCursorAdapter;
import com.meldavo.fragment.adapter.ViewPagerStateConverterAdapter;
import com.meldavo.utils.MEGEventsLog;

public class LocationDetail extends BaseFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {
	private Location location;
	private TextView locationTitle;
	private ListView runningSessionsList;
	/**
	 * Set in onPause so that the next onResume reloads the sessions removed from the list.
	 */
	private boolean pause = false;
	
	public void setLocation(Location location) {
		this.location = location;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
    	// The cached view is reused. It is first removed from its old parent, because a view can
    	// have only one parent.
    	if (view == null) {
    		view = View.inflate(getActivity(), R.layout.location_detail_view, null);
        } else if (view.getParent() != null) {
        	((ViewGroup)view.getParent()).removeView(view);
        }
        return view;
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
    	super.onActivityCreated(savedInstanceState);
    	// Without a location, the title, list and grid stay unfilled and no loader starts.
    	if (location != null) {
    		onCreate(location);
    	}
    }
    
	private Activity getContext() {
		return getActivity();
	}
	
	protected void onCreate(Location location) {
		MEGEventsLog.logEvent(getActivity(), "Location Detail View: " + location.getDetailTitle());
		this.location = location;
		initViews();
		setValues();
	}

	private void initViews() {
		locationTitle = (TextView) findViewById(R.id.location_name);
		// Because runningSessionsList persists until onDestroy, the listener and initLoader run
		// only once for each cached view.
		if (runningSessionsList == null) {
			runningSessionsList = (ListView)findViewById(R.id.location_sessions);
			runningSessionsList.setOnItemClickListener(this);
			getLoaderManager().initLoader(0, null, this);
	    }
	}
	
	@Override
    public void onResume() {
		if(pause) {
			pause = false;
			try {
				// Exceptions from the restart are swallowed, so a failed reload just leaves the
				// list empty.
				getLoaderManager().restartLoader(0, null, this);
			}catch(Exception ex){}
		}
	    super.onResume();
    }
	
	private View findViewById(int id) {
		return this.getView().findViewById(id);
    }

	private void setValues() {

		locationTitle.setText(location.getLower());
		// The empty view is set while loading, and onLoadFinished hides and detaches it.
		runningSessionsList.setEmptyView(findViewById(android.R.id.empty));//nothing is shown as we did not finish loading yet
		
		ActionAdapter adapter = new ActionAdapter(getContext(), R.layout.grid_item, R.id.actionName, null);
		// The map action is the only one here, and it is added unless the preference hides the
		// maps tab.
		if(!ConfgeniousPreferences.getInstance(getContext()).SEROKI_HIDE_MAPS_TAB) {
			adapter.add(R.string.action_bubble_map_large);
		}
		
		
		GridView gv = ((GridView)findViewById(R.id.actionGrid));
		// With no actions, the grid, its label and the triangle are all hidden.
		if (adapter.getCount() > 0) {
			gv.setAdapter(adapter);
			gv.setOnItemClickListener(this);
			int columns = getResources().getInteger(R.integer.numColumnsGridView);
			if (columns > adapter.getCount()) {
				gv.setNumColumns(adapter.getCount());
			}
		} else {
			gv.setVisibility(View.GONE);
			findViewById(R.id.actionsLabel).setVisibility(View.GONE);
			findViewById(R.id.upPoitingTriangle).setVisibility(View.GONE);
		}
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
		if(parent.getId() == R.id.location_sessions) {
			//position - 1 skips the list header row
			String andSelect = "location=?";
			SessionDetailCursorAdapter adapter =  new SessionDetailCursorAdapter(getActivity());
			// Queries the same sessions with the same order as the loader, so pager pages line up
			// with list rows. position-1 makes the first session row, at position 1, open page 0.
			Cursor cursor = getActivity().managedQuery(Session.SessionMetaData.CONTENT_URI, null, andSelect, new String[] { location.getUuid() }, Session.getOrderBy(this.getContext()));
			adapter.addCursor(cursor);
			ViewPagerStateConverterAdapter.pushNewConverterAdapter(getActivity(), adapter, position-1);
		} 
		else if(parent.getId() == R.id.actionGrid) {
			//goes to the Map tab screen
			MEGEventsLog.logEvent(getActivity(), "Location Opened Location Detail View: " + location.getDetailTitle());
			// The broadcast asks for the maps tab. The map shown is the parent location's map when
			// a parent uuid is set, otherwise the location's own, and the focus is always this
			// location.
			Intent intent = new Intent("changeCurrentTab");
			intent.putExtra("newTabTag", ConfGeniousMainActivity.TAG_MAPS);
			if(location.getParentUuid()!= null && location.getParentUuid().length() > 0) {//use parent map UUID
				intent.putExtra("mapUuid", location.getParentUuid());
			}
			else {
				intent.putExtra("mapUuid", location.getUuid());
			}
			intent.putExtra("focusUuid", location.getUuid());
			getContext().sendBroadcast(intent);
			// Inside ScheduleActivity, every back stack entry is popped and the activity is
			// finished so the maps tab is shown instead.
			if(getActivity() instanceof ScheduleActivity) {
				//clear entire navigation stack
				FragmentManager manager = getFragmentManager();
				while (manager.getBackStackEntryCount() > 0) {
					manager.popBackStackImmediate();
				}
				getActivity().finish();
			}
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = new CursorLoader(getContext(),
	            Session.SessionMetaData.CONTENT_URI, 
	            null, 
	            "location=?", 
	            new String[] { location.getUuid() }, 
	            Session.getOrderBy(getActivity().getApplicationContext()));
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor sessionsCursor) {
		// A null or empty cursor leaves the list without an adapter, but the empty view is still
		// hidden below.
		if (sessionsCursor == null || sessionsCursor.getCount() <= 0) {
			//do nothing.
		} else {
			int sectionCount = 0;
			String category = "";
			SessionsArrayAdapter arrayAdapter = new SessionsArrayAdapter(getContext(), R.layout.session_cursor_list_item, true, listDrawable);
			// The loop starts from the cursor's current position, which is why the cursor is
			// rewound to -1 after each pass. A new section is counted whenever the day string
			// changes between rows, so days Mon, Mon, Tue give 2.
			while(sessionsCursor.moveToNext()) {
				Session session = new Session();
				session.setValues(sessionsCursor);
				String newCategory = session.getDayString();
				if(!newCategory.equals(category)){
					sectionCount++;
					category = newCategory;
				}
				arrayAdapter.add(session);
			}
			// The loader owns the cursor and may hand it over again, so it is rewound, not closed.
			sessionsCursor.moveToPosition(-1);
			CommonHolder.initListWithAdapter(getContext(), arrayAdapter, sectionCount, runningSessionsList, getString(R.string.sessions), listDrawable);
	    }
		// Once loading ends, the empty view is hidden and detached, so an empty result shows a
		// blank list.
		findViewById(android.R.id.empty).setVisibility(View.GONE);//change empty view visibility
		runningSessionsList.setEmptyView(null);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
	}
	
	@Override
    public void onPause() {
		pause = true;
		if(runningSessionsList != null)
			runningSessionsList.setAdapter(null);
    	super.onPause();
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Nulling view makes the next onCreateView inflate a fresh layout.
	 */
	@Override
	public void onDestroy() {
		if(runningSessionsList != null)
			runningSessionsList.setAdapter(null);
		runningSessionsList = null;
		locationTitle = null;
		location = null;
		view = null;
		super.onDestroy();
	}
	
	/**
	 * Factory that sets the location before the fragment is attached, as onActivityCreated
	 * requires.
	 */
	public static LocationDetail newInstance(Location location) {
		LocationDetail locationDetail = new LocationDetail();
		locationDetail.setLocation(location);
		
		return locationDetail;
	}
	
    /**
     * Cached layout shared across onCreateView calls, and reset only in onDestroy.
     */
    private View view = null;
}
