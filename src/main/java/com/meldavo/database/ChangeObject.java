/*
 * Applies one parsed change record to the database: the type and version tags must arrive before
 * the nested holder, which is then inserted, deleted or updated only when the stored data version
 * is lower than the change version. For example, stored 12 and change 13 applies the change and
 * records 13, while change 12 is skipped.
 */
package com.meldavo.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldavo.ConfgeniousPreferences;
import com.meldavo.xml.ConAngelXmlTags;

public class ChangeObject extends CommonHolder implements ConAngelXmlTags.ChangeObjectXmlTags {

	private String type,version;
	public static String TYPE_ADD = "add";
	public static String TYPE_DELETE = "delete";
	public static String TYPE_UPDATE = "modify";
	@Override
	public void addValue(String tag, Object value, Context context) {
		if (tag.equals("type")) {
			type = (String) value;
		} else if (tag.equals("version")) {
			version = (String) value;
		} else if (value instanceof CommonHolder) {
			SharedPreferences sharePref = ConfgeniousPreferences
					.getSharedPreferences(context);
			int currentVersion = Version.getVersion(context);
			if (currentVersion < Integer.parseInt(version)) {
				SharedPreferences.Editor edit = sharePref.edit();
				// A type other than add, delete or modify changes nothing and leaves the version
				// as it was.
				if (TYPE_ADD.equals(type)) {
					((CommonHolder) value).insert(context);
					Version ver = new Version();
					ver.setVersion(version);
					ver.update(context);
				} else if (TYPE_DELETE.equals(type)) {
					((CommonHolder) value).delete(context);
					Version ver = new Version();
					ver.setVersion(version);
					ver.update(context);
				} else if(TYPE_UPDATE.equals(type)){
					((CommonHolder) value).update(context);
					Version ver = new Version();
					ver.setVersion(version);
					ver.update(context);
				}
				edit.commit();

			}

		}

	}

}
