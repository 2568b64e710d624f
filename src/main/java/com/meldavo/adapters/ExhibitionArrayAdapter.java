/*
 * Shows booths with their title, description and a two-line location. The first line is the
 * location's short upper text, and the second is the booth number when present, else the
 * location's short lower text.
 */
package com.meldavo.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.database.Booth;
import com.meldavo.database.Location;

public class ExhibitionArrayAdapter extends ArrayAdapter<Booth> {

    private Context context;

    public ExhibitionArrayAdapter(final Context context, final int layout, final int text) {
        super(context, layout, text);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView creates or reuses the row and writes the booth's toString() into the text
        // view given to the constructor, before the fields below are set.
        View v = super.getView(position, convertView, parent);
        Booth b = getItem(position);
        ((TextView) v.findViewById(R.id.exhibition_name)).setText(b.getTitle());
        ((TextView) v.findViewById(R.id.exhibition_description)).setText(b.getDescription());
        // Looked up by the booth's location uuid. With no match, the two location lines are not
        // touched.
        Location l = Location.getLocationForUuid(context, b.getLocation());
        if (l != null) {
            ((TextView) v.findViewById(R.id.exhibition_location_upper)).setText(l.getUpperShort());
            if (!TextUtils.isEmpty(b.getBoothNumber())) {
                ((TextView) v.findViewById(R.id.exhibition_location_lower)).setText(b.getBoothNumber());
            } else {
                ((TextView) v.findViewById(R.id.exhibition_location_lower)).setText(l.getLowerShort());
            }
            // Stores the resolved Location on the booth object held by this adapter, and this
            // repeats on every bind of the row.
            b.setLocationObject(l);
        }
        return v;
    }

}
