// Stand-in for Apple's Cocoa-Java class com.apple.cocoa.application.NSApplication: the shared
// application is only its event queue, which the calling program may read.
package com.apple.cocoa.application;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class NSApplication {
	private static final NSApplication shared = new NSApplication();
	public final BlockingDeque events = new LinkedBlockingDeque();

	public static NSApplication sharedApplication() {
		return shared;
	}

	public void postEvent(NSEvent event, boolean atStart) {
		if (atStart) events.addFirst(event);
		else events.addLast(event);
	}
}
