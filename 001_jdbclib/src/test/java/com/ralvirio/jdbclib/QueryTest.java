/*
 * Each test opens its own manager through DbTest and closes it in finally. The tests cover
 * connection state, an abandoned connect, login errors, value formatting and column naming. They
 * also cover the max-rows setting, statement types and row counts, blocking execution, commit and
 * rollback, and the trial row limit. The exception-stack part needs no connection and uses a bare
 * JDBCManager.
 */
package com.ralvirio.jdbclib;

import com.apple.cocoa.foundation.NSDictionary;
import com.ralvirio.jdbclib.threads.ConnectionThread;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Connecting, queries, updates, transactions and errors on PostgreSQL and MariaDB. */
class QueryTest extends DbTest {

	@Test
	void connectAndDisconnect() {
		JDBCManager pg = postgres();
		assertTrue(pg.isConnected() && pg.connectedToDatabase());
		assertTrue(pg.closeConnection());
		assertFalse(pg.isConnected());

		JDBCManager maria = mariadb();
		assertTrue(maria.connectedToDatabase());
		// Unlike closeConnection, disconnect leaves isConnected true while connectedToDatabase
		// turns false.
		assertTrue(maria.disconnect());
		assertTrue(maria.isConnected());
		assertFalse(maria.connectedToDatabase());
	}

	@Test
	void abandonedConnectClosesTheConnectionItOpened() throws Exception {
		JDBCManager abandoned = new JDBCManager();
		// ApplicationName tags the session so that pg_stat_activity can count it below.
		ConnectionThread attempt = new ConnectionThread("jdbc:postgresql://localhost:5432/test?ApplicationName=jt_abandoned", "postgres", "", false, 0, abandoned, 1);
		// As cancelConnectionThread leaves it, before the connection opens.
		abandoned.addThreadToDeathQueue(attempt);
		// Runs on the test thread, so the attempt is over when this returns.
		attempt.run();
		assertFalse(abandoned.isConnected());
		JDBCManager pg = postgres();
		try {
			String sessions = "select count(*) from pg_stat_activity where application_name = 'jt_abandoned'";
			List<List<Object>> none = List.of(List.of("0"));
			// Retries 50 times at 100 ms, up to five seconds, before the final check. The count
			// comes back as the string "0".
			for (int i = 0; i < 50 && !none.equals(rows(pg, sessions)); i++) Thread.sleep(100);
			assertEquals(none, rows(pg, sessions));
		} finally {
			pg.closeConnection();
		}
	}

	@Test
	void wrongPasswordGivesTheServersMessage() {
		JDBCManager manager = connect("MySQL", "3306", "test", "root", "wrong");
		assertFalse(manager.isConnected());
		// The server's own login error text is passed through.
		assertTrue(manager.getExceptionMessage().contains("Access denied"), manager.getExceptionMessage());
	}

	@Test
	void postgresQueryWithByteaAndNulls() throws Exception {
		JDBCManager pg = postgres();
		try {
			exec(pg, "create table jt_q (id int, data bytea, note varchar(10), big bigint)",
				"insert into jt_q values (1, 'Hi'::bytea, null, 5)");
			ResultSetData result = run(pg, "select * from jt_q");
			assertEquals(Arrays.asList("id", "data", "note", "big"), list(result.getResultSetColumnNames()));
			// The bytea value reads back as "Hi" and the null as "". The bigint comes back as the
			// string "5", while the int stays an Integer.
			assertEquals(List.of(Arrays.asList(1, "Hi", "", "5")), table(result.getResultSet()));
			// With SGNullDisplay on, a null shows as "<null>". The key is removed in finally so
			// that later queries show "" again.
			defaults.setObjectForKey(Boolean.TRUE, "SGNullDisplay");
			try {
				assertEquals("<null>", rows(pg, "select note from jt_q").get(0).get(0));
			} finally {
				defaults.setObjectForKey(null, "SGNullDisplay");
			}
		} finally {
			run(pg, "drop table jt_q");
			pg.closeConnection();
		}
	}

	@Test
	void mariadbQueryFormatsDatetimeAndNamesColumns() throws Exception {
		JDBCManager maria = mariadb();
		try {
			exec(maria, "create table jt_q (id int, seen datetime)", "insert into jt_q values (1, '2020-01-02 03:04:05')");
			// The datetime comes back in the SGActiveDateFormat pattern that DbTest registers.
			assertEquals(List.of(Arrays.asList(1, "2020-01-02 03:04:05")), rows(maria, "select * from jt_q"));
			// An empty column name gets its position, a repeated one a counter.
			assertEquals(Arrays.asList("Column 1", "a", "a%%%1"), list(run(maria, "select 1 as '', 2 as a, 3 as a").getResultSetColumnNames()));
		} finally {
			run(maria, "drop table jt_q");
			maria.closeConnection();
		}
	}

	@Test
	void maxRowsSettingLimitsTheRows() throws Exception {
		JDBCManager pg = postgres();
		try {
			// Settings are given as strings. With max rows enabled and set to 2, the five
			// generated rows come back as two.
			pg.setConnectionSettingsDictionary(new NSDictionary(new Object[] {"true", "true", "2"},
				new Object[] {"SGSimpleStatements", "SGMaxRowsEnabled", "SGMaxRows"}), false);
			assertEquals(2, rows(pg, "select * from generate_series(1, 5)").size());
		} finally {
			pg.closeConnection();
		}
	}

	@Test
	void updatesGiveTheirTypeAndRowCount() throws Exception {
		JDBCManager pg = postgres();
		try {
			// create, insert, update and delete each set their own type flag. The counts trace as
			// two rows inserted, both updated to ids 2 and 3, and the row with id 3 deleted.
			assertTrue(run(pg, "create table jt_u (id int)").isCreate());
			ResultSetData insert = run(pg, "insert into jt_u values (1), (2)");
			assertTrue(insert.isInsert());
			assertEquals(2, insert.getRowCount());
			ResultSetData update = run(pg, "update jt_u set id = id + 1");
			assertTrue(update.isUpdate());
			assertEquals(2, update.getRowCount());
			ResultSetData delete = run(pg, "delete from jt_u where id = 3");
			assertTrue(delete.isDelete());
			assertEquals(1, delete.getRowCount());

			pg.clearThreadData();
			// executeBlockingQuery returns its ResultSetData directly, without polling;
			// clearThreadData still comes first, as in run.
			ResultSetData blocking = pg.executeBlockingQuery("insert into jt_u values (7)", 1);
			assertTrue(blocking.isInsert());
			assertEquals(1, blocking.getRowCount());
			// With auto-commit on, from DbTest's default, an insert does not open a transaction.
			assertFalse(blocking.updateOpensTransaction());
			pg.clearThreadData();
			// Two rows remain: id 2 from the update and id 7 from this insert.
			assertEquals(2, pg.executeBlockingQuery("select * from jt_u", 1).getResultSetRowCount());
		} finally {
			// Placed in finally, so the drop's type is checked even after an earlier assertion
			// fails.
			assertEquals(JDBCManager.DROP, run(pg, "drop table jt_u").getType());
			pg.closeConnection();
		}
	}

	@Test
	void rollbackUndoesAndCommitKeeps() throws Exception {
		JDBCManager pg = postgres();
		// A second connection sees only committed rows.
		JDBCManager other = postgres();
		try {
			exec(pg, "create table jt_tx (id int)");
			pg.setAutoCommit(false);
			exec(pg, "insert into jt_tx values (1)");
			assertTrue(pg.rollback());
			// The rollback removed the uncommitted row 1.
			assertEquals(List.of(), rows(pg, "select * from jt_tx"));
			exec(pg, "insert into jt_tx values (2)");
			assertTrue(pg.commit());
			assertEquals(List.of(List.of(2)), rows(other, "select * from jt_tx"));
		} finally {
			pg.setAutoCommit(true);
			run(pg, "drop table jt_tx");
			pg.closeConnection();
			other.closeConnection();
		}
	}

	@Test
	void failingStatementAndTheExceptionStack() throws Exception {
		JDBCManager pg = postgres();
		try {
			assertTrue(run(pg, "selct 1").getExceptionMessage().contains("syntax error"));
		} finally {
			pg.closeConnection();
		}
		JDBCManager manager = new JDBCManager();
		// An empty stack pops null. The stack is last in, first out, and peek leaves the top in
		// place. Each entry is a dictionary holding the message and a trace that contains the
		// exception's toString.
		assertNull(manager.popException());
		manager.pushException(new Exception("one"));
		manager.pushException(new Exception("two"));
		assertEquals("two", manager.peekAtMostRecentException().objectForKey(JDBCManager.EXCEPTION_MESSAGE));
		assertEquals("two", manager.popException().objectForKey(JDBCManager.EXCEPTION_MESSAGE));
		assertTrue(((String)manager.popException().objectForKey(JDBCManager.EXCEPTION_TRACE)).contains("java.lang.Exception: one"));
		manager.pushException(new Exception("three"));
		manager.clearExceptionStack();
		assertNull(manager.peekAtMostRecentException());
	}

	@Test
	void expiredTrialLimitsTheRows() throws Exception {
		JDBCManager pg = postgres();
		try {
			assertEquals(60, rows(pg, "select * from generate_series(1, 60)").size());
			pg.setRegistrationInformation(false, true);
			// Once the trial is marked expired, the same 60-row query returns only expiredRowLimit
			// rows.
			assertEquals(pg.expiredRowLimit(), rows(pg, "select * from generate_series(1, 60)").size());
		} finally {
			pg.setRegistrationInformation(false, false);
			pg.closeConnection();
		}
	}
}
