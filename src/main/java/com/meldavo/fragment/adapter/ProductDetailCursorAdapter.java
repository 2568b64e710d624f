package com.meldavo.fragment.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.meldavo.database.Product;
import com.meldavo.fragment.BaseFragment;
import com.meldavo.fragment.detail.ProductDetail;

/**
 * @ClassName: ProductDetailCursorAdapter
 * @Description: Adapter that returns a detail fragment for a corresponding cursor.
 */
public class ProductDetailCursorAdapter extends MultiCursorAdapter {

	/**
	 * Constructor for the class
	 * @param context
	 */
	public ProductDetailCursorAdapter(Context context) {
		super(context);
	}

	@Override
	public BaseFragment getItem(int pos) {
		Product s = new Product();
		// Reads the row getCursor moved to; a null cursor is passed on unchecked.
		s.setValues(getCursor(pos));

		return ProductDetail.newInstance(s);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

}
