/*
 * Fetches a stored procedure's source from the syscomments and sysobjects system tables by object
 * name, joining its text rows in colid order. The statement is closed in a finally block, and the
 * connection stays open.
 */
package com.ralvirio.jdbclib.sybase;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class SybaseStoredProcedure {


	/**
	 *  Get the source for a specific stored procedure.
	 */

	public static String getProcedureText(String name, DatabaseMetaData meta, Connection conn) throws Exception {
				
		String result = "";
		StringBuffer sb = new StringBuffer("");

		// Get Stored Procedure
		PreparedStatement ps;
		ps = conn.prepareStatement("SELECT text FROM syscomments, sysobjects WHERE sysobjects.id = syscomments.id AND name = ? ORDER BY colid");
		try {

			ps.setString(1, name);
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				sb.append(rs.getString(1));
			}
		} finally {
			ps.close();
		}
		result = sb.toString();	
		return result;
	}

	
}
