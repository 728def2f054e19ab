package com.ralvirio.jdbclib.threads;

import com.ralvirio.jdbclib.JDBCManager;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSMutableDictionary;

/**
 * Collects table, column, procedure and parameter names per schema for the owner, in a background
 * thread.
 */
public class SchemaKeywordFetchThread extends AbstractThread {
	String _catalog = null;
	NSArray _schemaNames = null;
	
/**
 * SchemaKeywordFetchThread constructor.
 */
public SchemaKeywordFetchThread(String catalog, NSArray schemaNames, JDBCManager owner, int windowNumber) {
	super(owner, windowNumber);
	THREAD_ID = JDBCManager.SCHEMA_KEYWORD_THREAD;
	_catalog = catalog;
	_schemaNames = schemaNames;
}
/**
 * Fetches table, column, procedure and procedure parameter names, broken out by schema.
 * @return com.apple.cocoa.foundation.NSDictionary
 */
public NSDictionary fetchDatabaseKeywordsForSchema(String catalog, NSArray schemaNames)
	{
	NSArray cols = null;
	NSArray names = null;
	NSMutableArray tableNames = new NSMutableArray();
	NSMutableArray colNames = new NSMutableArray();

	NSMutableArray procedureNames = new NSMutableArray();
	NSMutableArray procedureColNames = new NSMutableArray();

	// Produce a dictionary of all the table and column names broken out by
	//	schema.  This way we can dynamically build schema prefixes to tables
	//	and knowledge of which columns belonds to a given table when
	//	autocompleting.
	NSMutableDictionary schemaDict = new NSMutableDictionary();
	NSArray schemaArray = null;
	JDBCManager owner = getThreadOwner();

	// Determine if the connection supports schemas or not.
	// If not, we just grab the tables and put them into a default schema name.
	if (schemaNames == null)
		schemaArray = owner.getSchemaNames();
	else
		schemaArray = schemaNames;
	if (schemaArray.count() > 0) {
		// The schema list sits in the same dictionary as the schema entries, so a schema literally
		// named like one of the summary keys would be overwritten by them.
		schemaDict.setObjectForKey(schemaArray, "SCHEMA_NAMES");
		// Schemas exist, lets build this dictionary.
		for (int k = 0; k < schemaArray.count(); k++) {
			NSMutableDictionary tablesColumnsDict = new NSMutableDictionary();
			String schemaName = (String)schemaArray.objectAtIndex(k);
			names = owner.getTableNames(schemaName,catalog);
			tableNames.addObjectsFromArray(names);
			for (int i = 0; i < names.count(); ++i) {
				String name = (String)names.objectAtIndex(i);
				cols = owner.getColumnNamesForTable(catalog, schemaName, name, "%");
				colNames.addObjectsFromArray(cols);
				tablesColumnsDict.setObjectForKey(cols, name);
			}
			schemaDict.setObjectForKey(tablesColumnsDict, schemaName);
			// Now get procedure names and argument parameter names
			if (names.count() > 0) {
				NSMutableDictionary procAndParamsDict = new NSMutableDictionary();
				// get the procedure names
				NSMutableArray procNames = owner.getProcedureNames(catalog, schemaName, "%");
				for(int j = 0; j < procNames.count(); j++) {
					String procName = (String)procNames.objectAtIndex(j);
					procedureNames.addObject(procName);
					// get the procedure parameter names
					cols = owner.getColumnNamesForProcedure(catalog,schemaName, procName, "%");
					procedureColNames.addObjectsFromArray(cols);
					// This per-schema procedure map is filled but never put into the result; only
					// the flat procedure name lists reach the caller.
					procAndParamsDict.setObjectForKey(cols,procName);
				}
			}	
		}
	} else {
		NSMutableDictionary tablesColumnsDict = new NSMutableDictionary();
		// With no schemas, tables are fetched with an empty schema name and stored under
		// "Default".
		names = owner.getTableNames("", catalog);
		tableNames.addObjectsFromArray(names);
		for (int i = 0; i < names.count(); ++i) {
			String name = (String)names.objectAtIndex(i);
			cols = owner.getColumnNamesForTable(catalog, "", name, "%");
			colNames.addObjectsFromArray(cols);
			tablesColumnsDict.setObjectForKey(cols, name);
		}
		schemaDict.setObjectForKey(tablesColumnsDict, "Default");
		// Now get procedure names and argument parameter names
			if (names.count() > 0) {
				NSMutableDictionary procAndParamsDict = new NSMutableDictionary();
				// get the procedure names
				NSMutableArray procNames = owner.getProcedureNames(catalog, "","%");
				for(int j = 0; j < procNames.count(); j++) {
					String procName = (String)procNames.objectAtIndex(j);
					procedureNames.addObject(procName);
					// get the procedure parameter names
					cols = owner.getColumnNamesForProcedure(catalog,"", procName, "%");
					procedureColNames.addObjectsFromArray(cols);
					procAndParamsDict.setObjectForKey(cols,procName);
				}
			}
	}

	// The flat lists are added last and hold names from every schema, so duplicates across schemas
	// are kept.
	schemaDict.setObjectForKey(tableNames, "TABLE_NAMES");
	schemaDict.setObjectForKey(colNames, "COLUMN_NAMES");
	schemaDict.setObjectForKey(procedureNames,"PROCEDURE_NAMES");
	schemaDict.setObjectForKey(procedureColNames,"PROCEDURE_COLUMN_NAMES");

	return schemaDict;
	}
/**
 * Fetches the keywords and reports them to the owner.
 */
public void threadRunLogic() {
	JDBCManager owner = getThreadOwner();
	// Any failure, including a null names array from the owner, is passed to the owner instead of
	// partial results.
	try {	
		NSDictionary results = fetchDatabaseKeywordsForSchema(_catalog, _schemaNames);
		owner.keywordFetchThreadFinished(results, null);
	} catch (Exception exc) {
		owner.keywordFetchThreadFinished(null, exc);
	} finally {
		fireEvent(THREAD_ID, -1, 0);
	}
}
}
