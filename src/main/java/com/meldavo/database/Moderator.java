/*
 * Pairs a category with a person's temp string, filled by addValue from parsed tags. It converts
 * lists of these pairs to and from "category;person" text and sorts parsed lists by category.
 */
package com.meldavo.database;

import android.content.Context;
import android.text.TextUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class Moderator extends CommonHolder
{
	private String person="";
	private String category="";
	
	@Override
	public void addValue(String tag, Object resultString,Context ctx) {
		
		
		if(tag.equals("person"))
		{
			this.person=((Person) resultString).getTemp();
		}
		else if(tag.equals("category"))
		{
			this.category=(String) resultString;
		}
	}
	public String getPerson() {
		return person;
	}
	public void setPerson(String person) {
		this.person = person;
	}
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	/**
	 * Null or empty input gives an empty vector. Otherwise each comma-separated entry becomes one
	 * Moderator; for example, "Chair;p1,Panel" gives (Chair, p1) and (Panel, empty person).
	 */
	public static Vector<Moderator> getModeratorVector(String input)
	{
		String[] presenterInputArray;
		Vector<Moderator> presenterVector;
		if(TextUtils.isEmpty(input))
		{
			presenterVector = new Vector<Moderator>();
		}
		else
		{
			presenterInputArray = input.split(",");
			presenterVector = new Vector<Moderator>();
			// An exception while building, such as from an entry of only ";" that splits into no
			// parts, is printed, and the moderators added so far are returned unsorted.
			try {
				for(String pres: presenterInputArray)
				{
					String[] presenterValueArray = pres.split(";");
					Moderator presenter = new Moderator();
					presenter.setCategory(presenterValueArray[0]);
					if(presenterValueArray.length > 1)
					{
						presenter.setPerson(presenterValueArray[1]);
					}
					presenterVector.add(presenter);
				}
				// Sorts in place by category using String.compareTo, so the ordering is
				// case-sensitive and uppercase letters sort before lowercase.
				Collections.sort(presenterVector,new Comparator<Moderator>()
						{
					@Override
					public int compare(Moderator object1, Moderator object2)
					{
						return object1.category.compareTo(object2.category);
					}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return presenterVector;
	}
	
	/**
	 * Writes the format getModeratorVector reads, one "category;person" string per moderator.
	 */
	public static Vector<String> convertToStringVector(Vector<Moderator>presenterInputVector)
	{
		Vector<String> presenterVector = new Vector<String>();
		for(Moderator presenter: presenterInputVector)
		{
			StringBuilder sb = new StringBuilder();
			sb.append(presenter.getCategory());
			sb.append(";");
			sb.append(presenter.getPerson());
			presenterVector.add(sb.toString());
		}
		return presenterVector;
	}
	
}
