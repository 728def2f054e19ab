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
		// The cast to TEXT lets the driver return the column as a string; no ORDER BY, so the row
		// order of multi-row text is not fixed by this query.
		ps = conn.prepareStatement("SELECT CAST(text AS TEXT) as sp FROM syscomments, sysobjects WHERE sysobjects.id = syscomments.id AND name = ?");
		ps.setString(1, name);

		ResultSet rs = ps.executeQuery();

		while (rs.next()) {
			sb.append(rs.getString(1));
		}
		ps.close();
		result = sb.toString();	

		return result;
	}
}
