/*
 * Holds the XML element names of the event data feed as string constants, grouped in nested
 * interfaces by the kind of record they describe. The parser in this package compares incoming
 * local names against some of these values with case-sensitive String.equals; the company tag is
 * the one case-insensitive match. Each value must therefore equal the feed's tag spelling
 * character for character. Many groups repeat the same string, such as "uuid", "map" or
 * "location". Because matching is by value, constants with equal values name the same element
 * whichever group a caller takes them from.
 */
package com.meldavo.xml;

/**
 * Every field in these nested interfaces is implicitly public, static and final, so the explicit
 * modifiers change nothing; a class implementing this interface inherits the nested interfaces and
 * can name them without qualification.
 */
public interface ConAngelXmlTags {

	//common xml tags used to download data
	public interface LoginXmlTags{
		
		 public static final String REQUEST ="request" ;
		 public static final String USERNAME ="username" ;
		 public static final String PASSWORD ="password" ;
		 public static final String AUTH_TOKEN ="authtoken" ;
	}
	public interface NonCategorisedXmlTags{
		
		 public static final String ROOT_TAG_EMAILS ="emails" ;
		 public static final String EMAIL ="email" ;
		 /**
		  * Same value as EventsXmlTags.MAP; the parser opens a Map holder for every <map> element,
		  * whichever constant a caller uses.
		  */
		 public static final String MAP ="map" ;
		 public static final String PARTNER ="partner" ;
		 /**
		  * The parser checks this constant to open a Moderator holder, so a <moderator> element
		  * anywhere, including inside a session, gets one.
		  */
		 public static final String MODERATOR ="moderator" ;
		 /**
		  * The parser opens its Speaker holder on SessionXmlTags.SPEAKERS, the plural "speakers",
		  * not on this singular name.
		  */
		 public static final String SPEAKER ="speaker" ;
		 public static final String WEBSITE ="website" ;
		 
	}
	public interface EventsXmlTags{
		
		 public static final String ROOT_TAG_EVENTS ="events" ;
		 /**
		  * Opens an Event holder in the parser; MoreTab, SocialTabItems and Products also use
		  * "event", and since lookup is by name alone an <event> child of those opens an Event
		  * holder too.
		  */
		 public static final String EVENT ="event" ;
		 public static final String NAME ="name" ;
		 public static final String DESCRIPTION ="description" ;
		 public static final String START_TIME ="start_time" ;
		 public static final String END_TIME ="end_time" ;
		 /**
		  * Shared with the Session, Booth, Map and Location groups; every <location> element opens
		  * a Location holder in the parser.
		  */
		 public static final String LOCATION ="location" ;
		 public static final String UUID ="uuid" ;
		 public static final String SHOW_FEEDBACK_BOX ="show_feedback_box" ;
		 public static final String COMPANIES ="companies" ;
		 public static final String PEOPLE ="people" ;
		 /**
		  * Singular form; the parser opens a ContactDetail holder for this name only, not for the
		  * plural "contact_details" used by People and Company.
		  */
		 public static final String CONTACT_DETAIL ="contact_detail" ;
		 public static final String PARTNERS ="partners" ;
		 public static final String BOOTHS ="booths" ;
		 public static final String SESSIONS ="sessions" ;
		 public static final String IMAGE_SIZE ="image_size" ;
		 public static final String IMAGE ="image" ;
		 public static final String MAP ="map" ;
		 public static final String SHORT_NAME ="short_name" ;
		 public static final String VERSION ="version";
		 public static final String DOCUMENTS ="documents";
		 public static final String DOCUMENT_OVERVIEW ="document_overview";
		 public static final String DOCUMENTS_TIPS ="document_tips";
		 public static final String SESSION_TIPS ="session_tips";
		 public static final String BOOTH_TIPS ="booth_tips";
		 /**
		  * Root element of a full download; when it closes, the parser pops its Data holder
		  * without attaching it to a parent.
		  */
		 public static final String ROOT_TAG_DATA ="data";
		public static final String MAPS = "maps";
	}
	public interface MapXmlTags{
		   public static final String DOCUMENT  = "document";
		   public static final String LOCATION  = "location";
	}
	public interface ContactDetailXmlTags {
		public static final String ADDRESS = "address";
		public static final String CITY = "city";
		public static final String ZIP = "zip";
		public static final String COUNTRY = "country"; 
		public static final String WEBSITE = "website"; 
		public static final String WEBSITES = "websites";
		public static final String EMAILS = "emails";
		/**
		 * Equal to EmailXmlTags.EMAIL, so each <email> inside contact details opens an Email
		 * holder rather than being passed on as a plain text value.
		 */
		public static final String EMAIL = "email";
		public static final String PHONES = "phones";
		/**
		 * The parser checks this constant to open a Phone holder; PhoneXmlTags holds the names of
		 * that holder's child values.
		 */
		public static final String PHONE = "phone";
		public static final String UUID = "uuid";
	}
	public interface EmailXmlTags {
		public static final String ADDRESS = "address";
		public static final String TYPE = "type";
		public static final String EMAIL = "email";
	}
	public interface PartnersXmlTags {
		/**
		 * Spelled PARNER; its value equals NonCategorisedXmlTags.PARTNER, and it is the constant
		 * the parser checks to open a Partner holder.
		 */
		public static final String PARNER = "partner";
		/**
		 * Same value as EventsXmlTags.PARTNERS, which opens a Partners holder; a Partner nested
		 * directly in it is added to it when the Partner closes.
		 */
		public static final String PARTNERS = "partners";
		public static final String IMAGE = "image";
		public static final String IMAGE_SIZE = "image_size";
		public static final String IMAGE_SMALL = "image_small";
		public static final String IMAGE_SMALL_SIZE = "image_small_size";
	}
	public interface PartnerXmlTags {
		public static final String PERSON = "person";
		public static final String DESCRIPTION = "description";
	}
	public interface SessionXmlTags{
		
		 public static final String ROOT_TAG_SESSIONS ="sessions" ;
		 public static final String SESSION ="session" ;
		 public static final String TITLE ="title" ;
		 public static final String TYPE ="type" ;
		 public static final String DESCRIPTION ="description" ;
		 public static final String TRACK_UUID ="track_uuid" ;
		 public static final String START_TIME ="start_time" ;
		 public static final String END_TIME ="end_time" ;
		 public static final String LOCATION ="location" ;
		 public static final String UUID ="uuid" ;
		 public static final String SHOW_FEEDBACK_BOX ="show_feedback_box" ;
		 public static final String PARENT ="parent" ;
		 /**
		  * Camel case, like isModerator and itemOrder; a name compared with String.equals must
		  * match this casing exactly, so "day_string" would not match.
		  */
		 public static final String DAY_STRING ="dayString" ;
		 public static final String ROW_TOP ="row_top" ;
		 public static final String ROW_BOTTOM ="row_bottom" ;
		 public static final String DOCUMENTS ="documents";
		 public static final String TABLE_IMAGE ="table_image";
		 public static final String SPONSORED_BY ="sponsored_by";	
		 public static final String MODERATORS ="moderators";
		 public static final String MODERATOR ="moderator";
		 /**
		  * The parser opens a Speaker holder on this plural name, creating one Speaker for each
		  * <speakers> element.
		  */
		 public static final String SPEAKERS ="speakers";
		 public static final String SURVEY_LINK ="survey_link";
		 public static final String RECOMMENDED ="recommended";
		 public static final String MY_PLAN ="my_plan";
	}
	public interface BoothsXmlTags{
		 public static final String ROOT_TAG_BOOTHS ="booths";
		 /**
		  * Opens a Booth holder; ProductsXmlTags.BOOTH has the same value, so a <booth> inside a
		  * product opens one as well.
		  */
		 public static final String BOOTH ="booth";
		 public static final String TITLE ="title";
		 public static final String TYPE ="type" ;
		 public static final String DESCRIPTION ="description";
		 public static final String TRACK_UUID ="track_uuid";
		 public static final String START_TIME ="start_time";
		 public static final String END_TIME ="end_time";
		 public static final String LOCATION ="location";
		 public static final String UUID ="uuid";
		 public static final String BOOTH_NUMBER ="booth_number";
		 public static final String CONTACT_PERSON ="contact_person";
		 public static final String SHOW_FEEDBACK_BOX ="show_feedback_box";
		 public static final String DOCUMENTS ="documents";
		 public static final String IMAGE ="image";
		 public static final String CONTACT_DETAIL ="contact_detail";
		 public static final String TABLE_IMAGE ="table_image";
		 public static final String FIRST_LETTER ="first_letter";	
		 public static final String OWNERS ="owners";
		 public static final String IMAGE_SIZE ="image_size";
		 public static final String RECOMMENDED ="recommended";
		 public static final String MY_PLAN ="my_plan";
		
	}
	public interface DocumentXmlTags{
		
		 public static final String ROOT_TAG_DOCUMENTS ="documents" ;
		 /**
		  * Opens a Document holder; MapXmlTags.DOCUMENT is the same string and matches the same
		  * elements.
		  */
		 public static final String DOCUMENT ="document" ;
		 public static final String TITLE ="title" ;
		 public static final String DESCRIPTION ="description" ;
		 public static final String AUTHORS ="authors" ;
		 public static final String THUMBNAIL ="thumbnail" ;
		 public static final String UUID ="uuid" ;
		 public static final String RECOMMENDED ="recommended";
		 public static final String MY_PLAN ="my_plan";
		 public static final String FILE_TYPE = "filetype";
		 public static final String FILE_SIZE = "file_size";
		 public static final String FILE = "file";
	}
	public interface LocationXmlTags{
		 public static final String ROOT_TAG_LOCATIONS ="locations";
		 public static final String LOCATION ="location";
		 public static final String DISPLAY_AS_MAP ="display_as_map" ;
		 public static final String DETAIL_TITLE ="detail_title" ;
		 public static final String ROW_TOP ="row_top" ;
		 public static final String ROW_MIDDLE ="row_middle" ;
		 public static final String UUID ="uuid" ;
		 public static final String PARENT_UUID ="parent_uuid" ;
		 public static final String UPPER ="upper" ;
		 public static final String UPPER_SHORT ="upper_short" ;
		 public static final String LOWER ="lower" ;
		 public static final String LOWER_SHORT ="lower_short" ;
		 public static final String ANNOTATION_DATA ="annotation_data" ;
		 public static final String MAP_URL ="map_url";
		 public static final String MAP_THUMB_URL ="map_thumb_url";
		
	}
	public interface PeopleXmlTags{
		
		 public static final String ROOT_TAG_PEOPLE ="people" ;
		 public static final String PERSON ="person" ;
		 public static final String FIRST_NAME ="first_name" ;
		 public static final String LAST_NAME ="last_name" ;
		 public static final String FULL_NAME ="full_name" ;
		 public static final String POSITION ="position" ;
		 public static final String COMPANY ="company" ;
		 public static final String CONTACT_DETAILS ="contact_details" ;
		 public static final String DESCRIPTION ="description" ;
		 public static final String UUID ="uuid" ;
		 public static final String SHOW_FEEDBACK_BOX ="show_feedback_box" ;
		 public static final String IMAGE ="image" ;
		 public static final String DOCUMENTS ="documents" ;
		 public static final String IMAGE_SIZE ="image_size" ;
		 public static final String TITLE ="title" ;
		 public static final String SURVEY_LINK ="survey_link" ;
		 public static final String IS_MODERATOR ="isModerator" ;
	}
	public interface CompanyXmlTags{
		
		 public static final String ROOT_TAG_COMPANIES ="companies" ;
		 /**
		  * The only tag the parser compares with equalsIgnoreCase, so "Company" also opens a
		  * Company holder, as does the equal-valued PeopleXmlTags.COMPANY under a person.
		  */
		 public static final String COMPANY ="company" ;
		 public static final String FULL_NAME ="full_name" ;
		 public static final String DESCRIPTION ="description" ;
		 public static final String CONTACT_DETAILS ="contact_details" ;
		 public static final String UUID ="uuid" ;
		 public static final String SHOW_FEEDBACK_BOX ="show_feedback_box" ;
		 public static final String IMAGE ="image" ;
		 public static final String DOCUMENTS ="documents" ;
		 public static final String IMAGE_SIZE ="image_size" ;
	}
	public interface PhoneXmlTags{
		public static final String TYPE = "type";
		public static final String NUMBER = "number";
	}
	public interface ChangeObjectXmlTags {
		
		public static final String TYPE = "type";
		/**
		 * Root of an update. Like "data", the parser builds a Data holder for it and attaches that
		 * holder to no parent when it closes.
		 */
		public static final String CHANGESET = "changeset";
		/**
		 * Each <change> opens a ChangeObject holder, which is added to the enclosing holder when
		 * it closes.
		 */
		public static final String CHANGE = "change";
		public static final String VERSION = "version";
		
	}
	public interface MoreTabXmlTags{
		/**
		 * No holder is mapped to this container, so it never becomes the current holder. Each
		 * MoreTab holder inside it is added to the holder that encloses the container.
		 */
		public static final String MORE_TAB = "more_tab" ;
		public static final String MORE_TAB_ITEM = "more_tab_item" ;
		public static final String TITLE = "title" ;
		public static final String ICON = "icon" ;
		public static final String VALUE = "value" ;
		public static final String DESCRIPTION = "description" ;
		public static final String TYPE = "type" ;
		public static final String PHONE = "phone";
		public static final String EMAIL = "email" ;
		public static final String WEBSITE = "website" ;
		public static final String UUID = "uuid" ;
		/**
		 * Value "order", while ITEM_ORDER and SocialTabItems.ORDER are both "itemOrder"; the two
		 * spellings are not interchangeable.
		 */
		public static final String ORDER = "order" ;
		public static final String EVENT = "event" ;
		public static final String ITEM_ORDER = "itemOrder" ;
		public static final String ICON_URL_RETINA= "icon_url_retina";

	}
	public interface SocialTabItems{
		public static final String ROOT_SOCIAL_TAB_ITEMS = "social_tab_items" ;
		public static final String SOCIAL_TAB_ITEM = "social_tab_item" ;
		public static final String TITLE = "title" ;
		public static final String IMAGE = "image" ;
		public static final String LINK = "link" ;
		public static final String UUID = "uuid" ;
		public static final String ORDER = "itemOrder" ;
		public static final String EVENT = "event" ;
	}
	public interface ProductsXmlTags{
		public static final String RECOMMENDED = "recommended";
		public static final String PRODUCT = "product" ;
		public static final String TITLE_IMAGE = "title_image";
		public static final String THUMB_IMAGE = "thumb_image";
		public static final String DETAIL_IMAGE = "detail_image";
		public static final String TITLE = "title";
		public static final String DESCRIPTION = "description";
		public static final String IS_NEW = "is_new";
		public static final String BOOTH = "booth";
		public static final String UUID = "uuid" ;
		public static final String IMAGE_SIZE = "image_size" ;
		public static final String EVENT = "event" ;
		public static final String SHOW_FEEDBACK_BOX = "show_feedback_box" ;
	}

}
