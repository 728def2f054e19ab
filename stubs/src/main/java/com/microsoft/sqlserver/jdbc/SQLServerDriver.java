// Stand-in for the Microsoft SQL Server JDBC driver, whose server can't be had here: an in-memory H2 database that
// answers as "Microsoft SQL Server" (see standin.StandInDriver).
package com.microsoft.sqlserver.jdbc;

public class SQLServerDriver extends standin.StandInDriver {
	static {
		register(new SQLServerDriver());
	}

	public SQLServerDriver() {
		super("jdbc:sqlserver:", "Microsoft SQL Server");
	}
}
