package com.meldavo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.widget.ImageView;

import com.meldavo.ConfgeniousPreferences;
import com.meldavo.xml.ConAngelXmlTags;

import java.io.File;
import java.io.FileWriter;

/**
 * The Class to act as holder for the DB operations.
 */
public class Product extends CommonHolder implements ConAngelXmlTags.ProductsXmlTags {

	/**
	 * Constructor.
	 */
	public Product() {
		super();

	}

	/** The title. */
	private String title;

	/** The uuid. */
	private String uuid;

	/** The title image. */
	private String titleImage;

	/** The detail image. */
	private String detailImage;

	/** Thumbnail. */
	private String thumbImage;

	/** The description. */
	private String description;

	/** The booth. */
	private String booth;

	/** The event. */
	private String event;

	/** boolean fields. */
	private boolean newProduct;

	private boolean recommended;

	/** The show feedback box. */
	private boolean showFeedbackBox;

	/** Whether the product is on the plan. */
	private boolean myPlan;

	/** ImageView to augment the star image */
	private ImageView starIndicator;

	/** The documents. */
	private String documents;

	/**
	 * The three-argument form does nothing. Product fields are filled only through the overload
	 * that also takes a type.
	 */
	@Override
	public void addValue(String tagName, Object object, Context context) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.meldavo.database.CommonHolder#addValue(java.lang.String, java
	 * .lang.Object, android.content.Context)
	 */
	@Override
	public void addValue(String tagName, Object object, Context context,
			String type) {
		if (tagName.equalsIgnoreCase("title"))
			this.title = (String) object;
		else if (tagName.equalsIgnoreCase("uuid"))
			this.uuid = (String) object;
		else if (tagName.equalsIgnoreCase("title_image"))
			this.titleImage = (String) object;
		else if (tagName.equalsIgnoreCase("detail_image"))
			this.detailImage = (String) object;
		else if (tagName.equalsIgnoreCase("thumb_image"))
			this.thumbImage = (String) object;
		else if (tagName.equalsIgnoreCase("description")) {
			this.description = (String) object;
		} else if (tagName.equalsIgnoreCase("booth") && object instanceof Booth) {
			// A booth or event tag counts only when the value is a Booth or an Event. Only its
			// getTemp() string is kept.
			booth = ((Booth) object).getTemp();
		} else if (tagName.equalsIgnoreCase("event") && object instanceof Event) {
			event = ((Event) object).getTemp();
		} else if (tagName.equalsIgnoreCase("is_new")) {
			// Flags are true only for "true", ignoring case. Any other text gives false.
			newProduct = ((String) object).equalsIgnoreCase("true");
		} else if (tagName.equalsIgnoreCase("recommended")) {
			recommended = ((String) object).equalsIgnoreCase("true");
		} else if (tagName.equalsIgnoreCase("show_feedback_box")) {
			showFeedbackBox = ((String) object).equalsIgnoreCase("true");
		} else if (tagName.equals("my_plan")) {
			// Unlike the flags above, my_plan matches the tag name and "true" exactly, including
			// case.
			myPlan = object.toString().equals("true");
		} else if (tagName.equals("documents")) {
			documents = (String) object;
		}

	}

	/**
	 * The index starts at 0, so the first ++i reads column 1 and _id at column 0 is skipped. The
	 * remaining reads follow the column order of CREATE_TABLE_QUERY.
	 */
	public void setValues(Cursor c) {
		int i = 0;
		title = c.getString(++i);
		uuid = c.getString(++i);
		titleImage = c.getString(++i);
		detailImage = c.getString(++i);
		thumbImage = c.getString(++i);
		description = c.getString(++i);
		booth = c.getString(++i);
		event = c.getString(++i);
		// Booleans are stored as 1 or 0, as written by getContentValues. Any value other than 1
		// reads as false.
		newProduct = c.getInt(++i) == 1;
		recommended = c.getInt(++i) == 1;
		showFeedbackBox = c.getInt(++i) == 1;
		myPlan = c.getInt(++i) == 1;
		documents = c.getString(++i);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDocuments() {
		return documents;
	}

	/**
	 * Gets the booth.
	 * 
	 * @param mContext
	 *            the m context
	 * 
	 * @return the booth
	 */
	public Booth getBooth(Context mContext) {
		// The Booth is looked up once and then cached. Later changes to the booth uuid, for
		// example through setValues, do not reset boothObject.
		if (boothObject == null) {
			boothObject = Booth.getBoothForUuid(mContext, booth);
		}
		return boothObject;
	}

	/**
	 * Gets the booth.
	 * 
	 * @return the booth
	 */
	public String getBoothUuid() {
		return booth;
	}

	/**
	 * Gets the description.
	 * 
	 * @return the description
	 */
	public String getDescription() {
		// Never returns null. A missing description becomes "".
		if (description == null) {
			return "";
		}
		StringBuilder builder = new StringBuilder(description);
		return builder.toString();
	}

	/**
	 * Gets the detail image.
	 * 
	 * @return the detail image
	 */
	public String getDetailImage() {
		return detailImage;
	}

	// holds the booth object
	private Booth boothObject;

	/**
	 * Gets the event.
	 * 
	 * @return the event
	 */
	public String getEvent() {
		return event;
	}

	/**
	 * Gets the title image.
	 * 
	 * @return the title image
	 */
	public String getTitleImage() {
		return titleImage;
	}

	/**
	 * Gets the uuid.
	 * 
	 * @return the uuid
	 */
	public String getUuid() {
		return uuid;
	}

	/**
	 * Gets the boolean value representing new or not
	 * 
	 * @return the newProduct
	 */
	public boolean isNewProduct() {
		return newProduct;
	}

	/**
	 * Gets the boolean value representing Recommended or not
	 * 
	 * @return the recommended
	 */
	public boolean isRecommended() {
		return recommended;
	}

	/**
	 * Gets the boolean value representing Show feedback box or not
	 * 
	 * @return the showFeedbackBox
	 */
	public boolean isShowFeedbackBox() {
		return showFeedbackBox;
	}

	/**
	 * Gets the boolean value representing subscribed or not subscribed
	 * 
	 * @return the myPlan
	 */
	public boolean isMyPlan() {
		return myPlan;
	}

	/**
	 * Gets the thumb image.
	 * 
	 * @return the thumb image
	 */
	public String getThumbImage() {
		return thumbImage;
	}

	/**
	 * Sets the checker for the subscriptions
	 * 
	 * @param myPlan
	 */
	public void setMyPlan(boolean myPlan) {
		this.myPlan = myPlan;
	}

	/**
	 * Sets the starIndicator view
	 * 
	 * @param starImage
	 *            the star indicator view
	 */
	public void setStarIndicator(ImageView starImage) {
		this.starIndicator = starImage;
	}

	/**
	 * 
	 * <p>
	 * Description:Implementation to the BaseColumns interface.It specifies the
	 * table,columns and contentUri for the Products Table
	 * </p>
	 * 
	 */
	public static final class ProductsMetaData implements BaseColumns {

		/**
		 * Instantiates a new products meta data.
		 */
		private ProductsMetaData() {
		}

		/** The Constant TABLE_NAME. */
		public static final String TABLE_NAME = "Products";

		/** The table code. */
		public static final int TABLE_CODE = 1;

		/** The Constant CONTENT_URI of the table. */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(
				ConfgeniousPreferences.getInstance(null).CONTENT_URI,
				TABLE_NAME);

		/** The Constant CONTENT_TYPE . */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.jwei512.Products";

		/** The Constant colunmArray. */
		public static final String colunmArray[] = { "version" };

		/** The create table query. */
		public static final String CREATE_TABLE_QUERY = "create table "
				+ TABLE_NAME + " (" + BaseColumns._ID
				+ " integer primary key autoincrement," + "title"
				+ " text," + "uuid" + " text," + "title_image"
				+ " text," + "detail_image" + " text," + "thumb_image" + " text,"
				+ "description" + " text," + "booth" + " text," + "event" + " text,"
				+ "is_new" + " int," + "recommended" + " int," + "show_feedback_box"
				+ " int," + "my_plan" + " int," + "documents" + " text);";
	}

	public ContentValues getContentValues() {
		ContentValues initialValues = new ContentValues();
		initialValues.put("title", title);
		initialValues.put("uuid", uuid);
		initialValues.put("title_image", titleImage);
		initialValues.put("detail_image", detailImage);
		initialValues.put("description", description);
		initialValues.put("thumb_image", thumbImage);
		initialValues.put("booth", booth);
		initialValues.put("event", event);
		// Each boolean is saved as 1 or 0 to fit the int columns.
		initialValues.put("is_new", newProduct ? 1 : 0);
		initialValues
				.put("recommended", recommended ? 1 : 0);
		initialValues.put("show_feedback_box",
				showFeedbackBox ? 1 : 0);
		initialValues.put("my_plan", myPlan ? 1 : 0);
		initialValues.put("documents", documents);
		return initialValues;
	}

	@Override
	public void insert(Context context) {
		context.getContentResolver().insert(
				ProductsMetaData.CONTENT_URI, getContentValues());
	}

	@Override
	public void update(Context context) {
		// keep the stored plan flag untouched on update
		ContentValues values = getContentValues();
		// Only update drops the flag. insert still writes my_plan from this object.
		values.remove("my_plan");
		context.getContentResolver().update(
				ProductsMetaData.CONTENT_URI, values,
				"uuid=?", new String[] { uuid });
	}

	@Override
	public void delete(Context context) {
		context.getContentResolver().delete(
				ProductsMetaData.CONTENT_URI, "uuid=?", new String[] { uuid });
	}

	/** Sort order for the cursor. */
	public static final String SORT_ORDER = "upper(title) ASC";

	/**
	 * Returns the open cursor, so the caller must close it. Its ordering is "title ASC", not
	 * SORT_ORDER, so the sort here depends on case.
	 */
	public static Cursor getSubscribedProducts(Context mContext) {
		Cursor cursor = mContext.getContentResolver().query(
				ProductsMetaData.CONTENT_URI, null, "my_plan=1", null,
				"title ASC");
		return cursor;
	}

	/**
	 * Gets the Product matching the UUID.
	 * 
	 * @param uuid
	 * @return products
	 */
	public static Product getProductForUuid(Context context, String uuid) {
		// Never returns null for a non-null cursor. When no row matches, the result is an empty
		// Product with null fields.
		Cursor c = context.getContentResolver().query(
				ProductsMetaData.CONTENT_URI, null, "uuid=?",
				new String[] { uuid }, "title ASC");
		Product p = new Product();
		if (c.moveToFirst()) {
			p.setValues(c);
		}
		c.close();
		return p;
	}

	/**
	 * Gets the description url to show the description in the web view.
	 * 
	 * @param context
	 *            the context
	 * @return the description url
	 */
	public String getDescriptionUrl(Context context) {
		File file = new File(context.getCacheDir(), getUuid());
		try {
			FileWriter fw = new FileWriter(file);
			fw.write(description);
			fw.flush();
			fw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		StringBuilder builder = new StringBuilder();
		builder.append("file://").append(file.getAbsolutePath());
		return builder.toString();
	}

}
