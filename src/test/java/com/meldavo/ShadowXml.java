/*
 * Replaces both Xml.parse overloads under Robolectric with a namespace-aware SAX parser from the
 * JDK, which feeds the given ContentHandler. The String overload wraps its text in a StringReader
 * and delegates to the Reader overload. Each failure reaches callers as a SAXException.
 */
package com.meldavo;

import android.util.Xml;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/** Robolectric lacks the native Expat parser behind Xml.parse; the JDK's SAX parser stands in. */
@Implements(Xml.class)
public class ShadowXml {

	@Implementation
	protected static void parse(Reader in, ContentHandler handler) throws IOException, SAXException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace awareness is set so that the handler receives URIs and local names through
			// startElement.
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(handler);
			reader.parse(new InputSource(in));
		} catch (javax.xml.parsers.ParserConfigurationException e) {
			// A parser configuration error is wrapped so that callers only deal with the
			// exceptions that Xml.parse declares.
			throw new SAXException(e);
		}
	}

	@Implementation
	protected static void parse(String xml, ContentHandler handler) throws SAXException {
		try {
			parse(new StringReader(xml), handler);
		} catch (IOException e) {
			// A StringReader does no real I/O, but the IOException from the Reader overload still
			// has to be wrapped to fit this signature.
			throw new SAXException(e);
		}
	}
}
