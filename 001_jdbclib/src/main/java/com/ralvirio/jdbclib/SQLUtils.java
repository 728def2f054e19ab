package com.ralvirio.jdbclib;

import com.ralvirio.jdbclib.threads.SQLProcedureThread;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSMutableDictionary;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

/**
 * Static helpers for the statements that JDBCManager does not hand to a driver as they are: stored
 * procedure calls, DESC, and the fields of an imported file.
 */
public class SQLUtils {

	/**
	 * Prepares "call NAME(ARG, ...)" as a CallableStatement. Arguments stay as written; each "?" is
	 * an out parameter, registered with the type of the procedure parameter at its position. When
	 * the procedure has a return value the call is a function, prepared as "{? = call ...}".
	 */
	public static ProcedureReturnValues getStoredProcedureStatement(String sqlText, DatabaseMetaData meta, Connection conn) throws SQLException {
		// Drops the first four characters, the "call" keyword, so "call jt_add_one(41)" leaves
		// "jt_add_one(41)"; the text must start with that word.
		String call = sqlText.trim().substring(4).trim();
		int open = call.indexOf('(');
		String name = (open == -1) ? call : call.substring(0, open).trim();
		ArrayList args = new ArrayList();
		if (open != -1) {
			// Split at the commas that are not inside single quotes.
			String argText = call.substring(open + 1, call.lastIndexOf(')'));
			boolean quoted = false;
			int start = 0;
			// Runs one past the end so the last argument, which has no comma after it, is still
			// added: "'a, b', ?" gives "'a, b'" and "?".
			for (int i = 0; i <= argText.length(); i++) {
				if (i == argText.length() || (argText.charAt(i) == ',' && !quoted)) {
					args.add(argText.substring(start, i).trim());
					start = i + 1;
				} else if (argText.charAt(i) == '\'') {
					quoted = !quoted;
				}
			}
			// "call f()" splits into one empty argument; clearing it makes the call take none.
			if (args.size() == 1 && args.get(0).equals("")) args.clear();
		}
		// The procedure's parameters in order, without the return value, and the return value's type.
		ArrayList paramNames = new ArrayList();
		ArrayList paramTypes = new ArrayList();
		boolean function = false;
		short returnType = -1;
		String[] procedure = schemaAndName(name);
		ResultSet rs = meta.getProcedureColumns(null, procedure[0], procedure[1], "%");
		try {
			while (rs.next()) {
				// The return value row is kept out of the parameter lists, so paramTypes.get(k) is
				// the type of argument k. Every "?" needs a procedure parameter at its position.
				if (rs.getShort("COLUMN_TYPE") == DatabaseMetaData.procedureColumnReturn) {
					function = true;
					returnType = rs.getShort("DATA_TYPE");
				} else {
					paramNames.add(rs.getString("COLUMN_NAME"));
					paramTypes.add(Short.valueOf(rs.getShort("DATA_TYPE")));
				}
			}
		} finally {
			rs.close();
		}

		ProcedureReturnValues values = new ProcedureReturnValues();
		values.parameters = new NSMutableArray();
		String statement = "call " + name + "(" + String.join(", ", args) + ")";
		// The JDBC escape syntax; a function gets a leading placeholder for its return value.
		values.callableStatement = conn.prepareCall(function ? "{? = " + statement + "}" : "{" + statement + "}");
		// Counts placeholders. With a return value that is placeholder 1, so for "f(?, 'x', ?)"
		// the outs are 2 and 3.
		int index = 0;
		if (function) {
			values.callableStatement.registerOutParameter(++index, returnType);
			values.dataType = returnType;
		}
		for (int k = 0; k < args.size(); k++) {
			// Only a bare "?" is registered and listed; any other argument stays in the call text
			// as a literal.
			if (args.get(k).equals("?")) {
				values.callableStatement.registerOutParameter(++index, ((Short)paramTypes.get(k)).intValue());
				NSMutableDictionary parameter = new NSMutableDictionary();
				// Key is the placeholder index, value the procedure parameter's name, which titles
				// that out value's result.
				parameter.setObjectForKey(paramNames.get(k), Integer.valueOf(index));
				values.parameters.addObject(parameter);
			}
		}
		boolean outs = values.parameters.count() > 0;
		if (function) {
			values.statementType = outs ? SQLProcedureThread.FUNCTION_WITH_OUTS : SQLProcedureThread.FUNCTION;
		} else {
			values.statementType = outs ? SQLProcedureThread.PROCEDURE_WITH_OUTS : SQLProcedureThread.PROCEDURE;
		}
		return values;
	}

	/**
	 * Answers "desc TABLE", "describe TABLE" or "desc SCHEMA.TABLE": fills titles with the column
	 * titles and returns one row per column of the table.
	 */
	public static NSMutableArray doDescribe(String query, DatabaseMetaData dbmd, NSMutableArray titles) throws SQLException {
		// Drops the first word, whatever it is, so "desc" and "describe" both work: "describe
		// public.JT_D" leaves "public.JT_D".
		String name = query.trim().substring(query.trim().split("\\s+")[0].length()).trim();
		NSMutableArray rows = describeColumns(name, dbmd);
		// A name that finds nothing is tried once more in the case the database stores identifiers in.
		if (rows.count() == 0 && dbmd.storesUpperCaseIdentifiers()) {
			rows = describeColumns(name.toUpperCase(), dbmd);
		} else if (rows.count() == 0 && dbmd.storesLowerCaseIdentifiers()) {
			rows = describeColumns(name.toLowerCase(), dbmd);
		}
		// Throws before titles is touched, so a missing table adds no titles.
		if (rows.count() == 0) {
			throw new SQLException("Table not found: " + name);
		}
		// Same order as the fields read in describeColumns.
		titles.addObject("Column");
		titles.addObject("Type");
		titles.addObject("Size");
		titles.addObject("Nullable");
		titles.addObject("Default");
		return rows;
	}

	private static NSMutableArray describeColumns(String name, DatabaseMetaData dbmd) throws SQLException {
		String[] table = schemaAndName(name);
		NSMutableArray rows = new NSMutableArray();
		String[] fields = {"COLUMN_NAME", "TYPE_NAME", "COLUMN_SIZE", "IS_NULLABLE", "COLUMN_DEF"};
		ResultSet rs = dbmd.getColumns(null, table[0], table[1], "%");
		try {
			while (rs.next()) {
				NSMutableArray row = new NSMutableArray();
				for (int i = 0; i < fields.length; i++) {
					String value = rs.getString(fields[i]);
					// A null value, such as a column with no default, is shown as "".
					row.addObject(value == null ? "" : value);
				}
				rows.addObject(row);
			}
		} finally {
			rs.close();
		}
		return rows;
	}

	/** SCHEMA.NAME split at the last dot into schema and name; the schema is null when there is none. */
	private static String[] schemaAndName(String name) {
		int dot = name.lastIndexOf('.');
		// Splits at the last dot, so "a.b.c" gives schema "a.b" and name "c". Without a dot, dot +
		// 1 is 0 and the whole name is kept.
		return new String[] {(dot == -1) ? null : name.substring(0, dot), name.substring(dot + 1)};
	}

	/**
	 * Turns one field of an imported file into the Java object for its SQL type. A value that does
	 * not parse throws.
	 */
	public static Object getObjectFromString(short sqlType, String value) {
		// TINYINT and SMALLINT come back as Integer. Dates and any other type not listed come back
		// as the string unchanged.
		switch (sqlType) {
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
				return Integer.valueOf(value);
			case Types.BIGINT:
				return Long.valueOf(value);
			case Types.DECIMAL:
			case Types.NUMERIC:
				return new BigDecimal(value);
			case Types.REAL:
				return Float.valueOf(value);
			case Types.FLOAT:
			case Types.DOUBLE:
				return Double.valueOf(value);
			case Types.BIT:
			case Types.BOOLEAN:
				// Never throws: any text other than "true", in any case, gives false.
				return Boolean.valueOf(value);
			default:
				return value;
		}
	}
}
