/*
 * Hosts a ViewPager in a fragment and keeps one inflated pager across view recreations, so its
 * pages and position survive. The adapter arrives through newInstance before the fragment starts.
 * onCreateView inflates the pager only once. onActivityCreated shows a spinner in the container
 * and starts SetAdaterAsync, which attaches the adapter, restores currentItem and hides the
 * spinner. currentItem is kept up to date by onPageSelected and setCurrentItem. onDestroyView
 * detaches the pager but keeps a reference to it, which UnsetAdaterAsync clears after onDestroy.
 */
package com.meldavo.fragment.widget;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.meldavo.R;

import java.util.Random;

public class PagerViewerFragment extends Fragment implements ViewPager.OnPageChangeListener {
	/**
	 * Assigned only in onDestroyView and read by UnsetAdaterAsync.
	 */
	private ViewPager pager;
	private View view;
	/**
	 * Random id, 0 to 999998, given to the inflated pager so findViewById can locate it again.
	 */
	private int viewId;
	/**
	 * Selected page index, kept in the fragment so it can be reapplied after the adapter is
	 * attached again.
	 */
	private int currentItem;
	private PagerAdapter adapter;
	private boolean displayTitle;
	/**
	 * Becomes true once the adapter is attached; after that, onActivityCreated no longer shows the
	 * spinner.
	 */
	private boolean created;

	/**
	 * SetAdaterAsync reads the adapter field, so this must run before onActivityCreated.
	 */
	public void setPagerViewerFragmentProperties(PagerAdapter adapter, int id, boolean displayTitle) {
		this.adapter = adapter;
		this.displayTitle = displayTitle;
	}

	/**
	 * The framework uses this constructor when it recreates the fragment, which leaves adapter
	 * null until the properties are set.
	 */
	public PagerViewerFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A view can have only one parent, so a reused pager is removed from its old container
		// before it is returned.
		if (view == null) {
			viewId = new Random().nextInt(999999);
			view = inflater.inflate(R.layout.view_pager, null, false);
			view.setId(viewId);
			((ViewPager) view).setOnPageChangeListener(this);
			((ViewPager) view).setOffscreenPageLimit(1);
		} else {
			if (view.getParent() != null) {
				ViewGroup vg = ((ViewGroup) view.getParent());
				vg.removeView(view);
			}
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The spinner is added to the container around this fragment's view, centred with
		// RelativeLayout rules; an existing one with the same id is shown again instead.
		if (!created) {
			ViewGroup vg = (ViewGroup) getView().getParent();
			ProgressBar pb = (ProgressBar) vg.findViewById(R.id.progressBar);
			if (pb == null) {
				pb = new ProgressBar(getActivity());
				pb.setIndeterminate(true);
				pb.setId(R.id.progressBar);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(View.MeasureSpec.makeMeasureSpec(50,
						1), View.MeasureSpec.makeMeasureSpec(50, 1));
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
				vg.addView(pb, lp);
			} else {
				pb.setVisibility(View.VISIBLE);
			}
		}
		// Runs on every onActivityCreated, so the adapter is attached again after each view
		// recreation.
		new SetAdaterAsync().execute();
	}

	/**
	 * If there is no view yet, the index is only stored and SetAdaterAsync applies it later.
	 */
	public void setCurrentItem(int currentItem) {
		this.currentItem = currentItem;
		if (getView() != null) {
			ViewPager v = ((ViewPager) getView().findViewById(viewId));
			v.setCurrentItem(currentItem);
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {
		currentItem = arg0;
	}

	@Override
	public void onDestroyView() {
		// The pager is kept here so UnsetAdaterAsync can still reach it after the view is gone.
		pager = ((ViewPager) getView().findViewById(viewId));
		ViewGroup vg = ((ViewGroup) pager.getParent());
		if (vg != null) {
			vg.removeView(pager);
		}
		super.onDestroyView();
	}

	/**
	 * Does no background work; onPostExecute runs later on the main thread, and any exception is
	 * swallowed.
	 */
	class UnsetAdaterAsync extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {

				pager.setAdapter(null);
				pager.removeView(getView());
				pager = null;
			} catch (Exception e) {

			}
		}
	}

	@Override
	public void onDestroy() {
		// The task detaches the adapter from the kept pager and then lets go of the pager.
		UnsetAdaterAsync my = new UnsetAdaterAsync();
		my.execute();
		adapter = null;
		super.onDestroy();
	}

	public static PagerViewerFragment newInstance(PagerAdapter adapter, int id, boolean displayTitle) {
		PagerViewerFragment vf = new PagerViewerFragment();
		vf.setPagerViewerFragmentProperties(adapter, id, displayTitle);
		return vf;
	}

	/**
	 * Does no background work, so onPostExecute runs later on the main thread, after
	 * onActivityCreated has returned; it does nothing if the view or pager is not found.
	 */
	class SetAdaterAsync extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			try {

				if (getView() != null) {
					ViewPager v = (ViewPager) getView().findViewById(viewId);
					if (v != null) {
						v.setAdapter(adapter);
						// The page is set only when it differs, which avoids a redundant page
						// change.
						if (v.getCurrentItem() != currentItem) {
							v.setCurrentItem(currentItem);
						}
						// The pages are there: the spinner goes, and is not shown again for them.
						((ViewGroup) getView().getParent()).findViewById(R.id.progressBar).setVisibility(View.GONE);
						created = true;
					}
				}
			} catch (Exception e) {

			}
		}
	}
}
