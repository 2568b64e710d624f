/*
 * Shows one conference event's sessions as swipeable pages, one page per event day, each page a
 * SessionsList whose query combines a day predicate with optional notes, search and track filters.
 * setListType must run first, since it creates the page table and title list that
 * onActivityCreated fills. onActivityCreated builds the pages and the track spinner, and a
 * SessionAsyncTask later attaches the pager adapter and jumps to the chosen day. Spinner picks,
 * note edits and setAndSelect each rebuild the query prefix and push it into every day's list,
 * found again by the same predicate strings that getPredicates returns.
 */
package com.meldavo.fragment.list;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldavo.ConfGeniusApplication;
import com.meldavo.ConfgeniousPreferences;
import com.meldavo.R;
import com.meldavo.adapters.TracksCursorAdapter;
import com.meldavo.database.Session;
import com.meldavo.database.Track;
import com.meldavo.fragment.BaseFragment;
import com.meldavo.fragment.OverviewFragment;
import com.meldavo.fragment.activity.ScheduleActivity;
import com.meldavo.fragment.adapter.FragmentArrayAdapter;
import com.meldavo.fragment.adapter.ViewPagerConverterAdapter;
import com.meldavo.utils.MEGEventsLog;
import com.meldavo.utils.Utils;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

@SuppressWarnings("deprecation")
public class SessionsAllDaysList extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemSelectedListener,
		ViewPager.OnPageChangeListener, View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener, FilterableList {

	/**
	 * Index of the shown day page; onResume and onPageSelected set it, and SessionAsyncTask moves
	 * the pager to it.
	 */
	private int currentItem = 0;
	/**
	 * Day lists keyed by their bare predicate from getPredicates, so lookups only work while those
	 * strings stay the same as when the pages were built.
	 */
	private Hashtable<String, SessionsList> sessionListTable;
	/**
	 * Start time in milliseconds of each day page, at the same index as its page and its
	 * predicate.
	 */
	private Vector<Long> titleVector;
	private int listType;
	/**
	 * Either empty or " and track_uuid='...'", appended after the day predicate.
	 */
	private String trackQuery;
	private ViewPagerConverterAdapter adapter;
	private ConfGeniusApplication app;
	private TracksCursorAdapter tracksAdapter;
	private ViewPager pager;
	private ImageView calendarButton;
	private String searchQuery;
	/**
	 * Kept across onCreateView calls so the inflated layout and its pager are built only once.
	 */
	private View view;
	private boolean showRecommendations;

	/**
	 * Resets the page table and titles, so it must run before onActivityCreated builds pages;
	 * recommendations are shown only for the overview type.
	 */
	public void setListType(int listType) {
		sessionListTable = new Hashtable<String, SessionsList>();
		titleVector = new Vector<Long>();
		this.listType = listType;
		showRecommendations = listType == OverviewFragment.LIST_TYPE_OVERVIEW ? true : false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// On later calls the kept view is detached from its old parent, because a view can have
		// only one parent when it is returned again.
		if (view == null) {
			view = View.inflate(getActivity(), R.layout.sessions_list, null);
			pager = (ViewPager) view.findViewById(R.id.viewPager);
			pager.setOnPageChangeListener(this);
			// The pager gets a random id; SessionAsyncTask later looks that id up in the activity
			// to see whether the pager is still on screen.
			pager.setId(new Random().nextInt(999999));
			app = (ConfGeniusApplication) getActivity().getApplication();
			calendarButton = (ImageView) view.findViewById(R.id.scheduleView);
			// The schedule button works only when the schedule preference is on, and is hidden
			// otherwise.
			if (ConfgeniousPreferences.getInstance(getActivity()).ENABLE_SCHEDULE_VIEW)
				calendarButton.setOnClickListener(this);
			else
				calendarButton.setVisibility(View.GONE);
			view.findViewById(R.id.selected_day).setOnClickListener(this);
			((TextView) view.findViewById(R.id.selected_day)).setTextColor(Color.WHITE);
		} else {
			ViewGroup vg = (ViewGroup) view.getParent();
			if (vg != null)
				vg.removeView(view);
		}
		return view;
	}
	
	
	@Override
	public void onDestroy() {
		// Removes the notes listener added in onActivityCreated, so only the notes list type has
		// one to remove.
		if (listType == OverviewFragment.LIST_TYPE_MY_NOTES)
			ConfgeniousPreferences.getNotesData(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void saveInstanceState(Bundle outState) {
		// onActivityCreated reads this back to rebuild the list type after a restore.
		outState.putInt("listType", listType);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Pages are built only once; when the fragment returns with an adapter already in place,
		// only page selection and the async attach below run.
		if (adapter == null) {
			if (savedInstanceState != null) {
				setListType(savedInstanceState.getInt("listType"));
			}
			trackQuery = "";
			
			if (listType == OverviewFragment.LIST_TYPE_MY_NOTES)
				ConfgeniousPreferences.getNotesData(getActivity()).registerOnSharedPreferenceChangeListener(this);
			
			ViewPagerConverterAdapter vca = new ViewPagerConverterAdapter(getFragmentManager());
			FragmentArrayAdapter arrayAdapter = new FragmentArrayAdapter();
			ConfGeniusApplication app = (ConfGeniusApplication) getActivity().getApplication();
			String selectedDay = DateFormat.format("yyyyMMdd'", app.getSelectedDay()).toString();

			Vector<String> predicateVector = getPredicates();
			int i = 0, j = 0;
			Calendar startTime = app.getSelectedEvent().getStartTime();
			StringBuffer sb = new StringBuffer();
			// For notes the prefix limits rows to noted session uuids, e.g. keys a and b give
			// "uuid in ('a','b') and ". With no keys, the placeholder list keeps the clause valid,
			// where "uuid in ()" would not parse.
			if (listType == OverviewFragment.LIST_TYPE_MY_NOTES) {
				SharedPreferences prefs = ConfgeniousPreferences.getNotesData(app);
				if (prefs.getAll().keySet().size() > 0) {
					sb.append("uuid in (");
					for (String key : prefs.getAll().keySet()) {
						sb.append("'").append(key).append("',");
					}
					// Drops the trailing comma left by the loop.
					sb.deleteCharAt(sb.length() - 1);
					sb.append(") and ");
				} else {
					sb.append("uuid in ('---') and ");
				}
			} else if (listType == OverviewFragment.LIST_TYPE_MY_SEARCH) {
				sb.append(searchQuery).append(" and ");
			}

			// One page per day. For an event running from day 1 to day 3 this makes three lists,
			// titles and fragments, and startTime moves forward one day each time so every page
			// gets its own weekday title.
			for (String predicate : predicateVector) {
				SessionsList list = new SessionsList();
				list.setSessionsListProperties(showRecommendations, sb.toString() + predicate, listType == OverviewFragment.LIST_TYPE_MY_NOTES);
				
				if (listType == OverviewFragment.LIST_TYPE_MY_NOTES) {
					list.setEmptyImageId(R.drawable.action_bubble_note_overlay_highlighted);
					list.setEmptyTextId(R.string.empty_note_text);
				} else if (listType == OverviewFragment.LIST_TYPE_MY_PLAN) {
					list.setEmptyImageId(R.drawable.empty_placeholder);
					list.setEmptyTextId(R.string.empty_myPlan_text);
				} else if (listType == OverviewFragment.LIST_TYPE_MY_SEARCH) {
					list.setEmptyTextId(R.string.empty_search_text);
				} else if (listType == OverviewFragment.LIST_TYPE_OVERVIEW) {
					list.setEmptyTextId(R.string.empty_filters_text);
				}
				
				list.setPageTitle(DateFormat.format("EEEE", startTime).toString());
				sessionListTable.put(predicate, list);
				titleVector.add(startTime.getTimeInMillis());
				arrayAdapter.addFragment(list);
				// The page whose predicate holds the app's selected day becomes the start page; if
				// none matches, the first page is used.
				if (predicate.contains(selectedDay)) {
					i = j;
				}
				startTime.add(Calendar.DAY_OF_MONTH, 1);
				j++;
			}
			currentItem = i;

			vca.setFragmentAdapter(arrayAdapter);
			adapter = vca;
			initializeTracksAdapter();
		}
		// Runs again on every return so the day label and the app's selected day match
		// currentItem.
		onPageSelected(currentItem);
		new SessionAsyncTask().execute();
	}

	private void initializeTracksAdapter() {
		tracksAdapter = new TracksCursorAdapter(getActivity(), null, R.string.segment_conference);
		((Spinner) getView().findViewById(R.id.trackSelector)).setAdapter(tracksAdapter);
		((Spinner) getView().findViewById(R.id.trackSelector)).setOnItemSelectedListener(this);
		tracksAdapter.setDropDownViewResource(R.layout.spinner_list_item);
		// The track loader starts only when the track filter preference is on; otherwise the
		// spinner is hidden and no loader callbacks run.
		if (ConfgeniousPreferences.getInstance(null).SHOW_TRACKS_FILTER_SESSION)
			getLoaderManager().initLoader(R.id.sessionFiltersContainer, null, this);
		else
			getView().findViewById(R.id.trackSelector).setVisibility(View.GONE);

	}

	/**
	 * Returns one predicate per calendar day from event start to end, inclusive, each holding a
	 * type prefix and dayString='yyyyMMdd'. Other methods use these strings as keys into
	 * sessionListTable.
	 */
	private Vector<String> getPredicates() {
		Vector<String> predicatesVector = new Vector<String>();

		Calendar startTime = app.getSelectedEvent().getStartTime();
		Calendar endTime = app.getSelectedEvent().getEndTime();

		String predicatePrepend = "";
		// Overview and other types show only top-level sessions, my plan shows planned sessions,
		// and notes and search get no day prefix because their own prefix is added by the caller.
		switch (listType) {
		default:
			predicatePrepend = "parent is null and ";
			break;
		case OverviewFragment.LIST_TYPE_MY_PLAN:
			predicatePrepend = "my_plan=1 and ";
			break;
		case OverviewFragment.LIST_TYPE_MY_NOTES:
		case OverviewFragment.LIST_TYPE_MY_SEARCH:
			predicatePrepend = "";
			break;
		}

		while (!startTime.after(endTime)) {
			predicatesVector.add(predicatePrepend + "dayString='" + DateFormat.format("yyyyMMdd", startTime).toString() + "'");
			startTime.add(Calendar.DATE, 1);
		}

		return predicatesVector;
	}

	@Override
	public void onResume() {
		super.onResume();
		Calendar startTime = app.getSelectedEvent().getStartTime();
		Calendar endTime = app.getSelectedEvent().getEndTime();
		String selectedDay;
		// While the event is running, today's page is chosen; otherwise the app's remembered day.
		if (System.currentTimeMillis() >= startTime.getTimeInMillis() && System.currentTimeMillis() <= endTime.getTimeInMillis()) {
			selectedDay = DateFormat.format("yyyyMMdd'", System.currentTimeMillis()).toString();
		} else {
			selectedDay = DateFormat.format("yyyyMMdd'", app.getSelectedDay()).toString();
		}
		int i = 0;
		// Walks the event days to find the page index; the async task is started only on a match,
		// so a day outside the event leaves the pager as it was.
		while (!startTime.after(endTime)) {
			if (DateFormat.format("yyyyMMdd'", startTime).toString().equals(selectedDay)) {
				currentItem = i;
				new SessionAsyncTask().execute();
				break;
			}
			startTime.add(Calendar.DATE, 1);
			i++;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		if (id == R.id.sessionFiltersContainer) {
			Hashtable<String, String> trackCountTable = new Hashtable<String, String>();
			// Counts top-level sessions per non-empty track in one grouped query; column 1 is the
			// track uuid and column 2 the count.
			Cursor tracks = getActivity().getContentResolver().query(Session.SessionMetaData.CONTENT_URI, new String[] { "_id", "track_uuid",
					"count(track_uuid)" }, " parent is null and track_uuid > '' group by track_uuid", null, null);

			StringBuilder tracksQuery = new StringBuilder();
			if (tracks != null && tracks.getCount() > 0) {
				tracksQuery.append("uuid in (");
				while (tracks.moveToNext()) {
					tracksQuery.append("'").append(tracks.getString(1)).append("',");
					// Stores the count as a label suffix such as " (4)" for a track with four
					// sessions, for the adapter to show.
					trackCountTable.put(tracks.getString(1), " (" + tracks.getString(2) + ")");
				}
				tracksQuery.deleteCharAt(tracksQuery.length() - 1);
				tracksQuery.append(")");
				tracks.close();
				tracksAdapter.setSessionCountTable(trackCountTable);
				// Loads only tracks that have sessions, sorted by title.
				return new CursorLoader(getActivity(), Track.TrackMetaData.CONTENT_URI, null, tracksQuery.toString(), null, "title ASC");
			} else {
				if (tracks != null)
					tracks.close();
				// With no tracks the selector is hidden and null is returned, so no load runs.
				getView().findViewById(R.id.trackSelector).setVisibility(View.GONE);
			}
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (loader.getId() == R.id.sessionFiltersContainer) {
			// The filter bar is shown only when the track query returned rows.
			if (cursor.getCount() > 0) {
				getView().findViewById(R.id.sessionFiltersContainer).setVisibility(View.VISIBLE);
				tracksAdapter.swapCursor(cursor);
			} else {
				getView().findViewById(R.id.sessionFiltersContainer).setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the "All Tracks" entry, so the cursor row for spinner position n is n - 1.
		if (position > 0) {
			MEGEventsLog.logEvent(getActivity(), "Track clicked: " + ((Cursor) parent.getItemAtPosition(position - 1)).getString(2));
			trackQuery = " and track_uuid='" + ((Cursor) parent.getItemAtPosition(position - 1)).getString(1) + "'";
		} else {
			MEGEventsLog.logEvent(getActivity(), "Track clicked: All Tracks");
			trackQuery = "";
		}
		
		// The prefix is rebuilt the same way as in onActivityCreated, then each day list gets
		// prefix, day predicate and track filter.
		StringBuffer sb = new StringBuffer();
		if (listType == OverviewFragment.LIST_TYPE_MY_NOTES) {
			SharedPreferences prefs = ConfgeniousPreferences.getNotesData(app);
			if (prefs.getAll().keySet().size() > 0) {
				sb.append("uuid in (");
				for (String key : prefs.getAll().keySet()) {
					sb.append("'").append(key).append("',");
				}
				sb.deleteCharAt(sb.length() - 1);
				sb.append(") and ");
			} else {
				sb.append("uuid in ('---') and ");
			}
		} else if (listType == OverviewFragment.LIST_TYPE_MY_SEARCH) {
			sb.append(searchQuery).append(" and ");
		}
		
		Vector<String> predicates = getPredicates();
		for (String predicate : predicates) {
			SessionsList list = sessionListTable.get(predicate);
			list.setAndSelect(sb.toString() + predicate + trackQuery);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Skipped before the view exists; the label text is set only for an index inside
		// titleVector.
		if (getView() != null) {
			if (position < titleVector.size())
				((TextView) getView().findViewById(R.id.selected_day)).setText(DateFormat.format("E, dd.MM.yyyy", titleVector.get(position)).toString());
			currentItem = position;
			// Remembers the day on the app, so onActivityCreated can later reopen this page.
			app.setSelectedDay(titleVector.get(position));
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.scheduleView) {
			// Finds the shown day's list through the predicate at the pager's index, which relies
			// on pages and predicates sharing order.
			SessionsList list = sessionListTable.get(getPredicates().get(pager.getCurrentItem()));
			Intent intent = ScheduleActivity.getIntent(getActivity(), list.getAndSelect(), (String) ((TextView) getView().findViewById(R.id.selected_day)).getText());
			startActivity(intent);
		} else if (v.getId() == R.id.selected_day) {
			// Lists every event day as a full weekday and date; picking one moves the pager and
			// updates the label.
			ArrayAdapter<Long> adapter = new ArrayAdapter<Long>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, titleVector) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					((TextView) view.findViewById(android.R.id.text1)).setText(DateFormat.format("EEEE, dd.MM.yyyy", getItem(position)));
					return view;
				}
			};
			AlertDialog dialog = new AlertDialog.Builder(getActivity()).setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					pager.setCurrentItem(which, true);
					onPageSelected(which);
				}
			}).create();
			Utils.setCustomTypeFace(getActivity(), dialog, getString(R.string.primaryFont));
			dialog.show();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String keychanged) {
		// Only the notes list reacts: any change to the notes data rebuilds the uuid list and
		// reapplies it with the current track filter.
		if (listType == OverviewFragment.LIST_TYPE_MY_NOTES) {
			SharedPreferences prefs = ConfgeniousPreferences.getNotesData(app);
			StringBuffer sb = new StringBuffer();
			if (prefs.getAll().keySet().size() > 0) {
				sb.append("uuid in (");
				for (String key : prefs.getAll().keySet()) {
					sb.append("'").append(key).append("',");
				}
				sb.deleteCharAt(sb.length() - 1);
				sb.append(") and ");
			} else {
				sb.append("uuid in ('---') and ");
			}
			Vector<String> predicates = getPredicates();
			for (String predicate : predicates) {
				SessionsList list = sessionListTable.get(predicate);
				list.setAndSelect(sb.toString() + predicate + (TextUtils.isEmpty(trackQuery) ? "" : trackQuery));
			}
		}
	}

	/**
	 * The background step does nothing; onPostExecute runs later on the main thread, after the
	 * callback that started the task has returned.
	 */
	class SessionAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Setting the adapter runs the pending transactions first; a pager that a detail screen
			// has taken off the screen keeps its adapter, since setting it again would add the day
			// pages to a container the activity no longer shows.
			getFragmentManager().executePendingTransactions();
			// The pager id set in onCreateView is checked against the activity's views before the
			// adapter is set.
			if (getActivity().findViewById(pager.getId()) == null)
				return;
			pager.setAdapter(adapter);
			pager.setCurrentItem(currentItem, true);
			onPageSelected(currentItem);
		}
	}

	@Override
	public void setAndSelect(String andSelect) {
		this.searchQuery = andSelect;
		if (view != null) {
			StringBuffer sb = new StringBuffer();
			if (listType == OverviewFragment.LIST_TYPE_MY_SEARCH) {
				sb.append(searchQuery).append(" and ");
			}
			Vector<String> predicates = getPredicates();
			for (String predicate : predicates) {
				SessionsList list = sessionListTable.get(predicate);
				list.setAndSelect(sb.toString() + predicate + (TextUtils.isEmpty(trackQuery) ? "" : trackQuery));
			}
		}
	}

	@Override
	public String generateSearchQuery(String query) {
		return "title" + query;
	}

	@Override
	public boolean haveResults(String query, Context context) {
		boolean hasRows = false;
		Cursor c = context.getContentResolver().query(Session.SessionMetaData.CONTENT_URI, null, query, null, null);
		if (c != null) {
			if (c.getCount() > 0)
				hasRows = true;
			c.close();
		}
		return hasRows;
	}

}
