// Stand-in for Apple's Cocoa-Java class com.apple.cocoa.foundation.NSUserDefaults: one store shared
// by the whole process and kept in memory while it runs, with only the members that jdbclib calls.
// A missing key gives null, false or 0.
package com.apple.cocoa.foundation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NSUserDefaults {
	private static final NSUserDefaults standard = new NSUserDefaults();
	private final Map values = new ConcurrentHashMap();

	public static NSUserDefaults standardUserDefaults() {
		return standard;
	}

	public Object objectForKey(String key) {
		return values.get(key);
	}

	/** Setting null removes the key. */
	public void setObjectForKey(Object value, String key) {
		if (value == null) values.remove(key);
		else values.put(key, value);
	}

	public String stringForKey(String key) {
		Object value = values.get(key);
		return value instanceof String ? (String)value : null;
	}

	/** Takes a Boolean, or a number other than 0. */
	public boolean booleanForKey(String key) {
		Object value = values.get(key);
		if (value instanceof Number) return ((Number)value).intValue() != 0;
		// A String such as "YES" gives false here, while Cocoa reads it as true.
		return Boolean.TRUE.equals(value);
	}

	public int integerForKey(String key) {
		Object value = values.get(key);
		return value instanceof Number ? ((Number)value).intValue() : 0;
	}

	/** An immutable copy, as Cocoa hands back; a caller that edits it makes a mutable copy. */
	public NSArray arrayForKey(String key) {
		Object value = values.get(key);
		return value instanceof NSArray ? new NSArray((NSArray)value) : null;
	}

	public NSDictionary dictionaryForKey(String key) {
		Object value = values.get(key);
		return value instanceof NSDictionary ? (NSDictionary)value : null;
	}
}
