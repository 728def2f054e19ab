package com.ralvirio.jdbclib.sqlserver;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Static helper that reads stored procedure source from syscomments.
 */
public class SQLServerStoredProcedure {


	/**
	 *  Get the source for a specific stored procedure.
	 */

	public static String getProcedureText(String name, DatabaseMetaData meta, Connection conn) throws Exception {
			
		String result = "";
		StringBuffer sb = new StringBuffer("");

		// Get Stored Procedure
		PreparedStatement ps;
		// The cast to TEXT lets the driver return the column as a string; ordering by colid keeps
		// the pieces of multi-row text in sequence.
		ps = conn.prepareStatement("SELECT CAST(text AS TEXT) as sp FROM syscomments, sysobjects WHERE sysobjects.id = syscomments.id AND name = ? ORDER BY colid");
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
