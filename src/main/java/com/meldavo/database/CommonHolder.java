/*
 * Base for records built from parsed XML: a parser hands each tag and value to addValue, and
 * subclasses override insert, update and delete, which do nothing here, to write themselves
 * through a content provider. Static helpers convert comma lists, timestamps and colour strings
 * and size a list view to fit its items.
 */
package com.meldavo.database;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavo.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;

public abstract  class CommonHolder {
    
    public  abstract void addValue(String tag, Object value, Context context);
    
    
    public  void insert(Context context) {
    }
    
    public  void update(Context context) {
    }
    
    public  void delete(Context context) {
    }
    /**
     * Drops the parent tag and delegates to the three-argument form.
     */
    public  void addValue(String tag, Object value, Context context,String parentTag) {
    	addValue(tag, value, context);
    }
    /**
     * A null string gives an empty vector, an empty string gives one empty element, and "a,b"
     * gives [a, b].
     */
    public  static Vector<String> getVector(String str) {
        if (str != null)
            return new Vector<String>(Arrays.asList(str.split(",")));
        else
            return new Vector<String>();
    }
    
    /**
     * Reads year, month, day, hour and minute from a form like year-month-dayThour:minute:second
     * and returns the twelve-digit yyyyMMddkkmm string stored in the database. Everything after
     * the second colon is ignored, but a missing dash, T or colon makes the parse throw.
     */
    public  String parseTimeToString(String s) {
        int year = Integer.parseInt(s.substring(0, s.indexOf("-")).trim());
        s = s.substring(s.indexOf("-") + 1);

        int month = Integer.parseInt(s.substring(0, s.indexOf("-")).trim());
        s = s.substring(s.indexOf("-") + 1);

        int date = Integer.parseInt(s.substring(0, s.indexOf("T")).trim());
        s = s.substring(s.indexOf("T") + 1);

        int hour = Integer.parseInt(s.substring(0, s.indexOf(":")).trim());
        s = s.substring(s.indexOf(":") + 1);

        int minute = Integer.parseInt(s.substring(0, s.indexOf(":")).trim());
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DATE,15);
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month-1);
        c.set(Calendar.DATE, date);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        return DateFormat.format("yyyyMMddkkmm", c).toString();
    }
    
    /**
     * Inverse of parseTimeToString: fixed widths of 4, 2, 2 and 2 digits, then the rest as
     * minutes, in the default time zone with seconds and milliseconds set to zero. A null or
     * shorter string throws.
     */
    public  static Calendar parseDatabaseTimeToCalendar(String s) {
        int year = Integer.parseInt(s.substring(0, 4));
        s = s.substring(4);

        int month = Integer.parseInt(s.substring(0, 2));
        s = s.substring(2);

        int date = Integer.parseInt(s.substring(0, 2));
        s = s.substring(2);

        int hour = Integer.parseInt(s.substring(0, 2));
        s = s.substring(2);

        int minute = Integer.parseInt(s);
        Calendar c = Calendar.getInstance();
        c.set(year, month - 1, date, hour, minute, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
    
    /**
     * Removes each element as it is appended, so the passed vector is empty afterwards; null gives
     * an empty string.
     */
    public static String convertVectorToString(Vector<String> v){
        if(v==null)
            return "";
        StringBuffer sb = new StringBuffer();
        while(v.size()>0){
            sb.append(v.remove(0));
            if(v.size()>0)
                sb.append(",");
        }
        return sb.toString();
    }
    


	static public String convertToLocale(String date) {
		
		return date;

	}
    /**
     * dayInt is one-based, so 1 picks the first entry of the week_days array.
     */
    public static String getDay(Context context, int dayInt) {
		String[] days = context.getResources().getStringArray(R.array.week_days);
		return days[dayInt - 1];
    }
	/**
	 * Accepts #-prefixed hex, 0x-prefixed hex, bare six-digit hex, or r,g,b,a with alpha from 0 to
	 * 1, so "255,0,0,0.5" gives alpha 127. Null, empty or any other form yields 0.
	 */
	static public int parseColor(String colorStr) {
		int color = 0;
		if (colorStr != null && colorStr.length() > 0) {
			if (colorStr.contains("#")) {
				color = Color.parseColor(colorStr);
			} else if (colorStr.startsWith("0x")) {
				color = Color.parseColor(colorStr.replace("0x", "#"));
			} else if (colorStr.length() == 6 && !colorStr.contains(",")) {
				color = Color.parseColor("#" + colorStr);
			} else {
				String[] tokens = colorStr.split(",");

				if (tokens != null && tokens.length == 4) {
					float alpha = Float.parseFloat(tokens[3]);
					int alphaHex = (int) (alpha * 255);
					color = Color.argb(alphaHex, Integer.parseInt(tokens[0]),
							Integer.parseInt(tokens[1]),
							Integer.parseInt(tokens[2]));
				}
			}
		}
		return color;
	}



	// Sizes the list to fit all its items, or hides it when the adapter is empty.
	// Returns whether the list is shown.
	public static boolean initListWithAdapter(Context context,
			ListAdapter adapter, int categoryCount, ListView listView, String text,
			Drawable drawable) {
		boolean listShown = false;
		if (listView == null) {
			return false;
		}
		if (adapter != null && adapter.getCount() > 0) {
			listView.setVisibility(View.VISIBLE);
			int listItemHeight = (int) context.getResources().getDimension(
					R.dimen.sessionListItemheight);
			int categoryHeight = (int) context.getResources().getDimension(
					R.dimen.list_category_height);
			listShown = true;

			// The header is added only when the list has none yet, so repeated calls do not stack
			// headers, and it is added before setAdapter.
			if (listView.getHeaderViewsCount() == 0 && text != null) {
				View v = View.inflate(context, R.layout.listview_header, null);
				v.findViewById(R.id.separator).setVisibility(View.VISIBLE);
				TextView tvTitle = (TextView) v.findViewById(android.R.id.text1);
				tvTitle.setText(text);
				listView.addHeaderView(v, null, false);
			}
			int headerHeight = text != null ? (int) context.getResources()
					.getDimension(R.dimen.sessionListItemheight) : 0;

			// getDividerHeight is already in pixels.
			float dividerHeight = listView.getDividerHeight();
			// For example, items of 50 px, 1 px dividers, 3 items, no header text and no
			// categories give 0 + 51 × 3 + 2 + 0 = 155, and 160 after the extra 5.
			int listViewHeight = (int) (headerHeight + (listItemHeight + dividerHeight)
					* adapter.getCount()
					+ 2 * dividerHeight + categoryHeight * categoryCount);
			listView.setAdapter(adapter);
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.height = listViewHeight + 5;
			listView.setLayoutParams(params);
		} else {
			listView.setVisibility(View.GONE);
		}
		return listShown;
	}
}
