/*
 * Represents one rectangle on a location's map image, linked to a content uuid, a booth, a
 * location and a referenced map. addValue collects its fields as raw strings from parsed XML, and
 * insert stores those raw strings in the AnnotationsData table. The cursor constructor reads a
 * stored row back and scales the relative x, y, width and height by a bitmap's size into pixel
 * edges. So x, y, right and bottom are set only by the two numeric constructors, never by
 * addValue.
 */
package com.meldavo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.meldavo.ConfgeniousPreferences;

public class MapAnnotation extends CommonHolder {


	/**
	 * Sets only the content uuid, which insert stores in the contentUuid column that Location
	 * queries and deletes by; the other fields come from addValue.
	 */
	public MapAnnotation(String parentUuid) {
		super();
		this.connectingUuid = parentUuid;
	}
	/**
	 * width and height become the absolute right and bottom edges, e.g. x=10,
	 * width=5 gives right=15.
	 */
	public MapAnnotation(int x, int y, int width, int height, String title) {
		super();
		this.x = x;
		this.y = y;
		this.bottom = y+height;
		this.right = x+width;
		this.title =title;
	}

	/**
	 * Expects a cursor over MapAnnotationMetaData.colunmArray: i starts at 0 and is
	 * pre-incremented, so _ID at column 0 is skipped and columns 1 through 9 are read in array
	 * order.
	 */
	public MapAnnotation(Cursor ac, int bitmapWidth,
			int bitmapHeight) {
		int i=0;
		this.connectingUuid = ac.getString(++i);
		this.boothUuid = ac.getString(++i);
		this.locationUuid = ac.getString(++i);
		this.title = ac.getString(++i);
		// Stored values are fractions of the image size and must parse as numbers; null or
		// non-numeric text makes Double.parseDouble throw.
		double rx =Double.parseDouble(ac.getString(++i));
		double ry =Double.parseDouble(ac.getString(++i));
		double rwidth =Double.parseDouble(ac.getString(++i));
		double rheight =Double.parseDouble(ac.getString(++i));
		// Each edge is rounded up to a whole pixel. With bitmapWidth 200, rx 0.5 and rwidth 0.25,
		// x = 100 and right = ceil(50 + 100) = 150; with bitmapWidth 3 and rx 0.5, x = ceil(1.5) =
		// 2.
		x= (int) Math.ceil(bitmapWidth*rx);
		y= (int) Math.ceil(bitmapHeight*ry);
		right=(int) Math.ceil(bitmapWidth*rwidth+(bitmapWidth*rx));
		bottom=(int) Math.ceil(bitmapHeight*rheight+(bitmapHeight*ry));
		referenceMapUuid = ac.getString(++i);
	}
	@Override
	public void addValue(String tag, Object resultString,Context ctx) 
	{
		// Strips every newline and tab character from both tag and value, so whitespace from the
		// plist layout does not stop the tag names below from matching; resultString must be
		// non-null for toString.
		String xcleanTag = tag.replaceAll("\\n", "");
		String cleanTag = xcleanTag.replaceAll("\\t", "");
		String xcleanValue = resultString.toString().replaceAll("\\n", "");
		String cleanValue = xcleanValue.replaceAll("\\t", "");
		// The coordinates are kept as unparsed text; getContentValues writes them as they are, and
		// they are parsed only when a row is read back through the cursor constructor.
		if(cleanTag.equals("x"))
		{
			this.rawX=cleanValue.toString();
		}
		else if(cleanTag.equals("y"))
		{
			this.rawY=cleanValue.toString();
		}
		else if(cleanTag.equals("width"))
		{
			this.rawWidth=cleanValue.toString();
		}
		else if(cleanTag.equals("height"))
		{
			this.rawHeight=cleanValue.toString();
		}
		else if(cleanTag.equals("title"))
		{
			this.title=cleanValue.toString();
		}
		else if(cleanTag.equals("booth_uuid"))
		{
			this.boothUuid=cleanValue.toString();
		}
		else if(cleanTag.equals("location_uuid"))
		{
			this.locationUuid=cleanValue.toString();
		}
		else if(cleanTag.equals("map_uuid"))
		{
			this.referenceMapUuid=cleanValue.toString();
		}
		
	}
	public int getX() {
		return x;
	}
	
	public int getY() {
		return y;
	}
	
	public int getBottom() {

			return bottom;
	}
	
	public int getRight() {
			return right;
	}
	/**
	 * Pixel edges: right and bottom are absolute coordinates, not a width and height.
	 */
	public int x;
	public int y;
	public int bottom;
	public int right;

	
	public String connectingUuid;
	public String boothUuid;
	public String locationUuid;
	public String title;
	/**
	 * Text as received from XML and as stored in the table; the pixel fields are not derived from
	 * these until a stored row is read back.
	 */
	public String rawX;
	public String rawY;
	public String rawWidth;
	public boolean rotated;
	public String referenceMapUuid;
	
	public String rawHeight;
	public String getBoothUuid() {
		return boothUuid;
	}
	public String getLocationUuid() {
		return locationUuid;
	}
	public String getTitle() {
		return title;
	}
	
	public String getReferenceMapUuid() {
		return referenceMapUuid;
	}
	public static final class MapAnnotationMetaData implements BaseColumns
	{
		private MapAnnotationMetaData(){}
		
		public static final Uri CONTENT_URI = Uri.withAppendedPath(ConfgeniousPreferences.getInstance(null).CONTENT_URI, "AnnotationsData");
		
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.jwei512.AnnotationsData";
		
		public static final String TABLE_NAME= "AnnotationsData";
		
		public static final String CONTENT_UUID_STRING = "contentUuid";
		
		public static final String BOOTH_UUID_STRING = "boothUuid";
		
		public static final String LOCATION_UUID_STRING = "locationUuid";
		
		public static final String TITLE_STRING = "title";
		
		public static final String RX_STRING = "rawX";
		
		public static final String RY_STRING = "rawY";
		
		public static final String RWIDTH_STRING = "rawWidth";
		
		public static final String RHEIGHT_STRING = "rawHeight";
		
		public static final String MAP_UUID_STRING = "map_uuid";
	
		
		public static final String[] colunmArray= new String[]{
			_ID,CONTENT_UUID_STRING,BOOTH_UUID_STRING,LOCATION_UUID_STRING,TITLE_STRING,RX_STRING,RY_STRING,RWIDTH_STRING,RHEIGHT_STRING, MAP_UUID_STRING
		};
		public static final String CREATE_TABLE_QUERY = 
			"create table "+TABLE_NAME+" ("
			+_ID+" integer primary key,"
			+CONTENT_UUID_STRING+" text,"
			+BOOTH_UUID_STRING+" text,"
			+LOCATION_UUID_STRING+" text,"
			+TITLE_STRING+" text,"
			+RX_STRING+" text,"
			+RY_STRING+" text,"
			+RWIDTH_STRING+" text,"
			+RHEIGHT_STRING+" text,"
			+MAP_UUID_STRING+" text);";
	
	}
	
	/**
	 * Leaves out _ID, which as an integer primary key is assigned by SQLite, and stores the raw
	 * strings rather than the pixel fields.
	 */
	private ContentValues getContentValues()
	{
		ContentValues values = new ContentValues();
		values.put(MapAnnotationMetaData.CONTENT_UUID_STRING, connectingUuid);
		values.put(MapAnnotationMetaData.BOOTH_UUID_STRING, boothUuid);
		values.put(MapAnnotationMetaData.LOCATION_UUID_STRING, locationUuid);
		values.put(MapAnnotationMetaData.RX_STRING, rawX);
		values.put(MapAnnotationMetaData.RY_STRING, rawY);
		values.put(MapAnnotationMetaData.RWIDTH_STRING, rawWidth);
		values.put(MapAnnotationMetaData.RHEIGHT_STRING, rawHeight);
		values.put(MapAnnotationMetaData.TITLE_STRING, title);
		values.put(MapAnnotationMetaData.MAP_UUID_STRING, referenceMapUuid);
		
		return values;
	}
	@Override
	public void insert(Context ctx) {
		ctx.getContentResolver().insert(
				MapAnnotationMetaData.CONTENT_URI, 
				getContentValues());
	}
	
}
