/*
 * Serves cursor rows with an alphabet fast-scroll index and puts a separator image on each row;
 * subclasses bind the row content and supply getCategoryString. An AlphabetIndexer over column
 * columnIndex is built lazily by whichever SectionIndexer method runs first, using the alphabet
 * read from a string resource into INDEX_STRING. swapCursor drops the indexer so the next call
 * rebuilds it on the new cursor. Content and data-set observers on the constructor's cursor turn
 * cursor changes into notifyDataSetChanged calls.
 */
package com.meldavo.adapters;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.SectionIndexer;

import com.meldavo.R;

public abstract class CustomSimpleCursorAdapter extends SimpleCursorAdapter implements SectionIndexer {
    private AlphabetIndexer indexer;
    private Context context;
    private int columnIndex;
    private boolean detailViewMode;
    private Cursor c;
    private DataSetObserver datasetObserver = new CustomDataSetObserver();
    /**
     * Read only when an indexer is built, so a later change takes effect only after swapCursor
     * clears the indexer.
     */
    public String INDEX_STRING;
    private Drawable listSeparator;

    public CustomSimpleCursorAdapter(Context context, int res_id, Cursor c, int columnIndex, Drawable listSeperator) {
        // With empty from and to arrays the superclass binds no columns itself, and subclasses
        // fill the row.
        super(context, res_id, c, new String[0], new int[0]);
        INDEX_STRING = context.getResources().getString(R.string.index_string);
        this.context = context;
        this.columnIndex = columnIndex;
        this.listSeparator = listSeperator;
        // The indexer and the observers use the cursor given here until swapCursor replaces it;
        // without one, registration fails and the exception is swallowed.
        this.c = c;
        registerObservers();
    }

    public int getPositionForSection(int section) {
        if (indexer == null) {
            indexer = new AlphabetIndexer(c, columnIndex, INDEX_STRING);
        }
        return indexer.getPositionForSection(section);
    }

    public int getSectionForPosition(int position) {
        int section = 0;
        if (indexer == null) {
            indexer = new AlphabetIndexer(c, columnIndex, INDEX_STRING);
        }
        // Any exception thrown by the indexer falls back to section 0.
        try {
            System.out.println("Positon: " + " section " + indexer.getSectionForPosition(position));
            section = indexer.getSectionForPosition(position);
        } catch (Exception e) {
        }
        return section;
    }

    public Object[] getSections() {
        if (indexer == null) {
            indexer = new AlphabetIndexer(c, columnIndex, INDEX_STRING);
        }
        return indexer.getSections();
    }

    public abstract String getCategoryString(int position);

    /**
     * Registers on the current field c. swapCursor does not call this, so the observers stay on
     * the cursor given to the constructor.
     */
    public void registerObservers() {
        try {
            c.registerContentObserver(new CustomSimpleCursorAdapter.CustomContentObserver(new Handler(Looper.getMainLooper()), c));
            c.registerDataSetObserver(datasetObserver);
        } catch (Exception e) {
        }
    }

    private class CustomDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            CustomSimpleCursorAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            CustomSimpleCursorAdapter.this.notifyDataSetInvalidated();
        }

    }

    @Override
    public Cursor swapCursor(Cursor c) {
        // Clearing the indexer before storing the new cursor makes the next section lookup rebuild
        // it over the new rows.
        indexer = null;
        this.c = c;
        return super.swapCursor(c);
    }

    private class CustomContentObserver extends ContentObserver {
        private Cursor c;

        public CustomContentObserver(Handler handler, Cursor c) {
            super(handler);
            this.c = c;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            this.c.requery();
            CustomSimpleCursorAdapter.this.notifyDataSetChanged();
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);

        // The separator is set only on layouts that contain a categorySeperator image.
        if (v.findViewById(R.id.categorySeperator) != null) {
                ((ImageView) v.findViewById(R.id.categorySeperator)).setImageDrawable(listSeparator);
        }

        return v;
    }

}
