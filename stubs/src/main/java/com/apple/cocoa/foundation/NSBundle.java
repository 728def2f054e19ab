// Stand-in for Apple's Cocoa-Java class com.apple.cocoa.foundation.NSBundle: the main bundle is the
// class path, with only the members that jdbclib calls.
package com.apple.cocoa.foundation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class NSBundle {
	private static final NSBundle main = new NSBundle();

	public static NSBundle mainBundle() {
		return main;
	}

	/**
	 * The file path of the resource name.type on the class path, or null. A resource inside a jar
	 * has no path of its own, so it is copied to a temporary file first.
	 */
	public String pathForResource(String name, String type) {
		URL url = NSBundle.class.getClassLoader().getResource(name + "." + type);
		if (url == null) return null;
		try {
			if (url.getProtocol().equals("file")) return new File(url.toURI()).getPath();
			File copy = File.createTempFile(name, "." + type);
			copy.deleteOnExit();
			try (InputStream in = url.openStream()) {
				Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			return copy.getPath();
		} catch (IOException | java.net.URISyntaxException e) {
			return null;
		}
	}
}
