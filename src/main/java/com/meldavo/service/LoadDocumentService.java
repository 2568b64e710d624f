/*
 * Fetches documents from the server into /sdcard/documents and opens them in a viewer app. onStart
 * takes a relative path from the intent and, if the file already exists with content, opens it at
 * once. Otherwise it queues a DocumentDownload, and the queued downloads run one after another on
 * fresh threads until the service stops itself. The static downloadDocument only fetches a file,
 * synchronously on the caller's thread. Both paths refuse names whose canonical path leaves the
 * documents folder.
 */
package com.meldavo.service;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.meldavo.ConfGeniusUrls;
import com.meldavo.R;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Vector;

public class LoadDocumentService extends Service {
	/**
	 * Pending downloads and whether a download thread is active; the queue code changes both only
	 * while holding the queue's lock.
	 */
	private Vector<Runnable> urlVector = new Vector<Runnable>();
	private boolean threadRunning = false;


	@Override
	public void onStart(Intent arg, int startId) {

		String fileName;
		// The intent's EXTRA_SUBJECT holds a path relative to the server. For "docs/a.pdf?v=2" the
		// local name is "docs/a.pdf" and the URL is SERVER + "docs/a.pdf?v=2".
		String url = arg.getExtras().getString(Intent.EXTRA_SUBJECT);
		if (url.contains("?")) {
			fileName = url.substring(0, url.indexOf("?"));
		} else {
			fileName = url;
		}
		url = ConfGeniusUrls.getInstance(this).SERVER + url;
		System.out.println(fileName);
		File file = new File("/sdcard/documents", fileName);
		if (!isInsideFolder(new File("/sdcard/documents"), file)) {
			// Stops only if no download is active, so a running queue is not cut short.
			if (!threadRunning)
				stopSelf();
			return;
		}
		// mkdirs creates nested parent folders for names such as docs/a.pdf.
		file.getParentFile().mkdirs();
		file.getParentFile().mkdir();
		// A zero-length file counts as missing and is downloaded again; the MIME type comes from
		// the URL's extension.
		if (file.exists() && file.length() > 0) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse("file:///sdcard/documents/" + fileName),
						MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url)));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				if (!threadRunning)
					stopSelf();
				return;
			} catch (ActivityNotFoundException e) {
				// When no app can open the file, a toast is shown and the service is left running.
				Toast.makeText(getApplicationContext(), R.string.compatible_application_not_found , Toast.LENGTH_LONG)
						.show();
			}
		} else {

			Toast.makeText(getApplicationContext(), R.string.loading_document, Toast.LENGTH_LONG)
					.show();
			// Downloads run one at a time: the new job is queued and only started here when no
			// thread is active; otherwise the running job starts the next one when it ends. The
			// queue and the flag change together under the queue's lock.
			synchronized (urlVector) {
				urlVector.add(new DocumentDownload(url, file, fileName));
				if (!threadRunning) {
					threadRunning = true;
					Thread th = new Thread(urlVector.remove(0));
					th.start();
				}
			}

		}
		super.onStart(arg, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private class DocumentDownload implements Runnable {
		private String url;
		private File file;
		private String fileName;

		public DocumentDownload(String url, File file, String filename) {
			super();
			this.url = url;
			this.file = file;
			fileName = filename;
		}

		@Override
		public void run() {
			try {
				// Downloads and then opens the file. Toasts are posted to the main looper because
				// this thread has no looper of its own.
				HttpsNetworkManager.copyUrlToFile(url, file);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse("file:///sdcard/documents/" + fileName),
						MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url)));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
				File file = new File(fileName);
				if (file.exists()) {
					file.delete();
				}
			} catch (IOException e1) {
				new Handler(getApplicationContext().getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), R.string.connection_error, Toast.LENGTH_LONG).show();
					}
				});
				e1.printStackTrace();
			} catch (ActivityNotFoundException e) {

				new Handler(getApplicationContext().getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), R.string.compatible_application_not_found, Toast.LENGTH_LONG).show();
					}
				});
				e.printStackTrace();
			}


			// Clearing the flag in the same lock as the empty check means a later onStart finds no
			// active thread and starts a new one.
			synchronized (urlVector) {
				if (urlVector.size() > 0) {
					Thread th = new Thread(urlVector.remove(0));
					th.start();
				} else {
					threadRunning = false;
					stopSelf();
				}
			}
		}

	}

	/**
	 * Download document to sdcard.
	 * @param context
	 * @param file
	 */
	public static void downloadDocument(Context context, String file) {

		// Uses the same rule as onStart: the query is stripped for the local name and the full
		// path is appended to SERVER.
		String fileName;
		String url = file;
		if (url.contains("?")) {
			fileName = url.substring(0, url.indexOf("?"));
		} else {
			fileName = url;
		}
		System.out.println(fileName);
		url = ConfGeniusUrls.getInstance(context).SERVER + url;
		File fileDirectory = new File("/sdcard/documents/");
		// mkdir only creates the documents folder itself; nested parents are created just before
		// the download.
		fileDirectory.mkdir();
		File f = new File(fileDirectory, fileName);
		if (!isInsideFolder(fileDirectory, f)) {
			return;
		}
		// A non-empty file is kept as is, while a zero-length one is deleted and fetched again.
		// Download errors are only printed.
		if (f.exists())
		{
			if(f.length() > 0)
				return;
			else
				f.delete();
		}
		try {
			f.getParentFile().mkdirs();
			HttpsNetworkManager.copyUrlToFile(url, f);
		} catch (MalformedURLException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}

	}

	private static boolean isInsideFolder(File folder, File file) {
		try {
			// Canonical paths resolve ".." and links: "../x.pdf" resolves to /sdcard/x.pdf, which
			// is outside /sdcard/documents/, so it is refused. A path that cannot be resolved is
			// also refused.
			return file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

}
