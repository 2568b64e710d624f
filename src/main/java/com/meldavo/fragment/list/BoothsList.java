/*
 * Lists booths from the booth content provider, with an optional section of recommended booths
 * above the others and an optional spinner that filters by track. Loader 0 fetches the recommended
 * booths, loader 1 fetches all booths, and both add the extra selection and the track clause. A
 * third loader, keyed by the filter container's id, fetches only the tracks that have booths, for
 * the spinner. Picking a track or setting a new selection restarts loaders 0 and 1. A click runs
 * the same queries again into a MultiCursorAdapter and opens a pager at the clicked row.
 */
package com.meldavo.fragment.list;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldavo.ConfgeniousPreferences;
import com.meldavo.R;
import com.meldavo.adapters.CustomSectionIndexerSeparatedListAdapter;
import com.meldavo.adapters.ExhibitionCursorAdapter;
import com.meldavo.adapters.TracksCursorAdapter;
import com.meldavo.database.Booth;
import com.meldavo.database.Track;
import com.meldavo.fragment.BaseFragment;
import com.meldavo.fragment.adapter.BoothDetailCursorAdapter;
import com.meldavo.fragment.adapter.MultiCursorAdapter;
import com.meldavo.fragment.adapter.ViewPagerStateConverterAdapter;
import com.meldavo.utils.MEGEventsLog;

import java.util.Hashtable;

public class BoothsList extends BaseFragment implements
	LoaderManager.LoaderCallbacks<Cursor>,
	AdapterView.OnItemSelectedListener,
	AdapterView.OnItemClickListener,
	FilterableList {

	/**
	 * Extra SQL condition joined with " and " onto every booth query; it may be null or empty.
	 */
	private String andSelect;
	private CustomSectionIndexerSeparatedListAdapter adapter;
	private boolean showRecommendations;
	private ExhibitionCursorAdapter recommendationAdapter;
	private ExhibitionCursorAdapter normalAdapter;
	private TracksCursorAdapter tracksAdapter;
	private View view;
	private boolean showNotes;
	/**
	 * Set by onLoadFinished, so a view that is created after the data has arrived can hide its
	 * progress bar at once.
	 */
	private boolean dataLoaded;
	/**
	 * Track condition of the form " track_uuid='…'", or empty when all tracks are shown.
	 */
	private String trackQuery;
	
	public void setBoothsListProperties(boolean showRecommendations, String select, boolean showNotes) {
		this.andSelect = select;
		this.showRecommendations = showRecommendations;
		this.showNotes = showNotes;
	}

	private void initializeTracksAdapter() {
		tracksAdapter = new TracksCursorAdapter(getActivity(), null, R.string.segment_exhibition);
		((Spinner) getView().findViewById(R.id.trackSelector)).setAdapter(tracksAdapter);
		((Spinner) getView().findViewById(R.id.trackSelector)).setOnItemSelectedListener(this);
		tracksAdapter.setDropDownViewResource(R.layout.spinner_list_item);
		// When the track filter is turned off, the tracks loader never starts and the filter row
		// stays hidden.
		if (ConfgeniousPreferences.getInstance(null).SHOW_TRACKS_FILTER_BOOTH)
			getLoaderManager().initLoader(R.id.boothFiltersContainer, null, this);
		else
			getView().findViewById(R.id.boothFiltersContainer).setVisibility(View.GONE);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A list the system recreates takes back the properties saved in saveInstanceState.
		if (savedInstanceState != null)
			setBoothsListProperties(savedInstanceState.getBoolean("showRecommendations"), savedInstanceState.getString("andSelect"), savedInstanceState.getBoolean("showNotes"));

		listDrawable = new ListView(getActivity()).getDivider();
		
		// A non-null normalAdapter means the fragment instance kept its adapters, so the loaders
		// are restarted to query again instead of building new adapters.
		if (showRecommendations) {
			if (normalAdapter == null) {
				recommendationAdapter = new ExhibitionCursorAdapter(getActivity(), R.layout.document_booth_cursor_list_item, null, false,false, activityComponent, listDrawable);
				normalAdapter = new ExhibitionCursorAdapter(getActivity(), R.layout.document_booth_cursor_list_item, null,	activityComponent, listDrawable);
				adapter = new CustomSectionIndexerSeparatedListAdapter(getActivity(), R.layout.list_category, android.R.id.text1);

				// The recommendation adapter goes first and the normal adapter second, so
				// recommended rows show above all booths.
				adapter.addReommendationAdapter(recommendationAdapter);
				adapter.addValueAdapter(" test ", normalAdapter);
				getLoaderManager().initLoader(0,null, this);
				getLoaderManager().initLoader(1,null, this);

			} else {
				getLoaderManager().restartLoader(0, null, this);
				getLoaderManager().restartLoader(1, null, this);
			}
		} else if (normalAdapter == null) {
			normalAdapter = new ExhibitionCursorAdapter(getActivity(), R.layout.document_booth_cursor_list_item, null, true,
					false, activityComponent, listDrawable);
			normalAdapter.setShowNotes(showNotes);
			getLoaderManager().initLoader(1, null, this);
		} else
			getLoaderManager().restartLoader(1, null, this);

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (view == null) {
			view = View.inflate(getActivity(), R.layout.booth_list, null);
			((ListView) view.findViewById(android.R.id.list)).setOnItemClickListener(this);
			((ListView) view.findViewById(android.R.id.list)).setEmptyView(view.findViewById(android.R.id.empty));
			if (getEmptyTextId() != 0)
				((TextView) view.findViewById(R.id.emptyText)).setText(getEmptyTextId());
			if (getEmptyImageId() != 0)
				((ImageView) view.findViewById(R.id.emptyImage)).setImageResource(getEmptyImageId());
			// The second argument is 0 when there are no recommended rows; otherwise it is 1 for
			// the recommendation adapter and the recommended count plus 1 for the normal adapter.
			// For example, 3 recommended rows give 1 and 4.
			if (recommendationAdapter != null) {
				recommendationAdapter.setListView((ListView) view.findViewById(android.R.id.list), recommendationAdapter.getCount() == 0 ? 0 :1);
			}
			if (normalAdapter != null) {
				normalAdapter.setListView((ListView) view.findViewById(android.R.id.list), (recommendationAdapter == null || recommendationAdapter.getCount() == 0 )?0 :(recommendationAdapter.getCount() + 1));
			}
		} else {
			ViewGroup vg = (ViewGroup) view.getParent();
			if (vg != null)
				vg.removeView(view);
		}
		return view;
	}
	@Override
	public void saveInstanceState(Bundle outState) {
		outState.putBoolean("showRecommendations", showRecommendations);
		outState.putString("andSelect", andSelect);
		outState.putBoolean("showNotes", showNotes);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initializeTracksAdapter();
		// Only the recommendations mode uses the composite adapter; otherwise the list binds the
		// normal adapter directly.
		if (showRecommendations)
			((ListView) getView().findViewById(android.R.id.list)).setAdapter(adapter);
		else
			((ListView) getView().findViewById(android.R.id.list)).setAdapter(normalAdapter);
		
		if (dataLoaded)
			getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
		
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		if (getView() != null)
			getView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		String [] projection = null;
		StringBuilder select = new StringBuilder();
		Loader<Cursor> loader = null;
		// Conditions are joined with " and " only when something comes before them. Example:
		// loader 0 with andSelect "hall='A'" and a track chosen gives "recommended=1 and hall='A'
		// and  track_uuid='x'". Loader 1 with no extras gives an empty selection.
		if (id == 0 || id == 1) {
			switch(id) {
				case 0:
					select.append("recommended=1");
					break;
				case 1:
					break;
			}
			if (!TextUtils.isEmpty(andSelect)) {
				if (select.length() > 0)
					select.append(" and ");
				select.append(andSelect);
			}
			if (!TextUtils.isEmpty(trackQuery)) {
				if (select.length() > 0)
					select.append(" and ");
				select.append(trackQuery);
			}
			loader = new CursorLoader(getActivity(), Booth.BoothMetaData.CONTENT_URI, projection, select.toString(), null, Booth.SORT_ORDER);
		} else if (id == R.id.boothFiltersContainer) {
			Hashtable<String, String> trackCountTable = new Hashtable<String, String>();
			// Groups booths that have a non-empty track_uuid and counts the booths in each group.
			// Column 1 holds the track uuid and column 2 holds the count.
			Cursor tracks = getActivity().getContentResolver().query(Booth.BoothMetaData.CONTENT_URI, new String[]{"_id", "track_uuid", "count(track_uuid)"}, "track_uuid > '' group by track_uuid", null, null);
			StringBuilder tracksQuery = new StringBuilder();
			if (tracks != null && tracks.getCount() > 0) {
				// Builds "uuid in ('a','b')" by adding each uuid with a trailing comma, then
				// deleting the last comma. The count table maps each uuid to a suffix such as "
				// (4)".
				tracksQuery.append("uuid").append(" in (");
				while (tracks.moveToNext()) {
					tracksQuery.append("'").append(tracks.getString(1)).append("',");
					trackCountTable.put(tracks.getString(1), " (" + tracks.getString(2) +")");
				}
				tracksQuery.deleteCharAt(tracksQuery.length() - 1);
				tracksQuery.append(")");
				tracksAdapter.setSessionCountTable(trackCountTable);
				loader = new CursorLoader(getActivity(), Track.TrackMetaData.CONTENT_URI, null, tracksQuery.toString(), null,	"title ASC");
			}
			else
				getView().findViewById(R.id.boothFiltersContainer).setVisibility(View.GONE);
			if (tracks != null)
				tracks.close();
		}	
		return  loader;
	}
	
	@Override
	public void onPause() {
		// Clears the memoryCache inherited from BaseFragment whenever the list leaves the screen.
		memoryCache.clear();
		super.onPause();
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
			case 0:
				// The offsets depend on the recommended count, so they are set again from the new
				// cursor before it is swapped in.
				recommendationAdapter.setListView((ListView)view.findViewById(android.R.id.list), cursor != null && cursor.getCount() > 0 ?1:0 );
				normalAdapter.setListView((ListView)view.findViewById(android.R.id.list), cursor != null && cursor.getCount() > 0 ? (cursor.getCount() + 1) : 0);
				recommendationAdapter.changeCursor(cursor);
				adapter.notifyDataSetChanged();
				break;
			case 1:
				
				normalAdapter.changeCursor(cursor);
				// The composite adapter is null when recommendations are off, so the normal
				// adapter is told about the change directly.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				} else {
					normalAdapter.notifyDataSetChanged();
				}
				break;
		}
		// Tracks that load show the filter row and feed the spinner; an empty result hides the
		// row.
		if (loader.getId() == R.id.boothFiltersContainer)
			if (cursor.getCount() > 0) {
				getView().findViewById(R.id.boothFiltersContainer).setVisibility(View.VISIBLE);
				tracksAdapter.swapCursor(cursor);
			} else
				getView().findViewById(R.id.boothFiltersContainer).setVisibility(View.GONE);
		if (getView() != null)
			getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
		dataLoaded = true;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View clickedView,
			int position, long id) {
		MultiCursorAdapter adapter = new BoothDetailCursorAdapter(getActivity());
		String [] projection = null;
		StringBuilder select = new StringBuilder();
		// The same selections as the loaders, so the pager's cursors line up with the rows of the
		// list.
		select.append("recommended=1");
		if (!TextUtils.isEmpty(andSelect)) {
			if (select.length() > 0)
				select.append(" and ");
			select.append(andSelect);
		}
		if (!TextUtils.isEmpty(trackQuery)) {
			if (select.length() > 0)
				select.append(" and ");
			select.append(trackQuery);
		}
		Cursor recommendationCursor = null;
		if (showRecommendations) {
			recommendationCursor = getActivity().managedQuery(Booth.BoothMetaData.CONTENT_URI,projection, select.toString(), null, Booth.SORT_ORDER);
			
			// With recommended rows present, the position is lowered by one before it goes to the
			// pager.
			if (recommendationCursor != null && recommendationCursor.getCount() > 0)
				position--;
				
		}
		Cursor normalCursor;
		// The normal query uses andSelect and trackQuery together, trackQuery alone, or else
		// andSelect as it is, which may be empty.
		if (!TextUtils.isEmpty(trackQuery) && !TextUtils.isEmpty(andSelect)) {
			normalCursor = getActivity().managedQuery(Booth.BoothMetaData.CONTENT_URI,projection, andSelect + " and "+trackQuery, null, Booth.SORT_ORDER);
		} else if (!TextUtils.isEmpty(trackQuery) && TextUtils.isEmpty(andSelect)) {
			normalCursor = getActivity().managedQuery(Booth.BoothMetaData.CONTENT_URI,projection, trackQuery, null, Booth.SORT_ORDER);
		} else {
			normalCursor = getActivity().managedQuery(Booth.BoothMetaData.CONTENT_URI,projection, andSelect, null, Booth.SORT_ORDER);
		}
		adapter.addCursor(recommendationCursor);
		adapter.addCursor(normalCursor);
		ViewPagerStateConverterAdapter.pushNewConverterAdapter(getActivity(), adapter, position);
	}

	@Override
	public void setAndSelect(String string) {
		this.andSelect = string;
		// Any exception from restarting the loaders is caught and dropped, so the new selection is
		// still stored.
		try {
			if (showRecommendations) {
				getLoaderManager().restartLoader(0, null, this);
			}
			getLoaderManager().restartLoader(1, null, this);
		}catch (Exception e) {}
	}
	
	public void setAndSelectTrack(String string) {
		this.trackQuery = string;
		try {
			if (showRecommendations) {
				getLoaderManager().restartLoader(0, null, this);
			}
			getLoaderManager().restartLoader(1, null, this);
		}catch (Exception e) {}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View selectedView,
			int position, long id) {
		// Spinner entry 0 is "All Tracks", so entry n maps to cursor row n-1. Column 2 of that row
		// is logged and column 1 becomes the track clause.
		if (position > 0) {
			MEGEventsLog.logEvent(getActivity(), "Track clicked: " + ((Cursor)parent.getItemAtPosition(position-1)).getString(2));
			trackQuery = " track_uuid=" + "'"+((Cursor)parent.getItemAtPosition(position-1)).getString(1)+"'";
			setAndSelectTrack(trackQuery);
		} else  {
			trackQuery = "";
			MEGEventsLog.logEvent(getActivity(), "Track clicked: All Tracks");
			// Clears the track filter and restarts the loaders with the unchanged selection.
			setAndSelect(andSelect);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	@Override
	public String generateSearchQuery(String searchQuery) {
		// Prefixes "title" and appends a grouping, e.g. " like '%x%'" becomes "title like '%x%'
		// group by uuid".
		return "title" + searchQuery + " group by uuid";
	}

	@Override
	public boolean haveResults(String query, Context context) {
		// Returns true only when the query yields at least one row; a null cursor gives false, and
		// any cursor that was opened is closed.
		Cursor c = context.getContentResolver().query(Booth.BoothMetaData.CONTENT_URI, null, query, null, null);
		boolean hasRows = false;
		if (c != null) {
			if (c.getCount() > 0)
				hasRows = true;
			c.close();
		}
		return hasRows;
	}	
}
