/*
 * Mutable holder pairing a callable statement with type codes and parameters; numbers start at -1,
 * references at null.
 */
package com.ralvirio.jdbclib;

import com.apple.cocoa.foundation.NSMutableArray;

import java.sql.CallableStatement;

public class ProcedureReturnValues {
    public CallableStatement callableStatement = null;
    public int statementType = -1;
    public short dataType = -1;
    public NSMutableArray parameters = null;
}
