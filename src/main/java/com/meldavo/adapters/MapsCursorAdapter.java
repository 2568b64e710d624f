/*
 * Binds map locations from a cursor into rows with a name, description, optional letter header and
 * thumbnail. Thumbnails are resolved by the inner DrawableManager in a fixed order: an in-memory
 * table, then the app assets, then a file in the private images directory. If none of these has
 * the image, a background download to that file is started. The download fills the table and the
 * file but does not touch the row. The image shows when the row is bound again, or when scrolling
 * stops and onScrollStateChanged refetches every visible row.
 */
package com.meldavo.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavo.ConfGeniusApplication;
import com.meldavo.ConfGeniusUrls;
import com.meldavo.R;
import com.meldavo.database.Location;
import com.meldavo.service.HttpsNetworkManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Hashtable;

public class MapsCursorAdapter extends CustomSimpleCursorAdapter implements AbsListView.OnScrollListener {

    /**
     * Maps each header letter to the UUID of the location that owns that letter's header, which is
     * the first row rendered with that letter.
     */
    private Hashtable<String, String> separatedTable;

    private Context context;

    private DrawableManager drawableManager;

    private boolean busy;

    private String eventUuid;

    private boolean showAnchors;

    private Handler mHandler;

    private ListView listView;

    public MapsCursorAdapter(Context context, int layout, Cursor c, Drawable listSeperator) {
        super(context, layout, c, 2, listSeperator);
        this.separatedTable = new Hashtable<String, String>();
        eventUuid = ((ConfGeniusApplication) context.getApplicationContext()).getSelectedEvent().getUuid();
        this.context = context;
        drawableManager = new DrawableManager();
        this.showAnchors = true;
        this.mHandler = new Handler(context.getMainLooper());
    }

    public MapsCursorAdapter(Context context, int layout, Cursor c, boolean showAnchor, Drawable listSeperator) {
        super(context, layout, c, 2, listSeperator);
        this.separatedTable = new Hashtable<String, String>();
        this.context = context;
        drawableManager = new DrawableManager();
        this.showAnchors = showAnchor;
        this.mHandler = new Handler(context.getMainLooper());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        Location location = new Location();
        location.setValues((Cursor) getItem(position));
        // Headers need a non-null top row text, because its first character, upper-cased, is the
        // letter.
        if (showAnchors && location.getRowTop() != null) {
            String category = String.valueOf(location.getRowTop().charAt(0)).toUpperCase();
            // At row 0, the index string is cut from the full one to start at the first letter
            // in use.
            String indexString = context.getResources().getString(R.string.index_string);
            if (position == 0 && indexString.contains(category))
                INDEX_STRING = indexString.substring(indexString.indexOf(category));

            // The first row bound for a letter claims the header. Later binds show it only for
            // that same location, so the header stays on one row even as views are recycled.
            if (!separatedTable.containsKey(category)) {
                separatedTable.put(category, location.getUuid());
                view.findViewById(R.id.list_category_item).setVisibility(View.VISIBLE);
            } else {
                if (separatedTable.get(category).equals(location.getUuid()))
                    view.findViewById(R.id.list_category_item).setVisibility(View.VISIBLE);
                else
                    view.findViewById(R.id.list_category_item).setVisibility(View.GONE);
            }
            ((TextView) view.findViewById(android.R.id.text1)).setText(category);
        }
        ((TextView) view.findViewById(R.id.exhibition_name)).setText(location.getRowTop());
        ((TextView) view.findViewById(R.id.exhibition_description)).setText(location.getRowMiddle());

        view.findViewById(R.id.map_thumbnail).setVisibility(View.VISIBLE);
        // The Location tag lets onScrollStateChanged find each visible row's thumbnail URL without
        // the cursor.
        view.setTag(location);

        drawableManager.fetchDrawableOnThread(location.getMapThumbUrl(), (ImageView) view.findViewById(R.id.map_thumbnail));

        return view;
    }

    /**
     * No category text is supplied for any position.
     */
    @Override
    public String getCategoryString(int position) {
        return null;
    }

    @Override
    public Object[] getSections() {
        if (showAnchors)
            return super.getSections();
        else
            return null;
    }

    /**
     * Resolves and caches map thumbnails for this adapter. It shares bitmapTable between the UI
     * thread and download threads; Hashtable's methods are synchronized.
     */
    public class DrawableManager {
        /**
         * Keys are URLs with any query string removed.
         */
        Hashtable<String, Drawable> bitmapTable = new Hashtable<String, Drawable>();

        /**
         * Runs on a worker thread. It downloads SERVER plus the URL into the images file, decodes
         * it and caches the drawable. It returns null if any step throws.
         */
        public Drawable fetchDrawable(String urlString) {
            Drawable drawable = null;
            try {
                File file = imageFile(urlString);
                InputStream is = fetch(urlString);

                file.getParentFile().mkdirs();

                HttpsNetworkManager.copyInputStreamToFile(is, file);

                drawable = Drawable.createFromPath(file.getAbsolutePath());
                bitmapTable.put(urlString, drawable);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return drawable;
        }

        /**
         * Resolves the URL path inside the app-private images directory. An IOException is thrown
         * when the canonical path falls outside it; for example, "/../x.png" escapes the base
         * directory.
         */
        private File imageFile(String urlString) throws IOException {
            File baseDir = context.getDir("images", Context.MODE_PRIVATE);
            File file = new File(baseDir, urlString);
            String basePath = baseDir.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(basePath))
                throw new IOException("Invalid image path: " + urlString);
            return file;
        }

        /**
         * Returns early for a null URL, a cached drawable, an asset image or a decodable stored
         * file. Every other outcome, including an exception, shows the default map icon and falls
         * through to start a download.
         */
        public void fetchDrawableOnThread(String urlString, final ImageView imageView) {
            try {
                if (urlString == null) {
                    imageView.setImageResource(R.drawable.icon_map);
                    imageView.setTag(null);
                    return;
                } else {
                    // For example, "/maps/hall.png?v=2" becomes "/maps/hall.png", with file name
                    // "hall.png", asset directory "maps" and asset path "maps/hall.png".
                    if (urlString != null && urlString.contains("?")) {
                        urlString = urlString.substring(0, urlString.indexOf("?"));
                    }
                    if (bitmapTable.containsKey(urlString)) {
                        imageView.setImageDrawable(bitmapTable.get(urlString));
                        return;
                    } else {
                        String fileName = urlString.substring(urlString.lastIndexOf("/") + 1);
                        String[] assets = context.getAssets().list(urlString.substring(1, urlString.lastIndexOf("/")));
                        // A non-negative binarySearch result is taken to mean the file name is
                        // present in the asset listing.
                        if (Arrays.binarySearch(assets, fileName) >= 0) {
                            InputStream asset = context.getAssets().open(urlString.substring(1));
                            Bitmap bitmap = BitmapFactory.decodeStream(asset);
                            asset.close();

                            BitmapDrawable bd = new BitmapDrawable(bitmap);

                            imageView.setImageDrawable(bd);
                            imageView.setTag(null);
                            bitmapTable.put(urlString, bd);
                            return;
                        } else {
                            // A stored file is the result of an earlier download, so a second
                            // fetch of the same URL is served from disk.
                            File file = imageFile(urlString);
                            if (file.exists()) {
                                final Drawable drawable = Drawable.createFromPath(file.getAbsolutePath());

                                if (drawable != null && imageView != null) {
                                    imageView.setImageDrawable(drawable);
                                    imageView.setTag(null);
                                    bitmapTable.put(urlString, drawable);
                                    return;
                                } else
                                    imageView.setImageResource(R.drawable.icon_map);
                            } else {
                                imageView.setImageResource(R.drawable.icon_map);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The stripped URL is downloaded, so its file name and cache key match the lookups
            // above.
            final String downloadUrl = urlString;
            Thread thread = new Thread() {

                @Override
                public void run() {
                    fetchDrawable(downloadUrl);
                }
            };
            thread.start();

        }

        private InputStream fetch(String urlString) throws Exception {
            // The server base and the path are joined directly, so the path must begin where the
            // base ends.
            URL url = new URL(ConfGeniusUrls.getInstance(context).SERVER + urlString);
            URLConnection connection = url.openConnection();

            return connection.getInputStream();
        }
    }

    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(final AbsListView view, int scrollState) {

        // scrolling stopped: fetch the images of all visible rows

        listView = (ListView) view;

        switch (scrollState) {
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

            busy = false;
            // Children at or beyond the adapter's item count are skipped by the break. Rows
            // without a Location tag are passed over.
            if (view != null) {
                int first = view.getFirstVisiblePosition();
                int count = view.getChildCount();

                for (int i = 0; i < count; i++) {
                    if (getCount() > (first + i)) {
                        Location location = (Location) view.getChildAt(i).getTag();

                        if (location != null) {
                            ImageView thumbnail = (ImageView) view.getChildAt(i).findViewById(R.id.map_thumbnail);

                            drawableManager.fetchDrawableOnThread(location.getMapThumbUrl(), thumbnail);
                        }
                    } else {
                        break;
                    }
                }
            }

            break;

        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:

            // busy is only recorded here; no shown code reads it.
            busy = true;
            break;

        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:

            busy = true;

            break;
        }

    }

}
