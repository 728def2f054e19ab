package com.ralvirio.jdbclib.threads;

import com.ralvirio.jdbclib.JDBCManager;
import com.apple.cocoa.foundation.NSData;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * Oracle variant that turns column values into displayable objects for the result grid.
 */
public class OracleQueryThread extends SQLQueryThread {

	public OracleQueryThread(String sql, Statement stmt, int clobSize,
	boolean useNulls, boolean simpleJDBC, JDBCManager connManager, int windowNumber) { 
		this(sql, stmt, clobSize, useNulls, simpleJDBC, -1, 
			connManager, windowNumber);
	}
	
	public OracleQueryThread(String sql, Statement stmt, int clobSize,
	boolean useNulls, boolean simpleJDBC, int recordThreshold, JDBCManager connManager, int windowNumber) {
		super(sql, stmt, clobSize, useNulls, simpleJDBC, recordThreshold, connManager, windowNumber);
	}
	
	public Object getObjectFromResultSet(ResultSet rs, int colIndex,
	int limit, boolean supplyNull) throws Exception {
		int colType = rs.getMetaData().getColumnType(colIndex);				
		Object obj = rs.getObject(colIndex);
		if (!rs.wasNull()) {			
			if (obj == null) {
				// Distinguish between <null> and a zero length column
				if (supplyNull) {
					obj = "<null>";
				} else {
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
				Blob lob = (Blob)obj;				
				// Get the size of the blob and convert to primitive bytes
				int size = (int)lob.length();
				byte[] bytes = lob.getBytes(1L, size);				
				obj = new NSData(bytes);			
			}			
			else if (obj instanceof Boolean) {
				// Display Boolean columns as strings.
			    obj = ((Boolean)obj).toString();
			}
			else if (obj instanceof Date) {
				// Checked before Timestamp; both use the shared _dateFormat.
				obj = _dateFormat.format((java.sql.Date)obj);
			}
			else if (obj instanceof Timestamp) {
				obj = _dateFormat.format((java.sql.Timestamp)obj);
			}
			
			// We want to treat ROWIDs just like any other 
			// data, so we convert all ROWIDS to a string by calling
			// getString(). Otherwise ROWIDs get displayed in the
			// grid as #Object instances!
			
			else if (colType == java.sql.Types.ROWID) {
				// Reached only when the value matched none of the earlier type checks.
				obj = rs.getString(colIndex);
			}

		}
		else {
			// SQL nulls show as "<null>" or an empty string depending on supplyNull.
			if (supplyNull) {
				obj = "<null>";
			} else {
				obj = "";					
			}
		}
		return obj;
	}
	
}
