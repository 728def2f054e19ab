/*
 * Runs one SQL query on its own thread and turns the result into display data: a list of unique
 * column titles and a list of rows, each row a list of converted values. threadRunLogic executes
 * the query and picks one of two readers. The scrolling reader reports progress and records the
 * total row count; the forward-only reader can stop at a row limit. Either way the data goes to
 * the owner's queryThreadFinished. Both readers convert each cell through getObjectFromResultSet
 * and processResultSetObject, which a subclass may override. cancel() interrupts a running
 * executeQuery through the volatile flags, and _cancel stops the read loops.
 */
package com.ralvirio.jdbclib.threads;

import com.ralvirio.jdbclib.JDBCManager;
import com.apple.cocoa.foundation.NSData;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSUserDefaults;

import java.io.ByteArrayInputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class SQLQueryThread extends AbstractThread
{
  /**
   * Each query thread has its own formats; SimpleDateFormat instances are not thread-safe.
   */
  SimpleDateFormat _dateFormat = null;
  /**
   * Formats java.sql.Time values as 12-hour clock time with an AM/PM marker.
   */
  SimpleDateFormat _timeFormat = null;

	Statement _statement=null;
  ResultSet rset=null;
  String _query = null;
	volatile boolean _queryExecuting=false;
	/**
	 * Set by cancel() so that Statement.cancel is called at most once for this thread.
	 */
	volatile boolean _cancelingQuery =false;
	/**
	 * Maximum number of characters read from a Clob; the constructor stores the given size times
	 * 1024, so 4 gives 4096, while a size of zero or less keeps 100.
	 */
	int _clobSize=100;
	// this is a flag to determine if the "<null>" should be displayed
	// when sending back a nullValue. defaults to false.
	boolean _displayStringForNulls;
	boolean _simpleJDBC=false;
	/**
	 * Caps rows in the forward-only reader; -1, which the shorter constructor passes, and 0 both
	 * mean no cap.
	 */
	int _rowCount=-1;
	/**
	 * Set by resultSetToArrays to the row count found by scrolling to the last row, and passed to
	 * the owner when the read was canceled; otherwise it stays -1.
	 */
	int _resultSetTotalRowCount=-1;
	static final int CLOB=0;
	static final int BLOB=1;
	static final int BYTEARRAY=3;

	/** constructor without a row limit
	 */
	public SQLQueryThread(String query, Statement statement, int clobSize, boolean displayStringForNulls, boolean simpleJDBC, JDBCManager threadOwner, int windowNumber)
	{
		this(query,statement,clobSize, displayStringForNulls,simpleJDBC,-1,threadOwner,windowNumber);
	}
	
	public SQLQueryThread(String query, Statement statement, int clobSize, boolean displayStringForNulls, boolean simpleJDBC, int rowCount, JDBCManager threadOwner, int windowNumber)
	{
		super(threadOwner,windowNumber);
		THREAD_ID= JDBCManager.SQL_QUERY_THREAD;
		setStatement(statement);
		_query=query;
		if(clobSize >0)
			_clobSize = clobSize*1024;
		_displayStringForNulls = displayStringForNulls;

		_simpleJDBC = simpleJDBC;
		_rowCount = rowCount;
		
		NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();
		// The date pattern comes from the SGActiveDateFormat user default and is applied to both
		// java.sql.Date and Timestamp values.
		String activeDateFormat = defaults.stringForKey("SGActiveDateFormat");
		
        _dateFormat = new SimpleDateFormat(activeDateFormat);
        _timeFormat = new SimpleDateFormat("hh:mm:ss aaa");
	}



	public void threadRunLogic()
	{
		JDBCManager threadOwner = getThreadOwner();

		NSMutableArray columnNames = null;
		NSMutableArray results = new NSMutableArray();



		try
		{
			long qTime = System.currentTimeMillis();
			_queryExecuting=true;

			setResultSet(_statement.executeQuery(_query));

			_queryExecuting=false;
			if(getResultSet()!=null || !_cancel)
			{
				// gets the names of the columns in this resultSet
				columnNames = getResultSetColumnNamesFromResultSet(rset);
				// The forward-only reader is used in simple mode or when the statement cannot
				// scroll, because resultSetToArrays calls last() and beforeFirst().
				if(_simpleJDBC || _statement.getResultSetType()==ResultSet.TYPE_FORWARD_ONLY)
				{
					results = simpleResultSetToArrays(rset, columnNames.count(), getThreadOwner());
				}
				else
				{
					results = resultSetToArrays(rset, columnNames.count(), getThreadOwner());
				}
				// stops the time info
				qTime = System.currentTimeMillis()-qTime;
				String elapsedTime= "OPERATION_CANCELED";
				// On success the elapsed time is formatted; after a cancel it stays
				// "OPERATION_CANCELED", and the rows read so far go out with the total row count
				// through the other queryThreadFinished overload.
				if (!_cancel)
				{
					elapsedTime=formatElapsedTime(qTime);
					threadOwner.setNonFatalExceptions(getNonFatalExceptions());
					threadOwner.queryThreadFinished(columnNames, results, elapsedTime,null);
				}//- if (!_cancel)
				else
				{
					threadOwner.setNonFatalExceptions(getNonFatalExceptions());
					threadOwner.queryThreadFinished(columnNames, results, elapsedTime,_resultSetTotalRowCount,null);
				}//-else(!_cancel)
			}//- if(getResultSet()!=null || !_cancel)

		}//try
		catch (Exception ex)
		{
			threadOwner.setNonFatalExceptions(getNonFatalExceptions());
			// Any exception, including one thrown by executeQuery itself, reaches the owner with
			// null data.
			threadOwner.queryThreadFinished(null,null, null,ex);
		}//catch (Exception ex)
		catch (OutOfMemoryError ex)
		{
			// make sure the memory warning alert is displayed
			fireEvent(JDBCManager.OUT_OF_MEMORY_ERROR,-1,0.0);
		}
		finally
		{
			// The statement is closed here even if cancel() already closed it, and the THREAD_ID
			// event then signals the end of the thread.
			try
			{
				if(_statement!=null)
					_statement.close();
			}
			catch(SQLException e)
			{
				saveNonFatalException(e);
			}
			fireEvent(THREAD_ID,-1,0.0);
		}
	}//threadRunLogic


	/** cancel()
	 * overrides the AbstractThread method. Calls super, then cancels
	 * and closes the running statement.
	 */
	public void cancel()
	{
		super.cancel();

		// checks to see that the Query is still running and the cancel
		// flag isn't up, done for threading issues
		if(_queryExecuting && !_cancelingQuery)
		{
			// tries to cancel the query running
			try
			{
				if(_statement!=null)
				{
					_cancelingQuery=true;
					_statement.cancel();
				}//if
			}//try
			catch(SQLException e)
			{
				saveNonFatalException(e);
			}//catch(SQLException)
			// tries to close the statement
			try
			{
				if(_statement!=null)
					_statement.close();
			}//try
			catch(SQLException e)
			{
				saveNonFatalException(e);
			}//catch(SQLException e)
		}
	}//cancel()




	//-----------------------------------

	public NSMutableArray resultSetToArrays(ResultSet rset, int colElements, JDBCManager threadOwner)
	{
		NSMutableArray allArrays = new NSMutableArray();

		// With no columns, an empty list is returned without touching the result set.
		if(colElements <= 0)
			return allArrays;
		try
		{
			int totalRows=0;

			// Scrolling to the last row gives the total row count; an empty result leaves it at 0.
			if(rset.last())
			{
				totalRows = rset.getRow();
				_resultSetTotalRowCount=totalRows;
			}

			// totalRows / 100 is integer division: 250 rows give 2.0, so with intervalCount
			// starting at 1 an increment of 2.0 fires on rows 2, 4, 6 and onward, 125 times in
			// all. Fewer than 100 rows give 0, and then no increments fire.
			double intervalValue = totalRows / 100;
			double message = intervalValue;
			int intervalCount = 1;

			fireEvent(JDBCManager.INITIALIZE_PROGRESS_INDICATOR,-1,totalRows);

			if(rset!=null)
			{
				// beforeFirst rewinds after last() so that the loop starts at row one.
				rset.beforeFirst();
				while(rset.next() && !_cancel)
				{
					if(intervalCount >= intervalValue && intervalValue >= 1)
					{
						intervalCount=1;
						fireEvent(JDBCManager.INCREMENT_PROGRESS_INDICATOR,-1,message);
					}
					else
						intervalCount ++;
					NSMutableArray tempArray = new NSMutableArray();
					for(int i=1;i<=colElements;i++)
					{
						tempArray.addObject(getObjectFromResultSet(rset,i, _clobSize, _displayStringForNulls));
					}//for(int i=1;i<=colElements;i++)
					allArrays.addObject(tempArray);
				}//while(rset.next() && !_cancel)
			}//if
		} //try
		catch(Exception exc)
		{
			// A failure while reading is kept as non-fatal, and the rows read so far are still
			// returned.
			exc.printStackTrace();
			saveNonFatalException(exc);
		}
		catch(OutOfMemoryError ex)
		{
			fireEvent(JDBCManager.OUT_OF_MEMORY_ERROR,-1,0.0);
		}
		finally
		{
			fireEvent(JDBCManager.RESET_PROGRESS_INDICATOR,-1,0.0);
		}

		return allArrays;
	}


	   	public NSMutableArray simpleResultSetToArrays(ResultSet rset, int colElements, JDBCManager threadOwner)
        {
            int rows=0, limit=-1;
		NSMutableArray allArrays = new NSMutableArray();

		if(colElements <= 0)
			return allArrays;

			
			// When the owner has no valid serial number and its long-time check is true, the
			// owner's expired row limit replaces _rowCount.
			if(!getThreadOwner().hasValidSerialNumber() && getThreadOwner().longTimeHasElapsed())
			{
				limit = getThreadOwner().expiredRowLimit();
			}
			else if(_rowCount>=0)
				limit = _rowCount;
				
			
		try
		{
			// rset.next() runs before the count check, so with a limit of 3, rows one to three are
			// kept and the fourth is fetched but dropped.
			if(rset!=null)
			{
				// A limit of zero or less means no limit.
				while(rset.next() && !_cancel && (limit<=0 || ++rows<=limit))
				{
					NSMutableArray tempArray = new NSMutableArray();
					for(int i=1;i<=colElements;i++)
					{
						tempArray.addObject(getObjectFromResultSet(rset,i, _clobSize, _displayStringForNulls));
					}//for(int i=1;i<=colElements;i++)
					allArrays.addObject(tempArray);
				}//while
			}//if
		} //try
		catch(Exception exc)
		{
			saveNonFatalException(exc);
			exc.printStackTrace();
		}
		catch(OutOfMemoryError ex)
		{
			fireEvent(JDBCManager.OUT_OF_MEMORY_ERROR,-1,0.0);
		}
		finally
		{
			fireEvent(JDBCManager.RESET_PROGRESS_INDICATOR,-1,0.0);
		}

		return allArrays;
	}


	//-----------------------------------


	Statement getStatement()
	{
		return _statement;
	}//


	public void setStatement(Statement newStatement)
	{
		_statement = newStatement;
	}//

	ResultSet getResultSet()
	{ return rset ;}//getResultSet

	void setResultSet(ResultSet set)
	{ 
	rset = set ;}//setResultSet(ResultSet)


	/**
	 * Gets a value out of the ResultSet at the specified position and converts
	 * it for display. CLOB values are cut to clobSize characters.
	 */
	public Object getObjectFromResultSet(ResultSet rset, int index, int clobSize, boolean displayStringForNulls)
	   throws Exception
	{
		Object tempObject = rset.getObject(index);

		// wasNull reports on the getObject call just made, so SQL NULL becomes "<null>" or an
		// empty string without any conversion.
		if(!rset.wasNull())
		{
			if(tempObject instanceof Blob)
			{
				// Blob values are re-read with getBytes and wrapped in NSData.
				tempObject = rset.getBytes(index);
				tempObject = new NSData((byte[])tempObject);
			}
			else if(tempObject!=null && tempObject.getClass().getPackage()==null)
			{
				// A value whose class reports no package is re-read as a string.
				tempObject = rset.getString(index);
			}

			return processResultSetObject(tempObject,clobSize, displayStringForNulls);
		}
		else
		{
			if(displayStringForNulls)
				return "<null>";
			else
				return "";
		}
	}



	public Object processResultSetObject(Object tempObject, int clobSize, boolean displayStringForNulls)
	   throws Exception
	{
		if(tempObject==null)
		{
			if(displayStringForNulls)
				tempObject = "<null>";
			else
				tempObject = "";
		}
		else if(tempObject instanceof Clob)
		{
			// Reads at most clobSize characters from position 1 and wraps their bytes, encoded
			// with the platform default charset, in NSData.
			String tempString = ((Clob)tempObject).getSubString(1,clobSize);
			tempObject = tempString.getBytes();
			tempObject = new NSData((byte[])tempObject);
			tempString =null;
		}
		else if(tempObject instanceof Boolean)
			tempObject = ((Boolean)tempObject).toString();
		else if(tempObject instanceof Date) {
            // java.sql.Date is tested before Timestamp and Time; none of the three extends
            // another, so each value reaches its own branch.
            tempObject = _dateFormat.format((Date)tempObject);
        } else if(tempObject instanceof Timestamp) {
            tempObject = _dateFormat.format((Timestamp)tempObject);
        } else if(tempObject instanceof Time) {
            tempObject = _timeFormat.format((Time)tempObject);
        }

		// Values of any other type are returned unchanged.
		return tempObject;
	}//

	String processByteArrayInputStream(ByteArrayInputStream in)
	{
		// The bytes are decoded with the platform default charset.
		byte[] tempByte = in.readAllBytes();
		String result = new String(tempByte);
		return result;
	}//processByteArrayInputStream(ByteArrayInputStream)


	NSMutableArray getResultSetColumnNamesFromResultSet(ResultSet rset) throws Exception
	{
		NSMutableArray titles = new NSMutableArray();
		String tempName = "";
		int totalColumns=0;
		ResultSetMetaData md = rset.getMetaData();

		// If the column count cannot be read, it stays 0 and no titles are produced.
		try
		{totalColumns= md.getColumnCount();	}
		catch(SQLException e)
		{/* silent catch, assume 0*/}

		// sets counter for collisions, then adds the column names
		int counter=0;
		for(int i=1;i<=totalColumns;i++)
		{
			try
			{
				tempName = md.getColumnName(i);

				// A null or empty name becomes "Column i", using the 1-based column index.
				if(tempName==null || tempName.equals(""))
						tempName= "Column "+i;

				// Double quotes in names are replaced with spaces.
				tempName = tempName.replace('"',' ');

				String tempString=tempName;

				// A duplicate gets "%%%" plus a counter that restarts from 1 for each column, so a
				// third ID column after ID and ID%%%1 becomes ID%%%2.
				while( titles.containsObject(tempString))
						tempString=tempName + "%%%"+ ++counter;

				counter=0;
				titles.addObject(tempString);
			}//try
			catch(Exception e)
			{
				throw e;
			}
		}//for(int i=1;i<=totalColumns;i++)

		return titles;
	}//getResultSetColumnNamesFromResultSet(ResultSet)

}//Query Thread
