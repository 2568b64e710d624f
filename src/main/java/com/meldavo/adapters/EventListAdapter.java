/*
 * Lists events with their name, plus a second line built from the start and end dates and the
 * upper text of the event's location.
 */
package com.meldavo.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.database.Event;
import com.meldavo.database.Location;

public class EventListAdapter extends SimpleCursorAdapter {
	private Context context;

	public EventListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		Event e = new Event();
		// super.getView has already moved the cursor to this position, so getCursor() reads this
		// row.
		e.setValues(getCursor(), context);
		((TextView) v.findViewById(R.id.main_text)).setText(e.getName());
		String locationString = "";
		// A failed location lookup is printed and leaves the location text empty, so the row still
		// shows its dates.
		try {
			Location l = Location.getLocationForUuid(context, e.getLocation());
			locationString = l.getUpper();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Each date is written as a two-digit day and month with trailing dots; the two are joined
		// by a dash and followed by a comma and the location.
		String date = android.text.format.DateFormat.format("dd.MM.", e.getStartTime()) + " - " + android.text.format.DateFormat.format("dd.MM.", e.getEndTime()) + ", "
				+ locationString;
		((TextView) v.findViewById(android.R.id.text2)).setText(date);
		return v;
	}
}
