/*
 * Builds Oracle sequence descriptions from the USER_SEQUENCES view. getSequenceNames lists the
 * current schema's sequence names alphabetically, and getSequenceText reads one sequence's
 * settings and renders them as a CREATE SEQUENCE statement. Both methods are static and share no
 * state. Each closes its statement in a finally block and leaves the connection to the caller.
 */
package com.ralvirio.jdbclib.oracle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

public class OracleSequenceMetaData  {

	/**
	 *  Get a list of all the users sequences.
	 */

	public static ArrayList getSequenceNames(String sequenceType, Connection conn) throws Exception {
		ArrayList sequences = new ArrayList();

		PreparedStatement ps;
		ps = conn.prepareStatement("SELECT sequence_name FROM user_sequences ORDER BY sequence_name");
		try {
			ResultSet rs = ps.executeQuery();
								
			while (rs.next()) {
				sequences.add(rs.getString(1));
			}
		} finally {
			ps.close();
		}
		return sequences;
	}


	/**
	 *  Get the source for a specific sequence.
	 */

	public static String getSequenceText(String name, Connection conn) throws Exception {
				
		String result = "";
		StringBuffer sb = new StringBuffer("");

		// Get Sequence source
		String minValue = "";
		String maxValue = "";
		String lastNumber = "";
		String incrementBy = "";
		String cacheSize = "";

		PreparedStatement ps;
		ps = conn.prepareStatement("SELECT sequence_name, min_value, max_value, increment_by, cache_size, last_number FROM user_sequences WHERE sequence_name = ?");
		try {
			ps.setString(1, name);
			ResultSet rs = ps.executeQuery();
			// If several rows match, the last row's values win. If none match, every setting stays
			// an empty string and the statement is still built, with blank clauses.
			while (rs.next()) {
				minValue = rs.getString(2);
				maxValue = rs.getString(3);			
				incrementBy = rs.getString(4);			
				cacheSize = rs.getString(5);			
				lastNumber = rs.getString(6);			
			}		
		} finally {
			ps.close();
		}

		sb.append("CREATE SEQUENCE ");
		sb.append(name);
		sb.append("\n");
		sb.append("\tMINVALUE ");
		sb.append(minValue);
		sb.append("\n");
		sb.append("\tMAXVALUE ");
		sb.append(maxValue);
		sb.append("\n");
		// START WITH is filled from last_number. For example, min 1, max 999, last 41, increment 1
		// and cache 20 give CREATE SEQUENCE S followed by tab-indented lines MINVALUE 1, MAXVALUE
		// 999, START WITH 41, INCREMENT BY 1 and CACHE 20;.
		sb.append("\tSTART WITH ");
		sb.append(lastNumber);
		sb.append("\n");
		sb.append("\tINCREMENT BY ");
		sb.append(incrementBy);
		sb.append("\n");
		sb.append("\tCACHE ");
		sb.append(cacheSize);
		sb.append(";");

		result = sb.toString();

		return result;
	}
}
