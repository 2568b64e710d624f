/*
 * Keeps one row of the people table together with the person's ContactDetail, which lives in its
 * own table under the same uuid. The XML parser fills a Person tag by tag through addValue, which
 * also renames the person's Speaker rows when full_name arrives. setValues rebuilds a Person from
 * a cursor and loads its contact details with a second query. insert, update and delete handle the
 * ContactDetail first and then the people row, both keyed by uuid. getTemp(Context) turns a
 * category name kept in temp into a label.
 */
package com.meldavo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.meldavo.ConfgeniousPreferences;
import com.meldavo.R;
import com.meldavo.xml.ConAngelXmlTags;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Data class for keeping data for a Person (speaker, moderator, contact person)
 */
public class Person extends CommonHolder implements ConAngelXmlTags.PeopleXmlTags {
	/**
	 * Primary key of the people row and the key of the contact detail rows; it stays empty until
	 * the parser supplies it.
	 */
	private String uuid = "";
	private String firstName = "";
	private String lastName = "";
	private String fullName = "";
	private String title = "";
	private String position = "";
	private String image = "";
	private String description = "";
	private String documents = "";
	private String surveyLink = "";
	private boolean showFeedbackBox;
	/**
	 * Starts as an empty ContactDetail, so a person without a contact_detail tag still gets one
	 * inserted under its uuid.
	 */
	private ContactDetail contactDetails = new ContactDetail();

	// The text of a <person> reference, or the moderator category set by SessionDetail.
	private String temp;

	public String getTemp() {
		return temp;
	}

	public void setTemp(String temp) {
		this.temp = temp;
	}

	/**
	 * The label of the category held in temp: the string resource of that name ("chair",
	 * "moderators", "authors", ...), or the category itself when there is none.
	 */
	public String getTemp(Context context) {
		try {
			// Looks up the R.string field named by temp in lower case, so "Chair" reads
			// R.string.chair. A missing field or a null temp lands in the catch, which returns
			// temp unchanged.
			return context.getString(R.string.class.getField(temp.toLowerCase()).getInt(null));
		} catch (Exception e) {
			return temp;
		}
	}

	public void addValue(String paramName, Object paramValue, Context context) {
		if (paramName.equals(PERSON)) {
			// A PERSON tag only records the reference text in temp and changes no other field.
			temp = (String) paramValue;
		} else if (paramName.equals(UUID)) {
			uuid = (String) paramValue;
		} else if (paramName.equals(FIRST_NAME)) {
			firstName = (String) paramValue;
		} else if (paramName.equals(LAST_NAME)) {
			lastName = (String) paramValue;
		} else if (paramName.equals(FULL_NAME)) {
			fullName = (String) paramValue;
			// Speaker rows name the person by uuid, so the uuid has to come before full_name.
			Speaker.setTitle(context, uuid, fullName);
		} else if (paramName.equals(TITLE)) {
			title = (String) paramValue;
		} else if (paramName.equals(POSITION)) {
			position = (String) paramValue;
		} else if (paramName.equals(IMAGE)) {
			image = (String) paramValue;
		} else if (paramName.equals(DESCRIPTION)) {
			description = (String) paramValue;
		} else if (paramName.equals(DOCUMENTS)) {
			documents = (String) paramValue;
		} else if (paramName.equals(SURVEY_LINK)) {
			surveyLink = (String) paramValue;
		} else if (paramName.equals(SHOW_FEEDBACK_BOX)) {
			// Only the exact text "true" sets the flag; "TRUE" or "1" leave it false.
			showFeedbackBox = paramValue.equals("true");
		} else if (paramName.equals("contact_detail")) {
			// The contact detail gets the uuid known at this point. insert and update set it
			// again, so a contact_detail parsed before the uuid still ends up under the right key.
			contactDetails = (ContactDetail) paramValue;
			contactDetails.setUuid(uuid);
		}
	}

	// Reads the columns in PersonMetaData.CREATE_TABLE_QUERY order.
	public void setValues(Context context, Cursor cur) {
		// Column 0 is _id.
		int index = 0;
		uuid = cur.getString(++index);
		firstName = cur.getString(++index);
		lastName = cur.getString(++index);
		title = cur.getString(++index);
		position = cur.getString(++index);
		fullName = cur.getString(++index);
		image = cur.getString(++index);
		description = cur.getString(++index);
		documents = cur.getString(++index);
		// getContentValues stores the flag as 1 or 0.
		showFeedbackBox = cur.getInt(++index) == 1;
		surveyLink = cur.getString(++index);
		// Costs one extra query per person, because the people row carries no contact fields.
		contactDetails = ContactDetail.getContactDetails(context, uuid);
	}

	public String getUuid() {
		return uuid;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getFullName() {
		return fullName;
	}

	public String getTitle() {
		return title;
	}

	public String getPosition() {
		return position;
	}

	public String getImage() {
		return image;
	}

	public String getDocuments() {
		return documents;
	}

	public String getSurveyLink() {
		return surveyLink;
	}

	public boolean isShowFeedbackBox() {
		return showFeedbackBox;
	}

	public ContactDetail getContactDetails() {
		return contactDetails;
	}

	// Writes the description to a cache file and returns its file URL.
	public String getDescriptionUrl(Context context) {
		// The file is named by uuid in the cache directory and is rewritten on each call; an
		// IOException is only printed, and the URL is still returned.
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

	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		// _id and is_moderator are not put, so a newly inserted row holds null in both.
		values.put(PersonMetaData.uuid, uuid);
		values.put(PersonMetaData.first_name, firstName);
		values.put(PersonMetaData.last_name, lastName);
		values.put(PersonMetaData.title, title);
		values.put(PersonMetaData.position, position);
		values.put(PersonMetaData.full_name, fullName);
		values.put(PersonMetaData.image, image);
		values.put(PersonMetaData.description, description);
		values.put(PersonMetaData.documents, documents);
		values.put(PersonMetaData.show_feedback_box, showFeedbackBox ? 1 : 0);
		values.put(PersonMetaData.survey_link, surveyLink);
		return values;
	}

	/**
	 * @return the Person with this uuid, or null if there is none.
	 */
	public static Person getPersonForUuid(Context context, String personUuid) {
		// uuid is the primary key, so at most one row matches; with no match the method returns
		// null.
		Person person = null;
		Cursor cur = context.getContentResolver().query(PersonMetaData.CONTENT_URI, null,
				PersonMetaData.uuid + "=?", new String[] { personUuid }, null);
		if (cur.moveToFirst()) {
			person = new Person();
			person.setValues(context, cur);
		}
		cur.close();
		return person;
	}

	public void delete(Context context) {
		// The contact details go first, then the people row, and both are matched by the same
		// uuid.
		ContactDetail.delete(context, uuid);
		context.getContentResolver().delete(PersonMetaData.CONTENT_URI,
				PersonMetaData.uuid + "=?", new String[] { uuid });
	}

	public void insert(Context context) {
		// Sets the key on the contact details right before writing them, whatever order addValue
		// saw the tags in.
		contactDetails.setUuid(uuid);
		contactDetails.insert(context);
		context.getContentResolver().insert(PersonMetaData.CONTENT_URI, getContentValues());
	}

	// isModerator is not among the values, so an update keeps it.
	public void update(Context context) {
		contactDetails.setUuid(uuid);
		contactDetails.update(context);
		context.getContentResolver().update(PersonMetaData.CONTENT_URI, getContentValues(),
				PersonMetaData.uuid + "=?", new String[] { uuid });
	}

	public static final class PersonMetaData implements BaseColumns {
		private PersonMetaData() {
		}

		public static final String TABLE_NAME = "people";

		/**
		 * Uses the same singleton as the other tables: ConfgeniousContentProvider.onCreate creates
		 * the preferences instance that getInstance(null) returns here.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(
				ConfgeniousPreferences.getInstance(null).CONTENT_URI, TABLE_NAME);

		/**
		 * Column names of the people table, used as ContentValues keys and in selections.
		 */
		public static final String uuid = "uuid";
		public static final String first_name = "first_name";
		public static final String last_name = "last_name";
		public static final String title = "title";
		public static final String position = "position";
		public static final String full_name = "full_name";
		public static final String image = "image";
		public static final String description = "description";
		public static final String documents = "documents";
		public static final String show_feedback_box = "show_feedback_box";
		public static final String survey_link = "survey_link";
		// Set by Event.setModerators; the Speakers list shows the rows with isModerator=1.
		public static final String is_moderator = "isModerator";

		/**
		 * full_name is column 6, the column PeopleCursorAdapter's alphabet index reads.
		 */
		public static final String CREATE_TABLE_QUERY = "create table " + TABLE_NAME + " ("
				+ _ID + " integer," + uuid + " text primary key," + first_name + " text,"
				+ last_name + " text," + title + " text," + position + " text," + full_name
				+ " text," + image + " text," + description + " text," + documents + " text,"
				+ show_feedback_box + " integer," + survey_link + " text," + is_moderator
				+ " integer);";
	}
}
