/*
 * Track holds one track row. It is built from a Cursor by one of two constructors, or from parsed
 * XML through addValue. insert, update and delete then write it through the content resolver,
 * keyed on uuid. getContentValues supplies the columns shared by insert and update. The two static
 * lookups return a Track for a uuid, or null, and close their cursor themselves.
 */
package com.meldavo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.BaseColumns;

import com.meldavo.ConfgeniousPreferences;

public class Track extends CommonHolder {

	private String uuid;
	private Cursor dbCursor;
	private String title;
	private String shortTitle;
	private int color;
	private String event;

	/**
	 * Used as the short-title column name in the schema, in the list projection and in
	 * getContentValues, although it sits outside TrackMetaData.
	 */
	public static String SHORT_TITLE = "short_title";

	/**
	 * Matches the projection of getTrackForUuidForList: 0 _id, 1 uuid, 2 short_title, 3 color.
	 * Only short title and color are read, so uuid and title stay null. The cursor is kept but is
	 * closed by that method right after construction.
	 */
	public Track(Cursor dbCursor) {
		this.dbCursor = dbCursor;
		shortTitle = dbCursor.getString(2);
		color = dbCursor.getInt(3);
	}

	/**
	 * The flag is never read. The indexes follow the full table order _id, uuid, title,
	 * short_title, color, event; event is not loaded.
	 */
	public Track(Cursor dbCursor, boolean allValues) {
		uuid = dbCursor.getString(1);
		title = dbCursor.getString(2);
		shortTitle = dbCursor.getString(3);
		color = dbCursor.getInt(4);
	}

	public Track() {
		super();
	}

	@Override
	public void addValue(String localName, Object obj, Context context) {
		// Strips newline and tab characters from the tag name and from string values, so
		// "title\n\t" matches "title". Spaces are kept.
		localName = localName.replaceAll("\\n", "").replaceAll("\\t", "");
		if (obj instanceof String) obj = obj.toString().replaceAll("\\n", "").replaceAll("\\t", "");
		if (localName.equals("uuid")) {
			uuid = obj.toString();
		} else if (localName.equals("title")) {
			title = obj.toString();
		} else if (localName.equals(SHORT_TITLE)) {
			shortTitle = obj.toString();
		} else if (localName.equals("event")) {
			// Requires an Event object and stores its temp string as the event reference.
			event = ((Event) obj).getTemp();
		} else if (localName.equals("color")) {
			// The color value must arrive as a String, or the cast throws.
			String colorStr = (String) obj;
			color = parseColor(colorStr);
		}
	}

	/**
	 * Used by both insert and update. Because uuid is included, update rewrites the same uuid it
	 * matched on. _id is never set.
	 */
	private ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put(TrackMetaData.UUID, uuid);
		values.put(TrackMetaData.EVENT, event);
		values.put(SHORT_TITLE, shortTitle);
		values.put(TrackMetaData.COLOR, color);
		values.put(TrackMetaData.TITLE, title);
		return values;
	}

	public void insert(Context context) {
		context.getContentResolver().insert(TrackMetaData.CONTENT_URI, getContentValues());
	}

	public void delete(Context context) {
		// A null uuid becomes the text "null" through String.valueOf, so it matches only rows
		// stored under that literal.
		context.getContentResolver().delete(TrackMetaData.CONTENT_URI, TrackMetaData.UUID + "=?", new String[] { String.valueOf(uuid) });
	}

	public void update(Context context) {
		context.getContentResolver().update(TrackMetaData.CONTENT_URI, getContentValues(), TrackMetaData.UUID + "=?", new String[] { String.valueOf(uuid) });
	}

	/**
	 * Reads with the short constructor, so the projection leaves out the title column.
	 */
	public static Track getTrackForUuidForList(Context context, String uuid) {
		Cursor cursor = context.getContentResolver().query(TrackMetaData.CONTENT_URI, new String[] { TrackMetaData._ID, TrackMetaData.UUID, SHORT_TITLE, TrackMetaData.COLOR },
				TrackMetaData.UUID + "=?", new String[] { String.valueOf(uuid) }, null);
		Track track = null;
		// Returns null when no row matches. The cursor is closed whether or not a row was found.
		if (cursor != null && cursor.moveToFirst()) {
			track = new Track(cursor);
		}
		if (cursor != null) {
			cursor.close();
		}
		return track;
	}

	public static Track getTrackForUuidAllValues(Context context, String uuid) {
		Track track = null;
		// A null or empty uuid skips the query and returns null.
		if (uuid != null && uuid.length() != 0) {
			// A null projection returns all columns in table order, as the two-argument
			// constructor expects.
			Cursor cursor = context.getContentResolver().query(Track.TrackMetaData.CONTENT_URI, null, TrackMetaData.UUID + "=?", new String[] { uuid }, null);
			if (cursor != null && cursor.moveToFirst()) {
				track = new Track(cursor, false);
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return track;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getShortTitleSingleLine() {
		return shortTitle;
	}

	/**
	 * Uppercased with the default locale; getShortTitleSingleLine returns the stored text
	 * unchanged.
	 */
	public String getShortTitle() {
		return shortTitle != null ? shortTitle.toUpperCase() : null;
	}

	public void setShortTitle(String shortTitle) {
		this.shortTitle = shortTitle;
	}

	/**
	 * 0 is the int default when no color was set, and it is shown as white; any other value,
	 * including 0xFF000000 for opaque black, is returned as is.
	 */
	public int getColorOrWhiteIfZero() {
		return (color == 0) ? Color.WHITE : color;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public CharSequence getSessionsCount() {
		return null;
	}

	public static final class TrackMetaData implements BaseColumns {

		private TrackMetaData() {
		}

		public static final String TABLE_NAME = "Tracks";
		public static final Uri CONTENT_URI = Uri.withAppendedPath(ConfgeniousPreferences.getInstance(null).CONTENT_URI, "Tracks");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.jwei512.Tracks";

		public static final String UUID = "uuid";
		public static final String TITLE = "title";
		public static final String COLOR = "color";
		public static final String EVENT = "event";

		/**
		 * uuid is the primary key, so one row per uuid. _id is a plain integer column, not
		 * autoincrement.
		 */
		public static final String CREATE_TABLE_QUERY = "create table " + TABLE_NAME + " ("+_ID+" integer,"
		+ UUID + " text primary key," + TITLE + " text," + Track.SHORT_TITLE + " text," + COLOR + " integer,"+EVENT+" text);";
	}
}
