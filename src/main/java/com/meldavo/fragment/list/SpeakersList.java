/*
 * Shows a list of people from the person content provider, sorted by upper-cased last name and
 * then first name. When no filter is set, it shows only moderators and stores that filter as the
 * current one. The inflated view is kept in a field and reused, and saveInstanceState stores the
 * notes flag and filter that onCreate reads back. A single loader, id 0, fills the adapter. A
 * click re-runs the same query and opens a paged detail view at the clicked position.
 */
package com.meldavo.fragment.list;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.adapters.PeopleCursorAdapter;
import com.meldavo.database.Person;
import com.meldavo.database.Person.PersonMetaData;
import com.meldavo.fragment.BaseFragment;
import com.meldavo.fragment.adapter.PersonDetailArrayAdapter;
import com.meldavo.fragment.adapter.PersonDetailCursorAdapter;
import com.meldavo.fragment.adapter.ViewPagerStateConverterAdapter;

import java.util.Vector;

public class SpeakersList extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, FilterableList
{
    private PeopleCursorAdapter adapter;
    private boolean showNotes;
    /**
     * A null value means the default moderator filter, which onCreateLoader writes back here.
     */
    private String andSelect;
    /**
     * The selection of the most recent load, reused by onItemClick so detail indexes match list
     * positions.
     */
    private String speakerSelectQuery;
    private boolean dataLoaded;
    
    /**
     * Kept across onCreateView calls so the same view tree is reused.
     */
    private View view;
    
    public SpeakersList()
    {
    }
    
    /**
     * onCreate may overwrite these with saved values when the fragment is recreated.
     */
    public void setSpeakersListPropertis(boolean showNotes, String andSelect)
    {
        this.andSelect = andSelect;
        this.showNotes = showNotes;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A list the system recreates takes back the properties saved in saveInstanceState.
        if (savedInstanceState != null)
        {
            setSpeakersListPropertis(savedInstanceState.getBoolean("showNotes"), savedInstanceState.getString("andSelect"));
        }
        // On the first onCreate the adapter is built and the loader started; if the instance
        // already has an adapter, the loader is restarted so the list is re-queried.
        if (adapter == null)
        {
               adapter = 
                new PeopleCursorAdapter(getActivity(), R.layout.document_booth_cursor_list_item, null, listDrawable, showNotes, activityComponent);
            this.getLoaderManager().initLoader(0, null, this); 
        }
        else
        {
            this.getLoaderManager().restartLoader(0, null, this); 
        }
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        if (view == null)
        {
            view = View.inflate(this.getActivity(), R.layout.list, null);
            ((ListView) view.findViewById(android.R.id.list)).setOnItemClickListener(this);
        }
        else
        {
            // A View can have only one parent, and adding it to a new container while still
            // attached throws, so it is detached first.
            ViewGroup vg = (ViewGroup) view.getParent();
            if (vg != null)
            {
                vg.removeView(view);
            }
        }
        return view;
    }

    /**
     * Stores the keys that onCreate reads back from savedInstanceState.
     */
    @Override
    public void saveInstanceState(Bundle outState)
    {
        outState.putBoolean("showNotes", showNotes);
        outState.putString("andSelect", andSelect);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);
        // No header rows come before the people rows, so the offset is 0.
        adapter.setListView((ListView) view.findViewById(android.R.id.list), 0);
        ((ListView) view.findViewById(android.R.id.list)).setAdapter(adapter);
        ((ListView) view.findViewById(android.R.id.list)).setEmptyView(view.findViewById(android.R.id.empty));
        
        if (this.getEmptyTextId() != 0)
        {   
            ((TextView) view.findViewById(R.id.emptyText)).setText(this.getEmptyTextId());
        }
        if (this.getEmptyImageId() != 0)
        {
            ((ImageView) view.findViewById(R.id.emptyImage)).setImageResource(this.getEmptyImageId());
        }
        
        // Hides the progress bar when data arrived before the view was ready.
        if (dataLoaded)
        {
                this.getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) 
    {
        if (view != null)
        {
            view.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        }
        String[] projection = null;
        StringBuilder select;
        // Example: a null filter becomes "isModerator=1", and it is kept in andSelect so later
        // reloads and saved state use it too.
        if (andSelect == null)
        {
            //default
            select = new StringBuilder("isModerator=1");
            andSelect = select.toString();
        }
        else 
        {
            select = new StringBuilder(andSelect);
        }
        
        speakerSelectQuery = select.toString();
        
        CursorLoader loader = 
            new CursorLoader(this.getActivity(), PersonMetaData.CONTENT_URI, projection, speakerSelectQuery, null, "upper(last_name) ASC, upper(first_name) ASC ");
        
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) 
    {
        // Only loader 0 exists here.
        switch(loader.getId()) 
        {
            case 0:
                adapter.changeCursor(cursor);
                adapter.notifyDataSetChanged();
            break;
        }
        if(this.getView() != null)
        {
            this.getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
        }

        dataLoaded = true;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) 
    {
        
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Re-queries with the same selection and sort order as the list, so position points at the
        // same person.
        pushNewPersonDetailList(this.getActivity(),this.getActivity().managedQuery(PersonMetaData.CONTENT_URI, null, speakerSelectQuery, null, "upper(last_name) ASC, upper(first_name) ASC "), position);
    }

    @Override
    public void setAndSelect(String query) {
        // Any failure to restart the loader is ignored; the new filter is used the next time the
        // loader is created.
        this.andSelect = query;
        try
        {
            this.getLoaderManager().restartLoader(0, null, this);
        }
        catch (Exception ignore)
        {
            
        }
    }

    @Override
    public String generateSearchQuery(String query) {
        // The query must begin with an operator, which is placed straight after the column name.
        return "full_name" + query + " group by uuid";
    }
    
    @Override
    public boolean haveResults(String query, Context context) {
        boolean hasRows = false;
        Cursor c = context.getContentResolver().query(PersonMetaData.CONTENT_URI, null, query , null, null);
        if (c != null){
            if (c.getCount() > 0){
             hasRows = true;
            }
            c.close();
        }
        return hasRows;
    }
    
    /**
     * Opens the detail pager over an in-memory list of people instead of a cursor.
     */
    public static void pushNewPersonDetailList(FragmentActivity activity, Vector<Person> peopleVector, int itemLocation)
    {
        PersonDetailArrayAdapter peopleAdapter = new PersonDetailArrayAdapter(activity);
        peopleAdapter.setPeopleVector(peopleVector);
        ViewPagerStateConverterAdapter.pushNewConverterAdapter(activity, peopleAdapter, itemLocation);
    }
    
    public static void pushNewPersonDetailList(FragmentActivity activity, Cursor cursor, int itemLocation)
    {
        PersonDetailCursorAdapter peopleAdapter = new PersonDetailCursorAdapter(activity);
        peopleAdapter.addCursor(cursor);
        ViewPagerStateConverterAdapter.pushNewConverterAdapter(activity, peopleAdapter, itemLocation);
    }
    
    /**
     * Builds the fragment with its properties set before onCreate runs.
     */
    public static SpeakersList newInstance(boolean showNotes, String andSelect)
    {
        SpeakersList speakerList = new SpeakersList();
        speakerList.setSpeakersListPropertis(showNotes, andSelect);
        return speakerList;
    }

}
