/*
 * Holds one labelled row of contact-style data: a key and value, a category from the CATEGORY
 * constants, a type from the TYPE constants, a row type marking a section header or a value row,
 * an attached object and an icon flag. Key, value, category and type have setters; the rest is
 * fixed at construction.
 */
package com.meldavo.database;

public class KeyValuePair {
	private String key, value;
	private int category, type;
	public static final int
			CATEGORY_PHONE = 1,
			CATEGORY_EMAIL = 2,
			CATEGORY_WEBSITE = 3,
			CATEGORY_ADDRESS = 4,
			CATEGORY_MAP = 5,
			CATEGORY_FAX = 6;

	public static final int
			TYPE_OTHER = 5,
			TYPE_HOME = 1,
			TYPE_HOME_FAX = 4,
			TYPE_WORK = 2,
			TYPE_WORK_FAX = 3;

	public static final int
			ROW_TYPE_SECTION = 1,
			ROW_TYPE_VALUE = 2;

	/**
	 * The two- and four-argument constructors leave this at 0, which matches neither ROW_TYPE
	 * constant.
	 */
	private int rowType;

	private Object object;
	private boolean showIconImage;

	public KeyValuePair(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public KeyValuePair(String key, String value, int category, int type) {
		this.key = key;
		this.value = value;
		this.category = category;
		this.type = type;
	}

	/**
	 * Defaults the row type to ROW_TYPE_VALUE; both object-taking constructors leave type at 0.
	 */
	public KeyValuePair(String key, String value, int category, Object object, boolean showIconImage) {
		this(key, value, category, object, ROW_TYPE_VALUE, showIconImage);
	}

	public KeyValuePair(String key, String value, int category, Object object, int rowType, boolean showIconImage) {
		this.key = key;
		this.value = value;
		this.category = category;
		this.object = object;
		this.rowType = rowType;
		this.showIconImage = showIconImage;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getRowType() {
		return rowType;
	}

	public int getCategory() {
		return category;
	}

	public int getType() {
		return type;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Object getObject() {
		return object;
	}

	public boolean isShowIconImage() {
		return showIconImage;
	}
}
