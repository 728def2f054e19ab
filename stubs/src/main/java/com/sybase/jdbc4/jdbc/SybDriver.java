// Stand-in for the Sybase jConnect JDBC driver, whose server can't be had here: an in-memory H2 database that
// answers as "Adaptive Server Enterprise" (see standin.StandInDriver).
package com.sybase.jdbc4.jdbc;

public class SybDriver extends standin.StandInDriver {
	static {
		register(new SybDriver());
	}

	public SybDriver() {
		super("jdbc:sybase:", "Adaptive Server Enterprise");
	}
}
