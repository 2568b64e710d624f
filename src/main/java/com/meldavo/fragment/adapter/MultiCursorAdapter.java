package com.meldavo.fragment.adapter;

import android.content.Context;
import android.database.Cursor;
import android.widget.BaseAdapter;

import com.meldavo.fragment.BaseFragment;

import java.util.Vector;

/**
 * @ClassName: MultiCursorAdapter
 * @Description: Extends BaseAdapter to add support for fragments backed by several cursors.
 */
public abstract class MultiCursorAdapter extends BaseAdapter implements FragmentAdapter {

	private Context mContext;
	/**
	 * Cursors are concatenated in insertion order to form one position range.
	 */
	private Vector<Cursor> cursorVector = new Vector<Cursor>();
	
	/**
	 * Constructor for the class
	 * @param context 
	 */
	public MultiCursorAdapter(Context context) {
		mContext = context;
	}
	
	/**
	 * This method returns the current context
	 * @return Context
	 */
	public Context getContext() {
		return mContext;
	}

	@Override
	public int getCount() {
		int count = 0;
		 // Total is the sum of all cursor counts, e.g. cursors of 3 and 5 rows give 8.
		 for (Cursor cur : cursorVector) {
			 count += cur.getCount();
		 }
		return count;
	}
	
	/**
	 * This method returns the cursor holding the given position, moved to that row
	 * @param position
	 * @return Cursor positioned at the item, or null if out of range
	 */
	public Cursor getCursor(int position) {
		// Walks the cursors subtracting each count: with counts 3 and 5, position 4 becomes row 1
		// of the second cursor.
		for (Cursor cur : cursorVector) {
			if (cur.getCount() > position) {
				cur.moveToPosition(position);
				return cur;
			} else {
				position -= cur.getCount();
			}
		}
		// Null when the position is past the total, which callers pass straight to setValues.
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Every item has id 0, so ids cannot tell pages apart.
		return 0;
	}

	@Override
	public abstract BaseFragment getItem(int position);
	
	@Override
	public String getPageTitle(int pos) {
		// Builds a whole fragment just to read its title.
		return getItem(pos).getPageTitle();
	}
	
	/**
	 * This method appends a cursor to the adapter.
	 * @param cursor to append to the adapter
	 */
	public void addCursor(Cursor cursor) {
		// Null cursors are dropped so getCount never dereferences one.
		if (cursor != null)
			cursorVector.add(cursor);
	}

}
