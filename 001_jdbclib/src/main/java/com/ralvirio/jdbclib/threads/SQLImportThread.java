package com.ralvirio.jdbclib.threads;

import com.ralvirio.jdbclib.JDBCManager;
import com.ralvirio.jdbclib.SQLUtils;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSUserDefaults;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Background thread that reads a delimited text file line by line and feeds each line as one row
 * into a prepared insert statement, either one update per row or in batches.
 */
public class SQLImportThread extends AbstractThread
{
	static SimpleDateFormat _dateFormat = null;

	PreparedStatement _statement=null;
	volatile boolean _insertExecuting=false;
	volatile boolean _cancelingInsert =false;
	String _filename;
	String _delimiter;
	NSArray _columnTypes;
	boolean _useBatch;
	boolean _includesHeaders;
	/**
	 * Overwritten by the constructor; a flush happens when more than this many rows are pending,
	 * so 50 gives batches of 51 rows.
	 */
	int _batchSize=50;
	boolean _expired=false;
	/**
	 * Only read when _expired is set; the import then stops once this many rows have been
	 * processed.
	 */
	int _expiredRowLimit=0;
	int _type;

	public SQLImportThread(PreparedStatement statement, String filename, String delimiter, boolean includesHeaders, boolean useBatch, int batchSize, NSArray columnTypes, JDBCManager threadOwner, int windowNumber)
	{
		super(threadOwner,windowNumber);
		THREAD_ID= JDBCManager.SQL_INSERT_THREAD;
		setPreparedStatement(statement);
		_filename=filename;
		_delimiter=delimiter;
		_columnTypes=columnTypes;
		_useBatch = useBatch;
		_batchSize = batchSize;
		_includesHeaders = includesHeaders;
		_expired = !threadOwner.hasValidSerialNumber() && threadOwner.longTimeHasElapsed();
		_expiredRowLimit = threadOwner.expiredRowLimit();
		_type=JDBCManager.INSERT;
	}



	public void threadRunLogic()
	{
		JDBCManager threadOwner = getThreadOwner();
		try
		{
			long qTime = System.currentTimeMillis();
			if (!_cancel)
			{
				int objectsImported = 0;
				// Stays as this marker when the import was canceled, so the owner can tell a
				// canceled run from a timed one.
				String elapsedTime= "OPERATION_CANCELED";
				// returns the number of objects inserted into the db
				objectsImported = importTextData(getPreparedStatement(),_filename, _delimiter, _includesHeaders, _useBatch,_batchSize, _columnTypes);
				// gets the elapsed time then sets the elapsedTime if the
				// _cancel flag isn't up
				qTime = System.currentTimeMillis()-qTime;
				if (!_cancel)
				{
					elapsedTime=formatElapsedTime(qTime);
				}//-if (!cancel)

				threadOwner.setNonFatalExceptions(getNonFatalExceptions());
				// tell JDBCManager to display the objects imported
				threadOwner.updateThreadFinished(elapsedTime,_type,objectsImported, null);
			}// if cancel
		}//try
		catch (Exception ex)
		{
			ex.printStackTrace();
			threadOwner.setNonFatalExceptions(getNonFatalExceptions());
			threadOwner.updateThreadFinished( null,_type,-1, ex);
		}
		catch (OutOfMemoryError ex)
		{
			// make sure the memory warning alert is displayed
			fireEvent(JDBCManager.OUT_OF_MEMORY_ERROR,-1,0.0);
		}
		finally
		{
			// The statement is closed here on every path, including cancel and out-of-memory.
			try
			{
				if(_statement!=null)
					_statement.close();
			}//try
			catch(SQLException e)
			{
				saveNonFatalException(e);
			}//catch(SQLException e)
			// Always fires the thread-finished event with this thread's id, even after an error.
			fireEvent(THREAD_ID,-1,0.0);
		}//finally
	}//threadRunLogic


	/** cancel()
	 * overrides the AbstractThread method. Calls super, then cancels
	 * and closes the running statement.
	 */
	public void cancel()
	{
		super.cancel();

		// checks to see that the thread is still running and the cancel
		// flag isn't up, done for threading issues
		if(_insertExecuting && !_cancelingInsert)
		{
			// tries to cancel the thread running
			try
			{
				if(_statement!=null)
				{
					_cancelingInsert=true;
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
		}//if
	}//cancel()


	/**
	 * Returns the number of lines processed; a field that fails to convert is set to null and kept
	 * as a non-fatal exception rather than stopping the import.
	 */
	int importTextData(PreparedStatement statement, String filename, String delimiter, boolean hasHeaders, boolean useBatch, int batchSize, NSArray columnTypes) throws Exception
	{
		NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();

		String dateFormat = null;

		if(defaults.objectForKey("SGImportDateFormat")!=null)
			dateFormat =(String)defaults.objectForKey("SGImportDateFormat");

		SimpleDateFormat sdf;


		// An empty or missing preference falls back to the locale's default date pattern.
		if (dateFormat == null || dateFormat.length() == 0)
			sdf = new SimpleDateFormat();
		else
			sdf = new SimpleDateFormat(dateFormat);

		int batchCounter=0;
		int objectsInTable=0;
		boolean origAutocommit=false;
		BufferedReader importFile = null;

		if(filename!=null)
		{
			int column =0;
			int columnCount =0;
			// saves the autocommit setting, then turns it off for batching
			origAutocommit = statement.getConnection().getAutoCommit();
			
			try
			{
				if(useBatch)
					statement.getConnection().setAutoCommit(false);

				importFile = new BufferedReader(new FileReader(filename));

				String nextLine = null;
				StringTokenizer lineParser = null;
				boolean lastTokenWasValue;

				// The header line, if any, is read and thrown away.
				if(hasHeaders)
					importFile.readLine();

				nextLine = importFile.readLine();
				boolean rawImport=true;
				int totalInserted=0;
				_insertExecuting=true;

				while(nextLine!=null && !_cancel)
				{
					String tempString;
					lastTokenWasValue=false;

					// Delimiters are returned as tokens so that two delimiters in a row can be seen as
					// an empty column.
					lineParser = new StringTokenizer(nextLine,delimiter,true);

					while(lineParser.hasMoreTokens())
					{
						tempString=lineParser.nextToken();
						// a delimiter that doesn't follow a value marks an empty column
						if(tempString.equals(delimiter) && lastTokenWasValue==false)
						{
							// The SQL type for each column comes from columnTypes, in file order; a
							// line with more fields than columnTypes entries throws here.
							statement.setNull(column+1, ((Number)columnTypes.objectAtIndex(column)).shortValue());
							column++;
							columnCount++;
							continue;
						}
						else if(tempString.equals(delimiter))
						{
							lastTokenWasValue=false;
							continue;
						}
						lastTokenWasValue=true;

						try
						{
							// Date, time and timestamp fields are all parsed with the same pattern,
							// and the java.util.Date is converted into the matching JDBC type.
							short objectType = ((Number)columnTypes.objectAtIndex(column)).shortValue();
							if(objectType==java.sql.Types.DATE)
							{
								Date theDate = sdf.parse(tempString);
								statement.setObject(column+1, new java.sql.Date(theDate.getTime()),objectType);
							}
							else if(objectType==java.sql.Types.TIME)
							{
								Date theDate = sdf.parse(tempString);
								statement.setObject(column+1, new Time(theDate.getTime()),objectType);
							}
							else if(objectType==java.sql.Types.TIMESTAMP)
							{
								Date theDate = sdf.parse(tempString);
								statement.setObject(column+1, new Timestamp(theDate.getTime()),objectType);
							}
							else{
							statement.setObject(column+1,SQLUtils.getObjectFromString(objectType,tempString));
							}
						}//try
						catch(Exception e)
						{
							e.printStackTrace();
							// Set to null, so the field does not keep the previous row's value.
							saveNonFatalException(e);
							if(column<columnTypes.count())
								statement.setNull(column+1, ((Number)columnTypes.objectAtIndex(column)).shortValue());
						}
						column++;
						columnCount++;
					}//while has more tokens
					// Columns the line leaves out, such as an empty last field, are set to null too.
					for(; column<columnTypes.count(); column++)
						statement.setNull(column+1, ((Number)columnTypes.objectAtIndex(column)).shortValue());
					totalInserted ++;

					if(useBatch)
						statement.addBatch();
					else
						statement.executeUpdate();

					nextLine = importFile.readLine();
					rawImport=nextLine==null && useBatch;
					// Column indexes restart for each line; JDBC parameters are 1-based, hence
					// column+1.
					column=0;
					columnCount=0;
					batchCounter++;

					// The strict greater-than means a flush happens on the 51st pending row when
					// batchSize is 50.
					if(batchCounter>batchSize && useBatch)
					{
						statement.executeBatch();
						batchCounter=0;
					}

					if(_expired)
						if(totalInserted>= _expiredRowLimit)
							break;

					// Progress is reported every 100 rows, e.g. at 100, 200, 300.
					if(totalInserted%100==0)
					{
						getThreadOwner().setMessageText("Processed "+totalInserted+" rows...");
						fireEvent(JDBCManager.SET_MESSAGE_TEXT,-1,0.0);
					}

				}//while(nextLine!=null && !_cancel)


				objectsInTable = totalInserted;
				// Sends whatever is left over after the loop, so a final partial batch is not lost.
				if(batchCounter>0 && useBatch)
					statement.executeBatch();
			}
			finally
			{
				// Also after an error: the file is closed and the connection gets its auto-commit
				// setting back.
				_insertExecuting=false;
				if(importFile!=null)
					importFile.close();
				if(useBatch)
					statement.getConnection().setAutoCommit(origAutocommit);
			}
		}//if(filename!=null)

		return objectsInTable;
	}//importTextData(String)


	PreparedStatement getPreparedStatement()
	{
		return _statement;
	}


	public void setPreparedStatement(PreparedStatement newStatement)
	{
		_statement = newStatement;
	}
}//Importer
