// Stand-in for Apple's Cocoa-Java class com.apple.cocoa.application.NSEvent: an application-defined
// event holding the values it was made with.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSPoint;

public class NSEvent {
	public static final int ApplicationDefined = 15;

	/**
	 * Values sit in public fields here, while Cocoa's NSEvent gives them through methods such as
	 * type() and data1().
	 */
	public final int type;
	public final NSPoint location;
	public final int modifierFlags;
	public final double timestamp;
	public final int windowNumber;
	public final Object context;
	public final short subtype;
	public final int data1;
	public final int data2;

	private NSEvent(int type, NSPoint location, int modifierFlags, double timestamp, int windowNumber,
			Object context, short subtype, int data1, int data2) {
		this.type = type;
		this.location = location;
		this.modifierFlags = modifierFlags;
		this.timestamp = timestamp;
		this.windowNumber = windowNumber;
		this.context = context;
		this.subtype = subtype;
		this.data1 = data1;
		this.data2 = data2;
	}

	public static NSEvent otherEvent(int type, NSPoint location, int modifierFlags, double timestamp,
			int windowNumber, Object context, short subtype, int data1, int data2) {
		return new NSEvent(type, location, modifierFlags, timestamp, windowNumber, context, subtype, data1, data2);
	}
}
