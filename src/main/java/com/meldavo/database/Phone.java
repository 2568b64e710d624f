package com.meldavo.database;

import android.content.Context;

import java.util.Vector;

/**
 * The Class Phone.
 */
public class Phone extends CommonHolder {

	/** The number. */
	private String number = "";

	/** The type. */
	private String type = "";

	/**
	 * Holds the text of a "phone" tag. It is separate from number and type.
	 */
	private String temp;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.meldavo.database.CommonHolder#addValue(java.lang.String, java
	 * .lang.Object, android.content.Context)
	 */
	@Override
	public void addValue(String tagName, Object object, Context context) {
		if (tagName.equals("number"))
			number = (String) object;
		else if (tagName.equals("type"))
			type = (String) object;
		else if (tagName.equals("phone"))
			temp = (String) object;
	}

	/**
	 * Gets the number.
	 * 
	 * @return the number
	 */
	public String getNumber() {
		return number;
	}

	/**
	 * Sets the number.
	 * 
	 * @param number
	 *            the new number
	 */
	public void setNumber(String number) {
		this.number = number;
	}

	/**
	 * Gets the type.
	 * 
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * Sets the type.
	 * 
	 * @param type
	 *            the new type
	 */
	public void setType(String type) {
		this.type = type;
	}

	public String getTemp() {
		return temp;
	}

	public void setTemp(String temp) {
		this.temp = temp;
	}

	/**
	 * Parses the form "number;type" with entries separated by commas. For example,
	 * "123;work,456;home" gives two phones. An entry with no ';' throws on valueArray[1] and is
	 * skipped. An empty string gives an empty vector, and null gives null.
	 */
	public static Vector<Phone> getPhoneVector(String inputVector) {
		if (inputVector == null) {
			return null;
		}
		String phoneArray[] = inputVector.split(",");
		Vector<Phone> phoneVector = new Vector<Phone>();
		for (String phoneInput : phoneArray) {
			String valueArray[] = phoneInput.split(";");
			Phone phone = new Phone();
			try {
				phone.setNumber(valueArray[0]);
				phone.setType(valueArray[1]);
				phoneVector.add(phone);
			} catch (Exception e) {

			}
		}
		return phoneVector;
	}

	/**
	 * This is the inverse of getPhoneVector. A number or type that contains ',' or ';' will not
	 * split back into the same entries.
	 */
	public static Vector<String> convertToStringVector(Vector<Phone> inputVector) {
		Vector<String> phoneVector = new Vector<String>();
		for (Phone phone : inputVector) {
			StringBuilder builder = new StringBuilder();
			builder.append(phone.getNumber()).append(";")
					.append(phone.getType());
			phoneVector.add(builder.toString());
		}
		return phoneVector;
	}
}
