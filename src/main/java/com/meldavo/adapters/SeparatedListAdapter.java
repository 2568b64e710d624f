/*
 * Joins several adapters into one list, with each section preceded by one header row. Sections are
 * stored in insertion order. The headers adapter gains one entry per addSection, so header index n
 * lines up with the nth section. A flat position is resolved by walking the sections and
 * subtracting each section's size, which is its item count plus one for the header, until the
 * position falls inside one.
 */
package com.meldavo.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

public class SeparatedListAdapter extends BaseAdapter {


	/**
	 * Keys are section names shown as headers, and a LinkedHashMap keeps them in the order they
	 * were added.
	 */
	public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
	public final ArrayAdapter<String> headers;
	public final static int TYPE_SECTION_HEADER = 0;

	public SeparatedListAdapter(Context context, int layout, int listPositionId) {
		// Header rows are plain string rows drawn with the given layout and text view id.
		this.headers = new ArrayAdapter<String>(context, layout , listPositionId);
	}

	public void addSection(String section, Adapter adapter) {
		this.headers.add(section);
		this.sections.put(section, adapter);
		notifyDataSetChanged();
	}

	/**
	 * Example: section A has 2 items and section B has 3. Position 0 is "A", 1–2 are A's items
	 * 0–1, 3 is "B", 4–6 are B's items 0–2, and 7 or more gives null. For position 4, A's size is
	 * 3, leaving 1, so the result is B.getItem(0).
	 */
	public Object getItem(int position) {
		String key;
		Adapter adapter;
		int size;
		for (Object section : this.sections.keySet()) {
			key = (String) section;
			adapter = sections.get(key);
			size = adapter.getCount() + 1;

			// check if position inside this section
			if (position == 0) return key;
			if (position < size) return adapter.getItem(position - 1);

			// otherwise jump into next section
			position -= size;
		}
		return null;
	}

	/**
	 * Uses the same walk as getItem, but returns the section's adapter even for its header
	 * position. Positions past the end give null.
	 */
	public Adapter getItemAdapter(int position)
	{
		Adapter adapter;
		int size;
		for (Object section : this.sections.keySet()) {
			adapter = sections.get(section);
			size = adapter.getCount() + 1;

			// check if position inside this section
			if (position < size) return adapter;
			// otherwise jump into next section
			position -= size;
		}
		return null;

	}

	public int getCount() {
		// total together all sections, plus one for each section header
		int total = 0;
		// Sections whose adapter is null are left out of the count.
		for (Adapter adapter : this.sections.values()) {
			if(null != adapter) {
				total += adapter.getCount() + 1;
			}
		}
		return total;
	}

	public int getViewTypeCount () {
		// assume that headers count as one, then total all sections
		int total = 1;
		for (Adapter adapter : this.sections.values())
		{
			if(null != adapter) {
				total += adapter.getViewTypeCount();
			}
		}
		return total;
	}

	public long getItemId(int position) {
		return position;
	}

	public int getItemViewType(int position) {
		// IGNORE_ITEM_VIEW_TYPE keeps the list from recycling these rows by type, so header and
		// item views are not swapped between different getView sources.
		return Adapter.IGNORE_ITEM_VIEW_TYPE;
	}

	/**
	 * Header positions and positions past the end are disabled, and every item position is
	 * enabled.
	 */
	public boolean isEnabled(int position) {
		Adapter adapter;  
		String key;
		boolean valueToReturn = false;
		for (Object section : this.sections.keySet())
		{
			key = (String) section;
			adapter = sections.get(key);
			int size = adapter.getCount() + 1;

			// check if position inside this section
			if (position == 0) break;
			if (position < size)
			{
				valueToReturn = true;
				break;
			}
			// otherwise jump into next section
			position -= size;
		}
		return valueToReturn;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Adapter adapter;  
		String section;
		View valueToReturn = null;
		// Counts the sections already passed, giving the index of the matching header in headers.
		int sectionnum = 0;
		for (Object section1 : this.sections.keySet())
		{
			section = (String) section1;
			adapter = sections.get(section);
			int size = adapter.getCount() + 1;

			// check if position inside this section
			if (position == 0) {
				// The header comes from the headers adapter and is made transparent, non-clickable
				// and non-focusable.
				valueToReturn = headers.getView(sectionnum, convertView, parent);
				valueToReturn.setBackgroundColor(Color.TRANSPARENT);
				valueToReturn.setEnabled(false);
				valueToReturn.setFocusable(false);
				valueToReturn.setVisibility(View.VISIBLE);
				break;
			}
			if (position < size) {
				// Item rows are delegated to the section adapter at the section-relative index,
				// with convertView passed through unchanged.
				valueToReturn = adapter.getView(position - 1, convertView, parent);
				break;
			}
			// otherwise jump into next section
			position -= size;
			sectionnum++;
		}
		return valueToReturn;
	}
	/**
	 * Sections and headers are cleared together so their indexes stay aligned for the next
	 * addSection.
	 */
	public void clear(){
		sections.clear();
		headers.clear();
		
		notifyDataSetChanged();
	}
}
