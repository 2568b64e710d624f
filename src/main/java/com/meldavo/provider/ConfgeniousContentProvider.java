package com.meldavo.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.meldavo.ConfgeniousPreferences;
import com.meldavo.database.Booth;
import com.meldavo.database.Company;
import com.meldavo.database.ContactDetail;
import com.meldavo.database.Document;
import com.meldavo.database.Event;
import com.meldavo.database.Location;
import com.meldavo.database.MapAnnotation;
import com.meldavo.database.MoreTab;
import com.meldavo.database.Partners;
import com.meldavo.database.Person;
import com.meldavo.database.Product;
import com.meldavo.database.Session;
import com.meldavo.database.SocialNetwork;
import com.meldavo.database.Speaker;
import com.meldavo.database.Track;
import com.meldavo.database.Version;

/**
 * One SQLite database holding every table; the first path segment of a uri names the table.
 */
public class ConfgeniousContentProvider extends ContentProvider {

	public static final String DATABASE_NAME = "confgenious.db";

	/**
	 * Each table needs an entry here and in CREATE_TABLE_QUERIES. This list is the set notified
	 * when a parse commits.
	 */
	public static final String[] TABLE_NAMES = { Event.EventsMetaData.TABLE_NAME,
			Session.SessionMetaData.TABLE_NAME, Speaker.SpeakerMetaData.TABLE_NAME,
			Booth.BoothMetaData.TABLE_NAME, Company.CompanyMetaData.TABLE_NAME,
			ContactDetail.ContactDetailMetaData.TABLE_NAME, Document.DocumentMetaData.TABLE_NAME,
			Person.PersonMetaData.TABLE_NAME, Location.LocationMetaData.TABLE_NAME,
			MapAnnotation.MapAnnotationMetaData.TABLE_NAME, Partners.PartnersMetaData.TABLE_NAME,
			Product.ProductsMetaData.TABLE_NAME, MoreTab.MoreTabMetaData.TABLE_NAME,
			Track.TrackMetaData.TABLE_NAME, SocialNetwork.SocialNetworkMetaData.TABLE_NAME,
			Version.VersionMetaData.TABLE_NAME };

	private static final String[] CREATE_TABLE_QUERIES = { Event.EventsMetaData.CREATE_TABLE_QUERY,
			Session.SessionMetaData.CREATE_TABLE_QUERY, Speaker.SpeakerMetaData.CREATE_TABLE_QUERY,
			Booth.BoothMetaData.CREATE_TABLE_QUERY, Company.CompanyMetaData.CREATE_TABLE_QUERY,
			ContactDetail.ContactDetailMetaData.CREATE_TABLE_QUERY, Document.DocumentMetaData.CREATE_TABLE_QUERY,
			Person.PersonMetaData.CREATE_TABLE_QUERY, Location.LocationMetaData.CREATE_TABLE_QUERY,
			MapAnnotation.MapAnnotationMetaData.CREATE_TABLE_QUERY, Partners.PartnersMetaData.CREATE_TABLE_QUERY,
			Product.ProductsMetaData.CREATE_TABLE_QUERY, MoreTab.MoreTabMetaData.CREATE_TABLE_QUERY,
			Track.TrackMetaData.CREATE_TABLE_QUERY, SocialNetwork.SocialNetworkMetaData.CREATE_TABLE_QUERY,
			Version.VersionMetaData.CREATE_TABLE_QUERY };

	private DatabaseHelper helper;

	/**
	 * Set on a thread between two bulkInsert(uri, null) calls, the bracket of a parse. Its
	 * transaction begins with the first write, so a bracket closed by a failure handler before
	 * any parsing (UpdateService) leaves no transaction open on a finished thread.
	 */
	private final ThreadLocal<Boolean> parsing = new ThreadLocal<Boolean>();

	static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			for (String query : CREATE_TABLE_QUERIES) {
				db.execSQL(query);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		// Providers start before Application.onCreate, and every CONTENT_URI reads this singleton.
		ConfgeniousPreferences.getInstance(getContext());
		helper = new DatabaseHelper(getContext());
		return true;
	}

	private synchronized SQLiteDatabase getDatabase() {
		// LoadDataService deletes the database file before loading new data; the helper then
		// opens a new file instead of writing on into the deleted one. Synchronized, so a thread
		// that has not seen the file yet does not close the database another has just opened.
		if (!getContext().getDatabasePath(DATABASE_NAME).exists()) {
			helper.close();
		}
		return helper.getWritableDatabase();
	}

	private SQLiteDatabase getWritingDatabase() {
		SQLiteDatabase db = getDatabase();
		// Opens a transaction only inside a parse bracket on this thread, so all writes of one
		// parse share a single transaction.
		if (parsing.get() != null && !db.inTransaction()) {
			db.beginTransaction();
		}
		return db;
	}

	private String getTable(Uri uri) {
		// The table is the first path segment, so a uri ending in /people/5 names "people". A uri
		// with no path throws IndexOutOfBoundsException.
		return uri.getPathSegments().get(0);
	}

	private void notifyChange(Uri uri) {
		// Within a parse the lists are told once, when it commits.
		if (parsing.get() == null) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// db.query puts the selection after WHERE as it is, so one ending in "group by ..." works.
		Cursor c = getDatabase().query(getTable(uri), projection, selection, selectionArgs, null, null, sortOrder);
		// Lets the notifyChange calls below refresh cursors on this uri.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd.meldavo." + getTable(uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = getWritingDatabase().insert(getTable(uri), null, values);
		notifyChange(uri);
		// SQLiteDatabase.insert returns -1 on failure, for example a duplicate primary key, and
		// that is reported as null.
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	/**
	 * With values, inserts each row. With null values it brackets a parse (EventsDataXmlParser's
	 * startDocument and endDocument, UpdateService after a failed sync): the first call on a
	 * thread opens the bracket, the next commits what was written in it and notifies every table.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		if (values != null) {
			// The default bulkInsert calls insert once per row, so rows written inside a parse
			// join its transaction.
			return super.bulkInsert(uri, values);
		}
		// Each null call toggles the bracket, so an unmatched call leaves it open on this thread.
		if (parsing.get() == null) {
			parsing.set(true);
		} else {
			// Cleared before notifying, because notifyChange stays silent while the bracket is
			// set.
			parsing.remove();
			SQLiteDatabase db = getDatabase();
			// If nothing was written in the bracket, no transaction was ever begun.
			if (db.inTransaction()) {
				db.setTransactionSuccessful();
				db.endTransaction();
			}
			for (String table : TABLE_NAMES) {
				notifyChange(Uri.withAppendedPath(ConfgeniousPreferences.getInstance(null).CONTENT_URI, table));
			}
		}
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = getWritingDatabase().delete(getTable(uri), selection, selectionArgs);
		notifyChange(uri);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = getWritingDatabase().update(getTable(uri), values, selection, selectionArgs);
		notifyChange(uri);
		return count;
	}
}
