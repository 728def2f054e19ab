/*
 * Calls go through run as "call NAME(ARGS)" text, where each "?" argument is an out parameter.
 * results collects the outcome as a flat list holding a title, the column names and the rows for
 * each returned table. The PostgreSQL and MariaDB tests each check a function's return value and a
 * procedure's out parameters. The MariaDB test also checks a procedure that returns a result set,
 * and a last test checks desc and describe.
 */
package com.ralvirio.jdbclib;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Stored procedure calls and DESC. */
class ProcedureTest extends DbTest {

	/** Each result table of a call under its title: title, column names, rows. */
	static List<Object> results(JDBCManager manager, String call) throws InterruptedException {
		ResultSetData result = run(manager, call);
		assertEquals("", result.getExceptionMessage());
		List<Object> titles = list(result.getProcedureResultSetTags());
		// The tags, column names and result sets are parallel arrays with one entry per returned
		// table, flattened here into three slots per table. Two out parameters therefore give six
		// entries.
		Object[] tables = new Object[titles.size() * 3];
		for (int i = 0; i < titles.size(); i++) {
			tables[3 * i] = titles.get(i);
			tables[3 * i + 1] = list(result.getResultSetColumnNames().objectAtIndex(i));
			tables[3 * i + 2] = table(result.getResultSet().objectAtIndex(i));
		}
		return Arrays.asList(tables);
	}

	@Test
	void postgresFunctionsWithReturnValueAndOutParameters() throws Exception {
		JDBCManager pg = postgres();
		try {
			exec(pg, "create function jt_add_one(i int) returns int as 'select i + 1' language sql",
				"create function jt_echo(s varchar) returns varchar as 'select s' language sql",
				"create function jt_split_name(full_name varchar, out first_name varchar, out last_name varchar) as "
					+ "'select split_part(full_name, '' '', 1), split_part(full_name, '' '', 2)' language sql");
			// A function's return value comes back as one table titled "Function return value",
			// with a single "Return Value" column.
			assertEquals(Arrays.asList("Function return value", List.of("Return Value"), List.of(List.of(42))), results(pg, "call jt_add_one(41)"));
			// The schema-qualified name reaches the same function; get(2) is the first table's
			// rows.
			assertEquals(List.of(List.of(42)), results(pg, "call public.jt_add_one(41)").get(2));
			// A comma inside quotes stays in its argument.
			assertEquals(List.of(List.of("a, b")), results(pg, "call jt_echo('a, b')").get(2));
			// Each out parameter becomes a table of its own, titled with the parameter's name, in
			// argument order.
			assertEquals(Arrays.asList("first_name", List.of("Return Value"), List.of(List.of("Ada")),
				"last_name", List.of("Return Value"), List.of(List.of("Lovelace"))), results(pg, "call jt_split_name('Ada Lovelace', ?, ?)"));
		} finally {
			// Dropped by name alone, with no argument list.
			run(pg, "drop function jt_add_one");
			run(pg, "drop function jt_echo");
			run(pg, "drop function jt_split_name");
			pg.closeConnection();
		}
	}

	@Test
	void mariadbFunctionProcedureWithOutsAndResultSet() throws Exception {
		JDBCManager maria = mariadb();
		try {
			exec(maria, "create table jt_p (id int)", "insert into jt_p values (7)",
				"create function jt_add_one(i int) returns int return i + 1",
				"create procedure jt_split_name(in full_name varchar(40), out first_name varchar(20), out last_name varchar(20)) "
					+ "begin set first_name = substring_index(full_name, ' ', 1); set last_name = substring_index(full_name, ' ', -1); end",
				"create procedure jt_list() select * from jt_p");
			assertEquals(Arrays.asList("Function return value", List.of("Return Value"), List.of(List.of(42))), results(maria, "call jt_add_one(41)"));
			assertEquals(Arrays.asList("first_name", List.of("Return Value"), List.of(List.of("Ada")),
				"last_name", List.of("Return Value"), List.of(List.of("Lovelace"))), results(maria, "call jt_split_name('Ada Lovelace', ?, ?)"));
			// A result set that the procedure itself returns is titled by its index from 0 and
			// keeps the query's column names.
			assertEquals(Arrays.asList("Returned result set 0", List.of("id"), List.of(List.of(7))), results(maria, "call jt_list()"));
		} finally {
			run(maria, "drop function jt_add_one");
			run(maria, "drop procedure jt_split_name");
			run(maria, "drop procedure jt_list");
			run(maria, "drop table jt_p");
			maria.closeConnection();
		}
	}

	@Test
	void describeListsTheColumns() throws Exception {
		JDBCManager pg = postgres();
		try {
			exec(pg, "create table jt_d (id int primary key, name varchar(20) default 'x')");
			ResultSetData result = run(pg, "desc jt_d");
			// Five titles, in the same order as the metadata fields read for each column.
			assertEquals(Arrays.asList("Column", "Type", "Size", "Nullable", "Default"), list(result.getResultSetColumnNames()));
			// Values are the driver's strings: its own type name, the size as text, "NO" for the
			// primary key, and "" where a column has no default.
			List<List<Object>> columns = Arrays.asList(Arrays.asList("id", "int4", "10", "NO", ""),
				Arrays.asList("name", "varchar", "20", "YES", "'x'::character varying"));
			assertEquals(columns, table(result.getResultSet()));
			// A schema, and a name in the other case, which is tried again in the stored case.
			assertEquals(columns, table(run(pg, "describe public.JT_D").getResultSet()));
			// The message holds the name as it was written in the statement.
			assertEquals("Table not found: nosuchtable", run(pg, "desc nosuchtable").getExceptionMessage());
		} finally {
			run(pg, "drop table jt_d");
			pg.closeConnection();
		}
	}
}
