// Stand-in for the longevitysoft plist library (com.longevitysoft.android.xml.plist.domain.PList): holds the parsed root object.
package com.longevitysoft.android.xml.plist.domain;

/**
 * The root of a parsed plist: dict is a java.util.Map, array a java.util.List, string a String,
 * integer a Long, real a Double, true/false a Boolean, date a java.util.Date, data a byte[].
 */
public class PList {

	private Object root;

	public PList(Object root) {
		this.root = root;
	}

	public Object getRootElement() {
		return root;
	}
}
