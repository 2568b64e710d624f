/*
 * Runs a text search across five content segments and shows the hits in an expandable list with
 * one group per segment. A search can start from the button, the keyboard's editor action or a
 * broadcast. It turns the box text into a LIKE condition and loads the segments one after another
 * in searchResultOrder. Each finished load starts the loader for the next segment, and after the
 * last one the state becomes SEARCH_COMPLETE. Segments with rows are added to MyGroupAdapter in
 * segment order and expanded, and segments with no rows are removed from it. Tapping a child opens
 * a detail screen or downloads the document.
 */
package com.meldavo.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.localytics.android.LocalyticsSession;
import com.meldavo.ConfGeniusApplication;
import com.meldavo.ConfgeniousPreferences;
import com.meldavo.R;
import com.meldavo.adapters.DocumentsCursorAdapter;
import com.meldavo.adapters.ExhibitionCursorAdapter;
import com.meldavo.adapters.PeopleCursorAdapter;
import com.meldavo.adapters.ProductsCursorAdapter;
import com.meldavo.adapters.SessionsCursorAdapter;
import com.meldavo.database.Booth;
import com.meldavo.database.Document;
import com.meldavo.database.Person;
import com.meldavo.database.Product;
import com.meldavo.database.Session;
import com.meldavo.fragment.adapter.BoothDetailCursorAdapter;
import com.meldavo.fragment.adapter.MultiCursorAdapter;
import com.meldavo.fragment.adapter.ProductDetailCursorAdapter;
import com.meldavo.fragment.adapter.ViewPagerStateConverterAdapter;
import com.meldavo.fragment.list.DocumentsList;
import com.meldavo.fragment.list.SessionsList;
import com.meldavo.fragment.list.SpeakersList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The fragment is its own loader callback, child-click listener, button listener and editor/key
 * listener, so all search input and loader results come back into the methods below.
 */
public class SearchFragment extends BaseFragment implements
	LoaderManager.LoaderCallbacks<Cursor>,
	ExpandableListView.OnChildClickListener,
	View.OnClickListener,
	TextView.OnEditorActionListener,
	View.OnKeyListener {

	private BroadcastReceiver br = new BroadcastReceiver(){
		 
	    @Override
	    public void onReceive(Context arg0, Intent arg1) {
	    	// A received broadcast reruns the search with whatever text is in the box at that
	    	// moment.
	    	showResult();
	    }
	};
	
    /**
     * Public constants; no code here reads them.
     */
    public static final int DIALOG_TYPE = 10;
    public static final int DIALOG_TRACK = 11;
    
    /**
     * One cursor adapter per segment, created on the first non-empty result and reused afterwards,
     * with each new cursor swapped in through changeCursor.
     */
    private SessionsCursorAdapter sessionAdapter;
    private ExhibitionCursorAdapter exhibitionAdaper;
    private DocumentsCursorAdapter documentAdapter;
    private PeopleCursorAdapter peopleAdapter;
    private ProductsCursorAdapter productsAdapter;
    /**
     * Holds every segment group with results; performSearch puts it back on the list because onKey
     * may swap in an empty adapter.
     */
    private MyGroupAdapter mAdapter;
    /**
     * Holds either the raw box text (onClick) or the built LIKE suffix (showResult), depending on
     * which method last wrote it.
     */
    private String query;
    private ConfGeniusApplication app;    
    
    /**
     * The LIKE suffix that onCreateLoader and onChildClick append to column names, for example "
     * like '%ab%'" for the text ab.
     */
    private String searchQuery;
    private EditText searchBox;
    
    /**
     * Resource ids of the segment labels, in the order the segments are loaded and grouped; the
     * same ids double as loader ids.
     */
    private ArrayList<Integer> searchResultOrder;
    
    private LocalyticsSession analytics; 
    
    /**
     * Lower-cased names of locked segments that are not authenticated; built lazily in
     * onCreateLoader and cleared in onPause.
     */
    private HashSet<String> passwordEnabledSegment;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fresh analytics session is created per view, and the screen is tagged with this
        // class's simple name.
        View view = inflater.inflate(R.layout.search_invoke, null);
        app = (ConfGeniusApplication) getActivity().getApplication();
        analytics = app.newAnalyticsSessiong();
		analytics.tagScreen(getClass().getSimpleName());
        return view;
    }
    
    /**
     * Must run before MyGroupAdapter is built, since the adapter keeps a reference to
     * searchResultOrder for placing groups.
     */
    public void initViews(){
    	getView().findViewById(R.id.searchButton).setOnClickListener(this);
    	searchBox = (EditText)getView().findViewById(R.id.searchEditBox);
    
    	searchBox.setOnEditorActionListener(this);
    	searchBox.setOnKeyListener(this);
    	searchResultOrder = new ArrayList<Integer>();
    	searchResultOrder.add(R.string.segment_speakers);
    	searchResultOrder.add(R.string.segment_products);
    	searchResultOrder.add(R.string.segment_conference);
    	searchResultOrder.add(R.string.segment_exhibition);
    	searchResultOrder.add(R.string.segment_documents);
    	
    	// The first loader call of the fragment's life uses initLoader; later calls use
    	// restartLoader.
    	loaderState = SearchLoaderState.SHOULD_INIT;
    }
    
    
    
    public void showResult(){
    	// Hiding the soft keyboard is posted to the handler so it runs after the current event has
    	// been handled.
    	new Handler().post(new Runnable(){

			@Override
			public void run() {
				InputMethodManager mgr = ( InputMethodManager ) getActivity().getSystemService( Context.INPUT_METHOD_SERVICE);
		        mgr.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
			}
    		
    	});
    	// single quotes are doubled so the text stays inside the SQL literal
    	query = " like '%"+ searchBox.getText().toString().replace("'", "''") + "%'";
        // Starts the chained loaders from the first segment; results arrive later in
        // onLoadFinished.
        performSearch(query);
        
        // Clears the empty-view text 500 ms after the search starts; onLoadFinished sets the
        // no-results text 500 ms after the second segment finishes.
        new Handler().postDelayed(new Runnable(){

			@Override
			public void run() {
				((TextView)getView().findViewById(android.R.id.empty)).setText(null);
			}
        	
		},500);
    }
    
    @Override
    public void onClick(View v) {
    	// Only a non-empty box starts a search; showResult then replaces query with the LIKE
    	// suffix.
    	query = searchBox.getText().toString();
    	if (query != null && query.length() > 0) {
    		showResult();
    		
    	}
    }

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Text made only of spaces is ignored here, unlike the button path, which does not trim.
		if(searchBox.getText() != null && searchBox.getText().toString().trim().length() > 0) {
			showResult();
		}
		// Returning true consumes every editor action, even when no search runs.
		return true;
	}

	@Override
	public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
		// Checks on key release, after the edit has reached the box, so clearing the last
		// character resets the list to the prompt and an empty group adapter.
		if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
			if (searchBox.getText() == null || searchBox.getText().toString().length() == 0) {
				((TextView)getView().findViewById(android.R.id.empty)).setText(R.string.search_string);
		    	((ExpandableListView)getView().findViewById(android.R.id.list)).setAdapter(new MyGroupAdapter(searchResultOrder));
		    }
		}
		// Returning false lets the key event continue to the EditText so typing still works.
		return false;
	}
	
	/**
	 * Adapts a set of segment cursor adapters to an expandable list: each group is a segment label
	 * id and its children are that adapter's rows.
	 */
	public static class MyGroupAdapter extends BaseExpandableListAdapter {

		/**
		 * Maps a segment label id to the cursor adapter that supplies that group's children.
		 */
		private Hashtable<Integer, SimpleCursorAdapter> childTable;
		/**
		 * Groups currently shown, by label id; a group's position here is its group position in
		 * the list.
		 */
		private Vector<Integer> groupVector;
		/**
		 * Reference order used to choose where a newly added group is inserted.
		 */
		private ArrayList<Integer> groupOrder;
		
		public MyGroupAdapter(ArrayList<Integer> groupOrder) {
			childTable = new Hashtable<Integer, SimpleCursorAdapter>();
			groupVector = new Vector<Integer>();
			this.groupOrder = groupOrder;
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Resolves the group position to its label id, then asks that segment's adapter for
			// the row, which is the cursor moved to that row.
			return childTable.get(groupVector.get(groupPosition)).getItem(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Joins the two positions as decimal text and parses the result, so group 2, child 5
			// gives "25" and then 25.
			return Integer.parseInt(""+groupPosition + childPosition);
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// Builds each row through the segment adapter without handing it a recycled view.
			return childTable.get(groupVector.get(groupPosition)).getView(childPosition, null, null);
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// The child count is the row count of that segment's current cursor.
			return childTable.get(groupVector.get(groupPosition)).getCount();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groupVector.get(groupPosition);
		}
		
		/**
		 * Used by onChildClick to tell which kind of segment a tapped child belongs to.
		 */
		public SimpleCursorAdapter getGroupAdapter(int position) {
			return childTable.get(getGroup(position));
		}
		
		@Override
		public int getGroupCount() {
			return groupVector.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			
			// Inflates a new header each time and labels it with the segment name and its row
			// count, such as the label followed by " (3)" for a cursor with three rows.
			View view = View.inflate(parent.getContext(), R.layout.list_category_expandable, null);
			view.setVisibility(View.VISIBLE);
			((TextView)view.findViewById(android.R.id.text1)).setText(parent.getContext().getString((Integer)getGroup(groupPosition)) + " (" + childTable.get(groupVector.get(groupPosition)).getCount() +  ")");
			return view;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		/**
		 * Inserts the group only if it is not already present, and always refreshes both adapters.
		 * It returns the group's current position so the caller can expand it.
		 */
		public int addGroup(Integer group, SimpleCursorAdapter childAdapter) {
			if (!groupVector.contains(group)) {
				// The insert position is the group's index in groupOrder, clipped to the end.
				// Example: for [speakers, conference], products has index 1, which is below the
				// size 2, so it is inserted to give [speakers, products, conference].
				int index = groupOrder.indexOf(group);
				if (index >= groupVector.size())
					groupVector.add(group);	
				else groupVector.insertElementAt(group, index);
				childTable.put(group, childAdapter);
			}
			childAdapter.notifyDataSetChanged();
			notifyDataSetChanged();
			// A repeated add keeps the group's existing position and returns that position.
			return groupVector.indexOf(group);
		}
		
		/**
		 * Called when a segment's new result is empty; removing a group that is absent only
		 * triggers a refresh.
		 */
		public void removeGroup(Integer group) {
			groupVector.remove(group);
			childTable.remove(group);
			notifyDataSetChanged();
		}
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        initViews();
		// Built after initViews so it holds the populated searchResultOrder list.
		mAdapter = new MyGroupAdapter(searchResultOrder);
		// The list's divider is kept in listDrawable and later passed to each segment's cursor
		// adapter.
		listDrawable = ((ExpandableListView)getView().findViewById(android.R.id.list)).getDivider();
		((ExpandableListView)getView().findViewById(android.R.id.list)).setAdapter(mAdapter);
		((ExpandableListView)getView().findViewById(android.R.id.list)).setOnCreateContextMenuListener(this);
        ((ExpandableListView)getView().findViewById(android.R.id.list)).setEmptyView(getView().findViewById(android.R.id.empty));
        ((ExpandableListView)getView().findViewById(android.R.id.list)).setOnChildClickListener(this);
	}
	
	/**
	 * Counts loader results delivered since the last performSearch; only the value 2 triggers
	 * anything.
	 */
	int loadCount = 0;
	
	/**
	 * SHOULD_INIT: use initLoader next; SHOULD_RESTART: use restartLoader; SEARCH_COMPLETE: the
	 * chain ran past the last segment.
	 */
	enum SearchLoaderState {
		SHOULD_INIT, SHOULD_RESTART, SEARCH_COMPLETE
	}
	
	private SearchLoaderState loaderState;
	
	/**
	 * Loads the segment at the given index, using the segment's label id as the loader id. An
	 * index past the end ends the chain. In SEARCH_COMPLETE state the switch matches no case, so
	 * nothing loads until performSearch resets the state.
	 */
	public void callLoaderForIndex(int position) {
		if (searchResultOrder.size() > position) {
			switch (loaderState) {
			case SHOULD_INIT :
				getLoaderManager().initLoader(searchResultOrder.get(position), null, this);
				// Only the first loader call ever uses initLoader; after it the state stays
				// SHOULD_RESTART until the chain ends.
				loaderState = SearchLoaderState.SHOULD_RESTART;
				break;
			case SHOULD_RESTART	:
				getLoaderManager().restartLoader(searchResultOrder.get(position), null, this);
				break;
			}
		} else {
			// Reached from onLoadFinished once the last segment, documents, has finished loading.
			loaderState = SearchLoaderState.SEARCH_COMPLETE;
		}
	}
	
	/**
	 * Resets the result counter and puts mAdapter back on the list, then starts the chain at the
	 * first segment.
	 */
	public void performSearch(String query) {
		loadCount  = 0;
		((ExpandableListView)getView().findViewById(android.R.id.list)).setAdapter(mAdapter);
		searchQuery = query;
		try {
			// After a finished search, the state is reset so the new query restarts the loaders
			// instead of being ignored by callLoaderForIndex.
			if (loaderState == SearchLoaderState.SEARCH_COMPLETE)
				loaderState = SearchLoaderState.SHOULD_RESTART;
			callLoaderForIndex(0);
		} catch (Exception e) {
			// Any exception from starting the loader is printed and the search is dropped.
			e.printStackTrace();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Forces the locked-segment set to be rebuilt on the next load, so authentication done
		// while the fragment was paused is seen.
		passwordEnabledSegment = null;
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// With no search yet, the selections compare against the literal '---' instead of a LIKE
		// pattern.
		if (searchQuery == null) searchQuery = " = '---'";
		if (passwordEnabledSegment == null) {
			String[] segments = ConfgeniousPreferences.getInstance(getActivity()).SEGEMENTED_CONTROLS_OVERVIEW;
			passwordEnabledSegment = new HashSet<String>();
			// Each entry is split on ':'. Only entries with exactly two parts whose authenticated
			// flag is false are locked. The flag key is the segment type's string followed by
			// "authenticated".
			for(String s : segments) {
				String[] values = s.split(":");
				if(values.length == 2 && ! ConfgeniousPreferences.getSharedPreferences(getActivity()).getBoolean(getString(getSegmentType(values[0]))+"authenticated", false)) {
					passwordEnabledSegment.add(values[0].toLowerCase());
				}
			}
		}
		// Stays null for an id that matches no segment.
		CursorLoader loader = null;
		String descriptionSearch = "";
		// When description search is on, the prefix is ORed in front of each unlocked segment's
		// condition; a locked segment matches nothing.
		if (ConfgeniousPreferences.getInstance(getActivity()).SEARCH_IN_DESCRIPTIONS) descriptionSearch = "description"+searchQuery+" or ";
		// Each segment queries its own content URI. An unlocked segment ORs the optional
		// description condition with its own columns, for example "description like '%ab%' or
		// title like '%ab%'" for products.
		if (id == R.string.segment_conference) {
			if (passwordEnabledSegment.contains("conference")) {
				loader = new CursorLoader(getActivity(), Session.SessionMetaData.CONTENT_URI, null, "title='---'", null, null);
			} else {
				if (ConfgeniousPreferences.getInstance(getActivity()).SEARCH_IN_DESCRIPTIONS)
					descriptionSearch = "description"+searchQuery+" or ";
		        // Sessions match on type or title, sorted by the order from Session.getOrderBy for
		        // the application context.
		        loader = new CursorLoader(getActivity(), Session.SessionMetaData.CONTENT_URI, null, descriptionSearch+"type"+searchQuery+" or title"+searchQuery, null, Session.getOrderBy(getActivity().getApplicationContext()));
			}
		} else if (id == R.string.segment_exhibition) {
			if (passwordEnabledSegment.contains("exhibition")) {
				loader = new CursorLoader(getActivity(), Booth.BoothMetaData.CONTENT_URI, null, "title='---'", null,null);
			} else {
				loader = new CursorLoader(getActivity(), Booth.BoothMetaData.CONTENT_URI, null, descriptionSearch+"title" +searchQuery, null, Booth.SORT_ORDER);
			}
		} else if (id == R.string.segment_documents){
			if (passwordEnabledSegment.contains("documents")) {
				loader = new CursorLoader(getActivity(), Document.DocumentMetaData.CONTENT_URI, null, "title='---'", null, null);
			} else {
				// Documents never include the description condition, only the title.
				loader = new CursorLoader(getActivity(), Document.DocumentMetaData.CONTENT_URI, null, "title" + searchQuery, null, "upper(title) ASC");
			}
		} else if (id == R.string.segment_speakers) {
			if (passwordEnabledSegment.contains("speakers")) {
				loader = new CursorLoader(getActivity(), Person.PersonMetaData.CONTENT_URI, null, "full_name='---'", null, null);
			} else {
				// Speakers match on full name but sort by last name and then first name, ignoring
				// case.
				loader = new CursorLoader(getActivity(), Person.PersonMetaData.CONTENT_URI, null, descriptionSearch+"full_name" + searchQuery, null, "upper(last_name) ASC, upper(first_name) ASC ");
			}
		}  else if (id == R.string.segment_products) {
			if (passwordEnabledSegment.contains("products")) {
				loader = new CursorLoader(getActivity(), Product.ProductsMetaData.CONTENT_URI, null, "title='---'", null, null);
			} else {
				loader = new CursorLoader(getActivity(), Product.ProductsMetaData.CONTENT_URI, null, descriptionSearch+"title" + searchQuery, null, "upper(title) ASC");
			}
		} 
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		
		// Counted for every result, empty or not, including the second result that triggers the
		// no-results text.
		loadCount++;
		int index;
		// The loader id is the segment's label id, which picks the adapter and the group.
		int id = loader.getId();
		if (id == R.string.segment_conference) {
			if (cursor != null && cursor.getCount() > 0) {
				// The adapter is created with no cursor and gets its cursor through changeCursor
				// on the next line.
				if (sessionAdapter == null) {
					sessionAdapter = new SessionsCursorAdapter(getActivity(),
							R.layout.session_cursor_list_item, null, false, listDrawable, false,false,false,activityComponent);
				}
				// changeCursor swaps in the new result and closes the adapter's previous cursor.
				sessionAdapter.changeCursor(cursor);
				// The group is added, or refreshed if already present, and its position is
				// returned for expanding.
				index = mAdapter.addGroup(id, sessionAdapter);
				
				// The group is expanded only when the list reports more rows than that position.
				if (((ExpandableListView)getView().findViewById(android.R.id.list)).getCount() > index)
					((ExpandableListView)getView().findViewById(android.R.id.list)).expandGroup(index);
			} else {
				mAdapter.removeGroup(id);
			}
		}
		else if (id == R.string.segment_exhibition){
			if (cursor != null && cursor.getCount() > 0) {
				if (exhibitionAdaper == null)
					exhibitionAdaper = new ExhibitionCursorAdapter(getActivity(),R.layout.document_booth_cursor_list_item, cursor, false,false, null, listDrawable);
				exhibitionAdaper.changeCursor(cursor);
				index = mAdapter.addGroup(id, exhibitionAdaper);
				
				if (((ExpandableListView)getView().findViewById(android.R.id.list)).getCount() > index)
					((ExpandableListView)getView().findViewById(android.R.id.list)).expandGroup(index);
			} else {
				mAdapter.removeGroup(id);
			}
		} else if (id == R.string.segment_documents){
			if (cursor != null && cursor.getCount() > 0) {
				if (documentAdapter == null)
					documentAdapter = new DocumentsCursorAdapter(getActivity(), R.layout.document_booth_cursor_list_item, null, false, listDrawable);	
				documentAdapter.changeCursor(cursor);
				index = mAdapter.addGroup(id, documentAdapter);
				
				if (((ExpandableListView)getView().findViewById(android.R.id.list)).getCount() > index)
					((ExpandableListView)getView().findViewById(android.R.id.list)).expandGroup(index);
			} else {
				mAdapter.removeGroup(id);
			}
		} else if (id == R.string.segment_speakers) {
			if (cursor != null && cursor.getCount() > 0) {
				if (peopleAdapter == null)
					peopleAdapter = new PeopleCursorAdapter(getActivity(), R.layout.document_booth_cursor_list_item, null, false, listDrawable, false);
				peopleAdapter.changeCursor(cursor);
				index = mAdapter.addGroup(id, peopleAdapter);
				
				if (((ExpandableListView)getView().findViewById(android.R.id.list)).getCount() > index)
					((ExpandableListView)getView().findViewById(android.R.id.list)).expandGroup(index);
			} else {
				mAdapter.removeGroup(id);
			}
		} else if (id == R.string.segment_products) {
			if (cursor != null && cursor.getCount() > 0) {
				if (productsAdapter == null)
					productsAdapter = new ProductsCursorAdapter(getActivity(), R.layout.document_booth_cursor_list_item, null, activityComponent, false, false, listDrawable);
				productsAdapter.changeCursor(cursor);
				index = mAdapter.addGroup(id, productsAdapter);

				if (((ExpandableListView)getView().findViewById(android.R.id.list)).getCount() > index)
					((ExpandableListView)getView().findViewById(android.R.id.list)).expandGroup(index);
			} else {
				mAdapter.removeGroup(id);
			}
		}
		// Starts the next segment in searchResultOrder. After the last segment, this marks the
		// search complete.
		callLoaderForIndex(searchResultOrder.indexOf(id) + 1);
		
		// Shows the no-results text 500 ms after the second segment finishes, but only for a real
		// search, not the '---' default. It uses the activity's view, and if results exist the
		// list hides the empty view anyway.
		if (loadCount == 2 && searchQuery != null && searchQuery.length() > 0 && !searchQuery.equals(" = '---'")) {
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					((TextView)getActivity().findViewById(android.R.id.empty)).setText(R.string.empty_search_text);
				}
			}, 500);
			
		}
	}

	/**
	 * No cursor is released here; the adapters keep theirs until the next changeCursor.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		
		String descriptionSearch = "";
		if (ConfgeniousPreferences.getInstance(getActivity()).SEARCH_IN_DESCRIPTIONS) descriptionSearch = "description"+searchQuery+" or ";
		
		// Finds the tapped group's segment adapter; the instanceof chain below picks the action by
		// adapter class.
		SimpleCursorAdapter cursorAdapter = ((MyGroupAdapter)parent.getExpandableListAdapter()).getGroupAdapter(groupPosition);
		
		if (cursorAdapter instanceof SessionsCursorAdapter) {
			if (ConfgeniousPreferences.getInstance(getActivity()).SEARCH_IN_DESCRIPTIONS)
				descriptionSearch = "description"+searchQuery+" or ";
			// Reads uuid and parent from the tapped row before opening the session list.
			Cursor c = (Cursor)cursorAdapter.getItem(childPosition);
			String uuid = c.getString(c.getColumnIndex("uuid"));
			String parentuuid = c.getString(c.getColumnIndex("parent"));

			// With this preference on, tapping a sub-session opens its parent session instead.
			if (ConfgeniousPreferences.getInstance(getActivity()).SHOW_PARENT_WHEN_CLICKING_ON_SUBSESSION) {
				if (!TextUtils.isEmpty(parentuuid)) {
					uuid = parentuuid;
				}
			} 
			// Opens a session list filtered to that single uuid.
			SessionsList.pushNewListFragment(getActivity(), "uuid='" + uuid + "'", childPosition);
		} else if (cursorAdapter instanceof ExhibitionCursorAdapter) {
			// Re-runs the exhibition search with the same selection and sort as the loader, so
			// childPosition points at the tapped booth in the pager.
			Cursor normalCursor = getActivity().managedQuery(Booth.BoothMetaData.CONTENT_URI, null, descriptionSearch+"title"+searchQuery, null, Booth.SORT_ORDER);
			MultiCursorAdapter adapter = new BoothDetailCursorAdapter(getActivity());
	        adapter.addCursor(normalCursor);
	        ViewPagerStateConverterAdapter.pushNewConverterAdapter(getActivity(), adapter, childPosition);
		} else if (cursorAdapter instanceof DocumentsCursorAdapter) {
			// Fills a Document from the tapped row and hands it to DocumentsList for download.
			Document document = new Document();
			document.setValues((Cursor)cursorAdapter.getItem(childPosition));
			DocumentsList.downloadDocument(getActivity(), document);
		} else if (cursorAdapter instanceof PeopleCursorAdapter) {
			// Re-runs the speaker search with the loader's selection and sort, so childPosition
			// picks the tapped person in the detail list.
			Cursor normalCursor =getActivity().managedQuery(Person.PersonMetaData.CONTENT_URI, null, descriptionSearch+"full_name"+searchQuery, null, "upper(last_name) ASC, upper(first_name) ASC ");
			SpeakersList.pushNewPersonDetailList(getActivity(), normalCursor, childPosition);
		} else if (cursorAdapter instanceof ProductsCursorAdapter) {
			// Same selection and order as the products loader, so childPosition lines up.
			Cursor normalCursor = getActivity().managedQuery(Product.ProductsMetaData.CONTENT_URI, null, descriptionSearch+"title"+searchQuery, null, "upper(title) ASC");
			// Wraps the product rows in a detail pager that opens at the tapped position.
			MultiCursorAdapter adapter = new ProductDetailCursorAdapter(getActivity());
			adapter.addCursor(normalCursor);
			ViewPagerStateConverterAdapter.pushNewConverterAdapter(getActivity(), adapter, childPosition);
		}
		// Every child click is reported as handled.
		return true;
	}
}
