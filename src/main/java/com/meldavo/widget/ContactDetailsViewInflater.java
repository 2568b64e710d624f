/*
 * Builds a contact section by appending rows to a caller-supplied container. The constructor
 * stores its arguments and then fills the container in a fixed order: address, phones, emails,
 * websites. Each group that has data adds a heading row, except the address, and then one value
 * row per entry. Tapping a row reads the text back out of that row's value view and starts a map,
 * dial, mail or browser intent through the stored context, so the listeners act on exactly the
 * text each row was given.
 */
package com.meldavo.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.database.ContactDetail;
import com.meldavo.database.Email;
import com.meldavo.database.Phone;

import java.util.Iterator;
import java.util.Vector;

/**
 * All work happens during construction; building two instances over one container appends the
 * whole section twice.
 */
public class ContactDetailsViewInflater {
	private Context context;
	private ContactDetail contactDetail;
	private ViewGroup container;

	public ContactDetailsViewInflater(Context context, ViewGroup container, ContactDetail contactDetail){
		this.context = context;
		this.container = container;
		this.contactDetail = contactDetail;
		// inflate runs last so the three fields are already set when the add methods read them.
		inflate();
	}

	private void inflate(){
		addAddress();
		addPhones();
		addEmails();
		addWebsites();
	}

	private void addAddress() {
		// A single non-empty part is enough to show the address row; length() is called on all
		// four getters, so none of them may return null here.
		boolean addressExists = contactDetail.getAddress().length()>0||contactDetail.getCity().length()>0||contactDetail.getZip().length()>0||contactDetail.getCountry().length()>0;
		if(addressExists){
			// Each non-empty part is followed by a comma and space, the country is appended bare,
			// and replaceFirst removes a trailing separator; e.g. address A and city B with empty
			// zip and country gives "A, B, ", trimmed to "A, B".
			View contactDetailView = View.inflate(context, R.layout.contact_detail_value_view, null);
			((TextView)contactDetailView.findViewById(R.id.label)).setText(R.string.address);
			// with no country the last comma goes
			((TextView)contactDetailView.findViewById(R.id.contact_detail_value)).setText(
					((contactDetail.getAddress().length()>0?contactDetail.getAddress() + ", ":"") +
					(contactDetail.getCity().length()>0?contactDetail.getCity() + ", ":"") +
					(contactDetail.getZip().length()>0?contactDetail.getZip() + ", ":"") +
					(contactDetail.getCountry())).replaceFirst(", $", ""));
			// The geo URI with 0,0 coordinates and a q query asks a maps app to search for the
			// displayed address text; any exception from starting it is caught and only printed.
			contactDetailView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					try {
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
								Uri.parse("geo:0,0?q=" + ((TextView)v.findViewById(R.id.contact_detail_value)).getText()));
						context.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			contactDetailView.setBackgroundResource(R.drawable.rounded_corners_button_selector);
			container.addView(contactDetailView);
		}
	}

	private void addPhones() {
		// The whole group is skipped when the list is empty or the first number is empty, even if
		// later entries hold numbers.
		if(contactDetail.getPhones().size() != 0 && contactDetail.getPhones().firstElement().getNumber().length() != 0){
			if(contactDetail.getPhones().size() == 1) {
				// With exactly one phone, a number made only of spaces also suppresses both the
				// heading and the row.
				if(contactDetail.getPhones().elementAt(0).getNumber().trim().length() != 0){
					View v = View.inflate(context, R.layout.text, null);
					((TextView)v.findViewById(R.id.contact_detail_heading)).setText(R.string.label_phones);
					container.addView(v);
					Phone phone = contactDetail.getPhones().firstElement();
					View contactDetailView = View.inflate(context, R.layout.contact_detail_value_view, null);
					((TextView)contactDetailView.findViewById(R.id.label)).setText(getLabel(phone.getType()));
					((TextView)contactDetailView.findViewById(R.id.contact_detail_value)).setText(phone.getNumber());
					contactDetailView.setOnClickListener(phoneClickListener);
					contactDetailView.setBackgroundResource(R.drawable.rounded_corners_button_selector);
					container.addView(contactDetailView);
				}
			}
			else {
				Vector<Phone> phones = contactDetail.getPhones();
				//add header
				View v = View.inflate(context, R.layout.text, null);
				((TextView)v.findViewById(R.id.contact_detail_heading)).setText(R.string.label_phones);
				container.addView(v);
				// n counts rows so the first and last can get rounded ends.
				int n = 0;
				//add values
				for (Iterator<Phone> iterator = phones.iterator(); iterator.hasNext();) {
					Phone phone = iterator.next();
					View contactDetailView = View.inflate(context, R.layout.contact_detail_value_view, null);
					((TextView)contactDetailView.findViewById(R.id.label)).setText(getLabel(phone.getType()));
					((TextView)contactDetailView.findViewById(R.id.contact_detail_value)).setText(phone.getNumber());
					// The first row gets top-rounded corners, the last gets bottom-rounded ones,
					// and rows in between keep the layout's own background; with two phones, n 0
					// is top and n 1 is bottom. Size is at least two in this branch, so first and
					// last never fall on the same row.
					if(n == 0) contactDetailView.setBackgroundResource(R.drawable.rounded_corners_top_button_selector);
					else if(n == (phones.size()-1)) {
						contactDetailView.setBackgroundResource(R.drawable.rounded_corners_bottom_button_selector);
					}
					contactDetailView.setOnClickListener(phoneClickListener);
					container.addView(contactDetailView);
					n++;
				}
			}
		}
	}

	private void addEmails() {
		// The gating matches phones, so an empty list or an empty first address skips the group;
		// unlike the single-phone case, there is no trim check here.
		if(contactDetail.getEmail().size() != 0 && contactDetail.getEmail().firstElement().getAddress().length() != 0){

			if(contactDetail.getEmail().size() == 1) { //Si se haya un email
				View v = View.inflate(context, R.layout.text, null);
				((TextView)v.findViewById(R.id.contact_detail_heading)).setText(R.string.email);
				container.addView(v);
				Email email = contactDetail.getEmail().firstElement();
				View contactDetailView = View.inflate(context, R.layout.contact_detail_value_view, null);
				((TextView)contactDetailView.findViewById(R.id.label)).setText(getLabel(email.getType()));
				((TextView)contactDetailView.findViewById(R.id.contact_detail_value)).setText(email.getAddress());
				// All email rows share one listener, which reads the address from the tapped row.
				contactDetailView.setOnClickListener(emailClickListener);
				contactDetailView.setBackgroundResource(R.drawable.rounded_corners_button_selector);
				container.addView(contactDetailView);
			}
			else{ // mas de un email
				Vector<Email> emails = contactDetail.getEmail();
				//add header
				View v = View.inflate(context, R.layout.text, null);
				((TextView)v.findViewById(R.id.contact_detail_heading)).setText(R.string.email);
				container.addView(v);
				int n= 0;
				//add values
				for (Iterator<Email> iterator = emails.iterator(); iterator.hasNext();) {
					Email email = iterator.next();
					View contactDetailView = View.inflate(context, R.layout.contact_detail_value_view, null);
					((TextView)contactDetailView.findViewById(R.id.label)).setText(getLabel(email.getType()));
					((TextView)contactDetailView.findViewById(R.id.contact_detail_value)).setText(email.getAddress());
					// Rounding follows the same first/last rule as the phone loop.
					if(n == 0) contactDetailView.setBackgroundResource(R.drawable.rounded_corners_top_button_selector);
					else if(n == (emails.size()-1)) {
						contactDetailView.setBackgroundResource(R.drawable.rounded_corners_bottom_button_selector);
					}
					contactDetailView.setOnClickListener(emailClickListener);
					container.addView(contactDetailView);
					n++;
				}
			}
		}
	}

	private void addWebsites() {
		// Web sites are plain strings, so the first entry's own length is tested.
		if(contactDetail.getWebSites().size() != 0 && contactDetail.getWebSites().firstElement().length() != 0){
			if(contactDetail.getWebSites().size() == 1) {
				View v = View.inflate(context, R.layout.text, null);
				((TextView)v.findViewById(R.id.contact_detail_heading)).setText(R.string.website);
				container.addView(v);
				String webSite = contactDetail.getWebSites().firstElement();
				// A single site is labelled with the website string alone.
				View contactDetailView = View.inflate(context, R.layout.contact_detail_value_view, null);
				((TextView)contactDetailView.findViewById(R.id.label)).setText(R.string.website);
				((TextView)contactDetailView.findViewById(R.id.contact_detail_value)).setText(webSite);
				contactDetailView.setOnClickListener(websiteClickListener);
				contactDetailView.setBackgroundResource(R.drawable.rounded_corners_button_selector);
				container.addView(contactDetailView);
			}
			else{
				Vector<String> webSites = contactDetail.getWebSites();
				//add header
				View v = View.inflate(context, R.layout.text, null);
				((TextView)v.findViewById(R.id.contact_detail_heading)).setText(R.string.website);
				container.addView(v);
				//add values
				int n = 0;
				for (Iterator<String> iterator = webSites.iterator(); iterator.hasNext();) {
					String webSite = iterator.next();
					// With several sites the label is the website string plus a 1-based index,
					// e.g. the second row gets the suffix 2.
					View contactDetailView = View.inflate(context, R.layout.contact_detail_value_view, null);
					((TextView)contactDetailView.findViewById(R.id.label)).setText(context.getResources().getString(R.string.website) + (n+1));
					((TextView)contactDetailView.findViewById(R.id.contact_detail_value)).setText(webSite);
					if(n == 0) contactDetailView.setBackgroundResource(R.drawable.rounded_corners_top_button_selector);
					else if(n == (webSites.size()-1)) {
						contactDetailView.setBackgroundResource(R.drawable.rounded_corners_bottom_button_selector);
					}
					contactDetailView.setOnClickListener(websiteClickListener);
					container.addView(contactDetailView);
					n++;
				}
			}
		}
	}

	/**
	 * Shared by all phone rows; ACTION_DIAL opens the dialer with the number filled in rather than
	 * placing the call.
	 */
	private OnClickListener phoneClickListener = new OnClickListener() {
		public void onClick(View v) {
			context.startActivity(new Intent(Intent.ACTION_DIAL, 
					Uri.parse("tel:"+((TextView)v.findViewById(R.id.contact_detail_value)).getText())));
		}
	};

	/**
	 * The address goes into EXTRA_EMAIL as a one-element array, the form that extra takes, with
	 * text/html as the declared type.
	 */
	private OnClickListener emailClickListener = new OnClickListener() {
		public void onClick(View v) {
			String address = ((TextView)v.findViewById(R.id.contact_detail_value)).getText().toString();
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/html");
			i.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
			context.startActivity(i);
		}
	};

	/**
	 * The row text is used unchanged as the URI to view.
	 */
	private OnClickListener websiteClickListener = new OnClickListener() {
		public void onClick(View v) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
					((TextView)v.findViewById(R.id.contact_detail_value)).getText().toString())));
		}
	};

	/**
	 * Maps a type string, ignoring case, to a label resource. For example, "WORK" gives
	 * label_work, and any unlisted type falls back to label_other, as "other" does. type must be
	 * non-null because equalsIgnoreCase is called on it.
	 */
	private int getLabel(String type){
		return type.equalsIgnoreCase("private")?R.string.label_private:
			type.equalsIgnoreCase("work")  ?R.string.label_work:
				type.equalsIgnoreCase("other") ?R.string.label_other:
					type.equalsIgnoreCase("work fax") ?R.string.label_work_fax:
						type.equalsIgnoreCase("phone") ?R.string.label_phone:
							type.equalsIgnoreCase("private fax") ?R.string.label_private_fax:
								type.equalsIgnoreCase("mobile") ?R.string.label_mobile:
									R.string.label_other;
	}
}
