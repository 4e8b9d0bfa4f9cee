/*
 * Builds a flat map from element name to trimmed text while a SAX parser walks the document;
 * getElement is meant to be read after parsing ends.
 */
package com.telririo.talkcal.utils;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * SAX handler that maps each element's name to its text, e.g. the code and msg of the SMS reply.
 */
public class ParsingXMLElements extends DefaultHandler {

	private Map<String, String> element = new HashMap<String, String>();
	private StringBuilder text = new StringBuilder();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// Text is cleared at every start and end tag, so a parent keeps only text after its last
		// child: an element r holding code 0 and msg ok yields code→"0", msg→"ok", r→"". A
		// repeated name keeps its last value, and localName is used when qName is empty.
		element.put(qName.length() > 0 ? qName : localName, text.toString().trim());
		text.setLength(0);
	}

	public Map<String, String> getElement() {
		return element;
	}
}
