/*
 * Turns an Android string-resource XML stream into a name-to-text map. parse runs a SAX pass with
 * Handler, which collects the trimmed text of each <string name=...> element, and hands the raw
 * map to the constructor. The constructor replaces each value that starts with @string/ by the
 * text it points to, following chains of links, and unescapes Java-style escapes in every value.
 * getMap exposes the result.
 */
package com.fendavel.irisco.smarthome.v2.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 *  Parses Android XML resources file and returns map of strings.<br>
 *  Map constructor resolves android links like '@string/name' and replaces Unicode entities like '\u2192'.<br>
 *  Use {@link StringResources#getMap()} to get HashMap<String, String>.
 */
public class StringResources {

	private static final String LINK_HEADER = "@string/";
	private static final int LINK_HEADE_LEN = LINK_HEADER.length();

	/**
	 * A new SAX parser is made on each call. Handler's map is read only after parse returns, so it
	 * holds every collected string by then. Parse errors propagate as SAXException.
	 */
	public static StringResources parse(InputStream is) throws IOException, ParserConfigurationException, SAXException {
		SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
		Handler h = new Handler();
		sp.parse(is, h);
		return new StringResources(h.map);
	}

	/**
	 * Opens the raw resource, and try-with-resources closes it even when parsing throws.
	 */
	public static StringResources parse(Context ctx, int resourceId) throws IOException, ParserConfigurationException, SAXException {
		try (InputStream is = ctx.getResources().openRawResource(resourceId)) {
			return parse(is);
		}
	}

	private final Map<String, String> map;

	StringResources(final Map<String, String> map) {
		this.map = new HashMap<>(map);

		// put only replaces values of keys already in the map. That is not a structural change, so
		// the iteration over entrySet is not disturbed.
		for (Map.Entry<String, String> entry : this.map.entrySet()) {
			if (entry.getValue().startsWith(LINK_HEADER)) {
				String refVal = map.get(entry.getValue().substring(LINK_HEADE_LEN));
				// A link to a link is followed; the step limit ends a link loop.
				for (int i = 0; refVal != null && refVal.startsWith(LINK_HEADER) && i < map.size(); i++) {
					refVal = map.get(refVal.substring(LINK_HEADE_LEN));
				}
				// If the step limit is reached while refVal is still a link, that link text itself
				// is unescaped and stored.
				if (refVal == null) {
					this.map.put(entry.getKey(), "");
				} else {
					this.map.put(entry.getKey(), UnicodeUtils.unescape(refVal));
				}
			} else {
				this.map.put(entry.getKey(), UnicodeUtils.unescape(entry.getValue()));
			}
		}
	}

	/**
	 * Returns the internal map itself, so changes made by a caller alter this object.
	 */
	public Map<String, String> getMap() {
		return map;
	}

	private static class Handler extends DefaultHandler {
		private String			key;
		private StringBuilder	data;
		private Map<String, String> map;
		
		@Override
		public void startDocument() {
			map		= new HashMap<>();
			data	= new StringBuilder();
		}
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			// Only <string> elements set a key. Any other start tag clears it, including one
			// nested inside a <string>, so that string's text is not stored.
			key = "string".equals(qName) ? attributes.getValue("name") : null;
		}
		
		@Override
		public void characters(char[] ch, int start, int length) {
			// SAX may deliver one text node in several chunks, so text is accumulated until the
			// end tag.
			data.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if (key != null) {
				// Line breaks are deleted rather than turned into spaces; for example "ab\ncd"
				// becomes "abcd". trim then drops whitespace left over from between tags.
				map.put(key, data.toString().replace("\n", "").replace("\r", "").trim());
			}
			key = null;
			// Clearing key and the buffer at every end tag keeps the text of one element out of
			// the next stored value.
			data.setLength(0);
		}
	}
}
