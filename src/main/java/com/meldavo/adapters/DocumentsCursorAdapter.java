/*
 * Binds each document row: title, file size, a star toggle that writes the my_plan flag back
 * through the content resolver, a type icon, and optionally a letter header. The row data comes
 * from a Document filled from the cursor row at that position. Letter headers rely on
 * separatedTable, which records the first document uuid bound for each letter so only that row
 * shows its header. The superclass builds the alphabet index over column 2, and getSections hides
 * it when anchors are off.
 */
package com.meldavo.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldavo.ConfGeniusApplication;
import com.meldavo.R;
import com.meldavo.database.Document;

import java.util.Hashtable;

public class DocumentsCursorAdapter extends CustomSimpleCursorAdapter {
    private String eventUuid;
    /**
     * Maps an upper-case first letter to the uuid of the row that owns that letter's header.
     * Entries are never removed, so ownership follows the order in which rows were first bound,
     * not cursor order.
     */
    private Hashtable<String, String> separatedTable = new Hashtable<String, String>();
    private boolean showAnchors;
    private Context context;

    public DocumentsCursorAdapter(Context context, int layout, Cursor c, Drawable listSeperator) {
        super(context, layout, c, 2, listSeperator);
        eventUuid = ((ConfGeniusApplication) context.getApplicationContext()).getSelectedEvent().getUuid();
        this.context = context;
        showAnchors = true;
    }

    public DocumentsCursorAdapter(Context context, int layout, Cursor c, boolean showAnchor, Drawable listSeperator) {
        super(context, layout, c, 2, listSeperator);
        this.context = context;
        showAnchors = showAnchor;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);

        final Document document = new Document();
        document.setValues((Cursor) getItem(position));

        if (showAnchors) {
            // The title must be non-empty, since its first character is read. A title starting
            // with "delta" gives the anchor "D".
            String anchor = String.valueOf(document.getTitle().charAt(0)).toUpperCase();
            // On the first row the index alphabet is cut to start at that letter, so an alphabet
            // "ABCD" with first anchor "C" becomes "CD". A letter missing from the alphabet leaves
            // it unchanged.
            if (position == 0 && INDEX_STRING.contains(anchor)) {
                INDEX_STRING = INDEX_STRING.substring(INDEX_STRING.indexOf(anchor));
            }
            // The owning row shows its header again whenever it is redrawn, and every other row of
            // that letter hides it.
            if (!separatedTable.containsKey(anchor)) {
                separatedTable.put(anchor, document.getUuid());
                v.findViewById(R.id.list_category_item).setVisibility(View.VISIBLE);
            } else if (separatedTable.get(anchor).equals(document.getUuid())) {
                v.findViewById(R.id.list_category_item).setVisibility(View.VISIBLE);
            } else {
                v.findViewById(R.id.list_category_item).setVisibility(View.GONE);
            }
            ((TextView) v.findViewById(android.R.id.text1)).setText(anchor);
        }

        v.findViewById(R.id.clip).setVisibility(View.INVISIBLE);
        ((TextView) v.findViewById(R.id.title)).setText(document.getTitle());
        ((TextView) v.findViewById(R.id.rowBottom)).setText(document.getFileSize());
        document.setStarIndicator(((CheckBox) v.findViewById(R.id.myplanIndicator)));
        v.findViewById(R.id.myplanIndicator).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Toggles the flag on the Document captured for this row, then writes 1 or 0 to
                // my_plan for the row with that uuid.
                document.setMyPlan(!document.isMyPlan());
                ContentValues values = new ContentValues();
                values.put("my_plan", (document.isMyPlan() ? 1 : 0));
                context.getContentResolver().update(Document.DocumentMetaData.CONTENT_URI, values,
                        "uuid=?", new String[] { document.getUuid() });
            }
        });

        v.findViewById(R.id.icon).setVisibility(View.VISIBLE);
        // The generic icon stays for any file type not matched below.
        int resource = R.drawable.icon_other;
        if (document.getFileType().equals(Document.TYPE_IMAGE)) {
            resource = R.drawable.icon_images;
        } else if (document.getFileType().equals(Document.TYPE_AUDIO)) {
            resource = R.drawable.icon_audio;
        } else if (document.getFileType().equals(Document.TYPE_VIDEO)) {
            resource = R.drawable.icon_video;
        } else if (document.getFileType().equals(Document.TYPE_PDF)) {
            resource = R.drawable.icon_pdf;
        }
        ((ImageView) v.findViewById(R.id.icon)).setImageResource(resource);
        return v;
    }

    @Override
    public Object[] getSections() {
        // Returning null hides the letter index when anchors are off.
        return showAnchors ? super.getSections() : null;
    }

    @Override
    public String getCategoryString(int position) {
        return null;
    }
}
