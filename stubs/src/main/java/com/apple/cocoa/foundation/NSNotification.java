// Stand-in for Apple's Cocoa-Java class com.apple.cocoa.foundation.NSNotification, which jdbclib
// only names as a parameter type.
package com.apple.cocoa.foundation;

public class NSNotification {
}
