package com.ralvirio.jdbclib.threads;

import com.ralvirio.jdbclib.JDBCManager;
import com.apple.cocoa.foundation.NSData;

import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * MySQL variant that turns column values into displayable objects for the result grid.
 */
public class MySQLQueryThread extends SQLQueryThread {

	public MySQLQueryThread(String sql, Statement stmt, int clobSize,
	boolean useNulls, boolean simpleJDBC, JDBCManager connManager, int windowNumber) { 
		this(sql, stmt, clobSize, useNulls, simpleJDBC, -1, 
			connManager, windowNumber);
	}
	
	public MySQLQueryThread(String sql, Statement stmt, int clobSize,
	boolean useNulls, boolean simpleJDBC, int recordThreshold, JDBCManager connManager, int windowNumber) {
		super(sql, stmt, clobSize, useNulls, simpleJDBC, recordThreshold, connManager, windowNumber);
	}
	
	/**
	 * Values come back as display strings, NSData for binary or large text, or the driver object;
	 * limit caps how many characters of a Clob are read.
	 */
	public Object getObjectFromResultSet(ResultSet rs, int colIndex,
	int limit, boolean supplyNull) throws Exception {				

		// Get the column type
		int colType = rs.getMetaData().getColumnType(colIndex);
		// Let's try to get the column object
		Object obj = null;
		try {
			obj = rs.getObject(colIndex);
		}
		catch (Exception e) {
			// Check for value converstion issues and set any bad values to sensible defaults  
			if (colType == java.sql.Types.DATE) {
				// A DATE or TIMESTAMP the driver cannot convert is shown as a zero date instead of
				// failing the row; other types rethrow.
				obj = "0000-00-00";
			}

			else if (colType == java.sql.Types.TIMESTAMP) {
				obj = "0000-00-00 00:00:00";
			}			
			else {
				// Any other type of exception needs to be reported
				throw e;
			}
		}		
		// After the fallback wasNull refers to the last read, which is the getObject call that
		// failed.
		if (!rs.wasNull()) {			
			if (obj == null) {
				// Distinguish between <null> and a zero length column
				if (supplyNull) {
					// A non-null flag with a null object is still shown like a SQL null.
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
				// Date is checked before Timestamp and Time; each is formatted with the shared
				// _dateFormat.
				obj = _dateFormat.format((Date)obj);
			}
			else if (obj instanceof Timestamp) {
				obj = _dateFormat.format((Timestamp)obj);
			}			
			else if (obj instanceof Time) {
				obj = _dateFormat.format((Time)obj);
			}			
			else if (colType == java.sql.Types.LONGVARBINARY) {
				// Read the binary contents directly from the result set.
				byte[] bytes = rs.getBytes(colIndex);				
				obj = new NSData(bytes);			
			}			
			else if (colType == java.sql.Types.BIGINT) {
				// BIGINT values may come back as BigInteger; convert them to Long.
				try {
					// Only a BigInteger is narrowed; values beyond the long range wrap.
					obj = new Long(((BigInteger)obj).longValue());
				}
				catch (ClassCastException cce) {
					// Not a BigInteger; keep the value as is.
				}
			}
		} else {
			if (supplyNull) {
				obj = "<null>";
			} else {
				obj = "";					
			}
		}                

		return obj;	
		
	}
	
}
