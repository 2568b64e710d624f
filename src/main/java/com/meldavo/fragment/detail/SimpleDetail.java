/*
 * Shows one MoreTab item as a detail page: its description loads in a WebView, its image is
 * fetched on each resume and its bitmap recycled on each pause, and any non-blank email, phone or
 * website is gathered into a ContactDetail for the contact list and the address-book export. The
 * item comes from newInstance, or after recreation from the uuid that saveInstanceState stored.
 * onActivityCreated runs onCreate, which binds the views before setValues fills them, because
 * setValues uses the description and documents fields.
 */
package com.meldavo.fragment.detail;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.meldavo.R;
import com.meldavo.database.ContactDetail;
import com.meldavo.database.Email;
import com.meldavo.database.MoreTab;
import com.meldavo.database.Phone;
import com.meldavo.fragment.BaseFragment;
import com.meldavo.fragment.adapter.ActionAdapter;
import com.meldavo.fragment.widget.ContactDetailsBar;
import com.meldavo.fragment.widget.ContactDetailsList;
import com.meldavo.service.LoadImageService;

public class SimpleDetail extends BaseFragment implements AdapterView.OnItemClickListener {

	private View view;

	/**
	 * Read by every later lifecycle step, so it must be set by newInstance or restored from the
	 * saved uuid before onActivityCreated finishes.
	 */
	private MoreTab item;
	private ImageView image;
	private WebView description;
	private Button documents;
	/**
	 * Created only on the first inflate, so a reused view keeps the same handler for
	 * LoadImageService on each resume.
	 */
	private Handler mHandler;
	/**
	 * Built in setValues and reused by onItemClick, so an export sends the same entries the
	 * contact list shows.
	 */
	private ContactDetail contactDetail;

	public void setSimpleDetail(MoreTab item) {
		this.item = item;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A fragment that still holds its view from an earlier onCreateView reuses it instead of
		// inflating a new one.
		if (view == null)
			view = getView();

		if (view == null) {
			view = View.inflate(getActivity(), R.layout.info_view, null);
			mHandler = new Handler();
		} else {
			// A view can have only one parent, so the reused view is detached from its old
			// container before the framework adds it again.
			if (view.getParent() != null)
				((ViewGroup) view.getParent()).removeView(view);
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// After recreation the item field is empty, so the item is looked up again by the uuid
		// that saveInstanceState stored.
		if (item == null && savedInstanceState != null)
			item = MoreTab.getMoreTabItem(getActivity(), savedInstanceState.getString("uuid"));
		onCreate();
	}

	@Override
	public void saveInstanceState(Bundle outState) {
		outState.putString("uuid", item.getUuid());
	}
	
	protected void onCreate() {
		initViews();
		setValues();
	}

	@Override
	public void onResume() {
		image.setImageBitmap(LoadImageService.loadImage(getContext(), item.getValue(), mHandler, 0));
		super.onResume();
	}
	
	@Override
	public void onPause() {
		if (image.getDrawable() != null) {
			// The drawable is cleared from the ImageView before its bitmap is recycled, so the
			// view never draws a recycled bitmap; onResume loads a fresh one.
			BitmapDrawable bd = (BitmapDrawable) image.getDrawable();
			image.setImageBitmap(null);
			if (bd != null && bd.getBitmap() != null)
				bd.getBitmap().recycle();
		}
		
		super.onPause();
	}

	private void setValues() {
		findViewById(R.id.titleContatiner).setVisibility(View.GONE);
		contactDetail = new ContactDetail();
		// Blank or whitespace-only values are skipped, so the contact list gets only real entries.
		if (item.getEmail() != null && item.getEmail().trim().length() > 0) {
			Email email = new Email();
			email.setAddress(item.getEmail());
			contactDetail.addEmail(email);
		}
		if (item.getPhone() != null && item.getPhone().trim().length() > 0) {
			Phone phone = new Phone();
			phone.setNumber(item.getPhone());
			contactDetail.addPhones(phone);
		}
		if (item.getWebsite() != null && item.getWebsite().trim().length() > 0) {
			contactDetail.addWebSites(item.getWebsite());
		}
		if (item.getDescription() != null) {
			description.getSettings().setJavaScriptEnabled(true);
			description.loadUrl(item.getDescriptionUrl(getContext()));
		}
		ActionAdapter adapter = new ActionAdapter(getContext(), R.layout.grid_item, R.id.actionName, null);
		if (contactDetail != null) {
			ContactDetailsList contactsLayout = (ContactDetailsList) findViewById(R.id.contactContainer);
			if (!contactsLayout.setContactDetails(contactDetail)) {
				findViewById(R.id.upPoitingTriangle).setVisibility(View.GONE);
				findViewById(R.id.actionsLabel).setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.upPoitingTriangle).setVisibility(View.GONE);
			findViewById(R.id.actionsLabel).setVisibility(View.GONE);
		}
		GridView gv = (GridView) findViewById(R.id.actionGrid);
		if (adapter.getCount() > 0) {
			gv.setOnItemClickListener(this);
			ViewGroup.LayoutParams params = gv.getLayoutParams();
			if (params == null)
				params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			int numberofColumns = getResources().getInteger(R.integer.numColumnsGridView);
			// Example with 3 columns: 2 actions give 2/3 ≤ 1, one row and a width of two items; 5
			// actions give two rows and a width of three items.
			if (adapter.getCount() * 1.0f / numberofColumns <= 1.0f) {
				params.height = (int) getResources().getDimension(R.dimen.gridItemHeight);
				params.width = (int) getResources().getDimension(R.dimen.gridItemWidth) * adapter.getCount();
			} else {
				params.height = (int) getResources().getDimension(R.dimen.gridItemHeight) * 2;
				params.width = (int) getResources().getDimension(R.dimen.gridItemWidth) * numberofColumns;
			}
			gv.setAdapter(adapter);
			int columns = getResources().getInteger(R.integer.numColumnsGridView);
			// Fewer actions than configured columns shrink the column count, e.g. 3 columns with 2
			// actions become 2.
			if (columns > adapter.getCount())
				gv.setNumColumns(adapter.getCount());
		} else {
			gv.setVisibility(View.GONE);
			findViewById(R.id.actionsLabel).setVisibility(View.GONE);
			findViewById(R.id.upPoitingTriangle).setVisibility(View.GONE);
		}
		documents.setVisibility(View.GONE);

		findViewById(R.id.feedback).setVisibility(View.GONE);
	}

	private Activity getContext() {
		return getActivity();
	}
	
	private void initViews() {
		image = (ImageView) findViewById(R.id.info_image);
		description = (WebView) findViewById(R.id.info_description);
		documents = (Button) findViewById(R.id.documents_button);
	}

	/**
	 * Looks up through getView, so it works only after onCreateView has returned the layout.
	 */
	private View findViewById(int id) {
		return getView().findViewById(id);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
		if (parent.getId() == R.id.actionGrid) {
			// Grid items are string resource ids; the local name hides the field, so the MoreTab
			// is reached through this.item.
			int item = (Integer) parent.getItemAtPosition(position);
			if (item == R.string.action_bubble_contact_large)
				ContactDetailsBar.exportToAddressBook(getContext(), contactDetail, this.item.getTitle());
		}

	}

	public static SimpleDetail newInstance(MoreTab item) {
		SimpleDetail detail = new SimpleDetail();
		detail.setSimpleDetail(item);
		return detail;
	}

}
