package com.meldavo.database;

import android.content.Context;

import java.util.Vector;

public class Email extends CommonHolder {

	private String temp;
	private String address = "";
	private String type = "";

	/**
	 * Any name other than address or type is stored in temp, so a later unknown tag overwrites an
	 * earlier one.
	 */
	public void addValue(String name, Object value, Context context) {
		if (name.equals("address"))
			address = (String) value;
		else if (name.equals("type"))
			type = (String) value;
		else
			temp = (String) value;
	}

	/**
	 * @return the temp
	 */
	public String getTemp() {
		return temp;
	}

	/**
	 * @return the address
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * @param address
	 *            the address to set
	 */
	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Parses "address;type" entries separated by commas. An empty input returns an empty vector.
	 * An entry without ";" keeps its address with an empty type, because the exception
	 * from the missing second part is swallowed after the address is set.
	 */
	public static Vector<Email> getEmailVector(String idList) {

		if (idList.length() == 0)
			return new Vector<Email>();
		String[] ids = idList.split(",");
		Vector<Email> emailsVector = new Vector<Email>();
		for (String email : ids) {

			Email e = new Email();
			try {
				String[] emailBreakup = email.split(";");
				e.setAddress(emailBreakup[0]);
				e.setType(emailBreakup[1]);
			} catch (Exception ex) {

			}
			emailsVector.add(e);
		}

		return emailsVector;
	}

	public static Vector<String> convertToStringVector(Vector<Email> emails) {
		Vector<String> stringVector = new Vector<String>();
		for (Email email : emails) {
			StringBuilder sb = new StringBuilder();

			sb.append(email.getAddress()).append(";").append(email.getType());
			stringVector.add(sb.toString());
		}
		return stringVector;
	}

}
