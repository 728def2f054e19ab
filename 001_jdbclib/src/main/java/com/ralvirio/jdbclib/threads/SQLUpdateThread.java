package com.ralvirio.jdbclib.threads;

import com.ralvirio.jdbclib.JDBCManager;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs one update statement on its own thread and reports the update count, the elapsed time or
 * the exception to the owning JDBCManager.
 */
public class SQLUpdateThread extends AbstractThread {
	Statement _statement = null;
	String _query = null;

	volatile boolean _queryExecuting = false;
	volatile boolean _cancelingQuery = false;
	int _type = -1;
	boolean _updateOpensTransaction = true;
/**
 * SQLUpdateThread constructor.
 */
public SQLUpdateThread(String query, Statement statement, int queryType, JDBCManager owner, int windowNumber) {
	super(owner, windowNumber);
	THREAD_ID = JDBCManager.SQL_UPDATE_THREAD;
	setStatement(statement);
	_query = query;
	_type = queryType;
}
/**
 * SQLUpdateThread constructor.
 */
public SQLUpdateThread(String query, Statement statement, int queryType, JDBCManager owner, int windowNumber, boolean updateOpensTransaction) {
	this(query, statement, queryType, owner, windowNumber);
	_updateOpensTransaction = updateOpensTransaction;
}
/**
 * Cancels the thread and, if the update is still executing, cancels and closes the statement.
 */
public void cancel() {
	super.cancel();
	// If the update is still running, cancel and close the statement so the thread
	// does not sit around waiting for the update to time out.
	if (!_queryExecuting || _cancelingQuery) {
		return;
	}
	try {
		if (_statement != null) {
			_cancelingQuery = true;
			_statement.cancel();
		}
	} catch (SQLException sqle) {
		saveNonFatalException(sqle);
	}
	// The close is attempted even if cancel threw, so a driver that ignores cancel still has its
	// statement released.
	try {
		if (_statement != null)
			_statement.close();
	} catch (SQLException sqle) {
		saveNonFatalException(sqle);
	}
}
/**
 * Returns the statement.
 */
Statement getStatement() {
	return _statement;
}
	/**
	 * Method for executing the statement.
	 * Subclasses may override this to execute the statement differently.
	 */
	int executeStatement(Statement stm, String query) throws SQLException {
		return stm.executeUpdate(query);
	}
/**
 * Sets the statement.
 * @param newStatement java.sql.Statement
 */
public void setStatement(Statement newStatement) {
	_statement = newStatement;
}
public void threadRunLogic() {
	JDBCManager owner = getThreadOwner();
	try {
		// Execute the update and note the time it is executed.
		long startTime = System.currentTimeMillis();
		_queryExecuting = true;
		int updateCount = executeStatement(_statement, _query);
			
		// Set back right after execution so a cancel arriving later skips the statement calls; the
		// finally block closes it anyway.
		_queryExecuting = false;
		// Only report to the owner if not canceling
		if (!_cancel) {
			// Format the elapsed time
			long totalTime = System.currentTimeMillis() - startTime;
			String elapsedTime = null;
			// This check repeats the enclosing one, so the cancel text is never produced here.
			if (!_cancel)
				elapsedTime = formatElapsedTime(totalTime);
			else
				elapsedTime = "OPERATION_CANCELED";
			// Tell the manager this thread is finished
			owner.setNonFatalExceptions(getNonFatalExceptions()); 
			owner.updateThreadFinished(elapsedTime, _type, updateCount, _updateOpensTransaction, null);
		}
	} catch (Exception e) {
		e.printStackTrace();
		owner.setNonFatalExceptions(getNonFatalExceptions()); 
		// On failure the count is -1 and the exception goes in place of the elapsed time.
		owner.updateThreadFinished(null, _type, -1, e);
	} finally {
		// Closing here covers success, cancel and failure alike; a close error is kept as
		// non-fatal rather than thrown.
		try {
			if (_statement != null)
				_statement.close();
		} catch (SQLException sqle) {
			saveNonFatalException(sqle);
		}
		// Fired last, after the statement is closed and the owner has been told.
		fireEvent(THREAD_ID, -1, 0);
	}
}
}
