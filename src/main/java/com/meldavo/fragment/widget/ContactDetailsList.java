/*
 * Shows a contact's details as stacked list views: one section for the joined postal address and
 * one combining phones, emails and websites. setContactDetails stores the record and builds the
 * sections, and it returns whether an address, phone or email was found. Each section is a
 * ListView with a title header, sized to a fixed height computed from its row count and added to
 * this layout. Tapping a row uses the row's category to open a map, an email, a dialer or a
 * browser through Utils.
 */
package com.meldavo.fragment.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.adapters.KeyValueAdapter;
import com.meldavo.database.ContactDetail;
import com.meldavo.database.Email;
import com.meldavo.database.KeyValuePair;
import com.meldavo.database.Phone;
import com.meldavo.utils.Utils;

public class ContactDetailsList extends LinearLayout implements
		AdapterView.OnItemClickListener {

	/**
	 * Set by setContactDetails; the address row passes the whole record to the map helper, not
	 * just the joined text.
	 */
	private ContactDetail contactDetails;

	public ContactDetailsList(Context context) {
		super(context);
	}

	public ContactDetailsList(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	/**
	 * Adds an address list and a contact list (phones, emails, websites)
	 * built from the current contact details.
	 * 
	 * @return whether there is anything worth saving to the contacts
	 */
	private boolean infalteContactDetails() {

		// Set by an address or by any phone or email with a value; websites alone never set it.
		boolean allowSaveContactsButton = false;

		// Joins address, city, zip and country with ", ", skipping empty parts; city "Springfield"
		// plus country "Norway" gives "Springfield, Norway".
		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(contactDetails.getAddress())) {
			if (!TextUtils.isEmpty(sb))
				sb.append(", ");
			sb.append(contactDetails.getAddress());
		}
		if (!TextUtils.isEmpty(contactDetails.getCity())) {
			if (!TextUtils.isEmpty(sb))
				sb.append(", ");
			sb.append(contactDetails.getCity());
		}
		if (!TextUtils.isEmpty(contactDetails.getZip())) {
			if (!TextUtils.isEmpty(sb))
				sb.append(", ");
			sb.append(contactDetails.getZip());
		}
		if (!TextUtils.isEmpty(contactDetails.getCountry())) {
			if (!TextUtils.isEmpty(sb))
				sb.append(", ");
			sb.append(contactDetails.getCountry());
		}
		if (!TextUtils.isEmpty(sb)) {
			KeyValueAdapter adapter = new KeyValueAdapter(getContext(), true,
					true, null);
			adapter.add(new KeyValuePair(getContext().getString(
					R.string.address), sb.toString(),
					KeyValuePair.CATEGORY_ADDRESS, 0));
			addList(getContext().getString(R.string.address), adapter);
			allowSaveContactsButton = true;
		}

		// A single adapter gathers phones, emails and websites, so they appear in one section
		// under the contact title.
		KeyValueAdapter adapter = new KeyValueAdapter(getContext(), true, true,
				null);

		if (contactDetails.getPhones() != null) {
			String preTextLabel = getContext()
					.getString(R.string.phone) + " (";
			String postTextLabel = ")";
			for (Phone phone : contactDetails.getPhones()) {
				if (phone.getNumber() != null && phone.getNumber().length() > 0) {
					allowSaveContactsButton = true;
					// Fax types are shown with their label alone, while other types are wrapped as
					// the phone string plus the label in parentheses; a null phone type throws
					// NullPointerException here.
					adapter.add(new KeyValuePair(phone.getType().toLowerCase()
							.contains("fax") ? getContext().getString(
							getLabel(phone.getType())) : preTextLabel
							+ getContext().getString(
									getLabel(phone.getType())) + postTextLabel,
							phone.getNumber(), KeyValuePair.CATEGORY_PHONE, 0));
				}
			}
		}

		if (contactDetails.getEmail() != null) {
			String preTextLabel = getContext()
					.getString(R.string.email) + " (";
			String postTextLabel = ")";
			for (Email email : contactDetails.getEmail()) {
				if (email.getAddress() != null && email.getAddress().length() > 0) {
					allowSaveContactsButton = true;
					adapter.add(new KeyValuePair(preTextLabel
							+ getContext().getString(
									getLabel(email.getType()))
							+ postTextLabel, email.getAddress(),
							KeyValuePair.CATEGORY_EMAIL, 0));
				}
			}
		}

		// Websites are listed but never set the save flag.
		if (contactDetails.getWebSites() != null) {
			for (String website : contactDetails.getWebSites()) {
				if (website != null && website.length() > 0) {
					adapter.add(new KeyValuePair(getContext().getString(
							R.string.website), website,
							KeyValuePair.CATEGORY_WEBSITE, 0));
				}
			}
		}

		// The contact section is added only when at least one phone, email or website had a
		// non-empty value.
		if (adapter.getCount() > 0) {
			addList(getContext().getString(R.string.contact), adapter);
		}

		return allowSaveContactsButton;

	}

	/**
	 * Builds one titled ListView for a section, gives it a fixed height and appends it to this
	 * layout.
	 */
	private void addList(String title, KeyValueAdapter adapter) {

		int keyValueHeight = (int) getContext().getResources().getDimension(
				R.dimen.key_value_height);

		ListView addressList = new ListView(getContext());
		addressList.setOnItemClickListener(this);

		// Add the title
		View headerView = View
				.inflate(getContext(), R.layout.listview_header, null);
		headerView.findViewById(R.id.separator).setVisibility(View.VISIBLE);
		// The header is added as not selectable, so tapping the title raises no item click.
		addressList.addHeaderView(headerView, null, false);
		((TextView) headerView.findViewById(android.R.id.text1)).setText(title);

		addressList.setAdapter(adapter);

		// 1. Get the height of the list of values
		int height = keyValueHeight * adapter.getCount()
				+ MeasureSpec.makeMeasureSpec(addressList.getDividerHeight(),
						1) * adapter.getCount()
				+ MeasureSpec.makeMeasureSpec(addressList.getDividerHeight(),
						1) * 2;

		// 2. Add the title header
		height += MeasureSpec.makeMeasureSpec(50, 1);

		// 3. Add the list view to the linear layout.
		this.addView(addressList, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, height));

	}

	/**
	 * Set the value of the contact details and infalte the view
	 * 
	 * @param contactDetails
	 * @return whether there is anything worth saving to the contacts
	 */
	public boolean setContactDetails(ContactDetail contactDetails) {
		this.contactDetails = contactDetails;
		// A null record returns false and builds nothing; each non-null call appends new sections
		// to this layout.
		return contactDetails != null ? infalteContactDetails() : false;
	}

	public ContactDetail getContactDetails() {
		return contactDetails;
	}

	/**
	 * Same case-insensitive mapping as in ContactDetailsBar: unknown types give label_other and a
	 * null type throws.
	 */
	private int getLabel(String type) {

		if (type.equalsIgnoreCase("private")) {
			return R.string.label_private;
		} else if (type.equalsIgnoreCase("work")) {
			return R.string.label_work;
		} else if (type.equalsIgnoreCase("other")) {
			return R.string.label_other;
		} else if (type.equalsIgnoreCase("work fax")) {
			return R.string.label_work_fax;
		} else if (type.equalsIgnoreCase("phone")) {
			return R.string.label_phone;
		} else if (type.equalsIgnoreCase("private fax")) {
			return R.string.label_private_fax;
		} else if (type.equalsIgnoreCase("mobile")) {
			return R.string.label_mobile;
		} else {
			return R.string.label_other;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

		// getItemAtPosition accounts for the header row, so the position maps to the right
		// KeyValuePair.
		KeyValuePair pair = (KeyValuePair) arg0.getItemAtPosition(arg2);

		// Categories: 1 phone, 2 email, 3 website, 4 address
		switch (pair.getCategory()) {
		case KeyValuePair.CATEGORY_ADDRESS:
			Utils.openAddressInMap(getContext(), contactDetails);
			break;
		case KeyValuePair.CATEGORY_EMAIL:
			// Passes empty strings for both extra arguments, where the bar passes its title.
			Utils.sendEmail(getContext(), pair.getValue(), "", "");
			break;
		case KeyValuePair.CATEGORY_PHONE:
			Utils.callNumber(getContext(), pair.getValue());
			break;
		case KeyValuePair.CATEGORY_WEBSITE:
			Utils.openWebsite(getContext(), pair.getValue());
			break;
		default:
			break;
		}
	}
}
