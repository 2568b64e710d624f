/*
 * Binds booth rows from a cursor into a list of exhibitors, with optional letter headers, a track
 * colour strip, a My Plan checkbox, a location line, a note line and a thumbnail. Each getView
 * call rebuilds a Booth from the cursor row. It then sets every widget from that booth and, for
 * headers, from the booth in the row before it. Thumbnails come either from an
 * ImageServiceAdapterComponent, once setListView has created one, or from a local URL-to-drawable
 * table. That table is filled by getView itself and by the handler when an asynchronous load
 * finishes. Toggling the checkbox writes the new My Plan state back through the content resolver.
 */
package com.meldavo.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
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

import com.meldavo.ConfGeniusApplication;
import com.meldavo.ConfgeniousPreferences;
import com.meldavo.R;
import com.meldavo.database.Booth;
import com.meldavo.database.Location;
import com.meldavo.database.Track;
import com.meldavo.fragment.widget.TwoImageView;
import com.meldavo.service.LoadImageService;
import com.meldavo.utils.ImageServiceActivityComponent;
import com.meldavo.utils.ImageServiceAdapterComponent;
import com.meldavo.utils.Utils;
import com.meldavo.widget.TextRotated;

import java.util.Hashtable;

public class ExhibitionCursorAdapter extends CustomSimpleCursorAdapter {

    private Hashtable<Integer, String> viewTable;

    private Context context;

    /**
     * When true, the My Plan checkbox is hidden. The first constructor leaves this false.
     */
    private boolean hideMyplanStar;

    private Hashtable<String, String> categoryTable;

    private ConfGeniusApplication app;

    /**
     * When true, rows show a right arrow instead of a live My Plan checkbox, and no click listener
     * is attached.
     */
    private boolean showDetailDisclosure;

    /**
     * Drawables keyed by image URL. getView reads and fills this table, and mHandler adds to it.
     * It is only consulted when adapterComponent is null.
     */
    private Hashtable<String, BitmapDrawable> bitmapdrawableTable = new Hashtable<String, BitmapDrawable>();

    private ImageServiceActivityComponent activityComponent;

    /**
     * Created lazily by setListView. While it is null, getView falls back to LoadImageService and
     * the local table.
     */
    private ImageServiceAdapterComponent adapterComponent;

    private boolean showNotes;

    private boolean showAnchors;

    /**
     * Letter headers are on and the My Plan star is shown in this form.
     */
    public ExhibitionCursorAdapter(Context context, int layout, Cursor c, ImageServiceActivityComponent activityComponent, Drawable listSeperator) {
        super(context, layout, c, 2, listSeperator);
        this.viewTable = new Hashtable<Integer, String>();
        this.context = context;
        this.categoryTable = new Hashtable<String, String>();
        app = (ConfGeniusApplication) context.getApplicationContext();
        this.activityComponent = activityComponent;
        this.showAnchors = true;
    }

    public ExhibitionCursorAdapter(Context context, int layout, Cursor c, boolean showAnchors, boolean hideMyPlanStar,
            ImageServiceActivityComponent activityComponent, Drawable listSeperator) {
        super(context, layout, c, 2, listSeperator);
        this.activityComponent = activityComponent;
        this.viewTable = new Hashtable<Integer, String>();
        this.context = context;
        this.categoryTable = new Hashtable<String, String>();
        app = (ConfGeniusApplication) context.getApplicationContext();
        this.showAnchors = showAnchors;
        this.hideMyplanStar = hideMyPlanStar;
    }

    /**
     * Does nothing without an activity component. The first call builds the adapter component for
     * the icon view, and later calls only update its top-view count.
     */
    public void setListView(ListView listView, int topviews) {
        if (activityComponent != null) {
            if (adapterComponent == null)
                adapterComponent = new ImageServiceAdapterComponent(activityComponent, listView, R.id.icon, 0, topviews);
            else
                adapterComponent.setTopViews(topviews);
        }
    }

    public void setShowNotes(boolean showNotes) {
        this.showNotes = showNotes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh Booth per call is captured by the checkbox listener, so each row toggles the
        // booth it was bound with.
        final Booth booth = new Booth();
        booth.setValues((Cursor) getItem(position));
        View view = super.getView(position, convertView, parent);
        // The booth UUID is stored under the note id so callers can find the booth behind a row
        // view.
        view.setTag(R.id.note, booth.getUuid());
        if (showAnchors) {
            String categoryPrev = "";
            // Row 0 keeps an empty previous category, so its header is always shown. Other rows
            // read the row above to compare first letters.
            if (position > 0) {
                Booth boothpre = new Booth();
                boothpre.setValues((Cursor) getItem(position - 1));
                if (!TextUtils.isEmpty(boothpre.getFirstLetter())) {
                    categoryPrev = boothpre.getFirstLetter();
                } else {
                    categoryPrev = String.valueOf(boothpre.getTitle().charAt(0)).toUpperCase();
                }
            }
            String category;
            if (!TextUtils.isEmpty(booth.getFirstLetter())) {
                category = booth.getFirstLetter();
            } else {
                category = String.valueOf(booth.getTitle().charAt(0)).toUpperCase();
            }
            // At row 0, the index string is cut from the full one so it starts at the first letter
            // in use. For example, with first category "C", "ABCD..." becomes "CD...".
            String indexString = context.getResources().getString(R.string.index_string);
            if (position == 0 && indexString.contains(category)) {
                INDEX_STRING = indexString.substring(indexString.indexOf(category));
            }
            // A header appears only where the letter changes. For example, rows "Alpha", "Atlas",
            // "Beta" show headers on rows 0 and 2, and the match ignores case.
            if (category.equalsIgnoreCase(categoryPrev)) {
                view.findViewById(R.id.list_category_item).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.list_category_item).setVisibility(View.VISIBLE);
            }
            ((TextView) view.findViewById(android.R.id.text1)).setText(category);
        }
        Utils.attachmentIcon((ImageView) view.findViewById(R.id.clip), !TextUtils.isEmpty(booth.getDocuments()));
        // With the track filter preference on, the strip takes the track's colour and short title.
        // If no track matches the booth, the strip is cleared to transparent with no text.
        if (ConfgeniousPreferences.getInstance(context).SHOW_TRACKS_FILTER_BOOTH) {
            Track track = Track.getTrackForUuidAllValues(context, booth.getTrackUuid());
            if (track != null) {
                view.findViewById(R.id.trackColor).setBackgroundColor(track.getColorOrWhiteIfZero());
                ((TextRotated) view.findViewById(R.id.trackColor)).setText(track.getShortTitle());
            } else {
                view.findViewById(R.id.trackColor).setBackgroundColor(Color.TRANSPARENT);
                ((TextRotated) view.findViewById(R.id.trackColor)).setText(null);
            }
        } else {
            view.findViewById(R.id.trackColor).setVisibility(View.GONE);
        }
        ((TextView) view.findViewById(R.id.title)).setText(booth.getTitle());
        if (hideMyplanStar)
            ((ImageView) view.findViewById(R.id.myplanIndicator)).setVisibility(View.GONE);
        // The checked state is set on every bind because recycled views may carry another booth's
        // state.
        if (showDetailDisclosure)
            view.findViewById(R.id.right_arrow).setVisibility(View.VISIBLE);
        else {
            ((CheckBox) view.findViewById(R.id.myplanIndicator)).setChecked(booth.isMyPlan());
            view.findViewById(R.id.myplanIndicator).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The booth is toggled first, and the checkbox and the stored value are then
                    // set from its new state. The database row matched by UUID receives 1 or 0 in
                    // my_plan.
                    booth.setMyPlan(context, !booth.isMyPlan());
                    ((CheckBox) v.findViewById(R.id.myplanIndicator)).setChecked(booth.isMyPlan());
                    ContentValues cv = new ContentValues();
                    cv.put("my_plan", booth.isMyPlan() ? 1 : 0);
                    context.getContentResolver().update(Booth.BoothMetaData.CONTENT_URI, cv, "uuid=?",
                            new String[] { String.valueOf(booth.getUuid()) });
                }
            });
        }
        StringBuilder sb = new StringBuilder();
        // With a booth number, the line reads "lower, number", or just the number when lower is
        // empty; for example lower "B" and number "12" give "B, 12". Without one it reads
        // "upperShort, lower", such as "A, B".
        if (ConfgeniousPreferences.getInstance(context).SHOW_LOCATION_IN_LIST) {
            Location location = app.getLocation(booth.getLocation(), context);
            if (location != null) {
                if (!TextUtils.isEmpty(booth.getBoothNumber())) {
                    sb.append(TextUtils.isEmpty(location.getLower()) ? "" : location.getLower());
                    if (!TextUtils.isEmpty(sb))
                        sb.append(", ");
                    sb.append(booth.getBoothNumber());
                } else {
                    sb.append(TextUtils.isEmpty(location.getUpperShort()) ? "" : location.getUpperShort());
                    if (!TextUtils.isEmpty(sb))
                        sb.append(", ");
                    if (!TextUtils.isEmpty(location.getLower()))
                        sb.append(location.getLower());
                }
                // The resolved location is kept on the booth, so the click listener's booth
                // carries it too.
                booth.setLocationObject(location);
            }
        }
        ((TextView) view.findViewById(R.id.rowBottom)).setText(sb.toString());

        TwoImageView iv = (TwoImageView) view.findViewById(R.id.icon);

        if (showNotes) {
            view.findViewById(R.id.note).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.note)).setText(context.getString(R.string.note) + ": "
                    + ConfgeniousPreferences.getNotesData(context).getString(booth.getUuid(), ""));
        }

        // A cached image is applied at once; otherwise a managed request is queued for this
        // position and the component fills the icon later.
        if (adapterComponent != null) {
            boolean applied = adapterComponent.applyCachedImage(booth.getTableImage(), view);
            if (!applied)
                adapterComponent.addManagedImageRequest(booth.getTableImage(), position);
        } else {
            BitmapDrawable bitmapDrawable = null;
            if (booth.getTableImage() != null)
                bitmapDrawable = bitmapdrawableTable.get(booth.getTableImage());
            // On a table miss, loadImage may return a bitmap at once, which is cached here.
            // Otherwise the handler stores the result when it arrives, and the icon stays hidden
            // until the row is bound again.
            if (bitmapDrawable == null) {
                Bitmap bitmap = null;
                bitmap = LoadImageService.loadImage(context, booth.getTableImage(), mHandler, 0);
                if (bitmap != null) {
                    bitmapDrawable = new BitmapDrawable(bitmap);
                    bitmapdrawableTable.put(booth.getTableImage(), bitmapDrawable);

                }
            }
            if (bitmapDrawable != null)
                iv.setVisibility(View.VISIBLE);
            else
                iv.setVisibility(View.GONE);
            iv.setImageDrawable(bitmapDrawable);
        }
        // An empty or missing image URL always hides the icon, whichever loading path ran above.
        if (booth.getTableImage() == null || booth.getTableImage().length() == 0) {
            iv.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Only stores successfully loaded bitmaps in the table under the "url" value from the message
     * data. It does not touch any row view.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
            case LoadImageService.LOADING_IMAGE_SUCCESS:
                bitmapdrawableTable.put(msg.getData().getString("url"), new BitmapDrawable((Bitmap) msg.obj));
                break;
            }

        }
    };

    @Override
    public String getCategoryString(int position) {
        return viewTable.get(position);
    }

    /**
     * Returning null when anchors are off gives the list no section index.
     */
    @Override
    public Object[] getSections() {
        if (showAnchors)
            return super.getSections();
        else
            return null;
    }

    public void setShowDetailDisclosure(boolean show) {
        this.showDetailDisclosure = show;
    }
}
