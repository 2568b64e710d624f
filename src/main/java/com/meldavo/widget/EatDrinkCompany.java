/*
 * Subclass of Company whose constructor fills in a fixed name, a multi-line description and one
 * ContactDetail holding an address, one website, one phone and one email. That detail object has
 * the shape ContactDetailsViewInflater reads when it builds its rows.
 */
package com.meldavo.widget;

import com.meldavo.database.Company;
import com.meldavo.database.ContactDetail;
import com.meldavo.database.Email;
import com.meldavo.database.Phone;

public class EatDrinkCompany extends Company {
	public EatDrinkCompany() {
		super();
		init();
	}

	/**
	 * init is public and writes through the superclass setters, so calling it again replaces the
	 * name and description and attaches a fresh ContactDetail.
	 */
	public void init() {
		super.setFullName("LOGO");
		super.setDescription("Das LOGO, der gastronomische Betrieb im Haus der Wirtschaft Baden-W\ufffdrttemberg, "+
			"ist exklusiv mit dem\tCatering f\ufffdr alle Veranstaltungen im Geb\ufffdude betraut.\n"+
			"\n"+
			"Die Angebotspalette reicht vom kleinen Arbeitsessen \ufffdber Pressekonferenzen und Jahreshauptversammlungen "+
			"bis hin zu Staatsempf\ufffdngen."+
			"Eine vielseitige, leistungsf\ufffdhige und kreative K\ufffdche erf\ufffdllt alle\t"+
			"individuellen W\ufffdnsche und sorgt f\ufffdr das leibliche Wohl von kleinen und gro\ufffden Gruppen bis zu 1000 Personen.\n"+
			"\n"+
			"\ufffdffnungszeiten Bistro:\n"+
			"Montag - Freitag\n"+
			"10.00 - 22.00 Uhr durchgehend\n"+
			"Samstag und Sonntag Ruhetag\n"+
			"\ufffdffnungszeiten Restaurant/Rotisserie:\n"+
			"Montag - Freitag\n"+
			"12.00 - 14.30 Uhr; 18.00 - 22.30 Uhr\n"+
			"Samstag und Sonntag Ruhetag"
			);
		// No country is set, so the address shown depends on the default ContactDetail gives
		// getCountry.
		ContactDetail companyDetail = new ContactDetail();
		companyDetail.setCity("Stuttgart");
		companyDetail.setZip("70174");
		companyDetail.setAddress("Musterweg 1");
		companyDetail.addWebSites("http://www.venue.example/catering.html");
		// Only the number is set on the phone and only the address on the email; their types keep
		// whatever defaults Phone and Email provide.
		Phone phone = new Phone();
		phone.setNumber("+49000000000");
		companyDetail.addPhones(phone);
		Email email = new Email();
		email.setAddress("info@restaurant.example");
		companyDetail.addEmail(email);
		super.setContactDetails(companyDetail);
	}
}
