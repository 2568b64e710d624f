/*
 * Shows SearchFragment in the root view container and relies on MegActivity for session tracking,
 * notification dialogs and the search-key tab switch.
 */
package com.meldavo.fragment.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.meldavo.R;
import com.meldavo.fragment.SearchFragment;

public class SearchActivity extends MegActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_view);
		Fragment fragment = new SearchFragment();
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.rootView, fragment);
		fragmentTransaction.commit();
	}
}
