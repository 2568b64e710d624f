/*
 * Lists locations marked display_as_map=1, sorted by row_top ignoring case, and opens a map detail
 * for a tapped row. The layout is inflated once and reused. The loader starts in
 * onActivityCreated, and each finished load wraps the cursor in a new MapsCursorAdapter set on the
 * list.
 */
package com.meldavo.fragment.list;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.adapters.MapsCursorAdapter;
import com.meldavo.database.Location;
import com.meldavo.fragment.BaseFragment;
import com.meldavo.fragment.detail.MapDetail;

public class MapsList extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	private View view;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(view == null){
			view = View.inflate(getActivity(), R.layout.more_options, null);
			((TextView)view.findViewById(R.id.title)).setText(R.string.maps);
			((ListView) view.findViewById(android.R.id.list)).setOnItemClickListener(this);
		} else {
	        // The reused layout is detached from its previous parent, since a view may belong to
	        // only one parent.
	        ViewGroup vg = (ViewGroup)view.getParent();
	        if(vg != null){
	        	vg.removeView(view);
	        }
		}
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String sortOrder = "upper(row_top) ASC ";
		
		String[] projection = null;
		CursorLoader loader = new CursorLoader(getActivity(), Location.LocationMetaData.CONTENT_URI,
				projection, "display_as_map=1", null, sortOrder);
		
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		// A fresh adapter is built on every load, so a reload replaces the list's adapter rather
		// than swapping its cursor.
		MapsCursorAdapter adapter = new MapsCursorAdapter(getActivity(), R.layout.maps_list_item, c, true, listDrawable);
		((ListView) getView().findViewById(android.R.id.list)).setAdapter(adapter);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	
	@SuppressWarnings("unused")
	private void interceptedMegLink(String url){
		url.substring(url.lastIndexOf("/") + 1);
		if(url.startsWith("products")){
		}else if(url.startsWith("session")){
		}else if(url.startsWith("booth")){
		}else if(url.startsWith("document")){
		}else if(url.startsWith("person")){
			
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
		// Fills a Location from the clicked row, passes its map URL and the location to MapDetail,
		// and pushes that fragment onto the back stack.
		Location location = new Location();
		location.setValues((Cursor) parent.getItemAtPosition(position));
		MapDetail map = MapDetail.newInstance(location.getMapUrl(), location, null);
		pushFragmentToBackStack(getFragmentManager(), map);
	}
}
