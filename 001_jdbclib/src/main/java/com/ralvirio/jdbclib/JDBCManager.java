/*
 * Wraps one JDBC connection for a Cocoa desktop client. It opens the connection on a background
 * connection thread, runs SQL on worker threads, keeps the result those workers report, and reads
 * database metadata into Foundation arrays and dictionaries. The worker being tracked lives in
 * _thread, and isBusy is true while it is set. The query, procedure, import and connect paths
 * check it first. Workers receive this manager, and results are stored through the *ThreadFinished
 * callbacks, which getResultSetData reads and the blocking variants poll. Errors go either to a
 * single cached message/trace pair or onto a LIFO stack of dictionaries. Vendor differences are
 * chosen by substring checks on the product name, driver name or URL.
 */
package com.ralvirio.jdbclib;

import com.ralvirio.jdbclib.oracle.OracleSequenceMetaData;
import com.ralvirio.jdbclib.oracle.OracleStoredProcedure;
import com.ralvirio.jdbclib.oracle.OracleTriggerMetaData;
import com.ralvirio.jdbclib.sqlserver.SQLServerStoredProcedure;
import com.ralvirio.jdbclib.sqlserver.SQLServerTriggerMetaData;
import com.ralvirio.jdbclib.sybase.SybaseStoredProcedure;
import com.ralvirio.jdbclib.sybase.SybaseTriggerMetaData;
import com.ralvirio.jdbclib.threads.AbstractThread;
import com.ralvirio.jdbclib.threads.ConnectionThread;
import com.ralvirio.jdbclib.threads.FrontBaseConnectionThread;
import com.ralvirio.jdbclib.threads.MySQLQueryThread;
import com.ralvirio.jdbclib.threads.OracleQueryThread;
import com.ralvirio.jdbclib.threads.PostgresQueryThread;
import com.ralvirio.jdbclib.threads.SQLImportThread;
import com.ralvirio.jdbclib.threads.SQLProcedureThread;
import com.ralvirio.jdbclib.threads.SQLQueryThread;
import com.ralvirio.jdbclib.threads.SQLServerQueryThread;
import com.ralvirio.jdbclib.threads.SQLUpdateThread;
import com.ralvirio.jdbclib.threads.SchemaKeywordFetchThread;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSEvent;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSMutableDictionary;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSPoint;
import com.apple.cocoa.foundation.NSUserDefaults;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.Vector;

public class JDBCManager {
/**
 * Dictionary keys under which pushException and setNonFatalExceptions store an exception's message
 * and its printed stack trace. A null message is stored as empty text.
 */
public static final String EXCEPTION_MESSAGE = "EXCEPTION_MESSAGE";
public static final String EXCEPTION_TRACE = "EXCEPTION_TRACE";

/**
 * Threads released by cancelConnectionThread. They stay listed until removeThreadFromDeathQueue is
 * called for them, and deathQueueContainsThread reports membership.
 */
ArrayList _threadDeathQueue=null;
/**
 * The worker currently tracked; non-null means isBusy is true. It is cleared by setConnection,
 * clearThreadData, cancelConnectionThread, the failure path of executeBlockingQuery and the end of
 * its wait.
 */
AbstractThread _thread = null;
Connection _connection = null;
ConnectionSettings _connectionSettings; 
/**
 * Read from the driver in doConnectionActions. While it is false, commit and rollback do nothing
 * and return false.
 */
boolean _supportsTransactions = false;
String _catalogSeparator;
NSMutableArray _nonFatalExceptions=null;
String _exceptionMessage = null;
String _exceptionStackTrace = null;
/**
 * LIFO store of exception dictionaries, filled by pushException and drained newest-first by
 * popException. It is separate from the single cached message/trace pair.
 */
Stack _exceptionStack = new Stack();
NSMutableDictionary _tableNames;
/**
 * Latest result, replaced by each finished callback and by doDescribe. It is null before the first
 * result and after clearThreadData, and executeBlockingQuery waits for it to become non-null.
 */
ResultSetData _resultSetData;
Exception _connectionThreadException;
Exception _exportThreadException;
String _messageText;
String _configurationIdentifier;
/**
 * Statement kinds. executeQuery picks INSERT through TRUNCATE from the query's first word and
 * treats anything else as QUERY.
 */
public static final int UNDEFINED = -1;
public static final int QUERY = 0;
public static final int INSERT = 1;
public static final int UPDATE = 2;
public static final int DELETE = 3;
public static final int CREATE = 4;
public static final int DROP = 5;
public static final int ALTER = 6;
public static final int TRUNCATE = 7;
public static final int EXPORT = 8;
public static final String START_TIME ="Start Time";
public static final String ELAPSED_SUMMARY ="Elapsed Summary";
/**
 * Worker identifiers. SET_MESSAGE_TEXT takes 6 and the progress-indicator codes take 8, 9 and 10,
 * so thread kinds jump from 7 to 11.
 */
public static final int ABSTRACT_THREAD = -1;
public static final int SQL_QUERY_THREAD = 0;
public static final int EXPORT_THREAD = 1;
public static final int CONNECTION_THREAD = 2;
public static final int BROWSER_THREAD = 3;
public static final int RESULT_SET_THREAD = 4;
public static final int SQL_PROCEDURE_THREAD = 5;
public static final int SET_MESSAGE_TEXT = 6;
public static final int SQL_UPDATE_THREAD = 7;
public static final int SQL_EXPORT_THREAD = 11;
public static final int SQL_INSERT_THREAD = 12;
public static final int IMPORT_THREAD = 13;
public static final int SCHEMA_KEYWORD_THREAD = 14;

public static final int INITIALIZE_PROGRESS_INDICATOR = 8;
public static final int INCREMENT_PROGRESS_INDICATOR = 9;
public static final int RESET_PROGRESS_INDICATOR = 10;

public static final int OUT_OF_MEMORY_ERROR = 100;
public static final int ERROR_DISCONNECT = 102;

/**
 * Static, so registration state set through any instance is shared by all. setStatementOptions
 * passes these flags and the 50-row limit on to ConnectionSettings.
 */
public static boolean _validSerialNumber = false;
public static boolean _longTimeHasElapsed = false;
public static final int _expiredRowLimit = 50;

/**
 * Keyword dictionary stored by keywordFetchThreadFinished. It is null until a fetch finishes or
 * setDatabaseKeywordsForSchema is called.
 */
private NSDictionary _databaseKeywordsForSchema = null;

/**
 * Only the table-name dictionary and death queue are created here. Connection settings stay null
 * until connect or setConnectionSettings, so settings-reading methods throw NullPointerException
 * before then.
 */
public JDBCManager() {
	super();
	_tableNames = new NSMutableDictionary();
	_threadDeathQueue = new ArrayList();
}

public boolean deathQueueContainsThread(AbstractThread thread){
	return _threadDeathQueue.contains(thread);
}

public void addThreadToDeathQueue(AbstractThread thread){
	_threadDeathQueue.add(thread);
}
/**
 * Removes the first matching entry by index; a thread that is not in the queue is ignored.
 */
public void removeThreadFromDeathQueue(AbstractThread thread){	
	int threadIndex = _threadDeathQueue.indexOf(thread);
	if (threadIndex != -1){
		_threadDeathQueue.remove(threadIndex);
	}
}

/**
 * Writes the shared static flags, so the change affects every JDBCManager instance at once.
 */
public void setRegistrationInformation(boolean validSerialNumber,
boolean longTimeHasElapsed){
	_validSerialNumber = validSerialNumber;
	_longTimeHasElapsed = longTimeHasElapsed;
}

public boolean hasValidSerialNumber(){
	return _validSerialNumber;
}
public boolean longTimeHasElapsed(){
	return _longTimeHasElapsed;
}
public int expiredRowLimit(){
	return _expiredRowLimit;
}
	
public void setConfigurationIdentifier(String identifier){
	_configurationIdentifier = identifier;
}

/**
 * Does nothing while a worker is tracked. Otherwise it builds fresh ConnectionSettings for
 * configIdentifier and picks the FrontBase thread when the URL contains that word. It then starts
 * the thread with the login-timeout options from those settings. The call returns at once with no
 * connection yet; setConnection is the method that stores one and clears _thread.
 */
public void connect(String URL,String DBUserName, String DBUserPw,String configIdentifier,int mode){	
	if (_thread == null){
		setConnectionSettings( new ConnectionSettings(configIdentifier) );
		if (URL.indexOf("FrontBase")>=0){
			_thread =  new FrontBaseConnectionThread(URL,DBUserName,DBUserPw,getConnectionSettings().isLoginTimeoutEnabled(),getConnectionSettings().getLoginTimeout(),this,mode);
		}else{
			_thread =  new ConnectionThread(URL,DBUserName,DBUserPw,getConnectionSettings().isLoginTimeoutEnabled(),getConnectionSettings().getLoginTimeout(),this,mode);
		}
		_thread.start();
		// Recorded after the thread starts. preferencesDidChange and reloadConnectionSettings
		// rebuild settings from this identifier.
		setConfigurationIdentifier(configIdentifier);
	}	
}

/**
 * Starts connect and then polls isConnected every 100 ms. sleepNumber counts down from 5000 by 100
 * while sleepCount stays 0, so the loop gives up after 50 sleeps, about 5 seconds, or at once on
 * interrupt. It returns no status, so check isConnected afterwards.
 */
public void connectUsingBlocking(String URL,String DBUserName,
String DBUserPw,String configIdentifier,int mode){
	connect(URL, DBUserName, DBUserPw, configIdentifier, mode);	
	int sleepCount = 0;
	int sleepNumber = 5000;
	int sleepInterval = 100;
	while((!isConnected()) && (sleepCount < sleepNumber)){
		try{
			Thread.sleep(sleepInterval);
		}catch(InterruptedException ie){
			break;
		}		
		sleepNumber-=sleepInterval;
	}	
}

/**
 * Closes the connection but leaves _connection set, so isConnected still reports true afterwards;
 * closeConnection clears the reference. It returns false when there is no connection or when close
 * throws, and only the second case caches the exception.
 */
public boolean disconnect(){
	boolean success = false;
	if (_connection != null){
		try{
			_connection.close();
			success = true;
		}catch(SQLException e){
			cacheExceptionStrings(e);
		}
	}
	return success;
}

/**
 * Stores the connection only when it is non-null, then runs the post-connect setup.
 * cacheExceptionStrings with a null exception clears the cached strings, so a clean connect leaves
 * no stale error. Clearing _thread last marks the manager idle whether the attempt succeeded or
 * not.
 */
public void setConnection(Connection connection,Exception exception){
	if (connection != null){
		_connection = connection;
		doConnectionActions(_connection);
	}
	cacheExceptionStrings(exception);
	_thread = null;
}

/**
 * Reads transaction support and the catalog separator from the driver. If transactions are
 * supported, autocommit is taken from user-created connection settings, otherwise from the
 * SGAutocommit default. An SQLException is cached and skips the remaining steps.
 */
public void doConnectionActions(Connection connection){
	//Get default values
		NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();
		if (connection != null){
		try{
			_supportsTransactions = connection.getMetaData().supportsTransactions();
			_catalogSeparator = connection.getMetaData().getCatalogSeparator();
			if (_supportsTransactions){
				if (getConnectionSettings().userCreated()){
					connection.setAutoCommit(getConnectionSettings().getAutoCommit());
				}else{
					connection.setAutoCommit(defaults.booleanForKey("SGAutocommit"));
				}
			}		
		}catch(SQLException e){
			cacheExceptionStrings(e);
		}
	}
}

/**
 * Only checks that a reference is held. connectedToDatabase asks the driver whether the connection
 * is closed.
 */
public boolean isConnected(){
	return _connection != null;
}
/**
 * The finally block always drops the reference, so isConnected is false afterwards even when close
 * throws. In that case the result is false and the exception is cached.
 */
public boolean closeConnection(){
	boolean success = true;
	try{
		if (_connection != null){
			_connection.close();
		}
	}catch(SQLException e){
		cacheExceptionStrings(e);
		success = false;
	}finally{
		_connection = null;	
	}
	return success;
}

/**
 * True only when a connection is held and the driver reports it open. Any error is cached and
 * gives false.
 */
public boolean connectedToDatabase(){
	boolean success = false;	
	try{
		if (_connection != null){
			success = !_connection.isClosed();	
		}
	}catch(Exception e){
		cacheExceptionStrings(e);
	}	
	return success;
}
public Connection getConnection(){
	return _connection;
}
/**
 * Busy means a worker is tracked, including a cancelled one that has not yet been cleared.
 */
public boolean isBusy(){
	return _thread != null;
}

/**
 * Returns -1 when no worker is tracked.
 */
public int getThreadID(){
	if (_thread != null){
		return _thread.getID();
	}
	return -1;
}

/**
 * Asks the worker to cancel but keeps it tracked, so isBusy stays true until _thread is cleared by
 * a callback path or clearThreadData.
 */
public void cancelRunningThread(){
	if (_thread != null){
		_thread.cancel();
	}
}

/**
 * Moves the worker to the death queue and forgets it at once, so a new connect can start without
 * waiting for the old thread to end.
 */
public void cancelConnectionThread(){
	if (_thread != null){
		addThreadToDeathQueue(_thread);
		_thread = null;
	}
}

public boolean supportsTransactions(){
	return _supportsTransactions;
}

/**
 * Null until a connection has gone through doConnectionActions.
 */
public String getCatalogSeparator(){
return _catalogSeparator;
}

/**
 * Returns false without caching anything when there is no connection or transactions are
 * unsupported. Only a driver error is cached.
 */
public boolean commit(){
	boolean success = false;
	if (_connection != null){
		if (supportsTransactions()){
			try{
				_connection.commit();
				success = true;
			}catch (SQLException e){
				cacheExceptionStrings(e);
			}
		}		
	}
	return success;
}

/**
 * Same rules as commit: false with no connection or no transaction support, and a driver error is
 * cached.
 */
public boolean rollback(){
	boolean success = false;
	if (_connection != null){
		if (supportsTransactions()){
			try{
				_connection.rollback();
				success = true;
			}catch(SQLException e){
				cacheExceptionStrings(e);
			}
		}
	}
	return success;
}

/**
 * Routes SQL by its lower-cased start: text beginning with call goes to executeStoredProcedure,
 * and text beginning with desc, which also matches describe, goes to doDescribe. Other text gets a
 * statement with the connection's options and runs on a worker. Leading whitespace is not
 * stripped, so ' insert …' is classed as QUERY. Nothing is returned, and getResultSetData holds
 * whatever is stored later.
 */
void executeQuery(String query,int context,int mode){	
	Statement stmt = null;
	if (query.toLowerCase().startsWith("call")){
		executeStoredProcedure(query,mode);
		return;
	}
	if (query.toLowerCase().startsWith("desc")){		
		doDescribe(query,mode);
		return;
	}
	try{	
		stmt = createStatement();		
		setStatementOptions(stmt);
		// Only one worker thread exists at a time. When _thread is set, the statement created
		// above is closed unrun.
		if (_thread == null){
			NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();
			int statementType = JDBCManager.QUERY;
				if (query.toLowerCase().startsWith("insert")){
					statementType = JDBCManager.INSERT;
				}else if (query.toLowerCase().startsWith("update")){
					statementType = JDBCManager.UPDATE;
				}else if (query.toLowerCase().startsWith("delete")){
					statementType = JDBCManager.DELETE;
				}else if (query.toLowerCase().startsWith("create")){
					statementType = JDBCManager.CREATE;
				}else if (query.toLowerCase().startsWith("drop")){
					statementType = JDBCManager.DROP;
				}else if (query.toLowerCase().startsWith("alter")){
					statementType = JDBCManager.ALTER;
				}else if (query.toLowerCase().startsWith("truncate")){
					statementType = JDBCManager.TRUNCATE;
				}if (statementType == JDBCManager.QUERY) {
					int maxClobSize = defaults.integerForKey("SGCLOBSize");
					// -1 is passed on when the connection settings have the row limit turned off.
					int maxRows = -1;
					boolean nullDisplay = defaults.booleanForKey("SGNullDisplay");
					boolean simpleJDBC = getConnectionSettings().getSimpleJDBC();
					if (getConnectionSettings().isMaxRowsEnabled()){
						maxRows = getConnectionSettings().getMaxRows();
					}
					// The product-name substring picks the worker class, and any name that matches
					// none of the four gets the generic SQLQueryThread. Each test asks the driver
					// for metadata again.
					if (getMetaData().getDatabaseProductName().indexOf("MySQL")>=0){
						_thread = new MySQLQueryThread(query, stmt, maxClobSize, nullDisplay, simpleJDBC, maxRows,this,mode);
					}else if (getMetaData().getDatabaseProductName().indexOf("Microsoft SQL Server")>=0){
						_thread = new SQLServerQueryThread(query, stmt, maxClobSize, nullDisplay, simpleJDBC, maxRows,this,mode);
					}else if (getMetaData().getDatabaseProductName().indexOf("PostgreSQL")>=0){
						_thread = new PostgresQueryThread(query, stmt, maxClobSize, nullDisplay, simpleJDBC, maxRows,this,mode);
					}else if (getMetaData().getDatabaseProductName().indexOf("Oracle")>=0){
						_thread = new OracleQueryThread(query, stmt, maxClobSize, nullDisplay, simpleJDBC, maxRows,this,mode);
					}else{
					_thread = new SQLQueryThread(query,stmt,maxClobSize,nullDisplay,simpleJDBC,maxRows,this,mode);
					}
					// Context 1 is recorded on the query worker as its id, which getThreadID then
					// returns. Update workers never get this id.
					if (context == 1) {
						_thread.setID(1);
					}
				} else {
					_thread = new SQLUpdateThread(query, stmt, statementType, this,mode);
				}

			if (_thread != null) {
					_thread.start();
				}
		}else{
			stmt.close();
		}
	} catch (Exception e) {
		e.printStackTrace();
		queryThreadFinished(null,null,null,e);
		NSEvent evt = NSEvent.otherEvent(NSEvent.ApplicationDefined, new NSPoint(0, 0), 0, 0, mode, null, (short) - 1, 0, -1);
		NSApplication.sharedApplication().postEvent(evt, true);
		try {
			if (stmt != null) stmt.close();
		} catch (Exception cse) {}
	}
}
/**
 * Uses the same classification and worker choice as executeQuery, without the call/desc routing or
 * the context id, and then waits for a result. A ResultSetData left from an earlier run ends the
 * wait at once, so clearThreadData is needed beforehand.
 */
ResultSetData executeBlockingQuery(String query,int mode){
	Statement stmt = null;	
	try {
		stmt = createStatement();
		setStatementOptions(stmt);
		if (_thread == null) {
			NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();
			int statementType = JDBCManager.QUERY;
				if (query.toLowerCase().startsWith("insert")){
					statementType = JDBCManager.INSERT;
				}else if (query.toLowerCase().startsWith("update")){
					statementType = JDBCManager.UPDATE;
				}else if (query.toLowerCase().startsWith("delete")){
					statementType = JDBCManager.DELETE;
				}else if (query.toLowerCase().startsWith("create")){
					statementType = JDBCManager.CREATE;
				}else if (query.toLowerCase().startsWith("drop")){
					statementType = JDBCManager.DROP;
				}else if (query.toLowerCase().startsWith("alter")){
					statementType = JDBCManager.ALTER;
				}else if (query.toLowerCase().startsWith("truncate")){
					statementType = JDBCManager.TRUNCATE;
				}if (statementType == JDBCManager.QUERY) {
					int maxClobSize = defaults.integerForKey("SGCLOBSize");
					int maxRows = -1;
					boolean nullDisplay = defaults.booleanForKey("SGNullDisplay");
					boolean simpleJDBC = getConnectionSettings().getSimpleJDBC();
					if (getConnectionSettings().isMaxRowsEnabled()){
						maxRows = getConnectionSettings().getMaxRows();
					}
					if (getMetaData().getDatabaseProductName().indexOf("MySQL")>=0){
						_thread = new MySQLQueryThread(query, stmt, maxClobSize, nullDisplay, simpleJDBC, maxRows,this,mode);
					}else if (getMetaData().getDatabaseProductName().indexOf("Microsoft SQL Server")>=0){
						_thread = new SQLServerQueryThread(query, stmt, maxClobSize, nullDisplay, simpleJDBC, maxRows,this,mode);
					}else if (getMetaData().getDatabaseProductName().indexOf("PostgreSQL")>=0){
						_thread = new PostgresQueryThread(query, stmt, maxClobSize, nullDisplay, simpleJDBC, maxRows,this,mode);
					}else if (getMetaData().getDatabaseProductName().indexOf("Oracle")>=0){
						_thread = new OracleQueryThread(query, stmt, maxClobSize, nullDisplay, simpleJDBC, maxRows,this,mode);
					}else{
					_thread = new SQLQueryThread(query,stmt,maxClobSize,nullDisplay,simpleJDBC,maxRows,this,mode);
					}
				} else {
					_thread = new SQLUpdateThread(query, stmt, statementType, this,mode,false);					
				}
			if (_thread != null){
			_thread.start();
			}
		}else{
			stmt.close();
		}
	}catch (Exception e){
		e.printStackTrace();
		queryThreadFinished(null,null,null,e);
		NSEvent evt = NSEvent.otherEvent(NSEvent.ApplicationDefined, new NSPoint(0, 0), 0, 0, mode, null, (short) - 1, 0, -1);
		NSApplication.sharedApplication().postEvent(evt, true);
		try {
			if (stmt != null) stmt.close();
		} catch (Exception cse) {}
		// On failure the result stored just above, with its exception, is returned and the manager
		// is marked idle.
		_thread = null;
		return (getResultSetData());
	}
	// Polls every 100 ms. sleepNumber falls from 5000 by 100 while sleepCount stays 0, so it waits
	// at most 50 times, about 5 seconds. After a timeout it returns null, and _thread is cleared
	// even though the worker may still be running.
	int sleepCount = 0;
	int sleepNumber = 5000;
	int sleepInterval = 100;
	while((getResultSetData() == null) && (sleepCount < sleepNumber)){
		try{
			Thread.sleep(sleepInterval);
		}catch(InterruptedException ie){
			break;
		}		
		sleepNumber-=sleepInterval;
	}	
	_thread = null;
	return (getResultSetData());
}

/**
 * Only starts when idle; when busy it returns without creating a statement. SQLUtils parses the
 * call text into a CallableStatement plus statement type, data type and parameters. These go to
 * SQLProcedureThread together with the CLOB size and null-display defaults. Failures are reported
 * the same way as in executeQuery.
 */
void executeStoredProcedure(String sqlText,int mode){
	CallableStatement cs = null;
	try{	
		if (_thread == null) {
			ProcedureReturnValues procVals = SQLUtils.getStoredProcedureStatement(sqlText, getMetaData(), getConnection());
			cs = procVals.callableStatement;
			setStatementOptions(cs);
			NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();
			int maxClobSize = defaults.integerForKey("SGCLOBSize");
			boolean nullDisplay = defaults.booleanForKey("SGNullDisplay");
			_thread = new  SQLProcedureThread(cs,procVals.statementType,procVals.dataType, maxClobSize, nullDisplay, this,mode,procVals.parameters);
			if(_thread != null) _thread.start();
		}
	}catch(Exception e){
		e.printStackTrace();
		queryThreadFinished(null,null,null,e);
		NSEvent evt = NSEvent.otherEvent(NSEvent.ApplicationDefined, new NSPoint(0, 0), 0, 0, mode, null, (short) - 1, 0, -1);
		NSApplication.sharedApplication().postEvent(evt, true);
		try {
			if (cs != null) {
				cs.close();
			}
		} catch (Exception cse) {}
	}
}

// -999 means no result set type was requested
Statement createStatement() throws SQLException{
	return createStatement(false, -999);
}

/**
 * Same -999 value, so the result set type is left to the driver rules in the three-argument form.
 */
Statement createStatement(boolean updatable) throws SQLException{
	return createStatement(updatable, -999);
}

/**
 * A driver name containing SQLServer with no requested type gets TYPE_FORWARD_ONLY. A JSQLConnect
 * driver with updatable true gets TYPE_SCROLL_SENSITIVE. Otherwise a requested type is used as
 * given, and with none TYPE_SCROLL_INSENSITIVE. Example: (true, -999) on a JSQLConnect driver
 * gives a scroll-sensitive updatable statement. With simple JDBC on, the chosen type and
 * concurrency are ignored and driver defaults apply.
 */
Statement createStatement(boolean updatable,int resultSetType) throws SQLException{
	Statement stmt = null;
	NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();
	int type = -999;
	try{
		if (getMetaData().getDriverName().indexOf("SQLServer") != -1 && resultSetType == -999){
			type = ResultSet.TYPE_FORWARD_ONLY;
		}else if (getMetaData().getDriverName().indexOf("JSQLConnect") != -1 && updatable){
			type = ResultSet.TYPE_SCROLL_SENSITIVE;
		}else if (resultSetType != -999) {
			type = resultSetType;
		}else {
			type = ResultSet.TYPE_SCROLL_INSENSITIVE;
		}
	}catch(Exception e){
		// A metadata failure is cached and leaves type at -999.
		cacheExceptionStrings(e);
	}
	if (getConnectionSettings().getSimpleJDBC()) {
        stmt = getConnection().createStatement();
	} else {
		if (updatable){
			stmt = getConnection().createStatement(type, ResultSet.CONCUR_UPDATABLE);
		}else{			
			stmt = getConnection().createStatement(type, ResultSet.CONCUR_READ_ONLY);
		}			
	}
	return stmt;
}
void executeToFile(String statement,Statement stmt,String filename){
}

/**
 * Hands the statement to the connection settings together with the shared registration flags and
 * the 50-row limit. Any exception propagates to the caller's catch.
 */
void setStatementOptions(Statement s)throws Exception{
	getConnectionSettings().setStatementOptions(s,hasValidSerialNumber(),longTimeHasElapsed(),expiredRowLimit());
}

/**
 * Each finished callback replaces _resultSetData outright; nothing from the previous result is
 * kept.
 */
public void queryThreadFinished(NSMutableArray columnNames,NSMutableArray rows,String elapsedTime,Exception e){
		_resultSetData = new ResultSetData(columnNames,rows,elapsedTime,e);		
}

public void queryThreadFinished(NSMutableArray columnNames,NSMutableArray rows,String elapsedTime,int rowCount,Exception e){
		_resultSetData = new ResultSetData(columnNames,rows,elapsedTime,e);
		_resultSetData.setRowCount(rowCount);	
}

/**
 * Procedure results also keep the result-set tags list the worker supplies, alongside the row
 * count.
 */
public void procedureThreadFinished(NSMutableArray columnNames,NSMutableArray rows,String elapsedTime,int rowCount,NSMutableArray resultSetTags,Exception e){
		_resultSetData = new ResultSetData(columnNames,rows,elapsedTime,e);
		_resultSetData.setRowCount(rowCount);
		_resultSetData.setProcedureResultSetTags(resultSetTags);
}

/**
 * Stores keywords as given, null included; the exception argument is not stored anywhere.
 */
public void keywordFetchThreadFinished(NSDictionary keywords,Exception e){
	setDatabaseKeywordsForSchema(keywords);
}

public ResultSetData getResultSetData(){
	return _resultSetData;
}
public void updateThreadFinished(NSMutableDictionary results,Exception e){
	
}
/**
 * Shorthand that marks the update as opening a transaction.
 */
public void updateThreadFinished(String elapsedTime,int type,int rowCount,Exception e){
	updateThreadFinished(elapsedTime, type, rowCount, true,e);
}

/**
 * Builds an update-style result that holds elapsed time, statement type and affected-row count
 * instead of columns and rows.
 */
public void updateThreadFinished(String elapsedTime,int type,int rowCount,boolean updateOpensTransaction,Exception e){
	_resultSetData = new ResultSetData(elapsedTime,type,rowCount,e);
	_resultSetData.setUpdateOpensTransaction(updateOpensTransaction);	
}

/**
 * Resets both the result and the busy marker. After this a new query may start, and
 * executeBlockingQuery waits for a fresh result.
 */
public void clearThreadData(){
	_resultSetData = null;
	_thread = null;
}

/**
 * Converts the exception to a dictionary of message and stack-trace text, with empty strings for
 * null, and pushes it onto the stack.
 */
public void pushException(Exception e){
	e.printStackTrace();
	if (e != null) {
		NSMutableDictionary exception = new NSMutableDictionary();							
		exception.setObjectForKey(handleNullValue(e.getMessage()), EXCEPTION_MESSAGE);
		exception.setObjectForKey(handleNullValue(getStackTraceAsString(e)), EXCEPTION_TRACE);
		_exceptionStack.push(exception);
	}
}

/**
 * Returns null rather than throwing when the stack is empty.
 */
public NSDictionary popException(){
	NSDictionary exception = null;
	try {
		exception = (NSDictionary) _exceptionStack.pop();
	}catch(EmptyStackException ese){
		exception = null;
	}
	return exception;
}

/**
 * Leaves the stack unchanged; returns null when it is empty.
 */
public NSDictionary peekAtMostRecentException(){
	NSDictionary lastException = null;
	try{
		lastException = (NSDictionary) _exceptionStack.peek();	
	}catch(EmptyStackException ese){
		lastException = null;
	}
	return lastException;
}

public void clearExceptionStack(){
	_exceptionStack.removeAllElements();
}


/**
 * Keeps only the latest error. A non-null exception overwrites both message and trace, and null
 * clears both, which setConnection relies on after a clean connect.
 */
public void cacheExceptionStrings(Exception e){
	if (e != null) {
		e.printStackTrace();	
		_exceptionMessage = e.getMessage();	
		_exceptionStackTrace = getStackTraceAsString(e);
	}else {
		_exceptionMessage = null;	
		_exceptionStackTrace = null;
	}
}

public String getExceptionMessage(){
	return _exceptionMessage;
}
public String getExceptionStackTrace(){
	return _exceptionStackTrace;
}


/**
 * Renders the printed stack trace into a StringWriter through a PrintWriter and returns its buffer
 * as text.
 */
public static String getStackTraceAsString(Exception e){
	StringBuffer stringVal = null;
	StringWriter sw = new StringWriter(); 
	PrintWriter pw = new PrintWriter(sw);
	try {
		e.printStackTrace(pw);
		pw.close();
		stringVal = sw.getBuffer();
		sw.close();
	}catch(Exception ex){}
	return stringVal.toString();		
}

private void getTableNamesFromMetaData(NSMutableDictionary dictionary,DatabaseMetaData dbmd,String schema,boolean visible){
}

/**
 * Null until connect, setConnectionSettings or preferencesDidChange supplies settings.
 */
ConnectionSettings getConnectionSettings(){
	return _connectionSettings;
}
public NSDictionary getConnectionSettingsDictionary(){
	return _connectionSettings.getSettingsAsDictionary();
}
/**
 * Applies the dictionary to the current settings and to the open connection's autocommit. The
 * settings are saved only when persistSettings is true.
 */
public void setConnectionSettingsDictionary(NSDictionary settingsDictionary,boolean persistSettings){
	updateConnectionSettings(settingsDictionary);
	if (persistSettings){
		_connectionSettings.save();
	}
}	
public void resetConnectionSettings(){
	_connectionSettings.reset();
}
public void saveConnectionSettings(){
	_connectionSettings.save();
}
public boolean customConnectionSettingsExist(){
	return _connectionSettings.customSettingsExist();
}

public void setConnectionSettings(ConnectionSettings settings){
	_connectionSettings = settings;
}
public void setConnectionSettings(){
	setConnectionSettings(new ConnectionSettings());
}

/**
 * Changes take effect on the open connection immediately through setAutoCommit, which pushes a
 * driver error instead of caching it.
 */
public void updateConnectionSettings(NSDictionary settingsDictionary){	
	_connectionSettings.updateConnectionSettings(settingsDictionary);
	setAutoCommit(_connectionSettings.getAutoCommit());
}

/**
 * Returns null when there is no connection. Callers that chain a call onto the result without a
 * null check then throw NullPointerException inside their own try blocks.
 */
DatabaseMetaData getMetaData() throws Exception{
DatabaseMetaData md = null;
	if (getConnection() != null){
	md = getConnection().getMetaData();
	}
	return md;
}

/**
 * Builds the connection-information table as rows of [label, value text]. Each property is read in
 * its own try, so a driver that throws for one property just loses that row. Booleans and the
 * connection count are turned into strings. Returns null when there is no metadata.
 */
NSMutableArray getDisplayedMetaData(){
NSMutableArray metaData = new NSMutableArray();
NSMutableArray dataArray = new NSMutableArray();
DatabaseMetaData md = null;
	try{
		md = getMetaData();
	}catch(Exception e){	
	}
	if (md == null) return null;
	
	// The first row reuses the array created above; every later row gets a new array so rows never
	// share storage.
	try{
	dataArray.addObject("User Name");
	dataArray.addObject(md.getUserName());
	metaData.addObject(dataArray);
	}catch(Exception e){	
	}
	try{
	dataArray = new NSMutableArray();
	dataArray.addObject("URL");
	dataArray.addObject(md.getURL());
	metaData.addObject(dataArray);
	}catch(Exception e){	
	}
	try{
	dataArray = new NSMutableArray();
	dataArray.addObject("Product Name");
	dataArray.addObject(md.getDatabaseProductName());
	metaData.addObject(dataArray);
	}catch(Exception e){	
	}
	try{
	dataArray = new NSMutableArray();
	dataArray.addObject("Product Version");
	dataArray.addObject(md.getDatabaseProductVersion());
	metaData.addObject(dataArray);
	}catch(Exception e){	
	}
	try{
	dataArray = new NSMutableArray();
	dataArray.addObject("JDBC Driver Name");
	dataArray.addObject(md.getDriverName());
	metaData.addObject(dataArray);
	}catch(Exception e){	
	}
	try{
	dataArray = new NSMutableArray();
	dataArray.addObject("JDBC Driver Version");
	dataArray.addObject(md.getDriverVersion());
	metaData.addObject(dataArray);
	}catch(Exception e){	
	}	
	try{
	dataArray = new NSMutableArray();
	dataArray.addObject("Maximum Connections");
	dataArray.addObject(new Integer(md.getMaxConnections()).toString());
	metaData.addObject(dataArray);
	}catch(Exception e){	
	}
	try{
	dataArray = new NSMutableArray();
	dataArray.addObject("Database is in read-only mode");
	dataArray.addObject(new Boolean(md.isReadOnly()).toString());
	metaData.addObject(dataArray);
	}catch(Exception e){	
	}	
	try{
	dataArray = new NSMutableArray();
	dataArray.addObject("ANSI92 full SQL grammar supported");
	dataArray.addObject(new Boolean(md.supportsANSI92FullSQL()).toString());
	metaData.addObject(dataArray);
	}catch(Exception e){	
	}	
	try{
	dataArray = new NSMutableArray();
	dataArray.addObject("ANSI92 entry level SQL grammar supported");
	dataArray.addObject(new Boolean(md.supportsANSI92EntryLevelSQL()).toString());
	metaData.addObject(dataArray);
	}catch(Exception e){	
	}
	try{
	dataArray = new NSMutableArray();
	dataArray.addObject("ANSI92 intermediate SQL grammar");
	dataArray.addObject(new Boolean(md.supportsANSI92IntermediateSQL()).toString());
	metaData.addObject(dataArray);
	}catch(Exception e){	
	}
	try{
	dataArray = new NSMutableArray();
	dataArray.addObject("Column aliasing");
	dataArray.addObject(new Boolean(md.supportsColumnAliasing()).toString());
	metaData.addObject(dataArray);
	}catch(Exception e){	
	}
	try{
	dataArray = new NSMutableArray();
	dataArray.addObject("ODBC Core SQL grammar");
	dataArray.addObject(new Boolean(md.supportsCoreSQLGrammar()).toString());
	metaData.addObject(dataArray);
	}catch(Exception e){	
	}
	try{
	dataArray = new NSMutableArray();
	dataArray.addObject("Expressions in ORDER BY lists");
	dataArray.addObject(new Boolean(md.supportsExpressionsInOrderBy()).toString());
	metaData.addObject(dataArray);
	}catch(Exception e){	
	}
	try{
	dataArray = new NSMutableArray();
	dataArray.addObject("ODBC Extended SQL grammar");
	dataArray.addObject(new Boolean(md.supportsExtendedSQLGrammar()).toString());
	metaData.addObject(dataArray);
	}catch(Exception e){	
	}
	try{
	dataArray = new NSMutableArray();
	dataArray.addObject("Full nested outer joins");
	dataArray.addObject(new Boolean(md.supportsFullOuterJoins()).toString());
	metaData.addObject(dataArray);
	}catch(Exception e){	
	}
	try{
	dataArray = new NSMutableArray();
	dataArray.addObject("GROUP BY clause");
	dataArray.addObject(new Boolean(md.supportsGroupBy()).toString());
	metaData.addObject(dataArray);
	}catch(Exception e){	
	}
	try{
	dataArray = new NSMutableArray();
	dataArray.addObject("Outer joins");
	dataArray.addObject(new Boolean(md.supportsOuterJoins()).toString());
	metaData.addObject(dataArray);
	}catch(Exception e){	
	}
	try{
	dataArray = new NSMutableArray();
	dataArray.addObject("SELECT for UPDATE");
	dataArray.addObject(new Boolean(md.supportsSelectForUpdate()).toString());
	metaData.addObject(dataArray);
	}catch(Exception e){	
	}
	try{
	dataArray = new NSMutableArray();
	dataArray.addObject("Stored procedure calls using the stored procedure escape syntax");
	dataArray.addObject(new Boolean(md.supportsStoredProcedures()).toString());
	metaData.addObject(dataArray);
	}catch(Exception e){	
	}
	try{
	dataArray = new NSMutableArray();
	dataArray.addObject("Transactions");
	dataArray.addObject(new Boolean(md.supportsTransactions()).toString());
	metaData.addObject(dataArray);
	}catch(Exception e){	
	}
	try{
	dataArray = new NSMutableArray();
	dataArray.addObject("SQL UNION");
	dataArray.addObject(new Boolean(md.supportsUnion()).toString());
	metaData.addObject(dataArray);
	}catch(Exception e){	
	}
	try{
	dataArray = new NSMutableArray();
	dataArray.addObject("SQL UNION ALL");
	dataArray.addObject(new Boolean(md.supportsUnionAll()).toString());
	metaData.addObject(dataArray);
	}catch(Exception e){	
	}
	try{
	dataArray = new NSMutableArray();
	dataArray.addObject("All procedures are callable");
	dataArray.addObject(new Boolean(md.allProceduresAreCallable()).toString());
	metaData.addObject(dataArray);
	}catch(Exception e){	
	}
	try{
	dataArray = new NSMutableArray();
	dataArray.addObject("All tables are selectable");
	dataArray.addObject(new Boolean(md.allTablesAreSelectable()).toString());
	metaData.addObject(dataArray);
	}catch(Exception e){	
	}
	try{
	dataArray = new NSMutableArray();
	dataArray.addObject("Supports subqueries in comparisons");
	dataArray.addObject(new Boolean(md.supportsSubqueriesInComparisons()).toString());
	metaData.addObject(dataArray);
	}catch(Exception e){	
	}
	try{
	dataArray = new NSMutableArray();
	dataArray.addObject("Supports subqueries in exists");
	dataArray.addObject(new Boolean(md.supportsSubqueriesInExists()).toString());
	metaData.addObject(dataArray);
	}catch(Exception e){	
	}
	try{
	dataArray = new NSMutableArray();
	dataArray.addObject("Supports subqueries in ins");
	dataArray.addObject(new Boolean(md.supportsSubqueriesInIns()).toString());
	metaData.addObject(dataArray);
	}catch(Exception e){	
	}
	try{
	dataArray = new NSMutableArray();
	dataArray.addObject("Supports subqueries in qualifieds");
	dataArray.addObject(new Boolean(md.supportsSubqueriesInQuantifieds()).toString());
	metaData.addObject(dataArray);
	}catch(Exception e){	
	}
	try{
	dataArray = new NSMutableArray();
	dataArray.addObject("Supports mixed case identifiers");
	dataArray.addObject(new Boolean(md.supportsMixedCaseIdentifiers()).toString());
	metaData.addObject(dataArray);
	}catch(Exception e){	
	}
	try{
	dataArray = new NSMutableArray();
	dataArray.addObject("supports alter table with add column");
	dataArray.addObject(new Boolean(md.supportsAlterTableWithAddColumn()).toString());
	metaData.addObject(dataArray);
	}catch(Exception e){	
	}
	try{
	dataArray = new NSMutableArray();
	dataArray.addObject("supports alter table with drop column");
	dataArray.addObject(new Boolean(md.supportsAlterTableWithDropColumn()).toString());
	metaData.addObject(dataArray);
	}catch(Exception e){	
	}
return metaData;
}

/**
 * Rebuilds settings from the stored configuration identifier, or defaults when none was set. It
 * then posts ConnectionSettingsDidChange with this manager as the object. Unlike
 * updateConnectionSettings it does not touch the open connection's autocommit.
 */
public void preferencesDidChange(NSNotification aNotification){
	if (_configurationIdentifier != null){
		setConnectionSettings(new ConnectionSettings(_configurationIdentifier));
	}else {
		setConnectionSettings(new ConnectionSettings());
	}
	NSNotificationCenter.defaultCenter().postNotification("ConnectionSettingsDidChange", this);
}

/**
 * This method can execute a statement that is a DESCRIBE statement. It will return the metadata to the delegate.
 */
	void doDescribe(final String query, final int mode) {
		// Runs on the calling thread and never sets _thread. SQLUtils turns the DESCRIBE text into
		// rows and fills columnNames, and the result is stored the same way a worker's is. The
		// finally block posts the application-defined event on success and on failure, though only
		// SQLException is caught.
		long startTime = System.currentTimeMillis();
		try{
			DatabaseMetaData dbmd = getConnection().getMetaData();
			NSMutableArray columnNames = new NSMutableArray();		
			NSMutableArray rows = SQLUtils.doDescribe(query, dbmd,columnNames);
			String elapsedTimeString = AbstractThread.formatElapsedTime( System.currentTimeMillis() - startTime );
			queryThreadFinished(columnNames, rows, elapsedTimeString, null);						
		}catch(SQLException e){
			e.printStackTrace();
			queryThreadFinished(null,null,null,e);
		}finally {
			NSEvent evt = NSEvent.otherEvent(NSEvent.ApplicationDefined, new NSPoint(0, 0), 0, 0, mode, null, (short) - 1, 0, -1);
			NSApplication.sharedApplication().postEvent(evt, true);
		}
	}

	public void setMessageText(String t){
		_messageText = t;
	}
	public String getMessageText() {
		return _messageText;
	}
	/**
	 * Maps a DatabaseMetaData key rule to a label and returns empty text for anything else. The
	 * deferrability constants have values distinct from the update/delete rule constants, so one
	 * method labels both kinds.
	 */
	public static String getForeignKeyRuleString(short rule) {
		String retVal = "";
		if (rule == DatabaseMetaData.importedKeyNoAction) {
			retVal = "No Action";
		}else if (rule == DatabaseMetaData.importedKeyCascade) {
			retVal = "Cascade";
		}else if (rule == DatabaseMetaData.importedKeySetNull) {
			retVal = "Set Null";
		}else if (rule == DatabaseMetaData.importedKeySetDefault) {
			retVal = "Set Default";
		}else if (rule == DatabaseMetaData.importedKeyRestrict) {
			retVal = "Restrict";
		}else if (rule == DatabaseMetaData.importedKeyInitiallyDeferred) {
			retVal = "Initially Deferred";
		}else if (rule == DatabaseMetaData.importedKeyInitiallyImmediate) {
			retVal = "Initially Immediate";
		}else if (rule == DatabaseMetaData.importedKeyNotDeferrable) {
			retVal = "Not Deferrable";
		}
		return retVal;
	}
	/**
	 * Maps the index type reported by getIndexInfo to a label; unknown values give empty text.
	 */
	public static String getIndexTypeName(short type){
		if (type == DatabaseMetaData.tableIndexClustered){
			return "Clustered";
		}else if (type == DatabaseMetaData.tableIndexHashed){
			return "Hashed";
		}else if (type == DatabaseMetaData.tableIndexOther){
			return "Other";
		}else if (type == DatabaseMetaData.tableIndexStatistic){
			return "Statistic";
		}else{
			return "";
		}
	}
/**
 * Labels the parameter role reported by getProcedureColumns; unlisted codes give empty text.
 */
public static String getProcedureColumnTypeString(int type){
	String typeVal = "";
	if (type == DatabaseMetaData.procedureColumnUnknown){
		typeVal = "UNKNOWN";
	}else if (type == DatabaseMetaData.procedureColumnIn){
		typeVal = "IN";
	}else if (type == DatabaseMetaData.procedureColumnInOut){
		typeVal = "IN/OUT";
	}else if (type == DatabaseMetaData.procedureColumnOut){
		typeVal = "OUT";
	}else if (type == DatabaseMetaData.procedureColumnReturn){
		typeVal = "RETURN";
	}else if (type == DatabaseMetaData.procedureColumnResult){
		typeVal = "RESULT";
	}else{
		typeVal = "";
	}
	return typeVal;
}

/**
 * Uses the procedure nullability constants; values they do not cover give empty text.
 */
public static String getNullableString(int isNullable){
	String nullString = "";
	if (isNullable == DatabaseMetaData.procedureNoNulls){
		nullString = "NO NULLS";
	}else if (isNullable == DatabaseMetaData.procedureNullable){
		nullString = "NULLABLE";
	}else if (isNullable == DatabaseMetaData.procedureNullableUnknown){
		nullString = "UNKNOWN";
	}
	return nullString;	
}

/**
 * Only LONGVARCHAR, VARCHAR and CHAR count, so national character and CLOB types return false.
 */
public static boolean isCharType(int type){
	return (type == Types.LONGVARCHAR || type == Types.VARCHAR || type == Types.CHAR);
}

/**
 * Returns null when not connected or when the driver throws; the error is discarded.
 */
public String getURL(){
	
	String url = null;
	try{
		DatabaseMetaData dbmd = getMetaData();
		if (dbmd != null){
			url = dbmd.getURL();
		}
	}catch(Exception e){
		
	}
	return url;
}

/**
 * This lookup and the two after it return false when not connected or on a driver error. A false
 * result therefore does not separate 'no' from 'could not ask'.
 */
public boolean storesLowerCaseIdentifiers(){
	boolean storesLower = false;
	try{
		DatabaseMetaData dbmd = getMetaData();
		if (dbmd != null){
			storesLower = dbmd.storesLowerCaseIdentifiers();
		}
	}catch(Exception e){		
	}
	return storesLower;
}


public boolean storesMixedCaseIdentifiers(){
	boolean storesMixed = false;
	try{
		DatabaseMetaData dbmd = getMetaData();
		if (dbmd != null){
			storesMixed = dbmd.storesMixedCaseIdentifiers();
		}
	}catch(Exception e){		
	}
	return storesMixed;
}

public boolean storesUpperCaseIdentifiers(){
	boolean storesUpper = false;
	try{
		DatabaseMetaData dbmd = getMetaData();
		if (dbmd != null){
			storesUpper = dbmd.storesUpperCaseIdentifiers();
		}
	}catch(Exception e){		
	}
	return storesUpper;
}

/**
 * False when not connected or on error, the same as an explicit no from the driver.
 */
public boolean supportsStoredProcedures(){
	boolean supports = false;
	try{
		DatabaseMetaData dbmd = getMetaData();
		if (dbmd != null){
			supports = dbmd.supportsStoredProcedures();
		}
	}catch(Exception e){		
	}
	return supports;
}

/**
 * Decided by product-name substrings alone. getDBProductName gives empty text when not connected,
 * so this is false then.
 */
public boolean supportsTriggers(){
	String dbName = getDBProductName();
	if (dbName.indexOf("Sybase") != -1 || dbName.indexOf("Adaptive Server Enterprise") != -1 ||
	dbName.indexOf("Microsoft SQL Server") != -1 || dbName.indexOf("Oracle") != -1){
		return true;
	}else{
		return false;
	}
}

/**
 * Only product names containing 'Oracle' report sequence support.
 */
public boolean supportsSequences(){
	String dbName = getDBProductName();
	if (dbName.indexOf("Oracle") != -1 ){
		return true;
	}else{
		return false;
	}	
}

/**
 * Lists procedures as dictionaries. The catalog argument is not passed, and the lookup uses a null
 * catalog. Errors are pushed onto the exception stack, and the entries read before the error are
 * returned.
 */
public NSArray getProcedures (String catalog,String schemaPattern,String procPattern){
	NSMutableArray procedures = new NSMutableArray();
	ResultSet rs = null;
	try{
		rs = getMetaData().getProcedures(null, schemaPattern, procPattern);
		while (rs.next()){
		procedures.addObject(procedureDictionaryForResultSet(rs));
		}
		// Closed and nulled here, so the finally block only closes it on the error path.
		rs.close();
		rs = null;
	}catch(Exception e){
		pushException(e);
	}finally{
		try{
		if (rs != null) rs.close();
		}catch(SQLException sqle){
			
		}
	}
	return procedures;
}

/**
 * Collects procedure names from column 3. Like getProcedures, it passes a null catalog, and errors
 * are pushed.
 */
public NSMutableArray getProcedureNames(String catalog,String schema,String procedurePattern){
	NSMutableArray procedureNames = new NSMutableArray();
	ResultSet rs = null;
	try{
		rs = getMetaData().getProcedures(null, schema, procedurePattern);
		if (rs != null){
		String name;
		for(;rs.next();){
			name = rs.getString(3);
			// A name is cut at its first semicolon, so 'report;1' becomes 'report'.
			if (name.indexOf(';') != -1){
				name = name.substring(0,name.indexOf(';'));
			}
			procedureNames.addObject(name);	
		}
		rs.close();
		rs = null;
		}
	}catch(Exception e){
		pushException(e);
	}finally{
		try{
		if (rs != null) rs.close();
		}catch(SQLException sqle){
			
		}
	}
	return procedureNames;
}

/**
 * Passes % for both arguments. In the default branch, % as the schema pattern matches every
 * schema.
 */
public NSArray getTables(){
return getTables("%","%");
}

/**
 * Gathers table dictionaries, using a strategy chosen by product name and URL. Errors outside the
 * per-catalog and per-schema loops are printed and pushed, and the tables gathered so far are
 * returned.
 */
public NSArray getTables(String schema,String tablePattern){
	NSMutableArray tables = new NSMutableArray();
	ResultSet rs = null;
	try{
		if (getMetaData().getDatabaseProductName().indexOf("Sybase") == -1 && getMetaData().getDatabaseProductName().indexOf("Adaptive Server Enterprise") == -1 && getMetaData().getDatabaseProductName().indexOf("FrontBase") == -1){
			// Microsoft on a jdbc:sqljdbc URL treats the schema argument as the catalog and
			// queries every schema the driver lists. A getTables failure for one schema is pushed
			// and the loop moves on.
			if (getMetaData().getDatabaseProductName().indexOf("Microsoft") != -1 && getMetaData().getURL().startsWith("jdbc:sqljdbc")){
				String catalog = schema;
				Vector schemas = new Vector();
				ResultSet rs2 = getMetaData().getSchemas();
			
				while (rs2.next()) {
					schemas.add(rs2.getString(1));
				}
				rs2.close();
				for (int i = 0; i < schemas.size(); i++) {
					try {
						rs = getMetaData().getTables(catalog, (String) schemas.get(i), tablePattern, null);
						try{
						while (rs.next()) {
							tables.addObject(tableDictionaryForResultSet(rs));
						}
						} catch (Exception e2) {
							e2.printStackTrace();
						} finally {
							rs.close();
						}
					} catch (SQLException sqle) {
						sqle.printStackTrace();
						pushException(sqle);
					}
				}
			}else if (getMetaData().getDatabaseProductName().indexOf("HSQL") != -1){
				// HSQL ignores schema and asks for these four table types by name; the other
				// branches pass null types.
				String types[] ={"TABLE","SYSTEM TABLE","GLOBAL TEMPORARY","VIEW"};
				rs = getMetaData().getTables(null, null, tablePattern, types);
				while (rs.next()){
					tables.addObject(tableDictionaryForResultSet(rs));
				}
				rs.close();
				rs = null;		
			}else{
				// Single lookup with a null catalog and the caller's schema pattern.
				rs = getMetaData().getTables(null, schema, tablePattern, null);
				while (rs.next()){
					tables.addObject(tableDictionaryForResultSet(rs));
				}
				rs.close();
				rs = null;
			}
		}else{
			// Sybase, Adaptive Server Enterprise and FrontBase are read catalog by catalog, with
			// schema as the schema pattern. A failure in one catalog is pushed and the next
			// catalog is tried.
			Vector catalogs = new Vector();
			ResultSet rs2 = getMetaData().getCatalogs();
			while (rs2.next()){
				catalogs.add(rs2.getString(1));
			}
			rs2.close();
			for(int i = 0;i < catalogs.size();i++){
				try{
					rs = getMetaData().getTables((String)catalogs.get(i),schema, tablePattern, null);
					while (rs.next()){
						tables.addObject(tableDictionaryForResultSet(rs));
					}
				}catch(SQLException sqle){
					sqle.printStackTrace();
					pushException(sqle);
				}finally{
					if (rs != null) rs.close();
				}
			}
		}
	}catch(Exception e){
		e.printStackTrace();
		pushException(e);
	}finally{
		try{
		if (rs != null) rs.close();
		}catch(SQLException sqle){
			
		}
	}
	return tables;	
}

/**
 * Returns null without a connection. Trigger names come from the vendor helper for the table. Each
 * name becomes a dictionary holding the caller's catalog and schema, not values read back.
 * Microsoft triggers are listed only when schema equals owner, and PostgreSQL and other products
 * give an empty array.
 */
public NSArray getTriggers(String catalog,String schema,String owner,String table){
	NSMutableArray triggers = new NSMutableArray();
	if (getConnection() == null) return null;
	try{
		if (getDBProductName().indexOf("Oracle") != -1){
			ArrayList triggerNames = OracleTriggerMetaData.getTriggerNames(table,getConnection());
			for(int i = 0;i < triggerNames.size();i++){
				triggers.addObject(triggerDictionaryForName((String)triggerNames.get(i),catalog,schema));
			}
		}else if (getDBProductName().indexOf("Microsoft") != -1){
			if (schema.equals(owner)){
				ArrayList triggerNames = SQLServerTriggerMetaData.getTriggerNames(table,getConnection());
				for(int i = 0;i < triggerNames.size();i++){
					triggers.addObject(triggerDictionaryForName((String)triggerNames.get(i),catalog,schema));
				}
			}
		}else if (getDBProductName().indexOf("Sybase") != -1 || getDBProductName().indexOf("Adaptive Server Enterprise") != -1){
			ArrayList triggerNames = SybaseTriggerMetaData.getTriggerNames(table,getConnection());
			for(int i = 0;i < triggerNames.size();i++){
				triggers.addObject(triggerDictionaryForName((String)triggerNames.get(i),catalog,schema));
			}			
		}else if (getDBProductName().indexOf("PostgreSQL") != -1){
		
		}
	}catch(Exception e){
		e.printStackTrace();
		pushException(e);
	}finally{
		
	}
	return triggers;
}

/**
 * Always returns a new empty array; trigger listing is done by getTriggers.
 */
public NSMutableArray getTriggerNames(String catalog,String schema,String table){
	NSMutableArray names = new NSMutableArray();
	return names;
}

/**
 * Returns null without a connection. It returns empty text for products without a trigger helper,
 * and also when the helper throws, in which case the error is pushed.
 */
public String getTextForTrigger(String triggerName){
	String text = "";
	if (getConnection() == null) return null;
	try{
		if (getDBProductName().indexOf("Oracle") != -1){
			text = OracleTriggerMetaData.getTriggerText(triggerName,getConnection());
		}else if (getDBProductName().indexOf("Microsoft") != -1){
			text = SQLServerTriggerMetaData.getTriggerText(triggerName,getConnection());
		}else if (getDBProductName().indexOf("Sybase") != -1 || getDBProductName().indexOf("Adaptive Server Enterprise")!= -1){
			text = SybaseTriggerMetaData.getTriggerText(triggerName,getConnection());			
		}
	}catch(Exception e){
		e.printStackTrace();
		pushException(e);
	}finally{
		
	}
	return text;
}

/**
 * Only 'Oracle' products list sequences here: names come from the helper for owner, and each is
 * wrapped with the caller's catalog and schema. Other products give an empty array, and no
 * connection gives null.
 */
public NSArray getSequences(String catalog,String schema,String seqPattern,String owner){
	NSMutableArray sequences = new NSMutableArray();
	if (getConnection() == null) return null;
	try{
		if (getDBProductName().indexOf("Oracle") != -1){
			ArrayList sequenceNames = OracleSequenceMetaData.getSequenceNames(owner,getConnection());
			for(int i = 0;i < sequenceNames.size();i++){
				sequences.addObject(sequenceDictionaryForName((String)sequenceNames.get(i),catalog,schema));
			}
		}
	}catch(Exception e){
		e.printStackTrace();
		pushException(e);
	}finally{
		
	}
	return sequences;
}

/**
 * Returns null without a connection. It gives empty text for products other than 'Oracle' and on
 * error, and the error is pushed.
 */
public String getTextForSequence(String sequenceName){
	String text = "";
	if (getConnection() == null) return null;
	try{
		if (getDBProductName().indexOf("Oracle") != -1){
			text = OracleSequenceMetaData.getSequenceText(sequenceName,getConnection());
		}
	}catch(Exception e){
		e.printStackTrace();
		pushException(e);
	}finally{
		
	}
	return text;
}

/**
 * Passes null schema names, so the full fetch asks the database for its schema list.
 */
public NSDictionary fetchDatabaseKeywordsForSchema(String catalog){
	return fetchDatabaseKeywordsForSchema(catalog, null);
}

	/**
	 * Background variant that starts a SchemaKeywordFetchThread as the tracked worker. Unlike the
	 * query paths, it assigns _thread without checking isBusy. If construction throws, the failure
	 * path stores null keywords.
	 */
	void fetchDatabaseKeywordsForSchemaNew(String catalog,NSArray schemaNames,int windowNumber){		
		try{
			_thread = new SchemaKeywordFetchThread(catalog,schemaNames,this,windowNumber);					
			if (_thread != null) {
				_thread.start();
			}
		}catch(Exception e){
			e.printStackTrace();
			keywordFetchThreadFinished(null,e);
		}
	}

/**
 * Builds a keyword dictionary for the catalog. For each schema it holds a dictionary from table
 * name to column names. It also holds flat TABLE_NAMES, COLUMN_NAMES, PROCEDURE_NAMES and
 * PROCEDURE_COLUMN_NAMES arrays across all schemas. The flat arrays keep duplicates, so a table
 * present in two schemas appears twice. getSchemaNames returns null when not connected, so a
 * connection is needed when schemaNames is null.
 */
public NSDictionary fetchDatabaseKeywordsForSchema(String catalog,NSArray schemaNames){
	NSMutableArray tableNames = new NSMutableArray();
	NSMutableArray columnNames = new NSMutableArray();
	NSMutableArray procedureNames = new NSMutableArray();
	NSMutableArray procedureColumnNames = new NSMutableArray();
	NSArray tempNames = null;
	NSMutableDictionary database = new NSMutableDictionary();
	NSMutableDictionary tableDictionary;
	NSMutableDictionary procedureDictionary;
	NSArray schemas;
	if (schemaNames == null){
		schemas = getSchemaNames();
	}else {
		schemas =schemaNames;
	}
	// SCHEMA_NAMES is only set when at least one schema exists.
	if (schemas.count() > 0){
		database.setObjectForKey(schemas,"SCHEMA_NAMES");
		for(int i = 0;i < schemas.count();i++){
			tableDictionary = new NSMutableDictionary();
			String schema = (String)schemas.objectAtIndex(i);
			tempNames = getTableNames(schema, catalog);
			tableNames.addObjectsFromArray(tempNames);
			for(int j = 0;j < tempNames.count();j++){
				String tableName = (String)tempNames.objectAtIndex(j);
				NSArray colNames = getColumnNamesForTable(catalog, schema, tableName, "%");
				columnNames.addObjectsFromArray(colNames);
				tableDictionary.setObjectForKey(colNames,tableName);
			}
			database.setObjectForKey(tableDictionary,schema);
			// Procedures are read only for schemas that have at least one table. Example: a schema
			// with tables A and B stores {A: colsA, B: colsB} under its name. Its procedures and
			// their parameter names then join the flat procedure lists.
			if (tempNames.count() > 0){
				procedureDictionary = new NSMutableDictionary();
				// tempNames is reused for procedure names, because the table loop has finished
				// with it.
				tempNames = getProcedureNames(catalog,schema,"%");
				for(int k = 0;k < tempNames.count();k++){
					String procedure = (String)tempNames.objectAtIndex(k);
					procedureNames.addObject(procedure);
					NSArray colNames = getColumnNamesForProcedure(catalog,schema,procedure,"%");
					procedureColumnNames.addObjectsFromArray(colNames);
					procedureDictionary.setObjectForKey(colNames,procedure);
				}
			}
		}		
	}else{
		// With no schemas, tables are read with an empty schema string and filed under the key
		// Default.
		tableDictionary = new NSMutableDictionary();
		tempNames = getTableNames("",catalog);
			tableNames.addObjectsFromArray(tempNames);	
			for(int j = 0;j < tempNames.count();j++){
				String tableName = (String)tempNames.objectAtIndex(j);
				NSArray colNames = getColumnNamesForTable(catalog, "", tableName, "%");
				columnNames.addObjectsFromArray(colNames);
				tableDictionary.setObjectForKey(colNames,tableName);
			}
		database.setObjectForKey(tableDictionary,"Default");
		if (tempNames.count() > 0){
			procedureDictionary = new NSMutableDictionary();
			tempNames = getProcedureNames(catalog,"","%");
			for(int k = 0;k < tempNames.count();k++){
				String procedure = (String)tempNames.objectAtIndex(k);
				procedureNames.addObject(procedure);
				NSArray colNames = getColumnNamesForProcedure(catalog,"",procedure,"%");
				procedureColumnNames.addObjectsFromArray(colNames);
				procedureDictionary.setObjectForKey(colNames,procedure);
			}
		}
	}
	
	database.setObjectForKey(tableNames,"TABLE_NAMES");
	database.setObjectForKey(columnNames,"COLUMN_NAMES");
	database.setObjectForKey(procedureNames,"PROCEDURE_NAMES");
	database.setObjectForKey(procedureColumnNames,"PROCEDURE_COLUMN_NAMES");
	
	return database;
}

public void setDatabaseKeywordsForSchema(NSDictionary keywords){
	_databaseKeywordsForSchema = keywords;	
}

public NSDictionary getDatabaseKeywordsForSchema(){
	return _databaseKeywordsForSchema;
}

/**
 * Reads the driver's table types and trims surrounding spaces from each. Errors are printed, and
 * the types read so far are returned.
 */
public NSMutableArray getTableTypes(){
	NSMutableArray types = new NSMutableArray();
	try{
		ResultSet rs = getMetaData().getTableTypes();
		while (rs.next()){
			String type = rs.getString(1).trim();
			types.addObject(type);
		}
		rs.close();
	}catch(Exception e){
		e.printStackTrace();
	}
	return types;
}

/**
 * Returns bare table names, with a null name turned into empty text. Errors are printed, not
 * pushed, and the names gathered so far are returned. Each branch picks catalogs and types
 * differently, as noted below.
 */
public NSArray getTableNames(String schema,String catalog){
	NSMutableArray tableNames = new NSMutableArray();
	ResultSet rs = null;
	try{
		if (getMetaData().getDatabaseProductName().indexOf("Sybase") != -1 || getMetaData().getDatabaseProductName().indexOf("Adaptive Server Enterprise") != -1 || getMetaData().getDatabaseProductName().indexOf("FrontBase") != -1){
			Vector catalogs = new Vector();
			ResultSet rs2 = getMetaData().getCatalogs();
			while (rs2.next()){
				// A null catalog keeps every catalog. Otherwise only catalogs equal to it ignoring
				// case are kept, so 'sales' matches a catalog reported as 'SALES'.
				if (catalog == null || (catalog != null && catalog.toLowerCase().equals(rs2.getString(1).toLowerCase()))) {
			   		catalogs.add(rs2.getString(1));
				}
			}
			rs2.close();
			for(int i = 0;i < catalogs.size();i++){
				try{
					rs = getMetaData().getTables((String)catalogs.get(i), schema, "%", null);
					while (rs.next()){
						tableNames.addObject(handleNullValue(rs.getString(3)));
					}
				}catch(SQLException sqle){
					sqle.printStackTrace();
				}finally{
					if (rs != null) rs.close();
				}
			}
		}else if (getMetaData().getDatabaseProductName().indexOf("Microsoft") != -1 && getMetaData().getURL().startsWith("jdbc:sqlserver")){
			Vector catalogs = new Vector();
			ResultSet rs2 = getMetaData().getCatalogs();
			while (rs2.next()){
				if (catalog == null || (catalog != null && catalog.toLowerCase().equals(rs2.getString(1).toLowerCase()))) {
			   		catalogs.add(rs2.getString(1));
				}
			}
			rs2.close();
			for(int i = 0;i < catalogs.size();i++){
				try{
					rs = getMetaData().getTables((String)catalogs.get(i), schema, "%", null);
					while (rs.next()){
						tableNames.addObject(handleNullValue(rs.getString(3)));
					}
				}catch(SQLException sqle){
					sqle.printStackTrace();
				}finally{
					if (rs != null) rs.close();
				}
			}
		}else if (getMetaData().getDatabaseProductName().indexOf("HSQL")!= -1){
			// HSQL ignores both arguments and asks for four fixed table types.
			String types[] = {"TABLE","SYSTEM TABLE","GLOBAL TEMPORARY","VIEW"};
			rs = getMetaData().getTables(null, null, "%", types);
			while (rs.next()){
				tableNames.addObject(handleNullValue(rs.getString(3)));
			}
			rs.close();
			rs = null;		
		}else{
			// Other products query catalog and schema directly with a % table pattern.
			rs = getMetaData().getTables(catalog, schema, "%", null);
			while (rs.next()){
				tableNames.addObject(handleNullValue(rs.getString(3)));
			}
			rs.close();
			rs = null;
		}
	}catch(Exception e){
		e.printStackTrace();
	}finally{
		try{
			if (rs != null) rs.close();
		}catch(SQLException sqle){
			
		}
	}
	return tableNames;	
}

/**
 * Copies the first five getTables columns into a dictionary, turning null into empty text. Column
 * 2 goes under the key TABLE_SCHEMA.
 */
private NSMutableDictionary tableDictionaryForResultSet(ResultSet rs)throws SQLException {
	NSMutableDictionary aTable = new NSMutableDictionary();
	aTable.setObjectForKey(handleNullValue(rs.getString(1)), "TABLE_CAT");
	aTable.setObjectForKey(handleNullValue(rs.getString(2)), "TABLE_SCHEMA");
	aTable.setObjectForKey(handleNullValue(rs.getString(3)), "TABLE_NAME");
	aTable.setObjectForKey(handleNullValue(rs.getString(4)), "TABLE_TYPE");
	aTable.setObjectForKey(handleNullValue(rs.getString(5)), "REMARKS");	
	return aTable;
}

/**
 * Stores columns 1 to 3 and 7, plus the procedure type both as numeric text and as a label. Type
 * codes outside the three known ones leave the label empty.
 */
private NSMutableDictionary procedureDictionaryForResultSet(ResultSet rs)throws SQLException {
	NSMutableDictionary aProcedure = new NSMutableDictionary();
	aProcedure.setObjectForKey(handleNullValue(rs.getString(1)), "PROCEDURE_CAT");
	aProcedure.setObjectForKey(handleNullValue(rs.getString(2)), "PROCEDURE_SCHEM");
	aProcedure.setObjectForKey(handleNullValue(rs.getString(3)), "PROCEDURE_NAME");	
	aProcedure.setObjectForKey(handleNullValue(rs.getString(7)), "REMARKS");
	int type = rs.getInt(8);
	String typeName = "";
	aProcedure.setObjectForKey(handleNullValue(String.valueOf(type)), "PROCEDURE_TYPE");
	if (type == DatabaseMetaData.procedureResultUnknown){
		typeName = "Unknown Result";
	}else if (type == DatabaseMetaData.procedureNoResult){
		typeName = "No Result Returned";
	}else if (type == DatabaseMetaData.procedureReturnsResult){
		typeName = "Returns Result";
	}
	aProcedure.setObjectForKey(handleNullValue(typeName),"PROCEDURE_TYPE_NAME");
	return aProcedure;
}

/**
 * Trigger and sequence dictionaries hold the names given by the caller, not values read from the
 * database.
 */
private NSMutableDictionary triggerDictionaryForName(String name,String catalog,String schema){
	NSMutableDictionary aTrigger = new NSMutableDictionary();
	aTrigger.setObjectForKey(handleNullValue(catalog),"TRIGGER_CAT");
	aTrigger.setObjectForKey(handleNullValue(schema),"TRIGGER_SCHEM");
	aTrigger.setObjectForKey(handleNullValue(name),"TRIGGER_NAME");
	
	return aTrigger;
}

private NSMutableDictionary sequenceDictionaryForName(String name,String catalog,String schema){
	NSMutableDictionary aSequence = new NSMutableDictionary();
	aSequence.setObjectForKey(handleNullValue(catalog),"SEQUENCE_CAT");
	aSequence.setObjectForKey(handleNullValue(schema),"SEQUENCE_SCHEM");
	aSequence.setObjectForKey(handleNullValue(name),"SEQUENCE_NAME");
	
	return aSequence;
}

/**
 * Uses the connection directly. Errors are printed, and the names collected so far are returned as
 * an immutable NSArray copy.
 */
public NSArray getTableNamesByCatalogSchemaTableName(String catalog,String schema,String table){
	NSMutableArray tables = new NSMutableArray();
	ResultSet rs = null;
	try{
		rs = getConnection().getMetaData().getTables(catalog, schema, table, null);
		while (rs.next()) {
			String t = rs.getString(3);
			tables.addObject(t);
		}
	}catch(Exception e){
		e.printStackTrace();
	}finally{
		try{
			if (rs != null) rs.close();
		}catch(SQLException sqle){}
	}
	return new NSArray(tables);
}

/**
 * Returns null when not connected. Errors are pushed, and the column dictionaries read so far are
 * returned.
 */
public NSArray getColumns(String catalog,String schema,String table,String column){
	NSMutableArray columns = new NSMutableArray();
	ResultSet rs = null;
	if (!isConnected()) return null;
	try{
		rs = getMetaData().getColumns(catalog, schema, table, column);
		while (rs.next()){
			columns.addObject(columnsDictionaryForResultSet(rs));
		}
	}catch(Exception e){
		e.printStackTrace();
		pushException(e);
	}finally{
		try{
			if (rs != null) rs.close();
		}catch(SQLException sqle){
			
		}
	}
	return columns;
}


/**
 * Null catalog and schema with % for columns, so a table name found in several schemas returns all
 * their columns together.
 */
public NSArray getColumnNamesForTable(String table){
	return getColumnNamesForTable(null, null, table, "%");
}

/**
 * Returns column names only, from column 4. Unlike getColumns, errors are only printed and not
 * pushed.
 */
public NSArray getColumnNamesForTable(String catalog,String schemaPattern,String tablePattern,String columnPattern){
	NSMutableArray columns = new NSMutableArray();
	ResultSet rs = null;
	if (!isConnected()) return null;
	try{
		rs = getMetaData().getColumns(catalog, schemaPattern, tablePattern, columnPattern);
		while (rs.next()){
			columns.addObject(handleNullValue(rs.getString(4)));
		}
	}catch(Exception e){
		e.printStackTrace();
	}finally {
		try {
			if (rs != null) rs.close();
		} catch(SQLException sqle) {

		}
	}
	return columns;
}

/**
 * Copies the getColumns fields by position. Positions 8 and 14 to 16 are not copied, and every
 * value is stored as text.
 */
private static NSMutableDictionary columnsDictionaryForResultSet(ResultSet rs) throws SQLException{
	NSMutableDictionary aColumn = new NSMutableDictionary();
	aColumn.setObjectForKey(handleNullValue(rs.getString(1)), "TABLE_CAT");
	aColumn.setObjectForKey(handleNullValue(rs.getString(2)), "TABLE_SCHEMA");
	aColumn.setObjectForKey(handleNullValue(rs.getString(3)), "TABLE_NAME");	
	aColumn.setObjectForKey(handleNullValue(rs.getString(4)), "COLUMN_NAME");
	aColumn.setObjectForKey(handleNullValue(rs.getString(5)), "DATA_TYPE");
	aColumn.setObjectForKey(handleNullValue(rs.getString(6)), "TYPE_NAME");
	aColumn.setObjectForKey(handleNullValue(rs.getString(7)), "COLUMN_SIZE");
	aColumn.setObjectForKey(handleNullValue(rs.getString(9)), "DECIMAL_DIGITS");
	aColumn.setObjectForKey(handleNullValue(rs.getString(10)), "NUM_PREC_RADIX");
	aColumn.setObjectForKey(handleNullValue(rs.getString(11)), "NULLABLE");
	aColumn.setObjectForKey(handleNullValue(rs.getString(12)), "REMARKS");
	aColumn.setObjectForKey(handleNullValue(rs.getString(13)), "COLUMN_DEF");
	aColumn.setObjectForKey(handleNullValue(rs.getString(17)), "ORDINAL_POSITION");
	aColumn.setObjectForKey(handleNullValue(rs.getString(18)), "IS_NULLABLE");
	return aColumn;
}

private static NSMutableDictionary procedureColumnsDictionaryForResultSet(ResultSet rs) throws SQLException{
	NSMutableDictionary aColumn = new NSMutableDictionary();
	aColumn.setObjectForKey(handleNullValue(rs.getString(1)), "PROCEDURE_CAT");
	aColumn.setObjectForKey(handleNullValue(rs.getString(2)), "PROCEDURE_SCHEM");
	aColumn.setObjectForKey(handleNullValue(rs.getString(3)), "PROCEDURE_NAME");	
	aColumn.setObjectForKey(handleNullValue(rs.getString(4)), "COLUMN_NAME");
	aColumn.setObjectForKey(handleNullValue(rs.getString(5)), "COLUMN_TYPE");
	aColumn.setObjectForKey(handleNullValue(rs.getString(6)), "DATA_TYPE");
	aColumn.setObjectForKey(handleNullValue(rs.getString(7)), "TYPE_NAME");
	aColumn.setObjectForKey(handleNullValue(rs.getString(8)), "PRECISION");
	aColumn.setObjectForKey(handleNullValue(rs.getString(9)), "LENGTH");
	aColumn.setObjectForKey(handleNullValue(rs.getString(10)), "SCALE");
	aColumn.setObjectForKey(handleNullValue(rs.getString(11)), "RADIX");
	aColumn.setObjectForKey(handleNullValue(rs.getString(12)), "NULLABLE");	
	aColumn.setObjectForKey(handleNullValue(rs.getString(13)), "REMARKS");
	return aColumn;
}

/**
 * Returns null when not connected. Each row becomes a dictionary of catalog, schema, table,
 * column, key sequence and key name, and errors are pushed.
 */
public NSArray getPrimaryKeys(String catalog,String schema,String table){
	NSMutableArray keys = new NSMutableArray();
	ResultSet rs = null;
	if (!isConnected()) return null;
	try{
		rs = getMetaData().getPrimaryKeys(catalog, schema, table);
		while (rs.next()){
			NSMutableDictionary key = primaryKeysDictionaryForResultSet(rs);
			keys.addObject(key);
		}

	}catch(Exception e){
		pushException(e);
	}finally{
		try{
			if (rs != null) rs.close();
		}catch(SQLException sqle){
			
		}
	}
	return keys;
}

private static NSMutableDictionary primaryKeysDictionaryForResultSet(ResultSet rs) throws SQLException{
	NSMutableDictionary key = new NSMutableDictionary();
	key.setObjectForKey(handleNullValue(rs.getString(1)), "TABLE_CAT");
	key.setObjectForKey(handleNullValue(rs.getString(2)), "TABLE_SCHEMA");
	key.setObjectForKey(handleNullValue(rs.getString(3)), "TABLE_NAME");	
	key.setObjectForKey(handleNullValue(rs.getString(4)), "COLUMN_NAME");
	key.setObjectForKey(handleNullValue(rs.getString(5)), "KEY_SEQ");
	key.setObjectForKey(handleNullValue(rs.getString(6)), "PK_NAME");	
	return key;
}

/**
 * Imported and exported keys share getKeysDictionaryForResultSet, so both lists use the same
 * dictionary keys.
 */
public NSArray getImportedKeys(String catalog,String schema,String table){
	NSMutableArray keys = new NSMutableArray();
	ResultSet rs = null;
	if (!isConnected()) return null;
	try{
		rs = getMetaData().getImportedKeys(catalog, schema, table);
		while (rs.next()){
			keys.addObject(getKeysDictionaryForResultSet(rs));
		}
	}catch(Exception e){
		pushException(e);
	}finally{
		try{
			if (rs != null) rs.close();
		}catch(SQLException sqle){
			
		}
	}
	return keys;
}

public NSArray getExportedKeys(String catalog,String schema,String table){
	NSMutableArray keys = new NSMutableArray();
	ResultSet rs = null;
	if (!isConnected()) return null;
	try{
		rs = getMetaData().getExportedKeys(catalog, schema, table);
		while (rs.next()){
			keys.addObject(getKeysDictionaryForResultSet(rs));
		}
	}catch(Exception e){
		pushException(e);
	}finally{
		try{
			if (rs != null) rs.close();
		}catch(SQLException sqle){
			
		}
	}
	return keys;
}

/**
 * Column 6 is not copied. Rule and deferrability codes stay numeric text, which must be parsed
 * before getForeignKeyRuleString can label them.
 */
private static NSMutableDictionary getKeysDictionaryForResultSet(ResultSet rs)throws SQLException{
	NSMutableDictionary key = new NSMutableDictionary();
	key.setObjectForKey(handleNullValue(rs.getString(1)), "PKTABLE_CAT");
	key.setObjectForKey(handleNullValue(rs.getString(2)), "PKTABLE_SCHEMA");
	key.setObjectForKey(handleNullValue(rs.getString(3)), "PKTABLE_NAME");	
	key.setObjectForKey(handleNullValue(rs.getString(4)), "PKCOLUMN_NAME");
	key.setObjectForKey(handleNullValue(rs.getString(5)), "FKTABLE_CAT");
	key.setObjectForKey(handleNullValue(rs.getString(7)), "FKTABLE_NAME");
	key.setObjectForKey(handleNullValue(rs.getString(8)), "FKCOLUMN_NAME");
	key.setObjectForKey(handleNullValue(rs.getString(9)), "KEY_SEQ");
	key.setObjectForKey(handleNullValue(rs.getString(10)), "UPDATE_RULE");
	key.setObjectForKey(handleNullValue(rs.getString(11)), "DELETE_RULE");
	key.setObjectForKey(handleNullValue(rs.getString(12)), "FK_NAME");
	key.setObjectForKey(handleNullValue(rs.getString(13)), "PK_NAME");
	key.setObjectForKey(handleNullValue(rs.getString(14)), "DEFERRABILITY");
	return key;
}

/**
 * Rows without a column name, such as table statistic rows, are skipped, so only per-column index
 * entries are returned.
 */
public NSArray getIndexInfo(String catalog,String schema,String table,boolean unique,boolean approximate){
	NSMutableArray infoDicts = new NSMutableArray();
	ResultSet rs = null;
	if (!isConnected()) return null;
	try{
		rs = getMetaData().getIndexInfo(catalog,schema,table,unique,approximate);
		while(rs.next()){		
			String columnName = rs.getString(9);		
			if (columnName != null){
				infoDicts.addObject(indexInfoDictionaryForResultSet(rs));
			}		
		}
	}catch(Exception e){
		pushException(e);
	}finally{
		try{
			if (rs != null) rs.close();
		}catch(SQLException sqle){
			
		}
	}
	return infoDicts;
}

private static NSMutableDictionary indexInfoDictionaryForResultSet(ResultSet rs)throws SQLException{
	NSMutableDictionary indexInfoDict = new NSMutableDictionary();
	indexInfoDict.setObjectForKey(handleNullValue(rs.getString(1)), "TABLE_CAT");
	indexInfoDict.setObjectForKey(handleNullValue(rs.getString(2)), "TABLE_SCHEMA");
	indexInfoDict.setObjectForKey(handleNullValue(rs.getString(3)), "TABLE_NAME");
	indexInfoDict.setObjectForKey(handleNullValue(rs.getString(4)), "NON_UNIQUE");
	indexInfoDict.setObjectForKey(handleNullValue(rs.getString(5)), "INDEX_QUALIFIER");
	indexInfoDict.setObjectForKey(handleNullValue(rs.getString(6)), "INDEX_NAME");
	indexInfoDict.setObjectForKey(handleNullValue(rs.getString(7)), "TYPE");
	indexInfoDict.setObjectForKey(handleNullValue(rs.getString(8)), "ORDINAL_POSITION");
	indexInfoDict.setObjectForKey(handleNullValue(rs.getString(9)), "COLUMN_NAME");
	indexInfoDict.setObjectForKey(handleNullValue(rs.getString(10)), "ASC_OR_DESC");
	indexInfoDict.setObjectForKey(handleNullValue(rs.getString(11)), "CARDINALITY");
	indexInfoDict.setObjectForKey(handleNullValue(rs.getString(12)), "PAGES");
	indexInfoDict.setObjectForKey(handleNullValue(rs.getString(13)), "FILTER_CONDITION");
	return indexInfoDict;
}

/**
 * The catalog and schema arguments are not passed; the lookup uses a null catalog and % for
 * schema. Same-named procedures in every schema therefore contribute rows.
 */
public NSArray getProcedureColumns (String catalog,String schemaPattern,String procedurePattern,String columnPattern) {
	NSMutableArray columns = new NSMutableArray();
	ResultSet rs = null;
	if (!isConnected()) return null;
	try{
		rs = getMetaData().getProcedureColumns(null, "%", procedurePattern, columnPattern);
		while (rs.next()){
			columns.addObject(procedureColumnsDictionaryForResultSet(rs));
		}
	}catch(Exception e){
		pushException(e);
	}finally{
		try{
			if (rs != null) rs.close();
		}catch(SQLException sqle){
			
		}
	}
	return columns;
}

public NSArray getColumnNamesForProcedure(String procedureName){
	return getColumnNamesForProcedure(null, null, procedureName, "%");
}

/**
 * Returns parameter names only, from column 4. Errors are printed and the partial list is
 * returned; the result is null when not connected.
 */
public NSArray getColumnNamesForProcedure(String catalog,String schemaPattern,String procedurePattern,String columnPattern) {
		NSMutableArray procedureColumns = new NSMutableArray();
		ResultSet rs = null;
		if (!isConnected()) return null;
		try{
			rs = getMetaData().getProcedureColumns(catalog, schemaPattern, procedurePattern, columnPattern);
			while (rs.next()){
				procedureColumns.addObject(handleNullValue(rs.getString(4)));		
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally {
			try {
				if (rs != null) rs.close();
			} catch(SQLException sqle) {

			}
		}
		return procedureColumns;
}

/**
 * Returns null when not connected. A null catalog name becomes empty text, and errors are printed
 * only.
 */
public NSArray getCatalogNames()
{		
	NSMutableArray catalogs = new NSMutableArray();
	ResultSet rs = null;
	if (!isConnected()) return null;
	try{
		rs = getMetaData().getCatalogs();
		while (rs.next()){
			catalogs.addObject(handleNullValue(rs.getString(1)));
		}
	}catch(Exception e){
		e.printStackTrace();
	}finally{
		try{
			if (rs != null) rs.close();
		}catch(SQLException sqle){
			
		}
	}
	return catalogs;
}

/**
 * Returns null when not connected, which fetchDatabaseKeywordsForSchema depends on having avoided.
 * Errors are printed only.
 */
public NSArray getSchemaNames()
	{		
		NSMutableArray schemas = new NSMutableArray();
		ResultSet rs = null;
		if (!isConnected()) return null;
		try{
			rs = getMetaData().getSchemas();
			while (rs.next()){
				schemas.addObject(handleNullValue(rs.getString(1)));
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				if (rs != null) rs.close();
			}catch(SQLException sqle){
				
			}
		}
		return schemas;
	}

/**
 * Turns null into empty text, so the Foundation dictionaries and arrays here always receive a
 * string.
 */
private static final String handleNullValue(String value){
	if (value == null){
		return "";
	}else{
		return value;
	}
}

/**
 * Returns empty text when not connected or on error, and the error is pushed. Callers run indexOf
 * on the result without a null check.
 */
public String getDBProductName(){
	String name = "";
	try{
		name = getMetaData().getDatabaseProductName();
	}catch(Exception sqle){
		pushException(sqle);
	}
	return name;
}

public String getDriverName(){
	String name = "";
	try{
		name = getMetaData().getDriverName();
	}catch(Exception sqle){
		pushException(sqle);
	}
	return name;
}

/**
 * Skips quietly when there is no connection; driver errors are pushed.
 */
public void setAutoCommit(boolean yesNo){
	try{
		Connection conn = getConnection();
		if (conn != null){
			conn.setAutoCommit(yesNo);
		}
	}catch(SQLException sqle){
		pushException(sqle);
	}
}

/**
 * Starts a SQLImportThread only when idle. The size of tableData fixes the insert's placeholder
 * count. Batch size and whether to batch come from the SGBatchImportSize and SGUseBatchImport
 * defaults. Errors, including prepare failures, are pushed.
 */
public void importTableData(NSArray tableData,String table,String owner,String sourceFile,String sourceName,boolean columnsPresent,NSArray columnMapping,int context ){
	try{
		if (_thread == null) {
			PreparedStatement ps = buildPreparedStatementFromStorageData(tableData,table,owner);
			NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();
			int batchNumber = defaults.integerForKey("SGBatchImportSize");
			boolean useBatch = defaults.booleanForKey("SGUseBatchImport");
			_thread = new SQLImportThread(ps,sourceFile,sourceName,columnsPresent,useBatch,batchNumber, columnMapping,this,context); 
			if(_thread != null) _thread.start();
		}
	}catch(Exception e){	
		pushException(e);
	}
}

/**
 * Builds INSERT INTO owner.table VALUES ( … ) with one placeholder per element of row. The owner
 * prefix is left out for FrontBase or when owner is null. Example: 3 elements give two '?, ' from
 * the loop plus the final '? )'.
 */
public PreparedStatement buildPreparedStatementFromStorageData(NSArray row,String table,String owner)throws Exception{
	StringBuffer insertStatement = new StringBuffer("INSERT INTO ");	
	if (owner != null && getDBProductName().indexOf("FrontBase") == -1){
		insertStatement.append(owner);
		insertStatement.append(".");
	}
	insertStatement.append(table);
	insertStatement.append(" VALUES ( ");	
	for(int j = 0;j < row.count() - 1;j++){
		insertStatement.append("?, ");
	}
	if (row.count() > 0){
		insertStatement.append("? )");	
	}
	return getConnection().prepareStatement(insertStatement.toString());
}

/**
 * Rebuilds settings from the configuration identifier only when settings exist and were not
 * user-specified.
 */
public void reloadConnectionSettings(){
	if (getConnectionSettings() != null){
		if (!getConnectionSettings().userSpecified()){
			setConnectionSettings(new ConnectionSettings(_configurationIdentifier));
		}
	}
}

/**
 * Returns null without a connection. Vendor helpers fetch the procedure text, and only the
 * 'Oracle' helper also receives the catalog. PostgreSQL and other products give empty text, and
 * errors are pushed.
 */
public String getTextForProcedureAndCatalog(String procedureName,String catalog){
	String procText = "";
	if (getConnection() == null) return null;
	try{
		if (getDBProductName().indexOf("Oracle") != -1){
			procText = OracleStoredProcedure.getProcedureText(procedureName,catalog,getMetaData(),getConnection());
		}else if (getDBProductName().indexOf("Microsoft") != -1){
			procText = SQLServerStoredProcedure.getProcedureText(procedureName,getMetaData(),getConnection());
		}else if (getDBProductName().indexOf("Sybase") != -1 || getDBProductName().indexOf("Adaptive Server Enterprise") != -1){
			procText = SybaseStoredProcedure.getProcedureText(procedureName,getMetaData(),getConnection());			
		}else if (getDBProductName().indexOf("PostgreSQL") != -1){
		
		}
	}catch(Exception e){
		e.printStackTrace();
		pushException(e);
	}finally{
		
	}
	return procText;

}

/**
 * Sets the list to null, so getNonFatalExceptions then returns null rather than an empty array.
 */
public void clearNonFatalExceptions(){
	_nonFatalExceptions=null;
}

/**
 * Replaces the list with message/trace dictionaries in the same form pushException builds. A null
 * argument leaves the previous list unchanged.
 */
public void setNonFatalExceptions(ArrayList nonFatalExceptions) {
		if (nonFatalExceptions != null) {
			_nonFatalExceptions = new NSMutableArray();
			for (int i=0; i < nonFatalExceptions.size(); i++) {
				Exception nf = (Exception)nonFatalExceptions.get(i);
				NSMutableDictionary nfDict = new NSMutableDictionary();
				nfDict.setObjectForKey(handleNullValue(nf.getMessage()), EXCEPTION_MESSAGE);
				nfDict.setObjectForKey(handleNullValue(getStackTraceAsString(nf)), EXCEPTION_TRACE);
				_nonFatalExceptions.addObject(nfDict);
			}
		}
	}
	
	public NSMutableArray getNonFatalExceptions() {
		return _nonFatalExceptions;
	}

}
