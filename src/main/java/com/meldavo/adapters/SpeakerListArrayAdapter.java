/*
 * Lists people and companies alphabetically by full name, with a letter header over the first
 * entry of each initial. Each add also stores the item in objectSet and sorts that Vector, and
 * getItem reads from it. Positions therefore follow sorted order, while the base adapter keeps
 * insertion order; clear empties both.
 */
package com.meldavo.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.database.CommonHolder;
import com.meldavo.database.Company;
import com.meldavo.database.Person;

import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

public class SpeakerListArrayAdapter extends CustomArrayAdapter<CommonHolder> {

	/**
	 * Names compare ignoring case; a null object, or a holder that is neither Person nor Company,
	 * compares equal to anything, so Collections.sort, being stable, leaves it relative to its
	 * neighbours as inserted.
	 */
	Comparator<CommonHolder> comparator = new Comparator<CommonHolder>() {
		@Override
		public int compare(CommonHolder object1, CommonHolder object2) {
			String name1 = null;
			String name2 = null;

			if ((object1 == null) || (object2 == null)) {
				return 0;
			}

			if (object1 instanceof Person) {
				Person p = (Person) object1;
				name1 = p.getFullName();
			} else if (object1 instanceof Company) {
				Company c = (Company) object1;
				name1 = c.getFullName();
			}

			if (object2 instanceof Person) {
				Person p = (Person) object2;
				name2 = p.getFullName();
			} else if (object2 instanceof Company) {
				Company c = (Company) object2;
				name2 = c.getFullName();
			}
			if ((name1 == null) || (name2 == null)) {
				return 0;
			} else {
				return name1.compareToIgnoreCase(name2);
			}
		}

	};
	
	private Hashtable<Integer, String> categoryTable = new Hashtable<Integer, String>();
	
	private Vector<String> sections = new Vector<String>(); 
	private Vector<CommonHolder> objectSet = new Vector<CommonHolder>();


	public SpeakerListArrayAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}

	@Override
	public void add(CommonHolder object) {
		super.add(object);
		objectSet.add(object);
		// Sorting after every add keeps objectSet ordered at all times, at the cost of a full sort
		// per item.
		Collections.sort(objectSet, comparator);
	}

	@Override
	public void clear() {
		super.clear();
		objectSet.clear();
	}

	@Override
	public CommonHolder getItem(int position) {
		return objectSet.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A new row is inflated on every call; convertView is not reused.
		View view = View.inflate(getContext(), R.layout.list_item, null);
		CommonHolder object = getItem(position);
		String name = getTitle(object);
		((TextView) view.findViewById(R.id.main_text)).setText(name);
		
		// The title must be non-null and non-empty for charAt; "anna" yields "A".
		String firstChar = String.valueOf(name.charAt(0)).toUpperCase();
		
		// The header is hidden when the previous entry shares the initial ignoring case, e.g.
		// "Adams" then "anna"; only such rows get a categoryTable entry.
		if ((position > 0) && firstChar.equalsIgnoreCase(String.valueOf(getTitle(getItem(position-1)).charAt(0)))){
			categoryTable.put(position, firstChar);
			view.findViewById(R.id.list_category_item).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.list_category_item).setVisibility(View.VISIBLE);
		}
		((TextView) view.findViewById(android.R.id.text1)).setText(firstChar);
		return view;
	}

	private String getTitle(CommonHolder object) {
		String name = null;
		if (object instanceof Person) {
			Person p = (Person) object;
			name = p.getFullName();
		} else if (object instanceof Company) {
			Company c = (Company) object;
			name = c.getFullName();
		}
		return name;
	}

	@Override
	public int getPositionForSection(int sectionOfReceivedIndex) {
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	@Override
	public Object[] getSections() {
		return null;
	}
	
	@Override
	public String getCategoryString(int position) {
		return categoryTable.get(position);
	}
}
