/*
 * Holds one social-tab link for an event, moving it between XML, the SocialNetwork table and list
 * screens. The XML parser fills fields through the four-argument addValue, and getContentValues
 * maps them to columns for insert and update, which match rows by uuid. getSocialNetworkList reads
 * rows back sorted, filling only title, icon and link through setValues.
 */
package com.meldavo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.meldavo.ConfgeniousPreferences;
import com.meldavo.xml.ConAngelXmlTags;

import java.util.List;
import java.util.Vector;

public class SocialNetwork extends CommonHolder implements ConAngelXmlTags.SocialTabItems {

	private String title;
	private String icon;
	private String link;
	private String uuid;
	private String event;

	private int order;

	public static final class SocialNetworkMetaData implements BaseColumns {
		private SocialNetworkMetaData() {
		}

		public static final Uri CONTENT_URI = Uri.withAppendedPath(ConfgeniousPreferences.getInstance(null).CONTENT_URI, "SocialNetwork");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.jwei512.SocialNetwork";

		public static final int TABLE_CODE = 1;

		public static final String TABLE_NAME = "SocialNetwork";

		/**
		 * setValues reads columns 0 to 2 by position from a full-row query, so title, image and
		 * link must stay first and in this order.
		 */
		public static final String CREATE_TABLE_QUERY = "create table " + TABLE_NAME + " (title text,image text,link text,uuid text,event text,itemOrder integer);";

	}

	public SocialNetwork() {

	}

	/**
	 * Leaves the object unchanged for every tag; only the overload taking orderInEvent sets
	 * fields.
	 */
	@Override
	public void addValue(String tagName, Object object, Context context) {

	}

	@Override
	public void addValue(String tagName, Object object, Context context, String orderInEvent) {

		// Tag names match case-insensitively, and unknown tags are ignored.
		if (tagName.equalsIgnoreCase("title")) {
			this.title = (String) object;
		} else if (tagName.equalsIgnoreCase("event")) {
			// Stores the Event's getTemp value, not the Event itself.
			this.event = ((Event) object).getTemp();
		} else if (tagName.equalsIgnoreCase("image")) {
			this.icon = (String) object;
		} else if (tagName.equalsIgnoreCase("uuid")) {
			this.uuid = (String) object;
		} else if (tagName.equalsIgnoreCase("link")) {
			this.link = (String) object;
		} else if (tagName.equalsIgnoreCase("order")) {
			// A non-numeric order value makes Integer.parseInt throw NumberFormatException.
			this.order = Integer.parseInt(object.toString());
		}

	}

	/**
	 * Reads only title, icon and link, so uuid, event and order keep their defaults on objects
	 * built from the database.
	 */
	public void setValues(Cursor c) {
		int index = 0;

		this.title = c.getString(index);
		index++;
		this.icon = c.getString(index);
		index++;
		this.link = c.getString(index);

	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getLink() {
		return link;
	}

	public ContentValues getContentValues() {
		ContentValues initialValues = new ContentValues();
		initialValues.put("title", title);
		initialValues.put("uuid", uuid);
		initialValues.put("image", icon);
		// The field order is stored in the itemOrder column.
		initialValues.put("itemOrder", order);
		initialValues.put("event", event);
		initialValues.put("link", link);

		return initialValues;
	}

	public static List<SocialNetwork> getSocialNetworkList(Context context) {

		Vector<SocialNetwork> extraObjects = new Vector<SocialNetwork>();

		// Rows with equal itemOrder come out sorted by title.
		Cursor c = context.getContentResolver().query(SocialNetworkMetaData.CONTENT_URI, null, null, null, "itemOrder ASC, title ASC");

		// A null cursor gives an empty list rather than an exception.
		if (c != null) {

			while (c.moveToNext()) {
				SocialNetwork socialNetwork = new SocialNetwork();

				socialNetwork.setValues(c);
				extraObjects.add(socialNetwork);
			}
			c.close();
		}
		return extraObjects;
	}

	@Override
	public void insert(Context context) {
		context.getContentResolver().insert(SocialNetworkMetaData.CONTENT_URI, getContentValues());
	}

	@Override
	public void update(Context context) {
		context.getContentResolver().update(SocialNetworkMetaData.CONTENT_URI, getContentValues(), "uuid=?", new String[] { uuid });
	}

	@Override
	public void delete(Context context) {
		context.getContentResolver().delete(SocialNetworkMetaData.CONTENT_URI, "uuid=?", new String[] { uuid });
	}
}
