/*
 * Binds people from a cursor into list rows, reading each row into a fresh Person and, for
 * headers, also reading the row before it. With anchors on, a letter header appears whenever the
 * first letter of the full name differs from the previous row's letter. Portraits go through an
 * ImageServiceAdapterComponent once setListView has built one. Otherwise they go through
 * LoadImageService with a cache of drawables keyed by URL. That cache is shared between getView
 * and the Handler, which stores images loaded later and refreshes the list no more than once every
 * two seconds. An optional note line comes from preferences keyed by the person's uuid.
 */
package com.meldavo.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavo.ConfgeniousPreferences;
import com.meldavo.R;
import com.meldavo.database.Person;
import com.meldavo.service.LoadImageService;
import com.meldavo.utils.ImageServiceActivityComponent;
import com.meldavo.utils.ImageServiceAdapterComponent;

import java.util.Hashtable;

public class PeopleCursorAdapter extends CustomSimpleCursorAdapter {

	private Context context;
	private boolean showNotes;
	private boolean showAnchors;
	private ImageServiceActivityComponent activityComponent;
	private ImageServiceAdapterComponent adapterComponent;
	
	/**
	 * Drawable cache keyed by image URL, written both by getView and by the Handler. Entries are
	 * never removed while the adapter lives.
	 */
	private Hashtable<String, BitmapDrawable> bitmapdrawableTable = new Hashtable<String, BitmapDrawable>();
	/**
	 * Time in milliseconds of the last refresh caused by an image load, used to throttle
	 * refreshes.
	 */
	private long lastNotification = 0;
	private Handler mHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// a bitmap finished loading
			case LoadImageService.LOADING_IMAGE_SUCCESS:
				// Only the first drawable delivered for a URL is kept, and later ones for the same
				// URL are dropped.
				if(!bitmapdrawableTable.containsKey(msg.getData().getString("url"))) {
					bitmapdrawableTable.put(msg.getData().getString("url"), new BitmapDrawable((Bitmap)msg.obj));
				}
				// Example: with lastNotification at 0, a load at time T refreshes and stores T. A
				// load at T+1500 is only cached. A load at T+2600 refreshes again. Images cached
				// inside the two-second window appear on the next refresh or rebind.
				if(System.currentTimeMillis() - lastNotification > 2000){	
					lastNotification = System.currentTimeMillis();
					PeopleCursorAdapter.this.notifyDataSetChanged();
					PeopleCursorAdapter.this.notifyDataSetInvalidated();
				}
				break;
			}
			
		};
	};
	
	Hashtable<String, String> separatedTable = new Hashtable<String, String>();	
	/**
	 * Read by getCategoryString, which returns null for any position without an entry.
	 */
	Hashtable<Integer, String> categoryTable = new Hashtable<Integer, String>();
	
	
	/**
	 * This form always shows anchors and keeps the activity component, so setListView can later
	 * switch portraits to the managed path.
	 */
	public PeopleCursorAdapter(Context context, int layout, Cursor c, Drawable listSeperator, boolean showNotes, ImageServiceActivityComponent activityComponent) {
		super(context, layout, c, 6, listSeperator);
		this.activityComponent = activityComponent;
		this.showNotes = showNotes;
		this.context = context;
		showAnchors = true;
	}
	
	/**
	 * No activity component is kept here, so setListView does nothing and portraits always use the
	 * LoadImageService path.
	 */
	public PeopleCursorAdapter(Context context, int layout, Cursor c, boolean showAnchor, Drawable listSeperator, boolean showNotes) {
		super(context, layout, c, 6, listSeperator);
		this.showNotes = showNotes;
		this.context = context;
		showAnchors = showAnchor;
	}
	
	/**
	 * The first call builds the component bound to this ListView. Later calls only update
	 * topviews, and their listView argument is not used. Until the first call, getView uses the
	 * local cache path.
	 */
	public void setListView (ListView listView, int topviews) {
		if (activityComponent != null) {
			if (adapterComponent == null) {
				adapterComponent = new ImageServiceAdapterComponent(activityComponent, listView, R.id.icon, R.drawable.place_holder, topviews);
			} else {
				adapterComponent.setTopViews(topviews);
			}
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Person person = new Person();
		// getItem returns the cursor moved to this position, and setValues copies its columns into
		// the new Person.
		person.setValues(context,(Cursor) getItem(position));
		

		View view = super.getView(position, convertView, parent);

		if(showAnchors){
			String categoryPrev = "";
			// Row 0 keeps an empty previous letter, so the first row always shows a header. Both
			// letters use charAt(0), so the full name must be non-empty.
			if(position>0){
				Person preperson = new Person();
				preperson.setValues(context, (Cursor) getItem(position-1));	
				categoryPrev = String.valueOf(preperson.getFullName().charAt(0)).toUpperCase();
			}
			String category = String.valueOf(person.getFullName().charAt(0)).toUpperCase();
			// Only when binding row 0, the inherited INDEX_STRING is cut to start at that row's
			// letter. For example, "ABCD" with first letter "C" becomes "CD". A letter not found
			// in it leaves it unchanged.
			if(position  == 0 && INDEX_STRING.contains(category)){
				INDEX_STRING = INDEX_STRING.substring(INDEX_STRING.indexOf(category));
			}
			if (category.equalsIgnoreCase(categoryPrev)) {
				view.findViewById(R.id.list_category_item).setVisibility(View.GONE);

			}
			else{
				view.findViewById(R.id.list_category_item).setVisibility(View.VISIBLE);
			}
			((TextView)view.findViewById(android.R.id.text1)).setText(category);
		} else {
			// The header is hidden explicitly because a recycled row may still have it visible.
			view.findViewById(R.id.list_category_item).setVisibility(View.GONE);
		}
		ImageView clip = (ImageView)view.findViewById(R.id.clip);
		
		// The clip is tinted with the primary colour. INVISIBLE, rather than GONE, keeps its space
		// so rows stay aligned.
		clip.setColorFilter(context.getResources().getColor(R.color.primary_color), PorterDuff.Mode.SRC_ATOP);
		if(TextUtils.isEmpty(person.getDocuments())){
			clip.setVisibility(View.INVISIBLE);
		}else{
			clip.setVisibility(View.VISIBLE);
		}

		view.findViewById(R.id.icon).setVisibility(View.VISIBLE);
		view.findViewById(R.id.myplanIndicator).setVisibility(View.GONE);

		TextView textView = (TextView)view.findViewById(R.id.title);
		
		if(person.getFirstName().equals("")&& person.getTitle().equals("")){
			textView.setText(person.getLastName());
		}
		else{
			textView.setText(person.getLastName() + ", " + person.getFirstName() + " " + person.getTitle());
		}
		
		((TextView)view.findViewById(R.id.rowBottom)).setText(person.getPosition());
		
		ImageView iv =(ImageView)view.findViewById(R.id.icon);
		
		if (adapterComponent != null) {			
			// applyCachedImage reports whether it set an image on the row. If it did not, the
			// request is queued for this position and the placeholder stands in meanwhile.
			boolean applied = adapterComponent.applyCachedImage(person.getImage(), view);			
			if (!applied) {				
				adapterComponent.addManagedImageRequest(person.getImage(), position);				
				iv.setVisibility(View.VISIBLE);
				iv.setImageResource(R.drawable.place_holder);
			}			
		} else {			
			BitmapDrawable bitmapDrawable = null;
			// An empty URL skips the cache lookup, but loadImage is still called with it.
			if (!TextUtils.isEmpty(person.getImage())) {
				bitmapDrawable = bitmapdrawableTable.get(person.getImage());
			}
			if (bitmapDrawable == null) {
				Bitmap bitmap =  LoadImageService.loadImage(context, person.getImage(), mHandler, 0);
			if(bitmap!=null) {
				bitmapDrawable = new BitmapDrawable(bitmap);
				// Bitmaps returned straight away are cached too, so the next bind of this URL
				// skips loadImage.
				bitmapdrawableTable.put(person.getImage(), bitmapDrawable);
				}
			}
			if(bitmapDrawable!=null) {
				iv.setVisibility(View.VISIBLE);
				iv.setImageDrawable(bitmapDrawable);
			} else {
				iv.setVisibility(View.VISIBLE);
				iv.setImageResource(R.drawable.place_holder);
			}
		}
		if(showNotes){
			view.findViewById(R.id.note).setVisibility(View.VISIBLE);
			
			((TextView)view.findViewById(R.id.note)).setText(context.getString(R.string.note)+": "+ConfgeniousPreferences.getNotesData(context).getString(person.getUuid(),""));
		}
		return view;
	}

	@Override
	public String getCategoryString(int position) {
		return categoryTable.get(position);
	}

	@Override
	public Object[] getSections() {
		// With anchors off the list gets no sections. Otherwise the base class supplies them.
		return showAnchors ? super.getSections() : null;
	}
}
