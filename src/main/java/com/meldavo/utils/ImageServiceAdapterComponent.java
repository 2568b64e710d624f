/*
 * Lets a list adapter load row images through the activity component and place each bitmap in the
 * row that asked for it, if that row is still on screen. For each url it records the adapter
 * position shifted by topViews and registers itself as the listener. On delivery it puts the
 * bitmap in the shared MemoryCache and maps the position onto the visible children.
 * applyCachedImage binds a row straight from that cache.
 */
package com.meldavo.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.util.HashMap;

public class ImageServiceAdapterComponent extends AdapterComponent implements ImageServiceListener {

    private ImageServiceActivityComponent activityComponent;
    private MemoryCache memoryCache;

    /**
     * Maps a url to its child position: the header count plus the adapter position. A second
     * request for the same url overwrites the position, so only the later row receives the image.
     */
    private HashMap<String, Integer> managedRequests;

    private int imageViewId;
    private int imageNotAvailableId;
    private int topViews;

    private AdapterView<?> listView;

    public ImageServiceAdapterComponent(ImageServiceActivityComponent activityComponent,
                                        AdapterView<?> listView, int imageViewId, int imageNotAvailableId,int topViews) {
        this.activityComponent = activityComponent;
        this.managedRequests = new HashMap<String, Integer>();
        this.listView = listView;
        this.imageViewId = imageViewId;
        this.imageNotAvailableId = imageNotAvailableId;
        this.topViews = topViews;
        this.memoryCache = activityComponent.getMemoryCache();
    }

    public void addManagedImageRequest(String url, int position) {
        // Example: topViews 2 and position 5 store 7.
        managedRequests.put(url, topViews + position);
        activityComponent.addManagedImageRequest(url, this);
    }

    public void setListView(AdapterView<?> listView) {
        this.listView = listView;
    }

    public AdapterView<?> getListView() {
        return listView;
    }

    public void setTopViews(int topViews) {
        this.topViews = topViews;
    }

    @Override
    public void onImageDownloaded(String url, Bitmap bitmap) {
        Integer pos = managedRequests.remove(url);
        if (pos != null) {
            // Cached even when the row has scrolled away, so a later applyCachedImage finds it.
            memoryCache.put(url, new BitmapDrawable(bitmap));
            int start = listView.getFirstVisiblePosition();
            // Example: pos 7 with first visible position 4 gives child index 3. It is used only if
            // fewer than... rather, only if the list has more than 3 children. Otherwise the
            // bitmap is only cached.
            int loc = pos - start;
            if (loc >= 0 && loc < listView.getChildCount()) {
                View child = listView.getChildAt(pos - start);
                View imageView = child.findViewById(getImageViewId());
                if (imageView != null && (imageView instanceof ImageView)) {
                    ((ImageView) imageView).setImageBitmap(bitmap);
                    imageView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Returns true on a cache hit. On a miss it shows the placeholder resource, hides the image
     * view and returns false.
     */
    public boolean applyCachedImage(String url, View view) {

        BitmapDrawable bitmap = (BitmapDrawable) memoryCache.get(url);

        if (bitmap != null) {
            View imageView = view.findViewById(getImageViewId());
            if (imageView != null && (imageView instanceof ImageView)) {
                ((ImageView) imageView).setImageDrawable(bitmap);
                imageView.setVisibility(View.VISIBLE);
            }
            return true;
        } else {
            ((ImageView) view.findViewById(getImageViewId())).setImageResource(imageNotAvailableId);
            view.findViewById(getImageViewId()).setVisibility(View.GONE);
        }

        return false;

    }

    public int getImageViewId() {
        return imageViewId;
    }

    public void setAdapterView(AdapterView<?> adapterView) {
        this.listView = adapterView;
    }

    public boolean isInCache(String url) {
        return memoryCache.isInCache(url);
    }


}
