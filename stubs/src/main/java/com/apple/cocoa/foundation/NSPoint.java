// Stand-in for Apple's Cocoa-Java class com.apple.cocoa.foundation.NSPoint.
package com.apple.cocoa.foundation;

public class NSPoint {
	public final float x;
	public final float y;

	public NSPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
