package com.meldavo.xml;

import android.content.Context;
import android.os.Handler;

import com.meldavo.ConfGeniusApplication;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the login reply: stores the token of its authtoken element as the application's auth key
 * and then sends message 201 to the given handler.
 */
public class LoginContentHandler extends DefaultHandler implements ConAngelXmlTags.LoginXmlTags {

	public static final int AUTHENTICATED = 201;

	private Context context;
	private Handler handler;
	private StringBuilder sb = new StringBuilder();

	public LoginContentHandler(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {
		// Text is gathered per element, so only the token's own characters remain at its end tag.
		sb.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may deliver one text in several chunks, so each chunk is appended.
		sb.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		// Matches on the local name, which a SAX parser fills only when namespace-aware.
		if (localName.equals(AUTH_TOKEN)) {
			((ConfGeniusApplication) context.getApplicationContext()).setAuthKey(sb.toString().trim());
			// Sent only after the key is stored, so the receiver can read it straight away.
			handler.sendEmptyMessage(AUTHENTICATED);
		}
	}
}
