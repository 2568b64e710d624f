/*
 * Logs in by posting an XML body with the stored e-mail address to the configured login URL and
 * handing a 200 or 201 response to LoginContentHandler. The parser reports back through mHandler,
 * which on AUTHENTICATED starts the service named by the caller extra; only
 * UpdateService.CALLER_UPDATE is handled. An unknown host shows an error toast when the app is
 * visible and repeats the whole request after five minutes on the same worker thread.
 */
package com.meldavo.service;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.widget.Toast;

import com.meldavo.ConfGeniusApplication;
import com.meldavo.ConfGeniusUrls;
import com.meldavo.ConfgeniousPreferences;
import com.meldavo.R;
import com.meldavo.xml.LoginContentHandler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.xmlpull.v1.XmlSerializer;

public class LoginService extends NetworkRequestService {
	/**
	 * Read from the CALLER extra on each run (-1 when missing) and checked later in mHandler to
	 * decide what to start after authentication.
	 */
	int caller;
	
	@Override
	public boolean runRequest(Intent intent) {
		try {
			caller = intent.getIntExtra(CALLER, -1);
			HttpPost httpConn = new HttpPost(
					ConfGeniusUrls.getInstance(this).LOGIN);
			addRequiredParams(httpConn);
			HttpClient httpClient = HttpsNetworkManager.getDefaultHttpClient();

			// The body is written to a private temp file first so it can be sent as a FileEntity.
			File temp = File.createTempFile("temp", "xml", getDir("temp",
					MODE_PRIVATE));

			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(

			new FileOutputStream(temp)));
			writeXml(out);
			out.close();

			FileEntity entity = new FileEntity(temp, null);
			entity.setContentType("text/xml");
			httpConn.setEntity(entity);

			HttpResponse response = httpClient.execute(httpConn);
			// Any other status code ends the request with no message and no retry.
			switch (response.getStatusLine().getStatusCode()) {
			case HTTP_OK_200:
			case HTTP_OK_201:
				InputStream in = response.getEntity().getContent();
				InputStreamReader isr = new InputStreamReader(in);
				Xml.parse(isr, new LoginContentHandler(this, mHandler));
				break;
			default:
				break;
			}
		}catch (UnknownHostException e) {
			ConfGeniusApplication app = (ConfGeniusApplication) getApplication();
	        if (app.isApplicationVisible()) {	
	            getHandler().post(new Runnable() {
	                @Override
	                public void run() {	          
	                    Toast.makeText(LoginService.this.getApplicationContext(),
	                        R.string.error_updating, Toast.LENGTH_SHORT).show();  
	                }
	            });
	        }
	        // retry after five minutes
	        synchronized (this) {
	            try {
	                // wait needs this object's monitor, hence the synchronized block; the retry
	                // runs on this same thread and repeats each time the host is still unknown.
	                this.wait(1000*60*5);
	                runRequest(intent);
	            } catch (Exception e1) {

	            }
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private void writeXml(BufferedWriter outputStream)
			throws IllegalArgumentException, IllegalStateException, IOException {
		XmlSerializer serializer = Xml.newSerializer();

		serializer.setOutput(outputStream);
		serializer.startTag("", "request");

		serializer.startTag("", "username");
		String name = "anonymous";
		name = ConfgeniousPreferences.getSharedPreferences(this).getString("emailAdd", "anonymous");
		// An empty stored address also falls back to "anonymous", so the username element always
		// has text.
		if (name.equals(""))
			name = "anonymous";
		serializer.text(name);
		
		serializer.endTag("", "username");
		// The password element is written with no text.
		serializer.startTag("", "password");

		serializer.endTag("", "password");

		serializer.endTag("", "request");
		serializer.endDocument();
	}

	/**
	 * Created with the service object, so it runs on that thread's looper; the login parser sends
	 * its results here.
	 */
	private Handler mHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	        switch (msg.what) {            
	            case LoginContentHandler.AUTHENTICATED:
	                switch (caller) {
	                    case UpdateService.CALLER_UPDATE:
	                        // After a login started by UpdateService, the update is launched again
	                        // now that the login has succeeded.
	                        startService(new Intent(LoginService.this, UpdateService.class));
	                        break;
	                }
	                break;          
	        }
	    }
	};
}
