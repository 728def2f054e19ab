/*
 * Reads trigger metadata from the syscomments and sysobjects system tables. getTriggerNames
 * collects the distinct names of objects of type 'TR', and getTriggerText joins the stored text
 * rows of one named trigger. Each static method closes its statement in a finally block and leaves
 * the connection open for the caller.
 */
package com.ralvirio.jdbclib.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

public class MySQLTriggerMetaData {


	/**
	 *  Get a list of all triggers defined in the database.
	 */

	public static ArrayList getTriggerNames(String type, Connection conn) throws Exception {
		ArrayList triggers = new ArrayList();

		PreparedStatement ps;
		ps = conn.prepareStatement("SELECT DISTINCT name AS trigger_name FROM syscomments, sysobjects WHERE sysobjects.id = syscomments.id AND type = 'TR' AND name LIKE '%'");
		try {
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				triggers.add(rs.getString(1));
			}
		} finally {
			ps.close();
		}
		return triggers;
	}

	public static String getTriggerText(String name, Connection conn) throws Exception {
				
		String result = "";
		StringBuffer sb = new StringBuffer("");

		// Get Trigger Text
		PreparedStatement ps;
		ps = conn.prepareStatement("SELECT text FROM syscomments, sysobjects WHERE sysobjects.id = syscomments.id AND type = 'TR' AND name = ? ORDER BY colid");
		try {
			ps.setString(1, name);
			ResultSet rs = ps.executeQuery();
	

			// Text stored over several rows is joined in colid order, and a name with no matching
			// row leaves the result as an empty string.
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
