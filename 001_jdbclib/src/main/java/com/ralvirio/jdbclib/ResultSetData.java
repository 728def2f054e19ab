/*
 * Carries the outcome of running one statement. That is either a query's column names and rows, or
 * a statement type code with an affected-row count, plus an elapsed-time string and any exception.
 * One constructor fills the query form and the other the count form; setters can adjust fields
 * afterwards.
 */
package com.ralvirio.jdbclib;

import com.apple.cocoa.foundation.NSMutableArray;

public class ResultSetData {
    
    NSMutableArray _resultSetColumnNames;
    NSMutableArray _resultSet;
    NSMutableArray _procedureResultSetTags;
    String _resultSetElapsedTime;
    Exception _exception;
    /**
     * The default 0 is the query code, so the query constructor needs no type argument.
     */
    int _type = 0;
    int _rowCount = 0;
    /**
     * Both constructors set it true; only the setter turns it off.
     */
    boolean _updateOpensTransaction;
    
    public ResultSetData(NSMutableArray columnNames, NSMutableArray resultSet, String elapsedTime, Exception exception) {
        _resultSetColumnNames = columnNames;
        _resultSet = resultSet;
        _resultSetElapsedTime = elapsedTime;
        _exception = exception;
        _updateOpensTransaction = true;
    }
    
    /**
     * Column names and rows stay null, so getResultSetRowCount returns 0 and the count lives in
     * getRowCount.
     */
    public ResultSetData(String elapsedTime, int type, int rows, Exception exception) {
        _resultSetColumnNames = null;
        _resultSet = null;
        _resultSetElapsedTime = elapsedTime;
        _type = type;
        _rowCount = rows;
        _exception = exception;
        _updateOpensTransaction = true;
    }
    
    // statement types: 0 query, 1 insert, 2 update, 3 delete, 4 create, 6 alter
    public void setType(int type) { _type = type; }
    public int getType() { return _type; }
    /**
     * Code 5, or any other unlisted value, makes every is-check false.
     */
    public boolean isQuery() { return (_type == 0); }
    public boolean isCreate() { return (_type == 4); }
    public boolean isInsert() { return (_type == 1); }
    public boolean isUpdate() { return (_type == 2); }
    public boolean isDelete() { return (_type == 3); }
    public boolean isAlter() { return (_type == 6); }
    
    public int getRowCount() { return _rowCount; }
    public void setRowCount(int rows) { _rowCount = rows; }
    
    /**
     * Counts the rows actually held, or zero when none are kept; getRowCount instead returns the
     * stored count.
     */
    public int getResultSetRowCount() {
        if (_resultSet == null) {
            return 0;
        } else {
            return _resultSet.count();
        }
    }
    
    public NSMutableArray getResultSetColumnNames() { return _resultSetColumnNames; }
    public void setResultSetColumns(NSMutableArray columns) { _resultSetColumnNames = columns; }
    
    public NSMutableArray getProcedureResultSetTags() { return _procedureResultSetTags; }
    public void setProcedureResultSetTags(NSMutableArray tags) { _procedureResultSetTags = tags; }
    
    public NSMutableArray getResultSet() { return _resultSet; }
    public void setResultSet(NSMutableArray rs) { _resultSet = rs; }
    
    public String getResultSetElapsedTime() { return _resultSetElapsedTime; }
    public void setResultSetElapsedTime(String elapsedTime) { _resultSetElapsedTime = elapsedTime; }
    
    public boolean updateOpensTransaction() { return _updateOpensTransaction; }
    public void setUpdateOpensTransaction(boolean opens) {_updateOpensTransaction = opens; }
    
    /**
     * Returns the empty string when no exception is stored, so callers need no null check. An
     * exception without a message still yields null.
     */
    public String getExceptionMessage() {
        if (_exception != null) {
            return _exception.getMessage();
        } else {
            return "";
        }
    }
    
    public String getExceptionStackTrace() {
        if (_exception != null) {
            return JDBCManager.getStackTraceAsString(_exception);
        } else {
            return "";
        }
    }
    
}
