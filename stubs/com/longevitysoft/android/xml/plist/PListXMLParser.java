// Stand-in for the longevitysoft plist library (com.longevitysoft.android.xml.plist.PListXMLParser): SAX-parses an XML plist.
package com.longevitysoft.android.xml.plist;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class PListXMLParser {

	private PListXMLHandler handler;
	private SAXParser parser;

	public void setHandler(PListXMLHandler handler) {
		this.handler = handler;
	}

	public void initParser() throws ParserConfigurationException, SAXException {
		parser = SAXParserFactory.newInstance().newSAXParser();
	}

	public void parse(InputStream in) throws SAXException, IOException {
		parser.parse(in, handler);
	}
}
