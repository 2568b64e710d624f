/*
 * Shows a fixed menu of personal event features, then the event's social network links, and opens
 * the chosen entry. showList loads the items into an ArrayAdapter whose getView draws category
 * rows as headers and other rows as a title with an optional icon; isEnabled keeps headers from
 * being clicked. onItemClick switches on the item's type to push an overview fragment or the
 * Seroki fragment, or to open a social link in another app. MyEventItems is the value type
 * carrying title, link value, icon and type for each row.
 */
package com.meldavo.fragment.list;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavo.ConfgeniousPreferences;
import com.meldavo.R;
import com.meldavo.database.SocialNetwork;
import com.meldavo.fragment.BaseFragment;
import com.meldavo.fragment.OverviewFragment;
import com.meldavo.fragment.detail.SerokiFragment;
import com.meldavo.service.LoadImageService;

import java.util.List;

/**
 * Builds its list synchronously from preferences and the social network table, without a loader.
 */
public class MyEventList extends BaseFragment implements android.widget.AdapterView.OnItemClickListener {


    /**
     * Kept across onCreateView calls so the list is inflated once and then reused.
     */
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = View.inflate(getActivity(), R.layout.list, null);
            ((ListView) view.findViewById(android.R.id.list)).setOnItemClickListener(this);
        } else {
            // A reused view must be detached from its old parent before it is returned, or
            // attaching it again throws.
            ViewGroup vg = (ViewGroup) view.getParent();
            if (vg != null)
                vg.removeView(view);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run here rather than in onCreateView: showList finds views through getView(), which
        // is null until onCreateView has returned.
        showList();
        // The list is built synchronously, so the progress bar can be hidden right away.
        findViewById(R.id.progressBar).setVisibility(View.GONE);

    }

    private void showList() {
        // The layout arguments only matter to the default getView; the override below inflates its
        // own row layouts.
        ArrayAdapter<MyEventItems> adapter = new ArrayAdapter<MyEventItems>(getContext(),
                android.R.layout.two_line_list_item, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                MyEventItems item = getItem(position);
                View view;
                if (item.getType() == MyEventItems.TYPE_CATEGORY) {
                    view = View.inflate(getContext(), R.layout.list_category, null);
                    view.setVisibility(View.VISIBLE);
                    ((TextView) view.findViewById(android.R.id.text1)).setText(item.getTitle());
                } else {


                    view = View.inflate(getContext(), R.layout.key_value, null);
                    ((TextView) view.findViewById(R.id.key)).setText(item.getTitle());
                    ImageView iconImageView = ((ImageView) view.findViewById(R.id.icon));
                    // The handler passed in redraws the list when a message arrives with a
                    // non-null obj; the redraw calls getView again, which repeats loadImage for
                    // the row.
                    Bitmap bitmap = LoadImageService.loadImage(getContext(),
                            item.getIcon(), new Handler() {
                                public void handleMessage(Message msg) {
                                    if (msg.obj != null) {
                                        notifyDataSetChanged();
                                    }

                                }

                            }, 0);
                    // The icon view is made visible only when a bitmap came back.
                    if (bitmap != null) {

                        iconImageView.setVisibility(View.VISIBLE);
                        iconImageView.setImageBitmap(bitmap);
                    }
                }

                return view;
            }

            @Override
            public boolean isEnabled(int position) {
                MyEventItems item = getItem(position);
                return item.getType() != MyEventItems.TYPE_CATEGORY;
            }
        };
        // Fixed order: header, My plan, Notes, then Seroki when its conditions hold.
        adapter.add(new MyEventItems(getString(R.string.my_event), null, null, MyEventItems.TYPE_CATEGORY));
        adapter.add(new MyEventItems(getString(R.string.my_plan), null, null, MyEventItems.TYPE_MYPLAN));
        adapter.add(new MyEventItems(getString(R.string.notes), null, null, MyEventItems.TYPE_NOTES));
        //shows Seroki Tab in Events
        if (ConfgeniousPreferences.getInstance(getActivity()).SEROKI_ENABLED &&
                !ConfgeniousPreferences.getInstance(getActivity()).SEROKI_SHOW_IN_TABBAR &&
                !TextUtils.isEmpty(ConfgeniousPreferences.getInstance(getActivity()).SEROKI_MOBILE_WEBSITE_URL)) {
            // Needs the tab-bar flag to be off, while MoreTabList adds its find entry only when
            // that flag is on, so the two never appear together.
            adapter.add(new MyEventItems(getString(R.string.seroki), null, null, MyEventItems.TYPE_SEROKI));
        }
        List<SocialNetwork> socialNetwors = SocialNetwork.getSocialNetworkList(getContext());
        // The Social Networks header is added only when at least one network exists, so an empty
        // table leaves no header without entries.
        if (socialNetwors.size() > 0) {
            adapter.add(new MyEventItems("Social Networks", null, null, MyEventItems.TYPE_CATEGORY));
            for (SocialNetwork socialNetwork : socialNetwors) {


                // Each social item keeps its link as value for onItemClick and its icon for
                // getView.
                adapter.add(new MyEventItems(socialNetwork.getTitle(), socialNetwork.getLink(),
                        socialNetwork.getIcon(), MyEventItems.TYPE_SOCIAL));
            }
        }
        ((ListView) findViewById(android.R.id.list)).setAdapter(adapter);
        ((ListView) findViewById(android.R.id.list)).setEmptyView(findViewById(android.R.id.empty));

    }


    /**
     * Works only once the fragment's view exists; before that getView() returns null and this
     * throws.
     */
    private View findViewById(int id) {
        return this.getView().findViewById(id);
    }

    /**
     * Returns the host activity, which is null while the fragment is detached.
     */
    private Context getContext() {
        return this.getActivity();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // My plan and Notes both open OverviewFragment, differing only in the segmented-control
        // preference and list type they pass. A type with no case does nothing.
        final MyEventItems item = (MyEventItems) parent.getItemAtPosition(position);
        switch (item.getType()) {
            case MyEventItems.TYPE_MYPLAN:
                OverviewFragment overViewFragment = new OverviewFragment();
                overViewFragment.setSectionsAndListType(ConfgeniousPreferences.getInstance(getContext()).SEGEMENTED_CONTROLS_MYPLAN, OverviewFragment.LIST_TYPE_MY_PLAN);

                pushFragmentToBackStack(getFragmentManager(), overViewFragment);
                break;
            case MyEventItems.TYPE_NOTES:
                OverviewFragment overViewFragment1 = new OverviewFragment();
                overViewFragment1.setSectionsAndListType(ConfgeniousPreferences.getInstance(getContext()).SEGEMENTED_CONTROLS_MYNOTES, OverviewFragment.LIST_TYPE_MY_NOTES);
                pushFragmentToBackStack(getFragmentManager(), overViewFragment1);
                break;
            case MyEventItems.TYPE_SOCIAL:
                // Social links open in whichever app handles the URL.
                Intent socialIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(item.getValue()));
                getContext().startActivity(socialIntent);
                break;
            case MyEventItems.TYPE_SEROKI:
                SerokiFragment serokiFragment = new SerokiFragment();
                pushFragmentToBackStack(getFragmentManager(), serokiFragment);
                break;
        }

    }


    /**
     * Immutable row model; value and icon are non-null only for social items, where value holds
     * the link opened on click.
     */
    static class MyEventItems {
        /**
         * Type codes are distinct ints compared in getView, isEnabled and onItemClick; nothing
         * depends on their numeric order.
         */
        static final int TYPE_CATEGORY = 4;
        static final int TYPE_MYPLAN = 1;
        static final int TYPE_NOTES = 2;
        static final int TYPE_LOGIN = 3;
        static final int TYPE_SOCIAL = 5;
        static final int TYPE_SEROKI = 6;
        private String title;
        private String value;
        private int type;
        private String icon;

        public MyEventItems(String title, String value, String icon, int type) {
            this.title = title;
            this.value = value;
            this.type = type;
            this.icon = icon;
        }

        public String getTitle() {
            return title;
        }

        public int getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

        public String getIcon() {
            return icon;
        }
    }
}
