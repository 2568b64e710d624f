/*
 * Cursor adapter for a company list that builds a Company for each row and shows its full name in
 * black. When anchors are on, a letter header appears above the row that first claims each
 * initial. The letter of each rendered position is recorded for getCategoryString. With anchors
 * off, headers are hidden and getSections returns null.
 */
package com.meldavo.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.database.Company;

import java.util.Hashtable;

public class CompanyListAdapter extends CustomSimpleCursorAdapter  {

	/**
	 * Maps each initial to the uuid of the company that first showed its header, so that row keeps
	 * the header when scrolled back into view.
	 */
	Hashtable<String, String> separatedTable = new Hashtable<String, String>();
	/**
	 * Position-to-letter map, filled only as rows are rendered.
	 */
	Hashtable<Integer, String> categoryTable = new Hashtable<Integer, String>();

	private Context context;
	private boolean showAnchors;
	
	
	public CompanyListAdapter(Context context, int layout, Cursor c, Drawable listSeperator) {
		super(context, layout, c, 2, listSeperator);
		
		this.context = context;
		showAnchors = true;
		
	}
	
	public CompanyListAdapter(Context context, int layout, Cursor c, boolean showAnchors, Drawable listSeperator) {
		super(context, layout, c, 2, listSeperator);
		
		this.context = context;
		this.showAnchors = showAnchors;
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Company profile = new Company();
		profile.setValues(context, (Cursor)getItem(position));
		
		View view = super.getView(position, convertView, parent);

		if (showAnchors) {
			
			// The uppercased first character of the full name, so "acme" gives "A".
			String anchor = String.valueOf(profile.getFullName().charAt(0)).toUpperCase();

			
			if (position == 0) {
				// Cuts the inherited index string to begin at the first row's letter; a list
				// starting with "Delta" drops every letter before D.
				INDEX_STRING = INDEX_STRING.substring(INDEX_STRING.indexOf(anchor));
			}
			
			if (!separatedTable.containsKey(anchor)) {
				separatedTable.put(anchor, profile.getUuid());
				view.findViewById(R.id.list_category_item).setVisibility(View.VISIBLE);
	
			} else {
				// The same letter on another company hides the header, so only one header per
				// letter is visible.
				if (separatedTable.get(anchor).equals(profile.getUuid())) {
					view.findViewById(R.id.list_category_item).setVisibility(View.VISIBLE);
				} else {
					view.findViewById(R.id.list_category_item).setVisibility(View.GONE);
				}
			}
			
			categoryTable.put(position, anchor);
			
	
			
			((TextView)view.findViewById(android.R.id.text1)).setText(anchor);
		} else {
			view.findViewById(R.id.list_category_item).setVisibility(View.GONE);
		}
		
		TextView text = (TextView) view.findViewById(R.id.main_text);
		text.setText(profile.getFullName());
		text.setTextColor(Color.BLACK);

		
		return view;
	}
	
	
	@Override
	public String getCategoryString(int position) {
		return categoryTable.get(position);
	}
	
	
	@Override
	public Object[] getSections() {
		if (showAnchors)
			return super.getSections();
		return null;
	}
	
}
