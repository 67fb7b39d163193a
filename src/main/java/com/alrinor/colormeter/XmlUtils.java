/*
 * Saves a map of string keys to boolean, int, long, float, double or String values as an XML
 * document, and reads such a document back into a HashMap. Writing picks each element's tag from
 * the value's runtime type, and reading maps the tag back to the matching valueOf parse, so a
 * round trip keeps the Java types. Any other value type on write, or an unknown tag or missing
 * name on read, raises XmlPullParserException.
 */
package com.alrinor.colormeter;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/*
 * Configuration files: a <map> of typed entries, e.g. <int name="key" value="3" />,
 * <string name="key">text</string>, so that each value reads back with its Java type.
 */
public class XmlUtils {

	static void writeMapXml(Map<String, ?> map, OutputStream out) throws XmlPullParserException, IOException {
		XmlSerializer ser = Xml.newSerializer();
		ser.setOutput(out, "utf-8");
		ser.startDocument(null, true);
		ser.startTag(null, "map");
		for (Map.Entry<String, ?> e : map.entrySet()) {
			Object val = e.getValue();
			String tag;
			if (val instanceof Boolean)
				tag = "boolean";
			else if (val instanceof Integer)
				tag = "int";
			else if (val instanceof Long)
				tag = "long";
			else if (val instanceof Float)
				tag = "float";
			else if (val instanceof Double)
				tag = "double";
			else if (val instanceof String)
				tag = "string";
			else
				throw new XmlPullParserException("can't write value of " + e.getKey());
			ser.startTag(null, tag);
			ser.attribute(null, "name", e.getKey());
			// Strings go into element text and are read back with nextText; other values are
			// written with toString into the value attribute, so Integer 3 becomes value="3".
			if (val instanceof String)
				ser.text((String)val);
			else
				ser.attribute(null, "value", val.toString());
			ser.endTag(null, tag);
		}
		ser.endTag(null, "map");
		ser.endDocument();
		ser.flush();
	}

	static HashMap<String, ?> readMapXml(InputStream in) throws XmlPullParserException, IOException {
		XmlPullParser par = Xml.newPullParser();
		par.setInput(in, null);
		HashMap<String, Object> map = new HashMap<String, Object>();
		if (par.nextTag() != XmlPullParser.START_TAG || !par.getName().equals("map"))
			throw new XmlPullParserException("no <map> at start", par, null);
		// The loop stops at the first event that is not a start tag, which is the closing map tag;
		// nextText or the nextTag call below leaves the parser on each entry's end tag.
		while (par.nextTag() == XmlPullParser.START_TAG) {
			String tag = par.getName();
			String name = par.getAttributeValue(null, "name");
			String value = par.getAttributeValue(null, "value");
			if (name == null)
				throw new XmlPullParserException("<" + tag + "> without a name", par, null);
			try {
				if (tag.equals("string"))
					map.put(name, par.nextText());
				else {
					// Boolean.valueOf never fails: any value other than "true", ignoring case,
					// gives false.
					if (tag.equals("boolean"))
						map.put(name, Boolean.valueOf(value));
					else if (tag.equals("int"))
						map.put(name, Integer.valueOf(value));
					else if (tag.equals("long"))
						map.put(name, Long.valueOf(value));
					else if (tag.equals("float"))
						map.put(name, Float.valueOf(value));
					else if (tag.equals("double"))
						map.put(name, Double.valueOf(value));
					else
						throw new XmlPullParserException("unknown type <" + tag + ">", par, null);
					par.nextTag();
				}
			} catch (NumberFormatException e) {
				// A malformed number becomes a parse error naming the entry, with the original
				// exception as its cause.
				throw new XmlPullParserException("bad value of " + name, par, e);
			}
		}
		return map;
	}
}
