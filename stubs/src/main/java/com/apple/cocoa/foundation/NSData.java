// Stand-in for Apple's Cocoa-Java class com.apple.cocoa.foundation.NSData: a block of bytes, with
// only the members that jdbclib calls.
package com.apple.cocoa.foundation;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;

public class NSData {
	private final byte[] data;

	public NSData(byte[] bytes) {
		data = bytes.clone();
	}

	/** Reads the whole file. */
	public NSData(File file) {
		try {
			data = Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int length() {
		return data.length;
	}

	public byte[] bytes(int offset, int length) {
		return Arrays.copyOfRange(data, offset, offset + length);
	}
}
