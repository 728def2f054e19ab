// Stand-in for Apple's Cocoa-Java class com.apple.cocoa.foundation.NSDictionary: a map kept in a
// java.util map in the order the keys were added, with only the members that jdbclib calls.
package com.apple.cocoa.foundation;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public class NSDictionary {
	final Map map = new LinkedHashMap();

	public NSDictionary() {
	}

	/** Values come first, as in Cocoa; values[i] is stored under keys[i]. */
	public NSDictionary(Object[] values, Object[] keys) {
		for (int i = 0; i < keys.length; i++) {
			map.put(keys[i], values[i]);
		}
	}

	public Object objectForKey(Object key) {
		return map.get(key);
	}

	public NSArray allKeys() {
		return new NSArray(map.keySet().toArray());
	}

	public Enumeration keyEnumerator() {
		return Collections.enumeration(map.keySet());
	}

	/**
	 * This gives the Java map text, unlike Cocoa's description.
	 */
	public String toString() {
		return map.toString();
	}
}
