/*
 * Builds a debug dialog over numbered group directories in /sdcard/sync_part1, each holding sync
 * XML files copied from /sdcard/sync. When that directory is missing or empty, the constructor
 * creates it and fills it: each file goes into the directory for its first number, and a second
 * number below ten gets a leading zero. The dialog built that time has no list. Once groups exist,
 * tapping one starts a worker thread that parses each file of the group through
 * EventsDataXmlParser in path order and saves a database snapshot and an error.txt per file, with
 * a sequence.txt of the processed paths.
 */
package com.meldavo.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.meldavo.ConfgeniousPreferences;
import com.meldavo.R;
import com.meldavo.xml.EventsDataXmlParser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class DebugSyncDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener{

	private Context context;
	/**
	 * Null when the constructor takes the grouping branch, since no list is set on the dialog
	 * then.
	 */
	private ListAdapter adapter;
	
	public DebugSyncDialog(Context context){
		super(context);
		this.context = context;
		setTitle(R.string.sync_test);
		File file = new File("/sdcard/sync_part1/");
		if(file.exists() && file.listFiles().length > 0){
			List<File> resourceFilesList;
			// Each entry is a group directory made by the branch below, sorted as strings by path,
			// so group 10 comes before group 2.
			resourceFilesList = Arrays.asList(file.listFiles());
			Collections.sort(resourceFilesList, new Comparator<File>() {

				public int compare(File object1, File object2) {
					return object1.getAbsolutePath().compareTo(object2.getAbsolutePath());
				}
			});
			adapter = new ArrayAdapter<File>(context,android.R.layout.simple_list_item_1 , android.R.id.text1 , resourceFilesList){
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).getName());
					((TextView) view.findViewById(android.R.id.text1)).setTextColor(Color.BLACK);
					
					return view;
				};
			};
			setAdapter(adapter, this);
		}else{
			file.mkdir();
			File srcDirectory = new File("/sdcard/sync");
			// count rises for every file copied and for every group ended, and the loop stops once
			// it exceeds the number of entries in /sdcard/sync; counting ended groups also stops
			// the loop after empty trailing groups.
			int count = 0;
			int i = 1;
			// group the sync files by their first number, one directory per group
			while(srcDirectory.isDirectory() && count <= srcDirectory.listFiles().length){
				// Example: with numbers 1.0, 1.1, 1.2 and 2.0 (4 entries), group 1 copies three
				// files and ends at j=3 with count 4. Group 2 copies 2.0 (count 5), finds j=1 and
				// j=2 missing and ends with count 6, which is above 4, so the loop stops.
				for(int j = 0; ; j++){
					File fileSubIn = new File(srcDirectory, "android_0.4.0_sync_" + i + "." + j + ".xml");
					if(fileSubIn.exists()){
						count++;
						// The leading zero turns 1.2 into 1.02, so it sorts before 1.10 in the
						// path order that updateAll uses.
						if(j < 10){
							File fileSubOut = new File(file, "" + i);
							fileSubOut.mkdir();
							File fileSubOut1 = new File(fileSubOut, "android_0.4.0_sync_" + i + ".0" + j + ".xml");
							try{
								// Passing true keeps the source file's last-modified time on the
								// copy.
								FileUtils.copyFile(fileSubIn, fileSubOut1 , true);	
							}catch(IOException e){
								e.printStackTrace();
							}
						}else{
							File fileSubOut = new File(file, "" + i);
							fileSubOut.mkdir();
							File fileSubOut1 = new File(fileSubOut, "android_0.4.0_sync_" + i + "." + j + ".xml");
							try{
								FileUtils.copyFile(fileSubIn, fileSubOut1 , true);	
							}catch(IOException e){
								e.printStackTrace();
							}
						}
					}else if(j > 1){
						i++;
						count++;
						break;
					}
				}
			}
		}
		
		
	}
	
	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		// The tapped row's File is a group directory, and every file in it is applied.
		final File file = (File) ((AlertDialog) dialog).getListView().getAdapter().getItem(which);
		updateAll(file);
	}
	
	/**
	 * Same output per file as the Update all pass in DebugSyncAllDialog, but without CSV exports
	 * and limited to one group directory.
	 */
	private void updateAll(final File file){
		Thread th = new Thread() {

			public void run() {
				List<File> resourceFilesList = Arrays.asList(file.listFiles());
				Collections.sort(resourceFilesList, new Comparator<File>() {

					public int compare(File object1, File object2) {
						return object1.getAbsolutePath().compareTo(
								object2.getAbsolutePath());
					}
				});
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
					// The file name is used as a DateFormat pattern, so any pattern letters in it
					// become parts of the current time.
					File directory = new File(dayDirectory, (String) DateFormat.format(f.getName(), System.currentTimeMillis()));
					if(!directory.exists()){
						directory.mkdir();
					}
					File errorFile = new File(directory, "error.txt");
					try{
						BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(errorFile)));
						try{
							Xml.parse(new FileReader(new File(f.getAbsolutePath())),  new EventsDataXmlParser(context));
							// The snapshot is taken after each file, so each directory shows the
							// state up to and including that file.
							File ds = new File("/data/data/" +ConfgeniousPreferences.getInstance(context).PKG + "/databases/");
							FileUtils.copyDirectory(ds, new File(directory,"database"));
						}catch(Exception e){
							bw.write(e.getMessage());
							bw.newLine();
							e.printStackTrace();
						}
						bw.flush();
						bw.close();
						// Logged even after a parse failure, so sequence.txt records the order in
						// which files were applied.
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

				// Posted to the main looper because the dialog cannot be shown from this worker
				// thread.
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
}
