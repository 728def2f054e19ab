package com.ralvirio.jdbclib;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSData;
import com.apple.cocoa.foundation.NSUserDefaults;

/**
 * Does the part of the Mac application that used jdbclib: connects with a configuration, runs each
 * statement given on the command line and prints what comes back.
 *
 * Arguments: driver host port database user password statement...
 * The driver is a name from DriverDatabase.plist, such as PostgreSQL or MySQL; the password may be "".
 */
public class Example {
	/**
	 * print indexes this by getType(), so a type number above 7 throws.
	 */
	static final String[] STATEMENT_TYPES = {"QUERY", "INSERT", "UPDATE", "DELETE", "CREATE", "DROP", "ALTER", "TRUNCATE"};

	public static void main(String[] args) throws InterruptedException {
		// Six settings plus at least one statement are needed.
		if (args.length < 7) {
			System.err.println("usage: Example driver host port database user password statement...");
			System.exit(2);
		}
		// The application registered this default; the query threads format dates with it.
		NSUserDefaults.standardUserDefaults().setObjectForKey("yyyy-MM-dd HH:mm:ss", "SGActiveDateFormat");
		JDBCDriverManager.getInstance().loadDriversFromDatabase();
		// The constructor takes name, host, password, port, database, user and driver, which is
		// not the command-line order.
		Configuration configuration = new Configuration(null, args[1], args[5], args[2], args[3], args[4], args[0]);
		JDBCManager manager = new JDBCManager();
		manager.connectUsingBlocking(configuration.getURL(), args[4], args[5], configuration.getName(), 1);
		if (!manager.isConnected()) {
			System.out.println(manager.getExceptionMessage());
			System.exit(1);
		}
		for (int i = 6; i < args.length; i++) {
			System.out.println("> " + args[i]);
			// This clears the last statement's result, so the poll below waits for this
			// statement's result.
			manager.clearThreadData();
			manager.executeQuery(args[i], 0, 1);
			// This waits up to 600 × 100 ms = 60 s, which is the minute that print reports on
			// timeout.
			for (int wait = 0; manager.getResultSetData() == null && wait < 600; wait++) {
				Thread.sleep(100);
			}
			print(manager.getResultSetData());
		}
		// Changes are committed once, after the last statement has run.
		manager.commit();
		manager.closeConnection();
	}

	static void print(ResultSetData result) {
		if (result == null) {
			System.out.println("no result within a minute");
		} else if (!result.getExceptionMessage().equals("")) {
			System.out.println("error: " + result.getExceptionMessage());
		} else if (result.getProcedureResultSetTags() != null) {
			// Tags, column names and rows are parallel, with one entry per result set of the
			// procedure.
			NSArray tags = result.getProcedureResultSetTags();
			for (int t = 0; t < tags.count(); t++) {
				System.out.println(tags.objectAtIndex(t));
				printTable((NSArray)result.getResultSetColumnNames().objectAtIndex(t), (NSArray)result.getResultSet().objectAtIndex(t));
			}
		} else if (result.getResultSetColumnNames() != null) {
			printTable(result.getResultSetColumnNames(), result.getResultSet());
		} else {
			System.out.println(STATEMENT_TYPES[result.getType()] + ": " + result.getRowCount() + " row(s)");
		}
		// The null check is repeated because the first branch lets a null result reach this point.
		if (result != null && result.getResultSetElapsedTime() != null) {
			System.out.println("(" + result.getResultSetElapsedTime() + ")");
		}
	}

	static void printTable(NSArray columns, NSArray rows) {
		printRow(columns);
		for (int r = 0; r < rows.count(); r++) {
			printRow((NSArray)rows.objectAtIndex(r));
		}
	}

	static void printRow(NSArray row) {
		StringBuilder line = new StringBuilder();
		for (int c = 0; c < row.count(); c++) {
			Object value = row.objectAtIndex(c);
			if (value instanceof NSData) {
				// The bytes are decoded with the platform's default charset.
				value = new String(((NSData)value).bytes(0, ((NSData)value).length()));
			}
			line.append(c == 0 ? "" : " | ").append(value);
		}
		System.out.println(line);
	}
}
