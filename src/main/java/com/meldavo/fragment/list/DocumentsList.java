/*
 * Shows documents from the document content provider as a list, optionally headed by a recommended
 * section, and opens a download dialog for a tapped row. Loader 1 fetches the full filtered list
 * into normalAdapter. When showRecommendations is set, loader 0 also fetches rows with
 * recommended=1 into recommendationAdapter, and both feed the sectioned adapter. The extra filter
 * andSelect is appended to each loader's selection, so setDocumentsListProperties must run before
 * onCreate, while setAndSelect restarts the loaders. dataLoaded and the kept view carry load state
 * and the inflated layout across view recreation.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavo.ConfGeniusUrls;
import com.meldavo.R;
import com.meldavo.adapters.CustomSectionIndexerSeparatedListAdapter;
import com.meldavo.adapters.DocumentsCursorAdapter;
import com.meldavo.database.Document;
import com.meldavo.dialogs.DocumentDownloadDialog;
import com.meldavo.fragment.BaseFragment;

/**
 * Implements FilterableList, so a filter or search screen can narrow the rows through andSelect
 * and probe for matches with haveResults.
 */
public class DocumentsList extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, FilterableList{

	private boolean showRecommendations;
	/**
	 * Extra SQL condition joined with " and " to each loader's selection; null or empty adds no
	 * condition.
	 */
	private String andSelect;
	private CustomSectionIndexerSeparatedListAdapter adapter;
	private View view;
	private DocumentsCursorAdapter recommendationAdapter;
	private DocumentsCursorAdapter normalAdapter;
	/**
	 * Set once a load finishes, so onActivityCreated can hide the progress bar when data arrived
	 * before the list got its adapter.
	 */
	private boolean dataLoaded;
	
	/**
	 * onCreate reads both values to choose which adapters and loaders to set up, so call this
	 * before the fragment is created.
	 */
	public void setDocumentsListProperties(boolean showRecommendations, String andSelect) {
		this.andSelect = andSelect;
		this.showRecommendations = showRecommendations;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// A list the system recreates takes back the properties saved in saveInstanceState.
		if (savedInstanceState != null)
			setDocumentsListProperties(savedInstanceState.getBoolean("showRecommendations"), savedInstanceState.getString("andSelect"));
		if(showRecommendations){
			// normalAdapter survives when this instance is created again, so a later onCreate only
			// restarts the loaders with the current andSelect instead of building new adapters.
			if(normalAdapter == null){
				recommendationAdapter = new DocumentsCursorAdapter(getActivity(), R.layout.document_booth_cursor_list_item, null, false, listDrawable);
				normalAdapter = new DocumentsCursorAdapter(getActivity(), R.layout.document_booth_cursor_list_item, null, listDrawable);
				adapter = new CustomSectionIndexerSeparatedListAdapter(getActivity(), R.layout.list_category, android.R.id.text1);
				adapter.addReommendationAdapter(recommendationAdapter);
				adapter.addValueAdapter(" test ", normalAdapter);
				// Results come back to onLoadFinished by id: 0 for recommendations, 1 for all
				// documents.
				getLoaderManager().initLoader(0, null, this);
				getLoaderManager().initLoader(1, null, this);
			}else{
				getLoaderManager().restartLoader(0, null, this);
				getLoaderManager().restartLoader(1, null, this);
			}
		}else{
			if(normalAdapter == null){
				normalAdapter = new DocumentsCursorAdapter(getActivity(), R.layout.document_booth_cursor_list_item, null, true, listDrawable);
				getLoaderManager().initLoader(1, null, this);
			}else{
				getLoaderManager().restartLoader(1, null, this);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated layout is kept and reused; a view may have only one parent, so on reuse it
		// is first removed from its old container.
		if(view == null){
			view = View.inflate(getActivity(), R.layout.list, null);
			((ListView)view.findViewById(android.R.id.list)).setOnItemClickListener(this);
			((ListView)view.findViewById(android.R.id.list)).setOnCreateContextMenuListener(this);
		} else {
            ViewGroup vg = (ViewGroup)view.getParent();
            if(vg != null){
            	vg.removeView(view);
            }
        }
		((ListView)view.findViewById(android.R.id.list)).setEmptyView(view.findViewById(android.R.id.empty));
		
		// A zero id leaves the text or image the layout already defines.
		if(this.getEmptyTextId() != 0){
			((TextView)view.findViewById(R.id.emptyText)).setText(this.getEmptyTextId());
		}
		if(this.getEmptyImageId() != 0){
			((ImageView)view.findViewById(R.id.emptyImage)).setImageResource(this.getEmptyImageId());
		}
		return view;
	}
	
	@Override
	public void saveInstanceState(Bundle outState) {
		outState.putBoolean("showRecommendations", showRecommendations);
		outState.putString("andSelect", andSelect);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(showRecommendations){
			((ListView)view.findViewById(android.R.id.list)).setAdapter(adapter);
		}else{
			((ListView)view.findViewById(android.R.id.list)).setAdapter(normalAdapter);
		}
		if(dataLoaded)
		{
			getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
		}
		
	}

	
		
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// view is still null on the first call from onCreate, so only later restarts show the
		// spinner here.
		if(view != null)
			view.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		String[] projection = null;
		StringBuilder select = new StringBuilder();
		
		// Example: id 0 with andSelect "type=2" gives "recommended=1 and type=2"; id 1 gives
		// "type=2", or an empty selection when andSelect is empty. Rows are ordered by title
		// ignoring case.
		switch (id) {
			case 0:
				select.append("recommended=1");
				break;
		}
		
		if(!TextUtils.isEmpty(andSelect)){
			if(select.length() > 0){
				select.append(" and ");
			}
			select.append(andSelect);
		}
		
		CursorLoader loader = new CursorLoader(getActivity(), Document.DocumentMetaData.CONTENT_URI,
				projection, select.toString(), null, "upper(title) ASC");
		
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Loader 0 only runs when showRecommendations is set, which is also the only case where
		// the sectioned adapter exists.
		switch (loader.getId()) {
			case 0:
				recommendationAdapter.changeCursor(cursor);
				adapter.notifyDataSetChanged();
				break;
			case 1:
				normalAdapter.changeCursor(cursor);
				// The sectioned adapter wraps normalAdapter, so it must be notified to rebuild its
				// rows; without it, normalAdapter is the list's adapter.
				if(adapter != null){
					adapter.notifyDataSetChanged();	
				}else{
					normalAdapter.notifyDataSetChanged();
				}
				
				break;
		}
		if(getView() != null)
		{
			getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
		}
		dataLoaded = true;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
		// The clicked row's cursor fills a Document whose title and file drive the download.
		Document document = new Document();
		// The sectioned adapter maps the position past its header row itself, shown or hidden.
		document.setValues((Cursor) parent.getItemAtPosition(position));
		downloadDocument(getActivity(), document);
		
	}
	
	public static void downloadDocument(FragmentActivity context, Document document) {
		downloadDocumentAndAttachToEmail(context, document, false);
	}
	
	/**
	 * The download URL is the configured SERVER prefix followed by the document's file path, e.g.
	 * prefix + "docs/a.pdf"; the same file path is passed again as a separate argument, and
	 * attachToEmail is forwarded unchanged.
	 */
	public static void downloadDocumentAndAttachToEmail(FragmentActivity context, Document document, boolean attachToEmail) {
		DocumentDownloadDialog.openDocument(context, document.getTitle(), ConfGeniusUrls.getInstance(context).SERVER + document.getFile(), document.getFile(), attachToEmail);
	}

	@Override
	public void setAndSelect(String andSelect) {
		this.andSelect = andSelect;
		// Any exception while restarting, such as from getLoaderManager before the fragment is
		// attached, is ignored; the new andSelect stays stored for the next onCreateLoader.
		try{
			if(showRecommendations){
				getLoaderManager().restartLoader(0, null, this);
			}
			getLoaderManager().restartLoader(1, null, this);
		}catch(Exception ex){}
	}

	@Override
	public String generateSearchQuery(String query) {
		// The query text follows the column name directly, e.g. "='Agenda'" gives "title='Agenda'
		// group by uuid".
		return "title"+query+" group by uuid";
	}

	@Override
	public boolean haveResults(String query, Context context) {
		boolean hasRows = false;
		// Runs synchronously on the caller's thread; a null cursor counts as no results, and the
		// cursor is closed once counted.
		Cursor c = context.getContentResolver().query(Document.DocumentMetaData.CONTENT_URI, null, query, null, null);
		
		if(c != null){
			if(c.getCount() >0){
				hasRows = true;
			}
			
			c.close();
		}
		
		return hasRows;
	}
}
