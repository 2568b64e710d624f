/*
 * Shows one list made of a single header row, the rows of a recommendation adapter, and then the
 * rows of a data adapter. The header is hidden when there are no recommendations. Both child
 * adapters are registered under their header text in sections, and only the most recent of each
 * kind is kept in its own field. getCount, getView, getItem and isEnabled all use one position
 * mapping: row 0 is the header, the next rows are recommendations, and the rest are data rows.
 * Section indexing comes from the data adapter, moved past the rows above it. Observers on a
 * cursor pass changes through notifyDataSetChanged, which refreshes both children before this
 * adapter.
 */
package com.meldavo.adapters;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import com.meldavo.R;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomSectionIndexerSeparatedListAdapter extends BaseAdapter implements SectionIndexer {

    /**
     * Keyed by header text in the order the adapters were added. A repeated section name replaces
     * its adapter here, but headers still gains a second entry.
     */
    public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
    /**
     * Holds the header strings. getView only ever draws item 0.
     */
    public final ArrayAdapter<String> headers;
    public final static int TYPE_SECTION_HEADER = 0;
    private SectionIndexer sectionIndexer;
    private Context context;
    private Adapter recommendatioAdapter;
    private Adapter dataAdapter;

    public CustomSectionIndexerSeparatedListAdapter(final Context context, final int layoutId, final int headerView) {
        mHandler = new Handler(context.getMainLooper());
        headers = new ArrayAdapter<String>(context, layoutId, headerView);
        this.context = context;
    }

    /**
     * Must run before the list asks for counts or views, because getCount, getView, getItem,
     * isEnabled and getPositionForSection read recommendatioAdapter.getCount() with no null check.
     */
    public void addReommendationAdapter(final Adapter adapter) {
        addReommendationAdapter(adapter, R.string.recommendation);
    }

    public void addReommendationAdapter(final Adapter adapter, final int id) {
        String section = context.getResources().getString(id);
        headers.add(section);
        sections.put(section, adapter);
        this.notifyDataSetChanged();
        recommendatioAdapter = adapter;
    }

    /**
     * The adapter must implement SectionIndexer, or the cast throws ClassCastException. It becomes
     * the only source of getSections and getPositionForSection.
     */
    public void addValueAdapter(String section, final Adapter adapter) {
        headers.add(section);
        sections.put(section, adapter);
        sectionIndexer = (SectionIndexer) adapter;
        dataAdapter = adapter;
        this.notifyDataSetChanged();
    }

    /**
     * Each call adds a new content observer and the shared dataSetObserver to the cursor. Nothing
     * here unregisters them.
     */
    public void registerObservers(Cursor c) {
        c.registerContentObserver(new CustomContentObserver(mHandler, c));
        c.registerDataSetObserver(dataSetObserver);
    }

    /**
     * Bound to the main looper in the constructor, so content-change callbacks run on the UI
     * thread.
     */
    private Handler mHandler;

    public Object getItem(int position) {
        // Position 0 is the header; with 2 recommendations, position 3 gives data index 3 - 2 - 1 = 0.
        // Without recommendations the header is not counted, so the position moves past it as in
        // getView.
        if (recommendatioAdapter.getCount() == 0) {
            position++;
        }
        return position == 0 ? headers.getItem(0) : ((position - 1) < recommendatioAdapter.getCount() ? recommendatioAdapter.getItem(position - 1)
                : dataAdapter.getItem(position - recommendatioAdapter.getCount() - 1));
    }

    /**
     * position indexes headers, not list rows, so 1 returns the adapter of the second section
     * added.
     */
    public Adapter getItemAdapter(final int position) {
        return sections.get(headers.getItem(position));
    }

    public int getCount() {
        int total = 0;
        int i = 0;
        for (Adapter adapter : this.sections.values()) {
            if (adapter != null) {
                // Only the first adapter added is checked, and an empty one adds nothing. Example:
                // 2 recommendations and 5 data rows give 2 + 5 + 1 = 8 rows, while no
                // recommendations give 0 + 5 = 5.
                if ((i == 0) && (adapter.getCount() <= 0)) {
                } else {
                    total += adapter.getCount();
                }
            }
            i++;
        }

        // The single header row is counted only when there are recommendations; getView, getItem
        // and isEnabled shift positions by one in the other case so the header is hidden.
        if (recommendatioAdapter.getCount() > 0) {
            total++;
        }
        return total;
    }

    public int getViewTypeCount() {
        // Starts at 1 for the header layout and adds the type count of each child.
        int total = 1;
        for (Adapter adapter : this.sections.values()) {
            if (adapter != null) {
                total += adapter.getViewTypeCount();
            }
        }
        return total;
    }

    public long getItemId(final int position) {
        return position;
    }

    public int getItemViewType(final int position) {
        // With IGNORE_ITEM_VIEW_TYPE, ListView keeps these rows out of its recycler, so a row of
        // one adapter is not handed to the other as convertView.
        return Adapter.IGNORE_ITEM_VIEW_TYPE;
    }

    public boolean isEnabled(int position) {
        // With no recommendations the header is hidden, row 0 is shifted to 1, and every row is
        // enabled. Otherwise only the header at row 0 is disabled.
        position = (position == 0 && recommendatioAdapter.getCount() == 0) ? position + 1 : position;
        return (position == 0) ? false : true;
    }

    public View getView(int position, final View convertView, final ViewGroup parent) {
        if (recommendatioAdapter.getCount() == 0) {
            position++;
        }

        View v = null;
        // The header is drawn from item 0 of headers and made non-focusable, so it cannot be
        // selected.
        if (position == 0) {
            v = headers.getView(0, convertView, parent);
            v.setEnabled(false);
            v.setFocusable(false);
            v.setVisibility(View.VISIBLE);
        } else {
            // Example with 2 recommendations: rows 1 and 2 map to recommendation indexes 0 and 1,
            // and row 3 maps to data index 0.
            if (position <= recommendatioAdapter.getCount()) {
                v = recommendatioAdapter.getView(position - 1, convertView, parent);
            } else if ((position - recommendatioAdapter.getCount() - 1) < dataAdapter.getCount()) {
                v = dataAdapter.getView(position - recommendatioAdapter.getCount() - 1, convertView, parent);
            }
        }
        return v;
    }

    public void clear() {
        // Only the map and the header list are emptied. The recommendation, data and indexer
        // fields keep their adapters, so counts still come from them.
        sections.clear();
        headers.clear();
        notifyDataSetChanged();
    }

    public int getPositionForSection(int position) {
        // The indexer's positions are relative to the data adapter; the header row and the
        // recommendation rows come before it only when there are recommendations.
        int offset = recommendatioAdapter.getCount() > 0 ? recommendatioAdapter.getCount() + 1 : 0;
        return sectionIndexer != null ? sectionIndexer.getPositionForSection(position) + offset : 0;
    }

    public int getSectionForPosition(int position) {
        // Every position reports section 0.
        return 0;
    }

    public Object[] getSections() {
        // Null until addValueAdapter has set an indexer.
        return sectionIndexer != null ? sectionIndexer.getSections() : null;
    }

    private DataSetObserver dataSetObserver = new CustomDataSetObserver();

    private class CustomDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            // Goes through the overridden notifyDataSetChanged, so both child adapters are
            // notified before this one.
            CustomSectionIndexerSeparatedListAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            CustomSectionIndexerSeparatedListAdapter.this.notifyDataSetInvalidated();
        }

    }

    /**
     * Children are notified first so their counts are current when observers of this adapter read
     * getCount again. Both children must be BaseAdapter subclasses, or the casts throw
     * ClassCastException.
     */
    public void notifyDataSetChanged() {
        if (recommendatioAdapter != null) {
            ((BaseAdapter) recommendatioAdapter).notifyDataSetChanged();
        }
        if (dataAdapter != null) {
            ((BaseAdapter) dataAdapter).notifyDataSetChanged();
        }
        super.notifyDataSetChanged();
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
            // requery reloads the cursor synchronously on the handler's thread before the list is
            // told to redraw.
            this.c.requery();
            CustomSectionIndexerSeparatedListAdapter.this.notifyDataSetChanged();
        }
    };
}
