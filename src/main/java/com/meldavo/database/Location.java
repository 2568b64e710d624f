/*
 * Holds one location row: addValue fills it from parsed XML tags, setValues fills it from a
 * locations-table cursor, and getContentValues turns it back into columns for insert and update,
 * which, like delete, match rows by uuid. The annotation_data tag carries Base64-encoded plist
 * XML. Handling it clears the map annotations stored under this uuid, reparses them through
 * PlistToTableParser, and copies default colour and width settings from the parsed table into the
 * style fields. getMapAnnotations and getLocationForUuid read data back through the content
 * resolver. LocationMetaData supplies the URI, column names and table schema those queries rely
 * on.
 */
package com.meldavo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Base64;
import android.util.Xml;

import com.meldavo.ConfgeniousPreferences;
import com.meldavo.xml.ConAngelXmlTags;
import com.meldavo.xml.PlistToTableParser;

import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.SAXException;

public class Location extends CommonHolder implements ConAngelXmlTags.LocationXmlTags{
	
	/**
	 * Row id read from column 0 by setValues; getContentValues leaves it out, so it is never sent
	 * on insert or update.
	 */
	private int id;
	
	/**
	 * Value of the location tag itself; Map.addValue reads it through getTemp to record which
	 * location a map entry refers to.
	 */
	private String temp;
	
	/**
	 * The text fields start as empty strings so their getters return non-null before any tag or
	 * row fills them; setValues can still set upper and lower to null.
	 */
	private String uuid = "";
	
	private String upper = "";
	
	private String lower = "";
	
	private String upperShort = "";
	
	private String lowerShort = "";

	private String rowTop;
	private String rowMiddle;
	private String detailTitle;
	private boolean displayedAsMap;
	private String mapThumbUrl;
	private String mapUrl;
	private String parentUuid;
	
	/**
	 * Style values taken from the annotation plist defaults; colours hold whatever parseColor
	 * returns, and widths are truncated to whole numbers.
	 */
	private int backgroundColorRgba;
	private int borderColorRgba;
	private int borderWidth;
	private int highlightedBackgroundColorRgba;
	private int highlightedBorderColorRgba;
	private int highlightedBorderWidth;
	private int selectedBackgroundColorRgba;
	private int selectedBorderColorRgba;
	private int selectedBorderWidth;
	
	public String getTemp() {
		return temp;
	}

	/**
	 * Chooses the field by exact tag name and overwrites only that field; tags not listed here are
	 * ignored, and values are cast to String except for the annotation payload's contents.
	 */
	@Override
	public void addValue(String tag, Object resultString,Context ctx) {
		if(tag.equals("location"))
		{
			temp = (String) resultString;
		}
		else if(tag.equals("uuid"))
		{
			uuid = (String) resultString;
		}
		else if(tag.equals("upper"))
		{
			upper = (String) resultString;
		}
		else if(tag.equals("lower"))
		{
			lower = (String) resultString;
		}
		else if(tag.equals("upper_short"))
		{
			upperShort = (String) resultString;
		}
		else if(tag.equals("lower_short"))
		{
			lowerShort = (String) resultString;
		}
		else if(tag.equals("row_top"))
		{
			rowTop = (String) resultString;
		}
		else if(tag.equals("row_middle"))
		{
			rowMiddle = (String) resultString;
		}
		else if(tag.equals("detail_title"))
		{
			detailTitle = (String) resultString;
		}
		else if(tag.equals("display_as_map"))
		{
			// Case-insensitive match: "TRUE" or "true" gives true, and any other text gives false.
			displayedAsMap = ((String) resultString).equalsIgnoreCase("true");
		}
		else if(tag.equals("map_thumb_url"))
		{
			mapThumbUrl = (String) resultString;
		}
		else if(tag.equals("map_url"))
		{
			mapUrl = (String) resultString;
		}
		else if(tag.equals("parent_uuid"))
		{
			parentUuid = (String) resultString;
		}
		else if(tag.equals("annotation_data"))
		{
			// Collects the key/value pairs PlistToTableParser gathers; only the default style keys
			// below are read from it afterwards.
			Hashtable<String, Object>result = new Hashtable<String, Object>();
			
			try {
				// The Base64.DEFAULT flag accepts encoded text that contains line breaks; the
				// decoded bytes are turned into a String with the platform default charset.
				String xml = new String(Base64.decode((String) resultString, Base64.DEFAULT));
				
				//Clear anything else that has been here
				try {
					// Uses this.uuid, so the uuid tag must be handled before annotation_data, or
					// the old annotations are deleted and the new ones parsed under whatever uuid
					// is set at that moment. A failed delete is printed and parsing still goes
					// ahead.
					ctx.getContentResolver().delete(MapAnnotation.MapAnnotationMetaData.CONTENT_URI, MapAnnotation.MapAnnotationMetaData.CONTENT_UUID_STRING +"=?", new String[]{String.valueOf(uuid)});
				} catch (Exception e) {e.printStackTrace();}
				//Then parse the new data
				Xml.parse(xml,new PlistToTableParser(this.uuid,result,ctx));

				// Each key is optional; a missing key leaves the field's previous value, which is
				// 0 on a fresh object.
				if(result.containsKey("default_background_color_rgba"))
				{
					this.backgroundColorRgba = parseColor((String) result.get("default_background_color_rgba"));
				}

				if(result.containsKey("default_border_color_rgba"))
				{
					this.borderColorRgba = parseColor((String) result.get("default_border_color_rgba"));
				}

				if(result.containsKey("default_border_width"))
				{
					// Widths arrive as float text and are truncated, e.g. "2.7" gives 2; text that
					// is not a number throws NumberFormatException, which this method does not
					// catch.
					this.borderWidth = (int) Float.parseFloat((String) result.get("default_border_width"));
				}

				if(result.containsKey("default_highlighted_background_color_rgba"))
				{
					this.highlightedBackgroundColorRgba = parseColor((String) result.get("default_highlighted_background_color_rgba"));
				}

				if(result.containsKey("default_highlighted_border_color_rgba"))
				{
					this.highlightedBorderColorRgba = parseColor((String) result.get("default_highlighted_border_color_rgba"));
				}

				if(result.containsKey("default_highlighted_border_width"))
				{
					this.highlightedBorderWidth = (int) Float.parseFloat((String) result.get("default_highlighted_border_width"));
				}

				if(result.containsKey("default_selected_background_color_rgba"))
				{
					this.selectedBackgroundColorRgba = parseColor((String) result.get("default_selected_background_color_rgba"));
				}

				if(result.containsKey("default_selected_border_color_rgba"))
				{
					this.selectedBorderColorRgba = parseColor((String) result.get("default_selected_border_color_rgba"));
				}

				if(result.containsKey("default_selected_border_width"))
				{
					this.selectedBorderWidth = (int) Float.parseFloat((String) result.get("default_selected_border_width"));
				}

			} catch (SAXException e) {

				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads columns by position starting at 0, so the cursor must return every column in
	 * CREATE_TABLE_QUERY order. Adding or reordering a column needs the matching change here. Only
	 * the cursor's current row is read, and the caller keeps and closes the cursor.
	 */
	public void setValues(Cursor cursor) {
		int i=-1;
		this.id = cursor.getInt(++i);
		this.uuid = cursor.getString(++i);
		// upper and lower are used without null checks, so the row must hold non-null values for
		// both.
		this.upper = cursor.getString(++i).trim();
		if(upper.length() == 1)
		{
			char c = upper.charAt(0);
			if(c=='\n')
			{
				upper = null;
			}
		}
		// lower is not trimmed, so only a value of exactly one newline character becomes null;
		// longer whitespace is kept as it is.
		this.lower = cursor.getString(++i);
		if(lower.length() == 1)
		{
			char c = lower.charAt(0);
			if(c=='\n')
			{
				lower = null;
			}
		}
		this.upperShort = cursor.getString(++i);
		this.lowerShort = cursor.getString(++i);
		this.rowTop = cursor.getString(++i);
		this.rowMiddle = cursor.getString(++i);
		this.detailTitle = cursor.getString(++i);
		this.mapUrl = cursor.getString(++i);
		this.mapThumbUrl = cursor.getString(++i);
		// getContentValues stores this as 1 or 0; any number other than 1 reads back as false.
		this.displayedAsMap = (cursor.getInt(++i)==1)?true:false;
		this.parentUuid = cursor.getString(++i);
		this.backgroundColorRgba = cursor.getInt(++i);
		this.borderColorRgba = cursor.getInt(++i);
		this.borderWidth = cursor.getInt(++i);
		this.highlightedBackgroundColorRgba = cursor.getInt(++i);
		this.highlightedBorderColorRgba = cursor.getInt(++i);
		this.highlightedBorderWidth = cursor.getInt(++i);
		this.selectedBackgroundColorRgba = cursor.getInt(++i);
		this.selectedBorderColorRgba = cursor.getInt(++i);
		this.selectedBorderWidth = cursor.getInt(++i);

		//Zero out the border colors
		this.selectedBorderColorRgba = this.highlightedBorderColorRgba = this.borderColorRgba=0;
	}

	public int getId() {
		return id;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getUpper() {
		return upper;
	}

	public void setUpper(String upper) {
		this.upper = upper;
	}

	public String getLower() {
		return lower;
	}

	public void setLower(String lower) {
		this.lower = lower;
	}

	public String getUpperShort() {
		return upperShort;
	}

	public void setUpperShort(String upperShort) {
		this.upperShort = upperShort;
	}

	public String getLowerShort() {
		return lowerShort;
	}

	public void setLowerShort(String lowerShort) {
		this.lowerShort = lowerShort;
	}

	public String getDetailTitle() {
		return detailTitle;
	}

	public String getRowMiddle() {
		return rowMiddle;
	}

	public String getRowTop() {
		return rowTop;
	}

	public boolean isDisplayedAsMap() {
		return displayedAsMap;
	}

	public String getMapThumbUrl() {
		return mapThumbUrl;
	}

	public String getMapUrl() {
		return mapUrl;
	}

	public String getParentUuid() {
		return parentUuid;
	}

	public int getBackgroundColorRgba() {
		return backgroundColorRgba;
	}

	public int getBorderColorRgba() {
		return borderColorRgba;
	}

	public int getBorderWidth() {
		return borderWidth;
	}

	public int getHighlightedBackgroundColorRgba() {
		return highlightedBackgroundColorRgba;
	}

	public int getHighlightedBorderColorRgba() {
		return highlightedBorderColorRgba;
	}

	public int getHighlightedBorderWidth() {
		return highlightedBorderWidth;
	}

	public int getSelectedBackgroundColorRgba() {
		return selectedBackgroundColorRgba;
	}

	public int getSelectedBorderColorRgba() {
		return selectedBorderColorRgba;
	}

	public int getSelectedBorderWidth() {
		return selectedBorderWidth;
	}

	/**
	 * Maps every persisted field to its column except id; if setValues set upper or lower to null,
	 * that null is what gets stored.
	 */
	public ContentValues getContentValues()
	{
		ContentValues values = new ContentValues();
		values.put(LocationMetaData.UUID_STRING, getUuid());
		values.put(LocationMetaData.UPPER_STRING, getUpper());
		values.put(LocationMetaData.LOWER_STRING, getLower());
		values.put(LocationMetaData.UPPER_SHORT_STRING, getUpperShort());
		values.put(LocationMetaData.LOWER_SHORT_STRING, getLowerShort());
		values.put(LocationMetaData.ROW_MIDDLE_STRING, getRowMiddle());
		values.put(LocationMetaData.ROW_TOP_STRING, getRowTop());
		values.put(LocationMetaData.MAP_URL_STRING, getMapUrl());
		values.put(LocationMetaData.MAP_THUMB_URL_STRING, getMapThumbUrl());
		values.put(LocationMetaData.ROW_TOP_STRING, getRowTop());
		values.put(LocationMetaData.DETAIL_TITLE_STRING, getDetailTitle());
		// The boolean is stored as 1 or 0, which setValues reads back with ==1.
		values.put(LocationMetaData.DISPLAY_AS_MAP_STRING, isDisplayedAsMap()?1:0);	
		values.put(LocationMetaData.PARENT_UUID_STRING, parentUuid);
		
		values.put(LocationMetaData.BACKGROUND_COLOR_RGBA_STRING, backgroundColorRgba);
		values.put(LocationMetaData.BORDER_COLOR_RGBA_STRING, borderColorRgba);
		values.put(LocationMetaData.BORDER_WIDTH_STRING, borderWidth);
		values.put(LocationMetaData.HIGHLIGHTED_BACKGROUND_COLOR_RGBA_STRING, highlightedBackgroundColorRgba);
		values.put(LocationMetaData.HIGHLIGHTED_BORDER_COLOR_RGBA_STRING, highlightedBorderColorRgba);
		values.put(LocationMetaData.HIGHLIGHTED_BORDER_WIDTH_STRING, highlightedBorderWidth);
		values.put(LocationMetaData.SELECTED_BACKGROUND_COLOR_RGBA_STRING, selectedBackgroundColorRgba);
		values.put(LocationMetaData.SELECTED_BORDER_COLOR_RGBA_STRING, selectedBorderColorRgba);
		values.put(LocationMetaData.SELECTED_BORDER_WIDTH_STRING, selectedBorderWidth);

		return values;
	}
	/**
	 * Returns the location for the first row whose uuid matches, or null when no row matches or
	 * the query throws; the cursor is closed in both cases. Because uuid is the primary key, at
	 * most one row can match.
	 */
	public static Location getLocationForUuid(Context mContext,String uuid)
	{
		Location l=null;
		Cursor mCursor = null;
		try {
			mCursor = mContext.getContentResolver().query(LocationMetaData.CONTENT_URI, 
					null, 
					LocationMetaData.UUID_STRING+"=?", new String[]{String.valueOf(uuid)}, 
					null);
			if(mCursor.moveToFirst())
			{
				l= new Location();
				l.setValues(mCursor);
			}
		} catch (Exception e) {e.printStackTrace();}
		// The cursor is closed outside the try, so an exception thrown after the query is caught
		// first and the cursor is still released.
		if(mCursor != null)
		{
			mCursor.close();
		}
		return l;
	}


	@Override
	public void delete(Context mContext) {
		mContext.getContentResolver().delete(LocationMetaData.CONTENT_URI, 
				LocationMetaData.UUID_STRING + "=?"
				, new String[]{String.valueOf(uuid)});
	}

	@Override
	public void insert(Context mContext) {
		mContext.getContentResolver().insert(LocationMetaData.CONTENT_URI, 
				getContentValues());
	}

	@Override
	public void update(Context mContext) {
		mContext.getContentResolver().update(LocationMetaData.CONTENT_URI, 
				getContentValues(),
				Location.LocationMetaData.UUID_STRING + "=?"
				, new String[]{String.valueOf(uuid)});
	}
	/**
	 * Loads every annotation stored under this location's uuid and turns each from relative
	 * coordinates into pixels using the bitmap's size; the bitmap is only measured. The query uses
	 * MapAnnotation's full column list, whose order MapAnnotation's cursor constructor reads by
	 * position.
	 */
	public Vector<MapAnnotation> getMapAnnotations(Context mContext, Bitmap bitmap)
	{
		Vector<MapAnnotation>result = new Vector<MapAnnotation>();
		
		Cursor ac = mContext.getContentResolver().query(MapAnnotation.MapAnnotationMetaData.CONTENT_URI,
				MapAnnotation.MapAnnotationMetaData.colunmArray, MapAnnotation.MapAnnotationMetaData.CONTENT_UUID_STRING + "=?",
				new String[]{String.valueOf(this.getUuid())}, null);
		// Measured once before the loop, since every annotation is scaled against the same image.
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		while(ac.moveToNext())
		{
			result.add(new MapAnnotation(ac,bitmapWidth,bitmapHeight));
		}
		ac.close();
		return result;
	}
	
	/**
	 * Schema constants for the locations table; the column order in CREATE_TABLE_QUERY is the
	 * order setValues reads.
	 */
	public static final class LocationMetaData implements BaseColumns
	{
		private LocationMetaData(){}
		
		/**
		 * Built once, when the class loads, from the base URI of the preferences singleton.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(ConfgeniousPreferences.getInstance(null).CONTENT_URI, "locations");
		
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.jwei512.locations";
		
		public static final String TABLE_NAME= "locations";
		
		public static final int TABLE_CODE=5;
		
		public static final String UUID_STRING = "uuid";
		
		public static final String UPPER_STRING = "upper";
		
		public static final String LOWER_STRING = "lower";
		
		public static final String UPPER_SHORT_STRING = "upper_short";
		
		public static final String LOWER_SHORT_STRING = "lower_short";

		public static final String ROW_TOP_STRING = "row_top";
		
		public static final String ROW_MIDDLE_STRING = "row_middle";

		public static final String DETAIL_TITLE_STRING = "detail_title";

		public static final String MAP_URL_STRING = "map_url";

		public static final String MAP_THUMB_URL_STRING = "map_thumb_url";

		public static final String DISPLAY_AS_MAP_STRING = "display_as_map";

		public static final String PARENT_UUID_STRING = "parent_uuid";
		
		public static final String BACKGROUND_COLOR_RGBA_STRING = "default_background_color_rgba";
				
		public static final String BORDER_COLOR_RGBA_STRING = "default_border_color_rgba";
		
		public static final String BORDER_WIDTH_STRING = "default_border_width";
		
		public static final String HIGHLIGHTED_BACKGROUND_COLOR_RGBA_STRING = "default_highlighted_background_color_rgba";
		
		public static final String HIGHLIGHTED_BORDER_COLOR_RGBA_STRING = "default_highlighted_border_color_rgba";
		
		public static final String HIGHLIGHTED_BORDER_WIDTH_STRING = "default_highlighted_border_width";

		public static final String SELECTED_BACKGROUND_COLOR_RGBA_STRING = "default_selected_background_color_rgba";
		
		public static final String SELECTED_BORDER_COLOR_RGBA_STRING = "default_selected_border_color_rgba";
		
		public static final String SELECTED_BORDER_WIDTH_STRING = "default_selected_border_width";
		
		/**
		 * Projection of the id and the four name columns only; a cursor built from it lacks the
		 * later columns that setValues reads.
		 */
		public static final String[] colunmArray= new String[]{
			_ID,UUID_STRING,UPPER_STRING,LOWER_STRING,UPPER_SHORT_STRING,LOWER_SHORT_STRING
		};
		/**
		 * uuid is the primary key and _id is a plain integer column, which is why every lookup,
		 * update and delete in this class matches on uuid.
		 */
		public static final String CREATE_TABLE_QUERY = 
			"create table "+TABLE_NAME+" ("
			+_ID+" integer,"
			+UUID_STRING+" text primary key,"
			+UPPER_STRING+" text,"
			+LOWER_STRING+" text,"
			+UPPER_SHORT_STRING+" text,"
			+LOWER_SHORT_STRING+" text,"
			+ROW_TOP_STRING+ " text,"
			+ROW_MIDDLE_STRING +" text,"
			+DETAIL_TITLE_STRING +" text,"
			+MAP_URL_STRING+" text,"
			+MAP_THUMB_URL_STRING+" text,"
			+DISPLAY_AS_MAP_STRING+" int,"
			+PARENT_UUID_STRING+" text,"
			+BACKGROUND_COLOR_RGBA_STRING+" int,"
			+BORDER_COLOR_RGBA_STRING+" int,"
			+BORDER_WIDTH_STRING+" int,"
			+HIGHLIGHTED_BACKGROUND_COLOR_RGBA_STRING+" int,"
			+HIGHLIGHTED_BORDER_COLOR_RGBA_STRING+" int,"
			+HIGHLIGHTED_BORDER_WIDTH_STRING+" int,"
			+SELECTED_BACKGROUND_COLOR_RGBA_STRING+" int,"
			+SELECTED_BORDER_COLOR_RGBA_STRING+" int,"
			+SELECTED_BORDER_WIDTH_STRING+" int);";
			
	}

	/**
	 * Sort clause for queries on this table: rows ordered by lower_short, ascending.
	 */
	public static final String SORT_ORDER = "lower_short ASC";

}
