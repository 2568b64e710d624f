/*
 * Shows a row of segment buttons, one per entry of the sections array, above a container holding
 * the list fragment of the selected segment. setSectionsAndListType supplies the segments and the
 * mode (overview, my plan, my notes or search); onActivityCreated then derives the SQL filter for
 * that mode, builds each button and its child list once, and attaches the first. Child fragments
 * stay added to the fragment manager and are swapped by detach and attach in switchSegment, which
 * first asks for a password on segments configured with one and remembers success in shared
 * preferences. A notes-preference listener and performSearchFilter later push new filters into the
 * existing children, and performAction clears the back stack and opens a detail screen over the
 * matching segment.
 */
package com.meldavo.fragment;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldavo.ConfgeniousPreferences;
import com.meldavo.R;
import com.meldavo.database.Booth;
import com.meldavo.database.Document;
import com.meldavo.database.Location;
import com.meldavo.database.Product;
import com.meldavo.database.Session;
import com.meldavo.dialogs.AuthenticationDialog;
import com.meldavo.fragment.detail.BoothDetail;
import com.meldavo.fragment.detail.LocationDetail;
import com.meldavo.fragment.detail.ProductDetail;
import com.meldavo.fragment.detail.SessionDetail;
import com.meldavo.fragment.list.BoothsList;
import com.meldavo.fragment.list.DocumentsList;
import com.meldavo.fragment.list.FilterableList;
import com.meldavo.fragment.list.ProductsList;
import com.meldavo.fragment.list.SessionsAllDaysList;
import com.meldavo.fragment.list.SpeakersList;
import com.meldavo.utils.Utils;

import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

public class OverviewFragment extends BaseFragment implements View.OnClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Modes for setSectionsAndListType; the mode decides the SQL filter and the empty-state image
     * and text of each child list.
     */
    public static final int LIST_TYPE_OVERVIEW = 1;
    public static final int LIST_TYPE_MY_PLAN = 2;
    public static final int LIST_TYPE_MY_NOTES = 3;
    public static final int LIST_TYPE_MY_SEARCH = 4;

    /**
     * Segment entries in button order, each a segment name optionally followed by a colon and a
     * password, e.g. "Documents:abc".
     */
    private String[] sections;
    private int listType;
    /**
     * Resource id of the segment whose fragment is attached; its initial 1 is replaced by the
     * first segment's id in onActivityCreated.
     */
    private int current = 1;
    /**
     * Segment string id to child list fragment; being empty is what tells onActivityCreated the
     * segments still need building.
     */
    private Hashtable<Integer, Fragment> fragmentsTable;
    /**
     * Segment buttons in the same order as sections, so performSearchFilter can address a button
     * by the section's index.
     */
    private Vector<View> segmentedButtonsVector;
    private FragmentManager fragmentManager;
    /**
     * Kept across view re-creation so the buttons built once in onActivityCreated survive
     * returning from the back stack.
     */
    private View view;
    /**
     * SQL condition handed to the child lists: "my_plan=1" for my plan, a uuid list for notes, or
     * the search text in search mode.
     */
    private String andSelect;
    /**
     * Segment string id to the password that must be entered before that segment can be shown.
     */
    Hashtable<Integer, String> segmentPasswordTable = new Hashtable<Integer, String>();

    /**
     * Must run before onActivityCreated unless the fragment is restored from saved state; it
     * resets the child table and button list, which marks the segments for rebuilding.
     */
    public void setSectionsAndListType(String sections[], int listType) {
        this.listType = listType;
        this.sections = sections;
        this.fragmentsTable = new Hashtable<Integer, Fragment>();
        this.segmentedButtonsVector = new Vector<View>();
    }

    /**
     * Turns the keys of the notes preferences into an SQL condition, e.g. keys x1 and y2 give
     * "uuid in ('x1','y2')" in the set's iteration order; with no notes the list holds one
     * placeholder literal instead of being empty.
     */
    private String getNotesPredicate() {
        SharedPreferences sharedPreferences = ConfgeniousPreferences.getNotesData(getActivity());

        StringBuffer result = new StringBuffer();

        Set<String> keySet = sharedPreferences.getAll().keySet();

        if(keySet.size() > 0) {
            result.append("uuid in (");

            for (String uuid : keySet) {
                result.append("'").append(uuid).append("',");
            }

            // Drops the comma after the last quoted uuid.
            result.deleteCharAt(result.length() - 1);
            result.append(")");
        } else {
            result.append("uuid in ('---')");
        }
        return result.toString();
    }

    public void setSections(String sections[]) {
        this.setSectionsAndListType(sections, LIST_TYPE_OVERVIEW);
    }

    public OverviewFragment() {
    }

    /**
     * Rebuilds the notes filter before super.onResume refreshes the view; the listener ignores its
     * arguments, so nulls are passed, and it does nothing outside notes mode.
     */
    @Override
    public void onResume() {
        this.onSharedPreferenceChanged(null, null);
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.fragmentManager = getFragmentManager();
        // The view is inflated only once; later calls detach it from its old parent first, because
        // a view cannot be added to a second parent.
        if (this.view == null) {
            this.view = View.inflate(getActivity(), R.layout.segmented_controls, null);
        } else {
            ViewGroup vg = (ViewGroup) this.view.getParent();
            if (vg != null) {
                vg.removeView(this.view);
            }
        }
        return this.view;
    }

    /**
     * Removes the view from its parent at teardown, matching the reuse in onCreateView.
     */
    @Override
    public void onDestroyView() {
        ((ViewGroup) this.getView().getParent()).removeView(this.getView());
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only notes mode registers the preference listener in onActivityCreated, so only it
        // unregisters here.
        if (this.listType == LIST_TYPE_MY_NOTES) {
            SharedPreferences noteData = ConfgeniousPreferences.getNotesData(this.getActivity());
            noteData.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void saveInstanceState(Bundle outState) {
        // Read back in onActivityCreated when a re-created instance has no child table yet.
        outState.putStringArray("sections", this.sections);
        outState.putInt("listType", this.listType);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // A re-created instance starts with null fields, so the segments and mode come from the
        // saved bundle.
        if (fragmentsTable == null && savedInstanceState != null) {
            this.setSectionsAndListType(savedInstanceState.getStringArray("sections"),
                    savedInstanceState.getInt("listType"));
        }

        // Builds buttons and children only once; when the retained view returns from the back
        // stack the table is already filled and this is skipped.
        if (this.fragmentsTable.size() <= 0) {
            switch (this.listType) {
                case OverviewFragment.LIST_TYPE_MY_PLAN:
                    this.andSelect = "my_plan=1";
                    break;

                case OverviewFragment.LIST_TYPE_MY_NOTES:
                    // Notes mode filters by the uuids stored as note keys and listens for note
                    // changes to refresh that filter.
                    this.andSelect = this.getNotesPredicate();
                    SharedPreferences noteData = ConfgeniousPreferences.getNotesData(getActivity());
                    noteData.registerOnSharedPreferenceChangeListener(this);
                    break;

                default:

                    break;
            }
            View v = this.getView();
            LinearLayout segmentedControl = (LinearLayout) v.findViewById(R.id.segmentedControls);
            int i = 0;
            String[] segments = this.sections;
            int items = segments.length;
            this.segmentedButtonsVector = new Vector<View>();
            for (String segmentValues : segments) {
                // An entry like "Documents:abc" yields the documents segment id and stores "abc"
                // as its password; an entry with no colon, or with more than one, stores none.
                String[] values = segmentValues.split(":");
                int string = getSegmentType(values[0]);
                if (values.length == 2) {
                    segmentPasswordTable.put(string, values[1]);
                }
                View button = View.inflate(getActivity(), R.layout.segment_button, null);
                LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // Width 0 with equal weights splits the row evenly, e.g. 4 segments get weight 25
                // each.
                layoutparams.weight = 100f / items;
                button.setLayoutParams(layoutparams);
                // With more than three segments the label uses the size from
                // R.integer.segemented_button_text_size_large.
                if (items > 3) {
                    ((TextView) button.findViewById(R.id.segmented_button_text)).setTextSize(
                            TypedValue.COMPLEX_UNIT_DIP,
                            getResources().getInteger(R.integer.segemented_button_text_size_large));
                }

                View background = button.findViewById(R.id.segmented_button_background);
                // Set default state
                background.getBackground().setState(new int[]{-android.R.attr.state_selected});
                // The button id is the segment's string id, which onClick reads back as the key
                // into fragmentsTable and segmentPasswordTable.
                button.setId(string);
                ((TextView) button.findViewById(R.id.segmented_button_text)).setText(string);
                segmentedControl.addView(button);
                button.setOnClickListener(this);
                this.addFragmentForStringId(string);
                this.segmentedButtonsVector.add(button);
                i++;
            }
            // The first entry becomes current and its fragment is attached directly, not through
            // switchSegment.
            this.current = getSegmentType(segments[0].split(":")[0]);
            segmentedButtonsVector.elementAt(0)
                    .findViewById(R.id.segmented_button_background).setSelected(true);
            Fragment fragment = this.fragmentsTable.get(this.current);
            fragmentManager.beginTransaction().attach(fragment).commit();
        }
    }

    /**
     * Creates the list fragment for one segment, configured for the current mode, and registers it
     * under the segment's string id. In search mode the filter is the column name followed
     * directly by andSelect and " group by uuid", so andSelect must begin with an operator; in
     * notes and my-plan modes andSelect is passed as is.
     */
    private Fragment addFragmentForStringId(int string) {
        BaseFragment fragment = null;
        // Session lists get the mode itself; only search mode also gets a filter.
        if (string == R.string.segment_conference) {
            fragment = new SessionsAllDaysList();
            ((SessionsAllDaysList) fragment).setListType(this.listType);
            if (this.listType == LIST_TYPE_MY_SEARCH) {
                String filterQuery = "title" + andSelect + " group by uuid";
                ((FilterableList) fragment).setAndSelect(filterQuery);
            }
        } else if (string == R.string.segment_exhibition) {
            fragment = new BoothsList();
            if (this.listType == LIST_TYPE_MY_NOTES) {
                ((BoothsList) fragment).setBoothsListProperties(false, this.andSelect, true);
                fragment.setEmptyImageId(R.drawable.action_bubble_note_overlay_highlighted);
                fragment.setEmptyTextId(R.string.empty_note_text);
            } else if (this.listType == LIST_TYPE_MY_PLAN) {
                ((BoothsList) fragment).setBoothsListProperties(false, this.andSelect, false);
                fragment.setEmptyImageId(R.drawable.empty_placeholder);
                fragment.setEmptyTextId(R.string.empty_myPlan_text);
            } else if (this.listType == LIST_TYPE_MY_SEARCH) {
                String boothSelect =
                        "title" + andSelect + " group by uuid";
                ((BoothsList) fragment).setBoothsListProperties(false, boothSelect, false);
                fragment.setEmptyTextId(R.string.empty_search_text);
            } else {
                ((BoothsList) fragment).setBoothsListProperties(true, andSelect, false);
            }
        } else if (string == R.string.segment_documents) {
            fragment = new DocumentsList();
            // Documents: my plan and search get their own filters and empty texts, the overview
            // shows only rows with Document.DISPLAY_FILTER equal to 1, and notes mode falls
            // through to andSelect.
            if (this.listType == LIST_TYPE_MY_PLAN) {
                ((DocumentsList) fragment).setDocumentsListProperties(false, this.andSelect);
                fragment.setEmptyImageId(R.drawable.empty_placeholder);
                fragment.setEmptyTextId(R.string.empty_myPlan_text);
            } else if (this.listType == OverviewFragment.LIST_TYPE_MY_SEARCH) {
                String documentSelect =
                        "title" + andSelect + " group by uuid";
                ((DocumentsList) fragment).setDocumentsListProperties(false, documentSelect);
                fragment.setEmptyTextId(R.string.empty_search_text);
            } else if (this.listType == LIST_TYPE_OVERVIEW) {
                ((DocumentsList) fragment).setDocumentsListProperties(true,
                        Document.DISPLAY_FILTER + "=1");
            } else {
                ((DocumentsList) fragment).setDocumentsListProperties(true, this.andSelect);
            }
        } else if (string == R.string.segment_speakers) {

            // Speaker search matches on full_name rather than title.
            if (this.listType == LIST_TYPE_MY_SEARCH) {
                String documentSelect =
                        "full_name" + andSelect + " group by uuid";
                fragment = SpeakersList.newInstance(false, documentSelect);
                fragment.setEmptyImageId(R.drawable.empty_placeholder);
                fragment.setEmptyTextId(R.string.empty_myPlan_text);
            } else if (this.listType == OverviewFragment.LIST_TYPE_MY_NOTES) {
                fragment = SpeakersList.newInstance(true, this.andSelect);
                fragment.setEmptyImageId(R.drawable.action_bubble_note_overlay_highlighted);
                fragment.setEmptyTextId(R.string.empty_note_text);
            } else {
                fragment = SpeakersList.newInstance(false, null);
            }
        } else if (string == R.string.segment_products) {
            if (this.listType == OverviewFragment.LIST_TYPE_MY_NOTES) {
                fragment = new ProductsList(false, this.andSelect, true);
                fragment.setEmptyImageId(R.drawable.action_bubble_note_overlay_highlighted);
                fragment.setEmptyTextId(R.string.empty_note_text);
            } else if (this.listType == LIST_TYPE_MY_PLAN) {

                fragment = new ProductsList(false, this.andSelect, false);
                fragment.setEmptyImageId(R.drawable.empty_placeholder);
                fragment.setEmptyTextId(R.string.empty_myPlan_text);
            } else if (this.listType == LIST_TYPE_MY_SEARCH) {
                String boothSelect =
                        "title" + andSelect + " group by uuid";
                fragment = new ProductsList(false, boothSelect, false);
                fragment.setEmptyTextId(R.string.empty_search_text);
            } else {
                fragment = new ProductsList(true, this.andSelect, false);
            }
        }
        // Added and detached in one commit, so the manager owns the fragment but its view is not
        // shown until switchSegment attaches it.
        this.fragmentManager.beginTransaction().add(R.id.fragmentContainer, fragment)
                .detach(fragment).commit();

        this.fragmentsTable.put(string, fragment);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        // The clicked button's id is the segment string id set in onActivityCreated.
        int tag = Integer.valueOf(v.getId());
        switchSegment(tag);
    }

    /**
     * Does nothing when tag is already current. A segment with a password that was never unlocked
     * opens a dialog instead of switching; a correct entry stores the unlock and calls this method
     * again, which then switches.
     */
    private void switchSegment(final int tag) {
        if (current != tag) {

            // The unlock flag key is the segment's displayed title followed by "authenticated", so
            // it depends on that string's text in the active locale.
            if (segmentPasswordTable.containsKey(tag) && !ConfgeniousPreferences
                    .getSharedPreferences(this.getActivity())
                    .getBoolean(this.getString(tag) + "authenticated", false)) {
                // Show alert dialog for authentication
                AuthenticationDialog dialog = new AuthenticationDialog(getActivity()) {

                    @Override
                    public void onClick(View v) {
                        if (v.getId() == R.id.notification_button_verify) {
                            String password = this.getPassword();
                            String expectedPassword = segmentPasswordTable.get(tag);
                            // Case-insensitive comparison against the password from the section
                            // entry.
                            boolean success = password.equalsIgnoreCase(expectedPassword);
                            if (success) {
                                dismiss();
                                SharedPreferences prefs = ConfgeniousPreferences
                                        .getSharedPreferences(this.getContext());
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean(getString(tag) + "authenticated", true);
                                editor.commit();
                                // The flag is already committed, so this recursive call takes the
                                // switching branch.
                                switchSegment(tag);
                            } else {
                                // A wrong password shows an alert and keeps the dialog open for
                                // another try.
                                AlertDialog d = new AlertDialog.Builder(getActivity())
                                        .setMessage(R.string.invalid_password_message).setPositiveButton(android.R.string.ok, null)
                                        .create();
                                Utils.setCustomTypeFace(getActivity(), d, getString(R.string.primaryFont));
                                d.show();
                            }
                        } else if (v.getId() == R.id.notification_button_cancel) {
                            this.dismiss();
                        }
                    }
                };
                dialog.show();
            } else {
                int i = 0;
                for (View segmentButton : segmentedButtonsVector) {
                    // Only the button whose id equals tag gets the selected background.
                    segmentedButtonsVector.elementAt(i)
                            .findViewById(R.id.segmented_button_background)
                            .setSelected(segmentButton.getId() == tag);
                    i++;
                }
                FragmentTransaction ft = this.fragmentManager.beginTransaction();
                Fragment oldf = null;
                // When current has no entry in the table the lookup gives null and only the attach
                // runs.
                if (this.current >= 0) {
                    oldf = this.fragmentsTable.get(this.current);
                }
                if (oldf != null) {
                    ft.detach(oldf);
                }
                Fragment newf = this.fragmentsTable.get(tag);
                ft.attach(newf);
                ft.commit();

                // Runs the swap now, so it is complete before callers such as performAction go on
                // to push a detail fragment.
                this.fragmentManager.executePendingTransactions();

                // current changes only on this path; showing the password dialog leaves it as it
                // was.
                this.current = tag;
            }
        }
    }

    /**
     * Clears the back stack, then opens the item named by uuid: tab prefixes "session" and
     * "location" go to the conference segment, "booth" to exhibition and "product" to products,
     * each with its detail fragment pushed on top; "document" only downloads the document, and any
     * other prefix does nothing after the pops.
     */
    public void performAction(String tab, String uuid) {
        int count = this.getFragmentManager().getBackStackEntryCount();
        int i = count - 1;
        // Each popBackStack call queues one pop, so the loop runs once per entry, e.g. twice for a
        // count of 2.
        while (i >= 0) {
            this.getFragmentManager().popBackStack();
            i--;
        }
        if (tab.startsWith("session")) {
            // This transaction is begun before the segment switch, unlike the other branches; it
            // is committed only after the switch has run.
            FragmentTransaction transaction = this.fragmentManager.beginTransaction();
            this.switchSegment(R.string.segment_conference);
            BaseFragment detail = SessionDetail
                    .newInstance(Session.getSessionForUuid(this.getActivity(), uuid));
            BaseFragment.pushFragmentToBackStackInTrasaction(transaction, detail);
            transaction.commit();
        } else if (tab.startsWith("booth")) {
            this.switchSegment(R.string.segment_exhibition);
            FragmentTransaction transaction = this.fragmentManager.beginTransaction();
            BaseFragment detail = BoothDetail
                    .newInstance(Booth.getBoothForUuid(this.getActivity(), uuid));
            BaseFragment.pushFragmentToBackStackInTrasaction(transaction, detail);
            transaction.commit();
        } else if (tab.startsWith("location")) {
            this.switchSegment(R.string.segment_conference);
            BaseFragment detail = LocationDetail
                    .newInstance(Location.getLocationForUuid(this.getActivity(), uuid));
            FragmentTransaction transaction = this.fragmentManager.beginTransaction();
            BaseFragment.pushFragmentToBackStackInTrasaction(transaction, detail);
            transaction.commit();
        } else if (tab.startsWith("document")) {
            DocumentsList.downloadDocument(this.getActivity(),
                    Document.getDocumentForUuid(this.getActivity(), uuid));
        } else if (tab.startsWith("product")) {
            this.switchSegment(R.string.segment_products);
            FragmentTransaction transaction = this.fragmentManager.beginTransaction();
            BaseFragment detail = ProductDetail
                    .newInstance(Product.getProductForUuid(this.getActivity(), uuid));
            BaseFragment.pushFragmentToBackStackInTrasaction(transaction, detail);
            transaction.commit();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String changedKey) {
        // Only notes mode reacts; onResume calls this in every mode.
        if (this.listType == OverviewFragment.LIST_TYPE_MY_NOTES) {
            this.andSelect = this.getNotesPredicate();

            // Every child except the session list receives the new uuid condition.
            for (int key : this.fragmentsTable.keySet()) {
                if (key != R.string.segment_conference) {
                    ((FilterableList) this.fragmentsTable.get(key)).setAndSelect(this.andSelect);
                }
            }
        }
    }

    /**
     * Stores the search text as andSelect and visits the sections in order; each child that
     * supports filtering and has hits for its generated query gets that query and a visible
     * button, others are hidden. The first section with hits becomes selected, e.g. with
     * Conference, Exhibition, Documents and hits only in Documents, the first two buttons are
     * hidden and Documents is selected. With no hits anywhere the exhibition segment is selected
     * and the whole control is hidden.
     */
    public void performSearchFilter(String queryString) {
        this.andSelect = queryString;
        int i = 0;
        boolean firstTabSet = false;
        for (String segmentValues : this.sections) {
            int section = getSegmentType(segmentValues.split(":")[0]);
            Fragment fragment = this.fragmentsTable.get(section);
            // Children that do not support filtering keep their button visibility unchanged.
            if (fragment instanceof FilterableList) {
                FilterableList filterSupportingFragment = (FilterableList) fragment;
                if (filterSupportingFragment.haveResults(
                        filterSupportingFragment.generateSearchQuery(queryString),
                        this.getActivity())) {
                    if (!firstTabSet) {
                        this.switchSegment(section);
                        firstTabSet = true;
                    }
                    filterSupportingFragment
                            .setAndSelect(
                                    filterSupportingFragment.generateSearchQuery(queryString));
                    segmentedButtonsVector.elementAt(i).setVisibility(View.VISIBLE);
                } else {
                    segmentedButtonsVector.elementAt(i).setVisibility(View.GONE);
                }
            }
            // i advances for every section so it stays aligned with segmentedButtonsVector.
            i++;
        }
        if (!firstTabSet) {
            this.switchSegment(R.string.segment_exhibition);
            this.view.findViewById(R.id.segmentedControls).setVisibility(View.GONE);
        } else {
            this.view.findViewById(R.id.segmentedControls).setVisibility(View.VISIBLE);
        }
    }
}
