// Stand-in for Apple's Cocoa-Java class com.apple.cocoa.foundation.NSMutableDictionary, with only
// the members that jdbclib calls.
package com.apple.cocoa.foundation;

public class NSMutableDictionary extends NSDictionary {
	public NSMutableDictionary() {
	}

	public NSMutableDictionary(NSDictionary dictionary) {
		map.putAll(dictionary.map);
	}

	public void setObjectForKey(Object value, Object key) {
		// This stub stores null, where Cocoa throws.
		map.put(key, value);
	}

	public void removeObjectForKey(Object key) {
		map.remove(key);
	}
}
