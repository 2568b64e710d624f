package com.meldavo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.meldavo.ConfgeniousPreferences;
import com.meldavo.xml.ConAngelXmlTags;

import java.util.HashMap;
import java.util.Vector;

/**
 * The Class Partners.
 */
public class Partners extends CommonHolder implements ConAngelXmlTags.PartnersXmlTags {

	/** The id. */
	private int id;

	/** The image url. */
	private String imageUrl = "";

	/** The image size. */
	private String imageSize = "";

	/** The image small. */
	private String imageSmall = "";

	/** The image small size. */
	private String imageSmallSize = "";

	/** The partner. */
	private Vector<Partner> partner = new Vector<Partner>();

	/**
	 * This is stored in the uuid column, which is the table's primary key. It is used as the key
	 * for lookup and update, so each event has at most one Partners row.
	 */
	private String eventUuid;

	/**
	 * <p>
	 * Description:Implementation to the BaseColumns interface.It specifies the
	 * table,columns and contentUri for the Partners Table
	 * </p>
	 * 
	 */
	public static final class PartnersMetaData implements BaseColumns {

		/**
		 * Instantiates a new partners meta data.
		 */
		private PartnersMetaData() {

		}

		/** The Constant TABLE_NAME. */
		public static final String TABLE_NAME = "partners";

		/** The table code. */
		public static final int TABLE_CODE = 6;

		/** The Constant CONTENT_URI of the table. */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(
				ConfgeniousPreferences.getInstance(null).CONTENT_URI,
				TABLE_NAME);

		/** The Constant CONTENT_TYPE . */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.jwei512.partners";

		/** The Constant colunmArray. */
		// Array of String that containing column names for the table
		public static final String colunmArray[] = { BaseColumns._ID };

		/** The create table query. */
		public static final String CREATE_TABLE_QUERY = "create table "
				+ TABLE_NAME
				+ " ("
				+ "_id integer,"
				+ "uuid text primary key,"
				+ "image text,"
				+ "image_size text,"
				+ "image_small text,"
				+ "image_small_size text,"
				+ "partner text);";

		/**
		 * The contactDetailsProjectionMap contains each columns projections
		 */
		public static final HashMap<String, String> contactDetailsProjectionMap;
		static {
			// The map holds only _id mapped to itself, because colunmArray lists no other column.
			contactDetailsProjectionMap = new HashMap<String, String>();
			int length = colunmArray.length;
			for (int i = 0; i < length; i++) {
				contactDetailsProjectionMap.put(colunmArray[i], colunmArray[i]);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.meldavo.database.CommonHolder#addValue(java.lang.String, java
	 * .lang.Object, android.content.Context)
	 */
	@Override
	public void addValue(String tagName, Object object, Context context) {
		// Unknown tags are ignored. A known tag with a value of the wrong type throws
		// ClassCastException.
		if (tagName.equals("image"))
			imageUrl = (String) object;
		else if (tagName.equals("image_size"))
			imageSize = (String) object;
		else if (tagName.equals("image_small"))
			imageSmall = (String) object;
		else if (tagName.equals("image_small_size"))
			imageSmallSize = (String) object;
		else if (tagName.equals("partner"))
			partner.addElement((Partner) object);
	}

	/**
	 * Reads columns by position, in the order of CREATE_TABLE_QUERY: _id, uuid, image, image_size,
	 * image_small, image_small_size, partner. The index starts at -1 so the first ++i reads column
	 * 0. Adding or reordering a column means changing this sequence too.
	 */
	public void setValues(Cursor c) {
		int i = -1;
		id = c.getInt(++i);
		eventUuid = c.getString(++i);
		imageUrl = c.getString(++i);
		imageSize = c.getString(++i);
		imageSmall = c.getString(++i);
		imageSmallSize = c.getString(++i);
		// The partner column holds the whole list as one string, written by getContentValues, and
		// it is rebuilt into a Vector here.
		partner = Partner.getPartnerVector(c.getString(++i));
	}

	/**
	 * Sets the id.
	 * 
	 * @param id
	 *            the new id
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Gets the id.
	 * 
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * Gets the image url.
	 * 
	 * @return the image url
	 */
	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * Sets the image url.
	 * 
	 * @param imageUrl
	 *            the new image url
	 */
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * Gets the image size.
	 * 
	 * @return the image size
	 */
	public String getImageSize() {
		return imageSize;
	}

	/**
	 * Sets the image size.
	 * 
	 * @param imageSize
	 *            the new image size
	 */
	public void setImageSize(String imageSize) {
		this.imageSize = imageSize;
	}

	/**
	 * Gets the image small.
	 * 
	 * @return the image small
	 */
	public String getImageSmall() {
		return imageSmall;
	}

	/**
	 * Sets the image small.
	 * 
	 * @param imageSmall
	 *            the new image small
	 */
	public void setImageSmall(String imageSmall) {
		this.imageSmall = imageSmall;
	}

	/**
	 * Gets the image small size.
	 * 
	 * @return the image small size
	 */
	public String getImageSmallSize() {
		return imageSmallSize;
	}

	/**
	 * Sets the image small size.
	 * 
	 * @param imageSmallSize
	 *            the new image small size
	 */
	public void setImageSmallSize(String imageSmallSize) {
		this.imageSmallSize = imageSmallSize;
	}

	/**
	 * Gets the partner.
	 * 
	 * @return the partner
	 */
	public Vector<Partner> getPartner() {
		return partner;
	}

	/**
	 * Sets the partner.
	 * 
	 * @param partner
	 *            the new partner
	 */
	public void setPartner(Partner partner) {
		// Appends to the list rather than replacing it, so repeated calls gather every partner.
		this.partner.addElement(partner);
	}

	public String getEventUuid() {
		return eventUuid;
	}

	public void setEventUuid(String eventUuid) {
		this.eventUuid = eventUuid;
	}

	public ContentValues getContentValues() {
		ContentValues initialValues = new ContentValues();
		// The event uuid is written into the uuid column.
		initialValues.put("uuid", getEventUuid());
		initialValues.put("image", getImageUrl());
		initialValues.put("image_size", getImageSize());
		initialValues.put("image_small", getImageSmall());
		initialValues.put("image_small_size", getImageSmallSize());
		initialValues.put("partner",
				convertVectorToString(Partner.convertToStringVector(partner)));
		return initialValues;
	}

	/**
	 * Returns null when the cursor is null or has no row for the event. Otherwise it returns the
	 * first matching row.
	 */
	public static Partners getPartners(Context context, String eventUuid) {
		Cursor cursor = context.getContentResolver().query(
				PartnersMetaData.CONTENT_URI, null,
				"uuid=?", new String[] { eventUuid }, null);
		Partners partners = null;
		if (cursor != null && cursor.moveToFirst()) {
			partners = new Partners();
			partners.setValues(cursor);
		}
		if (cursor != null) {
			cursor.close();
		}
		return partners;
	}

	@Override
	public void insert(Context context) {
		context.getContentResolver().insert(PartnersMetaData.CONTENT_URI,
				getContentValues());
	}

	@Override
	public void update(Context context) {
		// Only the row whose uuid equals this object's eventUuid is changed. If eventUuid was
		// never set, the query has nothing sensible to match.
		context.getContentResolver().update(PartnersMetaData.CONTENT_URI,
				getContentValues(), "uuid=?",
				new String[] { eventUuid });
	}
}
