/*
 * Models one event as it moves between XML, the content provider and the app. Parsing fills it tag
 * by tag through addValue. insert or update then write it to EventsMetaData.CONTENT_URI, and
 * getEventsVector reads each row back through setValues. The contact detail and partners are keyed
 * by the event's uuid, which insert and update push into them before saving them. Saving also
 * replaces the application's selected event when the uuids match. update additionally rewrites
 * recommended flags on sessions, booths and documents and the document display filter, through
 * updateWhereUuidIn.
 */
package com.meldavo.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.meldavo.ConfGeniusApplication;
import com.meldavo.ConfgeniousPreferences;
import com.meldavo.xml.ConAngelXmlTags;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

public class Event extends CommonHolder implements ConAngelXmlTags.EventsXmlTags {
	private String uuid = "", name = "", shortName = "",
			description = "", location = "", imageUrl = "", imageSize = "";

	/**
	 * startTime and endTime keep the string form built in addValue (eight leading characters plus
	 * four digits) and become Calendar only in the getters; temp keeps the last String value whose
	 * tag matched no branch of addValue.
	 */
	private String startTime, endTime, temp;

	private ContactDetail contactDetail = new ContactDetail();

	/**
	 * documentOverview and the three tips fields hold uuids separated by single spaces, which
	 * updateDocuments and setRecommendations split with split(" ").
	 */
	private String documents = "", documentOverview = "", documentTips = "", sessions = "",
			sessionTips = "", booths = "", boothTips = "";

	/**
	 * Stored in the single maps text column: getContentValues serializes the vector and setValues
	 * parses it back with Map.getMapVector.
	 */
	private Vector<Map> maps = new Vector<Map>();

	private boolean showFeedbackBox;

	private Partners partner;

	private int id;

	private String people = "";
	private String companies = "";

	public static final class EventsMetaData implements BaseColumns {
		private EventsMetaData() {
		}

		public static final String TABLE_NAME = "events";
		/**
		 * The provider root from ConfgeniousPreferences with "events" appended, resolved once when
		 * this class is loaded.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(
				ConfgeniousPreferences.getInstance(null).CONTENT_URI, TABLE_NAME);
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.jwei512." + TABLE_NAME;

		public static final int TABLE_CODE = 4;

		/**
		 * setValues reads columns by position, so it depends on this column order; inserting a
		 * column in the middle shifts every later index there.
		 */
		public static final String CREATE_TABLE_QUERY = "create table " + TABLE_NAME + " (_id integer primary key autoincrement,"
				+ "uuid text,"
				+ "name text,"
				+ "short_name text,"
				+ "start_time text,"
				+ "end_time text,"
				+ "description text,"
				+ "location text,"
				+ "image text,"
				+ "image_size text,"
				+ "documents text,"
				+ "document_overview text,"
				+ "document_tips text,"
				+ "sessions text,"
				+ "session_tips text,"
				+ "booths text,"
				+ "booth_tips text,"
				+ "maps text,"
				+ "show_feedback_box integer,"
				+ "people text,"
				+ "companies text"
				+ ");";

		public static final String colunmArray[] = {
				_ID,
				"uuid",
				"name",
				"short_name",
				"start_time",
				"end_time",
				"description",
				"location", "image", "image_size",
				"documents", "document_tips", "sessions", "session_tips",
				"booths", "booth_tips", "show_feedback_box",
		};
		/**
		 * Filled by the static block so that each name in colunmArray maps to itself.
		 */
		public static final HashMap<String, String> eventsProjectionMap = new HashMap<String, String>();

		static {
			for (int i = 0, length = colunmArray.length; i < length; i++) {
				eventsProjectionMap.put(colunmArray[i], colunmArray[i]);
			}
		}
	}

	@Override
	public void addValue(String tag, Object object, Context context) {
		if (tag.equals("uuid")) {
			this.uuid = (String) object;
		} else if (tag.equals("name")) {
			this.name = (String) object;
		} else if (tag.equals("short_name")) {
			this.shortName = (String) object;
		} else if (tag.equals("start_time")) {
			// Keeps the first eight characters of parseTimeToString's result and appends 0000, so
			// 201506181430 becomes 201506180000; the end tag appends 2359 instead, giving
			// 201506182359. A parsed result shorter than eight characters throws
			// StringIndexOutOfBoundsException.
			this.startTime = parseTimeToString((String) object).substring(0, 8) + "0000";
		} else if (tag.equals("end_time")) {
			this.endTime = parseTimeToString((String) object).substring(0, 8) + "2359";
		} else if (tag.equals("location")) {
			// The Location object is not kept; only its temp string is stored.
			this.location = ((Location) object).getTemp();
		} else if (tag.equals("description")) {
			this.description = (String) object;
		} else if (tag.equals("image")) {
			this.imageUrl = (String) object;
		} else if (tag.equals("image_size")) {
			this.imageSize = (String) object;
		} else if (tag.equals("contact_detail")) {
			this.contactDetail = (ContactDetail) object;
			// contact_detail and partners take the uuid known at this point; insert and update set
			// it again, in case their tags are parsed before uuid.
			this.contactDetail.setUuid(uuid);
		} else if (tag.equals("partners")) {
			this.partner = (Partners) object;
			this.partner.setEventUuid(uuid);
		} else if (tag.equals("document_tips")) {
			this.documentTips = (String) object;
		} else if (tag.equals("sessions")) {
			this.sessions = (String) object;
		} else if (tag.equals("session_tips")) {
			this.sessionTips = (String) object;
		} else if (tag.equals("booths")) {
			this.booths = (String) object;
		} else if (tag.equals("booth_tips")) {
			this.boothTips = (String) object;
		} else if (tag.equals("map")) {
			maps.addElement((Map) object);
		} else if (tag.equals("document_overview")) {
			this.documentOverview = (String) object;
		} else if (tag.equals("documents")) {
			this.documents = (String) object;
		} else if (tag.equals("people")) {
			this.people = (String) object;
		} else if (tag.equals("companies")) {
			this.companies = (String) object;
		} else if (tag.equals("show_feedback_box")) {
			// Exact match: only the String "true" sets the flag, so "TRUE" gives false.
			this.showFeedbackBox = object.equals("true");
		} else if (object instanceof String) {
			temp = (String) object;
		}
	}

	/**
	 * Each read pre-increments i, so index 0 is _id and index 20 is companies, in
	 * CREATE_TABLE_QUERY order; the cursor must hold every column in that order. Contact detail
	 * and partners are loaded by uuid, adding two lookups per row.
	 */
	public void setValues(Cursor c, Context context) {
		int i = -1;
		id = c.getInt(++i);
		uuid = c.getString(++i);
		name = c.getString(++i);
		shortName = c.getString(++i);
		startTime = c.getString(++i);
		endTime = c.getString(++i);
		description = c.getString(++i);
		location = c.getString(++i);
		imageUrl = c.getString(++i);
		imageSize = c.getString(++i);
		contactDetail = ContactDetail.getContactDetails(context, uuid);
		partner = Partners.getPartners(context, uuid);
		documents = c.getString(++i);
		documentOverview = c.getString(++i);
		documentTips = c.getString(++i);
		sessions = c.getString(++i);
		sessionTips = c.getString(++i);
		booths = c.getString(++i);
		boothTips = c.getString(++i);
		maps = Map.getMapVector(c.getString(++i));
		// Only a stored 1 gives true, matching the 1/0 written by getContentValues.
		showFeedbackBox = c.getInt(++i) == 1 ? true : false;
		people = c.getString(++i);
		companies = c.getString(++i);
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public Calendar getStartTime() {
		return parseDatabaseTimeToCalendar(startTime);
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getTemp() {
		return temp;
	}

	public Calendar getEndTime() {
		return parseDatabaseTimeToCalendar(endTime);
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getDescription() {
		StringBuilder data = new StringBuilder(description);
		return data.toString();
	}

	/**
	 * Writes the description to a cache file.
	 * @param context
	 * @return file URL
	 */
	public String getDescriptionUrl(Context context) {
		// The file is named after the uuid, so each event has one cache file that every call
		// rewrites with the current description.
		File file = new File(context.getCacheDir(), getUuid());
		try {
			FileWriter fw = new FileWriter(file);
			fw.write(description);
			fw.flush();
			fw.close();
		} catch (IOException e) {
			// On a write error the trace is printed and the URL is still returned, so the file may
			// be missing or partial.
			e.printStackTrace();
		}
		return "file://" + file.getAbsolutePath();
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getDocumentOverview() {
		return documentOverview;
	}

	public void setDocumentOverview(String documentOverview) {
		this.documentOverview = documentOverview;
	}

	public String getImageSize() {
		return imageSize;
	}

	public void setImageSize(String imageSize) {
		this.imageSize = imageSize;
	}

	public ContactDetail getContactDetail() {
		return contactDetail;
	}

	public void setContactDetail(ContactDetail contactDetail) {
		this.contactDetail = contactDetail;
	}

	public Partners getPartners() {
		return partner;
	}

	public void setPartners(Partners partner) {
		this.partner = partner;
	}

	public String getDocuments() {
		return documents;
	}

	public void setDocuments(String documents) {
		this.documents = documents;
	}

	public String getDocumentTips() {
		return documentTips;
	}

	public void setDocumentTips(String documentTips) {
		this.documentTips = documentTips;
	}

	public String getSessions() {
		return sessions;
	}

	public void setSessions(String sessions) {
		this.sessions = sessions;
	}

	public String getSessionTips() {
		return sessionTips;
	}

	public void setSessionTips(String sessionTips) {
		this.sessionTips = sessionTips;
	}

	public String getBooths() {
		return booths;
	}

	public void setBooths(String booths) {
		this.booths = booths;
	}

	public String getBoothTips() {
		return boothTips;
	}

	public void setBoothTips(String boothTips) {
		this.boothTips = boothTips;
	}

	public Vector<Map> getMaps() {
		return maps;
	}

	public void setMaps(Vector<Map> maps) {
		this.maps = maps;
	}

	public boolean isShowFeedbackBox() {
		return showFeedbackBox;
	}

	public void setShowFeedbackBox(boolean showFeedbackBox) {
		this.showFeedbackBox = showFeedbackBox;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCompanies() {
		return companies;
	}

	public String getPeople() {
		return people;
	}

	/**
	 * Returns the content values.
	 */
	public ContentValues getContentValues() {
		// _id is left out so the provider assigns it; start and end go in as their raw strings,
		// not as Calendar values.
		ContentValues initialValues = new ContentValues();
		initialValues.put("uuid", getUuid());
		initialValues.put("name", getName());
		initialValues.put("short_name", getShortName());
		initialValues.put("start_time", startTime);
		initialValues.put("end_time", endTime);
		initialValues.put("description", getDescription());
		initialValues.put("location", getLocation());
		initialValues.put("image", getImageUrl());
		initialValues.put("image_size", getImageSize());
		initialValues.put("documents", getDocuments());
		initialValues.put("document_overview", getDocumentOverview());
		initialValues.put("document_tips", getDocumentTips());
		initialValues.put("sessions", getSessions());
		initialValues.put("session_tips", getSessionTips());
		initialValues.put("booths", getBooths());
		initialValues.put("booth_tips", getBoothTips());
		// Maps become a string vector, then one string, the form setValues turns back with
		// Map.getMapVector.
		initialValues.put("maps", convertVectorToString(Map.convertToStringVector(maps)));
		initialValues.put("show_feedback_box", isShowFeedbackBox() ? 1 : 0);
		initialValues.put("people", people);
		initialValues.put("companies", companies);
		return initialValues;
	}

	public static Vector<Event> getEventsVector(Context context) {
		Vector<Event> eventVector = new Vector<Event>();
		// A null projection returns all columns in table order, which the positional reads in
		// setValues require.
		Cursor c = context.getContentResolver().query(EventsMetaData.CONTENT_URI, null, null, null, null);
		while (c.moveToNext()) {
			Event event = new Event();
			event.setValues(c, context);
			eventVector.add(event);
		}
		c.close();
		return eventVector;
	}

	@Override
	public void delete(Context context) {
		// The contact detail is removed before the event row, which is matched by uuid.
		contactDetail.delete(context);
		context.getContentResolver().delete(EventsMetaData.CONTENT_URI, "uuid=?", new String[]{uuid});
	}

	@Override
	public void insert(Context context) {
		// Without a non-empty uuid nothing is written, neither the children nor the row.
		if (uuid != null && uuid.length() > 0) {
			if (contactDetail != null) {
				contactDetail.setUuid(uuid);
				contactDetail.insert(context);
			}
			if (partner != null) {
				partner.setEventUuid(uuid);
				partner.insert(context);
			}
			context.getContentResolver().insert(EventsMetaData.CONTENT_URI, getContentValues());
			// The selected event is replaced by this object when the uuids match, so code reading
			// it afterwards sees the saved values.
			ConfGeniusApplication app = (ConfGeniusApplication) context.getApplicationContext();
			if (app.getSelectedEvent() != null && app.getSelectedEvent().getUuid().equals(uuid))
				app.setSelectedEvent(this);
		}
	}

	@Override
	public void update(Context context) {
		// contactDetail must be non-null here; unlike insert, update does not check it.
		contactDetail.setUuid(uuid);
		contactDetail.update(context);
		if (partner != null) {
			partner.setEventUuid(uuid);
			partner.update(context);
		}
		//set recommendation for sessions, booths, documents
		setRecommendations(context);

		updateDocuments(context);

		context.getContentResolver().update(EventsMetaData.CONTENT_URI, getContentValues(), "uuid=?", new String[]{uuid});
		ConfGeniusApplication app = (ConfGeniusApplication) context.getApplicationContext();
		if (app.getSelectedEvent() != null && app.getSelectedEvent().getUuid().equals(uuid))
			app.setSelectedEvent(this);
	}

	/**
	 * Sets the display filter to 1 on each document listed in documentOverview; nothing resets it,
	 * so documents not listed keep their earlier value. A null or blank overview changes nothing.
	 */
	public void updateDocuments(Context context) {
		String[] documentIds;
		if (getDocumentOverview() != null && getDocumentOverview().trim().length() > 0) {
			documentIds = getDocumentOverview().split(" ");

			ContentValues cv = new ContentValues();
			cv.put(Document.DISPLAY_FILTER, 1);
			updateWhereUuidIn(context, Document.DocumentMetaData.CONTENT_URI, cv, documentIds);
		}
	}

	private static void updateWhereUuidIn(Context context, Uri uri, ContentValues values, String[] uuids) {
		// 500 placeholders per statement stays under SQLite's default limit of 999 bound
		// parameters. For 1200 uuids the loop runs three updates, covering 0–499, 500–999 and
		// 1000–1199, with 500, 500 and 200 placeholders. An empty array runs none.
		final int chunkSize = 500;
		for (int start = 0; start < uuids.length; start += chunkSize) {
			int end = Math.min(uuids.length, start + chunkSize);
			StringBuilder sb = new StringBuilder("uuid in (");
			for (int i = start; i < end; i++) {
				sb.append(i > start ? ",?" : "?");
			}
			sb.append(")");
			context.getContentResolver().update(uri, values, sb.toString(), Arrays.copyOfRange(uuids, start, end));
		}
	}

	public void setRecommendations(Context context) {
		//remove all recommendations
		ContentValues cvRemove = new ContentValues();
		cvRemove.put("recommended", 0);

		// A null selection clears the flag on every row of each table before the tips set it
		// again.
		context.getContentResolver().update(Session.SessionMetaData.CONTENT_URI, cvRemove, null, null);
		context.getContentResolver().update(Booth.BoothMetaData.CONTENT_URI, cvRemove, null, null);
		context.getContentResolver().update(Document.DocumentMetaData.CONTENT_URI, cvRemove, null, null);

		//set recommendations
		ContentValues cvAdd = new ContentValues();
		cvAdd.put("recommended", 1);

		// This local array shadows the sessions field, which stays unchanged, and is reused for
		// booths and documents.
		String[] sessions;
		if (!TextUtils.isEmpty(sessionTips)) {
			sessions = sessionTips.split(" ");
			updateWhereUuidIn(context, Session.SessionMetaData.CONTENT_URI, cvAdd, sessions);
		}

		if (!TextUtils.isEmpty(boothTips)) {
			sessions = boothTips.split(" ");
			updateWhereUuidIn(context, Booth.BoothMetaData.CONTENT_URI, cvAdd, sessions);
		}

		if (!TextUtils.isEmpty(documentTips)) {
			sessions = documentTips.split(" ");
			updateWhereUuidIn(context, Document.DocumentMetaData.CONTENT_URI, cvAdd, sessions);
		}
	}

	public void setModerators(Context context) {
		ContentValues cv = new ContentValues();
		// Every person is reset to 0 first, so only those found in the session query below end up
		// flagged.
		cv.put("isModerator", 0);
		//remove all moderators
		context.getContentResolver().update(Person.PersonMetaData.CONTENT_URI, cv, null, null);
		//get all moderators
		Vector<String> moderatorUuids = new Vector<String>();
		// moderators>'' matches only rows whose moderators text is non-null and non-empty.
		Cursor c = context.getContentResolver().query(Session.SessionMetaData.CONTENT_URI, new String[]{"_id", "moderators"},
				"moderators>'' ", null, null);
		try {
			while (c.moveToNext()) {
				Vector<Moderator> moderators = Moderator.getModeratorVector(c.getString(1));
				for (Moderator moderator : moderators) {
					moderatorUuids.add(String.valueOf(moderator.getPerson()));
				}
			}
		} catch (Exception e) {
		}
		c.close();

		// When no session names a moderator, every person stays at 0.
		if (!moderatorUuids.isEmpty()) {
			ContentValues cv1 = new ContentValues();
			cv1.put("isModerator", 1);
			updateWhereUuidIn(context, Person.PersonMetaData.CONTENT_URI, cv1,
					moderatorUuids.toArray(new String[moderatorUuids.size()]));
		}
	}
}
