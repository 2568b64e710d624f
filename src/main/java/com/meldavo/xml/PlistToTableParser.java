package com.meldavo.xml;

import android.content.Context;

import com.meldavo.database.MapAnnotation;

import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a location's annotation plist: a top-level dict whose plain values (the default_* colors
 * and border widths) go into the result table as strings, and whose "annotations" array holds
 * one dict per annotation (x, y, width, height as fractions of the map image, title, booth_uuid,
 * location_uuid, map_uuid), each stored as a MapAnnotation row of the location.
 */
public class PlistToTableParser extends DefaultHandler {

	private String locationUuid;
	private Hashtable<String, Object> result;
	private Context context;
	private StringBuilder sb = new StringBuilder();
	private String key;
	private int dictDepth;
	private MapAnnotation annotation;

	public PlistToTableParser(String locationUuid, Hashtable<String, Object> result, Context context) {
		this.locationUuid = locationUuid;
		this.result = result;
		this.context = context;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {
		sb.setLength(0);
		// Depth 1 is the top dict and 2 an annotation dict in the array; each depth-2 start begins
		// a new row.
		if (localName.equals("dict") && ++dictDepth == 2) {
			annotation = new MapAnnotation(locationUuid);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		sb.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		String text = sb.toString().trim();
		// Cleared here as well, so a container's end tag sees only the text after its last child.
		sb.setLength(0);
		if (localName.equals("key")) {
			key = text;
		} else if (localName.equals("dict")) {
			// The old depth is compared before it drops, so the row is inserted as its own dict
			// closes.
			if (dictDepth-- == 2) {
				annotation.insert(context);
			}
		} else if (!localName.equals("array") && !localName.equals("plist")) {
			// Any other element is a value; <true/> and <false/> carry it in their name.
			String value = localName.equals("true") || localName.equals("false") ? localName : text;
			// Values nested deeper than an annotation dict are read but stored nowhere.
			if (dictDepth == 1) {
				result.put(key, value);
			} else if (dictDepth == 2) {
				// A key repeated within one dict is passed again for the same row.
				annotation.addValue(key, value, context);
			}
		}
	}
}
