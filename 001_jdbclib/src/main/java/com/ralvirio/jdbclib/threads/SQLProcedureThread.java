/*
 * Runs a stored procedure or function through a CallableStatement on its own thread and gathers
 * everything it returns into three parallel lists: one column-header array, one row array and one
 * title for each returned item. threadRunLogic executes the call and walks every returned result
 * set. Then, by statement type, it adds the function return value read from parameter 1 and the
 * listed out parameters, and hands the lists to the owner's procedureThreadFinished. Value
 * conversion, cancellation and result-set reading come from SQLQueryThread, and the statement is
 * closed and THREAD_ID fired when the run ends.
 */
package com.ralvirio.jdbclib.threads;

import com.ralvirio.jdbclib.JDBCManager;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSMutableArray;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SQLProcedureThread extends SQLQueryThread
{
	/**
	 * Values for statementType; the switch in threadRunLogic uses them to pick which extra values
	 * to read after the result sets, and any other value reads none.
	 */
	public static final int PROCEDURE=0;
	public static final int PROCEDURE_WITH_OUTS=1;
	public static final int FUNCTION=2;
	public static final int FUNCTION_WITH_OUTS=3;

	private int _statementType=PROCEDURE;
	private int _dataType=-1;

	/**
	 * Out parameters to read, each an NSDictionary whose first key is the Integer parameter index
	 * and whose value is the title shown for that parameter.
	 */
	private NSArray _parameters =null;

	/** constructor
	 * sets the statement to call, its type and its out parameters
	 */
	public SQLProcedureThread(Statement statement, int statementType, int datatype, int clobSize, boolean displayStringForNulls, JDBCManager threadOwner, int windowNumber, NSArray parameters)
	{
		// No query string is passed and simple mode is off, so the parent reads result sets by
		// scrolling whenever the statement's result set type allows it.
		super(null, statement, clobSize, displayStringForNulls,false,threadOwner,windowNumber);
		THREAD_ID= JDBCManager.SQL_PROCEDURE_THREAD;
		_statementType = statementType;
		_dataType = datatype;
		_parameters = parameters;
	}

	public void threadRunLogic()
	{
		JDBCManager threadOwner = getThreadOwner();

		NSMutableArray columnNames = new NSMutableArray();
		NSMutableArray results = new NSMutableArray();
		NSMutableArray resultTitles = new NSMutableArray();

		// The statement given to the constructor must be a CallableStatement; this cast happens
		// before the try block.
		CallableStatement cstatement = (CallableStatement)_statement;


		try
		{
			long qTime = System.currentTimeMillis();
			String elapsedTime= "OPERATION_CANCELED";
			int updateCount =0;

			// _queryExecuting is true only while execute() runs, which is the window in which the
			// inherited cancel() calls cancel and close on the statement.
			_queryExecuting=true;

			boolean results1 = cstatement.execute();

			_queryExecuting=false;

			// Result sets are collected first, so their entries come before the return value and
			// the out parameters in all three lists.
			processReturnedResultSets(cstatement, results1, columnNames, results, resultTitles);
			Object ret = null;
			switch(_statementType)
			{
				case PROCEDURE:
					break;
				case PROCEDURE_WITH_OUTS:
					processReturnedOutResults(cstatement, columnNames, results, resultTitles, _parameters);
					break;
				case FUNCTION:
					// A failure reading a plain function's return value is ignored and adds
					// nothing to the lists, whereas under FUNCTION_WITH_OUTS the same failure
					// reaches the outer catch.
					try
					{
						ret = cstatement.getObject(1);	// Gets the return value, should be a cursor
						addReturnValuesToResultLists(ret,  columnNames, results);
						resultTitles.addObject("Function return value");
					}
					catch(Exception e){} // Don't care if the function has no return value
					break;
				case FUNCTION_WITH_OUTS:
					ret = cstatement.getObject(1);	// Gets the return value, should be a cursor
					addReturnValuesToResultLists(ret,  columnNames, results);
					resultTitles.addObject("Function return value");

					processReturnedOutResults(cstatement, columnNames, results, resultTitles, _parameters);
					break;
			}

			qTime = System.currentTimeMillis()-qTime;
			if (!_cancel)
			{
				elapsedTime=formatElapsedTime(qTime);
			}//- if

			threadOwner.setNonFatalExceptions(getNonFatalExceptions());
			threadOwner.procedureThreadFinished(columnNames, results, elapsedTime,updateCount,resultTitles,null);

		}//try
		catch (Exception ex)
		{
			ex.printStackTrace();
			threadOwner.setNonFatalExceptions(getNonFatalExceptions());
			// On any exception the owner receives null lists together with the exception.
			threadOwner.procedureThreadFinished(null,null, null,0,null,ex);
		}//catch (Exception ex)
		catch (OutOfMemoryError ex)
		{
			// make sure the memory warning alert is displayed
			fireEvent(JDBCManager.OUT_OF_MEMORY_ERROR,-1,0.0);
		}
		finally
		{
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


		private void addReturnValuesToResultLists(Object o,  NSMutableArray headers, NSMutableArray results) throws Exception
		{
			NSMutableArray data = null;
			NSMutableArray cols = null;

			if(o instanceof ResultSet)
			{
				// A result set becomes its column names plus all of its rows; the scrolling
				// reader, which also drives the progress indicator, is used only when simple mode
				// is off and the statement's result set type is not forward-only.
				cols = getResultSetColumnNamesFromResultSet((ResultSet)o);
				if(!_simpleJDBC && _statement.getResultSetType()!=ResultSet.TYPE_FORWARD_ONLY)
					data = resultSetToArrays((ResultSet)o, cols.count(),getThreadOwner());
				else
					data = simpleResultSetToArrays((ResultSet)o, cols.count(),getThreadOwner());

				headers.addObject(cols);
				results.addObject(data);
			}
			else
			{
				// The value is not a result set, so it is added as a single
				// row with one "Return Value" column.

				data = new NSMutableArray();
				NSMutableArray row = new NSMutableArray();
				// processResultSetObject turns null into "<null>" or an empty string and formats
				// Clob, Boolean and date or time values the same way as query results.
				row.addObject(processResultSetObject(o, _clobSize, _displayStringForNulls));
				data.addObject(row);

				cols = new NSMutableArray();
				cols.addObject("Return Value");

				headers.addObject(cols);
				results.addObject(data);
			}
		}


		/* Walks through all results of the statement, adding every returned
		 * result set, until there are no more result sets or update counts.
		 */
		void processReturnedResultSets(CallableStatement statement, boolean result, NSMutableArray headers, NSMutableArray results, NSMutableArray resultTitles) throws Exception
		{
			// seqNo numbers the result-set titles from 0, so a call returning two sets yields
			// "Returned result set 0" and "Returned result set 1".
			int seqNo=0, uc=0;
			do
			{
				if(result)
				{
					ResultSet rs = statement.getResultSet();
					addReturnValuesToResultLists(rs, headers, results);
					resultTitles.addObject("Returned result set "+seqNo);
					seqNo++;
					// Each result set is closed once its rows are copied, before getMoreResults
					// moves on.
					rs.close();
				}
				else
				{
					uc = statement.getUpdateCount();
				}

				// JDBC signals the end when getMoreResults returns false and getUpdateCount
				// returns -1; because uc starts at 0, a trailing result set forces one more pass,
				// and that pass reads the update count.
				result=statement.getMoreResults();
			}while(result || (uc!=-1));
		}





		void processReturnedOutResults(CallableStatement statement, NSMutableArray headers, NSMutableArray results, NSMutableArray resultTitles, NSArray parameters) throws Exception
		{
			for(int i=0;i<parameters.count();i++)
			{
				NSDictionary d = (NSDictionary)parameters.objectAtIndex(i);
				// Only the first key from allKeys is used, so an entry {3: "total"} reads
				// parameter 3 and titles it "total".
				Integer key = (Integer)d.allKeys().objectAtIndex(0);
				Object o = statement.getObject(key.intValue());
				addReturnValuesToResultLists(o, headers, results);
				resultTitles.addObject(d.objectForKey(key));
			}
		}


}//Procedure Thread
