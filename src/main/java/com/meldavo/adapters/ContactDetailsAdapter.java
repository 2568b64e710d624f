/*
 * Turns a ContactDetail into key-value rows for address, phones, emails and websites, and adds
 * key_value_height to a running height for each row. Tapping a row opens the dialer, a mail
 * sender, a browser or a map query, depending on its category. onClick opens the system
 * insert-or-edit contact screen, prefilled with the title, the first two phones, the first email,
 * the first website and the street address. The constructor stores the title and details before
 * adding rows, because the rows are built from those fields.
 */
package com.meldavo.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;

import com.meldavo.R;
import com.meldavo.database.ContactDetail;
import com.meldavo.database.Email;
import com.meldavo.database.KeyValuePair;
import com.meldavo.database.Phone;

public class ContactDetailsAdapter extends KeyValueAdapter implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	private String title;
	/**
	 * Sum in pixels of the row heights added by addListElements; it is never reset.
	 */
	private int height = 0;
	
	private ContactDetail details;
	public ContactDetailsAdapter(Context context, ContactDetail contactDetails, String title, Drawable listDivider) {
		super(context, true, listDivider);
		this.title = title;
		this.details = contactDetails;
		addListElements();
	}

	private void addListElements() {
		
		
		int keyValueHeight = (int) getContext().getResources().getDimension(R.dimen.key_value_height);
		int sectionHeight = (int) getContext().getResources().getDimension(R.dimen.section_height);
		
		
		if (details != null) {
			

			if (details.getAddress().length() > 0 || details.getCity().length() > 0 || 
					details.getZip().length() > 0 || details.getCountry().length() > 0) {
				
				// Empty parts are skipped with their comma. For example, street "S", no city, zip
				// "Z" and country "N" give "S, Z, N".
				String address = (details.getAddress().length() > 0 ? details.getAddress() + ", ": "") + 
						(details.getCity().length() > 0 ? details.getCity() + ", ": "") +
						(details.getZip().length() > 0 ? details.getZip() + ", ": "") + 
						details.getCountry() ;
				
				add(
						new KeyValuePair(getContext().getResources().getString(R.string.address), address, 
								KeyValuePair.CATEGORY_ADDRESS, 0));
				height += keyValueHeight;
	
			}

	
			if (details.getPhones() != null && details.getPhones().size() > 0) {
				for (Phone phone : details.getPhones()) {
					// Blank numbers get no row and add no height.
					if (phone.getNumber() == null || phone.getNumber().trim().length() == 0)
						continue;
					// Any type containing "fax" gets category -1, so tapping it falls to the
					// default case and does nothing.
					if (phone.getType().toLowerCase().contains("fax")) {
						add(
								new KeyValuePair(getContext().getResources().getString(R.string.label_work_fax), phone.getNumber(),
										-1, getType(phone.getType())));
					} else {
						add(
								new KeyValuePair(getContext().getResources().getString(R.string.phone), phone.getNumber(),
										KeyValuePair.CATEGORY_PHONE, getType(phone.getType())));
					}
					height += keyValueHeight;
				}
			}
	
			if (details.getEmail() != null && details.getEmail().size() > 0) {
				for (Email email : details.getEmail()) {
					add(
							new KeyValuePair(getContext().getResources().getString(R.string.email), email.getAddress(),
									KeyValuePair.CATEGORY_EMAIL, 0));
					height += keyValueHeight;
				}
			}
	
			if (details.getWebSites() != null && details.getWebSites().size() > 0) {
				for (String site : details.getWebSites()) {
					add(
							new KeyValuePair(getContext().getResources().getString(R.string.website), site,
									KeyValuePair.CATEGORY_WEBSITE, 0));
					height += keyValueHeight;
				}
			}
	
		}
		
	}
	
	
	/**
	 * Matching ignores case, so "Work" maps to TYPE_WORK; any unknown type, such as "mobile", maps
	 * to TYPE_OTHER.
	 */
	private int getType(String input) {
		return input.equalsIgnoreCase("work") ? KeyValuePair.TYPE_WORK : input
				.equalsIgnoreCase("work fax") ? KeyValuePair.TYPE_WORK_FAX : input
						.equalsIgnoreCase("home") ? KeyValuePair.TYPE_HOME : input
								.equalsIgnoreCase("home fax") ? KeyValuePair.TYPE_HOME_FAX
								: KeyValuePair.TYPE_OTHER;
	}
	
	/**
	 * Lets a caller size the list to the combined height of its rows.
	 */
	public int getItemsHeight() {
		return height;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		KeyValuePair pair = (KeyValuePair) parent.getItemAtPosition(position);
		Intent intent = null;
		switch (pair.getCategory()) {
		case KeyValuePair.CATEGORY_PHONE:
			// ACTION_DIAL opens the dialer with the number filled in but does not place the call.
			intent = new Intent(
					Intent.ACTION_DIAL,
					Uri.parse("tel:" + pair.getValue()));
			getContext().startActivity(intent);
			break;

		case KeyValuePair.CATEGORY_EMAIL:
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/html");
			// The recipient is passed as a one-element array, as EXTRA_EMAIL expects.
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] {pair.getValue()});
			getContext().startActivity(intent);
			
			break;

		case KeyValuePair.CATEGORY_WEBSITE:
			intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(pair.getValue()));
			getContext().startActivity(intent);
			break;
			
		case KeyValuePair.CATEGORY_ADDRESS:
			intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("geo:0,0?q="+pair.getValue()));
			getContext().startActivity(intent);
			
			break;

		default:
			break;
		}

		
		
	}

	@Override
	public void onClick(View v) {
		// Insert-or-edit lets the user choose between a new contact and an existing one.
		Intent intentInsert = new Intent(
				Intent.ACTION_INSERT_OR_EDIT);
		intentInsert.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
		intentInsert.putExtra(ContactsContract.Intents.Insert.NAME, title);
		
		if (details.getPhones() != null && details.getPhones().size() > 0) {
			// Only the first two phones are passed, as the primary and secondary number with their
			// raw type strings.
			intentInsert.putExtra(ContactsContract.Intents.Insert.PHONE, details
					.getPhones().firstElement().getNumber());
			intentInsert.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, details
					.getPhones().firstElement().getType());
			if (details.getPhones().size() > 1) {
				intentInsert.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, details
						.getPhones().elementAt(1).getNumber());
				intentInsert.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, details
						.getPhones().elementAt(1).getType());
			}
		}

		if (details.getEmail() != null && details.getEmail().size() > 0) {
			intentInsert.putExtra(ContactsContract.Intents.Insert.EMAIL, details
					.getEmail().firstElement().getAddress());

		}

		if (details.getWebSites() != null && details.getWebSites().size() > 0) {
			intentInsert.putExtra("website", details
					.getWebSites().firstElement());

		}

		// Only the street address is sent as the postal value; city, zip and country are left out.
		if (details.getAddress() != null && details.getAddress().length() > 0) {
			intentInsert.putExtra(ContactsContract.Intents.Insert.POSTAL, details
					.getAddress());

		}

		getContext().startActivity(intentInsert);
		
	}

}
