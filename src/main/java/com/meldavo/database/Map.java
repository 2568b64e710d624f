/*
 * Links a document to a location by keeping the temp string of each, taken by addValue from parsed
 * Document and Location holders. It converts lists of these links to and from "document;location"
 * text.
 */
package com.meldavo.database;

import android.content.Context;

import java.util.Vector;

public class Map extends CommonHolder
{
	@Override
	public void addValue(String tag, Object resultString,Context ctx) {


		if(tag.equals("document"))
		{
			this.document=((Document) resultString).getTemp();
		}
		else if(tag.equals("location"))
		{
			this.location=((Location) resultString).getTemp();
		}
	}

	public String getDocument() {
		return document;
	}

	public void setDocument(String document) {
		this.document = document;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	private String document="";
	private String location="";


	/**
	 * Each entry becomes "document;location"; for example, document d1 and location l1 give
	 * "d1;l1".
	 */
	public static Vector<String> convertToStringVector(Vector<Map>mapInputVector)
	{
		Vector<String> mapVector = new Vector<String>();
		for(Map map: mapInputVector)
		{
			StringBuilder sb = new StringBuilder();
			sb.append(map.getDocument());
			sb.append(";");
			sb.append(map.getLocation());
			mapVector.add(sb.toString());
		}
		return mapVector;
	}

	/**
	 * Splits the input on commas into entries and each entry on semicolons. Entries with fewer
	 * than two parts are dropped, and anything after a second semicolon is ignored. For example,
	 * "a;b,c" yields one Map (a, b), and an empty string yields an empty vector.
	 */
	public static Vector<Map> getMapVector(String input)

	{
		String[]mapInputArray = input.split(",");
		Vector<Map>mapVector = new Vector<Map>();
		for(String smap: mapInputArray)
		{
			String[] mapValueArray = smap.split(";");
			Map map = new Map();
			if (mapValueArray.length > 1) {
				map.setDocument(mapValueArray[0]);
				map.setLocation(mapValueArray[1]);
				mapVector.add(map);
			}
		}
		return mapVector;
	}
	
}
