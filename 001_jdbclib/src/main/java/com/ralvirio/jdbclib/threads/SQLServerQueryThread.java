/*
 * Query thread variant that converts each value by the column's SQL type from metadata rather than
 * only by the Java class of the value. The query flow, the date formats and cancellation all come
 * from SQLQueryThread.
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

public class SQLServerQueryThread extends SQLQueryThread
{
	public SQLServerQueryThread(String query, Statement statement, int clobSize, boolean displayStringForNulls, boolean simpleJDBC, JDBCManager threadOwner, int windowNumber)
	{
		this(query,statement,clobSize, displayStringForNulls,simpleJDBC,-1,threadOwner,windowNumber);
	}
	
	public SQLServerQueryThread(String query, Statement statement, int clobSize, boolean displayStringForNulls, boolean simpleJDBC, int rowCount, JDBCManager threadOwner, int windowNumber)
	{
		super(query,statement,clobSize, displayStringForNulls, simpleJDBC, rowCount, threadOwner, windowNumber);
	}


	public Object getObjectFromResultSet(ResultSet rset, int index, int clobSize, boolean displayStringForNulls)
	   throws Exception
	{
		// The column type is read from metadata for every single value.
		int tempType = rset.getMetaData().getColumnType(index);
		Object tempObject = null;

		// A failure to read a LONGVARBINARY value only prints a trace and the value stays null.
		if(tempType==java.sql.Types.LONGVARBINARY)
		{
			// LONGVARBINARY is read only through getBytes and wrapped in NSData, so the null
			// display rules below do not apply to this type.
			try{
			tempObject = rset.getBytes(index);
			tempObject = new NSData((byte[])tempObject);
			}catch(Exception e){e.printStackTrace();}
		}
		else
		{
			tempObject = rset.getObject(index);

			// A null from getObject becomes "<null>" or an empty string, as displayStringForNulls
			// chooses.
			if(tempObject==null)
			{
				if(displayStringForNulls)
					tempObject = "<null>";
				else
					tempObject = "";
			}
			else if(tempObject instanceof Clob)
			{
				// Clob text is cut to clobSize characters from position 1 and stored in NSData as
				// bytes in the platform default charset.
				String tempString = ((Clob)tempObject).getSubString(1,clobSize);
				tempObject = tempString.getBytes();
				tempObject = new NSData((byte[])tempObject);
			}
			else if((tempObject instanceof Blob) || (tempType==java.sql.Types.VARBINARY || tempType==java.sql.Types.BINARY))
			{
				// Blob values and BINARY or VARBINARY columns are re-read with getBytes, so the
				// display gets the raw bytes.
				tempObject = rset.getBytes(index);
				tempObject = new NSData((byte[])tempObject);
			}
			else if(tempObject instanceof Boolean)
				tempObject = ((Boolean)tempObject).toString();
			else if(tempObject instanceof Date) {
	            // Date and Timestamp share the SGActiveDateFormat pattern; Time and any other type
	            // are returned as read.
	            tempObject = _dateFormat.format((Date)tempObject);
	        } else if(tempObject instanceof Timestamp) {
	            tempObject = _dateFormat.format((Timestamp)tempObject);
	        }
		}


		return tempObject;
	}//getObjectFromResultSet

}//SQL Server Query Thread
