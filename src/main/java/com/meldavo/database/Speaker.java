/*
 * Speaker holds one speaker entry, filled either from a Cursor row through setValues or from
 * parsed XML through addValue, which collects the temp strings of Person and Company objects.
 * commit replaces every stored row for this speaker's uuid with one row per non-blank person
 * string. The static helpers query and update the speakers table through the content resolver,
 * using the names, URI and schema that SpeakerMetaData defines.
 */
package com.meldavo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.meldavo.ConfgeniousPreferences;

import java.util.Enumeration;
import java.util.Vector;

public class Speaker extends CommonHolder {

	private int id = 0;
	private String uuid;
	private String speaker;
	private int type;
	private CommonHolder object;
	private Vector<String> person;
	private Vector<String> company;
	private String title;

	public static final int TYPE_PERSON = 0;
	public static final int TYPE_COMPANY = 1;

	/**
	 * Reads by position: 0 id, 1 uuid, 2 speakers, 3 type, 4 title. The cursor's columns must be
	 * in the table's order, as CREATE_TABLE_QUERY declares it. Starting at -1 with pre-increment
	 * makes the first read use index 0.
	 */
	public void setValues(Cursor c) {
		int i = -1;
		id = c.getInt(++i);
		uuid = c.getString(++i);
		speaker = c.getString(++i);
		type = c.getInt(++i);
		title  = c.getString(++i);
	}

	/**
	 * Both vectors start empty, so addValue can append and commit can iterate without null checks.
	 */
	public Speaker() {
		person = new Vector<String>();
		company = new Vector<String>();
	}

	/**
	 * The tag name picks the vector, and the object must match it: a Person for "person" and a
	 * Company for "company", or the cast throws. Other tags are ignored.
	 */
	public void addValue(String tagName, Object object, Context context) {
		if (tagName.equals("person")) {
			person.addElement(((Person) object).getTemp());

		} else if (tagName.equals("company")) {
			company.addElement(((Company) object).getTemp());
		}
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getSpeaker() {
		return speaker;
	}

	public void setSpeaker(String speaker) {
		this.speaker = speaker;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public CommonHolder getObject() {
		return object;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setObject(CommonHolder object) {
		this.object = object;
	}

	public void setCompany(Vector<String> company) {
		this.company = company;
	}

	public int getId() {
		return id;
	}

	public Vector<String> getPerson() {
		return person;
	}

	public Vector<String> getCompany() {
		return company;
	}

	/**
	 * The columns argument is not used; a null projection returns every column. The "group by
	 * speakers" clause is appended to the selection, so each speaker name yields one row, ordered
	 * by title.
	 */
	public static Cursor getSpeakers(Context context, String[] columns) {
		return context.getContentResolver().query(SpeakerMetaData.CONTENT_URI, null, "uuid>'' group by speakers", null, SpeakerMetaData.DEFAULT_SORT_ORDER);
	}

	/**
	 * String.valueOf on a null uuid yields the text "null", so a null session uuid matches rows
	 * stored under that literal.
	 */
	public static Cursor getSpeakersForSession(Context context, String uuid) {
		return context.getContentResolver().query(SpeakerMetaData.CONTENT_URI, null, "uuid=?" + " group by speakers", new String[] { String.valueOf(uuid) }, SpeakerMetaData.DEFAULT_SORT_ORDER);
	}

	/**
	 * Sets the title on every row whose speakers column equals the name, whatever its uuid.
	 */
	public static void setTitle(Context context, String speaker, String title) {
		ContentValues values = new ContentValues();
		values.put(SpeakerMetaData.TITLE, title);
		Uri url = SpeakerMetaData.CONTENT_URI;
		context.getContentResolver().update(url, values, SpeakerMetaData.SPEAKERS + "=?", new String[] { String.valueOf(speaker) });
	}

	/**
	 * Deleting first makes repeated commits replace rows instead of duplicating them. Only the
	 * person vector is written, each row with TYPE_PERSON. Names that are empty after trim are
	 * skipped. Title is not put, so new rows have a null title until the static setTitle runs.
	 */
	public void commit(Context context) {
		context.getContentResolver().delete(SpeakerMetaData.CONTENT_URI, SpeakerMetaData.UUID + "=? ", new String[] { String.valueOf(uuid) });
		ContentValues values;
		Enumeration<String> en = person.elements();
		while (en.hasMoreElements()) {
			String s = en.nextElement();
			if (s.trim().length() > 0) {
				values = new ContentValues();
				values.put(SpeakerMetaData.UUID, uuid);
				values.put(SpeakerMetaData.SPEAKERS, s);
				values.put(SpeakerMetaData.TYPE, Speaker.TYPE_PERSON);
				context.getContentResolver().insert(SpeakerMetaData.CONTENT_URI, values);
			}
		}
	}

	public static final class SpeakerMetaData implements BaseColumns {

		private SpeakerMetaData() {
		}

		public static final String TABLE_NAME = "speakers";
		public static final int TABLE_CODE = 5;
		/**
		 * Evaluated once, when the class is first loaded, by appending "speakers" to the
		 * preferences' base URI.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(ConfgeniousPreferences.getInstance(null).CONTENT_URI, "speakers");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.jwei512.speakers";
		public static final String DEFAULT_SORT_ORDER = "title ASC";

		public static final String UUID = "uuid";
		public static final String SPEAKERS = "speakers";
		public static final String TYPE = "type";
		public static final String TITLE = "title";
		/**
		 * _id is the autoincrement key, so many rows may share a uuid and a speaker name. The
		 * column order is the one setValues reads by index.
		 */
		public static final String CREATE_TABLE_QUERY = "create table " + TABLE_NAME + " ("+_ID+" integer primary key autoincrement," + UUID + " text," + SPEAKERS + " text," + TYPE + " integer," + TITLE + " text);";
	}
}
