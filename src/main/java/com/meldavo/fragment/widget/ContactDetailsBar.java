/*
 * Builds a horizontal row of icon buttons for a contact's address, phones, emails and websites,
 * plus an optional add-to-contacts button, and handles taps on them. The static
 * inflateContactDetails creates an instance and runs inflate, which fills the holder and registers
 * that instance as the click listener of every button it adds. The view onClick dispatches on the
 * id that inflate gave each button: with one entry it acts at once, with several it opens a list
 * dialog whose choice comes back through the dialog onClick. The add-to-contacts button and
 * exportToAddressBook both pass the details to the system insert-or-edit contact screen through an
 * Intent.
 */
package com.meldavo.fragment.widget;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.database.ContactDetail;
import com.meldavo.database.Email;
import com.meldavo.database.Phone;
import com.meldavo.utils.Utils;

import java.util.ArrayList;
import java.util.Vector;

public class ContactDetailsBar implements View.OnClickListener,
		DialogInterface.OnClickListener {

	/**
	 * Ids given to the buttons in inflate and matched in the view onClick switch, so each must
	 * stay distinct from the others.
	 */
	static final int ID_ADDRESS = 14;
	static final int ID_WEBSITE = 13;
	static final int ID_EMAIL = 12;
	static final int ID_PHONE = 11;
	static final int ID_ADD_TO_CONTACTS = 10;

	/**
	 * Set once by the constructor; title serves as the new contact's name and as the extra text
	 * passed to Utils.sendEmail for a single address.
	 */
	private ContactDetail contactDetail;
	private Context context;
	private LinearLayout contactHolder;
	private String title;
	private boolean allowSaveToContacts;

	private ContactDetailsBar(Context context, String title, ContactDetail contactDetail,
			LinearLayout contactHolder, boolean allowSaveToContact) {
		this.context = context;
		this.title = title;
		this.contactDetail = contactDetail;
		this.contactHolder = contactHolder;
		this.allowSaveToContacts = allowSaveToContact;
	}

	/**
	 * 
	 * @return whether the add-to-contacts button was shown
	 */
	public boolean inflate() {
		// Becomes true only when the add-to-contacts button is added, and is returned to the
		// caller.
		boolean returnVal = false;
		// Buttons are collected first so the holder is cleared only when at least one of them will
		// be shown.
		Vector<LinearLayout> layoutVector = new Vector<LinearLayout>();

		if (contactDetail.getAddress() != null
				&& contactDetail.getAddress().length() > 0) {
			// The inflated root is cast to LinearLayout below, so the image_button layout must
			// have a LinearLayout root or a ClassCastException follows.
			View view = View.inflate(context, R.layout.image_button, null);
			((ImageView) view.findViewById(R.id.imageButton))
					.setImageResource(R.drawable.icon_map_location);
			view.findViewById(R.id.imageButton).setOnClickListener(this);
			// The id is replaced after the listener is set; onClick reads this id to tell which
			// button was tapped.
			view.findViewById(R.id.imageButton).setId(ID_ADDRESS);
			layoutVector.add((LinearLayout) view);

		}

		if (contactDetail.getPhones() != null
				&& contactDetail.getPhones().size() > 0) {
			View view = View.inflate(context, R.layout.image_button, null);
			((ImageView) view.findViewById(R.id.imageButton))
					.setImageResource(android.R.drawable.sym_action_call);
			view.findViewById(R.id.imageButton).setOnClickListener(this);
			view.findViewById(R.id.imageButton).setId(ID_PHONE);
			layoutVector.add((LinearLayout) view);
		}

		if (contactDetail.getEmail() != null
				&& contactDetail.getEmail().size() > 0) {
			View view = View.inflate(context, R.layout.image_button, null);
			((ImageView) view.findViewById(R.id.imageButton))
					.setImageResource(android.R.drawable.sym_action_email);
			view.findViewById(R.id.imageButton).setOnClickListener(this);
			view.findViewById(R.id.imageButton).setId(ID_EMAIL);
			layoutVector.add((LinearLayout) view);
		}

		if (contactDetail.getWebSites() != null
				&& contactDetail.getWebSites().size() > 0) {
			View view = View.inflate(context, R.layout.image_button, null);
			((ImageView) view.findViewById(R.id.imageButton))
					.setImageResource(R.drawable.icon_web);
			view.findViewById(R.id.imageButton).setOnClickListener(this);
			view.findViewById(R.id.imageButton).setId(ID_WEBSITE);
			layoutVector.add((LinearLayout) view);
		}

		// With no data in any category the holder is hidden and its existing children are left
		// untouched.
		if (layoutVector.size() > 0) {
			contactHolder.removeAllViews();
			// The add button is shown when saving is allowed and the website list is null or its
			// size differs from the number of buttons; for example, one website and nothing else
			// gives 1 == 1, so no add button appears.
			if (allowSaveToContacts
					&& (contactDetail.getWebSites() == null || contactDetail
							.getWebSites().size() != layoutVector.size()))
				returnVal = true;
			if (layoutVector.size() > 0 && returnVal) {

				View view = View.inflate(context, R.layout.image_button, null);
				((ImageView) view.findViewById(R.id.imageButton))
						.setImageResource(R.drawable.icon_add_contact);
				view.findViewById(R.id.imageButton).setOnClickListener(this);
				view.findViewById(R.id.imageButton).setId(ID_ADD_TO_CONTACTS);

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				// Every view gets the same weight, so they share the row equally; with 4 data
				// buttons each weight is 100 / 4 = 25, and the add button gets 25 as well.
				params.weight = (float) 100 / (float) (layoutVector.size());
				view.setLayoutParams(params);
				// The add button is added before the data buttons, so it sits first in the row.
				contactHolder.addView(view, params);
			}
			
			for (LinearLayout layout : layoutVector) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				params.weight = (float) 100 / (float) (layoutVector.size());
				layout.setLayoutParams(params);
				contactHolder.addView(layout, params);
			}
			

		} else {
			contactHolder.setVisibility(View.GONE);
		}

		return returnVal;

	}

	public static boolean inflateContactDetails(Context context, String title,
			ContactDetail contactDetail, LinearLayout contactHolder, boolean allowSaveToContact) {
		ContactDetailsBar bar = new ContactDetailsBar(context, title,
				contactDetail, contactHolder, allowSaveToContact);
		return bar.inflate();
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {

		case ID_ADDRESS:
			Utils.openAddressInMap(context, contactDetail);
			break;

		case ID_EMAIL:
			// One address is used directly; two or more open a chooser, with the choice handled by
			// the dialog onClick.
			if (contactDetail.getEmail().size() == 1) {
				Utils.sendEmail(context, contactDetail.getEmail().firstElement().getAddress(), title, title);
			} else {
				showMultiEmailsDialog();
			}
			break;

		case ID_PHONE:
			if (contactDetail.getPhones().size() == 1) {
				dialNumber(contactDetail.getPhones().firstElement().getNumber());
			} else {
				showPhonesDilag();
			}
			break;

		case ID_WEBSITE:
			if (contactDetail.getWebSites().size() == 1) {
				openWebsite(contactDetail.getWebSites().firstElement());
			} else {
				showMultiWebsitesDialog();
			}
			break;

		case ID_ADD_TO_CONTACTS:
			// Only the first two phones, the first email and the first website are passed, and
			// only getAddress goes into POSTAL, whereas exportToAddressBook also joins city, zip
			// and country.
			Intent contactsIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
			contactsIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
	
			// Set name of contact
			contactsIntent.putExtra(ContactsContract.Intents.Insert.NAME, title);
	
			// Set telephone number
			if (contactDetail.getPhones() != null && contactDetail.getPhones().size() > 0) {
				// The phone type is passed as the stored type string, not as a contacts type
				// constant.
				contactsIntent.putExtra(ContactsContract.Intents.Insert.PHONE, contactDetail.getPhones().firstElement().getNumber());
				contactsIntent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, contactDetail.getPhones().firstElement().getType());
				if (contactDetail.getPhones().size() > 1) {
					contactsIntent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, contactDetail.getPhones().elementAt(1).getNumber());
					contactsIntent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, contactDetail.getPhones().elementAt(1).getType());
				}
			}
	
			// Set email
			if (contactDetail.getEmail() != null && contactDetail.getEmail().size() > 0) {
				contactsIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, contactDetail.getEmail().firstElement().getAddress());
			}
	
			// Set website
			if (contactDetail.getWebSites() != null && contactDetail.getWebSites().size() > 0) {
				contactsIntent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, websiteData(contactDetail.getWebSites().firstElement()));
			}
	
			// Set address
			if (contactDetail.getAddress()!=null && contactDetail.getAddress().length() > 0){
				contactsIntent.putExtra(ContactsContract.Intents.Insert.POSTAL, contactDetail.getAddress());
			}
				context.startActivity(contactsIntent);
			
			break;
		}

	}

	/**
	 * Used by the email chooser, which passes null for the two extra arguments instead of the
	 * title.
	 */
	private void openEmail(String email) {
		Utils.sendEmail(context, email, null, null);
	}

	private void dialNumber(String number) {
		Utils.callNumber(context, number);
	}

	private void openWebsite(String website) {
		Utils.openWebsite(context, website);
	}

	/**
	 * The adapter wraps the contact's own email list; each row shows the mapped type label in
	 * text1 and the address in text2, in black, and this object receives the chosen position.
	 */
	private void showMultiEmailsDialog() {
		ArrayAdapter<Email> emailAdapter = new ArrayAdapter<Email>(context,
				android.R.layout.simple_list_item_2, android.R.id.text1,
				contactDetail.getEmail()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				// The adapter item is this row's Email, so the label and the address come from the
				// same entry.
				Email email = getItem(position);
				((TextView) view.findViewById(android.R.id.text1))
						.setText(getLabel(email.getType()));
				((TextView) view.findViewById(android.R.id.text2))
						.setText(email.getAddress());
				((TextView) view.findViewById(android.R.id.text1))
						.setTextColor(Color.BLACK);
				((TextView) view.findViewById(android.R.id.text2))
						.setTextColor(Color.BLACK);

				return view;
			}
		};

		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.email).setAdapter(emailAdapter, this)
				.create();

		Utils.setCustomTypeFace(context, dialog,
				context.getString(R.string.primaryFont));
		dialog.show();
	}

	/**
	 * Each row shows a website through the adapter's default String rendering, in black; the
	 * dialog reports the choice to the dialog onClick.
	 */
	private void showMultiWebsitesDialog() {
		ArrayAdapter<String> emailAdapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_list_item_1, android.R.id.text1,
				contactDetail.getWebSites()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				((TextView) view.findViewById(android.R.id.text1))
						.setTextColor(Color.BLACK);
				return view;
			}
		};

		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.website).setAdapter(emailAdapter, this)
				.create();

		Utils.setCustomTypeFace(context, dialog,
				context.getString(R.string.primaryFont));
		dialog.show();
	}

	private void showPhonesDilag() {
		// Same pattern as the email chooser, with the phone's type label in text1 and its number
		// in text2.
		ArrayAdapter<Phone> emailAdapter = new ArrayAdapter<Phone>(context,
				android.R.layout.simple_list_item_2, android.R.id.text1,
				contactDetail.getPhones()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				Phone phone = getItem(position);
				((TextView) view.findViewById(android.R.id.text1))
						.setText(getLabel(phone.getType()));
				((TextView) view.findViewById(android.R.id.text2))
						.setText(phone.getNumber());
				((TextView) view.findViewById(android.R.id.text1))
						.setTextColor(Color.BLACK);
				((TextView) view.findViewById(android.R.id.text2))
						.setTextColor(Color.BLACK);
				return view;
			}
		};

		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.phone).setAdapter(emailAdapter, this)
				.create();

		Utils.setCustomTypeFace(context, dialog,
				context.getString(R.string.primaryFont));
		dialog.show();
	}

	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		// The chosen item is read back from the dialog's list adapter; because each chooser lists
		// only one type, the item's class tells which action to run.
		Object obj = ((AlertDialog) arg0).getListView().getAdapter()
				.getItem(arg1);
		if (obj instanceof Phone) {
			dialNumber(((Phone) obj).getNumber());
		} else if (obj instanceof Email) {
			openEmail(((Email) obj).getAddress());
		} else if (obj instanceof String) {
			openWebsite((String) obj);
		}
	}

	/**
	 * Matches the type case-insensitively, so "WORK FAX" gives label_work_fax; unknown types fall
	 * back to label_other, and a null type throws NullPointerException.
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
	
	/**
	 * The contacts insert screen has no extra of its own for a website; it takes it as a data row.
	 */
	private static ArrayList<ContentValues> websiteData(String website) {
		// One data row tagged with the website MIME type, returned as a one-element list for the
		// DATA extra.
		ContentValues row = new ContentValues();
		row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
		row.put(ContactsContract.CommonDataKinds.Website.URL, website);
		ArrayList<ContentValues> data = new ArrayList<ContentValues>();
		data.add(row);
		return data;
	}

	/**
	 * Opens the insert-or-edit contact screen without any button, filling the same fields as the
	 * add-to-contacts button except for the address handling below.
	 */
	public static void exportToAddressBook(Context context, ContactDetail contactDetail, String title){
		
		Intent contactsIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
		contactsIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);

		// Set name of contact
		contactsIntent.putExtra(ContactsContract.Intents.Insert.NAME, title);

		// Set telephone number
		if (contactDetail.getPhones() != null && contactDetail.getPhones().size() > 0) {
			contactsIntent.putExtra(ContactsContract.Intents.Insert.PHONE, contactDetail.getPhones().firstElement().getNumber());
			contactsIntent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, contactDetail.getPhones().firstElement().getType());
			if (contactDetail.getPhones().size() > 1) {
				contactsIntent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, contactDetail.getPhones().elementAt(1).getNumber());
				contactsIntent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, contactDetail.getPhones().elementAt(1).getType());
			}
		}

		// Set email
		if (contactDetail.getEmail() != null && contactDetail.getEmail().size() > 0) {
			contactsIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, contactDetail.getEmail().firstElement().getAddress());
		}

		// Set website
		if (contactDetail.getWebSites() != null && contactDetail.getWebSites().size() > 0) {
			contactsIntent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, websiteData(contactDetail.getWebSites().firstElement()));
		}

		// Set address

		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(contactDetail.getAddress())) {
			if(!TextUtils.isEmpty(sb)) sb.append(", ");
			sb.append(contactDetail.getAddress());
		}
		if (!TextUtils.isEmpty(contactDetail.getCity())) {
			if(!TextUtils.isEmpty(sb)) sb.append(", ");
			sb.append(contactDetail.getCity());
		}
		if (!TextUtils.isEmpty(contactDetail.getZip())) {
			if(!TextUtils.isEmpty(sb)) sb.append(", ");
			sb.append(contactDetail.getZip());
		}
		if (!TextUtils.isEmpty(contactDetail.getCountry())) {
			if(!TextUtils.isEmpty(sb)) sb.append(", ");
			sb.append(contactDetail.getCountry());
		}
		
		// POSTAL is set only when at least one address part was non-empty.
		if(!TextUtils.isEmpty(sb)){
			contactsIntent.putExtra(ContactsContract.Intents.Insert.POSTAL, sb.toString());
		}
		context.startActivity(contactsIntent);
	}
}
