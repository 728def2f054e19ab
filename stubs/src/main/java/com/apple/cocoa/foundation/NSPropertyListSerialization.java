// Stand-in for Apple's Cocoa-Java class com.apple.cocoa.foundation.NSPropertyListSerialization,
// with only the member that jdbclib calls. The parsing is done by dd-plist.
package com.apple.cocoa.foundation;

import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.nio.charset.StandardCharsets;

public class NSPropertyListSerialization {
	/** Returns the property list as NSDictionary, NSArray and String objects, or null when it does not parse. */
	public static Object propertyListFromString(String plist) {
		try {
			return convert(PropertyListParser.parse(plist.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			return null;
		}
	}

	private static Object convert(NSObject o) {
		if (o instanceof com.dd.plist.NSDictionary) {
			NSMutableDictionary dictionary = new NSMutableDictionary();
			for (java.util.Map.Entry<String, NSObject> e : ((com.dd.plist.NSDictionary)o).entrySet()) {
				dictionary.setObjectForKey(convert(e.getValue()), e.getKey());
			}
			return dictionary;
		}
		if (o instanceof com.dd.plist.NSArray) {
			NSMutableArray array = new NSMutableArray();
			for (NSObject element : ((com.dd.plist.NSArray)o).getArray()) {
				array.addObject(convert(element));
			}
			return array;
		}
		// A data element becomes a byte[] here, while Cocoa gives NSData.
		return o.toJavaObject();
	}
}
