// Stand-in for the FrontBase JDBC driver, whose server can't be had here: an in-memory H2 database that
// answers as "FrontBase" (see standin.StandInDriver).
package com.frontbase.jdbc;

public class FBJDriver extends standin.StandInDriver {
	static {
		register(new FBJDriver());
	}

	public FBJDriver() {
		super("jdbc:FrontBase:", "FrontBase");
	}
}
