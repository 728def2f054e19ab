// Stand-in for Apple's Cocoa-Java class com.apple.cocoa.foundation.NSNotificationCenter. Nothing
// registers observers here, so a posted notification reaches no one.
package com.apple.cocoa.foundation;

public class NSNotificationCenter {
	private static final NSNotificationCenter center = new NSNotificationCenter();

	public static NSNotificationCenter defaultCenter() {
		return center;
	}

	public void postNotification(String name, Object object) {
	}
}
