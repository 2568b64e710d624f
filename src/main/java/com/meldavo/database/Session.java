package com.meldavo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.format.DateFormat;

import com.flurry.android.FlurryAgent;
import com.localytics.android.LocalyticsSession;
import com.meldavo.ConfGeniusApplication;
import com.meldavo.ConfgeniousPreferences;
import com.meldavo.xml.ConAngelXmlTags;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

/**
 * Session object
 */

public class Session extends CommonHolder implements ConAngelXmlTags.SessionXmlTags {

	private Vector<Session> sessionsWithSameStartTime;

	private String uuid = "";
	private String title = "";
	private String startTime;
	private String dayString;
	private String endTime;
	private String rowBottom;
	private String rowTop;
	private String tableImage;
	private String description = "";
	private Vector<Moderator> moderators = new Vector<Moderator>();
	private String location = "";
	private String type = "";
	private String documents = "";
	private boolean showFeedbackBox;
	private boolean myPlan = false;
	private Speaker speaker = new Speaker();
	private String track = "";
	private String parentSession;
	private String surveyLink;
	private String sponsoredBy;
	private int id;
	private Location locationObject;
	private Track trackObject;
	
	public String getParentSession(){
		return parentSession;
	}

	/**
	 * Metadata and SQL command used to construct the SESSIONS Table
	 *
	 */

	public static final class SessionMetaData implements BaseColumns {
		private SessionMetaData() {
		} // constructors

		public static final Uri CONTENT_URI = Uri.withAppendedPath(
				ConfgeniousPreferences.getInstance(null).CONTENT_URI, "sessions");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.jwei512.sessions";

		public static final int TABLE_CODE = 8;

		public static final String TABLE_NAME = "sessions";

		/**
		 * Column order is the contract for setValues and setListItemValues, which read by position
		 * from a full-row query: _id is index 0, sponsored_by is index 21. Adding, removing or
		 * reordering a column here shifts every index read after it.
		 */
		public static final String tableColumns = " (_id integer,uuid text primary key,title text,start_time text,end_time text," +
				"description text,moderators text,location text,type text,documents text,show_feedback_box integer,my_plan integer," +
				"track_uuid text,parent text,dayString text,survey_link text,row_bottom text,row_top text,table_image text,recommended integer,speakers text,sponsored_by text);";

		public static final String CREATE_TABLE_QUERY = "create table " + TABLE_NAME + tableColumns;
	}

	/**
	 * return the order by clause for sessions depending on the setting for
	 * sort by title/location see meldavo.ConfGeniusPreferences
	 * 
	 * @param context
	 *            context of activty
	 * @return
	 */
	public static String getOrderBy(Context context) {
		String order_by;

		String orderByTitle = "start_time ASC, upper(title) ASC,upper(row_bottom) ASC";
		String orderByLoc = "start_time ASC, upper(row_bottom) ASC,upper(title) ASC";

		if (ConfgeniousPreferences.getInstance(context).SESSIONS_ORDER_BY_TITLE) {
			order_by = orderByTitle;
		} else {
			order_by = orderByLoc;
		}

		return order_by;
	}

	/**
	 * set the track object
	 * 
	 * @param track
	 */
	public void setTrackObject(Track track) {
		trackObject = track;
	}

	/**
	 * get the track object
	 * 
	 * @return the track
	 * 
	 */
	public Track getTrackObject() {
		return trackObject;
	}

	/**
	 * get the string indicating the day this session belongs to
	 * 
	 * @return day string
	 */
	public String getDayString() {
		return dayString;
	}

	/**
	 * to be called from XML parser to add a value to the correct tag
	 */
	@Override
	public void addValue(String tagName, Object object, Context context) {
		if (tagName.equals("uuid")) {
			this.uuid = (String) object;
		} else if (tagName.equals("title")) {
			this.title = (String) object;
		} else if (tagName.equals("start_time")) {
			this.startTime = parseTimeToString((String) object);

			// dayString is the first 8 characters of the stored start time and is what the day
			// queries below compare against. This throws if parseTimeToString returns fewer than 8
			// characters. A start_time tag is therefore required before a session can be grouped
			// by day.
			this.dayString = startTime.substring(0, 8);

		} else if (tagName.equals("end_time")) {
			this.endTime = parseTimeToString((String) object);
		} else if (tagName.equals("description")) {
			this.description = (String) object;
		} else if (tagName.equals("location")) {
			// The location tag carries a Location object, and only its getTemp() value is kept as
			// the location key.
			this.location = ((Location) object).getTemp();
		} else if (tagName.equals("show_feedback_box")) {
			this.showFeedbackBox = object.equals("true");
		} else if (tagName.equals("type")) {
			this.type = (String) object;
		} else if (tagName.equals("documents")) {
			this.documents = (String) object;
		} else if (tagName.equals("speakers")) {
			this.speaker = (Speaker) object;
		} else if (tagName.equals("parent")) {
			this.parentSession = (String) object;
		} else if (tagName.equals("moderator")) {
			Moderator moderator = (Moderator) object;
			moderators.addElement(moderator);
			// Each moderator is also added to the speaker's person list, so it is committed
			// together with the speakers in getContentValues.
			speaker.getPerson().add(moderator.getPerson());
		} else if (tagName.equals("track_uuid")) {
			this.track = (String) object;
		} else if (tagName.equals("survey_link")) {
			this.surveyLink = (String) object;
		} else if (tagName.equals("row_bottom")) {
			this.rowBottom = (String) object;
		} else if (tagName.equals("row_top")) {
			this.rowTop = (String) object;
		} else if (tagName.equals("table_image")) {
			this.tableImage = (String) object;
		}else if (tagName.equals("my_plan")){
			this.myPlan = object.toString().equals("true");
		}else if (tagName.equals("sponsored_by")){
			this.sponsoredBy = object.toString();
		}
	}

	public Location getLocationObject() {
		return locationObject;
	}
	
	public String getSponsoredBy(){
		return sponsoredBy;
	}

	/**
	 * used to set the location object for this session
	 * 
	 * @param location
	 */
	public void setLocationObject(Location location) {
		this.locationObject = location;
	}

	/**
	 * to be called from the DB or any util that has a fixed order for the data,
	 * sets the object with correct values in the cursor from the DB file
	 * 
	 * @param c
	 *            cursor to read the values from
	 */
	public void setValues(Cursor c) {
		// Starts at -1 so the first ++index reads column 0 (_id). Each read advances the index by
		// exactly one column of the table layout.
		int index = -1;
		this.id = c.getInt(++index);
		this.uuid = c.getString(++index);
		this.title = c.getString(++index);
		this.startTime = c.getString(++index);
		this.endTime = c.getString(++index);
		this.description = c.getString(++index);
		this.moderators = Moderator.getModeratorVector(c.getString(++index));
		this.location = c.getString(++index);
		this.type = c.getString(++index);
		this.documents = c.getString(++index);
		this.showFeedbackBox = c.getInt(++index) == 1;
		this.myPlan = c.getInt(++index) == 1;
		this.track = c.getString(++index);
		this.parentSession = c.getString(++index);
		this.dayString = c.getString(++index);
		this.surveyLink = c.getString(++index);
		this.rowBottom = c.getString(++index);
		this.rowTop = c.getString(++index);
		this.tableImage = c.getString(++index);
		// Skips the two columns between table_image (18) and sponsored_by (21), so sponsored_by is
		// read from index 21.
		index++;
		index++;
		this.sponsoredBy = c.getString(++index);
	}

	/**
	 * to be called from the DB or any util that has a fixed order for the data,<br>
	 * reads only the fields needed for a list item <br>
	 * sets the object with correct values in the cursor from the DB file
	 * 
	 * @param c
	 *            cursor to read the values from
	 */
	public void setListItemValues(Cursor c) {
		int index = -1;

		this.id = c.getInt(++index);
		this.uuid = c.getString(++index);
		this.title = c.getString(++index);
		this.startTime = c.getString(++index);
		this.endTime = c.getString(++index);
		// Skips description, moderators, location and type (indices 5 to 8); documents is then
		// read from index 9.
		index++;
		index++;
		index++;
		index++;
		this.documents = c.getString(++index);
		// Skips show_feedback_box (10) so my_plan is read from index 11.
		index++;
		this.myPlan = c.getInt(++index) == 1;
		this.track = c.getString(++index);
		// Skips parent, dayString and survey_link (13 to 15); row_bottom is then read from index
		// 16.
		index++;
		index++;
		index++;
		this.rowBottom = c.getString(++index);
		this.rowTop = c.getString(++index);
		this.tableImage = c.getString(++index);
	}

	/**
	 * get the track uuid for this session
	 * 
	 * @return
	 */
	public String getTrack() {
		return track;
	}

	/**
	 * set the track uuid to assicuate with this session
	 * 
	 * @param track
	 */
	public void setTrack(String track) {
		this.track = track;
	}

	/**
	 * get the autolocated id from the sqllite table of this row
	 * 
	 * @return autolocated id from the table
	 */
	public int getId() {
		return id;
	}

	/**
	 * get the uuid for this session from the xml
	 * 
	 * @return the uuid
	 */
	public String getUuid() {
		return uuid;
	}

	/**
	 * set the uuid for this session
	 * 
	 * @param uuid
	 *            uuid
	 */
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * get the title for this session
	 * 
	 * @return the title
	 */
	public String getTitle() {
		// Tabs and newlines are removed on read. getContentValues stores this stripped form, so a
		// saved title never contains them.
		return title.replaceAll("\t", "").replaceAll("\n", "");
	}

	/**
	 * set the title of this session
	 * 
	 * @param title
	 *            title of this session
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * get the starttime as a Calendar
	 * 
	 * @return the starttime as a Calendar
	 */
	public Calendar getStartTimeCalendar() {
		return parseDatabaseTimeToCalendar(startTime);
	}

	/**
	 * get the starttime string as stored for this session
	 * 
	 * @return the starttime string
	 */
	public String getStartTime() {
		return startTime;
	}

	/**
	 * get the endtime string as stored for this session
	 * 
	 * @return the endtime string
	 */
	public String getEndTime() {
		return endTime;
	}

	/**
	 * get the row bottom text of this session
	 * 
	 * @return the row bottom text, empty if not set
	 */
	public String getRowBottom() {
		if (rowBottom == null)
			return "";
		else
			return rowBottom;
	}

	public String getRowTop() {
		return rowTop;
	}

	public String getTableImage() {
		return tableImage;
	}

	/**
	 * get the endtime as a Calendar
	 * 
	 * @return the endtime as a Calendar
	 */
	public Calendar getEndTimeCalendar() {
		return parseDatabaseTimeToCalendar(endTime);
	}

	/**
	 * get the description this session from the xml
	 * 
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * set the description of this session
	 * 
	 * @param description
	 *            description of this session
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * return the list of mointors for this session
	 * 
	 * @return Vector<Moderator> List of mointors for this session
	 */
	public Vector<Moderator> getModerators() {
		return moderators;
	}

	/**
	 * add a motor object the moderators vector of the session
	 * 
	 * @param moderators
	 */
	public void addModerators(Moderator moderators) {
		this.moderators.addElement(moderators);
	}

	/**
	 * get the location key for this session
	 * 
	 * @return the location key
	 */
	public String getLocation() {
		return location;
	}

	/**
	 * set the location key for this session
	 * 
	 * @param location
	 *            the location key for this session
	 */
	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * get the type of this session
	 * 
	 * @return the type of this session
	 */
	public String getType() {
		return type;
	}

	/**
	 * set the type of this session
	 * 
	 * @param type
	 *            type of this session
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * get the list of documents in a string formatted to seperate the values
	 * <br>
	 * <b> NOTE !!! should be move to a vector instead of strings </b>
	 * 
	 * @return list of documents in a string formatted to seperate the values
	 *         <br>
	 */
	public String getDocuments() {
		return documents;
	}

	/**
	 * set the doucemnt of this session <br>
	 * <b> NOTE !!! should be move to a vector instead of strings </b>
	 * 
	 * @param documents
	 *            the documents
	 */
	public void setDocuments(String documents) {
		this.documents = documents;
	}

	/**
	 * True if the feedback box should be shown to the user
	 * 
	 * @return True if the feedback box should be shown to the user
	 */
	public boolean isShowFeedbackBox() {
		return showFeedbackBox;
	}

	/**
	 * set the showFeedbackBox value for this session <br>
	 * True if the feedback box should be shown to the user
	 * 
	 * @param showFeedbackBox
	 *            True if the feedback box should be shown to the user
	 */
	public void setShowFeedbackBox(boolean showFeedbackBox) {
		this.showFeedbackBox = showFeedbackBox;
	}

	/**
	 * true if this session belong the the user plan
	 * 
	 * @return true if this session belong the the user plan
	 */
	public boolean isMyPlan() {
		return myPlan;
	}

	/**
	 * set myplan to true or false if this session belong to the user plan
	 * 
	 * @param myPlan
	 *            true/false
	 * @param context
	 *            context of activity used for the analytics log
	 */
	public void setMyPlan(boolean myPlan, Context context) {
		this.myPlan = myPlan;

		ConfGeniusApplication confApp = (ConfGeniusApplication) context.getApplicationContext();

		// A new analytics session is opened for each toggle and is closed and uploaded before the
		// method returns.
		LocalyticsSession localyticsSession = confApp.newAnalyticsSessiong();

		if (isMyPlan()) {
			localyticsSession.tagEvent("Add Session to MyPlan: " + getTitle());
			FlurryAgent.logEvent("Add Session to MyPlan: " + getTitle());
		} else {
			FlurryAgent.logEvent("Remove Session from MyPlan: " + getTitle());
			localyticsSession.tagEvent("Remove Session from MyPlan: " + getTitle());
		}

		localyticsSession.close();
		localyticsSession.upload();

	}

	/**
	 * return the corresponding content values background the valus of this
	 * object <br>
	 * to be used when DB table is updated/insertered so the field and values
	 * match the correct places
	 */
	public ContentValues getContentValues(Context context) {
		ContentValues initialValues = new ContentValues();

		initialValues.put("uuid", getUuid());
		initialValues.put("title", getTitle());
		initialValues.put("start_time", this.startTime);
		initialValues.put("end_time", this.endTime);
		initialValues.put("description", this.description);
		initialValues.put("moderators", convertVectorToString(Moderator.convertToStringVector(getModerators())));
		initialValues.put("location", getLocation());
		initialValues.put("type", getType());
		initialValues.put("documents", getDocuments());
		initialValues.put("show_feedback_box", isShowFeedbackBox() ? 1 : 0);
		initialValues.put("my_plan", isMyPlan() ? 1 : 0);
		initialValues.put("track_uuid", getTrack());
		initialValues.put("dayString", dayString);
		initialValues.put("parent", this.parentSession);
		initialValues.put("survey_link", this.surveyLink);
		initialValues.put("row_bottom", this.rowBottom);
		initialValues.put("row_top", this.rowTop);
		initialValues.put("table_image", this.tableImage);
		// my_plan is put twice with the same value. The later put wins, so the stored value is
		// unchanged.
		initialValues.put("my_plan", this.myPlan ? 1 : 0);
		initialValues.put("sponsored_by", this.sponsoredBy);
		
		// Saving the session also commits its speaker under the session uuid. Building content
		// values therefore writes speaker data as a side effect, on insert and on update alike.
		speaker.setUuid(uuid);
		speaker.commit(context);

		return initialValues;
	}

	/**
	 * get the survey link
	 * 
	 * @return the survey link
	 */
	public String getSurveyLink() {
		return surveyLink;
	}

	/**
	 * set the survey link
	 * 
	 * @param surveyLink
	 */
	public void setSurveyLink(String surveyLink) {
		this.surveyLink = surveyLink;
	}

	/**
	 * return a vector of all the top level sessions in the table
	 * 
	 * @param context
	 *            context of activity
	 * @return a vector of all the top level sessions in the table
	 */
	public static Vector<Session> getSessions(Context context) {

		Vector<Session> vctSessions = new Vector<Session>();

		Cursor c = context.getContentResolver().query(SessionMetaData.CONTENT_URI, null, "parent is null", null, "upper(start_time) ASC ");

		while (c.moveToNext()) {
			Session session = new Session();
			session.setValues(c);
			vctSessions.add(session);
		}
		c.close();
		return vctSessions;

	}

	/**
	 * return one top level session per day for the sessions of the selected
	 * event
	 * 
	 * @param context
	 *            context of activity
	 * @return a vector with one session per day
	 */
	public static Vector<Session> getSessionDays(Context context) {

		Vector<Session> vctSessions = new Vector<Session>();
		ConfGeniusApplication confApp = (ConfGeniusApplication) context.getApplicationContext();
		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append("parent is null and (");

		String SessionsString = confApp.getSelectedEvent().getSessions();
		String[] sessionIds = SessionsString.split(" ");
		List<String> selectionArgs = new ArrayList<String>();

		for (String sessionId : sessionIds) {
			if (sessionId.length() > 0) {
				stringBuilder.append("uuid").append("=? or ");
				selectionArgs.add(sessionId);
			}
		}

		// An event without sessions has no session days.
		if (selectionArgs.isEmpty()) {
			return vctSessions;
		}

		// Removes the trailing "or " (3 characters) and closes the parenthesis.
		stringBuilder.replace(stringBuilder.length() - 3, stringBuilder.length(), ") ");

		// The group by is appended to the selection, so it yields one row per dayString, which
		// gives one session per day.
		Cursor c = context.getContentResolver().query(SessionMetaData.CONTENT_URI, null, stringBuilder.toString() + " group by dayString",
				selectionArgs.toArray(new String[selectionArgs.size()]), "upper(start_time) ASC ");

		if (c != null) {
			while (c.moveToNext()) {
				Session session = new Session();
				session.setValues(c);
				vctSessions.add(session);
			}
			c.close();
		}

		return vctSessions;

	}

	/**
	 * return a cursor of all the sessions that has its parent order depending
	 * on the setting <br>
	 * see getOrderBy(Context) meldavo.ConfGeniusPreferences
	 * 
	 * @param context
	 *            context
	 * @param uuid
	 *            of the parent
	 * @return a cursor of all the sessions that has its parent order depending
	 *         on the setting
	 */
	public static Cursor getSubSessionsForParent(Context context, String uuid) {

		Cursor cursor = null;

		// Returns null for a null or empty parent uuid, so callers must check for null before
		// using the cursor.
		if (uuid != null && uuid.length() > 0) {
			StringBuffer clause = new StringBuffer();

			clause.append("parent").append("=?");

			cursor = context.getContentResolver().query(SessionMetaData.CONTENT_URI, null, clause.toString(), new String[] { uuid }, getOrderBy(context));

		}

		return cursor;

	}

	/**
	 * return Sessions object of uuid from DB
	 * 
	 * @param context
	 * @param uuid
	 * @return
	 */
	public static Session getSessionForUuid(Context context, String uuid) {
		Session session = new Session();
		Cursor c = context.getContentResolver().query(SessionMetaData.CONTENT_URI, null, "uuid=?", new String[] { uuid }, null);
		// If no row matches, the session is returned with its default field values rather than
		// null.
		if (c.moveToFirst()) {
			session.setValues(c);
		}
		c.close();
		return session;
	}

	public static Session getMetaSessionForUuid(Context context, String uuid) {
		Session session = new Session();
		Cursor c = context.getContentResolver().query(SessionMetaData.CONTENT_URI, null, "uuid=?", new String[] { uuid }, null);
		if (c.moveToFirst()) {
			session.setValues(c);
		}
		c.close();
		return session;
	}

	public static Cursor getSubscribedSessions(Context context) {
		ConfGeniusApplication confApp = (ConfGeniusApplication) context.getApplicationContext();

		String SessionsString = confApp.getSelectedEvent().getSessions();
		String[] sessionIds = SessionsString.split(" ");

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(confApp.getSelectedDay());

		int selectedMonth = cal.get(Calendar.MONTH) + 1;
		int selectedDay = cal.get(Calendar.DATE);

		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append("my_plan").append("=1").append(" and ");
		// Builds the date as yyyyMMdd, for example 2013, month 3 and day 7 give '20130307'. This
		// matches the 8-character dayString. Calendar.MONTH is zero-based, hence the + 1.
		stringBuilder.append("dayString").append("='").append(cal.get(Calendar.YEAR))
				.append((selectedMonth >= 10 ? selectedMonth + "" : "0" + selectedMonth))
				.append((selectedDay >= 10 ? selectedDay + "" : "0" + selectedDay)).append("'");
		stringBuilder.append(" and (");
		List<String> selectionArgs = new ArrayList<String>();
		int i = 0;
		// Each id is matched both as the session itself and as a parent, so sub-sessions of
		// subscribed sessions are included. Every id adds two selection arguments.
		for (String sessionId : sessionIds) {
			stringBuilder.append("uuid").append("=?  or ");
			stringBuilder.append("parent").append("=?");
			selectionArgs.add(sessionId);
			selectionArgs.add(sessionId);

			// "or" goes between terms only, never after the last one.
			if (i < sessionIds.length - 1) {
				stringBuilder.append(" or ");
			}

			i++;

		}

		stringBuilder.append(")");

		Cursor c = context.getContentResolver().query(SessionMetaData.CONTENT_URI, null, stringBuilder.toString(),
				selectionArgs.toArray(new String[selectionArgs.size()]), "start_time ASC");

		return c;

	}

	public static Cursor getSpeakers(Context context) {
		ConfGeniusApplication confApp = (ConfGeniusApplication) context.getApplicationContext();

		String SessionsString = confApp.getSelectedEvent().getSessions();
		String[] sessionIds = SessionsString.split(" ");

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(confApp.getSelectedDay());

		int selectedMonth = cal.get(Calendar.MONTH) + 1;
		int selectedDay = cal.get(Calendar.DATE);

		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append("dayString").append("='").append(cal.get(Calendar.YEAR))
				.append((selectedMonth >= 10 ? selectedMonth + "" : "0" + selectedMonth))
				.append((selectedDay >= 10 ? selectedDay + "" : "0" + selectedDay)).append("'");
		stringBuilder.append(" and (");
		List<String> selectionArgs = new ArrayList<String>();
		int i = 0;
		for (String sessionId : sessionIds) {
			stringBuilder.append("uuid").append("=?");
			selectionArgs.add(sessionId);

			if (i < sessionIds.length - 1) {
				stringBuilder.append(" or ");
			}

			i++;

		}

		stringBuilder.append(")");

		// The projection asks only for a speakers column.
		Cursor c = context.getContentResolver().query(SessionMetaData.CONTENT_URI, new String[] { "speakers" },
				"speakers>'' and " + stringBuilder.toString(), selectionArgs.toArray(new String[selectionArgs.size()]), null);

		return c;
	}
	
	public static Cursor getMetaSessionSpeakers(Context context) {
		ConfGeniusApplication confApp = (ConfGeniusApplication) context.getApplicationContext();

		long selectedDayMillis = confApp.getSelectedDay();
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(selectedDayMillis);
		// The window runs from 00:01 to 23:59 of the selected day in local time. start_time is
		// compared in its stored form, yyyyMMddkkmm.
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		String endDay = DateFormat.format("yyyyMMddkkmm", cal).toString();
		
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 1);
		String startDay = DateFormat.format("yyyyMMddkkmm", cal).toString();


		Cursor c = context.getContentResolver().query(SessionMetaData.CONTENT_URI, new String[] { "speakers" },
				"speakers>'' and start_time>? and start_time<?", new String[] { startDay, endDay }, null);

		return c;
	}

	public Vector<Speaker> getSpeakersVector(Context context) {
		Vector<Speaker> vec = new Vector<Speaker>();
		Speaker speaker;
		Cursor c = Speaker.getSpeakersForSession(context, uuid);
		while (c.moveToNext()) {
			speaker = new Speaker();
			speaker.setValues(c);
			vec.add(speaker);
		}
		c.close();
		return vec;
	}

	@Override
	public void delete(Context context) {

		// Deleting a session also removes all of its sub-sessions, along with the speaker rows
		// keyed by the same uuid.
		context.getContentResolver().delete(SessionMetaData.CONTENT_URI, "uuid=? or parent=?", new String[] { uuid, uuid });

		context.getContentResolver().delete(Speaker.SpeakerMetaData.CONTENT_URI, "uuid=?", new String[] { uuid });
	}

	@Override
	public void insert(Context context) {
		context.getContentResolver().insert(SessionMetaData.CONTENT_URI, getContentValues(context));

	}

	@Override
	public void update(Context context) {
		ContentValues values = getContentValues(context);

		// my_plan is dropped on update so that refreshed data keeps the user's plan choice stored
		// in the database.
		values.remove("my_plan");

		context.getContentResolver().update(SessionMetaData.CONTENT_URI, values, "uuid=?", new String[] { uuid });
	}

	public static Cursor getSessionsRunningInLocationUuid(Context context, String location_uuid) {

		Cursor cursor = context.getContentResolver().query(SessionMetaData.CONTENT_URI, null, "location=?", new String[] { location_uuid }, getOrderBy(context));

		return cursor;
	}

	public String getDescriptionUrl(Context context) {

		// The description is written to a cache file named after the uuid and returned as a file
		// URL. On an IOException the URL is still returned, even though the file may be missing or
		// stale.
		File description = new File(context.getCacheDir(), getUuid());
		try {
			FileWriter fW = new FileWriter(description);
			fW.write(getDescription());
			fW.flush();
			fW.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return "file://" + description.getAbsolutePath();
	}

	public void addSessionWithSameStartTime(Session session) {
		// The list is created lazily, so the getter returns null until the first add.
		if (sessionsWithSameStartTime == null) {
			sessionsWithSameStartTime = new Vector<Session>();
		}

		sessionsWithSameStartTime.add(session);
	}

	public Vector<Session> getSessionsWithSameStartTime() {
		return sessionsWithSameStartTime;
	}
}
