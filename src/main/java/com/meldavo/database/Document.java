/*
 * Represents one document row and moves it between three forms: a parser feeds values by tag name
 * through addValue, a cursor from the documents content provider fills an instance by column
 * position through setValues, and getContentValues turns it back into columns for insert and
 * update, all matched on uuid. Static helpers read from DocumentMetaData.CONTENT_URI either every
 * row, one row by uuid, or only the uuids. The my_plan flag is mirrored onto an attached CheckBox,
 * and each change is logged. getLocalFile maps the file path into the app's document storage and,
 * when that copy is missing or empty, restores it from the bundled assets.
 */
package com.meldavo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;

import com.meldavo.ConfGeniusUrls;
import com.meldavo.ConfgeniousPreferences;
import com.meldavo.service.HttpsNetworkManager;
import com.meldavo.utils.MEGEventsLog;
import com.meldavo.xml.ConAngelXmlTags;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Vector;

public class Document extends CommonHolder implements ConAngelXmlTags.DocumentXmlTags {

	/**
	 * Sorts by title without regard to case, since SQLite upper() turns "apple" and "Banana" into
	 * "APPLE" and "BANANA" before comparing.
	 */
	public static final String SORT_ORDER = "upper(title) ASC";

	public static String TYPE_IMAGE = "image";
	public static String TYPE_AUDIO = "audio";
	public static String TYPE_OTHER = "other";
	public static String TYPE_PDF = "pdf";
	public static String TYPE_VIDEO = "video";

	public static String DISPLAY_FILTER = "DisplayFilter";

	private String temp;
	private String uuid = "";
	private String title = "";
	private String file = "";
	private String fileSize = "";
	private String thumbnail = "";
	private String description = "";
	private String fileType = "";
	/**
	 * Starts empty rather than null, so addValue and addAuthors can append without a check.
	 */
	private Vector<String> authors = new Vector<String>();
	private String eventUuid;
	private boolean myPlan = false;
	private int id;
	private boolean recommended;
	private boolean displayInOverview;

	/**
	 * Filled only by setValues, from cursor column index 10.
	 */
	private boolean overviewDocument;

	/**
	 * @return the temp
	 */
	public String getTemp() {
		return temp;
	}

	/**
	 * @param temp
	 *            the temp to set
	 */
	public void setTemp(String temp) {
		this.temp = temp;
	}

	/**
	 * Tag names not listed here are ignored. "authors" appends instead of replacing, so three
	 * author tags give three entries. "my_plan" is true only when the value's text is exactly
	 * "true", so "TRUE" or "1" give false. Every other value is cast to String.
	 */
	public void addValue(String name, Object value, Context context) {

		if (name.equals("document"))
			temp = (String) value;
		else if (name.equals("uuid"))
			uuid = (String) value;
		else if (name.equals("title"))
			title = (String) value;
		else if (name.equals("file"))
			file = (String) value;
		else if (name.equals("file_size"))
			fileSize = (String) value;
		else if (name.equals("thumbnail"))
			thumbnail = (String) value;
		else if (name.equals("authors"))
			authors.addElement((String) value);
		else if (name.equals("filetype"))
			fileType = (String) value;
		else if (name.equals("my_plan"))
			myPlan = value.toString().equals("true");

	}

	/**
	 * Reads by position, not by column name, so the cursor's columns must come in this order: _id,
	 * uuid, title, file, file_size, thumbnail, description, filetype, authors, my_plan, and then
	 * the column read into overviewDocument. In CREATE_TABLE_QUERY the eleventh column is
	 * DisplayFilter.
	 */
	public void setValues(Cursor cursor) {
		int i = -1;
		id = cursor.getInt(++i);
		uuid = cursor.getString(++i);
		title = cursor.getString(++i);
		file = cursor.getString(++i);
		fileSize = cursor.getString(++i);
		thumbnail = cursor.getString(++i);
		description = cursor.getString(++i);
		fileType = cursor.getString(++i);
		authors = getVector(cursor.getString(++i));
		// my_plan is stored as 1 or 0 by getContentValues, so only 1 reads back as true.
		myPlan = cursor.getInt(++i) == 1 ? true : false;
		overviewDocument = cursor.getInt((++i)) == 1 ? true : false;

	}

	public int getId() {
		return id;
	}

	/**
	 * @return the uuid
	 */
	public String getUuid() {
		return uuid;
	}

	/**
	 * @param uuid
	 *            the uuid to set
	 */
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title
	 *            the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the file
	 */
	public String getFile() {
		return file;
	}

	/**
	 * @param file
	 *            the file to set
	 */
	public void setFile(String file) {
		this.file = file;
	}

	/**
	 * @return the fileSize
	 */
	public String getFileSize() {
		return fileSize;
	}

	/**
	 * @param fileSize
	 *            the fileSize to set
	 */
	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	/**
	 * @return the thumbnail
	 */
	public String getThumbnail() {
		return thumbnail;
	}

	/**
	 * @param thumbnail
	 *            the thumbnail to set
	 */
	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the fileType
	 */
	public String getFileType() {
		return fileType;
	}

	/**
	 * @param fileType
	 *            the fileType to set
	 */
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	/**
	 * @return the authors
	 */
	public Vector<String> getAuthors() {
		return authors;
	}

	/**
	 * @param authors
	 *            the author to add
	 */
	public void addAuthors(String authors) {
		this.authors.addElement(authors);
	}

	/**
	 * @return the myPlan
	 */
	public boolean isMyPlan() {
		return myPlan;
	}

	public boolean isOverviewDocument() {
		return overviewDocument;
	}

	/**
	 * Kept so that later setMyPlan calls can update the checkbox that shows this document.
	 */
	private CheckBox starIndicator;

	/**
	 * Sets the checkbox from the current myPlan value as it is attached, so a reused row view
	 * shows this document's state.
	 */
	public void setStarIndicator(CheckBox starIndicator) {

		this.starIndicator = starIndicator;
		this.starIndicator.setChecked(isMyPlan());
	}

	public void setMyPlan(boolean myPlan) {

		this.myPlan = myPlan;

		if (starIndicator != null)
			starIndicator.setChecked(myPlan);

		// The log call takes its Context from starIndicator, so setStarIndicator must be called
		// before this method.
		if (isMyPlan()) {

			MEGEventsLog.logEvent(starIndicator.getContext(),
					"Document Added to MyPlan: " + getTitle());
		} else {
			MEGEventsLog.logEvent(starIndicator.getContext(),
					"Document Removed from MyPlan: " + getTitle());

		}

	}

	/**
	 * Keys match the table's column names. _id, DisplayFilter and recommended are not written, so
	 * insert leaves them to the database.
	 */
	public ContentValues getContentValues() {

		ContentValues contentValues = new ContentValues();
		contentValues.put("uuid", getUuid());
		contentValues.put("title", getTitle());
		contentValues.put("file", getFile());
		contentValues.put("file_size", getFileSize());
		contentValues.put("thumbnail", getThumbnail());
		contentValues.put("description", getDescription());
		contentValues.put("filetype", getFileType());
		contentValues.put("authors",
				convertVectorToString(getAuthors()));
		contentValues.put("my_plan", isMyPlan() ? 1 : 0);
		return contentValues;
	}

	/**
	 * A null projection, selection and sort order return every row with all columns, in whatever
	 * order the provider gives; each row is read through setValues.
	 */
	public static Vector<Document> getDocuments(Context context) {

		Vector<Document> vector = new Vector<Document>();

		Uri uri = DocumentMetaData.CONTENT_URI;

		Cursor cursor = context.getContentResolver().query(uri, null, null,
				null, null);

		while (cursor.moveToNext()) {
			Document document = new Document();
			document.setValues(cursor);
			vector.add(document);
		}
		cursor.close();

		return vector;
	}

	/**
	 * Builds one comma-joined string and splits it. String.split drops the trailing empty entry,
	 * so "a,b," gives ["a","b"], but an empty table gives a one-element array holding "".
	 */
	public static String[] getAllDocumentsUuidArray(Context context) {

		StringBuilder sb = new StringBuilder();

		Uri uri = DocumentMetaData.CONTENT_URI;

		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { "uuid" }, null, null, null);

		while (cursor.moveToNext())
			sb.append(cursor.getString(0)).append(",");
		cursor.close();
		return sb.toString().split(",");
	}

	/**
	 * Removes every row whose uuid equals this document's uuid.
	 */
	public void delete(Context context) {

		context.getContentResolver()
				.delete(DocumentMetaData.CONTENT_URI,
						"uuid=?", new String[] { uuid });

	}

	public void insert(Context context) {
		context.getContentResolver().insert(DocumentMetaData.CONTENT_URI,
				getContentValues());
	}

	public void update(Context context) {

		ContentValues cv = getContentValues();
		// Dropping my_plan means an update keeps the stored my_plan value; only insert writes it.
		cv.remove("my_plan");
		context.getContentResolver()
				.update(DocumentMetaData.CONTENT_URI, cv,
						"uuid=?", new String[] { uuid });
	}

	public File getLocalFile(Context context) {
		String localName = file;
		// Every "?" is removed and the extension taken from the URL is appended. For example
		// "/docs/a.pdf?x=1" becomes "/docs/a.pdfx=1.pdf".
		if (file.contains("?"))
			localName = file.replace("?", "") + "."
					+ MimeTypeMap.getFileExtensionFromUrl(file);
		File localFile = new File(ConfGeniusUrls.DOCUMENTS_STORAGE_URL
				+ context.getPackageName() + "/" + localName);

		File parentFile = localFile.getParentFile();

		// Missing or empty files are restored from the bundled assets
		if (!localFile.exists() || localFile.length() <= 0) {

			// Clears any zero-length file first, so createNewFile below can create it again.
			localFile.delete();
			try {
				// substring(1) drops the first character, so a path like "/docs/a.pdf" opens the
				// asset "docs/a.pdf".
				InputStream inputStream = context.getAssets().open(
						localName.substring(1));
				if (inputStream != null) {

					// Creates missing parent directories first, since createNewFile fails if the
					// directory does not exist.
					parentFile.mkdirs();

					localFile.createNewFile();

					HttpsNetworkManager.copyInputStreamToFile(inputStream,
							localFile);
				}
			} catch (IOException e) {
				// A missing asset throws here and is only printed, so the returned File can still
				// be absent or empty; callers should check it.
				e.printStackTrace();
			}

		}

		return localFile;
	}

	/**
	 * Returns null when no row has this uuid; otherwise the first row, and uuid is the table's
	 * primary key.
	 */
	public static Document getDocumentForUuid(Context context, String uuid) {
		
		Cursor cursor = context.getContentResolver().query(
				DocumentMetaData.CONTENT_URI, null,
				"uuid=?", new String[] { uuid }, null);

		Document document = null;
		if (cursor.moveToFirst()) {
			document = new Document();
			document.setValues(cursor);
		}
		
		cursor.close();
		
		return document;
		
	}
	
	public static final class DocumentMetaData implements BaseColumns {
		/**
		 * Cannot be instantiated
		 */
		private DocumentMetaData() {
		}

		/**
		 * The table name
		 */
		public static final String TABLE_NAME = "documents";

		/**
		 * The database table code
		 */
		public static final int TABLE_CODE = 3;

		/**
		 * The content:// style URI for this table
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(
				ConfgeniousPreferences.getInstance(null).CONTENT_URI,
				TABLE_NAME);

		/**
		 * The MIME type of this table
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.example."
				+ TABLE_NAME;

		/**
		 * Lists nine of the table's columns; my_plan, DisplayFilter and recommended are not
		 * included.
		 */
		public static final String[] colunmArray = new String[] { _ID, "uuid",
				"title", "file", "file_size", "thumbnail", "description", "filetype",
				"authors" };

		/**
		 * Maps each name in colunmArray to itself. CREATE_TABLE_QUERY makes uuid the primary key
		 * while _id is a plain integer, so two rows cannot share a uuid.
		 */
		public static final HashMap<String, String> contactDetailsProjectionMap;

		static {
			contactDetailsProjectionMap = new HashMap<String, String>();
			for (String columName : colunmArray) {
				contactDetailsProjectionMap.put(columName, columName);
			}
		}

		/**
		 * Query used to create Document table.
		 */
		public static final String CREATE_TABLE_QUERY = "create table "
				+ TABLE_NAME + " (" + _ID + " integer,uuid"
				+ " text primary key,title text,file text,"
				+ "file_size text,thumbnail text,description"
				+ " text,filetype text,authors text,my_plan"
				+ " integer," + DISPLAY_FILTER
				+ " integer,"
				+ "recommended integer);";

	}

}
