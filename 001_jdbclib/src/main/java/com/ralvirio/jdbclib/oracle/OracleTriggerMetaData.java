/*
 * Reads trigger definitions from the current user's USER_TRIGGERS view. getTriggerNames lists
 * trigger names in alphabetical order. getTriggerText rebuilds one trigger as CREATE TRIGGER text
 * from its description, an optional WHEN clause and its body. Each static method closes its
 * statement in a finally block and leaves the connection open.
 */
package com.ralvirio.jdbclib.oracle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

public class OracleTriggerMetaData {


	/**
	 *  Get a list of all triggers defined by the current user.
	 */

	public static ArrayList getTriggerNames(String type, Connection conn) throws Exception {
		ArrayList triggers = new ArrayList();

		PreparedStatement ps;
		ps = conn.prepareStatement("SELECT trigger_name FROM user_triggers ORDER BY trigger_name");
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

	/**
	 *  Get the definition for a specific user defined trigger.
	 */

	public static String getTriggerText(String name, Connection conn) throws Exception {
				
		String result = "";
		StringBuffer sb = new StringBuffer("");

		String triggerType = "";
		String whenClause = "";
		String triggerBody = "";

		// Get the Trigger text
		PreparedStatement ps;
		ps = conn.prepareStatement("SELECT description, when_clause, trigger_body FROM user_triggers WHERE trigger_name = ?");
		try {
			ps.setString(1, name);
			ResultSet rs = ps.executeQuery();

			// With no matching row, all three parts stay empty strings and the result is just
			// "CREATE TRIGGER ".
			while (rs.next()) {
				triggerType = rs.getString(1);
				whenClause = rs.getString(2);
				triggerBody = rs.getString(3);
			}
		} finally {
			ps.close();
		}

		sb.append("CREATE TRIGGER ");
		sb.append(triggerType);
		
		// The WHEN clause is appended directly after the description, and this code adds no
		// separator. The clause is skipped when the column is null or empty.
		if (whenClause != null && whenClause.length() > 0) {
			sb.append("WHEN (");
			sb.append(whenClause);
			sb.append(")" );
			sb.append("\n");
		}

		sb.append(triggerBody);

		result = sb.toString();

		return result;
	}

}
