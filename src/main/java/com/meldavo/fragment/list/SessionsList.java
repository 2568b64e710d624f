/*
 * Shows a list of sessions read from the session content provider, filtered by the SQL fragment in
 * andSelect, with an optional block of recommended sessions above the normal rows. The caller sets
 * the filter and flags through setSessionsListProperties before onCreate builds the adapters.
 * onStart starts loader 0 for recommended rows (only when recommendations are shown) and loader 1
 * for all matching rows. onLoadFinished swaps in each cursor, recomputes each adapter's row offset
 * and scrolls to the current hour. A click re-queries both sets and opens a paged detail view at
 * the clicked position.
 */
package com.meldavo.fragment.list;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.adapters.CustomSectionIndexerSeparatedListAdapter;
import com.meldavo.adapters.SessionsCursorAdapter;
import com.meldavo.database.Session;
import com.meldavo.database.Session.SessionMetaData;
import com.meldavo.fragment.BaseFragment;
import com.meldavo.fragment.adapter.MultiCursorAdapter;
import com.meldavo.fragment.adapter.SessionDetailCursorAdapter;
import com.meldavo.fragment.adapter.ViewPagerStateConverterAdapter;

public class SessionsList extends BaseFragment 
    implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, FilterableList
{
    /**
     * Decides whether loader 0 runs and whether a sectioned adapter wraps the recommendation and
     * normal adapters.
     */
    private boolean showRecommendations;
    private boolean showNotes;
    /**
     * SQL selection fragment added to both loaders' queries; scrollToCurrentTime also searches it
     * for today's yyyyMMdd string.
     */
    private String andSelect;
    private SessionsCursorAdapter normalAdapter;
    private SessionsCursorAdapter recommendationAdapter;
    /**
     * Non-null only in recommendation mode, which onLoadFinished uses to pick the adapter to
     * notify.
     */
    private CustomSectionIndexerSeparatedListAdapter adapter;
    
    /**
     * Set after any load finishes, so onActivityCreated can hide the progress bar if data arrived
     * before the view was ready.
     */
    private boolean dataLoaded;
    
    public SessionsList()
    {
    }
    
    /**
     * onCreate reads showRecommendations and showNotes, so this must run before the fragment is
     * created to take effect.
     */
    public void setSessionsListProperties(boolean showRecommendations, String andSelect, boolean showNotes)
    {
        this.andSelect = andSelect;
        this.showRecommendations = showRecommendations;
        this.showNotes = showNotes;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (showRecommendations)
        {
            // Keeps the existing adapters if onCreate runs again on the same instance.
            if (normalAdapter == null)
            {
                recommendationAdapter = 
                    new SessionsCursorAdapter(this.getActivity(), R.layout.session_cursor_list_item, null, false, listDrawable, false, false, false, activityComponent);
                normalAdapter = 
                    new SessionsCursorAdapter(this.getActivity(), R.layout.session_cursor_list_item, null, listDrawable, activityComponent);
                
                adapter = new CustomSectionIndexerSeparatedListAdapter(getActivity(), R.layout.list_category,android.R.id.text1);
                adapter.addReommendationAdapter(recommendationAdapter);
                // The recommendations and their single header row come first, so normal rows start
                // after recommendation count plus one.
                adapter.addValueAdapter(" test ", normalAdapter);
            }
        }
        else
        {
            if (normalAdapter == null)
            {
                normalAdapter = 
                    new SessionsCursorAdapter(this.getActivity(), R.layout.session_cursor_list_item, null, listDrawable, activityComponent);
                // Only the plain list passes showNotes on to its adapter.
                normalAdapter.setShowNotes(showNotes);
            }
       }
    }
    
    @Override
    public void onStart() 
    {
        super.onStart();
        if(showRecommendations) 
        {
            // initLoader hands back an existing loader with the same id instead of starting a new
            // query.
            this.getLoaderManager().initLoader(0, null, this);
        }
        this.getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        //scroll to now-sessions
        scrollToCurrentTime();
    }

    /**
     * Does nothing unless andSelect holds today's yyyyMMdd string; column 3 of each row is
     * compared with the current yyyyMMdd plus the 24-hour hour (kk, 01 to 24).
     */
    private void scrollToCurrentTime(){
       //TODO: Make day selection more robust
       try {
        if (andSelect.contains(DateFormat.format("yyyyMMdd", System.currentTimeMillis()).toString())){
             String currentTime = DateFormat.format("yyyyMMddkk", System.currentTimeMillis()).toString();
             int finalPos = -1;
             int lastKnownPos = -1;
             int recommCount = 0;
             // recommendations plus their section header come before the normal rows
             if (recommendationAdapter != null && recommendationAdapter.getCount() > 0){
            	 // Adds one for the recommendation header row.
            	 recommCount = recommendationAdapter.getCount() + 1;
             }
                for (int k = 0; k < normalAdapter.getCount(); k++){
                     Cursor c = (Cursor) normalAdapter.getItem(k);
                     // The first row whose value begins with the current hour prefix is taken at
                     // once.
                     if (c.getString(3).startsWith(currentTime)){
                     finalPos = k+recommCount;
                     break;
                     }
                     // Appending two zeros to the hour prefix gives the number each row is
                     // compared with; the loop keeps overwriting, so lastKnownPos ends on the last
                     // row below it.
                     if (Long.parseLong(c.getString(3))<(Long.parseLong(currentTime+"00"))){
                        lastKnownPos = k + recommCount;
                     }
                }

                // An exact-hour row wins; otherwise the last earlier row is used; if neither
                // exists the list does not move.
                if (finalPos >= 0){
                    ((ListView) getView().findViewById(android.R.id.list)).setSelectionFromTop(finalPos, 0);
                   return;
                }
                if (lastKnownPos >= 0){
                    ((ListView) getView().findViewById(android.R.id.list)).setSelectionFromTop(lastKnownPos, 0);
                }
             }
       } catch (Exception ignore) {
             ignore.printStackTrace();
       }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        // view starts as null, so a fresh layout is inflated on every call.
        View view = null;
        if (view == null)
        {
            view = View.inflate(this.getActivity(), R.layout.list, null);
            ListView listView = (ListView) view.findViewById(android.R.id.list);
            listView.setOnItemClickListener(this);
            listView.setFastScrollEnabled(false);
            listView.setEmptyView(view.findViewById(android.R.id.empty));
            // A zero id means no custom empty-state text or image is set.
            if (this.getEmptyTextId() != 0)
            {
                ((TextView) view.findViewById(R.id.emptyText)).setText(this.getEmptyTextId());
            }
            if (this.getEmptyImageId() != 0)
            {
                ((ImageView) view.findViewById(R.id.emptyImage)).setImageResource(this.getEmptyImageId());
            }
        }
        
        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);
        
        ListView listView = (ListView) this.getView().findViewById(android.R.id.list);
        
        if (recommendationAdapter != null)
        {
            // The second argument is the number of rows before this adapter's own rows: just the
            // header for recommendations, or zero when there are none.
            recommendationAdapter.setListView(listView, (recommendationAdapter.getCount() == 0) ? 0 : 1);
        }
        
        if (normalAdapter != null)
        {
            // Example: with 3 recommendations, normal rows start at position 4; with none they
            // start at 0.
            normalAdapter.setListView(listView, ((recommendationAdapter != null) && (recommendationAdapter.getCount() != 0)) ? recommendationAdapter.getCount() + 1 : 0 );
        }
        
        if(showRecommendations)
        {
            ((ListView) this.getView().findViewById(android.R.id.list)).setAdapter(adapter);
        }
        else
        {
            ((ListView) this.getView().findViewById(android.R.id.list)).setAdapter(normalAdapter);
        }
        
        // Covers a load that finished before the view existed, when onLoadFinished could not hide
        // the bar.
        if (dataLoaded)
        {
            this.getView().findViewById(R.id.progressBar).setVisibility(View.GONE); 
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) 
    {
        // The view can be null, for example when setAndSelect restarts a loader before or after
        // the view's lifetime.
        if (this.getView() != null)
        {
            this.getView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        }
        
        String[] projection = null;
        StringBuilder select = new StringBuilder();
        // Only loader 0 adds the recommended filter.
        switch(id) 
        {
            case 0:
                select.append("recommended=1");
            break;
        }
        if(!TextUtils.isEmpty(this.andSelect))
        {
        	// Example: loader 0 with andSelect X gets "recommended=1 and X"; loader 1 gets just
        	// "X", or an empty selection when andSelect is empty.
        	if(select.length()>0) {
        		select.append(" and ");
        	}
            select.append(andSelect);
        }
        CursorLoader loader = 
            new CursorLoader(this.getActivity(), SessionMetaData.CONTENT_URI, projection, select.toString(), null, Session.getOrderBy(getActivity().getApplicationContext()));
        
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) 
    {
        switch(loader.getId()) 
        {
            case 0:
                // Offsets are recomputed from the new recommendation count; a null or empty cursor
                // gives offsets of 0.
                recommendationAdapter.setListView((ListView) this.getView().findViewById(android.R.id.list), (cursor != null) && (cursor.getCount()>0) ? 1 : 0 );
                normalAdapter.setListView((ListView) this.getView().findViewById(android.R.id.list), (cursor != null) && (cursor.getCount()>0) ? cursor.getCount()+ 1: 0 );
                if(showRecommendations)
                {
                    recommendationAdapter.changeCursor(cursor);
                }
                adapter.notifyDataSetChanged();
            break;
            case 1:
                normalAdapter.changeCursor(cursor);
                // In plain mode there is no wrapping adapter, so the normal adapter is notified
                // directly.
                if (adapter != null)
                {
               adapter.notifyDataSetChanged();
                }
                else 
                {
                normalAdapter.notifyDataSetChanged();
                }
            break;
        }
        
        // Row positions depend on both cursors, so the scroll is redone after every load while a
        // view exists.
        if (this.getView() != null)
        {
            scrollToCurrentTime();
            this.getView().findViewById(R.id.progressBar).setVisibility(View.GONE);    
        }
        
        dataLoaded = true;
        
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) 
    {
        
    }

    /**
     * The list position is turned into an index across the recommended and normal cursors, which
     * are re-queried with the same selections and order as the loaders.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) 
    {
        StringBuilder select = new StringBuilder();
        select.append("recommended=1");
        if(!TextUtils.isEmpty(this.andSelect))
        {
        	if(select.length()>0) {
        		select.append(" and ");
        	}
            select.append(andSelect);
        }

        Cursor recommendationCursor = null;
        if (this.showRecommendations)
        {
            recommendationCursor = getActivity().managedQuery(SessionMetaData.CONTENT_URI, null, select.toString(), null, Session.getOrderBy(getActivity().getApplicationContext()));
            if ((recommendationCursor != null) && (recommendationCursor.getCount()>0))
            {
                // Removes the single leading header; example: with 2 recommendations, list
                // position 1 (the first recommendation) opens detail index 0.
                position = position - 1;
            }
        }
        
        Cursor normalCursor = getActivity().managedQuery(SessionMetaData.CONTENT_URI, null, this.andSelect, null, Session.getOrderBy(getActivity().getApplicationContext()));
        
        MultiCursorAdapter adapter = new SessionDetailCursorAdapter(getActivity());
        adapter.addCursor(recommendationCursor);
        // The recommendation cursor is added first, so detail indexes follow the list order.
        adapter.addCursor(normalCursor);
        
        ViewPagerStateConverterAdapter.pushNewConverterAdapter(this.getActivity(), adapter, position);
    }

    /**
     * Restarting the loaders re-runs both queries with the new filter.
     */
    @Override
    public void setAndSelect(String query) 
    {
        this.andSelect = query;
        try
        {
            if(this.showRecommendations)
            {
                this.getLoaderManager().restartLoader(0, null, this);
            }
            this.getLoaderManager().restartLoader(1, null, this);
        }
        catch (Exception ignore)
        {
            // If the loader manager cannot be reached, the exception is printed; the new andSelect
            // is still stored and is used the next time the loaders are created.
            ignore.printStackTrace();
        }
    }
    
    public String getAndSelect()
    {
        return this.andSelect;
    }

    /**
     * The query must begin with an operator; example: " like '%x%'" gives "title like '%x%' group
     * by uuid".
     */
    @Override
    public String generateSearchQuery(String query) {
        return "title" + query + " group by uuid";
    }

    /**
     * Runs a blocking query on the calling thread and closes the cursor; a null cursor counts as
     * no results.
     */
    @Override
    public boolean haveResults(String query, Context context) {
        boolean hasRows = false;
        Cursor c = context.getContentResolver().query(SessionMetaData.CONTENT_URI, null, query , null, null);
        if (c != null){
            if (c.getCount() > 0){
             hasRows = true;
            }
            c.close();
        }
        return hasRows;
    }
    
    /**
     * Opens the detail pager at location over every session that matches query, without showing a
     * list first.
     */
    public static void pushNewListFragment(FragmentActivity activity, String query, int location)
    {
        SessionDetailCursorAdapter adapter = new SessionDetailCursorAdapter(activity);
        Cursor cursor = activity.managedQuery(SessionMetaData.CONTENT_URI, null, query, null, Session.getOrderBy(activity.getApplicationContext()));
        adapter.addCursor(cursor);
        ViewPagerStateConverterAdapter.pushNewConverterAdapter(activity, adapter, location);
    }
}
