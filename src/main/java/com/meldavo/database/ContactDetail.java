/*
 * Holds the address, websites, phones and emails of one owner, linked to it by uuid, and moves
 * them between parsed values, a row of the contact detail content provider and ContentValues.
 * Websites, phones and emails are vectors in memory but single text columns in the row.
 * getContentValues turns each vector into one string with the CommonHolder, Phone and Email
 * converters, and setValues turns the strings back into vectors. Rows are found, updated and
 * deleted by uuid, which is not unique in this table; _id is the primary key.
 */
package com.meldavo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.meldavo.ConfgeniousPreferences;
import com.meldavo.xml.ConAngelXmlTags;

import java.util.HashMap;
import java.util.Vector;

/**
 * Data class for keeping data for Contact Detail
 */
public class ContactDetail extends CommonHolder implements ConAngelXmlTags.ContactDetailXmlTags {

  
  // ID of the contact detail. Corresponds to the _id for the SQLite table.
  private int id;

  // Country
  private String country = "";
  // City.
  private String city = "";
  // ZIP
  private String zip = "";
  // Address.
  private String address = "";
  // Vector containing all the websites.
  private Vector<String> webSites = new Vector<String>();
  // Vector containing all the phones.
  private Vector<Phone> phones = new Vector<Phone>();
  // Vector containing all the email.
  private Vector<Email> email = new Vector<Email>();
  
  /**
   * Links the row to its owner; Company sets it to its own uuid before insert and update.
   */
  private String uuid;

  
  public ContactDetail() {

  }

  public ContactDetail(int id) {

  }



  public int getId() {
    return this.id;
  }



  public void setId(int id) {
    this.id = id;
  }


  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  /**
   * Null values are ignored. Country, city, zip and address overwrite earlier values. Each
   * non-empty website, phone number or email address is appended, so repeated tags accumulate and
   * duplicates are kept, while empty ones are dropped.
   */
  public void addValue(String paramName, Object paramValue, Context context) {

    if (paramValue != null) {
      if (paramName.equals("country")) {
        this.country = (String) paramValue;
      } else if (paramName.equals("city")) {
        this.city = (String) paramValue;
      } else if (paramName.equals("zip")) {
        this.zip = (String) paramValue;

      } else if (paramName.equals("address")) {
        this.address = (String) paramValue;

      } else if (paramName.equals("website")) {

        if(((String) paramValue).length() > 0)
        {
          webSites.addElement((String) paramValue);
        }
      }
      else if (paramName.equals("phone")) {
        if(((Phone) paramValue).getNumber().length() > 0)
        {
          phones.addElement((Phone) paramValue);
        }
      }
      else if (paramName.equals("email")) {
         if(((Email) paramValue).getAddress().length() > 0)
        {
          email.addElement((Email) paramValue);
        }
      }
    }
  }

  // This function sets the ContactDetail object with values from the column of SQLite result
  public void setValues(Cursor cur) {

    // Columns are read by position in table order: _id, uuid, country, city, zip, address,
    // websites, phones, emails, as in CREATE_TABLE_QUERY.
    int index=-1;
    this.id=cur.getInt(++index);
    this.uuid = cur.getString(++index);
    this.country=cur.getString(++index);
    this.city=cur.getString(++index);
    this.zip=cur.getString(++index);
    this.address=cur.getString(++index);

    // A null column also gives an empty vector, because of the null check below.
    String webString=cur.getString(++index);

    // A websites string of one character or less after trimming leaves webSites empty.
    if (webString!=null && webString.trim().length()>1)
      this.webSites = getVector(webString);
    else
      this.webSites = new Vector<String>();
    // The next two columns are handed unchanged to the Phone and Email parsers.
    this.phones = Phone.getPhoneVector(cur.getString(++index));
    this.email= Email.getEmailVector(cur.getString(++index));

  }


  public String getUuid(){
    return this.uuid;
  }

  public String getCountry() {
    return country;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public String getCity() {
    return city;
  }

  public void setCity(String city) {
    this.city = city;
  }

  public String getZip() {
    return zip;
  }

  public void setZip(String zip) {
    this.zip = zip;
  }

  public String getAddress() {
    return address;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public Vector<String> getWebSites() {
    return webSites;
  }

  public void addWebSites(String webSites) {
    this.webSites.addElement(webSites);
  }

  public Vector<Phone> getPhones() {
    return phones;
  }

  public void addPhones(Phone number) {
    this.phones.addElement(number);
  }

  public Vector<Email> getEmail() {
    return email;
  }

  public void addEmail(Email email) {
    this.email.addElement(email);
  }
  
  /**
   * _id is left out, so inserts do not set it. webSites is passed as a shallow clone, while phones
   * and emails are first turned into string vectors by Phone and Email.
   */
  public ContentValues getContentValues() {
    ContentValues initialValues = new ContentValues();
    initialValues.put(ContactDetailMetaData.uuid, getUuid());
    initialValues.put(ContactDetailMetaData.country, getCountry());
    initialValues.put(ContactDetailMetaData.city, getCity());
    initialValues.put(ContactDetailMetaData.zip, getZip());
    initialValues.put(ContactDetailMetaData.address, getAddress());
    initialValues.put(ContactDetailMetaData.websites,
            convertVectorToString((Vector<String>) webSites.clone()));
    initialValues.put(ContactDetailMetaData.phones,
            convertVectorToString(Phone.convertToStringVector(getPhones())));
    initialValues.put(ContactDetailMetaData.emails,
            convertVectorToString(Email.convertToStringVector(getEmail())));

    return initialValues;
  }
  
  
  public void update(Context context) {
    // Rewrites every row with this uuid, since uuid is not unique in the table.
    context.getContentResolver().update(ContactDetailMetaData.CONTENT_URI, getContentValues(), ContactDetailMetaData.uuid + "=?", new String[] { uuid });

  }

  public void insert(Context context) {
    // Adds a new row on each call; calling it twice for one uuid leaves two rows, and
    // getContactDetails then returns only the first.
    context.getContentResolver().insert(ContactDetailMetaData.CONTENT_URI, getContentValues());
  }
  
  
  /**
   * Returns null when no row has this uuid, and the first row when several do.
   */
  public static ContactDetail getContactDetails(Context context, String uuid)
  {
    String where = ContactDetailMetaData.uuid + "=?";

    ContactDetail contactDetails = null;
    Cursor cur = context.getContentResolver().query(ContactDetailMetaData.CONTENT_URI, null, where, new String[] { uuid }, null);

    if (cur.moveToFirst()) {
      contactDetails = new ContactDetail();
      contactDetails.setValues(cur);
    }
    cur.close();
    return contactDetails;
  }

  /**
   * Splits uuids on commas and queries all matches at once: "a,b" gives "uuid=? or uuid=?" with
   * the split array as arguments. Entries are not trimmed, so "a, b" looks for " b". A blank
   * string returns an empty vector without a query.
   */
  public static Vector<ContactDetail> getContactDetailVector(Context context, String uuids) {

    Vector<ContactDetail> contactDetailsVector;
    if (uuids.trim().length() == 0) {
      contactDetailsVector = new Vector<ContactDetail>();
    } else {
      String[] uuidArray = uuids.split(",");
      StringBuffer whereBuffer = new StringBuffer();
      int i = 0;
      for (String uuid : uuidArray) {
        whereBuffer.append(ContactDetailMetaData.uuid).append("=").append("?");
        if (i < uuidArray.length - 1) {
          whereBuffer.append(" or ");
        }
        ++i;
      }

      contactDetailsVector = new Vector<ContactDetail>();

      // Query SQLite
      Cursor cur = context.getContentResolver().query(ContactDetailMetaData.CONTENT_URI, null, whereBuffer.toString(), uuidArray, null);

      // The cursor is checked for null before use and closed only when it exists.
      while (cur != null && cur.moveToNext()) {
        ContactDetail contactDetail = new ContactDetail();
        contactDetail.setValues(cur);
        contactDetailsVector.add(contactDetail);
      }
      if (cur != null) {
        cur.close();
      }
    }
    return contactDetailsVector;
  }

  // Collect the ids of the contact details as strings
  public static Vector<String> convertToStringVector(Vector<ContactDetail> contactDetailVector) {
    // Returns null for null input, and otherwise each id as a decimal string in vector order. Only
    // setValues and setId set ids, so any other object gives "0".
    Vector<String> vec;
    if (contactDetailVector == null) {
      vec = null;
    } else {
      vec = new Vector<String>();
      for (ContactDetail contactDetail : contactDetailVector) {
        vec.add(String.valueOf(contactDetail.getId()));
      }
    }
    return vec;
  }

  public static void delete(Context context,String uuid)
    {
       // Prints the uuid to standard output, then deletes every row with that uuid.
       System.out.println("Deleting for UUID "+uuid);
       context.getContentResolver().delete(ContactDetailMetaData.CONTENT_URI, ContactDetailMetaData.uuid + "=?", new String[] { uuid });
    }
  /**
   * Deletes by this object's uuid, so it removes all rows that share it.
   */
  public void delete(Context context){delete(context,this.uuid);}

  /**
   * Name, URI and column names of the contact_detail table.
   */
  public static final class ContactDetailMetaData implements BaseColumns {
    private ContactDetailMetaData() {
    }

    public static final int TABLE_CODE = 2;
    public static final String TABLE_NAME = "contact_detail";

    public static final Uri CONTENT_URI = Uri.withAppendedPath(ConfgeniousPreferences.getInstance(null).CONTENT_URI, TABLE_NAME);
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.sampledev.contact_detail";

    public static final String uuid = "uuid";

    public static final String country = "country";

    public static final String city = "city";

    public static final String zip = "zip";

    public static final String address = "address";

    public static final String websites = "websites";

    public static final String phones = "phones";


    public static final String emails = "emails";

    /**
     * _id is the integer primary key and uuid a plain text column, so several rows may share a
     * uuid; the column order fixes the positions read by setValues.
     */
    public static final String CREATE_TABLE_QUERY = "create table " + TABLE_NAME + " (" + _ID + " integer primary key," + uuid + " text," +
            country + " text," + city + " text," + zip + " text," + address + " text," + websites + " text," +
            phones + " text," + emails + " text);";
    /**
     * The static block maps each listed name to itself in contactDetailsProjectionMap.
     */
    public static final String[] colunmArray = {_ID, country, city, zip, address, websites, phones, emails};

    public static final HashMap<String, String> contactDetailsProjectionMap = new HashMap<String, String>();

    static {
      int length = colunmArray.length;
      for (int i = 0; i < length; ++i) {
        contactDetailsProjectionMap.put(colunmArray[i], colunmArray[i]);
      }
    }
  }
}
