/*
 * Shows a configured web page in a WebView and syncs the device's "my plan" session uuids to it.
 * Every page load carries the device token and push token as request headers. When a page
 * finishes, its JavaScript receives those tokens, a timestamp and the uuids read from the session
 * content provider. On each resume the same data is sent by an HTTP PUT in the background, and the
 * WebView then reloads, so the page receives the uuids again through onPageFinished.
 */
package com.meldavo.fragment.detail;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldavo.ConfgeniousPreferences;
import com.meldavo.R;
import com.meldavo.activity.ConfGeniousMainActivity;
import com.meldavo.database.Session;
import com.meldavo.fragment.BaseFragment;
import com.meldavo.service.HttpsNetworkManager;
import com.meldavo.utils.DeviceUuidFactory;
import com.meldavo.utils.Utils;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;

public class SerokiFragment extends BaseFragment {
	/**
	 * Built only once and reused on later onCreateView calls, so the WebView keeps its page and
	 * history.
	 */
	private View mainView;
	private WebView webView;
	private HashMap<String, String> extraHeaders;
	String deviceToken ;
	String deviceApid;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(mainView == null) {
			mainView = View.inflate(getActivity(), R.layout.seroki_fragment, null);
			deviceToken = DeviceUuidFactory.getDeviceUuid(getActivity());
			// Falls back to the device uuid when no "deviceApid" preference is stored, so both
			// headers can then carry the same value.
			deviceApid = ConfgeniousPreferences.getSharedPreferences(getActivity()).getString("deviceApid", DeviceUuidFactory.getDeviceUuid(getActivity()));
			extraHeaders = new HashMap<String, String>();
			extraHeaders.put("X-MEG-Device-Token", deviceToken);
			extraHeaders.put("X-MEG-Push-Token", deviceApid);

			webView = (WebView) mainView.findViewById(R.id.webView);
			loadHomePage();

			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setUseWideViewPort(true);

			webView.requestFocus(View.FOCUS_DOWN);
			webView.setWebViewClient(new WebViewClient () { 
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					try {
						webView.setVisibility(View.VISIBLE);
						getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
						
						getView().findViewById(R.id.feathresImage).setVisibility(View.GONE);
						
						view.requestFocus();
						
						UploadMyPlanAsyncTask uploadMyPlanAsyncTask = new UploadMyPlanAsyncTask();
						// Yields comma-separated uuids, for example "a,b,c", which become the
						// JavaScript array literal ['a','b','c'] below.
						String sessionIds = uploadMyPlanAsyncTask.getMyPlanString(Session.SessionMetaData.CONTENT_URI);
						// With no plan sessions the string is empty and this stays empty, so the
						// page gets [] rather than [''].
						String quotedIds = sessionIds.length() > 0 ? "'" + sessionIds.replace(",", "','") + "'" : "";
						// Timestamp in seconds relative to 2001-01-01 UTC
						webView.loadUrl("javascript:postMyPlanUuids('"+deviceToken+"','"+deviceApid+"',"+(((System.currentTimeMillis() / 1000.0) ) - 978307200.000005)+",["+quotedIds+"])");
					} catch(Exception ex) {}
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					try {
						if(url.startsWith("meglink://")) {
							String mSessionId = url.replace("meglink://", "");
							Intent intent = new Intent("changeCurrentTab");
							intent.putExtra("newTabTag",ConfGeniousMainActivity.TAG_OVERVIEW);
							String targetList = mSessionId.substring(0, mSessionId.indexOf("/"));
							intent.putExtra("targetList", targetList);
							intent.putExtra("uuid", mSessionId.substring(mSessionId.indexOf("/")+1));
							getActivity().sendBroadcast(intent);
						} else if (url.startsWith("tel:")) {
							String phonenumber = url.replace("tel:", "");
							Utils.callNumber(getActivity(), phonenumber);
						} else if (url.startsWith("mailto:")) {
							String email = url.replace("mailto:", "");
							Utils.sendEmail(getActivity(), email, null, null);
						} else {
							// Loading here, instead of letting the WebView follow the link itself,
							// makes every in-page navigation carry extraHeaders too.
							view.loadUrl(url, extraHeaders);
						}
					} catch(Exception ex){}
					// Returning true for every URL means the WebView never navigates on its own;
					// each load goes through the branches above.
					return true;
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					try {
						getView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
					} catch(Exception ex) {}
				}
				
				@Override
			    public void onReceivedSslError(WebView view, SslErrorHandler handler,
			            SslError error) {
			        // Any certificate error stops that load.
			        handler.cancel();
			    }
			});


		} else {
			// The cached view may still be attached to the container from the previous creation;
			// adding a view that already has a parent throws IllegalStateException.
			ViewGroup vg = (ViewGroup) mainView.getParent();
			if(vg!=null) {
				vg.removeView(mainView);
			}
		}

		return mainView;
	}

	@Override
	public void onResume() {
		String url = ConfgeniousPreferences.getInstance(getActivity()).SEROKI_UUID_POST_URL;
		// With no post URL configured there is no upload and no reload on resume.
		if(!TextUtils.isEmpty(url)) {    		
			new UploadMyPlanAsyncTask().execute(ConfgeniousPreferences.getInstance(getActivity()).SEROKI_UUID_POST_URL);
		}
		super.onResume();
	}

	public void loadHomePage() {
		webView.loadUrl(ConfgeniousPreferences.getInstance(getActivity()).SEROKI_MOBILE_WEBSITE_URL, extraHeaders);
	}
	
	/**
	 * Sends the PUT off the UI thread, then reloads the page on the UI thread; the reload fires
	 * onPageFinished, which posts the uuids to JavaScript again.
	 */
	class UploadMyPlanAsyncTask extends AsyncTask<String, Void, Boolean>{
		// Taken while the fragment is attached; the task may run on after the user leaves.
		private final ContentResolver resolver = getActivity().getContentResolver();
    	@Override
    	protected void onPostExecute(Boolean result) {
    		// Reloads whether the upload succeeded or failed.
    		webView.reload();
    	}
    	@Override
    	protected Boolean doInBackground(String... params) {
    		HttpClient client = HttpsNetworkManager.getDefaultHttpClient();
    		HttpPut put = new HttpPut(params[0]);
    		String planIds = getMyPlanString(Session.SessionMetaData.CONTENT_URI); 
    		// Sent even when empty, that is, when no session is in the plan.
    		put.addHeader("X-MEG-MyPlan-Sessions", planIds);
    		put.addHeader("X-MEG-Device-Token", deviceToken);
    		put.addHeader("X-MEG-Push-Token", deviceApid);
    		// Same offset as in onPageFinished: seconds since 2001-01-01 UTC.
    		put.addHeader("X-MEG-Timestamp", String.valueOf(((System.currentTimeMillis() / 1000.0) ) - 978307200.000005));
    		
			try {
				// The response is never read, so only an IOException counts as failure and any
				// HTTP status returns true.
				client.execute(put);
			} catch (IOException e) {
				e.printStackTrace();
	    		return false;
			}
    		return true;
    	}
    	String getMyPlanString(Uri contentUri){    		
    		StringBuilder sb = new StringBuilder();
    		// Keeps only rows whose my_plan is 1; column index 1 in this projection is uuid.
    		Cursor cursor = resolver.query(contentUri, new String[] {"_id", "uuid", "my_plan"}, "my_plan=1", null, null);
    		while (cursor.moveToNext()) {
    			sb.append(cursor.getString(1)).append(",");
    		}
    		// Drops the trailing separator, for example "a,b," becomes "a,b"; an empty builder is
    		// left as it is.
    		if(sb.length() > 0) {
    			sb.deleteCharAt(sb.length()-1);
    		}
    		
    		cursor.close();
    		return sb.toString();
    	}
    }
}
