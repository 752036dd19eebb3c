/*
 * Stand-in for the weather feed library (a SAX handler and its data classes), which cannot be had
 * here. This handler parses the weather server's XML: the current conditions are the elements
 * inside <current_conditions>, each value in the element's "data" attribute, for example
 * <current_conditions><condition data="Sunny"/><icon data="/images/sunny.gif"/></current_conditions>.
 * Forecast elements outside <current_conditions> are skipped.
 */
package org.a.a.a.a;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class a extends DefaultHandler {
	private final c weather = new c();
	private b current;

	/**
	 * The weather set parsed so far. Its current condition is null when the reply held none, as
	 * for a place the server does not know.
	 */
	public final c a() {
		return weather;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Without namespace support the parser leaves localName empty and gives the name in qName.
		String name = localName.length() > 0 ? localName : qName;

		if (name.equals("current_conditions")) {
			current = new b();
			weather.current = current;
		} else if (current != null) {
			current.set(name, attributes.getValue("data"));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if ((localName.length() > 0 ? localName : qName).equals("current_conditions")) {
			current = null;
		}
	}
}
