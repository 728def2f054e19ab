/*
 * Each test connects with a driver name and port and creates the system tables the manager
 * queries. It then checks the lists and source text the manager builds from them. In finally it
 * drops the tables one run at a time, so one failed drop does not skip the rest, and closes the
 * connection. Rows are inserted out of order, and the expected output shows the manager sorting
 * them. The FrontBase test also checks that credentials travel in the URL and that an abandoned
 * connection attempt leaves no session behind.
 */
package com.ralvirio.jdbclib;

import com.ralvirio.jdbclib.threads.FrontBaseConnectionThread;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Triggers, sequences, procedure source and connections on Oracle, Microsoft SQL Server, Sybase and
 * FrontBase, through the stand-ins in stubs/. Each test makes the system tables that the library
 * reads.
 */
class OtherServersTest extends DbTest {

	@Test
	void oracleTriggersSequencesAndProcedureSource() throws Exception {
		JDBCManager oracle = connect("Oracle", "1521", "XE", "scott", "tiger");
		try {
			exec(oracle, "create table user_triggers (trigger_name varchar(30), description varchar(100), when_clause varchar(100), trigger_body varchar(100))",
				"insert into user_triggers values ('TRG_B', 'trg_b after delete on t' || char(10), null, 'begin null; end;')",
				"insert into user_triggers values ('TRG_A', 'trg_a before insert on t' || char(10), 'new.id > 0', 'begin x; end;')",
				"create table user_sequences (sequence_name varchar(30), min_value int, max_value int, increment_by int, cache_size int, last_number int)",
				"insert into user_sequences values ('SEQ_B', 1, 9, 1, 0, 1)",
				"insert into user_sequences values ('SEQ_A', 1, 999, 2, 20, 21)",
				"create table USER_SOURCE (name varchar(30), type varchar(20), line int, text varchar(100))",
				"insert into USER_SOURCE values ('PROC_A', 'PROCEDURE', 2, 'BEGIN NULL; END;')",
				"insert into USER_SOURCE values ('PROC_A', 'PROCEDURE', 1, 'PROCEDURE proc_a IS')");
			// The cache_size filter keeps only SEQ_B, whose max_value comes back as an Integer.
			assertEquals(Arrays.asList(List.of("SEQ_B", 9)), rows(oracle, "select sequence_name, max_value from user_sequences where cache_size = 0"));
			assertTrue(oracle.supportsTriggers() && oracle.supportsSequences());
			// TRG_B was inserted first, yet the list comes back sorted by name.
			assertEquals(Arrays.asList("TRG_A", "TRG_B"), column(oracle.getTriggers(null, "SCOTT", "SCOTT", null), "TRIGGER_NAME"));
			// The text is "CREATE TRIGGER " plus the description. Its trailing char(10) is the
			// newline before WHEN or the body. "WHEN (clause)" and a newline follow only when
			// when_clause is not null, then the body. TRG_B, with a null clause, has no WHEN line.
			assertEquals("CREATE TRIGGER trg_a before insert on t\nWHEN (new.id > 0)\nbegin x; end;", oracle.getTextForTrigger("TRG_A"));
			assertEquals("CREATE TRIGGER trg_b after delete on t\nbegin null; end;", oracle.getTextForTrigger("TRG_B"));
			assertEquals(Arrays.asList("SEQ_A", "SEQ_B"), column(oracle.getSequences(null, "SCOTT", "%", "SCOTT"), "SEQUENCE_NAME"));
			// Built from SEQ_A's row: min_value 1, max_value 999, last_number 21 as START WITH,
			// increment_by 2 and cache_size 20. Each goes on its own tab-indented line, and the
			// text ends in a semicolon.
			assertEquals("CREATE SEQUENCE SEQ_A\n\tMINVALUE 1\n\tMAXVALUE 999\n\tSTART WITH 21\n\tINCREMENT BY 2\n\tCACHE 20;", oracle.getTextForSequence("SEQ_A"));
			assertEquals("PROCEDURE proc_a IS\nBEGIN NULL; END;\n", oracle.getTextForProcedureAndCatalog("PROC_A", null));
		} finally {
			run(oracle, "drop table user_triggers");
			run(oracle, "drop table user_sequences");
			run(oracle, "drop table USER_SOURCE");
			oracle.closeConnection();
		}
	}

	/**
	 * Object 1 is a trigger (TR) and object 2 a procedure (P). Each object's text is split over
	 * syscomments rows numbered by colid, and the trigger's colid 2 goes in before its colid 1.
	 */
	static void makeSystemTables(JDBCManager manager) throws InterruptedException {
		exec(manager, "create table sysobjects (id int, name varchar(30), type varchar(2), xtype varchar(2))",
			"create table syscomments (id int, colid int, text varchar(100))",
			"insert into sysobjects values (1, 'trg_x', 'TR', 'TR')",
			"insert into sysobjects values (2, 'proc_x', 'P', 'P')",
			"insert into syscomments values (1, 2, 'for insert as select 1')",
			"insert into syscomments values (1, 1, 'create trigger trg_x on t ')",
			"insert into syscomments values (2, 1, 'create procedure proc_x ')",
			"insert into syscomments values (2, 2, 'as select 2')");
	}

	/**
	 * Also closes the connection, so a test's finally needs only this call.
	 */
	static void dropSystemTables(JDBCManager manager) throws InterruptedException {
		run(manager, "drop table sysobjects");
		run(manager, "drop table syscomments");
		manager.closeConnection();
	}

	@Test
	void sqlServerTriggersAndProcedureSource() throws Exception {
		JDBCManager sqlServer = connect("Microsoft SQL Server", "1433", "sales", "sa", "secret");
		try {
			makeSystemTables(sqlServer);
			assertEquals(List.of(List.of("proc_x")), rows(sqlServer, "select name from sysobjects where type = 'P'"));
			assertEquals(List.of("trg_x"), column(sqlServer.getTriggers(null, "dbo", "dbo", "t"), "TRIGGER_NAME"));
			// With guest as the third argument the list is empty, so that argument filters which
			// triggers come back.
			assertEquals(List.of(), list(sqlServer.getTriggers(null, "dbo", "guest", "t")));
			// Chunks are joined in colid order with nothing added between them; the space at the
			// end of each first chunk separates the words.
			assertEquals("create procedure proc_x as select 2", sqlServer.getTextForProcedureAndCatalog("proc_x", null));
			assertEquals("create trigger trg_x on t for insert as select 1", sqlServer.getTextForTrigger("trg_x"));
		} finally {
			dropSystemTables(sqlServer);
		}
	}

	@Test
	void sybaseTriggersProcedureSourceAndTablesByCatalog() throws Exception {
		JDBCManager sybase = connect("Sybase", "5000", "sales", "sa", "secret");
		try {
			makeSystemTables(sybase);
			// Null catalog and schema arguments still find the trigger here.
			assertEquals(List.of("trg_x"), column(sybase.getTriggers(null, null, null, "t"), "TRIGGER_NAME"));
			assertEquals("create trigger trg_x on t for insert as select 1", sybase.getTextForTrigger("trg_x"));
			assertEquals("create procedure proc_x as select 2", sybase.getTextForProcedureAndCatalog("proc_x", null));
			// The tables were created in lower case but are listed in upper case, matched by the
			// SYS% pattern and sorted by name.
			assertEquals(Arrays.asList("SYSCOMMENTS", "SYSOBJECTS"), column(sybase.getTables("PUBLIC", "SYS%"), "TABLE_NAME"));
			// The one matching table's TABLE_CAT equals the list of catalog names, so that list
			// has exactly one entry.
			assertEquals(list(sybase.getCatalogNames()), column(sybase.getTables("PUBLIC", "SYSOBJECTS"), "TABLE_CAT"));
			// A driver that hands back a Blob gets its bytes shown.
			assertEquals(List.of(List.of("Hi")), rows(sybase, "select cast(X'4869' as blob)"));
		} finally {
			dropSystemTables(sybase);
		}
	}

	@Test
	void frontBaseTakesItsCredentialsInTheURL() throws Exception {
		JDBCManager frontBase = connect("FrontBase", "20020", "sales", "_system", "pw");
		try {
			assertTrue(frontBase.isConnected());
			// The user name and password follow the database name as "/user=" and "/upasswd=" path
			// segments.
			assertEquals("jdbc:FrontBase://localhost:20020/sales/user=_system/upasswd=pw", frontBase.getURL());
			JDBCManager wrong = connect("FrontBase", "20020", "sales", "_system", "nope");
			assertFalse(wrong.isConnected());
			// A wrong password leaves the manager unconnected and keeps the server's own message.
			assertTrue(wrong.getExceptionMessage().contains("Wrong user name or password"), wrong.getExceptionMessage());

			// An attempt abandoned before its connection opened closes that connection.
			String url = new Configuration(null, "localhost", "pw", "20020", "jt_abandoned", "_system", "FrontBase").getURL();
			JDBCManager abandoned = new JDBCManager();
			// Built directly rather than through connect, so the test can queue it before it runs.
			FrontBaseConnectionThread attempt = new FrontBaseConnectionThread(url, "_system", "pw", false, 0, abandoned, 1);
			abandoned.addThreadToDeathQueue(attempt);
			// Runs on the test thread, so the attempt has finished when this returns.
			attempt.run();
			JDBCManager other = connect("FrontBase", "20020", "jt_abandoned", "_system", "pw");
			// Only the checking connection's own session is counted, so the abandoned attempt's
			// connection was closed.
			assertEquals(List.of(List.of(1L)), rows(other, "select count(*) from information_schema.sessions"));
			other.closeConnection();
		} finally {
			frontBase.closeConnection();
		}
	}
}
