/*
 * Synchronizes event data: with valid authorization it sends a GET to the sync URL with the stored
 * data version and feeds a 200 or 201 response to EventsDataXmlParser. Without valid authorization
 * it starts LoginService tagged with CALLER_UPDATE, whose handler starts this service again once
 * authenticated. The application's update-running flag is set for the length of each attempt.
 */
package com.meldavo.service;

import android.content.Intent;
import android.util.Xml;
import android.widget.Toast;

import com.meldavo.ConfGeniusApplication;
import com.meldavo.ConfGeniusUrls;
import com.meldavo.R;
import com.meldavo.database.Event;
import com.meldavo.database.Version;
import com.meldavo.xml.EventsDataXmlParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class UpdateService extends NetworkRequestService {
	public static String DEBUG_SYNC = "syncXmlPath";
	/**
	 * Value put in the CALLER extra so LoginService knows to start this service again after login.
	 */
	public static final int CALLER_UPDATE = 1;

	@Override
	public boolean runRequest(final Intent intent) {
		ConfGeniusApplication app = (ConfGeniusApplication) getApplication();
		if (app.isAuthValid()) {
			app.setUpdateRunning(true);
			HttpGet httpConn = new HttpGet(
					ConfGeniusUrls.getInstance(this).SYNCHRONIZE);
			addRequiredParams(httpConn);
			addAuthorizationKey(httpConn);
			int version = Version.getVersion(this);
			// only synchronize when a data version is already known
			if (version > 0) {
				httpConn.addHeader(KEY_LAST_KNOWN_VERSION, "" + version);
				HttpClient httpClient = HttpsNetworkManager.getDefaultHttpClient();
				try {
					HttpResponse response = httpClient.execute(httpConn);
					// Only 200 and 201 are handled; any other status leaves the data unchanged and
					// shows no message.
					switch (response.getStatusLine().getStatusCode()) {
					case HTTP_OK_200:
					case HTTP_OK_201:
						InputStream in = response.getEntity().getContent();
						InputStreamReader isr = new InputStreamReader(in);
						Xml.parse(isr, new EventsDataXmlParser(UpdateService.this));
						// The toast is posted only while the app is visible, so background syncs
						// finish silently.
						if (app.isApplicationVisible()) {	
							getHandler().post(new Runnable() {
							    @Override
							    public void run() {	          
							        Toast.makeText(UpdateService.this,R.string.successfully_updated,
									Toast.LENGTH_SHORT).show();   
							    }
							});
						}
						break;
					}
				}catch (UnknownHostException e) {
			        if (app.isApplicationVisible()) {	
			            getHandler().post(new Runnable() {
			                @Override
			                public void run() {	          
			                    Toast.makeText(UpdateService.this,
			                        R.string.error_updating, Toast.LENGTH_SHORT).show();  
			                }
			            });
			        }
			        // retry after five minutes
			        synchronized (this) {
			        	// Cleared before the five-minute wait; the retried runRequest sets it
			        	// again, and it is cleared once more after that retry returns.
			        	app.setUpdateRunning(false);
			            try {
			                this.wait(1000*60*5);
			                runRequest(intent);
			            } catch (Exception e1) {
			            }
			        }
						
				} catch (Exception e) {
					// Any other failure passes a null values array to bulkInsert on the events URI
					// before the stack trace is printed.
					getContentResolver().bulkInsert(Event.EventsMetaData.CONTENT_URI,
							null);
					e.printStackTrace();
				}
			}
			// Also reached when the version is 0 or below, so the flag is cleared even though no
			// request was sent.
			app.setUpdateRunning(false);
		} else {
			Intent intentLoginService = new Intent(this, LoginService.class);
			// LoginService reads this extra and, on AUTHENTICATED, starts UpdateService again.
			intentLoginService.putExtra(CALLER, CALLER_UPDATE);
			startService(intentLoginService);
		}
		return false;
	}
}
