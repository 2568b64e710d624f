package com.meldavo.fragment.adapter;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.widget.Adapter;

import com.meldavo.fragment.BaseFragment;
import com.meldavo.fragment.widget.PagerViewerFragment;

import java.util.Random;

/**
 * @ClassName: ViewPagerConverterAdapter
 * @Description: Extends the FragmentPagerAdapter to allow fragment swiping in a ViewPager.
 */
public class ViewPagerConverterAdapter extends FragmentPagerAdapter {

	private FragmentManager fm;
	
	/**
	 * Must be set before the pager asks for count or items.
	 */
	private FragmentAdapter fragmentAdapter;
	
	/**
	 * Constructor for the class
	 * @param fm the FragmentManager
	 */
	public ViewPagerConverterAdapter(android.support.v4.app.FragmentManager fm) {
		super(fm);
		this.fm = fm;
	}

	/**
	 * This method returns a specific item from the adapter
	 * @param position corresponding to the adapter item
	 * @return BaseFragment the item from the adapter
	 */
	@Override
	public BaseFragment getItem(int position) {
		// FragmentPagerAdapter calls this only when no fragment exists yet for the position, then
		// keeps the instance.
		return fragmentAdapter.getItem(position);
	}

	@Override
	public int getCount() {
		return fragmentAdapter.getCount();
	}

	/**
	 * This method sets up the fragment adapter
	 * @param fragmentAdapter
	 */
	public void setFragmentAdapter(FragmentAdapter fragmentAdapter) {
		this.fragmentAdapter = fragmentAdapter;
	}
	
	/**
	 * This method returns the fragment adapter
	 * @return Adapter The fragment adapter
	 */
	public Adapter getFragmentAdapter() {
		return fragmentAdapter;
	}
	
	@Override
    public CharSequence getPageTitle(int position) {
		// Creates a new fragment to obtain the title rather than reusing the shown one.
		return getItem(position).getPageTitle();
    }
	
	/**
	 * This method pushes a new pager adapter
	 * @param activity the current activity
	 * @param fragmentAdapter
	 * @param initialItem
	 * @return the new ViewPagerConverterAdapter
	 */
	public static ViewPagerConverterAdapter pushNewConverterAdapter (FragmentActivity activity,
			FragmentAdapter fragmentAdapter, int initialItem)
	{
		ViewPagerConverterAdapter vpca = new ViewPagerConverterAdapter(activity.getSupportFragmentManager());
		vpca.setFragmentAdapter(fragmentAdapter);
		// The random number is passed as an identifier for the pager fragment; two pushes could
		// draw the same value.
		PagerViewerFragment pvf = PagerViewerFragment.newInstance(vpca, new Random().nextInt(999999), false);
		// Set before pushing so the pager opens on the requested page.
		pvf.setCurrentItem(initialItem);
		BaseFragment.pushFragmentToBackStack(activity.getSupportFragmentManager(), pvf);
		return vpca;
	}
}
