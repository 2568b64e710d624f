/*
 * Turns a SAX event stream into a tree of CommonHolder objects, then refreshes the stored events.
 * Each known tag gets a fresh holder that becomes current, and text is gathered until the tag
 * closes. On close, the trimmed text goes to the current holder under the tag's name, or a
 * finished holder is popped and added to the holder beneath it. Unknown tags never change the
 * current holder, so their text lands on the nearest enclosing holder. The same bulkInsert call is
 * made at the start and at the end of the document, and the end also sets a "success" preference.
 */
package com.meldavo.xml;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.meldavo.ConfgeniousPreferences;
import com.meldavo.database.Booth;
import com.meldavo.database.ChangeObject;
import com.meldavo.database.CommonHolder;
import com.meldavo.database.Company;
import com.meldavo.database.ContactDetail;
import com.meldavo.database.Data;
import com.meldavo.database.Document;
import com.meldavo.database.Email;
import com.meldavo.database.Event;
import com.meldavo.database.Location;
import com.meldavo.database.Map;
import com.meldavo.database.Moderator;
import com.meldavo.database.MoreTab;
import com.meldavo.database.Partner;
import com.meldavo.database.Partners;
import com.meldavo.database.Person;
import com.meldavo.database.Phone;
import com.meldavo.database.Product;
import com.meldavo.database.Session;
import com.meldavo.database.SocialNetwork;
import com.meldavo.database.Speaker;
import com.meldavo.database.Track;
import com.meldavo.xml.ConAngelXmlTags.BoothsXmlTags;
import com.meldavo.xml.ConAngelXmlTags.ChangeObjectXmlTags;
import com.meldavo.xml.ConAngelXmlTags.CompanyXmlTags;
import com.meldavo.xml.ConAngelXmlTags.ContactDetailXmlTags;
import com.meldavo.xml.ConAngelXmlTags.DocumentXmlTags;
import com.meldavo.xml.ConAngelXmlTags.EmailXmlTags;
import com.meldavo.xml.ConAngelXmlTags.EventsXmlTags;
import com.meldavo.xml.ConAngelXmlTags.LocationXmlTags;
import com.meldavo.xml.ConAngelXmlTags.MoreTabXmlTags;
import com.meldavo.xml.ConAngelXmlTags.NonCategorisedXmlTags;
import com.meldavo.xml.ConAngelXmlTags.PartnersXmlTags;
import com.meldavo.xml.ConAngelXmlTags.PeopleXmlTags;
import com.meldavo.xml.ConAngelXmlTags.ProductsXmlTags;
import com.meldavo.xml.ConAngelXmlTags.SessionXmlTags;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * SAX handler that builds a tree of CommonHolder objects. holderStack is a stack of open
 * holders; ignoredTags is a stack of open tags that have no holder.
 */
public class EventsDataXmlParser implements ContentHandler{
	
	/**
	 * presentHolder receives text values and closed child holders; tempHolder briefly keeps a
	 * holder just popped so it can be passed to its parent.
	 */
	private Context context;private CommonHolder tempHolder, presentHolder, rootObj ;
	/**
	 * Text can arrive over several characters calls. It is reset only after non-blank text is
	 * used, so whitespace carries over: after "<event>\n  <name>Expo" it holds "\n  Expo", which
	 * is passed trimmed as "Expo" and raw as the last argument.
	 */
	private StringBuffer sb = new StringBuffer();
	private Vector<CommonHolder> holderStack = new Vector<CommonHolder>();
	private Vector<String> ignoredTags = new Vector<String>();
			
	public EventsDataXmlParser(Context context){
		this.context = context;
	}
	
	public EventsDataXmlParser(Context context, CommonHolder rootObj) {
		this(context);
		this.rootObj = rootObj;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		sb.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		///StringValue could have only two parts
		//1. Value of the tag
		//2. Linebreak and other whitespaces in the tag
		if(sb.length()>0 && sb.toString().trim().length()>0){
			// presentHolder is the innermost open holder, so a value tag such as <name> directly
			// under an event becomes an addValue("name", ...) on that Event.
			presentHolder.addValue(localName, sb.toString().trim(), context, sb.toString());
			// Cleared so the consumed text does not reach the parent's addValue or the next tag's
			// value.
			sb = new StringBuffer();
			// A value-only tag such as <title> was pushed onto ignoredTags in startElement; popping
			// it here keeps both stacks balanced.
			if(ignoredTags.size()>0 && ignoredTags.lastElement().equals(localName)){
				ignoredTags.removeElementAt(ignoredTags.size()-1);
			}else{
				// A holder closed right after non-blank text; that text was just given to the
				// holder under its own tag name, and the holder is now popped.
				tempHolder = presentHolder;
				holderStack.removeElementAt(holderStack.size()-1);
				// Closing "data" or "changeset" attaches nothing; for the outermost root the stack
				// is empty after the pop, and lastElement would throw NoSuchElementException.
				if(!localName.equals(EventsXmlTags.ROOT_TAG_DATA) && !localName.equals(ChangeObjectXmlTags.CHANGESET)){
					presentHolder = holderStack.lastElement();
					presentHolder.addValue(localName, tempHolder, context, sb.toString());
				}
			}
		}else{
			// No usable text: closing a tag without a holder just pops it, and sb keeps its
			// whitespace for the next value.
			if(ignoredTags.size()>0 && ignoredTags.lastElement().equals(localName)){
				if(ignoredTags.size()>0 && ignoredTags.lastElement().equals(localName)){
					ignoredTags.removeElementAt(ignoredTags.size()-1);
				}else{
					holderStack.removeElementAt(holderStack.size()-1);
				}
			}else{
				// A holder closed with no direct text; for example, </session> under an Event pops
				// the Session and calls addValue("session", session, ...) on the Event.
				tempHolder = presentHolder;
				holderStack.removeElementAt(holderStack.size()-1);
				if(!localName.equals(EventsXmlTags.ROOT_TAG_DATA) && !localName.equals(ChangeObjectXmlTags.CHANGESET)){
					presentHolder = holderStack.lastElement();
					presentHolder.addValue(localName, tempHolder, context, sb.toString());
				}
			}			
		}
	}

	public void endDocument() throws SAXException {
		System.out.println("ending transaction");
		//Refresh documents, recommendations and moderators of every stored event
		Cursor c = null;
		try {
			c = context.getContentResolver().query(Event.EventsMetaData.CONTENT_URI , null, null, null, null);
			Event anEvent;
			while (c.moveToNext()) {
				anEvent = new Event();
				// Each row becomes a fresh Event filled from the cursor before its documents,
				// recommendations and moderators are rebuilt.
				anEvent.setValues(c, context);
				anEvent.updateDocuments(context);
				anEvent.setRecommendations(context);
				anEvent.setModerators(context);
				

			}
		} catch (Exception e) {
			// Any failure, including a null cursor from the query, is only printed; the loop
			// stops, but the bulkInsert and the success flag below still run.
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
		// Same call as in startDocument, so the parse is bracketed by the pair.
		context.getContentResolver().bulkInsert(Event.EventsMetaData.CONTENT_URI, null);
		SharedPreferences preferences = ConfgeniousPreferences.getSharedPreferences(context);
		SharedPreferences.Editor edit = preferences.edit();
		// commit writes synchronously, so the flag is stored before endDocument returns.
		edit.putBoolean("success", true);
		edit.commit();
	}

	public void endPrefixMapping(String arg0) throws SAXException {
		
	}

	public void ignorableWhitespace(char[] arg0, int arg1, int arg2)
			throws SAXException {
		
	}

	public void processingInstruction(String arg0, String arg1)
			throws SAXException {
		
	}

	public void setDocumentLocator(Locator arg0) {
		
	}

	public void skippedEntity(String arg0) throws SAXException {
		
	}

	public void startDocument() throws SAXException {
		System.out.println("begining transaction");
		context.getContentResolver().bulkInsert(Event.EventsMetaData.CONTENT_URI, null);
	
	}

	public void startPrefixMapping(String arg0, String arg1)
			throws SAXException {
		
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes atts) throws SAXException {
		// Only the local name decides; attributes are not read. Without namespace processing, SAX
		// may pass an empty localName, which matches nothing and is recorded as an ignored tag.
		CommonHolder holder = getObjectByTag(localName);
		
		if(holder != null){
			holderStack.addElement(holder);
			presentHolder = holder;
		}else{
			ignoredTags.addElement(localName);
		}
	}
	
	/**
	 * Tests the names in order and returns the first match as a new holder, or null for no holder.
	 * "changeset" also yields a Data, and "track" is compared as a literal.
	 */
	private CommonHolder getObjectByTag(String localName) {
		if(localName.equals(EventsXmlTags.ROOT_TAG_DATA)){
			return new Data();
		}else if (localName.equals(EventsXmlTags.EVENT)) {
			return new Event();
		}else if (localName.equals(MoreTabXmlTags.MORE_TAB_ITEM)) {
			return new MoreTab();
		}else if (localName.equals(EventsXmlTags.CONTACT_DETAIL)) {
			return new ContactDetail();
		}else if (localName.equals(EventsXmlTags.PARTNERS)) {
			return new Partners();
		}else if (localName.equals(PartnersXmlTags.PARNER)) {
			return new Partner();
		}else if (localName.equals(EventsXmlTags.MAP)) {
			return new Map();
		}else if (localName.equals(BoothsXmlTags.BOOTH)) {
			return new Booth();
		}else if (localName.equals(NonCategorisedXmlTags.MODERATOR)) {
			return new Moderator();
		}else if (localName.equals(SessionXmlTags.SPEAKERS)) {
			return new Speaker();
		}else if (localName.equals(DocumentXmlTags.DOCUMENT)) {
			return new Document();
		}else if (localName.equals(SessionXmlTags.SESSION)) {
			return new Session();
		}else if (localName.equals(LocationXmlTags.LOCATION)) {
			return new Location();
		}else if (localName.equals(PeopleXmlTags.PERSON)) {
			return new Person();
		}else if (localName.equalsIgnoreCase(CompanyXmlTags.COMPANY)) {
			return new Company();
		}else if (localName.equals(EmailXmlTags.EMAIL)) {
			return new Email();
		}else if (localName.equals(ContactDetailXmlTags.PHONE)) {
			return new Phone();
		}else if (localName.equals(ChangeObjectXmlTags.CHANGE)) {
			return new ChangeObject();
		}else if (localName.equals(ChangeObjectXmlTags.CHANGESET)) {
			return new Data();
		}else if (localName.equals(ProductsXmlTags.PRODUCT)) {
			return new Product();
		}else if (localName.equals("track")) {
			return new Track();
		}else if (localName.equals(ConAngelXmlTags.SocialTabItems.SOCIAL_TAB_ITEM)) {
			return new SocialNetwork();
		}else{
			return null;
		}
		

	}
}
