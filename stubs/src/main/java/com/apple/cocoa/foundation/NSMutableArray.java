// Stand-in for Apple's Cocoa-Java class com.apple.cocoa.foundation.NSMutableArray, with only the
// members that jdbclib calls.
package com.apple.cocoa.foundation;

public class NSMutableArray extends NSArray {
	public NSMutableArray() {
	}

	public NSMutableArray(NSArray array) {
		super(array);
	}

	public void addObject(Object o) {
		// This stub adds null, where Cocoa throws.
		list.add(o);
	}

	public void addObjectsFromArray(NSArray array) {
		list.addAll(array.list);
	}
}
