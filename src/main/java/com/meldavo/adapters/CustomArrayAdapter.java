/*
 * Abstract ArrayAdapter base that leaves SectionIndexer and a per-position category label to
 * subclasses.
 */
package com.meldavo.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;

public abstract class CustomArrayAdapter<T> extends ArrayAdapter<T> implements SectionIndexer {

	public CustomArrayAdapter(Context context, int resource,
			int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}
 
	
	/**
	 * Returns the category label for the row at a given position.
	 */
	public abstract String getCategoryString(int position);
}
