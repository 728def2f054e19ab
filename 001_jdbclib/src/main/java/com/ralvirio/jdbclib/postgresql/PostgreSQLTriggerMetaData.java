package com.ralvirio.jdbclib.postgresql;

import java.sql.Connection;
import java.util.ArrayList;

/**
 * Placeholder so PostgreSQL has the same static methods as the other databases.
 */
public class PostgreSQLTriggerMetaData {


	/**
	 *  Trigger listing is not supported; always returns an empty list.
	 */

	public static ArrayList getTriggerNames(String type, Connection conn) throws Exception {
		// Nothing is queried; the connection argument is ignored.
		ArrayList triggers = new ArrayList();

		return triggers;
	}

	// Trigger text is not supported; always returns an empty string.
	public static String getTriggerText(String name, Connection conn) throws Exception {
				
		String result = "";
		StringBuffer sb = new StringBuffer("");

		// Always returns an empty string, whatever the name.
		result = sb.toString();

		return result;
	}
}
