/*
 * Shows a list of menu entries and opens whichever one the user taps. A cursor loader reads rows
 * from the MoreTab content URI. When it finishes, onLoadFinished puts the built-in entries first
 * and binds everything to an ArrayAdapter whose rows fetch remote icons on background threads.
 * Those threads share drawableTable and mHandler with the adapter: they cache each decoded
 * drawable and post a message that makes the handler redraw the list. Taps go through
 * openMoreTabItem, as does performAction after it clears the back stack; it dispatches on the item
 * type to fragments, external intents or interceptedMegLink.
 */
package com.meldavo.fragment.list;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavo.ConfgeniousPreferences;
import com.meldavo.R;
import com.meldavo.database.Booth;
import com.meldavo.database.ContactDetail;
import com.meldavo.database.Document;
import com.meldavo.database.Email;
import com.meldavo.database.MoreTab;
import com.meldavo.database.Person;
import com.meldavo.database.Phone;
import com.meldavo.database.Product;
import com.meldavo.database.Session;
import com.meldavo.fragment.BaseFragment;
import com.meldavo.fragment.SearchFragment;
import com.meldavo.fragment.activity.VideoViewActivity;
import com.meldavo.fragment.adapter.BoothDetailCursorAdapter;
import com.meldavo.fragment.adapter.MultiCursorAdapter;
import com.meldavo.fragment.adapter.PersonDetailCursorAdapter;
import com.meldavo.fragment.adapter.ProductDetailCursorAdapter;
import com.meldavo.fragment.adapter.SessionDetailCursorAdapter;
import com.meldavo.fragment.adapter.ViewPagerStateConverterAdapter;
import com.meldavo.fragment.detail.EventInformation;
import com.meldavo.fragment.detail.MapDetail;
import com.meldavo.fragment.detail.SimpleDetail;
import com.meldavo.service.LoadImageService;
import com.meldavo.utils.DeviceUuidFactory;
import com.meldavo.utils.ImageServiceAdapterComponent;
import com.meldavo.utils.MD5;
import com.meldavo.utils.MEGEventsLog;
import com.meldavo.utils.Utils;

import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Acts as its own loader callback and list click listener, so both loader id 0 and the list report
 * back to this instance.
 */
public class MoreTabList extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {


    /**
     * Becomes true once onLoadFinished has attached an adapter to the list.
     */
    private boolean dataLoaded;
    /**
     * Created on the main thread in onCreateView, so messages sent from icon-loading threads run
     * handleMessage on the UI thread, where touching the adapter is allowed.
     */
    private Handler mHandler;
    /**
     * Icon cache keyed by retina icon URL; Hashtable's synchronized methods let background loader
     * threads write while getView reads on the UI thread.
     */
    Hashtable<String, BitmapDrawable> drawableTable = new Hashtable<String, BitmapDrawable>();
    /**
     * Orders rows by itemOrder first, then by title compared case-insensitively through upper().
     */
    String sortOrder = "itemOrder ASC, upper(title) ASC";
    /**
     * Created on the first load only and kept across later reloads.
     */
    private ImageServiceAdapterComponent adapterComponent;
    /**
     * Root view kept across onCreateView calls so the same inflated list is reused when the
     * fragment's view is recreated.
     */
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate and wire up only once; later calls reuse the cached view.
        if (view == null) {
            view = View.inflate(getActivity(), R.layout.more_options, null);
            ((ListView) view.findViewById(android.R.id.list)).setOnItemClickListener(this);
            // The empty view stays visible until onLoadFinished hides it.
            view.findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
            mHandler = new Handler() {
                public void handleMessage(Message msg) {
                    // Any message triggers a redraw. Before the first load the list has no
                    // adapter, so the resulting exception is swallowed here.
                    try {
                        ((BaseAdapter) ((ListView) view.findViewById(android.R.id.list)).getAdapter())
                                .notifyDataSetChanged();
                    } catch (Exception e) {
                    }
                }
            };
        } else {
            // A reused view may still be attached to the previous container; it must be detached
            // before returning, or adding it to the new container throws IllegalStateException.
            ViewGroup vg = (ViewGroup) view.getParent();
            if (vg != null)
                vg.removeView(view);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader with id 0 instead of starting a new query.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null projection asks for every column.
        String[] projection = null;
        CursorLoader loader = null;
        loader = new CursorLoader(getActivity(), MoreTab.MoreTabMetaData.CONTENT_URI, projection, null, null, sortOrder);

        return loader;


    }

    /**
     * Rebuilds the whole list on each load: built-in entries always come first, then one MoreTab
     * per cursor row in sortOrder. Example: with both the find and welcome-video entries enabled
     * and three cursor rows, the list holds six items and the rows sit at positions 3 to 5.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        Vector<MoreTab> moreTabList = new Vector<MoreTab>();

        MoreTab info = new MoreTab();
        info.setTitle(getString(R.string.information));
        info.setIcon("information");
        info.setType(MoreTab.TYPE_INFORMATION);
        moreTabList.add(info);

        // The find entry needs all four conditions: feature enabled, shown in the tab bar, a
        // non-empty mobile website URL and the maps tab not hidden.
        if (ConfgeniousPreferences.getInstance(getActivity()).SEROKI_ENABLED) {
            if (ConfgeniousPreferences.getInstance(getActivity()).SEROKI_SHOW_IN_TABBAR &&
                    !TextUtils.isEmpty(ConfgeniousPreferences.getInstance(getActivity()).SEROKI_MOBILE_WEBSITE_URL) &&
                    !ConfgeniousPreferences.getInstance(getActivity()).SEROKI_HIDE_MAPS_TAB) {


                MoreTab seroki = new MoreTab();
                seroki.setTitle(getString(R.string.find));
                seroki.setIcon("searchblack");
                seroki.setType(MoreTab.TYPE_FIND);
                moreTabList.add(seroki);
            }
        }
        if (ConfgeniousPreferences.getInstance(getActivity()).WELCOME_VIDEO_ENABLED) {
            MoreTab welcomeVideo = new MoreTab();
            welcomeVideo.setTitle(getString(R.string.welcome_video));
            welcomeVideo.setType(MoreTab.TYPE_WELCOME_VIDEO);
            welcomeVideo.setIcon("greeting");
            moreTabList.add(welcomeVideo);
        }
        // Each row is read by moving the cursor to it and letting setValues fill a new MoreTab.
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            MoreTab item = new MoreTab();
            item.setValues(cursor);
            moreTabList.add(item);
        }
        if (adapterComponent == null) {
            adapterComponent = new ImageServiceAdapterComponent(activityComponent, (ListView) getView().findViewById(android.R.id.list), R.id.icon, 0, 0);
            adapterComponent.setTopViews(0);
        }
        ArrayAdapter<MoreTab> arrayAdapter = new ArrayAdapter<MoreTab>(getActivity(), R.layout.list_icon_text_item, android.R.id.text1, moreTabList) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                final MoreTab item = getItem(position);

                View view = View.inflate(getContext(), R.layout.list_icon_text_item, null);
                ((TextView) view.findViewById(android.R.id.text1)).setText(item.getTitle());
                // Remote icon: show the cached drawable if there is one; otherwise start a
                // background load and leave the icon empty for now.
                if (!TextUtils.isEmpty(item.getIconUrlRetina())) {
                    BitmapDrawable cachedDrawable = drawableTable.get(item.getIconUrlRetina());
                    if (cachedDrawable == null) {
                        // A thread starts on every getView that misses the cache, including repeat
                        // calls for the same URL made before the first load finishes.
                        new Thread() {
                            public void run() {
                                Bitmap b = LoadImageService.loadImage(getContext(), item.getIconUrlRetina(),
                                        mHandler, position);
                                // Only a successful load is cached; on null nothing is stored, so
                                // a later getView tries again.
                                if (b != null) {
                                    BitmapDrawable drawable = new BitmapDrawable(b);
                                    drawableTable.put(item.getIconUrlRetina(), drawable);
                                }
                                // Sent even when loading failed; the handler then redraws the
                                // list, and getView finds the drawable in drawableTable.
                                mHandler.sendEmptyMessage(0);
                            }
                        }.start();
                    }
                    ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(cachedDrawable);
                } else if (!TextUtils.isEmpty(item.getIcon())) {
                    // Bundled icons are resolved by name as R.drawable.icon_<name>
                    try {
                        ((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.class
                                .getField("icon_" + item.getIcon()).getInt(null));

                    } catch (Exception e) {
                        // If no drawable field matches the name, the error is printed and the icon
                        // keeps whatever the row layout set.
                        e.printStackTrace();
                    }
                } else {
                    ((ImageView) view.findViewById(R.id.icon)).setImageBitmap(null);
                }
                return view;
            }


        };


        ((ListView) getView().findViewById(android.R.id.list)).setAdapter(arrayAdapter);
        // Once an adapter is attached the empty view is no longer needed.
        dataLoaded = true;
        view.findViewById(android.R.id.empty).setVisibility(View.GONE);

    }

    /**
     * Left empty; the adapter is built from a Vector of MoreTab and is never handed the cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter item is itself the MoreTab, so no cursor lookup is needed.
        final MoreTab item = (MoreTab) parent.getItemAtPosition(position);

        openMoreTabItem(item);
    }

    /**
     * Logs the tap, then dispatches on the item type. Type checks ignore case, except for the
     * welcome-video and find types, which use exact equals. A type that matches no branch does
     * nothing beyond the log entry.
     */
    private void openMoreTabItem(final MoreTab item) {
        MEGEventsLog.logEvent(getActivity(), "More Tab Item: " + item.getTitle());
        if (item.getType().equalsIgnoreCase(MoreTab.TYPE_INFORMATION)) {

            EventInformation infoView = new EventInformation();


            pushFragmentToBackStack(getFragmentManager(), infoView);

        } else if (item.getType().equalsIgnoreCase(MoreTab.TYPE_MARKET)) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            // Opens the store listing for the configured package through the market URI scheme.
            i.setData(Uri.parse("market://details?id=" + ConfgeniousPreferences.getInstance(getActivity()).PKG + "&feature=featured-apps"));
            getActivity().startActivity(i);
        } else if (item.getType().equalsIgnoreCase(MoreTab.TYPE_LINK)) {
            // Values carrying the in-app link prefix open screens inside the app. Example: the
            // prefix followed by products/abc leaves products/abc, which interceptedMegLink opens
            // as the product with uuid abc. replace strips every occurrence of the prefix, not
            // only the leading one.
            if (item.getValue().startsWith("meglink://")) {
                String value = item.getValue().replace("meglink://", "");
                interceptedMegLink(value);
            } else if (item.getTitle().equalsIgnoreCase("myTaxi")) {
                String username = null;
                String password = null;
                String ref = "YOUR_PARTNER_REF";
                String signature = null;


                try {
                    String deviceToken = DeviceUuidFactory.getDeviceUuid(getActivity());


                    // username is the hex MD5 of the device UUID. digest() also resets the
                    // MessageDigest, so the next update hashes only the salted string: password is
                    // the hex MD5 of username plus the salt.
                    MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                    messageDigest.update(deviceToken.getBytes());
                    username = MD5.asHex(messageDigest.digest());

                    password = username + "YOUR_PASSWORD_SALT";
                    messageDigest.update(password.getBytes());
                    password = MD5.asHex(messageDigest.digest());

                    String authKey = "YOUR_AUTH_KEY";
                    // The signature is SHA1 over username, password, ref and auth key,
                    // concatenated in that order.
                    signature = Utils.SHA1(username + password + ref + authKey);

                } catch (Exception e) {
                    // If any step throws, the values not yet set stay null and StringBuilder
                    // appends them as the text null, so the URL is still opened.
                    e.printStackTrace();
                }
                // Path segments go in a fixed order: username, password, ref, signature, then
                // frame.
                StringBuilder b = new StringBuilder();
                b.append("http://webapp.mytaxi.net/mobile/");
                b.append("username=");
                b.append(username);
                b.append("/password=");
                b.append(password);
                b.append("/ref=");
                b.append(ref);
                b.append("/signature=");
                b.append(signature);
                b.append("/frame=yes");
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(b.toString())));
            } else {
                // Any other link is handed to whichever app handles ACTION_VIEW for that URI; if
                // none does, startActivity throws ActivityNotFoundException.
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getValue())));
            }
        } else if (item.getType().equalsIgnoreCase(MoreTab.TYPE_PHONE)) {
            // ACTION_DIAL only fills the dialer with the number; the user still places the call.
            getActivity().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel://" + item.getValue())));
        } else if (item.getType().equalsIgnoreCase(MoreTab.TYPE_IMAGE)) {
            // Image items reuse MapDetail with the stored value and no contact data.
            MapDetail detail = MapDetail.newInstance(item.getValue(), null, null);
            pushFragmentToBackStack(getFragmentManager(), detail);
        } else if (item.getType().equalsIgnoreCase(MoreTab.TYPE_DETAIL) &&
                item.getDescription() == null) {
            // Detail items without a description show MapDetail plus a contact block. This branch
            // must stay before the general detail branch, which would otherwise catch them. Email,
            // phone and website are each added only when non-null and non-empty.
            MapDetail detail = MapDetail.newInstance(item.getValue(), null, null);
            ContactDetail contactDetail = new ContactDetail();
            if (item.getEmail() != null && item.getEmail().length() > 0) {
                Email email = new Email();
                email.setAddress(item.getEmail());
                contactDetail.addEmail(email);
            }
            if (item.getPhone() != null && item.getPhone().length() > 0) {
                Phone phone = new Phone();
                phone.setNumber(item.getPhone());
                contactDetail.addPhones(phone);
            }
            if (item.getWebsite() != null && item.getWebsite().length() > 0) {
                contactDetail.addWebSites(item.getWebsite());
            }
            detail.setContactDetail(contactDetail);
            pushFragmentToBackStack(getFragmentManager(), detail);
        } else if (item.getType().equalsIgnoreCase(MoreTab.TYPE_DETAIL)) {

            // Detail items that have a description go to SimpleDetail, built from the whole item.
            SimpleDetail detail = SimpleDetail.newInstance(item);

            pushFragmentToBackStack(getFragmentManager(), detail);

        } else if (item.getType().equals(MoreTab.TYPE_WELCOME_VIDEO)) {
            // Starts VideoViewActivity as a separate activity rather than pushing a fragment.
            startActivity(VideoViewActivity.getIntent(getActivity(), false));
        } else if (item.getType().equals(MoreTab.TYPE_FIND)) {
            SearchFragment fragment = new SearchFragment();
            pushFragmentToBackStack(getFragmentManager(), fragment);
        }
    }

    /**
     * Opens the object named by an in-app link of the form kind/uuid. The uuid is everything after
     * the last slash; with no slash, lastIndexOf returns -1 and the whole value becomes the uuid.
     * Kinds are matched by prefix in this order, so sessions/x also matches session. An unknown
     * kind does nothing.
     */
    private void interceptedMegLink(String value) {
        String uuid = value.substring(value.lastIndexOf("/") + 1);
        if (value.startsWith("products")) {

            MultiCursorAdapter adapter = new ProductDetailCursorAdapter(getActivity());

            // Cursor-backed kinds query their table by uuid, wrap the cursor in a
            // MultiCursorAdapter and push a pager starting at position 0. managedQuery ties the
            // cursor's lifecycle to the activity.
            Cursor normalCursor = getActivity().managedQuery(Product.ProductsMetaData.CONTENT_URI, null, "uuid=?", new String[]{uuid}, null);

            adapter.addCursor(normalCursor);
            ViewPagerStateConverterAdapter.pushNewConverterAdapter(getActivity(), adapter, 0);
        } else if (value.startsWith("session")) {
            MultiCursorAdapter adapter = new SessionDetailCursorAdapter(getActivity());

            Cursor normalCursor = getActivity().managedQuery(Session.SessionMetaData.CONTENT_URI, null, "uuid=?", new String[]{uuid}, null);

            adapter.addCursor(normalCursor);
            ViewPagerStateConverterAdapter.pushNewConverterAdapter(getActivity(), adapter, 0);
        } else if (value.startsWith("booth")) {
            MultiCursorAdapter adapter = new BoothDetailCursorAdapter(getActivity());

            // Booth results use Booth.SORT_ORDER; the other kinds pass no sort order.
            Cursor normalCursor = getActivity().managedQuery(Booth.BoothMetaData.CONTENT_URI, null, "uuid=?", new String[]{uuid}, Booth.SORT_ORDER);

            adapter.addCursor(normalCursor);
            ViewPagerStateConverterAdapter.pushNewConverterAdapter(getActivity(), adapter, 0);
        } else if (value.startsWith("document")) {
            // Documents skip the pager: the record is looked up by uuid and passed to the document
            // download routine.
            Document mDocument = Document.getDocumentForUuid(getActivity(), uuid);
            DocumentsList.downloadDocument(getActivity(), mDocument);
        } else if (value.startsWith("person")) {
            MultiCursorAdapter adapter = new PersonDetailCursorAdapter(getActivity());

            Cursor normalCursor = getActivity().managedQuery(Person.PersonMetaData.CONTENT_URI, null, "uuid=?", new String[]{uuid}, null);

            adapter.addCursor(normalCursor);
            ViewPagerStateConverterAdapter.pushNewConverterAdapter(getActivity(), adapter, 0);
        }
    }

    /**
     * Opens the item with the given uuid as if it had been tapped, after popping every back-stack
     * entry first. popBackStackImmediate runs synchronously, so after count iterations the stack
     * is empty before the item opens. If no item has that uuid, the stack is still cleared and
     * nothing opens.
     */
    public void performAction(String tab, String uuid) {
        int count = getFragmentManager().getBackStackEntryCount();
        for (int i = count - 1; i >= 0; i--) {
            getFragmentManager().popBackStackImmediate();
        }
        MoreTab item = MoreTab.getMoreTabItem(getActivity(), uuid);
        if (item != null) {
            openMoreTabItem(item);
        }
    }
}
