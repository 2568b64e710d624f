package com.meldavo.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Network helpers shared by the services: the HTTP client, file downloads, and the switches that
 * make HttpsURLConnection accept any certificate and host name (event servers may use
 * self-signed certificates).
 */
public class HttpsNetworkManager {

	public static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};

	/**
	 * Installs a trust manager that accepts every certificate as HttpsURLConnection's default.
	 */
	public static void trustAllHosts() {
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[] {};
			}

			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}
		} };
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustAllCerts, new java.security.SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static HttpClient getDefaultHttpClient() {
		return new DefaultHttpClient();
	}

	/**
	 * Downloads url into file. The connection is opened before the file, so a failed request
	 * (for example a 404, thrown as FileNotFoundException) leaves no file behind.
	 */
	public static void copyUrlToFile(String url, File file) throws IOException {
		FileUtils.copyURLToFile(new URL(url), file);
	}

	/**
	 * Writes the stream to the file and closes the stream.
	 */
	public static void copyInputStreamToFile(InputStream in, File file) throws IOException {
		FileUtils.copyInputStreamToFile(in, file);
	}
}
