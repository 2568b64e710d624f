/*
 * Supplies the common base of the app's fragments. In onCreate it builds a memory cache and an
 * image service component and forwards onCreate to it; resume, pause and destroy are forwarded as
 * well, so subclasses must call through to these super methods. Static helpers swap a fragment
 * into R.id.rootView on the back stack. A documents button is filled from a space-separated uuid
 * string and gets an email context-menu item, whose document uuid is captured in
 * onCreateContextMenu and used in onContextItemSelected. Instance state is saved through the
 * saveInstanceState hook.
 */
package com.meldavo.fragment;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import com.meldavo.R;
import com.meldavo.database.Document;
import com.meldavo.fragment.adapter.ActionAdapter;
import com.meldavo.fragment.list.DocumentsList;
import com.meldavo.utils.ImageServiceActivityComponent;
import com.meldavo.utils.MemoryCache;

public abstract class BaseFragment extends Fragment {
    private String pageTitle;
    protected ImageServiceActivityComponent activityComponent;
    protected MemoryCache memoryCache;
    private int emptyImageId;
    private int emptyTextId;
    /**
     * Divider drawable of a freshly built ListView, captured in onCreate; null before that.
     */
    public Drawable listDrawable;
    public String selectedDocumentUuid;
    /**
     * Uuid of the document whose context menu was opened last; set in onCreateContextMenu and read
     * when the email item is chosen.
     */
    private String contextItemUuid;

    public String getPageTitle() {
        return this.pageTitle;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    /**
     * Opens its own transaction, lets the helper below configure it and commits it at once.
     */
    public static void pushFragmentToBackStack(FragmentManager manager,
                                               Fragment container) {
        FragmentTransaction transaction = manager.beginTransaction();

        pushFragmentToBackStackInTrasaction(transaction, container);

        transaction.commit();
    }

    /**
     * Replaces whatever fragment sits in R.id.rootView and records the change on the back stack,
     * so Back restores the previous one; the transaction is returned uncommitted and the caller
     * must commit it.
     */
    public static FragmentTransaction pushFragmentToBackStackInTrasaction(
            FragmentTransaction transaction, Fragment container) {
        return transaction.replace(R.id.rootView, container)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null);
    }

    public void setEmptyImageId(int emptyImageId) {
        this.emptyImageId = emptyImageId;
    }

    public int getEmptyImageId() {
        return emptyImageId;
    }

    public void setEmptyTextId(int emptyTextId) {
        this.emptyTextId = emptyTextId;
    }

    public int getEmptyTextId() {
        return emptyTextId;
    }

    public void removeProgressBar() {
        View progressBar = getActivity().findViewById(R.id.progressBar);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Forwards to the image component before the framework teardown; activityComponent is created
     * in onCreate, which must have run first.
     */
    @Override
    public void onDestroy() {
        activityComponent.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A throwaway ListView is built only to read the default divider drawable.
        listDrawable = new ListView(getActivity()).getDivider();
        memoryCache = new MemoryCache();
        activityComponent = new ImageServiceActivityComponent(getActivity(), memoryCache);
        activityComponent.onCreate(savedInstanceState);
    }

    /**
     * documentsUUID is a space-separated uuid list. One uuid, e.g. "a1 " which splits to ["a1"]
     * and is trimmed, labels the button with that document's title, tags it with the uuid and
     * registers it for the context menu; "a1 b2 c3" keeps the current label and appends " (3)";
     * null or empty hides the button and returns false.
     */
    protected boolean setDocumentsButtonValues(String documentsUUID, Button button) {
        boolean haveDocuments = true;
        if (!TextUtils.isEmpty(documentsUUID)) {
            if (documentsUUID.split(" ").length == 1) {
                Document doc = Document.getDocumentForUuid(getActivity(), documentsUUID.trim());
                button.setText(getActivity().getString(R.string.document) + ": " + doc.getTitle());
                button.setOnCreateContextMenuListener(this);
                button.setTag(doc.getUuid());
            } else {
                button.setText(button.getText() + " (" + documentsUUID.split(" ").length + ")");
            }
        } else {
            button.setVisibility(View.GONE);
            haveDocuments = false;
        }

        return haveDocuments;
    }

    @Override
    public void onResume() {
        activityComponent.onResume();
        super.onResume();

        // Grid cells are rebuilt on every resume; fragments whose view has no action grid, or
        // whose grid has no adapter yet, skip this.
        if (getView() != null && getView().findViewById(R.id.actionGrid) != null) {
            GridView actionGrid = (GridView) getView().findViewById(R.id.actionGrid);
            ActionAdapter adapter = (ActionAdapter) actionGrid.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        // The email item's id is the R.string.email resource id added in onCreateContextMenu;
        // other items, or a menu opened before any uuid was captured, go to the superclass.
        if (contextItemUuid != null && item.getItemId() == R.string.email) {
            Document document = Document.getDocumentForUuid(getActivity(), contextItemUuid);
            DocumentsList.downloadDocumentAndAttachToEmail(getActivity(), document, true);
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Buttons carry their document uuid as the view tag set in setDocumentsButtonValues.
        if ((v instanceof Button)) {
            contextItemUuid = (String) v.getTag();
        } else if (v instanceof ListView) {
            int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
            // A String first item is a header row. The sectioned list's position already counts
            // its shown header, which is not enabled, and its getItem steps past a hidden one, so
            // only an enabled String first row moves the position one forward.
            if (((ListView) v).getItemAtPosition(0) instanceof String && ((ListView) v).getAdapter().isEnabled(0)) {
                ++position;
            }
            // Rows of this list are cursors positioned on a document row that has a uuid column.
            Cursor document = (Cursor) ((ListView) v).getItemAtPosition(position);
            contextItemUuid = document.getString(document.getColumnIndex("uuid"));
        }

        // Added on every menu creation, with group R.string.documents, item id R.string.email and
        // order 1.
        menu.add(R.string.documents, R.string.email, 1, R.string.email);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Maps a segment name, ignoring case, to its string resource id, e.g. "speakers" gives
     * R.string.segment_speakers; any other name gives 0, and null throws NullPointerException.
     */
    public static int getSegmentType(String string) {
        int type = 0;
        if (string.equalsIgnoreCase("Conference")) {
            type = R.string.segment_conference;
        } else if (string.equalsIgnoreCase("Exhibition")) {
            type = R.string.segment_exhibition;
        } else if (string.equalsIgnoreCase("Documents")) {
            type = R.string.segment_documents;
        } else if (string.equalsIgnoreCase("Speakers")) {
            type = R.string.segment_speakers;
        } else if (string.equalsIgnoreCase("Products")) {
            type = R.string.segment_products;
        }

        return type;
    }

    /**
     * Unboxes element by element; a null element throws NullPointerException.
     */
    public static int[] toPrimitive(Integer[] array) {
        int[] newArray = new int[array.length];
        for(int i=0; i< array.length; i++)
            newArray[i] = array[i];
        return newArray;
    }

    public static Integer[] toObject(int[] array) {
        Integer[] newArray = new Integer[array.length];
        for(int i=0; i< array.length; i++)
            newArray[i] = new Integer(array[i]);
        return newArray;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Final so subclasses save their state through saveInstanceState instead
        try {
            // Exceptions from the subclass hook are caught so the base state is still saved below.
            saveInstanceState(outState);
        } catch (Exception ex) {

        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Hook for subclasses; writes nothing by default.
     */
    public void saveInstanceState(Bundle outState) {
    }

    @Override
    public void onPause() {
        activityComponent.onPause();
        super.onPause();
    }

}
