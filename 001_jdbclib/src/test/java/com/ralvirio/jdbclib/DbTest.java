/*
 * Base for the database tests. A setup step, run once per test class, registers the date format
 * and auto-commit defaults and loads the drivers. connect opens a blocking connection from a
 * Configuration URL, and run starts a statement on the manager and polls until its ResultSetData
 * appears. exec and rows turn a non-empty exception message into an AssertionError. table and list
 * copy NSArray results into Java lists, with NSData as text, so tests can compare them with
 * List.of and Arrays.asList.
 */
package com.ralvirio.jdbclib;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSData;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSUserDefaults;
import org.junit.jupiter.api.BeforeAll;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Joins the library as the application did: defaults it registered, drivers from
 * DriverDatabase.plist, URLs from Configuration, and a bounded wait for each result.
 */
abstract class DbTest {
	static final NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();

	@BeforeAll
	static void registerDefaultsAndLoadDrivers() {
		// SGActiveDateFormat is the pattern the tests expect dates back in, so a plain date is
		// shown with " 00:00:00" after it.
		defaults.setObjectForKey("yyyy-MM-dd HH:mm:ss", "SGActiveDateFormat");
		defaults.setObjectForKey(Boolean.TRUE, "SGAutocommit");
		JDBCDriverManager.getInstance().loadDriversFromDatabase();
	}

	/**
	 * Returns the manager whether or not the connection opened; tests that expect a failure read
	 * isConnected and getExceptionMessage themselves.
	 */
	static JDBCManager connect(String driver, String port, String database, String user, String password) {
		Configuration configuration = new Configuration(null, "localhost", password, port, database, user, driver);
		JDBCManager manager = new JDBCManager();
		manager.connectUsingBlocking(configuration.getURL(), user, password, configuration.getName(), 1);
		return manager;
	}

	static JDBCManager postgres() {
		return connect("PostgreSQL", "5432", "test", "postgres", "");
	}

	static JDBCManager mariadb() {
		return connect("MySQL", "3306", "test", "root", "");
	}

	static ResultSetData run(JDBCManager manager, String sql) throws InterruptedException {
		// Clearing comes before the start because the poll below stops as soon as getResultSetData
		// is non-null.
		manager.clearThreadData();
		manager.executeQuery(sql, 0, 1);
		waitFor(() -> manager.getResultSetData() != null);
		return manager.getResultSetData();
	}

	/** Waits at most 30 seconds for a worker thread's result. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// The check runs before each sleep, so a ready result costs no wait. After 300 sleeps of
		// 100 ms it gives up without an error, and run then returns whatever getResultSetData
		// holds.
		for (int i = 0; !done.getAsBoolean() && i < 300; i++) {
			Thread.sleep(100);
		}
	}

	/** Runs statements that must succeed. */
	static void exec(JDBCManager manager, String... sql) throws InterruptedException {
		for (String s : sql) {
			ResultSetData result = run(manager, s);
			// An empty exception message means the statement succeeded.
			if (!result.getExceptionMessage().equals("")) throw new AssertionError(s + ": " + result.getExceptionMessage());
		}
	}

	/** The rows of a query, NSData as text. */
	static List<List<Object>> rows(JDBCManager manager, String sql) throws InterruptedException {
		ResultSetData result = run(manager, sql);
		if (!result.getExceptionMessage().equals("")) throw new AssertionError(sql + ": " + result.getExceptionMessage());
		return table(result.getResultSet());
	}

	static List<List<Object>> table(Object rows) {
		List<List<Object>> table = new ArrayList<>();
		for (Object row : list(rows)) table.add(list(row));
		return table;
	}

	static List<Object> list(Object array) {
		List<Object> list = new ArrayList<>();
		NSArray a = (NSArray)array;
		for (int i = 0; i < a.count(); i++) {
			Object o = a.objectAtIndex(i);
			// NSData becomes a String in the platform's default charset, so binary columns compare
			// as text.
			list.add(o instanceof NSData ? new String(((NSData)o).bytes(0, ((NSData)o).length())) : o);
		}
		return list;
	}

	/** One key of each dictionary in the array. */
	static List<Object> column(NSArray dictionaries, String key) {
		List<Object> values = new ArrayList<>();
		for (Object d : list(dictionaries)) values.add(((NSDictionary)d).objectForKey(key));
		return values;
	}
}
