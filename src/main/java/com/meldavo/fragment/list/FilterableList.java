/*
 * Contract for lists filtered by an extra SQL condition and checked for matches.
 */
package com.meldavo.fragment.list;

import android.content.Context;

public interface FilterableList {
	public void setAndSelect(String andSelect);
	public String generateSearchQuery(String text);
	public boolean haveResults(String query, Context context);
}
