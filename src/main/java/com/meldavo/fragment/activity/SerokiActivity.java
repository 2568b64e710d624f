/*
 * Hosts SerokiFragment, whose view holds a WebView, and lets callers navigate back in it or reload
 * its home page.
 */
package com.meldavo.fragment.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.webkit.WebView;

import com.meldavo.R;
import com.meldavo.fragment.detail.SerokiFragment;

public class SerokiActivity extends MegActivity {
	private SerokiFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_view);
		fragment = new SerokiFragment();
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.rootView, fragment);
		fragmentTransaction.commit();
	}
	
	/**
	 * Goes back one page as a side effect and returns true when the WebView has history; otherwise
	 * returns false and changes nothing. The fragment's view must already exist.
	 */
	public boolean canGoBack() {
		boolean canGoBack = false;
		if(((WebView)fragment.getView().findViewById(R.id.webView)).canGoBack()) {
			((WebView)fragment.getView().findViewById(R.id.webView)).goBack();
			canGoBack = true;
		}
		return canGoBack;
	}

	public void loadHomePage() {
		fragment.loadHomePage();
	}


}
