/*
 * Checks the JDBCManager metadata calls against a live PostgreSQL connection. One test creates a
 * parent table, a child table with a cascading foreign key and an index, and a SQL procedure, then
 * reads each back through the metadata calls. The other compares the keyword dictionary fetched
 * directly with the one a background fetch produces. Both tests drop what they created and close
 * the connection in finally, so later runs find the jt_ names free.
 */
package com.ralvirio.jdbclib;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSDictionary;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Schema browsing and the keywords for autocompletion, on PostgreSQL. */
class SchemaTest extends DbTest {

	@Test
	void browseTablesKeysIndexesAndProcedures() throws Exception {
		JDBCManager pg = postgres();
		try {
			exec(pg, "create table jt_parent (id int primary key)",
				"create table jt_child (id int primary key, parent_id int references jt_parent on delete cascade)",
				"create index jt_child_parent on jt_child (parent_id)",
				"create procedure jt_pr(i int) language sql as 'select i'");
			// The pattern jt_% matches the index as well as the tables, so rows are found by name
			// rather than by position.
			NSArray tables = pg.getTables("public", "jt_%");
			List<Object> names = column(tables, "TABLE_NAME");
			assertEquals("TABLE", column(tables, "TABLE_TYPE").get(names.indexOf("jt_parent")));
			assertEquals("INDEX", column(tables, "TABLE_TYPE").get(names.indexOf("jt_child_parent")));
			assertEquals(Arrays.asList("id", "parent_id"), column(pg.getColumns(null, "public", "jt_child", "%"), "COLUMN_NAME"));
			assertEquals(List.of("id"), column(pg.getPrimaryKeys(null, "public", "jt_child"), "COLUMN_NAME"));
			NSDictionary imported = (NSDictionary)pg.getImportedKeys(null, "public", "jt_child").objectAtIndex(0);
			assertEquals("jt_parent", imported.objectForKey("PKTABLE_NAME"));
			assertEquals("parent_id", imported.objectForKey("FKCOLUMN_NAME"));
			// DELETE_RULE arrives as a String, so it is parsed to a short before
			// getForeignKeyRuleString turns the rule code into its label.
			assertEquals("Cascade", JDBCManager.getForeignKeyRuleString(Short.parseShort((String)imported.objectForKey("DELETE_RULE"))));
			assertEquals(List.of("jt_child"), column(pg.getExportedKeys(null, "public", "jt_parent"), "FKTABLE_NAME"));
			assertTrue(column(pg.getIndexInfo(null, "public", "jt_child", false, false), "INDEX_NAME").contains("jt_child_parent"));
			assertEquals(List.of("jt_pr"), column(pg.getProcedures(null, "public", "jt_pr"), "PROCEDURE_NAME"));
			assertEquals(Arrays.asList("returnValue", "i"), column(pg.getProcedureColumns(null, null, "jt_pr", "%"), "COLUMN_NAME"));
			assertTrue(list(pg.getCatalogNames()).contains("test"));
			assertTrue(list(pg.getSchemaNames()).contains("public"));
			assertTrue(list(pg.getTableTypes()).contains("TABLE"));
			assertTrue(table(pg.getDisplayedMetaData()).contains(Arrays.asList("Product Name", "PostgreSQL")));
		} finally {
			// The child is dropped first, since its foreign key would stop the parent from being
			// dropped.
			run(pg, "drop procedure jt_pr");
			run(pg, "drop table jt_child");
			run(pg, "drop table jt_parent");
			pg.closeConnection();
		}
	}

	@Test
	void backgroundKeywordFetchGivesTheSameKeywords() throws Exception {
		JDBCManager pg = postgres();
		try {
			exec(pg, "create table jt_kw (id int, label varchar(10))");
			NSArray schemas = new NSArray(new Object[] {"public"});
			NSDictionary keywords = pg.fetchDatabaseKeywordsForSchema(null, schemas);
			assertTrue(list(keywords.objectForKey("TABLE_NAMES")).contains("jt_kw"));
			assertEquals(Arrays.asList("id", "label"), list(((NSDictionary)keywords.objectForKey("public")).objectForKey("jt_kw")));

			// Clearing first keeps getDatabaseKeywordsForSchema null until the background fetch
			// ends, and the wait relies on that.
			pg.clearThreadData();
			pg.fetchDatabaseKeywordsForSchemaNew(null, schemas, 1);
			waitFor(() -> pg.getDatabaseKeywordsForSchema() != null);
			// The dictionaries are compared by their text, so both fetches must add their keys in
			// the same order.
			assertEquals(keywords.toString(), String.valueOf(pg.getDatabaseKeywordsForSchema()));
		} finally {
			run(pg, "drop table jt_kw");
			pg.closeConnection();
		}
	}
}
