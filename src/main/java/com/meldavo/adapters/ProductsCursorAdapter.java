/*
 * Binds products from a cursor into list rows. Each row shows the title, the booth title, an
 * attachment clip, a "new" marker on the icon, an optional arrow and an optional note. A My Plan
 * checkbox toggles the product and writes the new state back through the content resolver. With
 * anchors on, a letter header appears when a title's first letter differs from the previous row's.
 * Thumbnails come from an ImageServiceAdapterComponent once setListView has built one, or else
 * from LoadImageService with a URL-keyed drawable cache. The Handler fills that cache and
 * refreshes the list on every delivered image, with no throttle.
 */
package com.meldavo.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavo.ConfgeniousPreferences;
import com.meldavo.R;
import com.meldavo.database.Product;
import com.meldavo.fragment.widget.TwoImageView;
import com.meldavo.service.LoadImageService;
import com.meldavo.utils.ImageServiceActivityComponent;
import com.meldavo.utils.ImageServiceAdapterComponent;
import com.meldavo.utils.Utils;

import java.util.Hashtable;

public class ProductsCursorAdapter extends CustomSimpleCursorAdapter {

	private Context context;
	/**
	 * Stored inverted from the constructor's showMyplanIndicator argument.
	 */
	private boolean hideMyplanIndicator;
	private boolean showNotes;
	/**
	 * Set only through its setter after construction, so it stays false until then. showNotes
	 * behaves the same way.
	 */
	private boolean showDetailDisclosure;
	private boolean showAnchors;
	private ImageServiceActivityComponent activityComponent;
	private ImageServiceAdapterComponent adapterComponent;
	
	/**
	 * Drawable cache keyed by thumbnail URL. Later entries for the same URL replace earlier ones.
	 */
	private Hashtable<String, BitmapDrawable> bitmapdrawableTable = new Hashtable<String, BitmapDrawable>();
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A thumbnail loaded in the background is kept, and the rows are bound again to show it.
			if (msg.what == LoadImageService.LOADING_IMAGE_SUCCESS) {
				bitmapdrawableTable.put(msg.getData().getString("url"), new BitmapDrawable((Bitmap) msg.obj));
				notifyDataSetChanged();
			}
		}
	};

	
	/**
	 * Anchors follow the argument. The activity component is kept so setListView can build the
	 * managed image path.
	 */
	public ProductsCursorAdapter(Context context, int layout, Cursor c, ImageServiceActivityComponent activityComponent, boolean showAnchor, boolean showMyplanIndicator, Drawable listSeperator) {
		super(context, layout, c, 2, listSeperator);
		this.activityComponent = activityComponent;
		hideMyplanIndicator = !showMyplanIndicator;
		this.context = context;
		showAnchors = showAnchor;
	}

	public void setShowDetailDisclosure(boolean showDetailDisclosure) {
		this.showDetailDisclosure = showDetailDisclosure;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = super.getView(position, convertView, parent);

		final Product product = new Product();
		
		// Reads the cursor row at this position into a fresh Product on every bind.
		product.setValues((Cursor) getItem(position));
		
		if(showAnchors){
			String categoryPrev = "";
			// Row 0 compares against an empty string, so it always shows a header. Titles must be
			// non-empty because charAt(0) is used on them.
			if(position>0){
				Product productpre = new Product();
				productpre.setValues((Cursor) getItem(position-1));	
				categoryPrev = String.valueOf(productpre.getTitle().charAt(0)).toUpperCase();
			}
			String category = String.valueOf(product.getTitle().charAt(0)).toUpperCase();
			
			if (category.equalsIgnoreCase(categoryPrev)) {
				view.findViewById(R.id.list_category_item).setVisibility(View.GONE);
			}
			else{
				view.findViewById(R.id.list_category_item).setVisibility(View.VISIBLE);
			}
			((TextView)view.findViewById(android.R.id.text1)).setText(category);
		}

		Utils.attachmentIcon((ImageView)view.findViewById(R.id.clip), !TextUtils.isEmpty(product.getDocuments()));
		
		((TextView)view.findViewById(R.id.title)).setText(product.getTitle());
		((TextView)view.findViewById(R.id.rowBottom)).setText(product.getBooth(context).getTitle());
		
		if(showDetailDisclosure){
			// The arrow is only ever switched on here.
			view.findViewById(R.id.right_arrow).setVisibility(View.VISIBLE);
		}
		if (hideMyplanIndicator) {
			view.findViewById(R.id.myplanIndicator).setVisibility(View.GONE);
		} else {
			((CheckBox)view.findViewById(R.id.myplanIndicator)).setChecked(product.isMyPlan());
			
			// A new listener is set on every bind, so it always holds the product read for the
			// row's current position.
			view.findViewById(R.id.myplanIndicator).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The in-memory flag is flipped first, then the checkbox is synced to it, then
					// the change is written to my_plan as 1 or 0 for the row with this uuid.
					// findViewById on the checkbox returns the checkbox itself.
					product.setMyPlan(!product.isMyPlan());
					((CheckBox)v.findViewById(R.id.myplanIndicator)).setChecked(product.isMyPlan());
					
					ContentValues cv = new ContentValues();
					cv.put("my_plan", product.isMyPlan() ? 1 : 0);
					context.getContentResolver().update(Product.ProductsMetaData.CONTENT_URI, cv, "uuid=?", new String[] { product.getUuid() });
				}
			});
		}
		// The icon view must be a TwoImageView in the row layout, or this cast fails.
		TwoImageView iv =(TwoImageView)view.findViewById(R.id.icon);
		iv.showNewIcon(product.isNewProduct());

		if(showNotes){
			view.findViewById(R.id.note).setVisibility(View.VISIBLE);
			
			((TextView)view.findViewById(R.id.note)).setText(context.getString(R.string.note)+": "+ ConfgeniousPreferences.getNotesData(context).getString(product.getUuid(),""));
		}
			if (adapterComponent != null) {
				// On this path no placeholder is set, because the component was built with
				// placeholder 0.
				boolean applied = adapterComponent.applyCachedImage(product.getThumbImage(), view);
				if (!applied) {
					adapterComponent.addManagedImageRequest(product.getThumbImage(), position);
				}
			} else {
				BitmapDrawable bitmapDrawable = null;
				// Only null skips the lookup, so an empty URL is still looked up and passed to
				// loadImage.
				if (product.getThumbImage() != null) {
					bitmapDrawable = bitmapdrawableTable.get(product.getThumbImage());
				}
				if (bitmapDrawable == null) {
					Bitmap bitmap =  LoadImageService.loadImage(context, product.getThumbImage(), mHandler, 0);
					if(bitmap!=null) {
						bitmapDrawable = new BitmapDrawable(bitmap);
						bitmapdrawableTable.put(product.getThumbImage(), bitmapDrawable);
					}
				}
				// The icon is hidden when no drawable is available. Passing null to
				// setImageDrawable also clears any image left from a recycled row.
				if(bitmapDrawable!=null) {
					iv.setVisibility(View.VISIBLE);
				} else {
					iv.setVisibility(View.GONE);
				}
				iv.setImageDrawable(bitmapDrawable);
			}
			// A null or empty thumbnail URL always hides the icon, overriding either image path
			// above.
			if(product.getThumbImage() == null || product.getThumbImage().length() == 0) {
				iv.setVisibility(View.GONE);
			}

		return view;
	}

	@Override
	public String getCategoryString(int position) {
		// Products have no per-position category string.
		return null;
	}

	@Override
	public Object[] getSections() {
		// With anchors off the list gets no sections. Otherwise the base class supplies them.
		return showAnchors ? super.getSections() : null;
	}
	
	/**
	 * The first call builds the component for this ListView with no placeholder drawable. Later
	 * calls only update topviews.
	 */
	public void setListView(ListView listView, int topviews) {
		if (activityComponent != null) {			
			if (adapterComponent == null) {				
				adapterComponent = new ImageServiceAdapterComponent(activityComponent, listView, R.id.icon, 0, topviews);				
			} else {				
				adapterComponent.setTopViews(topviews);				
			}			
		}		
	}

	public void setShowNotes(boolean showNotes) {
		this.showNotes = showNotes;
	}

}
