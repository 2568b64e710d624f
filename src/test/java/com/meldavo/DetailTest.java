package com.meldavo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavo.database.Booth;
import com.meldavo.fragment.activity.OverviewActivity;
import com.meldavo.fragment.adapter.BoothDetailCursorAdapter;
import com.meldavo.fragment.adapter.MultiCursorAdapter;
import com.meldavo.fragment.adapter.ViewPagerStateConverterAdapter;
import com.meldavo.fragment.detail.BoothDetail;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.apache.commons.io.FileUtils;

/** Helpers for the detail screens: each is opened the way its list opens it, over the Overview tab. */
public abstract class DetailTest extends AppTest {

	/** Adds the given XML after the sample's first occurrence of the anchor, before the data is loaded. */
	protected void addToSample(String anchor, String xml) throws Exception {
		File events = new File(folder, "events.xml");
		String data = FileUtils.readFileToString(events, StandardCharsets.UTF_8);
		// replaceFirst reads the anchor as a regular expression and treats $ and \ in the
		// replacement specially, so such characters must be escaped.
		FileUtils.writeStringToFile(events, data.replaceFirst(anchor, anchor + xml), StandardCharsets.UTF_8);
	}

	/** Loads the sample as the app does and opens the Overview tab, past its instructions. */
	protected OverviewActivity start() throws Exception {
		// Set before the load, so the Overview opens without its instructions dialog.
		ConfgeniousPreferences.getSharedPreferences(app).edit().putBoolean("disableInstruction", true).commit();
		loadSampleData();
		return open(OverviewActivity.class, null).get();
	}

	/** Opens the booth's detail pager as the exhibitors list does on a tap. */
	protected BoothDetail openBooth(OverviewActivity activity) throws Exception {
		// Same adapter and pager push as the exhibitors list, at position 0, the first booth in
		// Booth.SORT_ORDER.
		MultiCursorAdapter adapter = new BoothDetailCursorAdapter(activity);
		adapter.addCursor(activity.managedQuery(Booth.BoothMetaData.CONTENT_URI, null, null, null, Booth.SORT_ORDER));
		ViewPagerStateConverterAdapter.pushNewConverterAdapter(activity, adapter, 0);
		return page(activity, BoothDetail.class);
	}

	/** The fragment shown in the screen's container, once it is of this class and has its view. */
	protected <T extends Fragment> T top(FragmentActivity activity, Class<T> cls) throws InterruptedException {
		Fragment[] found = new Fragment[1];
		waitFor(() -> {
			found[0] = activity.getSupportFragmentManager().findFragmentById(R.id.rootView);
			return cls.isInstance(found[0]) && found[0].getView() != null;
		});
		return cls.cast(found[0]);
	}

	/** The page a detail pager shows, once it is of this class and has its view. */
	protected <T extends Fragment> T page(FragmentActivity activity, Class<T> cls) throws Exception {
		// The pager adapter keeps its current page in this private field, so it is read by
		// reflection.
		Field primary = Class.forName("android.support.v4.app.FragmentStatePagerAdapter").getDeclaredField("mCurrentPrimaryItem");
		primary.setAccessible(true);
		Object[] found = new Object[1];
		waitFor(() -> {
			// A frame comes first, since the pager creates its pages only on layout.
			frame();
			View view = activity.getSupportFragmentManager().findFragmentById(R.id.rootView).getView();
			// The support library wraps a fragment's view in a frame.
			ViewPager pager = (ViewPager) (view instanceof ViewPager ? view : ((ViewGroup) view).getChildAt(0));
			try {
				// Null until the pager has an adapter, and the wait goes on.
				found[0] = pager.getAdapter() == null ? null : primary.get(pager.getAdapter());
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
			return cls.isInstance(found[0]) && ((Fragment) found[0]).getView() != null;
		});
		return cls.cast(found[0]);
	}

	/** Lets the main looper run a frame, so that views lay out (a pager fills its pages on layout). */
	protected void frame() {
		// idleFor moves the looper clock on by 20 ms and runs the delayed work due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** A list of the fragment's view, once its loader has filled it. */
	protected ListView list(Fragment fragment, int id) throws InterruptedException {
		ListView list = (ListView) fragment.getView().findViewById(id);
		waitFor(() -> list.getAdapter() != null);
		return list;
	}

	protected String text(Fragment fragment, int id) {
		return ((TextView) fragment.getView().findViewById(id)).getText().toString();
	}

	/** The texts of an adapter's row, as the list would show it. */
	protected String row(AdapterView<?> list, int position, int... ids) {
		// A fresh row built with no convertView, so it reflects the adapter's data, not what is on
		// screen.
		View row = list.getAdapter().getView(position, null, list);
		StringBuilder sb = new StringBuilder();
		for (int id : ids) {
			// Texts are joined with single spaces: a key "Area" and a value "Saal A" give "Area
			// Saal A".
			sb.append(sb.length() > 0 ? " " : "").append(((TextView) row.findViewById(id)).getText());
		}
		return sb.toString();
	}

	/** The row, as its list's adapter makes it, whose text view of this id reads this text, or null. */
	protected View rowOf(View view, int id, String text) {
		if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				// The type is checked first, since the id may be missing or name a view without
				// text.
				if (row.findViewById(id) instanceof TextView && text.equals(((TextView) row.findViewById(id)).getText().toString())) {
					return row;
				}
			}
		}
		// Then the children are searched depth first; the first match wins.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View row = rowOf(((ViewGroup) view).getChildAt(i), id, text);
			if (row != null) {
				return row;
			}
		}
		return null;
	}

	/** Taps a list row or an action bubble (an item of the grid's adapter) as the user would. */
	protected void tap(AdapterView<?> list, Object item) {
		Adapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// An int id is boxed to Integer and matches only adapter items that are Integers of
			// that value.
			if (item.equals(adapter.getItem(i))) {
				tapAt(list, i);
				return;
			}
		}
		throw new AssertionError("no " + item + " in the list");
	}

	protected void tapAt(AdapterView<?> list, int position) {
		// performItemClick runs the listener directly; the idle then runs whatever it posted.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void click(Fragment fragment, int id) {
		fragment.getView().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next activity the app started (or starts) with this action. */
	protected Intent started(String action) throws InterruptedException {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			while ((found[0] = shadowOf(app).getNextStartedActivity()) != null && !action.equals(found[0].getAction()));
			return found[0] != null;
		});
		return found[0];
	}

	/** The last broadcast the app sent with this action. */
	protected Intent broadcast(String action) {
		Intent found = null;
		// The whole list is scanned so that the latest matching broadcast wins.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				found = intent;
			}
		}
		assertTrue(action + " not sent", found != null);
		return found;
	}
}
