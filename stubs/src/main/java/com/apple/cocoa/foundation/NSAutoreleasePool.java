// Stand-in for Apple's Cocoa-Java class com.apple.cocoa.foundation.NSAutoreleasePool. Nothing in
// Java needs releasing, so push and pop do nothing.
package com.apple.cocoa.foundation;

public class NSAutoreleasePool {
	public static int push() {
		return 0;
	}

	public static void pop(int pool) {
	}
}
