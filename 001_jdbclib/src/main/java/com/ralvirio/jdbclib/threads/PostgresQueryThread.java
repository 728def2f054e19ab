/*
 * Converts one result-set column value into an object for display. SQL nulls become "<null>" or an
 * empty string, depending on supplyNull. Other values are mapped first by Java class and then by
 * JDBC column type. Large objects and binary columns become NSData byte wrappers, dates and
 * timestamps go through the inherited _dateFormat, and BIGINT, BIT and OTHER values become
 * strings.
 */
package com.ralvirio.jdbclib.threads;

import com.ralvirio.jdbclib.JDBCManager;
import com.apple.cocoa.foundation.NSData;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

public class PostgresQueryThread extends SQLQueryThread {

	public PostgresQueryThread(String sql, Statement stmt, int clobSize,
	boolean useNulls, boolean simpleJDBC, JDBCManager connManager, int windowNumber) { 
		this(sql, stmt, clobSize, useNulls, simpleJDBC, -1, 
			connManager, windowNumber);
	}
	
	public PostgresQueryThread(String sql, Statement stmt, int clobSize,
	boolean useNulls, boolean simpleJDBC, int recordThreshold, JDBCManager connManager, int windowNumber) {
		super(sql, stmt, clobSize, useNulls, simpleJDBC, recordThreshold, connManager, windowNumber);
	}
	
	public Object getObjectFromResultSet(ResultSet rs, int colIndex,
	int limit, boolean supplyNull) throws Exception {
		int colType = rs.getMetaData().getColumnType(colIndex);	
		Object obj = null;	
		try {
			obj = rs.getObject(colIndex);			
		}
		// Fall back to getString() if the driver can't supply the object.
		catch (Exception e) {
			// The fallback value is a String, so the wasNull check below reflects this getString
			// call. If getString also fails, its exception propagates to the caller.
			obj = rs.getString(colIndex);
		}						
		if (!rs.wasNull()) {			
			if (obj == null) {
				// Distinguish between <null> and a zero length column
				if (supplyNull) {
					obj = "<null>";					
				}
				else {
					obj = "";					
				}				
			}
			else if (obj instanceof Clob) {
				Clob lob = (Clob)obj;
				// Do parital reads 
				String str = lob.getSubString(1L, limit);
				byte[] bytes = str.getBytes(); // Convert to bytes
				obj = new NSData(bytes);
			}
			else if (obj instanceof Blob) {
				// Read the blob contents directly from the result set.
				byte[] bytes = rs.getBytes(colIndex);							
				obj = new NSData(bytes);							
			}			
			else if (obj instanceof Boolean) {
				// Display Boolean columns as strings.
		    	obj = ((Boolean)obj).toString();
			}
			else if (obj instanceof Date) {
				obj = _dateFormat.format((Date)obj);
			}
			else if (obj instanceof Timestamp) {
				obj = _dateFormat.format((Timestamp)obj);
			}
			// Display BIGINT and BIT values as strings.
			else if ((colType == java.sql.Types.BIGINT) || 
					  (colType == java.sql.Types.BIT)) {
				obj = obj.toString();
			}
			else if (colType == java.sql.Types.BINARY) {
				byte[] bytes = rs.getBytes(colIndex);
				obj = new NSData(bytes);
			}
			else if (colType == java.sql.Types.LONGVARBINARY) {
				byte[] bytes = rs.getBytes(colIndex);
				obj = new NSData(bytes);
			}
			else if (colType == java.sql.Types.OTHER) {
				obj = obj.toString();
			}
		}
		else {
			if (supplyNull) {
				obj = "<null>";
			}
			else {
				obj = "";			
			}	
		}
		return obj;
	}
	
}
