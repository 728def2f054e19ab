// Stand-in for Apple's Cocoa-Java class com.apple.cocoa.foundation.NSArray: an ordered list kept in
// a java.util list, with only the members that jdbclib calls.
package com.apple.cocoa.foundation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class NSArray {
	final List list = new ArrayList();

	public NSArray() {
	}

	/** Cocoa arrays hold no null, so null slots of the Java array are left out. */
	public NSArray(Object[] objects) {
		for (Object o : objects) {
			if (o != null) list.add(o);
		}
	}

	public NSArray(NSArray array) {
		list.addAll(array.list);
	}

	public int count() {
		return list.size();
	}

	public Object objectAtIndex(int index) {
		return list.get(index);
	}

	public Enumeration objectEnumerator() {
		return Collections.enumeration(new ArrayList(list));
	}

	public boolean containsObject(Object o) {
		return list.contains(o);
	}

	/** Copies the elements into the front of objects; the rest of objects is left as it is. */
	public void getObjects(Object[] objects) {
		for (int i = 0; i < list.size() && i < objects.length; i++) {
			objects[i] = list.get(i);
		}
	}

	/**
	 * This gives the Java list text, unlike Cocoa's parenthesised description.
	 */
	public String toString() {
		return list.toString();
	}
}
