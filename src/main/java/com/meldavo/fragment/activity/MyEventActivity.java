/*
 * Shows the MyEventList fragment in the root view container and adds nothing beyond what
 * MegActivity provides, such as Flurry sessions and notification dialogs.
 */
package com.meldavo.fragment.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.meldavo.R;
import com.meldavo.fragment.list.MyEventList;

public class MyEventActivity extends MegActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_view);
		Fragment overview = new MyEventList();
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.rootView, overview);
		fragmentTransaction.commit();
	}
	
}
