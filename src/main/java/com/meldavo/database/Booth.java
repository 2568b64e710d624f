/*
 * Holds one booth row and moves it between parsed XML, cursors and the booths table. addValue
 * fills fields tag by tag during parsing, while setValues either binds every column at once or
 * keeps the cursor and its position so that getters read empty fields lazily from it. insert,
 * update and delete write through the content resolver and also handle the ContactDetail keyed by
 * the booth's uuid. Static lookups fetch one booth by uuid or the planned booths of the selected
 * event.
 */
package com.meldavo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.meldavo.ConfGeniusApplication;
import com.meldavo.ConfgeniousPreferences;
import com.meldavo.utils.MEGEventsLog;
import com.meldavo.xml.ConAngelXmlTags;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

public class Booth extends CommonHolder implements ConAngelXmlTags.BoothsXmlTags {

	/**
	 * Sorts by first_letter and then by title, both case-insensitively through upper().
	 */
	public static String SORT_ORDER = "upper(first_letter) ASC, upper(title) ASC";

	private int id;
	private String uuid = "", title = "", imageUrl = "", imageSize = "",
			description = "";
	/**
	 * Holds the temp strings of the owning companies and persons, stored comma-joined in the
	 * owners column.
	 */
	private Vector<String> owner = new Vector<String>();
	private String contactPerson = "", location = "", type = "",
			documents = "";
	private ContactDetail contactDetail;
	private Location locationObject;
	/**
	 * startTime and endTime hold the twelve-digit form made by parseTimeToString; temp keeps the
	 * text of any unrecognised string tag.
	 */
	private String startTime, endTime, temp, trackUuid;
	private boolean showFeedbackBox;
	private String tableImage;
	private boolean myPlan = false;
	private String recommended;
	private String boothNumber;
	private int position;
	/**
	 * Cursor and row position kept by setValues(Cursor) so that getStringForColumn can reread this
	 * row later.
	 */
	private Cursor c;
	private String firstLetter;

	@Override
	public void addValue(String tag, Object value, Context context) {
		// Times are converted on arrival, company and person values add their temp string to
		// owner, and location keeps only the Location's temp string.
		if (tag.equals("uuid")) {
			uuid = (String) value;
		} else if (tag.equals("title")) {
			title = (String) value;
		} else if (tag.equals("image")) {
			imageUrl = (String) value;
		} else if (tag.equals("image_size")) {
			imageSize = (String) value;
		} else if (tag.equals("start_time")) {
			startTime = parseTimeToString((String) value);
		} else if (tag.equals("end_time")) {
			endTime = parseTimeToString((String) value);
		} else if (tag.equals("description")) {
			description = (String) value;
		} else if (tag.equals("company")) {
			owner.addElement(((Company) value).getTemp());
		} else if (tag.equals("person")) {
			owner.addElement(((Person) value).getTemp());
		} else if (tag.equals("contact_detail")) {
			contactDetail = (ContactDetail) value;
			// Keys the contact detail by the uuid read so far, so it matches only if the uuid tag
			// came first; insert and update re-key it in any case.
			contactDetail.setUuid(uuid);
		} else if (tag.equals("contact_person")) {
			contactPerson = (String) value;
		} else if (tag.equals("location")) {
			location = ((Location) value).getTemp();
		} else if (tag.equals("type")) {
			type = (String) value;
		} else if (tag.equals("track_uuid")) {
			trackUuid = (String) value;
		} else if (tag.equals("documents")) {
			documents = (String) value;
		} else if (tag.equals("show_feedback_box")) {
			// Compares the value itself with "true", so only a String matches, whereas my_plan
			// uses toString and also accepts other types such as a Boolean.
			showFeedbackBox = value.equals("true");
		} else if (tag.equals("table_image")) {
			tableImage = (String) value;

		} else if (tag.equals("my_plan")) {
			myPlan = value.toString().equals("true");

		} else if (tag.equals("booth_number")) {
			boothNumber = (String) value;

		} else if (tag.equals("first_letter")) {
			firstLetter = (String) value;
		} else if (value instanceof String) {
			temp = (String) value;
		}
	}

	/**
	 * Light bind for list rows: only a few fields are read now and the rest come later through the
	 * stored cursor. Indexes 1, 2 and 10 are uuid, title and location in the CREATE_TABLE_QUERY
	 * column order, so they hold only for a full-table projection.
	 */
	public void setValues(Cursor c) {
		this.c = c;
		position = c.getPosition();
		showFeedbackBox = c.getInt(c
				.getColumnIndex("show_feedback_box")) == 1;
		title = c.getString(2);
		uuid = c.getString(1);
		location = c.getString(10);
		tableImage = c.getString(c
				.getColumnIndex("table_image"));
		myPlan = c.getInt(c.getColumnIndex("my_plan")) == 1;
		documents = c.getString(c
				.getColumnIndex("documents"));
		boothNumber = c.getString(c
				.getColumnIndex("booth_number"));
		firstLetter = c.getString(c
				.getColumnIndex("first_letter"));
	}

	/**
	 * Reads every column in CREATE_TABLE_QUERY order by stepping one index, so adding or
	 * reordering columns there needs the same change here. No cursor is kept, so the lazy getters
	 * have nothing to fall back on afterwards.
	 */
	public void setValues(Cursor c, Context context) {
		int index = -1;
		id = c.getInt(++index);
		uuid = c.getString(++index);
		title = c.getString(++index);
		imageUrl = c.getString(++index);
		imageSize = c.getString(++index);
		startTime = c.getString(++index);
		endTime = c.getString(++index);
		description = c.getString(++index);
		owner = CommonHolder.getVector(c.getString(++index));
		contactPerson = c.getString(++index);
		location = c.getString(++index);
		type = c.getString(++index);
		trackUuid = c.getString(++index);
		documents = c.getString(++index);
		showFeedbackBox = c.getInt(++index) == 1;
		myPlan = c.getInt(++index) == 1;
		contactDetail = ContactDetail.getContactDetails(context, uuid);
		tableImage = c.getString(++index);
		recommended = c.getString(++index);
		boothNumber = c.getString(++index);
		firstLetter = c.getString(++index);
	}

	public Location getLocationObject(Context context) {
		// The Location is looked up once and cached; an empty location gives null.
		if (locationObject == null && location != null && location.length() > 0) {
			locationObject = Location.getLocationForUuid(context, location);
		}
		return locationObject;
	}

	public void setLocationObject(Location locationObject) {
		this.locationObject = locationObject;
	}

	public void setBoothNumber(String boothNumber) {
		this.boothNumber = boothNumber;
	}

	public String getBoothNumber() {
		return boothNumber;
	}

	public boolean isMyPlan() {
		return myPlan;
	}

	/**
	 * Logs an added or removed event on every call, even when the flag does not change.
	 */
	public void setMyPlan(Context context, boolean myPlan) {
		this.myPlan = myPlan;
		if (isMyPlan())
			MEGEventsLog.logEvent(context, "Booth Added from MyPlan: "
					+ getTitle());
		else {
			MEGEventsLog.logEvent(context, "Booth Removed from MyPlan: "
					+ getTitle());
		}
	}

	public int getId() {
		return id;
	}

	public String getTemp() {
		return temp;
	}

	public String getUuid() {
		// Like the getters below, this reads the column from the attached cursor when the field is
		// empty, but it stores even a null result, while the others keep their old value.
		if (uuid == null || uuid.length() == 0) {
			uuid = getStringForColumn("uuid");
		}
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getTitle() {
		if (title == null || title.length() == 0) {
			String temp = getStringForColumn("title");
			if (temp != null)
				title = temp;
		}
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImageUrl() {
		if (imageUrl == null || imageUrl.length() == 0) {
			String temp = getStringForColumn("image");
			if (temp != null)
				imageUrl = temp;
		}
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageSize() {
		if (imageSize == null || imageSize.length() == 0) {
			String temp = getStringForColumn("image_size");
			if (temp != null)
				imageSize = temp;
		}
		return imageSize;
	}

	public void setImageSize(String imageSize) {
		this.imageSize = imageSize;
	}

	/**
	 * Needs a stored or bound start time; a null value makes parseDatabaseTimeToCalendar throw.
	 */
	public Calendar getStartTime() {
		if (startTime == null || startTime.length() == 0) {
			String temp = getStringForColumn("start_time");
			if (temp != null)
				startTime = temp;
		}
		return parseDatabaseTimeToCalendar(startTime);
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public Calendar getEndTime() {
		if (endTime == null || endTime.length() == 0) {
			String temp = getStringForColumn("end_time");
			if (temp != null)
				endTime = temp;
		}
		return parseDatabaseTimeToCalendar(endTime);
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getDescription() {
		if (description == null || description.length() == 0) {
			String temp = getStringForColumn("description");
			if (temp != null)
				description = temp;
		}
		return description;
	}

	/**
	 * Writes the description to a cache file named by the uuid, overwriting any earlier copy, and
	 * returns its file URL even if the write failed.
	 */
	public String getDescriptionUrl(Context context) {
		File f = new File(context.getCacheDir(), getUuid());
		try {
			FileWriter fw = new FileWriter(f);
			fw.write(getDescription());
			fw.flush();
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "file://" + f.getAbsolutePath();
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Vector<String> getOwner() {
		// An empty vector, which is what getContentValues leaves behind, triggers a reload from
		// the owners column when a cursor is attached.
		if (owner == null || owner.size() == 0) {
			String owners = getStringForColumn("owners");
			if (owners != null)
				owner = CommonHolder.getVector(owners);
		}
		return owner;
	}

	public void addOwner(String owner) {
		this.getOwner().addElement(owner);
	}

	/**
	 * Without an attached cursor this returns only a detail that was already set.
	 */
	public ContactDetail getContactDetail(Context context) {
		if (contactDetail == null) {
			// The contact detail is keyed by the booth's uuid.
			String uuid = getStringForColumn("uuid");
			if (uuid != null) {
				contactDetail = ContactDetail.getContactDetails(context, uuid);
			}
		}
		return contactDetail;
	}

	public void setContactDetail(ContactDetail contactDetail) {
		this.contactDetail = contactDetail;
	}

	public String getContactPerson() {
		if (contactPerson == null || contactPerson.length() == 0) {
			String temp = getStringForColumn("contact_person");
			if (temp != null)
				contactPerson = temp;
		}
		return contactPerson;
	}

	public void setContactPerson(String contactPerson) {
		this.contactPerson = contactPerson;
	}

	public String getLocation() {
		if (location == null || location.length() == 0) {
			String temp = getStringForColumn("location");
			if (temp != null)
				location = temp;
		}
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getType() {
		if (type == null || type.length() == 0) {
			String temp = getStringForColumn("type");
			if (temp != null)
				type = temp;
		}
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Returns the track's title, or null when no track matches the track uuid.
	 */
	public String getTrack(Context context) {
		Track track = Track.getTrackForUuidAllValues(context, getTrackUuid());
		if (track != null) {
			return track.getTitle();
		} else
			return null;
	}

	public String getTrackUuid() {
		if (trackUuid == null || trackUuid.length() == 0) {
			String temp = getStringForColumn("track_uuid");
			if (temp != null)
				trackUuid = temp;
		}
		return trackUuid;
	}

	public void setTrack(String track) {
		this.trackUuid = track;
	}

	public String getDocuments() {

		if (documents == null || documents.length() == 0) {
			String temp = getStringForColumn("documents");
			if (temp != null)
				documents = temp;

		}
		return documents;
	}

	public void setDocuments(String documents) {
		this.documents = documents;
	}

	public boolean isShowFeedbackBox() {
		return showFeedbackBox;
	}

	public void setShowFeedbackBox(boolean showFeedbackBox) {
		this.showFeedbackBox = showFeedbackBox;
	}

	/**
	 * Returns null with no cursor or a closed one; it moves back to the saved position first
	 * because the shared cursor may have been moved since binding.
	 */
	public String getStringForColumn(String column) {
		if (c == null || c.isClosed())
			return null;
		c.moveToPosition(position);
		return c.getString(c.getColumnIndex(column));
	}

	/**
	 * Returns 0 when no cursor is attached.
	 */
	public int getIntForColumn(String column) {
		if (c == null) {
			return 0;
		} else {
			c.moveToPosition(position);
			return c.getInt(c.getColumnIndex(column));
		}

	}

	public void setFirstLetter(String firstLetter) {
		this.firstLetter = firstLetter;
	}

	public String getFirstLetter() {
		return firstLetter;
	}

	/**
	 * Start and end go in as the raw twelve-digit strings, not through the Calendar getters.
	 * Converting the owners empties the owner vector, and the lazy getters may read from the
	 * attached cursor.
	 */
	public ContentValues getContentValues() {
		ContentValues initialValues = new ContentValues();

		initialValues.put("uuid", getUuid());
		initialValues.put("title", getTitle());
		initialValues.put("image", getImageUrl());
		initialValues.put("image_size", getImageSize());
		initialValues.put("start_time", startTime != null ? startTime : getStringForColumn("start_time"));
		initialValues.put("end_time", endTime != null ? endTime : getStringForColumn("end_time"));
		initialValues.put("description",
				getDescription());
		initialValues.put("owners",
				CommonHolder.convertVectorToString(getOwner()));
		initialValues.put("contact_person",
				getContactPerson());
		initialValues.put("location", getLocation());
		initialValues.put("type", getType());
		initialValues.put("track_uuid", getTrackUuid());
		initialValues.put("documents", getDocuments());
		initialValues.put("show_feedback_box",
				isShowFeedbackBox() ? 1 : 0);
		initialValues.put("my_plan", isMyPlan() ? 1 : 0);
		initialValues.put("table_image", tableImage);
		initialValues.put("booth_number", getBoothNumber());
		initialValues.put("first_letter",
				getFirstLetter());

		return initialValues;
	}

	/**
	 * Returns null when no row matches and closes its cursor either way.
	 */
	public static Booth getBoothForUuid(Context context, String uuid) {
		Cursor c = context.getContentResolver().query(BoothMetaData.CONTENT_URI,
				null, "uuid=?", new String[] { String.valueOf(uuid) }, null);

		Booth booth = null;
		if (c.moveToFirst()) {
			booth = new Booth();
			booth.setValues(c, context);
		}
		c.close();
		return booth;
	}

	/**
	 * Builds "my_plan=1 and (uuid=? or uuid=? ...)" with one placeholder for each space-separated
	 * uuid of the selected event, so "a b" gives two placeholders and the arguments [a, b]. The
	 * caller owns the returned cursor and must close it.
	 */
	public static Cursor getSubscribedBooths(Context context) {
		ConfGeniusApplication application = (ConfGeniusApplication) context
				.getApplicationContext();
		String[] ids = application.getSelectedEvent().getBooths().split(" ");
		StringBuilder selection = new StringBuilder(
				"my_plan").append("=1 and (");

		int i = 0;
		for (String id : ids) {
			selection.append("uuid").append("=?");
			if (i < ids.length - 1) {
				selection.append(" or ");
			}

			i++;
		}
		selection.append(")");
		Cursor c = context.getContentResolver().query(BoothMetaData.CONTENT_URI,
				null, selection.toString(), ids,
				"upper(title) ASC");

		return c;
	}

	public static final class BoothMetaData implements BaseColumns {

		// This class cannot be instantiated
		private BoothMetaData() {
		}

		public static final int TABLE_CODE = 0;

		public static final String TABLE_NAME = "booths";

		/**
		 * This column order is what both setValues methods rely on.
		 */
		public static final String CREATE_TABLE_QUERY = "create table booths (_id integer,uuid text primary key,"
				+ "title text,image text,image_size text,start_time text,end_time text,description text,"
				+ "owners text,contact_person text,location text,type text,track_uuid text,documents text,"
				+ "show_feedback_box integer,my_plan integer,table_image text,recommended text,"
				+ "booth_number text,first_letter text);";

		public static final String[] colunmArray = { "_id", "uuid",
				"title", "image", "image_size",
				"start_time", "end_time", "description",
				"owners", "contact_detail",
				"contact_person", "location", "type",
				"track_uuid", "documents",
				"show_feedback_box", "my_plan",
				"recommended", "booth_number",
				"first_letter" };

		/**
		 * Appends the table name to the base content URI held by the preferences singleton.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(
				ConfgeniousPreferences.getInstance(null).CONTENT_URI,
				TABLE_NAME);

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.eventguide.booths";

		public static final HashMap<String, String> boothProjectionMap;

		static {
			// Maps each listed column name to itself for projections.
			boothProjectionMap = new HashMap<String, String>();
			for (String column : colunmArray) {
				boothProjectionMap.put(column, column);
			}

		}
	}

	@Override
	public void delete(Context context) {
		// Removes the contact detail first, loading it through the cursor if needed, and then
		// deletes the row by the uuid field.
		if (getContactDetail(context) != null)
			contactDetail.delete(context);
		context.getContentResolver().delete(BoothMetaData.CONTENT_URI,
				"uuid=?", new String[] { String.valueOf(uuid) });
	}

	@Override
	public void insert(Context context) {
		// Re-keys the contact detail to this booth's uuid before both inserts.
		if (contactDetail != null)
			contactDetail.setUuid(uuid);
		if (getContactDetail(context) != null)
			contactDetail.insert(context);
		context.getContentResolver().insert(BoothMetaData.CONTENT_URI,
				getContentValues());
	}

	@Override
	public void update(Context context) {
		ContentValues values = getContentValues();
		// Without my_plan the update leaves the stored plan flag as it is.
		values.remove("my_plan");
		if (contactDetail != null) {
			contactDetail.setUuid(uuid);
			contactDetail.update(context);
		}
		context.getContentResolver().update(BoothMetaData.CONTENT_URI, values,
				"uuid=?", new String[] { String.valueOf(uuid) });
	}

	public String getTableImage() {
		return tableImage;
	}

}
