/*
 * Rebuilds the app's event database on a background thread each time the service is created, and
 * keeps which sessions, booths and documents the user had put in their plan. The thread first
 * saves the uuids of marked rows to shared preferences. It then replaces the database file with a
 * copy bundled in the assets; if that fails, it deletes the older per-table files and parses event
 * XML from a bundled resource, a file on external storage, or the server after a login request. It
 * can then unpack or download documents and images, record the load flags and select the first
 * event. restoreDb runs last on the same thread, reapplying the saved marks through the content
 * provider.
 */
package com.meldavo.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Xml;

import com.meldavo.ConfGeniusApplication;
import com.meldavo.ConfGeniusUrls;
import com.meldavo.ConfgeniousPreferences;
import com.meldavo.activity.LoadingActivity;
import com.meldavo.database.Booth;
import com.meldavo.database.Company;
import com.meldavo.database.Document;
import com.meldavo.database.Event;
import com.meldavo.database.Location;
import com.meldavo.database.MoreTab;
import com.meldavo.database.Person;
import com.meldavo.database.Product;
import com.meldavo.database.Session;
import com.meldavo.provider.ConfgeniousContentProvider;
import com.meldavo.xml.EventsDataXmlParser;
import com.meldavo.xml.LoginContentHandler;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.FileEntity;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Service which loads the event data when the app starts and loads images if need be.
 * Service stops itself when loading is completed.
 *
 */
public class LoadDataService extends Service {

	/**
	 * Package name used to build the private databases directory path in every file operation
	 * below; it is read from the preferences singleton when the service object is constructed.
	 */
	public String PACKAGE = ConfgeniousPreferences.getInstance(this).PKG;

	@Override
	public IBinder onBind(Intent intent) {
		// Started only, never bound, so no binder is offered.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// All loading happens on its own thread, so onCreate returns at once; the work runs once
		// per service instance.
		startParsing();
	}

	/**
	 * Method to perform saving plan for tables specified by tableName
	 * 
	 * @param db
	 * @param tableName
	 * @param myplanColumnName - name of "myplan"  column for table
	 */
	private void backupMyPlan(SQLiteDatabase db, String tableName,String myplanColumnName ) {
		// Collects the uuid of every row whose plan column equals 1 and stores them under the key
		// tableName + "MyPlan", for example "sessionsMyPlan", which is the name restoreDb reads
		// back.
		Cursor cursor = db.query(tableName, new String[] {"_id", "uuid" }, myplanColumnName+"=1", null, null, null, null);
		StringBuilder sb = new StringBuilder();
		while (cursor.moveToNext()) {
			// Each uuid is wrapped in single quotes so the stored string can be placed directly
			// inside the SQL "in (...)" clause built by restoreDb.
			sb.append("'").append(cursor.getString(1)).append("'").append(",");
		}
		cursor.close();
		// remove an extra comma
		if (sb.length() > 0) {
			// For uuids a and b the builder holds 'a','b', with a trailing comma; dropping the
			// last character leaves 'a','b'. When no rows are marked, nothing is written.
			sb.deleteCharAt(sb.length() - 1);
			//save to preferences
			
			SharedPreferences prefs = ConfgeniousPreferences.getSharedPreferences(this);
			Editor edit = prefs.edit();
			edit.putString(tableName+"MyPlan",sb.toString());
			edit.commit();
			
		}
	
	}
	
	/**
	 *For older version of application, where each table is stored as a database file with the correspondent table name
	 * @param tableName
	 */
	private void backupMyPlanWithTableAsDB(String tableName)
	{
		// In this layout each table is its own database file named after the table, and the plan
		// column is "myPlan" rather than "my_plan".
		File file = new File("/data/data/"+PACKAGE+"/databases/"+tableName);
		if(file.exists())
		{
			// Opened through the version-1 helper, whose callbacks only set the version and size
			// limit and never touch the tables.
			DatabaseHelper helper = new DatabaseHelper(this, tableName);
			SQLiteDatabase db = helper.getReadableDatabase();
			backupMyPlan(db, tableName,"myPlan");
			db.close();
			helper.close();
		}
	}
	
	/**
	 * Backup My plan information 
	 */
	private void backupMyPlan() {
		
		//check the combined database first
		File file = new File("/data/data/"+PACKAGE+"/databases/" + ConfgeniousContentProvider.DATABASE_NAME);
		// The combined database is checked first; the per-table files are only read when the
		// combined file is absent.
		if(file.exists())
		{
			DatabaseHelper helper = new DatabaseHelper(this, ConfgeniousContentProvider.DATABASE_NAME);
			SQLiteDatabase db = helper.getReadableDatabase();
		
			backupMyPlan(db,"sessions", "my_plan");
			backupMyPlan(db,"booths", "my_plan");
			backupMyPlan(db,"documents", "my_plan");
			db.close();
			helper.close();
		}else{
			//check following databases
			backupMyPlanWithTableAsDB("sessions");
			backupMyPlanWithTableAsDB("booths");
			backupMyPlanWithTableAsDB("documents");
		}//end old format check
		
		
	}

	private void startParsing() {
		Thread th = new Thread() {
			public void run() {

				try {

					System.out.println("Begining Parsing");

					try {
						//backup plan
						try {
							// Must run before the database file is deleted below, or the marks
							// would be lost. Its failures are only printed, so a broken old
							// database does not stop the reload.
							backupMyPlan();
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						//drop table to recreate it with new data
						
						String tableName = ConfgeniousContentProvider.DATABASE_NAME;
						File file = new File("/data/data/"+PACKAGE+"/databases/" + tableName);
						if (file.exists()) {
							// The old file is removed so the copied asset fully replaces it rather
							// than being merged.
							file.delete();
						}
						File files = new File("/data/data/"+PACKAGE+"/databases/");
						if (!files.exists()) {
							files.mkdirs();
						}
						// copy the prebuilt database bundled in the assets
						Log.d("LoadDataService Copying Table", tableName);
						// Copies the asset named after the database with a ".mp3" suffix into the
						// databases folder. If the asset cannot be opened or copied, control moves
						// to the XML fallback in the catch below.
						FileUtils.copyInputStreamToFile(getAssets().open(tableName + ".mp3"),
								new File("/data/data/"+PACKAGE+"/databases/" 
										+ tableName));
						
						
						
					} catch (Exception e) {
						// Fallback path: the data is rebuilt by parsing XML instead of copying a
						// prebuilt file.
						e.printStackTrace();
						
						
						//drop table to recreate it with new data
						for(String tableName : ConfgeniousContentProvider.TABLE_NAMES){
							try {
								File file = new File("/data/data/"+PACKAGE+"/databases/" + tableName);
								if (file.exists()) {
									file.delete();
								}
							} catch (Exception ee) {
								ee.printStackTrace();
							}
						}//end delete old tables
						
						// try to load a local dat file
						try {
							// First XML source is the classpath resource /data.xml, read by
							// EventsDataXmlParser with this service as its context.
							Xml.parse(
									new InputStreamReader(getClass().getResourceAsStream("/data.xml")),
									new EventsDataXmlParser(LoadDataService.this));
						} catch (Exception ee) {
							ee.printStackTrace();
							// Second source is the first file listed in /sdcard/data. A missing
							// folder makes listFiles return null and an empty one has no first
							// element; both throw and are caught, moving on to the server.
							File sd = new File("/sdcard/data");
							try {
								Xml.parse(new FileReader(sd.listFiles()[0]),
										new EventsDataXmlParser(LoadDataService.this));
							} catch (Exception eee) {
								eee.printStackTrace();
								// then try to get data from server
								authenticateServer();
								// The events request carries the same client headers as the login
								// plus the Authorization header. Network errors and the
								// IOException below escape to the outer catch.
								HttpGet httpGet = new HttpGet(ConfGeniusUrls.getInstance(LoadDataService.this).EVENTS);
								addRequiredParams(httpGet);
								addAuthorizationKey(httpGet);
								HttpClient client = HttpsNetworkManager.getDefaultHttpClient();
								HttpResponse respone = client.execute(httpGet);
								// Only 200 and 201 are parsed; any other status is a failed load,
								// so the flags below are not set.
								switch (respone.getStatusLine().getStatusCode()) {
								case HttpStatus.SC_OK:
								case HttpStatus.SC_CREATED:
									Xml.parse(new InputStreamReader(respone.getEntity().getContent()),
											new EventsDataXmlParser(LoadDataService.this));
									break;
								default:
									throw new IOException(respone.getStatusLine().toString());
								}
							}
						}// end load xml for server
						
						// After any fallback load, the whole databases folder is copied to a
						// folder under /sdcard whose name ends in a minute-resolution timestamp.
						File file = new File("/data/data/"+PACKAGE+"/databases/");
						FileUtils.copyDirectory(file, new File("/sdcard/database"
								+ DateFormat.format("yyyyMMdd-kkmm",
										System.currentTimeMillis())));
						
					}//end try to recreate with data from data.xml file

					// Media is only handled when AUTO_LOAD_IMAGES is set. A bundled documents.zip
					// is preferred; document downloads only happen when no zip is bundled and
					// DOWNLOAD_DOCUMENTS is set.
					if (ConfgeniousPreferences.getInstance(LoadDataService.this).AUTO_LOAD_IMAGES) {
						InputStream is = getClass().getResourceAsStream(
								"/documents.zip");
						if (is != null) {
							loadDocuments(is, new File(ConfGeniusUrls.DOCUMENTS_STORAGE_URL + LoadDataService.this.getPackageName()));
						} else if (ConfgeniousPreferences.getInstance(LoadDataService.this).DOWNLOAD_DOCUMENTS) {

							downloadDocumentImages();
						}
						is = getClass().getResourceAsStream("/images.zip");
						if (is != null) {
							// Images follow the same pattern without an extra flag: a bundled
							// images.zip is unpacked into the private "images" folder, otherwise
							// every image source is downloaded.
							loadDocuments(is, getDir("images", Context.MODE_PRIVATE));
						} else {

							downloadResources();
						}
					}
					System.out.println("finished parsing");
					// Reached only when nothing above threw, so dataLoaded and dataVersion record
					// a load that finished.
					SharedPreferences prefs = ConfgeniousPreferences.getSharedPreferences(LoadDataService.this);
					Editor edit = prefs.edit();
					edit.putBoolean("dataLoaded", true);
					edit.putInt("dataVersion", ConfgeniousPreferences.currentVersionCode(LoadDataService.this));
					edit.commit();
					Vector<Event> eventVector = Event.getEventsVector(LoadDataService.this);
					// With no events, nothing is selected and the day check is skipped.
					if (eventVector.size() > 0) {
						ConfGeniusApplication app = (ConfGeniusApplication) getApplication();
						app.setSelectedEvent(eventVector.firstElement());
						
						//set up forced date 
						if (ConfgeniousPreferences.getInstance(LoadDataService.this).ENABLE_FORECED_DATE_FOR_FIRST_LAUNCH) {
							// The forced day is committed before checkSelectedDay runs, so that
							// value is already in the preferences it receives.
							SharedPreferences.Editor dayEdit = prefs.edit();
							dayEdit.putString("selectedDay", ConfgeniousPreferences.getInstance(LoadDataService.this).FORCED_SELECTED_DATE);
							dayEdit.commit();
						}
						LoadingActivity.checkSelectedDay(LoadDataService.this, prefs, app, app.getSelectedEvent(), false);
					}

					// Only the success path stops the service here.
					stopSelf();

				} catch (Exception e) {
					e.printStackTrace();

					// On any failure the databases folder is copied to a timestamped folder as
					// well; errors from that copy are only printed.
					File file = new File("/data/data/"+PACKAGE+"/databases/");
					try {
						FileUtils.copyDirectory(file, new File("/sdcard/database"
								+ DateFormat.format("yyyyMMdd-kkmm",
										System.currentTimeMillis())));
					} catch (IOException e1) {
						e1.printStackTrace();
					}

				}
				// Runs after both the success and failure paths, so the saved plan marks are
				// reapplied to whatever data was loaded.
				restoreDb();
			}

		};
		th.start();
	}

	/**
	 * Restore db and add my_plan items 
	 */
	private void restoreDb() {
		// For each of the three saved lists, sets my_plan to 1 on the rows whose uuid is in the
		// list; 'a','b' becomes the clause uuid in ('a','b'). Each key is then removed so the
		// marks are not applied again on the next run. All removals are committed together at the
		// end.
		SharedPreferences prefs = ConfgeniousPreferences.getSharedPreferences(this);
		String sessionsMyPlan = prefs.getString("sessionsMyPlan", null);
		Editor edit = prefs.edit(); 
		if (sessionsMyPlan != null) {
			
			// Mark sessions as my plan
			ContentValues cv = new ContentValues();
			cv.put("my_plan", 1);
			getContentResolver().update(Session.SessionMetaData.CONTENT_URI, cv,
					"uuid in (" + sessionsMyPlan + ")", null);
			edit.remove("sessionsMyPlan");
		}
		String boothsMyPlan = prefs.getString("boothsMyPlan", null);
		if (boothsMyPlan != null) {
			ContentValues cv = new ContentValues();
			cv.put("my_plan", 1);
			getContentResolver().update(Booth.BoothMetaData.CONTENT_URI, cv,
					"uuid in (" + boothsMyPlan + ")", null);
			edit.remove("boothsMyPlan");
		}
		String documentsMyPlan = prefs.getString("documentsMyPlan", null);
		if (documentsMyPlan != null) {
			ContentValues cv = new ContentValues();
			cv.put("my_plan", 1);
			getContentResolver().update(Document.DocumentMetaData.CONTENT_URI, cv,
					"uuid in (" + documentsMyPlan + ")", null);
			edit.remove("documentsMyPlan");
		}
		edit.commit();
	}

	/**
	 * Opens existing database files by name at a fixed version 1, so neither callback changes any
	 * table.
	 */
	class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context, String dbName) {
			super(context, dbName, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			if (db.isReadOnly()) {
				db = getWritableDatabase();
				db.setVersion(1);
			}
			// Caps the database size at 20,000,000 bytes; SQLite rounds the limit to a whole
			// number of pages.
			db.setMaximumSize(20000000);

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only records the new version; no schema change is made.
			db.setVersion(newVersion);
		}

	}

	/**
	 * Load documents into local folder
	 * 
	 * @param is
	 * @throws java.io.IOException
	 */
	private void loadDocuments(InputStream is, File store) throws IOException {

		// Creates only the last folder level. The stream is first written to temp.zip inside the
		// store so ZipFile can read it by path; this method closes the stream.
		store.mkdir();

		File tempFile = new File(store, "temp.zip");
		if (tempFile.exists()) {
			tempFile.delete();
		}
		int count;
		DataOutputStream tempOut = new DataOutputStream(new FileOutputStream(
				tempFile));
		byte buffer[] = new byte[1024];
		while ((count = is.read(buffer)) != -1) {
			tempOut.write(buffer, 0, count);
		}
		tempOut.flush();
		tempOut.close();
		is.close();
		ZipFile zipFile = new ZipFile(tempFile);
		Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
		while (zipEntries.hasMoreElements()) {
			ZipEntry ze = zipEntries.nextElement();
			// Entries are written directly under the store. No parent folders are created, so an
			// entry path that points into a subfolder needs that folder to exist already.
			File entryFile = new File(store, ze.getName());
			// Entries resolving outside the store are skipped. The separator is appended so a
			// sibling folder such as imagesX does not pass a prefix check against images.
			if (!entryFile.getCanonicalPath().startsWith(store.getCanonicalPath() + File.separator)) {
				continue;
			}
			InputStream inputStream = zipFile.getInputStream(ze);
			DataOutputStream entryOut = new DataOutputStream(
					new FileOutputStream(entryFile));
			while ((count = inputStream.read(buffer)) != -1) {
				entryOut.write(buffer, 0, count);
			}
			entryOut.flush();
			entryOut.close();
			inputStream.close();
		}

		zipFile.close();

		File temp = new File(store, "temp.zip");
		// Deletes the temporary archive, leaving only the extracted entries.
		temp.delete();
	}

	/**
	 * Each step queries one content type and hands every image URL to LoadImageService in turn.
	 */
	private void downloadResources() {
		downloadBoothsImages();
		downloadCompanyImages();
		downloadPersonImages();
		downloadEventImages();
		downloadMoreTabResources();
		downloadLocationMaps();
	}

	/**
	 * Only locations shown as maps are read; both the thumbnail and the full map are fetched, and
	 * one Location object is reused for every row.
	 */
	private void downloadLocationMaps() {
		// Loading location maps to local cache
		Cursor c = getContentResolver().query(
				Location.LocationMetaData.CONTENT_URI, null,
				"display_as_map=1", null, null);
		Location location = new Location();
		while (c.moveToNext()) {
			location.setValues(c);
			LoadImageService.loadImage(this, location.getMapThumbUrl());
			LoadImageService.loadImage(this, location.getMapUrl());	
		}
		c.close();
	}

	//download product images
	private void downloadProductListImages() {
		// In SQLite, comparing NULL with '' is not true, so this filter keeps only rows whose
		// title image is non-empty.
		Cursor c = getContentResolver().query(
				Product.ProductsMetaData.CONTENT_URI, null,
				"title_image>''", null, null);
		Product product = new Product();
		while (c.moveToNext()) {
			product.setValues(c);
			LoadImageService.loadImage(this, product.getTitleImage());
			LoadImageService.loadImage(this, product.getDetailImage());	
		}
		c.close();
	}
	
	
	private void downloadMoreTabResources() {
		// Loading image tabs to local cache
		List<MoreTab> c = MoreTab.getMoreTabList(this);
		for (MoreTab moreTab : c) {
			// Only tabs of the image type are fetched; their value is used as the image URL.
			if (moreTab.getType().equalsIgnoreCase(MoreTab.TYPE_IMAGE)) {
				LoadImageService.loadImage(this, moreTab.getValue());
			}
		}
	}

	private void downloadEventImages() {
		// Loading event images to local cache
		Cursor c = getContentResolver().query(
				Event.EventsMetaData.CONTENT_URI, null, null, null,
				null);
		Event event = new Event();
		while (c.moveToNext()) {
			event.setValues(c, this);
			LoadImageService.loadImage(this, event.getImageUrl());
		}
		c.close();
	}

	private void downloadPersonImages() {
		// Loading person images to local cache
		Cursor c = getContentResolver().query(
				Person.PersonMetaData.CONTENT_URI, null, " image not null and image > ''",
				null, null);
		Person person = new Person();
		while (c.moveToNext()) {
			person.setValues(this, c);
			LoadImageService.loadImage(this, person.getImage());
		}
		c.close();
	}

	//download company images
	private void downloadCompanyImages() {
		Cursor c = getContentResolver().query(
				Company.CompanyMetaData.CONTENT_URI, null, " image not null and image > ''",
				null, null);
		Company company = new Company();
		while (c.moveToNext()) {
			company.setValues(this, c);
			LoadImageService.loadImage(this, company.getImage());
		}
		c.close();
	}

	private void downloadBoothsImages() {
		// Loading booth images to local cache
		Cursor c = getContentResolver().query(
				Booth.BoothMetaData.CONTENT_URI, null, " image not null and image > ''",
				null, null);
		Booth booth = new Booth();
		while (c.moveToNext()) {
			booth.setValues(c, this);
			LoadImageService.loadImage(this, booth.getImageUrl());
		}
		c.close();
	}

	private void downloadDocumentImages() {
		// Loading document thumbnails and files to local storage
		Cursor c = getContentResolver().query(
				Document.DocumentMetaData.CONTENT_URI, null, null,
				null, null);
		Document document = new Document();
		while (c.moveToNext()) {
			document.setValues(c);
			LoadImageService.loadImage(this, document.getThumbnail());
			// Thumbnails go through LoadImageService. The document itself is fetched synchronously
			// on this thread, and a file that is already present with content is skipped.
			LoadDocumentService.downloadDocument(this, document.getFile());
		}
		c.close();
	}

	/**
	 * Writes the login XML to a temp file in the private "temp" folder and posts it as text/xml.
	 * Only a 200 or 201 reply is parsed by LoginContentHandler, which is given a main-thread
	 * Handler, and returns true. Any other status returns false without throwing.
	 */
	private boolean authenticateServer() throws IllegalStateException,
			IOException, SAXException {

		boolean sucess = false;
		HttpPost httpost = new HttpPost(ConfGeniusUrls.getInstance(this).LOGIN);
		addRequiredParams(httpost);
		HttpClient client = HttpsNetworkManager.getDefaultHttpClient();
		File tempFile = File.createTempFile("temp", "xml", getDir("temp",
				MODE_PRIVATE));
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(tempFile)));
		writeXml(writer);
		writer.close();
		FileEntity entity = new FileEntity(tempFile, null);
		entity.setContentType("text/xml");
		httpost.setEntity(entity);
		final HttpResponse response = client.execute(httpost);
		switch (response.getStatusLine().getStatusCode()) {
		case HttpStatus.SC_OK:
		case HttpStatus.SC_CREATED:
			Xml.parse(new InputStreamReader(response.getEntity().getContent()),
					new LoginContentHandler(this, new Handler(getMainLooper())));
			sucess = true;
			break;
		default:
			break;
		}
		return sucess;
	}

	private void writeXml(BufferedWriter writer)
			throws IllegalArgumentException, IllegalStateException, IOException {
		// Produces a request element holding a username and an empty password. A missing or empty
		// "emailAdd" preference is sent as "anonymous". endDocument closes open tags and flushes,
		// and the caller closes the writer.
		XmlSerializer xml = Xml.newSerializer();
		xml.setOutput(writer);
		xml.startTag("", "request");
		xml.startTag("", "username");
		String email = ConfgeniousPreferences.getSharedPreferences(this).getString("emailAdd", "anonymous");
		if (email.equals(""))
			email = "anonymous";
		xml.text(email);
		xml.endTag("", "username");
		xml.startTag("", "password");
		xml.endTag("", "password");
		xml.endTag("", "request");
		xml.endDocument();
	}

	public void addRequiredParams(HttpRequestBase httpConn) {
		// Client identity headers are taken from the preferences singleton and are shared by the
		// login and events requests.
		httpConn.setHeader("Client", ConfgeniousPreferences.getInstance(this).VALUE_CLIENT);
		httpConn.setHeader("Organizer",  ConfgeniousPreferences.getInstance(this).VALUE_ORGANIZER);
		httpConn.setHeader("ClientVersion",  ConfgeniousPreferences.getInstance(this).VALUE_CLIENT_VERSION);
		httpConn.setHeader("Device", ConfgeniousPreferences.getInstance(this).VALUE_DEVICE);
		httpConn.setHeader("Language", ConfgeniousPreferences.getInstance(this).VALUE_LANGUAGE);
		httpConn.setHeader("DeviceID", ConfgeniousPreferences.getInstance(this).VALUE_DEVICE_ID);
		httpConn.setHeader("Content-Type", "application/xml");
	}

	public void addAuthorizationKey(HttpRequestBase httpConn) {
		// Uses the auth key held by the application object, whatever it is when the request is
		// built.
		httpConn.setHeader("Authorization",
				((ConfGeniusApplication) getApplication()).getAuthKey());
	}

}
