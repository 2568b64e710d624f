/*
 * Shows one booth's details. onActivityCreated restores the booth from a saved uuid when needed,
 * binds the views and calls onCreate, which logs the visit, creates a Handler for loaded images
 * and fills each section through setValues. Loader 0 queries sessions sponsored by the booth and
 * loader 1 queries its products. onLoadFinished builds those lists, and the stored query strings
 * let item clicks open the full lists. Action grid clicks toggle the plan flag, open notes,
 * broadcast a map tab change or export contacts; other clicks send feedback, open documents or
 * open a contact person. Bitmaps load in onResume and are recycled in onPause and onDestroyView.
 */
package com.meldavo.fragment.detail;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavo.ConfGeniusApplication;
import com.meldavo.ConfgeniousPreferences;
import com.meldavo.R;
import com.meldavo.activity.ConfGeniousMainActivity;
import com.meldavo.adapters.KeyValueAdapter;
import com.meldavo.adapters.ProductsCursorAdapter;
import com.meldavo.adapters.SessionsCursorAdapter;
import com.meldavo.database.Booth;
import com.meldavo.database.CommonHolder;
import com.meldavo.database.ContactDetail;
import com.meldavo.database.Document;
import com.meldavo.database.Event;
import com.meldavo.database.KeyValuePair;
import com.meldavo.database.Location;
import com.meldavo.database.Person;
import com.meldavo.database.Product;
import com.meldavo.database.Session;
import com.meldavo.database.Track;
import com.meldavo.fragment.BaseFragment;
import com.meldavo.fragment.activity.NotesEditorActivity;
import com.meldavo.fragment.activity.ScheduleActivity;
import com.meldavo.fragment.adapter.ActionAdapter;
import com.meldavo.fragment.list.DocumentsList;
import com.meldavo.fragment.list.ProductsList;
import com.meldavo.fragment.list.SessionsList;
import com.meldavo.fragment.widget.ContactDetailsBar;
import com.meldavo.fragment.widget.ContactDetailsList;
import com.meldavo.service.LoadImageService;
import com.meldavo.service.SubmitFeedbackService;
import com.meldavo.utils.MEGEventsLog;

import java.util.Arrays;

public class BoothDetail extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Set through setBooth or newInstance, or looked up again from the saved uuid; almost every
     * method dereferences it, so it must be non-null by the time onActivityCreated calls onCreate.
     */
    private Booth booth;

    private ImageView boothImage;

    private EditText questionBox;

    private Button sendButton;

    private Button cancelButton;

    private WebView description;

    private TextView boothName;

    private TextView track;

    private TextView type;

    private ListView boothsLayout;

    /**
     * Created in onCreate and handed to LoadImageService in onResume, which replies with
     * LOADING_IMAGE_SUCCESS messages carrying a Bitmap.
     */
    private Handler mHandler;

    /**
     * Declared as a TextView but cast to Button when passed to setDocumentsButtonValues, so the
     * layout must supply a Button for this id.
     */
    private TextView documentsButton;

    /**
     * Must run before onActivityCreated, unless saved state holds a uuid to look the booth up
     * again.
     */
    public void setBooth(Booth booth) {
        this.booth = booth;
    }

    /**
     * When the fragment already has a view, it is reused and detached from its old parent so the
     * new container can add it. Otherwise booth_detail_view is inflated and a 1x1 transparent
     * EditText is put at index 0 of the LinearLayout at child 0 of child 0. The cast chain relies
     * on that nesting in the layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup)getView();
        if(view == null) {
            view = (ViewGroup)View.inflate(getActivity(), R.layout.booth_detail_view, null);
            // transparent 1x1 edit text inserted as the first child of the content layout
            EditText ed = new EditText(getContext());
            ed.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(1, 1);
            ((LinearLayout)((ViewGroup)view.getChildAt(0)).getChildAt(0)).addView(ed, 0, lp);
        } else {
            if(view.getParent() != null) {
                ((ViewGroup)view.getParent()).removeView(view);
            }
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A booth given through setBooth takes priority; the lookup by the "uuid" key written in
        // saveInstanceState runs only when no booth was set and state exists.
        if(booth == null && savedInstanceState != null) {
            booth = Booth.getBoothForUuid(this.getContext(),savedInstanceState.getString("uuid"));
        }

        // initViews uses getView(), which is non-null here because onCreateView has already
        // returned the root.
        initViews();
        onCreate(booth);
    }

    @Override
    public void saveInstanceState(Bundle outState) {
        // Only the uuid is kept, under the same "uuid" key that onActivityCreated reads back;
        // booth must be non-null here.
        outState.putString("uuid", booth.getUuid());
    }

    @Override
    public void onDestroy() {
        booth = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The drawable is detached before its bitmap is recycled so the ImageView never draws a
        // recycled bitmap; the cast assumes the image is a BitmapDrawable.
        if(boothImage != null) {
            BitmapDrawable drawable = (BitmapDrawable) boothImage.getDrawable();
            boothImage.setImageDrawable(null);
            if (drawable != null && drawable.getBitmap() != null) {
                drawable.getBitmap().recycle();
            }
        }

        // Clearing the view fields drops references to the destroyed hierarchy; several later
        // steps null-check these fields before use.
        boothImage = null;
        questionBox = null;
        sendButton = null;
        cancelButton = null;
        description = null;
        boothName = null;
        track = null;
        type = null;
        boothsLayout = null;
        mHandler = null;
        documentsButton = null;

        super.onDestroyView();
    }

    /**
     * An overload called from onActivityCreated after initViews, not the framework
     * onCreate(Bundle); the booth argument must be non-null because its title is read at once.
     */
    protected void onCreate(Booth booth) {

        // log usage
        MEGEventsLog.logEvent(getActivity(), "Booth Detail View: " + booth.getTitle());

        // The Handler is built on the thread running onCreate, so handleMessage runs there. A
        // loaded bitmap is shown only if the view exists and the fragment is visible and resumed;
        // otherwise it is recycled rather than kept. Any other message code falls through and is
        // ignored.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what){
                    case LoadImageService.LOADING_IMAGE_SUCCESS : {
                        if(getView() != null  && isVisible()  && isResumed()) {
                            boothImage.setImageBitmap((Bitmap)msg.obj);
                        } else {
                            if(msg != null && msg.obj != null) {
                                ((Bitmap)msg.obj).recycle();
                            }
                        }
                        break;
                    }
                    default : {
                    }
                }
                super.handleMessage(msg);
            }
        };

        this.booth = booth;
        // The location is resolved from the booth's location uuid and cached on the booth, so
        // setValues can read it back through getLocationObject.
        Location location = Location.getLocationForUuid(getContext(), booth.getLocation());
        booth.setLocationObject(location);
        // init content
        setValues();
    }

    /**
     * Returns the hosting Activity so callers can use Activity methods such as startService and
     * getApplication; it is null while the fragment is detached.
     */
    private Activity getContext() {
        return getActivity();
    }



    /**
     * Any id missing from the inflated layout leaves its field null, which is why setValues checks
     * several fields before using them.
     */
    private void initViews() {
        // initialize views
        boothImage = (ImageView)findViewById(R.id.booth_image);
        questionBox = (EditText)findViewById(R.id.question_box);
        sendButton = (Button)findViewById(R.id.send_question);
        cancelButton = (Button)findViewById(R.id.cancel_question);
        description = (WebView)findViewById(R.id.booth_description);
        boothName = (TextView)findViewById(R.id.booth_name);
        track = (TextView)findViewById(R.id.booth_track);
        type = (TextView)findViewById(R.id.booth_type);
        boothsLayout = (ListView)findViewById(R.id.booth_details_layout);
        documentsButton = (TextView)findViewById(R.id.booth_documents_button);
    }

    /**
     * Searches only the fragment's own root view, so it fails if called before onCreateView or
     * after the view is destroyed.
     */
    private View findViewById(int id) {
        return getView().findViewById(id);
    }

    // requires onCreateView to be completed
    @Override
    public void onResume() {

        // The bitmap returned by loadImage is shown at once, and a later LOADING_IMAGE_SUCCESS
        // message through mHandler may replace it.
        if(boothImage != null) {
            boothImage.setImageBitmap(
                    LoadImageService.loadImage(getContext(), booth.getImageUrl(), mHandler, 0));
        }

        // Restarting loaders 0 and 1 queries sessions and products again on every resume. Any
        // exception thrown here is caught and ignored, so onResume still reaches super.onResume.
        try {
            getLoaderManager().restartLoader(0, null, this);
            getLoaderManager().restartLoader(1, null, this);
        } catch (Exception e) {

        }

        super.onResume();

    }

    @Override
    public void onPause() {

        // Mirrors the cleanup in onDestroyView: the image is cleared before its bitmap is
        // recycled, and onResume loads it again.
        if(boothImage != null) {
            BitmapDrawable bd = (BitmapDrawable) boothImage.getDrawable();
            boothImage.setImageBitmap(null);
            if (bd != null && bd.getBitmap() != null) {
                bd.getBitmap().recycle();
            }
        }
        System.gc();
        super.onPause();

    }

    // method to initialize view information
    private void setValues() {

        // set the title
        if(boothName != null) {
            boothName.setText(booth.getTitle());
        }

        // set up the image
        if(boothImage != null) {
            // The image's parent is cast to LinearLayout, and its bottom padding comes from
            // View.MeasureSpec.makeMeasureSpec with size 20 and mode 1.
            LinearLayout ll = (LinearLayout) boothImage.getParent();
            ll.setPadding(0, 0, 0, View.MeasureSpec.makeMeasureSpec (20, 1));
        }

        Location location = booth.getLocationObject(getContext());
        // Location rows are built only when both the list and the location exist; empty values are
        // skipped row by row.
        if(this.boothsLayout != null && location != null){
            ArrayAdapter<KeyValuePair> adapter = new KeyValueAdapter(getContext(), false, listDrawable);
            // With a booth number, Area shows location.getLower() and Space shows the booth
            // number. Without one, Area shows the short upper name and Space shows the lower name.
            if(!TextUtils.isEmpty(booth.getBoothNumber())) {
                if (location.getLower() != null && location.getLower().length() > 0)
                    adapter.add(new KeyValuePair(getContext().getResources().getString(R.string.area), location.getLower()));
                if(booth.getBoothNumber() != null && booth.getBoothNumber().length() > 0)
                    adapter.add(new KeyValuePair(getContext().getResources().getString(R.string.space), booth.getBoothNumber()));
            } else {
                if(location.getUpperShort() != null && location.getUpperShort().length() > 0)
                    adapter.add(new KeyValuePair(getContext().getResources().getString(R.string.area), location.getUpperShort()));
                if (location.getLower() != null && location.getLower().length() > 0)
                    adapter.add(new KeyValuePair(getContext().getResources().getString(R.string.space), location.getLower()));
            }
            // The ListView height is fixed to rows × (key_value_height + divider term) so every
            // row shows without scrolling; for example, two rows with key_value_height 40 px and
            // divider term d give 80 + 2d.
            int i, height = 0;
            int keyValueHeight = (int) getContext().getResources().getDimension(R.dimen.key_value_height);
            for(i=0; i<adapter.getCount();i++) {
                height += keyValueHeight + View.MeasureSpec.makeMeasureSpec (boothsLayout.getDividerHeight(), 1);
            }
            ViewGroup.LayoutParams params = boothsLayout.getLayoutParams();
            params.height = height;
            boothsLayout.setLayoutParams(params);
            params.height = height;
            boothsLayout.setAdapter(adapter);
        }

        // load related products
        if((findViewById(R.id.booth_products)) != null) {
            // initLoader reuses a loader that already exists, so products are not queried twice;
            // onResume restarts it to refresh the data.
            getLoaderManager().initLoader(1, null, this);
        }

        // Actions appear in the grid in the order they are added: My plan always, then map,
        // contact and note when their conditions hold. setMyplan gives the adapter the booth's
        // current plan state.
        ActionAdapter actionAdapter = new ActionAdapter(getContext(), R.layout.grid_item, R.id.actionName, booth.getUuid());

        actionAdapter.add(R.string.action_bubble_myplan_large);

        actionAdapter.setMyplan(booth.isMyPlan());

        // The map action needs the maps tab not hidden and a location that has a parent uuid, a
        // non-empty map URL or the displayed-as-map flag.
        if (!ConfgeniousPreferences.getInstance(getContext()).SEROKI_HIDE_MAPS_TAB && location != null && (location.getParentUuid() != null || TextUtils.isEmpty(location.getMapUrl()) == false || location.isDisplayedAsMap())) {
            actionAdapter.add(R.string.action_bubble_map_large);
        }

        // check if we have contact details
        if((findViewById(R.id.contactContainer)) != null) {

            // The contact action is added only when setContactDetails returns true; with no
            // details at all, the container is hidden instead.
            ContactDetail details = booth.getContactDetail(getContext());

            if(details != null) {
                ContactDetailsList contactsLayout = (ContactDetailsList) findViewById(R.id.contactContainer);
                if(contactsLayout.setContactDetails(details)) {
                    actionAdapter.add(R.string.action_bubble_contact_large);
                }
            } else {
                findViewById(R.id.contactContainer).setVisibility(View.GONE);
            }
        }



        // The MYNOTES preference array is turned into one lowercased string and searched for
        // "exhibition", so any element containing that text enables the note action.
        if (Arrays.toString(ConfgeniousPreferences.getInstance(getContext()).SEGEMENTED_CONTROLS_MYNOTES).toLowerCase().contains("exhibition")) {
            actionAdapter.add(R.string.action_bubble_note_large);
        }

        // grid view

        GridView gv = (GridView) findViewById(R.id.actionGrid);
        if(gv != null) {


            gv.setOnItemClickListener(this);
            ViewGroup.LayoutParams params = gv.getLayoutParams();
            if(params == null) {
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            // If the actions fit in one row (count / columns ≤ 1), the grid gets one item height
            // and a width of count × item width. Otherwise it gets two rows at full column width.
            // With 4 columns, 3 actions give 0.75, a single row 3 items wide; 5 actions would give
            // 1.25, two rows.
            int numberofColumns = getResources().getInteger(R.integer.numColumnsGridView);

            if(((float)actionAdapter.getCount()/numberofColumns) <= 1f) {
                params.height = (int) getResources().getDimension(R.dimen.gridItemHeight);
                params.width = ((int) getResources().getDimension(R.dimen.gridItemWidth))*(actionAdapter.getCount());
            } else {
                params.height = (int) getResources().getDimension(R.dimen.gridItemHeight)*2;
                params.width = ((int) getResources().getDimension(R.dimen.gridItemWidth))*(numberofColumns);
            }

            gv.setLayoutParams(params);

            gv.setAdapter(actionAdapter);

            // Lowering the column count to the number of actions keeps a short action list from
            // leaving empty columns.
            int columns = getResources().getInteger(R.integer.numColumnsGridView);
            if(columns > actionAdapter.getCount()) {
                gv.setNumColumns(actionAdapter.getCount());
            }
        }

        // check if we have documents
        if((documentsButton != null) && (setDocumentsButtonValues(booth.getDocuments(), (Button)documentsButton))) {
            documentsButton.setOnClickListener(this);
        }

        // show/hide feedback
        if(findViewById(R.id.feedback) != null) {
            // The send and cancel listeners are set only when the feedback box is enabled;
            // otherwise the whole feedback container is hidden.
            if (booth.isShowFeedbackBox()) {
                sendButton.setOnClickListener(this);
                cancelButton.setOnClickListener(this);
            } else {
                findViewById(R.id.feedback).setVisibility(View.GONE);
            }
        }

        // show the description
        if(this.description != null) {
            // JavaScript is enabled before the booth's description URL is loaded.
            description.getSettings().setJavaScriptEnabled(true);
            description.loadUrl(this.booth.getDescriptionUrl(getContext()));
        }

        // show type
        if((findViewById(R.id.type_container)) != null) {
            // A type that is blank after trimming hides the container instead of showing empty
            // text.
            if (booth.getType().trim().length() > 0) {
                type.setText(booth.getType());
            } else {
                findViewById(R.id.type_container).setVisibility(View.GONE);
            }
        }

        // show track (if we have one)
        if((findViewById(R.id.track_container)) != null) {
            ((TextView)getView().findViewById(R.id.trackString)).setText(getResources().getString(R.string.track));
            // The track is looked up only when SHOW_TRACKS_FILTER_BOOTH is set; otherwise trackObj
            // stays null and the track container is hidden.
            Track trackObj = ConfgeniousPreferences.getInstance(getContext()).SHOW_TRACKS_FILTER_BOOTH ? Track.getTrackForUuidAllValues(getContext(), booth.getTrackUuid()) : null;
            if (trackObj != null && trackObj.getTitle() != null && trackObj.getTitle().trim().length() > 0) {
                track.setText(trackObj.getTitle());
                findViewById(R.id.trackColor).setBackgroundColor(trackObj.getColorOrWhiteIfZero());
            } else {
                findViewById(R.id.track_container).setVisibility(View.GONE);
            }
        }

        // contact person
        if(findViewById(R.id.contactPerson) != null) {
            // The row shows a fixed label and stores the Person as its tag for onClick; it is
            // hidden when the uuid is empty or no person matches.
            if(!TextUtils.isEmpty(booth.getContactPerson())) {
                Person person = Person.getPersonForUuid(getContext(), booth.getContactPerson());
                if(person != null) {
                    ((TextView)findViewById(R.id.contactPerson)).setText(R.string.contact_person);
                    findViewById(R.id.contactPerson).setOnClickListener(this);
                    findViewById(R.id.contactPerson).setTag(person);
                } else {
                    findViewById(R.id.contactPerson).setVisibility(View.GONE);
                }
            } else {
                findViewById(R.id.contactPerson).setVisibility(View.GONE);
            }
        }

        // load related sessions
        if((findViewById(R.id.sessions)) != null) {
            getLoaderManager().initLoader(0, null, this);
        }

        // The progress bar is removed once the synchronous setup ends; the loaders fill the
        // session and product lists later.
        removeProgressBar();
    }

    // method to assign products if they exist
    private void setProducts(Cursor c) {
        // Called from onLoadFinished for every loader id other than 0.
        ListView productsList = (ListView)findViewById(R.id.booth_products);
        if(productsList != null) {
            // A null or empty cursor hides the products list; otherwise the adapter is passed to
            // Product.initListWithAdapter with section 0 and the products title.
            if(c != null && c.getCount() > 0) {
                ProductsCursorAdapter adapter = new ProductsCursorAdapter(getContext(), R.layout.document_booth_cursor_list_item, c,
                        null, false, true, listDrawable);
                adapter.setShowDetailDisclosure(true);
                Product.initListWithAdapter(getContext(), adapter, 0, productsList,
                        getString(R.string.products), listDrawable);
                productsList.setOnItemClickListener(this);
            } else {
                findViewById(R.id.booth_products).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Filled by onCreateLoader for id 0 and reused by onItemClick, so the full sessions list opens
     * with the same filter.
     */
    private String relatedSessionsQuery;

    // add related session cells if they exist
    private void addRelatedSessions(Cursor cursor) {

        // The adapter's section count is passed to CommonHolder.initListWithAdapter together with
        // the sessions title.
        SessionsCursorAdapter adapter = new SessionsCursorAdapter(getContext(),
                R.layout.session_cursor_list_item, cursor, true, listDrawable, true, true, true, activityComponent);

        ListView lv = (ListView)findViewById(R.id.sessions);
        if(lv != null) {
            // on click
            lv.setOnItemClickListener(this);
            CommonHolder.initListWithAdapter(getContext(), adapter, adapter.getSectionsCount(), lv,
                    getString(R.string.sessions), listDrawable);
        }
    }

    public void onClick(View view) {
        // Clicks are told apart by view id, except the documents button, which is matched by
        // identity.
        if(view.getId() ==  R.id.send_question) {

            // The keyboard is hidden before sending. SubmitFeedbackService gets the booth uuid as
            // EXTRA_SUBJECT and the typed text as EXTRA_TEXT, and then the box is cleared.
            InputMethodManager imm2 = (InputMethodManager) getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm2.hideSoftInputFromWindow(questionBox.getWindowToken(), 0);

            // submit the question as feedback for this booth

            Intent intent = new Intent(getContext(), SubmitFeedbackService.class);
            intent.putExtra(Intent.EXTRA_SUBJECT, booth.getUuid());
            intent.putExtra(Intent.EXTRA_TEXT, questionBox.getText().toString());
            getContext().startService(intent);
            questionBox.setText("");

        } else if(view.getId() == R.id.cancel_question) {

            // Cancel clears the text and hides the keyboard without starting any service.
            questionBox.setText("");
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(questionBox.getWindowToken(), 0);

        } else if(view == documentsButton) {

            // The documents field holds uuids separated by spaces. A single token downloads that
            // document directly; several build a filter that skips empty tokens, so "a  b" gives
            // uuid in ('a','b').
            String[] uuids = booth.getDocuments().split(" ");

            if(uuids.length == 1) {
                DocumentsList.downloadDocument(getActivity(), Document.getDocumentForUuid(getActivity(), uuids[0]));
            } else {
                StringBuilder sb = new StringBuilder("uuid in (");
                for(String uuid : uuids) {
                    if(uuid.length() > 0) {
                        sb.append("'").append(uuid).append("',");
                    }
                }
                // Removes the comma that follows the last uuid before the list is closed.
                sb.deleteCharAt(sb.length() - 1);
                sb.append(")");
                DocumentsList list = new DocumentsList();
                list.setDocumentsListProperties(false, sb.toString());
                pushFragmentToBackStack(getFragmentManager(), list);
            }
        } else if(view.getId() == R.id.contactPerson) {
            // The Person was stored as the tag in setValues.
            PersonDetail detail = PersonDetail.newInstance((Person) view.getTag());
            pushFragmentToBackStack(getFragmentManager(), detail);
        }
    }

    /**
     * Flips the booth's plan flag, then writes the new state to the booth row with the matching
     * uuid. isMyPlan is read after the toggle, so false becomes true and 1 is written.
     */
    private void addToMyPlan() {
        this.booth.setMyPlan(getActivity(), !this.booth.isMyPlan());
        ContentValues cv = new ContentValues();
        cv.put("my_plan", (!booth.isMyPlan() ? 0 : 1));
        getContext().getContentResolver().update(Booth.BoothMetaData.CONTENT_URI, cv, "uuid='" + booth.getUuid() + "'", null);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Each action grid item is a string resource id, which is how the branches below identify
        // the action.
        if(parent.getId() ==  R.id.actionGrid) {

            ActionAdapter adapter = (ActionAdapter)parent.getAdapter();
            int item = adapter.getItem(position);

            if(item == R.string.action_bubble_myplan_large) {

                addToMyPlan();
                // The adapter gets the new plan state and is redrawn so the tile reflects it.
                adapter.setMyplan(booth.isMyPlan());
                adapter.notifyDataSetChanged();

            } else if(item == R.string.action_bubble_note_large) {

                // The note subject is built as the event short name, the "note" string, a colon
                // and the booth title. The editor also gets the booth content URI and the booth
                // uuid to link the note.
                Event event = ((ConfGeniusApplication)getContext().getApplication()).getSelectedEvent();

                String subject = event.getShortName() + " " + getContext().getString(R.string.note) + ": " + booth.getTitle();

                Intent intent = new Intent(getActivity(), NotesEditorActivity.class);
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra("entityUriString", Booth.BoothMetaData.CONTENT_URI.toString());
                intent.putExtra(Intent.EXTRA_UID, booth.getUuid());
                startActivity(intent);

            } else if(item == R.string.action_bubble_map_large) {

                // log usage
                MEGEventsLog.logEvent(getActivity(), "Booth Opened Location Detail View " + booth.getTitle());

                // The map action was added only for a non-null location, so this lookup by the
                // same uuid is expected to find one.
                Location locationObj = Location.getLocationForUuid(getActivity(), booth.getLocation());

                // The "changeCurrentTab" broadcast names the maps tab, the map to open (the parent
                // uuid when present, else the location's own uuid) and the booth to focus.
                Intent intent = new Intent("changeCurrentTab");
                intent.putExtra("newTabTag", ConfGeniousMainActivity.TAG_MAPS);

                if (locationObj.getParentUuid() != null && locationObj.getParentUuid().length() > 0) {
                    intent.putExtra("mapUuid", locationObj.getParentUuid());
                } else {
                    intent.putExtra("mapUuid", locationObj.getUuid());
                }
                intent.putExtra("focusUuid", booth.getUuid());
                getContext().sendBroadcast(intent);

                // Inside ScheduleActivity, every back stack entry is popped immediately and the
                // activity is finished.
                if(getActivity() instanceof ScheduleActivity) {
                    FragmentManager manager = getFragmentManager();
                    while(manager.getBackStackEntryCount() > 0) {
                        manager.popBackStackImmediate();
                    }
                    getActivity().finish();
                }

            } else if(item == R.string.action_bubble_contact_large) {

                ContactDetailsBar.exportToAddressBook(getContext(), booth.getContactDetail(getContext()), booth.getTitle());
            }

        } else if(parent.getId() ==  R.id.sessions) {
            // The session and product lists open with the same query their loaders used, at
            // position minus one.
            SessionsList.pushNewListFragment(getActivity(), relatedSessionsQuery, position - 1);
        } else if(parent.getId() == R.id.booth_products) {
            ProductsList.pushNewListFragment(getActivity(), relatedProductsQuery, position - 1);
        }
    }

    /**
     * Filled by onCreateLoader for id 1 and reused by onItemClick for the full products list.
     */
    private String relatedProductsQuery;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        CursorLoader loader = null;

        // Id 0 selects sessions whose sponsored_by equals the booth uuid, in Session.getOrderBy
        // order. Id 1 selects the booth's products sorted case-insensitively through upper(title).
        // Any other id returns null.
        switch(id) {
            case 0 : {
                StringBuilder sb = new StringBuilder("sponsored_by")
                        .append("=='").append(booth.getUuid()).append("'");
                relatedSessionsQuery = sb.toString();
                loader = new CursorLoader(getActivity(), Session.SessionMetaData.CONTENT_URI, null, sb.toString(),
                        null, Session.getOrderBy(getActivity().getApplicationContext()));
                break;
            }
            case 1 : {
                relatedProductsQuery = "booth='" + booth.getUuid() + "'";
                loader = new CursorLoader(getActivity(), Product.ProductsMetaData.CONTENT_URI, null, relatedProductsQuery,
                        null, "upper(title) ASC");
                break;
            }
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // Only id 0 goes to the sessions list; every other id is treated as products.
        switch(loader.getId()) {
            case 0 : {
                addRelatedSessions(cursor);
                break;
            }
            default : {
                setProducts(cursor);
                break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * The booth is set directly rather than through arguments, so after recreation it comes back
     * only through the uuid saved in saveInstanceState.
     */
    public static BoothDetail newInstance(Booth booth) {
        BoothDetail detail = new BoothDetail();
        detail.setBooth(booth);
        return detail;
    }
}
