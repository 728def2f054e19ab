package com.ralvirio.jdbclib.threads;

import com.ralvirio.jdbclib.JDBCManager;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSMutableDictionary;

/**
 * Background job that collects table, column and procedure names from the owner and hands the
 * resulting dictionary back to the owner when done.
 */
public class SchemaKeywordFetchThread extends AbstractThread
{
    String _catalog = null;
    NSArray _schemaNames = null;

    public SchemaKeywordFetchThread (String catalog, NSArray schemaNames, JDBCManager threadOwner, int windowNumber)
    {
    	super(threadOwner, windowNumber);
    	THREAD_ID = 14;
    	_catalog = catalog;
    	_schemaNames = schemaNames;
    }

    //queue/threading stuff
    
    public void threadRunLogic()
    {
        JDBCManager owner = getThreadOwner();
        
        try
        {
            NSDictionary schema = fetchDatabaseKeywordsForSchema(_catalog, _schemaNames);
            // If this callback throws, the catch block calls it a second time with a null result
            // and the exception.
            owner.keywordFetchThreadFinished(schema, null);
            
        }
        catch (Exception e)
        {
            owner.keywordFetchThreadFinished(null, e);
            return;
        }

        finally
        {
            // Runs after success and after the early return in the catch block, so the completion
            // event is always fired with -1 and 0.0.
            fireEvent(THREAD_ID, -1, 0.0);
        }
    }


    /**
     * Returns one dictionary holding two kinds of key: each schema name (or "Default") maps to a
     * dictionary of table name to column array, and the reserved keys hold flat name lists.
     */
    public NSDictionary fetchDatabaseKeywordsForSchema(String catalog, NSArray schemaNamesArr)
    {
        // put all table names and their column names into
        //a dictionary
        int i = 0;
        int j = 0;
        int k = 0;
        NSMutableArray tableNames = new NSMutableArray();
        NSMutableArray columnNames = new NSMutableArray();
        NSMutableArray procedureNames = new NSMutableArray();
        NSMutableArray procedureColumnNames = new NSMutableArray();

        NSMutableDictionary schemas = new NSMutableDictionary();
        NSArray schemaNames = null;
        // A null argument means every schema the owner reports. An empty array takes the "Default"
        // branch instead.
        if (schemaNamesArr == null)
        {
            schemaNames = getThreadOwner().getSchemaNames();
        }
        else
        {
            schemaNames = schemaNamesArr;
        }
        
        //if there are schemas, we need to key all of our tables and columns
        //by schema name. If no schemas, then use some default keyword
        if (schemaNames.count() > 0)
        {
            // This key is present only when at least one schema exists.
            schemas.setObjectForKey(schemaNames, "SCHEMA_NAMES");
            
            //for each schema, add a key to schemas with the name of the schema
            for (i = 0; i < schemaNames.count(); i++)
            {
                
                NSMutableDictionary tablesForSchema = new NSMutableDictionary();
                String schemaName = (String)schemaNames.objectAtIndex(i);
                NSArray tables = getThreadOwner().getTableNames(schemaName, catalog);
                // The flat lists gather entries across all schemas without removing duplicates, so
                // a table found in two schemas appears twice.
                tableNames.addObjectsFromArray(tables);
                
                for (j = 0; j < tables.count(); j++)
                {
                    String tableName = (String)tables.objectAtIndex(j);
                    // Columns are looked up by table name alone, without the schema or catalog.
                    NSArray columns = getThreadOwner().getColumnNamesForTable(tableName);
                    columnNames.addObjectsFromArray(columns);
                    
                    tablesForSchema.setObjectForKey(columns, tableName);
                    
                }
                
                schemas.setObjectForKey(tablesForSchema, schemaName);
                
                // Procedures are only looked up for a schema that has at least one table.
                if (tables.count() > 0)
                {
                    //look for procedures for this database/catalog
                    NSMutableDictionary proceduresForSchema = new NSMutableDictionary();
                    // "%" is the JDBC pattern for all procedure names.
                    NSMutableArray dbProcedureNames = getThreadOwner().getProcedureNames(catalog, schemaName, "%");
                    for (k = 0; k < dbProcedureNames.count(); k++)
                    {
                        String procName = (String)dbProcedureNames.objectAtIndex(k);
                        procedureNames.addObject(procName);
                        // "%" is the JDBC pattern for all procedure columns.
                        NSArray columns = getThreadOwner().getColumnNamesForProcedure(catalog, schemaName, procName, "%");
                        procedureColumnNames.addObjectsFromArray(columns);
                        //add to schema dict
                        proceduresForSchema.setObjectForKey(columns, procName);
                    }
                }
            }
        }
        else
        {
            //no schemas: key the tables under "Default"
            NSMutableDictionary tablesForSchema = new NSMutableDictionary();
            // An empty schema string is passed when the database reports no schemas.
            NSArray tables = getThreadOwner().getTableNames("", catalog);
            tableNames.addObjectsFromArray(tables);
            
            for (j = 0; j < tables.count(); j++)
            {
                String tableName = (String)tables.objectAtIndex(j);
                NSArray columns = getThreadOwner().getColumnNamesForTable(tableName);
                columnNames.addObjectsFromArray(columns);
                
                tablesForSchema.setObjectForKey(columns, tableName);                
            }
            
            schemas.setObjectForKey(tablesForSchema, "Default");
            
            if (tables.count() > 0)
            {
                //look for procedures for this database/catalog
                NSMutableDictionary proceduresForSchema = new NSMutableDictionary();
                NSMutableArray dbProcedureNames = getThreadOwner().getProcedureNames(catalog, "", "%");
                for (k = 0; k < dbProcedureNames.count(); k++)
                {
                    String procName = (String)dbProcedureNames.objectAtIndex(k);
                    procedureNames.addObject(procName);
                    NSArray columns = getThreadOwner().getColumnNamesForProcedure(catalog, "", procName, "%");
                    procedureColumnNames.addObjectsFromArray(columns);
                    proceduresForSchema.setObjectForKey(columns, procName);
                }
            }
        }
        
        // These reserved keys are written last, so they replace any schema that has the same name.
        schemas.setObjectForKey(tableNames, "TABLE_NAMES");
        schemas.setObjectForKey(columnNames, "COLUMN_NAMES");
        schemas.setObjectForKey(procedureNames, "PROCEDURE_NAMES");
        schemas.setObjectForKey(procedureColumnNames, "PROCEDURE_COLUMN_NAMES");
        return schemas;
    }

}
