/*
 * Holds one company record and moves it between three forms: values parsed by name through
 * addValue, a row of the company content provider read by position in setValues, and ContentValues
 * written by insert and update. The company's contact detail is kept in a separate table and
 * linked to it by the same uuid. For that reason insert, update and delete each work on that table
 * before the company row, and setValues loads it with a second query. Static helpers query the
 * provider by one uuid, by a list of uuids, or by the space-separated uuid list of the
 * application's selected event.
 */
package com.meldavo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.meldavo.ConfGeniusApplication;
import com.meldavo.ConfgeniousPreferences;
import com.meldavo.xml.ConAngelXmlTags;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

/**
 * Data class for keeping data for Company
 */
public class Company extends CommonHolder implements ConAngelXmlTags.CompanyXmlTags {
	// Unique identifier of a Company.
	private String uuid = "";
	// Full name of a Company.
	private String fullName = "";
	// Image for a Company.
	private String image = "";
	// Size of the image.
	private String imageSize = "";
	// Description of a Company.
	private String description = "";
	
	/**
	 * Set only through setIcon; it is not part of the table row or of getContentValues, so it is
	 * lost when a company is reloaded from the provider.
	 */
	private int icon;
	// ContactDetail of a Company.
	private ContactDetail contactDetails = new ContactDetail();
	// Documents related to a Company.
	private String documents = "";

	/**
	 * Kept in memory only, like icon; no database method reads or writes it.
	 */
	private boolean showNotesButton;

	// ID of the Company. Corresponds to the _id for the SQLite table.
	private int id;
	
	// If this is set, we'll be showing speaker feedback box against this Company.
	private boolean showFeedbackBox;
	
	/**
	 * Holds the value of a "company" parameter from addValue; only getTemp reads it.
	 */
	private String temp;
	
	public String getTemp() {
		return temp;
	}

	/**
	 * Stores one parsed value by parameter name and ignores unknown names; only "uuid" is matched
	 * ignoring case. The uuid must arrive before "full_name" and "contact_detail", because both
	 * use the current uuid: the name is passed with it to Speaker.setTitle, and the contact detail
	 * is stamped with it.
	 */
	public void addValue(String paramName, Object paramValue, Context context) {
		if (paramName.equals("company")) {
			temp=(String)paramValue;
		} else if (paramName.equalsIgnoreCase("uuid")) {
			uuid = (String) paramValue;
		} else if (paramName.equals("full_name")) {
			fullName = (String) paramValue;
			Speaker.setTitle(context, uuid, fullName);
		} else if (paramName.equals("image") || paramName.equals("icon")) {
			image = (String) paramValue;
		} else if (paramName.equals("image_size")) {
			imageSize = (String) paramValue;
		} else if (paramName.equals("contact_detail")) {
			contactDetails = (ContactDetail) paramValue;
			contactDetails.setUuid(uuid);
		} else if (paramName.equals("description")) {
			description = (String) paramValue;
		} else if (paramName.equals("documents")) {
			documents = (String) paramValue;
		} else if (paramName.equals("show_feedback_box")) {
			// Only the exact string "true" sets the flag; "TRUE" or "1" leave it false.
			showFeedbackBox = paramValue.equals("true");
		}
	}

	// This function sets the Company object
	// with values from the column of SQLite result
	public void setValues(Context context, Cursor cur) {
		// Columns are read by position, so their order must match the company table in
		// CREATE_TABLE_QUERY: _id, uuid, full_name, image, image_size, description, documents,
		// show_feedback_box, which leaves index at 7 for the flag. contactDetails becomes null
		// when the contact detail table has no row for this uuid.
		int index = -1;
		id = cur.getInt(++index);
		uuid = cur.getString(++index);
		fullName = cur.getString(++index);
		image = cur.getString(++index);
		imageSize = cur.getString(++index);
		description = cur.getString(++index);
		documents = cur.getString(++index);

		// Get contact detail.
		contactDetails = ContactDetail.getContactDetails(context, uuid);

		// Stored as an integer, so only 1 reads as true, matching the 1 or 0 written by
		// getContentValues.
		showFeedbackBox = (cur.getInt(++index) == 1);
	}

	public int getId() {
		return id;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getImageSize() {
		return imageSize;
	}

	public void setImageSize(String imageSize) {
		this.imageSize = imageSize;
	}

	public void setShowNotesButtonDisabled(boolean setNotesButtonDisable) {
		this.showNotesButton = setNotesButtonDisable;
	}

	public boolean isShowNotesButtonDiabled() {
		return this.showNotesButton;
	}

	public String getDescription() {
		// Returns a new String holding the same characters as description.
		StringBuilder s = new StringBuilder(description);
		return s.toString();
	}
	
	// Writes the description to a cache file and returns its file URL.
	public String getDescriptionUrl(Context context){
		
		// The file is named by the uuid in the app cache directory, so each call overwrites the
		// earlier file for the same company.
		File cacheFile = new File(context.getCacheDir(), this.getUuid());
		try {
			FileWriter fw = new FileWriter(cacheFile);
			fw.write(this.description);
			fw.flush();
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The URL is returned even when writing failed, in which case the file may be missing or
		// hold older text.
		return "file://" + cacheFile.getAbsolutePath();
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ContactDetail getContactDetails() {
		return contactDetails;
	}

	public void setContactDetails(ContactDetail contactDetails) {
		this.contactDetails = contactDetails;
	}

	public String getDocuments() {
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
	
	public void setIcon(int icon){
		this.icon=icon;
	}
	public int getIcon(){
		return this.icon;
	}

	public ContentValues getContentValues() {
		ContentValues initialValues = new ContentValues();
		// Keys are the column names from CompanyMetaData; _id is not included, and
		// show_feedback_box is stored as 1 or 0.
		initialValues.put(CompanyMetaData.uuid, getUuid());
		initialValues.put(CompanyMetaData.full_name, getFullName());
		initialValues.put(CompanyMetaData.image, getImage());
		initialValues.put(CompanyMetaData.image_size, getImageSize());
		initialValues.put(CompanyMetaData.description, getDescription());
		initialValues.put(CompanyMetaData.documents, getDocuments());
		initialValues.put(CompanyMetaData.show_feedback_box, isShowFeedbackBox() ? 1
				: 0);
		return initialValues;
	}

	/**
	 * This method queries database to find a specific Company by UUID.
	 * 
	 * @param context
	 * @param companyUuid
	 * @return Company object. Return null if no such Company found.
	 */
	public static Company getCompanyForUuid(Context context, String companyUuid) {
		// Where clause for SQLite.
		String where = CompanyMetaData.uuid + "=?";

		// Stays null when no row matches; since uuid is the table's primary key, at most one row
		// can match.
		Company company = null;
		
		// Get cursor for the Company table.
		Cursor cur = context.getContentResolver().query(
				CompanyMetaData.CONTENT_URI, null, where,
				new String[] { companyUuid }, null);
		if (cur.moveToFirst()) {
			company = new Company();
			company.setValues(context, cur);
		}
		// The cursor is closed here, so the caller receives only the built Company.
		cur.close();
		return company;
	}

	/**
	 * Loads every company whose uuid is in companyVector with one query. For the uuids "a" and "b"
	 * the loop builds "uuid=? or uuid=?" with arguments {"a", "b"}. Rows come back in the
	 * provider's order, not the vector's, and uuids with no row are simply absent.
	 */
	public static Vector<Company> getCompanyVector(Context context,
			Vector<String> companyVector) {
		StringBuffer whereBuffer = new StringBuffer();
		int i = 0;
		// Builds "uuid=? or uuid=? ..." with one bound argument per uuid. An empty vector gives no
		// company.
		String[] whereArgs = new String[companyVector.size()];
		for (String uuid : companyVector) {
			whereBuffer.append(CompanyMetaData.uuid).append("=?");
			whereArgs[i] = uuid;
			if (i < companyVector.size() - 1) {
				whereBuffer.append(" or ");
			}
			++i;
		}

		Vector<Company> companiesVectors = new Vector<Company>();
		// Checked after the loop, which does nothing for an empty vector, so no query is sent with
		// an empty where clause.
		if (companyVector.isEmpty()) {
			return companiesVectors;
		}

		// Get cursor for the Company table.
		Cursor cur = context.getContentResolver().query(
				CompanyMetaData.CONTENT_URI, null, whereBuffer.toString(),
				whereArgs, null);
		// Iterate through all the row.
		while (cur.moveToNext()) {
			Company company = new Company();
			company.setValues(context, cur);
			companiesVectors.add(company);
		}
		cur.close();
		return companiesVectors;
	}

	/**
	 * Returns an open cursor over the selected event's companies, sorted by full name ignoring
	 * case through upper(); the caller must close it. For a companies string "a  b", splitting on
	 * single spaces gives "a", "" and "b". The empty token is skipped, giving "uuid=? or uuid=? "
	 * with arguments {"a", "b"}.
	 */
	public static Cursor getCompanies(Context context) {
		ConfGeniusApplication confGeniusApplication = (ConfGeniusApplication) context
				.getApplicationContext();
		
		StringBuilder sbClause = new StringBuilder();
		Vector<String> clauseArgs = new Vector<String>();
		// With no non-empty token the builder stays empty, so the replace below throws and the
		// catch turns the clause into "0".
		try {
			String uuids[] = confGeniusApplication.getSelectedEvent()
					.getCompanies().split(" ");

			for (String uuid : uuids) {
				if (uuid.length() > 0) {
					sbClause.append("uuid").append("=").append("?")
							.append(" or ");
					clauseArgs.add(uuid);
				}
			}
			// Drop the trailing "or ".
			sbClause.replace(sbClause.length() - 3, sbClause.length(), "");
		} catch (Exception e) {
			// No selected event, or no company uuid in it: the clause matches no company.
			sbClause.append("0");
		}
		// clauseArgs holds one entry per "?" in the clause, and none when the clause is "0".
		Cursor cur = context.getContentResolver().query(
				CompanyMetaData.CONTENT_URI, null, sbClause.toString(),
				clauseArgs.toArray(new String[clauseArgs.size()]),
				"upper("+CompanyMetaData.full_name + ") ASC ");
		
		return cur;
	}

	public void delete(Context context) {
		// The contact detail rows for this uuid are removed first, then the company row; both
		// deletes match by uuid, not by id.
		ContactDetail.delete(context, uuid);
		context.getContentResolver().delete(CompanyMetaData.CONTENT_URI,
				CompanyMetaData.uuid + "=?", new String[] { uuid });
	}

	public void insert(Context context) {
		// The contact detail is stamped with the company uuid before its own insert, so
		// getContactDetails can find it again by that uuid.
		contactDetails.setUuid(uuid);
		contactDetails.insert(context);
		context.getContentResolver().insert(
				CompanyMetaData.CONTENT_URI, getContentValues());
	}

	public void update(Context context) {
		// As in insert, the uuid is stamped on the contact detail first; both rows are then
		// matched by uuid.
		contactDetails.setUuid(uuid);
		contactDetails.update(context);
		ContentValues values = getContentValues();
		values.remove("my_plan");
		context.getContentResolver().update(
				CompanyMetaData.CONTENT_URI, values,
				CompanyMetaData.uuid + "=?", new String[] { uuid });
	}

	/**
	 * Table name, content URI and column names of the company table, shared by the queries above
	 * and by table creation.
	 */
	public static final class CompanyMetaData implements BaseColumns {
		private CompanyMetaData() {
		}

		public static final int TABLE_CODE = 1;
		public static final String TABLE_NAME = "company";

		/**
		 * Built once when the class loads, from the CONTENT_URI of the preferences instance.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(
				ConfgeniousPreferences.getInstance(null).CONTENT_URI,
				TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.sampledev.company";

		public static final String uuid = "uuid";

		public static final String full_name = "full_name";

		public static final String image = "image";

		public static final String image_size = "image_size";

		public static final String description = "description";

		public static final String documents = "documents";

		public static final String show_feedback_box = "show_feedback_box";

		/**
		 * uuid is the primary key here while _id is a plain integer column; the column order fixes
		 * the positions that setValues reads.
		 */
		public static final String CREATE_TABLE_QUERY = "create table "
				+ TABLE_NAME + " (" + _ID + " integer," + uuid
				+ " text primary key," + full_name + " text," + image
				+ " text," + image_size + " text," + description + " text,"
				+ documents + " text," + show_feedback_box + " integer);";

		/**
		 * Lists the columns in table order; the static block maps each name to itself in
		 * companyProjectionMap.
		 */
		public static final String[] colunmArray = { _ID, uuid, full_name,
				image, image_size, description, documents, show_feedback_box };

		public static final HashMap<String, String> companyProjectionMap = new HashMap<String, String>();

		static {
			int length = colunmArray.length;
			for (int i = 0; i < length; ++i) {
				companyProjectionMap.put(colunmArray[i], colunmArray[i]);
			}
		}
	}
}
