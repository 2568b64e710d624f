// Stand-in for the longevitysoft plist library (com.longevitysoft.android.xml.plist.PListXMLHandler): builds a PList from SAX events.
package com.longevitysoft.android.xml.plist;

import android.util.Base64;

import com.longevitysoft.android.xml.plist.domain.PList;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PListXMLHandler extends DefaultHandler {

	private PList plist;
	// Open dicts and arrays, innermost first, with the key each one will be stored under.
	private LinkedList<Object> containers = new LinkedList<Object>();
	private LinkedList<String> keys = new LinkedList<String>();
	private String key;
	private StringBuilder text = new StringBuilder();

	public PList getPlist() {
		return plist;
	}

	// The plist DOCTYPE names Apple's DTD; it is not fetched.
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		text.setLength(0);
		if (qName.equals("dict") || qName.equals("array")) {
			keys.push(key);
			key = null;
			containers.push(qName.equals("dict") ? new LinkedHashMap<String, Object>() : new ArrayList<Object>());
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String s = text.toString();
		Object value;
		if (qName.equals("key")) {
			key = s;
			return;
		} else if (qName.equals("dict") || qName.equals("array")) {
			value = containers.pop();
			key = keys.pop();
		} else if (qName.equals("string")) {
			value = s;
		} else if (qName.equals("integer")) {
			value = Long.valueOf(s.trim());
		} else if (qName.equals("real")) {
			value = Double.valueOf(s.trim());
		} else if (qName.equals("true") || qName.equals("false")) {
			value = Boolean.valueOf(qName);
		} else if (qName.equals("date")) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				value = format.parse(s.trim());
			} catch (ParseException e) {
				throw new SAXException(e);
			}
		} else if (qName.equals("data")) {
			value = Base64.decode(s, Base64.DEFAULT);
		} else {
			return;
		}
		if (containers.isEmpty()) {
			plist = new PList(value);
		} else if (containers.peek() instanceof Map) {
			((Map<String, Object>) containers.peek()).put(key, value);
		} else {
			((List<Object>) containers.peek()).add(value);
		}
	}
}
