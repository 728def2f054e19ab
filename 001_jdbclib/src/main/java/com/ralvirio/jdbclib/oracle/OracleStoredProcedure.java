package com.ralvirio.jdbclib.oracle;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Static helper that rebuilds stored procedure source from USER_SOURCE, falling back to
 * DBA_SOURCE.
 */
public class OracleStoredProcedure{


	/**
	 *  Get the source for a specific stored procedure.
	 *
	 *  This method will search the current user source first.
	 *  if no source is found and the user has select rights on
	 *  view DBA_SOURCE does a search using that view. This allows for
	 *  procedures to shown that are owned by other than the current user.
	 */

	public static String getProcedureText(String spName, String spType, DatabaseMetaData meta, Connection conn) throws Exception {
				
		String result = "";
		StringBuffer sb = new StringBuffer("");


		// Check if the current user has select rights on DBA_SOURCE.
		boolean userHasAccess = false;		
		// Any privilege row returned for DBA_SOURCE counts as access; the kind of privilege is not
		// checked.
		ResultSet privs = meta.getTablePrivileges(null, null, "DBA_SOURCE");
		try {
			while (privs.next()) {
				userHasAccess = true;			
			}		
		} finally {
			privs.close();
		}


		// First search USER_SOURCE
		// Get Stored Procedure
		PreparedStatement ps;
		// Ordering by type, then line keeps each source unit's lines together and in order.
		ps = conn.prepareStatement("SELECT line, text FROM USER_SOURCE WHERE name = ? ORDER BY type, line");
		boolean spFound = false;
		String detail = "";
		ResultSet rs;
		try {
			ps.setString(1, spName);

			rs = ps.executeQuery();

			while (rs.next()) {
				spFound = true;			
				detail = rs.getString(2);
				sb.append(detail);
				// Each line is newline-terminated so the joined text keeps one source line per output
				// line.
				if (!detail.endsWith("\n")) {
					sb.append("\n");
				}
			}
		} finally {
			ps.close();
		}

		// If no sp found search DBA_SOURCE (if the current user has access to it).
		if (spFound == false && userHasAccess) {
			ps = conn.prepareStatement("SELECT line, text FROM DBA_SOURCE WHERE name = ? ORDER BY type, line");
			try {
				ps.setString(1, spName);
				// The buffer is reset so only DBA_SOURCE text is returned; when nothing is found
				// anywhere the result is an empty string.
				sb = new StringBuffer("");
				detail = "";
				rs = ps.executeQuery();
				while (rs.next()) {
					spFound = true;			
					detail = rs.getString(2);
					sb.append(detail);
					if (!detail.endsWith("\n")) {
						sb.append("\n");
					}
				}
			} finally {
				ps.close();
			}
		}
		result = sb.toString();	

		return result;
	}
	
}
