/*
 * Shows the detail screen for one product: its name and image, booth location rows, an action
 * grid, contact details, a documents button, a feedback box, a web description and the booth's own
 * list row. The product arrives through newInstance or setProduct, or is re-read by uuid after
 * recreation. onActivityCreated resolves the booth, starts the booth loader, binds the views and
 * then calls onCreate, which builds the image handler and fills every view through setValues.
 * onResume loads the image and onPause recycles it. Clicks and grid taps open fragments, start
 * services, send broadcasts or update the product row in the content provider.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.localytics.android.LocalyticsSession;
import com.meldavo.ConfGeniusApplication;
import com.meldavo.ConfgeniousPreferences;
import com.meldavo.R;
import com.meldavo.activity.ConfGeniousMainActivity;
import com.meldavo.adapters.ExhibitionCursorAdapter;
import com.meldavo.adapters.KeyValueAdapter;
import com.meldavo.database.Booth;
import com.meldavo.database.CommonHolder;
import com.meldavo.database.ContactDetail;
import com.meldavo.database.Document;
import com.meldavo.database.Event;
import com.meldavo.database.KeyValuePair;
import com.meldavo.database.Location;
import com.meldavo.database.Person;
import com.meldavo.database.Product;
import com.meldavo.fragment.BaseFragment;
import com.meldavo.fragment.activity.NotesEditorActivity;
import com.meldavo.fragment.adapter.ActionAdapter;
import com.meldavo.fragment.list.DocumentsList;
import com.meldavo.fragment.widget.ContactDetailsBar;
import com.meldavo.fragment.widget.ContactDetailsList;
import com.meldavo.fragment.widget.TwoImageView;
import com.meldavo.service.LoadImageService;
import com.meldavo.service.SubmitFeedbackService;
import com.meldavo.utils.MEGEventsLog;

import java.util.Arrays;

/**
 * Acts as its own click, item-click and cursor-loader listener, so each callback below dispatches
 * on the view or parent id.
 */
public class ProductDetail extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Must be non-null by the time onActivityCreated reaches getBooth, because almost every method
     * dereferences it without a check.
     */
    private Product product;
    private TextView productName;
    private TwoImageView productImage;
    private EditText questionBox;
    private Button sendButton;
    private Button cancelButton;
    private WebView description;
    /**
     * Null when the product has no booth; the map and contact actions that use it unchecked are
     * only added to the grid when a booth exists.
     */
    private Booth booth;

    private LocalyticsSession analytics;
    private ListView boothsLayout;
    /**
     * Created on the main thread in onCreate and handed to LoadImageService, so a bitmap that
     * finishes loading later arrives here as a LOADING_IMAGE_SUCCESS message.
     */
    private Handler mHandler;
    
    /**
     * Declared as a TextView but cast to Button when setValues passes it on, so the layout must
     * supply a Button for this id.
     */
    private TextView documentsButton;

    public void setProduct(Product product)
    {
        this.product = product;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The views are looked up through getView(), which only exists after this returns, so all
        // binding waits for onActivityCreated.
        View v = inflater.inflate(R.layout.product_detail_view, null);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // On recreation the field is empty, so the product is re-read from the uuid that
        // saveInstanceState stored.
        if (this.product == null && savedInstanceState!=null)
        {
            product = Product.getProductForUuid(getContext(), savedInstanceState.getString("uuid"));
        }
        this.booth = product.getBooth(getContext());
        
        try
        {
            // Loader 0 queries the booth row that onLoadFinished shows; any exception here is
            // caught so the rest of the screen is still built.
            getLoaderManager().initLoader(0, null, this);
        }
        catch (Exception e)
        {
            
        }
        
        // Order matters: initViews needs the inflated view, and onCreate then reads the bound
        // fields in setValues.
        initViews();
        onCreate();
    }

    @Override
    public void saveInstanceState(Bundle outState)
    {
        // Only the uuid is kept; the full product is loaded again from the database on restore.
        outState.putString("uuid", product.getUuid());
    }

    @Override
    public void onDestroy()
    {
        product = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        if (productImage != null)
        {
            // The drawable is assumed to be a BitmapDrawable; it is detached before recycling so
            // the view never draws a recycled bitmap.
            BitmapDrawable b = (BitmapDrawable) productImage.getDrawable();
            productImage.setImageDrawable(null);
            if (b != null && b.getBitmap() != null)
            {
                b.getBitmap().recycle();
            }
        }
        // View references are dropped with the view hierarchy; onResume and onPause check
        // productImage for null before using it.
        productImage = null;
        questionBox = null;
        sendButton = null;
        cancelButton = null;
        description = null;
        productName = null;
        boothsLayout = null;
        analytics = null;
        mHandler = null;
        documentsButton = null;
        super.onDestroyView();
    }

    protected void onCreate()
    {
        // Initialize the Analytics session
        analytics = ((ConfGeniusApplication) getContext().getApplication()).newAnalyticsSessiong();
        MEGEventsLog.logEvent(getActivity(), "Product Detail View: " + product.getTitle());

        // Declare a handler message
        mHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    // image loaded by LoadImageService
                    case LoadImageService.LOADING_IMAGE_SUCCESS:
                        // The bitmap is shown only if the fragment still has a view and is visible
                        // and resumed; otherwise nothing will display it, so it is recycled at
                        // once.
                        if (getView() != null && isVisible() && isResumed())
                        {
                            productImage.setImageBitmap((Bitmap) msg.obj);
                        }
                        else if (msg != null && msg.obj != null)
                        {
                            ((Bitmap) msg.obj).recycle();
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };

        if (booth != null)
        {
            // Resolves the booth's location uuid to a Location and stores it on the booth, so
            // setValues can read it back through getLocationObject.
            Location loc = Location.getLocationForUuid(getContext(), booth.getLocation());
            booth.setLocationObject(loc);
        }
        setValues();
    }

    /**
     * Returns the hosting Activity, which gives access to getApplication, getContentResolver and
     * startService; it is null while the fragment is detached.
     */
    private Activity getContext()
    {
        return getActivity();
    }

    private void initViews()
    {
        productImage = (TwoImageView) findViewById(R.id.product_image);
        questionBox = (EditText) findViewById(R.id.question_box);
        sendButton = (Button) findViewById(R.id.send_question);
        cancelButton = (Button) findViewById(R.id.cancel_question);
        description = (WebView) findViewById(R.id.booth_description);
        productName = (TextView) findViewById(R.id.booth_name);
        boothsLayout = (ListView) findViewById(R.id.booth_details_layout);
        
        documentsButton = (TextView) findViewById(R.id.booth_documents_button);
    }
    
    
    private View findViewById(int id)
    {
        return getView().findViewById(id);
    }

    @Override
    public void onResume()
    {
        if (productImage != null)
        {
            // Whatever loadImage returns is shown now; a bitmap delivered later reaches the view
            // through mHandler.
            productImage.setImageBitmap(LoadImageService.loadImage(getContext(), product.getTitleImage(), mHandler, 0));
            // The enlarge button and click only appear when a detail image exists; the click opens
            // that image in MapDetail via onClick.
            if (!TextUtils.isEmpty(product.getDetailImage()))
            {
                productImage.showEnlargeButton(true);
                productImage.setOnClickListener(this);
            }
        }
        
            try {
                // The booth query is restarted on every resume so the list reflects the current
                // booth row.
                getLoaderManager().restartLoader(0, null, this);
            } catch (Exception e) {
            }
        super.onResume();

    }

    public void onPause()
    {
        if (productImage != null)
        {
            // Pairs with onResume: the image is recycled on each pause and loaded again on the
            // next resume.
            BitmapDrawable bd = (BitmapDrawable) productImage.getDrawable();
            productImage.setImageBitmap(null);
            if (bd != null)
            {
                if(bd.getBitmap()!=null)
                {
                    bd.getBitmap().recycle();
                }
            }
        }
        super.onPause();
    }

    /**
     * Fills every view from the product and booth in one pass, builds the action grid, then
     * removes the progress bar.
     */
    private void setValues()
    {
        if (productName != null)
        {
            productName.setText(product.getTitle());
        }

        if (productImage != null)
        {
            LinearLayout ll = (LinearLayout) productImage.getParent();
            ll.setPadding(0, 0, 0, View.MeasureSpec.makeMeasureSpec(20, 1));
        }

        Location booth_location = null;
        if (booth != null)
        {
            booth_location = booth.getLocationObject(getContext());
        }

        if (boothsLayout != null)
        {
            if (booth_location != null)
            {
                KeyValueAdapter keyValueAdapter = new KeyValueAdapter(getContext(), false, listDrawable);
                // Only non-empty location parts become rows, labelled area and space, so the list
                // holds zero, one or two rows.
                if (booth_location.getUpper() != null && booth_location.getUpper().length() > 0)
                {
                    keyValueAdapter.add(new KeyValuePair(getContext().getResources().getString(R.string.area), booth_location.getUpper()));
                }
                if (booth_location.getLower() != null && booth_location.getLower().length() > 0)
                {
                    keyValueAdapter.add(new KeyValuePair(getContext().getResources().getString(R.string.space), booth_location.getLower()));
                }
                
                // The list height is fixed to the row count times the row height plus a divider
                // term, so every row shows without scrolling; with zero rows the height is 0.
                int height = 0;
                int kvHeight = (int) getContext().getResources().getDimension(R.dimen.key_value_height);
                for (int i = 0; i < keyValueAdapter.getCount(); i++)
                {
                    height += kvHeight + View.MeasureSpec.makeMeasureSpec(boothsLayout.getDividerHeight(), 1);
                }
                
                ViewGroup.LayoutParams params = boothsLayout.getLayoutParams();
                params.height = height;
                boothsLayout.setLayoutParams(params);

                params.height = height;
                boothsLayout.setAdapter(keyValueAdapter);
            }
            else
            {
                // Without a resolved location the location list is hidden entirely.
                boothsLayout.setVisibility(View.GONE);
            }
        }

        // Grid items are string resource ids; the My Plan toggle is always the first item.
        ActionAdapter ap = new ActionAdapter(getContext(), R.layout.grid_item, R.id.actionName, product.getUuid());

        ap.add(R.string.action_bubble_myplan_large);

        ap.setMyplan(product.isMyPlan());

        // The map action needs a location, the maps tab not hidden by preference, and a location
        // that either has a parent map or is itself shown as a map.
        if (booth_location != null && ConfgeniousPreferences.getInstance(getContext()).SEROKI_HIDE_MAPS_TAB == false
                && (booth_location.getParentUuid() != null || booth_location.isDisplayedAsMap()))
        {
            ap.add(R.string.action_bubble_map_large);
        }

        // The contact action is added only when setContactDetails reports something to show; with
        // no contact detail the container is hidden.
        if (findViewById(R.id.contactContainer) != null && booth != null)
        {
            ContactDetail contactDetail = booth.getContactDetail(getContext());
            
            if (contactDetail != null)
            {
                ContactDetailsList contactsLayout = ((ContactDetailsList) findViewById(R.id.contactContainer));
                if (contactsLayout.setContactDetails(contactDetail))
                {
                    ap.add(R.string.action_bubble_contact_large);
                }
            }
            else
            {
                findViewById(R.id.contactContainer).setVisibility(View.GONE);
            }
        }

        // The note action depends on the configured list of segmented controls containing
        // "documents".
        if (Arrays.asList(ConfgeniousPreferences.getInstance(getContext()).SEGEMENTED_CONTROLS_MYNOTES).contains("documents"))
        {
            ap.add(R.string.action_bubble_note_large);
        }

        GridView gv = (GridView) findViewById(R.id.actionGrid);
        if (gv != null)
        {
            gv.setOnItemClickListener(this);

            ViewGroup.LayoutParams params = gv.getLayoutParams();
            if (params == null)
            {
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            int numberofColumns = getResources().getInteger(R.integer.numColumnsGridView);

            // One row is used while the item count fits the column count; e.g. with 4 columns, 3
            // items give 0.75, so one row 3 item widths wide; 5 items give 1.25, so two rows of
            // full width.
            if (ap.getCount() * 1.0F / numberofColumns <= 1.0F)
            {
                params.height = (int) getResources().getDimension(R.dimen.gridItemHeight);
                params.width = (int) getResources().getDimension(R.dimen.gridItemWidth) * ap.getCount();
            }
            else
            {
                params.height = 2 * (int) getResources().getDimension(R.dimen.gridItemHeight);
                params.width = numberofColumns * (int) getResources().getDimension(R.dimen.gridItemWidth);
            }
            gv.setLayoutParams(params);

            gv.setAdapter(ap);

            int numColumnsGridView = getResources().getInteger(R.integer.numColumnsGridView);
            // Fewer items than columns reduces the column count, so the items are not followed by
            // empty columns.
            if (numColumnsGridView > ap.getCount())
            {
                gv.setNumColumns(ap.getCount());
            }
        }
        
        // The click listener is attached only when setDocumentsButtonValues returns true for the
        // product's document list.
        if (documentsButton!=null&&setDocumentsButtonValues(product.getDocuments(), (Button)documentsButton))
        {
            documentsButton.setOnClickListener(this);
        }

        if (findViewById(R.id.feedback) != null)
        {
            // The send and cancel listeners are only needed when the feedback box stays visible.
            if (product.isShowFeedbackBox())
            {
                sendButton.setOnClickListener(this);
                cancelButton.setOnClickListener(this);
            }
            else
            {
                findViewById(R.id.feedback).setVisibility(View.GONE);
            }
        }

        if (description != null)
        {
            // The description is rendered as a web page loaded from the product's description URL,
            // with JavaScript enabled.
            description.getSettings().setJavaScriptEnabled(true);
            description.loadUrl(product.getDescriptionUrl(getContext()));
            
        }
        
        // The cursor built here is replaced once the loader delivers its own in onLoadFinished;
        // both query the same booth row. A product with no booth lists none.
        if (booth != null)
        {
            Cursor c = getActivity().managedQuery(Booth.BoothMetaData.CONTENT_URI, null, "uuid=?", new String[] { String.valueOf(booth.getUuid()) }, null);
            ExhibitionCursorAdapter lad = new ExhibitionCursorAdapter(getContext(),
                    R.layout.document_booth_cursor_list_item, c, false, false, null, listDrawable);
            lad.setShowDetailDisclosure(true);
            CommonHolder.initListWithAdapter(getContext(), lad, 0, (ListView) findViewById(R.id.booth_products), null,listDrawable);
        }

        // Called last, once every view has been filled.
        removeProgressBar();

    }

    
    /**
     * Shows the cursor the loader delivered; only this path sets the item listener, so booth rows
     * become tappable once loading finishes.
     */
    private void initRelatedBooths(Cursor c)
    {
        ListView lv = (ListView) findViewById(R.id.booth_products);
        ExhibitionCursorAdapter lad = new ExhibitionCursorAdapter(getContext(),
                R.layout.document_booth_cursor_list_item, c, false, false, null, listDrawable);
        lad.setShowDetailDisclosure(true);
        CommonHolder.initListWithAdapter(getContext(), lad, 0, lv, null, listDrawable);
        lv.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View view)
    {
        // Hides the keyboard, hands the product uuid and question text to SubmitFeedbackService,
        // then clears the box.
        if (view.getId() == R.id.send_question)
        {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(questionBox.getWindowToken(), 0);

            Intent service = new Intent(getContext(), SubmitFeedbackService.class);
            service.putExtra(Intent.EXTRA_SUBJECT, product.getUuid());
            service.putExtra(Intent.EXTRA_TEXT, questionBox.getText().toString());

            getContext().startService(service);

            questionBox.setText("");

        }
        else if (view.getId() == R.id.cancel_question)
        {
            questionBox.setText("");
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(questionBox.getWindowToken(), 0);
        }
        else if (view == documentsButton)
        {
            // The documents field holds space-separated uuids; one uuid is downloaded directly,
            // and several open a filtered DocumentsList.
            String[] uuidList = product.getDocuments().split(" ");
            
            if (uuidList.length == 1)
            {
                DocumentsList.downloadDocument(getActivity(), Document.getDocumentForUuid(getActivity(), uuidList[0]));
            }
            else
            {
                StringBuilder clause = new StringBuilder();
                clause.append("uuid in (");
                // Blank entries from repeated spaces are skipped; e.g. "a  b" yields the clause
                // uuid in ('a','b').
                for (String uuid : uuidList)
                {
                    if (uuid.length() > 0)
                    {
                        // escape quotes so the value stays a SQL string literal
                        clause.append("'").append(uuid.replace("'", "''")).append("',");
                    }
                }
                // Removes the trailing comma left by the last appended uuid.
                clause.deleteCharAt(clause.length()-1);
                clause.append(")");

                DocumentsList dl = new DocumentsList();
                dl.setDocumentsListProperties(false, clause.toString());

                pushFragmentToBackStack(getFragmentManager(), dl);

            }
        }

        else if (view.getId() == R.id.contactPerson)
        {
            // The contact row's tag carries the Person whose detail screen is opened.
            PersonDetail pd = PersonDetail.newInstance((Person) view.getTag());
            pushFragmentToBackStack(getFragmentManager(), pd);
        }
        else if (view.getId() == R.id.product_image)
        {
            // The detail image opens in MapDetail with no map or focus uuid.
            MapDetail mapDetail = MapDetail.newInstance(product.getDetailImage(), null, null);
            pushFragmentToBackStack(getFragmentManager(), mapDetail);
        }
    }

    /**
     * Toggles the in-memory flag first, then writes the new state to the product row with the same
     * uuid.
     */
    private void addToMyPlan()
    {
        product.setMyPlan(!product.isMyPlan());
        ContentValues cv = new ContentValues();
        // Writes 1 when the product is now in the plan and 0 when it is not.
        cv.put("my_plan", !product.isMyPlan() ? 0 : 1);
        getContext().getContentResolver().update(Product.ProductsMetaData.CONTENT_URI, cv, "uuid=?", new String[] { String.valueOf(product.getUuid()) });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        if (parent.getId() == R.id.actionGrid)
        {
            ActionAdapter ad = (ActionAdapter) parent.getAdapter();

            // The adapter's items are the string resource ids added in setValues, so they are
            // compared against those ids.
            int resId = ad.getItem(position);

            if (resId == R.string.action_bubble_myplan_large)
            {
                addToMyPlan();

                // Refreshes the grid so the My Plan item shows the toggled state.
                ad.setMyplan(product.isMyPlan());
                ad.notifyDataSetChanged();

            }

            else if (resId == R.string.action_bubble_note_large)
            {
                Event event = ((ConfGeniusApplication) getContext().getApplication()).getSelectedEvent();
                // The subject joins the event short name, the note label and the title, e.g. "Expo
                // Note: Lamp" when the label is "Note".
                String subject = event.getShortName() + " " + getContext().getString(R.string.note) + ": " + product.getTitle();

                Intent intent = new Intent(getActivity(), NotesEditorActivity.class);
                intent.putExtra("entityUriString", Product.ProductsMetaData.CONTENT_URI.toString());
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_UID, product.getUuid());
                startActivity(intent);
            }
            else if (resId == R.string.action_bubble_map_large)
            {
                MEGEventsLog.logEvent(getActivity(), "Product Opened location: " + product.getTitle());
                // This action exists only when the booth has a location, so booth is non-null
                // here. The broadcast asks the main activity to switch to the maps tab.
                Location location = Location.getLocationForUuid(getActivity(), booth.getLocation());
                Intent messageIntent = new Intent("changeCurrentTab");
                messageIntent.putExtra("newTabTag", ConfGeniousMainActivity.TAG_MAPS);
                // Focuses the parent map when the location has a non-empty parent uuid; otherwise
                // the location itself is treated as the map.
                if (location.getParentUuid() != null && location.getParentUuid().length() > 0)
                {
                    messageIntent.putExtra("mapUuid", location.getParentUuid());
                }
                else
                {
                    messageIntent.putExtra("mapUuid", location.getUuid());
                }

                messageIntent.putExtra("focusUuid", product.getUuid());

                getContext().sendBroadcast(messageIntent);

            }
            else if (resId == R.string.action_bubble_contact_large)
            {

                // Exports the booth's contact detail to the address book under the product title.
                ContactDetailsBar.exportToAddressBook(getContext(), this.booth.getContactDetail(getContext()), product.getTitle());
            }

        }
        else if (parent.getId() == R.id.booth_products)
        {
            // Rebuilds a Booth from the tapped cursor row and opens its detail screen.
            Booth item = new Booth();
            item.setValues((Cursor) parent.getItemAtPosition(position), getContext());
            pushFragmentToBackStack(getFragmentManager(), BoothDetail.newInstance(item));

        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Without a booth there is no row to load.
        if (booth == null)
        {
            return null;
        }
        // Queries the same single booth row as the cursor built in setValues.
        return new CursorLoader(getActivity(), Booth.BoothMetaData.CONTENT_URI, null, "uuid=?", new String[] { String.valueOf(booth.getUuid()) }, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // Each delivered cursor rebuilds the list adapter through initRelatedBooths.
        initRelatedBooths(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {

    }
    
    /**
     * Should be used when creating a new Instance of a <code>ProductDetail</code>.
     * 
     * @param product The <code>Product</code> object for which the ProductDetail will be constructed
     * @return A new Instance of ProductDetail 
     */
    public static ProductDetail newInstance(Product product)
    {
        ProductDetail f = new ProductDetail();
        f.setProduct(product);
        return f;
    }

}
