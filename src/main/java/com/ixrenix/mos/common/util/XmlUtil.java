/*
 * Serialises and parses attribute maps with one shared XStream instance. Its allow list, set once
 * in the static block, admits HashMap, String and Number subtypes, which restricts what fromXML
 * will build.
 */
package com.ixrenix.mos.common.util;

import com.thoughtworks.xstream.XStream;

import java.util.HashMap;
import java.util.Map;

/**
 * Attribute maps as XStream XML: &lt;map&gt;&lt;entry&gt;&lt;string&gt;k&lt;/string&gt;&lt;string&gt;v&lt;/string&gt;&lt;/entry&gt;&lt;/map&gt;.
 */
public class XmlUtil {

	private static final XStream XSTREAM = new XStream();

	static {
		XSTREAM.allowTypes(new Class[] { HashMap.class, String.class });
		XSTREAM.allowTypeHierarchy(Number.class);
	}

	public static String toXML(Map<String, ?> map) {
		return XSTREAM.toXML(map);
	}

	public static Object fromXML(String xml) {
		return XSTREAM.fromXML(xml);
	}
}
