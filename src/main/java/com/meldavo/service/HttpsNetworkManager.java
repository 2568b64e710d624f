package com.meldavo.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Network helpers shared by the services: the HTTP client and file downloads.
 */
public class HttpsNetworkManager {

	/**
	 * Returns a new client on every call; callers that want to reuse cookies or connections must
	 * keep their own instance.
	 */
	public static HttpClient getDefaultHttpClient() {
		return new DefaultHttpClient();
	}

	/**
	 * Downloads url into file. The connection is opened before the file, so a failed request
	 * (for example a 404, thrown as FileNotFoundException) leaves no file behind.
	 */
	public static void copyUrlToFile(String url, File file) throws IOException {
		// The URL constructor throws MalformedURLException, itself an IOException, for a string it
		// cannot parse.
		FileUtils.copyURLToFile(new URL(url), file);
	}

	/**
	 * Writes the stream to the file and closes the stream.
	 */
	public static void copyInputStreamToFile(InputStream in, File file) throws IOException {
		FileUtils.copyInputStreamToFile(in, file);
	}
}
