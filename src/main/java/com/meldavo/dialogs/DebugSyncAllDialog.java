/*
 * Builds a debug dialog that replays XML sync files from /sdcard/sync through EventsDataXmlParser,
 * in order of absolute path. A "nextSync" count in the shared preferences records how many of
 * those sorted files have been applied. The constructor drops that many files from the front of
 * the list, and both tapping a row and pressing Next raise the count. Update all ignores the count
 * and replays every file. After each file it saves, under a new timestamped directory on the sd
 * card, a copy of the app's database directory, CSV dumps of the provider tables and an error.txt,
 * and it adds the path to a sequence.txt.
 */
package com.meldavo.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.meldavo.ConfgeniousPreferences;
import com.meldavo.R;
import com.meldavo.database.Booth;
import com.meldavo.database.Company;
import com.meldavo.database.ContactDetail;
import com.meldavo.database.Document;
import com.meldavo.database.Event;
import com.meldavo.database.Location;
import com.meldavo.database.Partners;
import com.meldavo.database.Person;
import com.meldavo.database.Session;
import com.meldavo.xml.EventsDataXmlParser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class DebugSyncAllDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener{

	private Context context;
	/**
	 * Files in /sdcard/sync sorted by absolute path, minus the first nextSync entries; stays null
	 * when the directory is missing.
	 */
	private ArrayList<File> resourceFilesList;
	/**
	 * Null when the directory is missing, but the buttons that reach next and updateAll are only
	 * set in the other branch, so those methods never see a null adapter.
	 */
	private ListAdapter adapter;
	
	public DebugSyncAllDialog(Context context){
		super(context);
		this.context = context;
		setTitle(R.string.sync_test);
		File file = new File("/sdcard/sync/");
		if(file.exists()){
			// Every entry that listFiles returns becomes a row, subdirectories included.
			resourceFilesList = new ArrayList<File>(Arrays.asList(file.listFiles()));
			Collections.sort(resourceFilesList, new Comparator<File>() {

				public int compare(File object1, File object2) {
					return object1.getAbsolutePath().compareTo(object2.getAbsolutePath());
				}
			});
			
			SharedPreferences preferences = ConfgeniousPreferences
			.getSharedPreferences(context);

			// Requires nextSync to be no larger than the number of files. Example: with ten files
			// and nextSync 3, the loop below removes index 0 three times, leaving the fourth to
			// tenth files as rows 0 to 6.
			int nextSync = preferences.getInt("nextSync", 0);
			
			// skip the files that were already synced
			for (int i = 0; i < nextSync; i++){
				resourceFilesList.remove(0);
			}
			adapter = new ArrayAdapter<File>(context,android.R.layout.simple_list_item_1 , android.R.id.text1 , resourceFilesList){
				// Rows show only the file name in black, instead of ArrayAdapter's default
				// toString of a File, which is its full path.
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).getName());
					((TextView) view.findViewById(android.R.id.text1)).setTextColor(Color.BLACK);
					
					return view;
				};
			};
			// Tapping a row calls onClick below with that row's position.
			setAdapter(adapter, this);
			
			setNegativeButton(R.string.update_all, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					updateAll();
				}
			});
			
			setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					next();
				}
			});
		}else{
			file.mkdir();
		}
		
	}
	
	
	
	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		// Created on the thread that delivers the click, normally the main thread, so the result
		// dialogs posted through it are shown there and not on the worker.
		final Handler mHandler = new Handler();
		Thread t = new Thread(new Runnable() {
			public void run() {
				// Rows 0 to which are applied in order: tapping row 2 parses three files and
				// raises nextSync by three.
				Adapter adapter = ((AlertDialog) dialog).getListView().getAdapter();
				SharedPreferences preferences = ConfgeniousPreferences
				.getSharedPreferences(context);

				int nextSync = preferences.getInt("nextSync", 0);
				File lstFile = null;
				try{
					for(int i = 0; i <= which; i++){		
						File newFile = (File) adapter.getItem(i);
						// Remembered before parsing so that the error dialog can name the file
						// that failed.
						lstFile = newFile;
						System.out.println(newFile.getName());
						updateFile(newFile);
						// The count is saved after each file, so a failure part-way keeps credit
						// for the files already parsed, and the failing file is first in the list
						// the next time the dialog is built.
						SharedPreferences.Editor edit = preferences.edit();
						nextSync = nextSync + 1;
						edit.putInt("nextSync", nextSync);
						edit.commit();
					}
					
					final File f = lstFile;
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							AlertDialog alertDialog = new AlertDialog.Builder(context).setMessage(context.getString(R.string.updated_file) + "\n" + f.getName())
							.setPositiveButton(R.string.ok, null).create();
							alertDialog.show();			
						}
					});
				
				}catch (Exception e) {
					e.printStackTrace();
					final File f = lstFile;
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							AlertDialog alertDialog = new AlertDialog.Builder(context).setMessage(context.getString(R.string.error_updating_file) + ":\n" + f.getName())
							.setPositiveButton(R.string.ok, null).create();
							alertDialog.show();
						}
					});
					
				}
			};
		});
		t.start();
	}
	
	/**
	 * Applies only the first remaining row, on the thread that delivered the button click, and
	 * shows the result right away.
	 */
	private void next(){
		SharedPreferences preferences = ConfgeniousPreferences
		.getSharedPreferences(context);

		int nextSync = preferences.getInt("nextSync", 0);
		
		// once every file is synced there is no next one
		if (adapter.isEmpty()) {
			return;
		}
		File newFile = (File) adapter.getItem(0);
		try{
			updateFile(newFile);
			AlertDialog alertDialog = new AlertDialog.Builder(context).setMessage("Updated File\n" + newFile.getName())
			.setPositiveButton(R.string.ok, null).create();
			alertDialog.show();
		}catch (Exception e) {
			e.printStackTrace();
			AlertDialog alertDialog = new AlertDialog.Builder(context).setMessage(context.getString(R.string.error_updating_file) + ":\n" + newFile.getName())
			.setPositiveButton(R.string.ok, null).create();
			alertDialog.show();
		}
		
		// nextSync rises even when parsing failed, so a file that throws is dropped from the list
		// the next time the dialog is built.
		SharedPreferences.Editor edit = preferences.edit();
		nextSync = nextSync + 1;
		edit.putInt("nextSync", nextSync);
		edit.commit();
	}
	
	/**
	 * Parses the file's XML with EventsDataXmlParser as the SAX handler; any parse or IO error
	 * goes up to the caller.
	 */
	private void updateFile(File f) throws Exception {
		Xml.parse(new FileReader(new File(f.getAbsolutePath())),  new EventsDataXmlParser(context));
	}
	
	/**
	 * Works on a worker thread over every file in /sdcard/sync, leaving nextSync unread and
	 * unchanged.
	 */
	private void updateAll(){
		Thread th = new Thread() {

			public void run() {
				File dataSource = new File("/sdcard/sync/");

				// Arrays.asList gives a fixed-size list, which Collections.sort can still reorder
				// in place.
				List<File> resourceFilesList = Arrays.asList(dataSource
						.listFiles());
				
				Collections.sort(resourceFilesList, new Comparator<File>() {

					public int compare(File object1, File object2) {
						return object1.getAbsolutePath().compareTo(
								object2.getAbsolutePath());
					}
				});
				// One directory per run, named from the current time to the second.
				File dayDirectory = new File("/sdcard/" + DateFormat.format("yyyyMMddhhmmss", System.currentTimeMillis()));
				if (!dayDirectory.exists()) {
					dayDirectory.mkdir();
				}
				File sequenceFile = new File(dayDirectory, "sequence.txt");
				BufferedWriter sequenceWriter = null;
				try{
					sequenceWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(sequenceFile)));
				}catch(FileNotFoundException e){
					e.printStackTrace();
					
				}
				for (File f : resourceFilesList){
					
					// The file name is passed to DateFormat.format as a pattern, so any pattern
					// letters in it are replaced by parts of the current time in the directory
					// name.
					File directory = new File(dayDirectory, (String) DateFormat.format(f.getName(), System.currentTimeMillis()));
					if(!directory.exists()){
						directory.mkdir();
					}
					File errorFile = new File(directory, "error.txt");
					try{
						// error.txt is created for every file and stays empty when parsing and
						// exports succeed.
						BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(errorFile)));
						try{
							Xml.parse(new FileReader(new File(f.getAbsolutePath())),  new EventsDataXmlParser(context));
							// The app package's whole databases directory is copied after each
							// file, giving a snapshot of the state after that file.
							File ds = new File("/data/data/" +ConfgeniousPreferences.getInstance(context).PKG + "/databases/");
							FileUtils.copyDirectory(ds, new File(directory,"database"));
							// The CSV dumps come from the same state as the database copy beside
							// them.
							File docsDirectory = new File(directory,"docs");
							docsDirectory.mkdir();
							dbToDoc(new File(docsDirectory, "booths.csv"), Booth.BoothMetaData.CONTENT_URI);
							dbToDoc(new File(docsDirectory, "company.csv"), Company.CompanyMetaData.CONTENT_URI);
							dbToDoc(new File(docsDirectory, "contact_detail.csv"), ContactDetail.ContactDetailMetaData.CONTENT_URI);
							dbToDoc(new File(docsDirectory, "documents.csv"), Document.DocumentMetaData.CONTENT_URI);
							dbToDoc(new File(docsDirectory, "events.csv"), Event.EventsMetaData.CONTENT_URI);
							dbToDoc(new File(docsDirectory, "locations.csv"), Location.LocationMetaData.CONTENT_URI);
							dbToDoc(new File(docsDirectory, "people.csv"), Person.PersonMetaData.CONTENT_URI);
							dbToDoc(new File(docsDirectory, "partners.csv"), Partners.PartnersMetaData.CONTENT_URI);
							dbToDoc(new File(docsDirectory, "sessions.csv"), Session.SessionMetaData.CONTENT_URI);
						}catch(Exception e){
							bw.write(e.getMessage());
							bw.newLine();
							e.printStackTrace();
						}
						bw.flush();
						bw.close();
						// The path is logged even when that file failed, as long as error.txt
						// could be written, so sequence.txt records the order in which files were
						// applied.
						sequenceWriter.write(f.getAbsolutePath());
						sequenceWriter.newLine();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				try {
					sequenceWriter.flush();
					sequenceWriter.close();
				}catch(IOException e){
					e.printStackTrace();	
				}
				
				// Bound to the main looper because this code runs on the worker thread.
				new Handler(context.getMainLooper()).post(new Runnable() {
					
					@Override
					public void run() {
						AlertDialog alertDialog = new AlertDialog.Builder(context).setMessage(R.string.update_process_complete)
						.setPositiveButton(R.string.ok, null).create();
						alertDialog.show();
					}
				});
			}
		};
		th.start();
	}
	
	/**
	 * Writes a header of column names, then each row the provider returns for the URI, every field
	 * followed by a comma; a null cursor means no file is created.
	 */
	private void dbToDoc(File file, Uri metaData){
		Cursor c = context.getContentResolver().query(metaData, null, null, null, null);
		if(c != null){

			try{
				BufferedWriter bw = new BufferedWriter(new FileWriter(file));
				for(String name: c.getColumnNames()){
					bw.write(name);
					bw.write(",");	
				}
				bw.newLine();
				bw.flush();
				while(c.moveToNext()){
					for(int i = 0; i < c.getColumnCount(); i++){
						// A null column becomes an empty field still followed by its comma, which
						// keeps columns aligned: a row (5, null) is written as "5,,".
						String value = c.getString(i);
						if(value != null)
						bw.write(value);
						bw.write(",");
					}
					bw.newLine();
				}
				bw.flush();
				bw.close();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
	}
}
