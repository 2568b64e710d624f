/*
 * Builds a two-line list adapter with three label/value rows: the app's version name from the
 * package manager, the data version from Version, and a build hash string resource. createAdapter
 * fills the rows once, and getView puts each label in the first line in black and its value in the
 * second.
 */
package com.meldavo.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.database.KeyValuePair;
import com.meldavo.database.Version;

public class VersionInfoAdapter extends ArrayAdapter<KeyValuePair> {

	/**
	 * Uses the stock two-line layout with text1 as the field ArrayAdapter fills from toString,
	 * which getView then overwrites.
	 */
	private VersionInfoAdapter(Context context) {
		super(context, android.R.layout.simple_list_item_2, android.R.id.text1);
	}

	public static ArrayAdapter<KeyValuePair> createAdapter(Context context) {
		VersionInfoAdapter adapter = new VersionInfoAdapter(context);

		PackageManager manager = context.getPackageManager();
		// The version name lookup runs first, so if the package is not found no row is added and
		// an empty adapter is returned.
		try {
			adapter.add(new KeyValuePair(context
					.getString(R.string.bundle_version), manager
					.getPackageInfo(context.getPackageName(), 0).versionName));
			adapter.add(new KeyValuePair(context
					.getString(R.string.data_version), String.valueOf(Version
					.getVersion(context))));
			adapter.add(new KeyValuePair(context.getString(R.string.sha1),
					context.getString(R.string.git_sha1)));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return adapter;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		KeyValuePair pair = getItem(position);

		View view = super.getView(position, convertView, parent);

		TextView tv = (TextView) view.findViewById(android.R.id.text1);
		tv.setText(pair.getKey());
		tv.setTextColor(Color.BLACK);

		TextView tv2 = (TextView) view.findViewById(android.R.id.text2);
		tv2.setText(pair.getValue());

		return view;
	}

}
