/*
 * Shows KeyValuePair items as header rows or key/value rows, some with a person's picture and an
 * optional right arrow. getView inflates a new view for each call. Pictures load through
 * LoadImageService with a handler per row that applies the bitmap when it arrives. isEnabled makes
 * only non-header rows clickable, and only when the adapter was built with items enabled and the
 * pair's category is not negative.
 */
package com.meldavo.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.database.KeyValuePair;
import com.meldavo.database.Person;
import com.meldavo.service.LoadImageService;

public class KeyValueAdapter extends ArrayAdapter<KeyValuePair> implements AdapterView.OnItemClickListener {

    private Drawable listDrawable;

    private boolean isDetailViewMode;

    private boolean itemEnabled;

    private boolean showArrow;

    public KeyValueAdapter(Context context, boolean itemEnabled, Drawable listDivider) {
        // The key view id is passed so ArrayAdapter's own text binding targets the key field.
        super(context, R.layout.key_value, R.id.key);

        this.itemEnabled = itemEnabled;
        this.listDrawable = listDivider;
        showArrow = false;
    }

    public KeyValueAdapter(Context context, boolean itemEnabled, boolean showArrow, Drawable listDivider) {
        super(context, R.layout.key_value, R.id.key);

        this.itemEnabled = itemEnabled;
        this.showArrow = showArrow;
        this.listDrawable = listDivider;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        KeyValuePair pair = getItem(position);

        View view;
        // Section rows use the category layout, with the key as the header text and the header
        // made visible.
        if (pair.getRowType() == KeyValuePair.ROW_TYPE_SECTION) {
            view = View.inflate(getContext(), R.layout.list_category, null);
            ((TextView) view.findViewById(android.R.id.text1)).setText(pair.getKey());
            view.findViewById(R.id.list_category_item).setVisibility(View.VISIBLE);
        } else {
            if (pair.isShowIconImage()) {

                view = View.inflate(getContext(), R.layout.key_value, null);

                ((TextView) view.findViewById(R.id.key)).setText(pair.getKey());
                ((TextView) view.findViewById(R.id.value)).setText(pair.getValue());
                final ImageView imageView = (ImageView) view.findViewById(R.id.icon);

                imageView.setVisibility(View.VISIBLE);
                // Icon rows assume the pair's object is a Person. An empty or null image URL
                // leaves the icon visible but unset.
                String url = ((Person) pair.getObject()).getImage();
                if (url != null && url.length() > 0) {
                    
                    // Each row gets its own handler bound to its image view. A bitmap that arrives
                    // after the view has left the screen is recycled instead of shown.
                    Handler mHandler = new Handler() {
                        
                        @Override
                        public void handleMessage(Message msg) {

                            switch (msg.what) {
                            case LoadImageService.LOADING_IMAGE_SUCCESS:
                                if (imageView.isShown())
                                    imageView.setImageBitmap((Bitmap) msg.obj);
                                else
                                    ((Bitmap)msg.obj).recycle();
                                break;
                            }
                            super.handleMessage(msg);
                        }
                    };
                    // loadImage may return the bitmap at once or null; a null result leaves the
                    // view blank until the handler delivers the bitmap.
                    imageView.setImageBitmap(LoadImageService.loadImage(getContext(), url, mHandler, 0));
                }              
                if (showArrow)
                    view.findViewById(R.id.right_arrow).setVisibility(View.VISIBLE);

            } else {

                view = View.inflate(getContext(), R.layout.key_value, null);

                ((TextView) view.findViewById(R.id.key)).setText(pair.getKey());
                ((TextView) view.findViewById(R.id.value)).setText(pair.getValue());
                if (showArrow)
                    view.findViewById(R.id.right_arrow).setVisibility(View.VISIBLE);
            }
        }

        return view;
    }

    @Override
    public boolean isEnabled(int position) {

        // A row is clickable only when all three conditions hold. A header row, or a pair with a
        // category of -1, stays disabled even when itemEnabled is true.
        if (itemEnabled && getItem(position).getRowType() != KeyValuePair.ROW_TYPE_SECTION && getItem(position).getCategory() >= 0)
            return true;

        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        KeyValuePair itemAtPosition = (KeyValuePair) parent.getItemAtPosition(position);
    }

}
