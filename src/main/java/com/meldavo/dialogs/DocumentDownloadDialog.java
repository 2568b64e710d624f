/*
 * Opens a document straight from local storage when it is already there, and otherwise downloads
 * it first behind a progress dialog. openDocument turns filePath into a local path under the
 * package's documents folder. If that file exists, it goes directly to
 * documentPostAvailabilityAction. If not, openDocument fills this fragment's fields and shows it.
 * onCreateDialog then builds a horizontal ProgressDialog and starts DocumentDownloadAsyncTask. The
 * task copies the HTTP body into the local file, and its onPostExecute closes the dialog and opens
 * or attaches the result. The four fields are shared with the inner task and kept across
 * recreation through the instance-state bundle.
 */
package com.meldavo.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.meldavo.ConfGeniusUrls;
import com.meldavo.R;
import com.meldavo.service.HttpsNetworkManager;
import com.meldavo.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Download a Document and opens it if the document is available in the public
 * storage otherwise shows a download dialog and downloads and opens it
 * 
 */
public class DocumentDownloadDialog extends DialogFragment {
	/**
	 * Used both as the download address and, in onPostExecute, as the source of the extension that
	 * picks the MIME type.
	 */
	private String url;
	/**
	 * Relative to the package's documents folder and may contain subfolders, which doInBackground
	 * creates.
	 */
	private String filePath;
	private String title;
	/**
	 * Has no setter, so it is assigned directly by openDocument or restored from saved state.
	 */
	private boolean attachToEmail;
	private ProgressDialog dialog;
	private DocumentDownloadAsyncTask downloadTask;

	public DocumentDownloadDialog() {
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// On recreation the fields come back from the bundle written by onSaveInstanceState. On a
		// first creation, the values assigned before show are used.
		if (savedInstanceState != null) {
			url = savedInstanceState.getString("url");
			filePath = savedInstanceState.getString("filePath");
			title = savedInstanceState.getString("title");
			attachToEmail = savedInstanceState.getBoolean("attachToEmail");
		}
		dialog = new ProgressDialog(getActivity());
		dialog.setProgress(0);
		// Stays at 0 until the first progress update supplies the content length.
		dialog.setMax(0);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setIndeterminate(false);
		// DialogFragment is itself a cancel listener, so a back press or outside touch reaches
		// onCancel below.
		dialog.setOnCancelListener(this);
		dialog.setMessage(title);

		// A new task starts each time a dialog is created, so a recreated fragment restarts the
		// download from byte zero.
		downloadTask = new DocumentDownloadAsyncTask();
		downloadTask.execute(url, filePath);

		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("url", url);
		outState.putString("filePath", filePath);
		outState.putString("title", title);
		outState.putBoolean("attachToEmail", attachToEmail);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Cancelling the task stops its copy loop; the partial file is also removed here in case
		// the task has not yet cleaned up.
		downloadTask.cancel(true);

		// Builds the same path as doInBackground, so it targets the same partial file; both must
		// change together.
		File storageDir = new File(ConfGeniusUrls.DOCUMENTS_STORAGE_URL
				+ getActivity().getPackageName());
		File downloadedFile = new File(storageDir, filePath);
		if (downloadedFile.exists()) {
			downloadedFile.delete();
		}
	}

	@Override
	public void onDestroy() {
		// A recreated fragment starts its own download, and this one's result has no screen left.
		downloadTask.cancel(true);
		super.onDestroy();
	}

	/**
	 * Downloads params[0] into params[1] under the package's documents folder; returns the
	 * absolute path on success, "" when cancelled and null on an error status or any exception.
	 */
	class DocumentDownloadAsyncTask extends
			AsyncTask<String, Long, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			File storageDir = new File(ConfGeniusUrls.DOCUMENTS_STORAGE_URL
					+ getActivity().getPackageName());
			File downloadedFile = new File(storageDir, params[1]);
			// Creates any intermediate folders named in filePath before the file is written.
			downloadedFile.getParentFile().mkdirs();

			HttpGet request = new HttpGet(URI.create(params[0]));
			HttpClient downloadClient = HttpsNetworkManager
					.getDefaultHttpClient();
			HttpResponse response = null;
			try {
				response = downloadClient.execute(request);
				switch (response.getStatusLine().getStatusCode()) {
				case HttpStatus.SC_OK:
					InputStream inputStream = response.getEntity()
							.getContent();
					if (downloadedFile.exists())
						downloadedFile.delete();
					downloadedFile.createNewFile();
					FileOutputStream fileOutput = new FileOutputStream(
							downloadedFile);

					// Reported by the server and published unchanged as the progress maximum.
					long totalLength = response.getEntity()
							.getContentLength();
					byte[] buffer = new byte[100];
					long currentLoc = 0;
					long lastupdateTime = 0;
					// Checks isCancelled between 100-byte reads, so a cancel stops the copy after at
					// most one more chunk.
					while (!isCancelled()) {
						int bufferLength = inputStream.read(buffer);
						if (-1 == bufferLength)
							break;
						fileOutput.write(buffer, 0, bufferLength);
						currentLoc += bufferLength;
						// Because lastupdateTime starts at 0, the first chunk publishes at once;
						// later updates come at most every 1.5 s. For example, chunks read at 200
						// ms and 1000 ms after a publish are not reported, and one at 1600 ms is.
						if (System.currentTimeMillis() - lastupdateTime > 1500) {
							publishProgress(totalLength, currentLoc);
							lastupdateTime = System.currentTimeMillis();
						}
					}
					fileOutput.flush();
					fileOutput.close();
					inputStream.close();
					if (isCancelled() && downloadedFile.exists()) {
						downloadedFile.delete();
						return "";
					}
					
					break;
				// For non-200 statuses nothing is written, so it counts as an error.
				default:
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				downloadedFile.delete();
				return null;
			}
			// Reached only after a 200 response whose copy ran to end of stream without being
			// cancelled.
			return downloadedFile.getAbsolutePath();
		}

		@Override
		protected void onProgressUpdate(
				Long... values) {
			// values[0] is the total length and values[1] the bytes copied so far, in the order
			// doInBackground publishes them.
			dialog.setMax(values[0].intValue());
			dialog.setProgress(values[1].intValue());
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			
			// "" means cancelled and is ignored; null means an error and shows the error toast;
			// anything else is opened.
			if (result == null || !result.equals("")) {
				if (result != null) {
					// The MIME type comes from the extension of url, not of the saved file.
					documentPostAvailabilityAction(
							getActivity(),
							title,
							result,
							MimeTypeMap
									.getSingleton()
									.getMimeTypeFromExtension(
											MimeTypeMap
													.getFileExtensionFromUrl(url)),
							attachToEmail);
				} else {
					Toast.makeText(getActivity(), "Error connecting server",
							Toast.LENGTH_LONG).show();
				}
			}
		}

	}

	public static void documentPostAvailabilityAction(FragmentActivity activity,
			String title, String filePath, String dataType, boolean attachToEmail) {
		try {
			if (!attachToEmail) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse("file://" + filePath), dataType);
				activity.startActivity(intent);
			} else {
				File storageDir = new File(
						ConfGeniusUrls.DOCUMENTS_STORAGE_URL
								+ activity.getPackageName());
				// The attachment name always ends in .pdf, whatever the source extension.
				File destFile = new File(storageDir, title + ".pdf");
				File sourceFile = new File(filePath);
				FileUtils.copyFile(sourceFile, destFile);
				Utils.sendEmail(activity, null, title, null,
						Uri.parse("file://" + destFile.getAbsolutePath()));
			}
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, R.string.compatible_application_not_found,
					Toast.LENGTH_LONG).show();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=com.adobe.reader"));
			activity.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	public static void openDocument(FragmentActivity activity, String title,
			String url, String filePath, boolean attachToEmail) {
		// The extension is taken before '?' is removed, so a query does not change it. It is then
		// appended even if the name already has one: "agenda.pdf" gives extension "pdf" and local
		// name "agenda.pdf.pdf".
		String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
		if (filePath.contains("?"))
			filePath = filePath.replace("?", "");
		filePath += "." + extension;
		File storageDir = new File(ConfGeniusUrls.DOCUMENTS_STORAGE_URL
				+ activity.getPackageName() + "/" + filePath);
		// Despite its name, this File is the full document path, so an existing copy skips the
		// download.
		if (storageDir.exists()) {
			documentPostAvailabilityAction(
					activity,
					title,
					storageDir.getAbsolutePath(),
					MimeTypeMap.getSingleton()
							.getMimeTypeFromExtension(extension), attachToEmail);
		} else {
			DocumentDownloadDialog dialog = new DocumentDownloadDialog();
			// The fragment saves these with its state, so one recreated after a rotation gets
			// them back.
			dialog.filePath = filePath;
			dialog.url = url;
			dialog.title = title;
			dialog.attachToEmail=attachToEmail;
			dialog.show(activity.getSupportFragmentManager(),
					"documentDownload");
		}
	}
}
