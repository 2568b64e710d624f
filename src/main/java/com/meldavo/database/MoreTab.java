/*
 * Holds one row of the more_tab table and moves it between three forms: tag values from the XML
 * parser through addValue, a cursor row through setValues, and ContentValues for the content
 * provider. insert, update and delete go through the ContentResolver, and update and delete match
 * the row by uuid. The static readers build items from cursors, either one item by uuid or all
 * items in display order. getDescriptionUrl writes the description to a cache file so it can be
 * shown from a file URL.
 */
package com.meldavo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.meldavo.ConfgeniousPreferences;
import com.meldavo.xml.ConAngelXmlTags;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * One entry of the "more" tab: a link, phone number, image, detail page or market link.
 */
public class MoreTab extends CommonHolder implements ConAngelXmlTags.MoreTabXmlTags {

	public static final String TYPE_INFORMATION = "information";
	public static final String TYPE_MARKET = "market";
	public static final String TYPE_LINK = "link";
	public static final String TYPE_PHONE = "phone";
	public static final String TYPE_IMAGE = "image";
	public static final String TYPE_DETAIL = "detail";
	public static final String TYPE_WELCOME_VIDEO = "welcome_video";
	public static final String TYPE_FIND = "find";

	/**
	 * Sorts by item_order first and, within equal orders, by title ignoring case: orders 2, 1, 1
	 * with titles "c", "b", "A" come out as A, b, c.
	 */
	private static final String SORT_ORDER = ITEM_ORDER + " ASC, upper(" + TITLE + ") ASC";

	/**
	 * Serves as the primary key, the selector for update and delete, and the cache file name.
	 */
	private String uuid = "";
	private String title = "";
	// Name of a bundled drawable, resolved as R.drawable.icon_<name>.
	private String icon = "";
	// A URL, phone number, image path or meglink://<kind>/<uuid>, depending on the type.
	private String value = "";
	// Stays null when the item has none; a detail item without one is shown as a map.
	private String description;
	private String type = "";
	private String phone;
	private String email;
	private String website;
	private int itemOrder;
	private String event;
	private String iconUrlRetina;

	@Override
	public void addValue(String tag, Object obj, Context context) {
		if (tag.equals(UUID)) {
			uuid = (String) obj;
		} else if (tag.equals(TITLE)) {
			title = (String) obj;
		} else if (tag.equals(ICON)) {
			icon = (String) obj;
		} else if (tag.equals(VALUE)) {
			value = (String) obj;
		} else if (tag.equals(DESCRIPTION)) {
			description = (String) obj;
		} else if (tag.equals(TYPE)) {
			type = (String) obj;
		} else if (tag.equals(PHONE)) {
			// Phone, email and event arrive as parsed holder objects, and only their temp text is
			// kept.
			phone = ((Phone) obj).getTemp();
		} else if (tag.equals(EMAIL)) {
			email = ((Email) obj).getTemp();
		} else if (tag.equals(WEBSITE)) {
			website = (String) obj;
		} else if (tag.equals(ORDER)) {
			// The ORDER tag fills the ITEM_ORDER column; text that is not an integer throws
			// NumberFormatException out of addValue.
			itemOrder = Integer.parseInt((String) obj);
		} else if (tag.equals(EVENT)) {
			event = ((Event) obj).getTemp();
		} else if (tag.equals(ICON_URL_RETINA)) {
			iconUrlRetina = (String) obj;
		}
	}

	// Reads the columns in MoreTabMetaData.CREATE_TABLE_QUERY order.
	public void setValues(Cursor c) {
		// Column 0 is _id.
		int index = 0;
		uuid = c.getString(++index);
		title = c.getString(++index);
		icon = c.getString(++index);
		value = c.getString(++index);
		description = c.getString(++index);
		type = c.getString(++index);
		phone = c.getString(++index);
		email = c.getString(++index);
		website = c.getString(++index);
		itemOrder = c.getInt(++index);
		event = c.getString(++index);
		iconUrlRetina = c.getString(++index);
	}

	public String getUuid() {
		return uuid;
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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public String getDescription() {
		return description;
	}

	// Writes the description to a cache file and returns its file URL.
	public String getDescriptionUrl(Context context) {
		// The file is named by uuid in the app's cache directory and is rewritten on each call; a
		// write failure is only printed, and the URL is returned anyway.
		File cacheFile = new File(context.getCacheDir(), uuid);
		try {
			FileWriter fw = new FileWriter(cacheFile);
			fw.write(description);
			fw.flush();
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "file://" + cacheFile.getAbsolutePath();
	}

	public String getPhone() {
		return phone;
	}

	public String getEmail() {
		return email;
	}

	public String getWebsite() {
		return website;
	}

	public String getIconUrlRetina() {
		return iconUrlRetina;
	}

	/**
	 * Keys are the column names, and _id is left out, so it stays null in the stored row.
	 */
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put(UUID, uuid);
		values.put(TITLE, title);
		values.put(ICON, icon);
		values.put(VALUE, value);
		values.put(DESCRIPTION, description);
		values.put(TYPE, type);
		values.put(PHONE, phone);
		values.put(EMAIL, email);
		values.put(WEBSITE, website);
		values.put(ITEM_ORDER, itemOrder);
		values.put(EVENT, event);
		values.put(ICON_URL_RETINA, iconUrlRetina);
		return values;
	}

	/**
	 * @return the item with this uuid, or null if there is none.
	 */
	public static MoreTab getMoreTabItem(Context context, String uuid) {
		MoreTab item = null;
		Cursor c = context.getContentResolver().query(MoreTabMetaData.CONTENT_URI, null,
				UUID + "=?", new String[] { uuid }, null);
		// uuid is the primary key, so at most one row matches; an empty cursor leaves item null.
		if (c.moveToFirst()) {
			item = new MoreTab();
			item.setValues(c);
		}
		c.close();
		return item;
	}

	public static List<MoreTab> getMoreTabList(Context context) {
		// An empty table gives an empty list, not null.
		List<MoreTab> list = new Vector<MoreTab>();
		Cursor c = context.getContentResolver().query(MoreTabMetaData.CONTENT_URI, null, null,
				null, SORT_ORDER);
		while (c.moveToNext()) {
			MoreTab item = new MoreTab();
			item.setValues(c);
			list.add(item);
		}
		c.close();
		return list;
	}

	@Override
	public void insert(Context context) {
		// uuid is the primary key, so inserting a uuid that is already stored is rejected by
		// SQLite and the provider's insert returns null; stored rows change through update.
		context.getContentResolver().insert(MoreTabMetaData.CONTENT_URI, getContentValues());
	}

	@Override
	public void update(Context context) {
		context.getContentResolver().update(MoreTabMetaData.CONTENT_URI, getContentValues(),
				UUID + "=?", new String[] { uuid });
	}

	@Override
	public void delete(Context context) {
		context.getContentResolver().delete(MoreTabMetaData.CONTENT_URI, UUID + "=?",
				new String[] { uuid });
	}

	public static final class MoreTabMetaData implements BaseColumns {
		private MoreTabMetaData() {
		}

		public static final String TABLE_NAME = "more_tab";

		/**
		 * getInstance(null) depends on the singleton already existing, and
		 * ConfgeniousContentProvider.onCreate creates it with a context.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(
				ConfgeniousPreferences.getInstance(null).CONTENT_URI, TABLE_NAME);

		/**
		 * Column order must match the indices read in setValues; _id is a plain integer and uuid
		 * is the primary key.
		 */
		public static final String CREATE_TABLE_QUERY = "create table " + TABLE_NAME + " ("
				+ _ID + " integer," + UUID + " text primary key," + TITLE + " text," + ICON
				+ " text," + VALUE + " text," + DESCRIPTION + " text," + TYPE + " text," + PHONE
				+ " text," + EMAIL + " text," + WEBSITE + " text," + ITEM_ORDER + " integer,"
				+ EVENT + " text," + ICON_URL_RETINA + " text);";
	}
}
