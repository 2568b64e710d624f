/*
 * Sends user feedback to the configured feedback URL as an XML POST carrying the required headers
 * and the authorization key. The text comes from the EXTRA_TEXT extra, the reference id from
 * EXTRA_SUBJECT and a UTC timestamp from the current clock. Each outcome is shown as a long toast
 * posted through the base class's Handler: submitted on 200 or 201, failed on any other status or
 * any exception.
 */
package com.meldavo.service;

import android.content.Intent;
import android.os.Bundle;
import android.util.Xml;
import android.widget.Toast;

import com.meldavo.ConfGeniusUrls;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlSerializer;

public class SubmitFeedbackService extends NetworkRequestService {

	private static final String FEEDBACK = "feedback";
	private static final String TEXT = "text";
	private static final String REFUUID = "refuuid";
	private static final String TIME_STAMP = "timestamp";

	@Override
	public boolean runRequest(final Intent intent) {
		HttpPost httpConn = new HttpPost(
				ConfGeniusUrls.getInstance(this).SUBMIT_FEEDBACK);
		addRequiredParams(httpConn);
		addAuthorizationKey(httpConn);
		// A plain DefaultHttpClient is used here instead of the HttpsNetworkManager client the
		// other services use.
		HttpClient httpClient = new DefaultHttpClient();

		try {
			File temp = File.createTempFile("temp", "xml",
					getDir("temp", MODE_PRIVATE));

			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(

			new FileOutputStream(temp)));
			// An intent without extras makes getExtras return null, writeXml then throws, and the
			// catch below shows "Feedback Failed".
			writeXml(out, intent.getExtras());
			out.close();

			FileEntity entity = new FileEntity(temp, null);
			entity.setContentType("text/xml");
			httpConn.setEntity(entity);

			HttpResponse response = httpClient.execute(httpConn);
			switch (response.getStatusLine().getStatusCode()) {
			case HTTP_OK_200:
			case HTTP_OK_201:
				// Toasts are posted to the Handler's thread rather than shown from this worker
				// thread.
				getHandler().post(new Runnable() {
		            @Override
		            public void run() {	          
		                Toast.makeText(SubmitFeedbackService.this, "Feedback Submitted", Toast.LENGTH_LONG).show();     
		            }
				 });
				
				break;
			default:
				getHandler().post(new Runnable() {
		            @Override
		            public void run() {	          
		                Toast.makeText(SubmitFeedbackService.this, "Feedback Failed", Toast.LENGTH_LONG).show();     
		            }
				 });
			}
		} catch (Exception e) {
			getHandler().post(new Runnable() {
	            @Override
	            public void run() {	          
	                Toast.makeText(SubmitFeedbackService.this, "Feedback Failed", Toast.LENGTH_LONG).show();     
	            }
			 });
			e.printStackTrace();
		}
		// Always false; onStart ignores the result.
		return false;
	}

	private void writeXml(BufferedWriter outputStream, Bundle b)
			throws IllegalArgumentException, IllegalStateException, IOException {
		XmlSerializer serializer = Xml.newSerializer();

		serializer.setOutput(outputStream);
		serializer.startTag("", FEEDBACK);

		serializer.startTag("", TEXT);
		serializer.text(b.getString(Intent.EXTRA_TEXT));
		serializer.endTag("", TEXT);

		serializer.startTag("", REFUUID);
		// EXTRA_SUBJECT is reused to carry the reference id.
		serializer.text(b.getString(Intent.EXTRA_SUBJECT));
		serializer.endTag("", REFUUID);

		serializer.startTag("", TIME_STAMP);
		// The offset is a quoted literal, which matches the time only because the time zone is set
		// to UTC on the next line.
		SimpleDateFormat timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'", Locale.US);
		timestamp.setTimeZone(TimeZone.getTimeZone("UTC"));
		serializer.text(timestamp.format(new Date()));

		serializer.endTag("", TIME_STAMP);
		serializer.endTag("", FEEDBACK);
		serializer.endDocument();
	}
}
