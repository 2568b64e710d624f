/*
 * Shows products from the content provider as an alphabetical list, either alone or with a
 * recommended section above the full list. Loader 0 selects rows with recommended=1 and loader 1
 * selects all rows, and both add the extra filter andSelect. The two flags and the filter are
 * written by saveInstanceState under the keys that onCreate reads back. Tapping a row runs the
 * same queries again and opens a pager of product details at the tapped row. The inflated view is
 * kept and reused across onCreateView calls.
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

import com.meldavo.R;
import com.meldavo.adapters.CustomSectionIndexerSeparatedListAdapter;
import com.meldavo.adapters.ProductsCursorAdapter;
import com.meldavo.database.Product;
import com.meldavo.fragment.BaseFragment;
import com.meldavo.fragment.adapter.MultiCursorAdapter;
import com.meldavo.fragment.adapter.ProductDetailCursorAdapter;
import com.meldavo.fragment.adapter.ViewPagerStateConverterAdapter;
import com.meldavo.utils.ImageServiceActivityComponent;
import com.meldavo.utils.MemoryCache;

public class ProductsList extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, FilterableList
{

	private ProductsCursorAdapter				recommendationAdapter;
	private ProductsCursorAdapter				normalAdapter;
	private ImageServiceActivityComponent		activityComponent;
	private MemoryCache							memoryCache;
	/**
	 * Decides whether loader 0 runs and whether the list gets the sectioned adapter or
	 * normalAdapter alone.
	 */
	private boolean								showRecommendations;
	private boolean								showNotes;
	private CustomSectionIndexerSeparatedListAdapter			adapter;
	/**
	 * Set once any load has finished, so onActivityCreated can hide the progress bar for a view
	 * created after the data came in.
	 */
	private boolean								dataLoaded;
	/**
	 * Extra where clause joined with "and" onto every query; null or empty adds nothing.
	 */
	private String								andSelect;
	private View								view;

	/** The system recreates the list through this one; onCreate then takes the saved properties. */
	public ProductsList()
	{
	}

	/**
	 * Fields set here are lost when the system uses the no-argument constructor, unless onCreate
	 * restores them from the bundle.
	 */
	public ProductsList(boolean showRecommendations, String select, boolean showNotes)
	{
		super();
		this.andSelect = select;
		this.showRecommendations = showRecommendations;
		this.showNotes = showNotes;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
		{
			showRecommendations = savedInstanceState.getBoolean("showRecommendations");
			andSelect = savedInstanceState.getString("andSelect");
			showNotes = savedInstanceState.getBoolean("showNotes");
		}

		memoryCache = new MemoryCache();
		activityComponent = new ImageServiceActivityComponent(getActivity(), memoryCache);
		activityComponent.onCreate(savedInstanceState);

		// Loader 0 loads the recommended products, loader 1 the full list
		if (showRecommendations)
		{
			// A null adapter means this instance is new, so it builds the adapters and starts the
			// loaders. Otherwise the instance is being reused and the loaders restart so their
			// queries use the current andSelect.
			if (normalAdapter == null)
			{

				recommendationAdapter = new ProductsCursorAdapter(getActivity(),
						R.layout.document_booth_cursor_list_item,
						null,
						activityComponent,
						false,
						true,
						listDrawable);
				normalAdapter = new ProductsCursorAdapter(getActivity(),
						R.layout.document_booth_cursor_list_item,
						null,
						activityComponent,
						true,
						true,
						listDrawable);

				adapter = new CustomSectionIndexerSeparatedListAdapter(getActivity(), R.layout.list_category, android.R.id.text1);
				adapter.addReommendationAdapter(recommendationAdapter);
				adapter.addValueAdapter(" test ", normalAdapter);
				getLoaderManager().initLoader(0, null, this);
				getLoaderManager().initLoader(1, null, this);
			}
			else
			{
				getLoaderManager().restartLoader(0, null, this);
				getLoaderManager().restartLoader(1, null, this);
			}
		}
		else
		{
			if (normalAdapter == null)
			{
				normalAdapter = new ProductsCursorAdapter(getActivity(),
						R.layout.document_booth_cursor_list_item,
						null,
						activityComponent,
						true,
						true,
						listDrawable);
				normalAdapter.setShowNotes(showNotes);
				getLoaderManager().initLoader(1, null, this);
			}
			else
			{
				getLoaderManager().restartLoader(1, null, this);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (view == null)
		{
			view = View.inflate(getActivity(), R.layout.list, null);

			((ListView) view.findViewById(android.R.id.list)).setOnItemClickListener(this);
			((ListView) view.findViewById(android.R.id.list)).setEmptyView(view.findViewById(android.R.id.empty));

			if (getEmptyTextId() != 0)
			{
				((TextView) view.findViewById(R.id.emptyText)).setText(getEmptyTextId());
			}

			if (getEmptyImageId() != 0)
			{
				((ImageView) view.findViewById(R.id.emptyImage)).setImageResource(getEmptyImageId());
			}

			// The second argument is the row where each adapter's first item sits in the ListView.
			// With 3 recommendations, the recommendations start at row 1, after the header, and
			// the normal list starts at 3+1=4. With no recommendations, both offsets are 0.
			if (recommendationAdapter != null)
				recommendationAdapter.setListView((ListView) view.findViewById(android.R.id.list), recommendationAdapter.getCount() == 0 ? 0
						: 1);
			if (normalAdapter != null)
				normalAdapter.setListView((ListView) view.findViewById(android.R.id.list),
						recommendationAdapter != null && recommendationAdapter.getCount() != 0 ? recommendationAdapter.getCount() + 1 : 0);
		}
		else
		{
			// The reused view may still be attached to the old container, and Android refuses to
			// add a view that already has a parent.
			ViewGroup vg = (ViewGroup) view.getParent();
			if (vg != null)
				vg.removeView(view);
		}
		return view;
	}

	@Override
	public void saveInstanceState(Bundle outState)
	{
		outState.putBoolean("showRecommendations", showRecommendations);
		outState.putString("andSelect", andSelect);
		outState.putBoolean("showNotes", showNotes);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		if (showRecommendations)
			((ListView) getView().findViewById(android.R.id.list)).setAdapter(adapter);
		else
			((ListView) getView().findViewById(android.R.id.list)).setAdapter(normalAdapter);

		// onLoadFinished hides the bar only on the view that existed then, so a recreated view
		// must hide it here.
		if (dataLoaded)
			getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
	}

	public void onResume()
	{
		activityComponent.onResume();
		super.onResume();
	}

	public void onPause()
	{
		// Empties the cache shared with activityComponent on each pause.
		memoryCache.clear();
		activityComponent.onPause();
		super.onPause();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// getView is null while onCreate starts the loaders, before onCreateView has run.
		if (getView() != null)
			getView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

		String[] projection = null;

		StringBuilder select = new StringBuilder();

		// With andSelect "category=5", loader 0 gets "recommended=1 and category=5" and loader 1
		// gets "category=5". With no filter, loader 1's selection is an empty string.
		switch (id)
		{
		case 0:
			select.append("recommended=1");
			break;
		}

		if (!TextUtils.isEmpty(andSelect))
		{
			if (select.length() > 0)
				select.append(" and ");
			select.append(andSelect);
		}

		// Sorting on upper(title) ignores case. onItemClick uses the same order, so its list
		// positions match the loaded rows.
		CursorLoader loader = new CursorLoader(getActivity(), Product.ProductsMetaData.CONTENT_URI, projection, select.toString(), null,
				"upper(title) ASC");

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		switch (loader.getId())
		{
		case 0:
			// The offsets are worked out again from the new number of recommendations, in the same
			// way as in onCreateView.
			recommendationAdapter.setListView((ListView) view.findViewById(android.R.id.list), cursor != null && cursor.getCount() > 0 ? 1 : 0);
			normalAdapter.setListView((ListView) view.findViewById(android.R.id.list), cursor != null && cursor.getCount() > 0 ? cursor.getCount() + 1 : 0);
			recommendationAdapter.changeCursor(cursor);
			adapter.notifyDataSetChanged();
			break;
		case 1:
			normalAdapter.changeCursor(cursor);
			// adapter exists only when recommendations are shown, so otherwise the normal adapter
			// is notified directly.
			if (adapter != null)
				adapter.notifyDataSetChanged();
			else
				normalAdapter.notifyDataSetChanged();
			break;
		}
		if (getView() != null)
		{
			getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
		}
		dataLoaded = true;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Builds the detail pager from fresh cursors, with recommendations first and then the full
		// list, using the same selections and order as the loaders.
		MultiCursorAdapter adapter = new ProductDetailCursorAdapter(getActivity());

		String[] projection = null;
		StringBuilder select = new StringBuilder();
		select.append("recommended=1");

		if (!TextUtils.isEmpty(andSelect))
		{
			if (select.length() > 0)
				select.append(" and ");
			select.append(andSelect);
		}

		Cursor recommendationCursor = null;
		if (showRecommendations)
		{
			recommendationCursor = getActivity().managedQuery(Product.ProductsMetaData.CONTENT_URI, projection, select.toString(), null,
					"upper(title) ASC");
			// the recommendations section header takes up one list row
			if (recommendationCursor != null && recommendationCursor.getCount() > 0)
				position--;
		}
		Cursor normalCursor = getActivity().managedQuery(Product.ProductsMetaData.CONTENT_URI, projection, andSelect, null,
				"upper(title) ASC");

		// recommendationCursor stays null when recommendations are hidden, and it is added as is.
		adapter.addCursor(recommendationCursor);
		adapter.addCursor(normalCursor);
		System.out.println(adapter.getCount());
		ViewPagerStateConverterAdapter.pushNewConverterAdapter(getActivity(), adapter, position);
	}

	@Override
	public void setAndSelect(String andSelect)
	{
		this.andSelect = andSelect;

		// The new filter is stored before the restart. Any exception from restarting, for example
		// while the fragment has no activity, is ignored, and the stored filter is used by the
		// next onCreateLoader.
		try
		{
			if (showRecommendations)
				getLoaderManager().restartLoader(0, null, this);

			getLoaderManager().restartLoader(1, null, this);
		} catch (Exception e)
		{

		}
	}

	public void onDestroy()
	{
		activityComponent.onDestroy();
		super.onDestroy();
	}
	@Override
	public String generateSearchQuery(String query)
	{
		// Prefixes the column and adds a grouping, so a query of " like '%tea%'" becomes "title
		// like '%tea%' group by uuid" and yields one row per uuid.
		return "title" + query + " group by uuid";
	}
	@Override
	public boolean haveResults(String query, Context context)
	{
		boolean hasRows = false;
		// Returns false when the query gives a null cursor or no rows. The cursor is closed here,
		// so it is not kept open.
		Cursor	c = context.getContentResolver().query(Product.ProductsMetaData.CONTENT_URI, null, query, null,null);
		if(c!=null)
		 {
			if(c.getCount()>0)
				hasRows=true;
			c.close();
		 }
		
		return hasRows;
	}
	

	/**
	 * Opens a detail pager over a single query result at the given location, without needing a
	 * list fragment instance. managedQuery lets the activity manage the cursor's lifecycle.
	 */
	public static void pushNewListFragment(FragmentActivity activity, String query, int location) {
		ProductDetailCursorAdapter adapter = new ProductDetailCursorAdapter(activity);
		Cursor cursor = activity.managedQuery(Product.ProductsMetaData.CONTENT_URI, null, query, null, "upper(title) ASC");
		
		adapter.addCursor(cursor);
		ViewPagerStateConverterAdapter.pushNewConverterAdapter(activity, adapter, location);
	}
}
