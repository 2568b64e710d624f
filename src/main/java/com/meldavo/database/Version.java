/*
 * Version carries the single stored data version string. It is filled from XML through addValue or
 * from a Cursor through setValues. A static cached instance lets getVersion(Context) read the
 * version table lazily and return the value as an int. update pushes the new value into that cache
 * and then into the table, so later reads need no query.
 */
package com.meldavo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.meldavo.ConfgeniousPreferences;
import com.meldavo.xml.ConAngelXmlTags;

import java.util.HashMap;

public class Version extends CommonHolder implements ConAngelXmlTags.CompanyXmlTags {

	/**
	 * Shared by every caller of the static getVersion and by update.
	 */
	private static Version instance;
	private String version;

	public Version() {

	}

	@Override
	public void addValue(String localName, Object obj, Context context) {
		if (localName.equals(VersionMetaData.VERSION)) {
			version = (String) obj;
		}
	}

	public void setValues(Context context, Cursor cursor) {
		version = cursor.getString(0);
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public ContentValues getContentValues() {
		ContentValues initialValues = new ContentValues();
		initialValues.put(VersionMetaData.VERSION, version);
		return initialValues;
	}

	public static int getVersion(Context context) {
		// Reloads whenever the cache is missing or holds "0". With an empty table the cache is set
		// to "0", so every later call queries again until a real value is stored.
		if (instance == null || instance.getVersion() == null || instance.getVersion().equals("0")) {
			instance = new Version();
			Uri uri = VersionMetaData.CONTENT_URI;
			Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				instance.setVersion(cursor.getString(0));
			} else {
				instance.setVersion("0");
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		// A stored value that is not a decimal integer makes parseInt throw NumberFormatException.
		return Integer.parseInt(instance.getVersion());
	}

	@Override
	public void insert(Context context) {
		context.getContentResolver().insert(VersionMetaData.CONTENT_URI, getContentValues());
	}

	@Override
	public void update(Context context) {
		// Requires getVersion(Context) to have run first, so that instance is set. Updating the
		// cache here keeps the static getter in step without a new query.
		instance.setVersion(version);
		// A null selection updates every row of the table.
		context.getContentResolver().update(VersionMetaData.CONTENT_URI, getContentValues(), null, null);
	}

	public static final class VersionMetaData implements BaseColumns {

		private VersionMetaData() {
		}

		public static final String TABLE_NAME = "version";
		public static final Uri CONTENT_URI = Uri.withAppendedPath(ConfgeniousPreferences.getInstance(null).CONTENT_URI, "version");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.jwei512.version";

		public static final String VERSION = "version";
		public static final int TABLE_CODE = 1;
		public static final String CREATE_TABLE_QUERY = "create table " + TABLE_NAME + " (" + VERSION + " text);";

		/**
		 * The projection map sends each column name to itself.
		 */
		public static final String[] colunmArray = new String[] { VERSION };
		public static final HashMap<String, String> companyProjectionMap;
		static {
			companyProjectionMap = new HashMap<String, String>();
			for (String i : colunmArray) {
				companyProjectionMap.put(i, i);
			}
		}

	}
}
