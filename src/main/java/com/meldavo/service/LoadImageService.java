/*
 * Keeps remote images in the app's private "images" directory, named by the requested path with
 * every '?' removed, and downloads them from the configured server only when no non-empty copy is
 * cached. The first loadImage overload just fills the cache on the calling thread. The second
 * returns a decoded Bitmap at once from the cache or from a bundled asset; otherwise it downloads
 * on a new thread and reports through the given Handler. Both getBitmap variants share one
 * BitmapFactory.Options object and raise its sample size after each OutOfMemoryError before
 * decoding again.
 */
package com.meldavo.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.meldavo.ConfGeniusUrls;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class LoadImageService {

	/**
	 * Sent as Message.what to the Handler passed to the second loadImage; the error message
	 * carries no id or URL.
	 */
	public final static int LOADING_IMAGE_ERROR = 101;
	public final static int LOADING_IMAGE_SUCCESS = 102;

	/**
	 * Blocks the calling thread during the download; a non-empty cached file means nothing is
	 * fetched, and any failure is only printed.
	 */
	public static void loadImage(final Context context, String urlToDownload) {
		String filename;
		if (urlToDownload.contains("?")){
			// The '?' is dropped from the local file name only; the server URL below keeps the
			// original path.
			filename = urlToDownload.replace("?", "");
		}else{
			filename = urlToDownload;
		}
		String url = ConfGeniusUrls.getInstance(context).SERVER + urlToDownload;
		File privateFile = new File(context.getDir("images",
				Context.MODE_PRIVATE), filename);
		if (privateFile.exists()) {
			// A zero-length file is treated as a failed earlier download and removed so it is
			// fetched again.
			if (privateFile.length() > 0)
				return;
			else
				privateFile.delete();
		}
		try {
			privateFile.getParentFile().mkdirs();
			HttpsNetworkManager.copyUrlToFile(url, privateFile);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the bitmap synchronously when it can. A null return means either the path is null or
	 * shorter than three characters, or a download was started and its result will arrive as a
	 * Handler message.
	 */
	public static Bitmap loadImage(final Context context,
			String urlToDownloadOrig, final Handler mHandler, final int id) {
		final String urlToDownload;
		if (urlToDownloadOrig==null || urlToDownloadOrig.length()<3){
			return null;
		}else if (urlToDownloadOrig.contains("?")){
			urlToDownload = urlToDownloadOrig.replace("?", "");
		}else{
			urlToDownload = urlToDownloadOrig;
		}
		final File privateFile = new File(context.getDir("images",
				Context.MODE_PRIVATE), urlToDownload);
		final BitmapFactory.Options bfo = new BitmapFactory.Options();
		// RGB_565 stores two bytes per pixel, so a decoded bitmap needs half the memory of the
		// default ARGB_8888.
		bfo.inPurgeable = true;
		bfo.inDither = true;
		bfo.inPreferredConfig = Bitmap.Config.RGB_565;

		try {
			if (privateFile.exists()) {
				// An empty cached file is deleted and the code falls through to the download,
				// skipping the asset lookup.
				if (privateFile.length() > 0)
					return getBitmap(privateFile, bfo);
				else
					privateFile.delete();
			} else {
				// fall back to a copy bundled in the assets, if there is one
				int indexOfLastSlash = urlToDownload.lastIndexOf("/");
				// For "/img/logo.png" the name is "logo.png", the folder listed is "img", and the
				// asset opened is "img/logo.png"; the first character is skipped as if it were a
				// slash.
				String fileNameFromAsset = urlToDownload
						.substring(indexOfLastSlash + 1);

				int startIndex = 1;
				int lastIndex = urlToDownload.lastIndexOf("/");
				// a path without a folder looks at the top of the assets
				String[] list = context.getAssets().list(lastIndex > startIndex
						? urlToDownload.substring(startIndex, lastIndex) : "");
				// A non-negative binarySearch result is taken to mean the file is listed in that
				// asset folder.
				if (!(Arrays.binarySearch(list, fileNameFromAsset) < 0)) {

					return getBitmap(context, urlToDownload.substring(1), bfo);

				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The download uses the unmodified path, '?' included, while the file is stored under the
		// stripped name.
		final String url = ConfGeniusUrls.getInstance(context).SERVER
				+ urlToDownloadOrig;
		new Thread() {
			public void run() {
				try {
					privateFile.getParentFile().mkdirs();
					HttpsNetworkManager.copyUrlToFile(url, privateFile);
					Bitmap b = getBitmap(privateFile, bfo);
					// An undecodable download is deleted so that a later call does not return it
					// from the cache.
					if (b == null) {
						privateFile.delete();
						if (mHandler != null)
							mHandler.sendEmptyMessage(LOADING_IMAGE_ERROR);
					} else {
						Message msg = Message.obtain();
						msg.what = LOADING_IMAGE_SUCCESS;
						msg.obj = b;
						// arg1 and the "url" extra let a Handler serving several requests match
						// this bitmap to the one it asked for.
						msg.arg1 = id;
						Bundle bundle = new Bundle();
						bundle.putString("url", urlToDownloadOrig);
						msg.setData(bundle);
						if (mHandler != null) {
							mHandler.sendMessage(msg);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (mHandler != null)
						mHandler.sendEmptyMessage(LOADING_IMAGE_ERROR);
				}
			}
		}.start();
		return null;
	}

	/**
	 * Each OutOfMemoryError raises inSampleSize by one and decodes again; the raised value stays
	 * in the shared options for any later decode.
	 */
	static Bitmap getBitmap(File file, BitmapFactory.Options bfOptions)
			throws OutOfMemoryError {
		Bitmap b = null;
		try {
			b = BitmapFactory.decodeFile(file.getAbsolutePath(), bfOptions);
		} catch (OutOfMemoryError e) {
			bfOptions.inSampleSize++;
			b = getBitmap(file, bfOptions);
		}
		// When a caller has set inJustDecodeBounds, the first decode only fills outHeight and
		// outWidth; the sample size is then derived from them and a full decode follows.
		if (bfOptions.inJustDecodeBounds) {
			bfOptions.inSampleSize = calculateSampleSize(bfOptions.outHeight,
					bfOptions.outWidth);
			bfOptions.inJustDecodeBounds = false;
			b = getBitmap(file, bfOptions);
		}

		return b;
	}

	/**
	 * Same decode and retry steps as the file variant, but reads from the app's assets, opening
	 * the stream again on every retry.
	 */
	static Bitmap getBitmap(Context context,
			String nameWithoutStartSlash, BitmapFactory.Options bfOptions)
			throws IOException {
		Bitmap b = null;
		try {
			b = BitmapFactory.decodeStream(context.getAssets().open(
					nameWithoutStartSlash), null, bfOptions);
		} catch (OutOfMemoryError e) {
			bfOptions.inSampleSize++;
			b = getBitmap(context, nameWithoutStartSlash, bfOptions);
		}
		if (bfOptions.inJustDecodeBounds) {
			bfOptions.inSampleSize = calculateSampleSize(bfOptions.outHeight,
					bfOptions.outWidth);
			bfOptions.inJustDecodeBounds = false;
			b = getBitmap(context, nameWithoutStartSlash, bfOptions);
		}

		return b;
	}

	/**
	 * Only images with a side over 2048 get a factor above 1, and the factor divides the shorter
	 * side by 2048: height 5000 and width 6000 gives round(2.44) = 2, while height 3000 and width
	 * 4000 gives round(1.46) = 1.
	 */
	static int calculateSampleSize(int height, int width) {
		int maximumWidth = 2048;
		int maximumHeight = 2048;
		int sampleSize = 1;
		if (height > maximumHeight || width > maximumWidth) {
			if (width > height) {
				sampleSize = Math.round((float) height
						/ (float) maximumHeight);
			} else {
				sampleSize = Math.round((float) width / (float) maximumWidth);
			}
		}
		return sampleSize;
	}
}
