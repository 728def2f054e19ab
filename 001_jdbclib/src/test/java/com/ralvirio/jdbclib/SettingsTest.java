/*
 * Exercises the driver registry, Configuration URL and name building, and ConnectionSettings,
 * first without a database and then on one. The registry and the user defaults are shared by every
 * test. Each test that changes the saved driver table, a default or the driver map undoes the
 * change in finally. restoreDriverTable saves an empty table, after which the bundled drivers load
 * again. Only statementOptions needs a live PostgreSQL connection.
 */
package com.ralvirio.jdbclib;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSDictionary;
import org.junit.jupiter.api.Test;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.*;

/** The driver registry, saved configurations and per-connection statement settings. */
class SettingsTest extends DbTest {
	static final JDBCDriverManager drivers = JDBCDriverManager.getInstance();

	static void restoreDriverTable() {
		// The four lists are the columns of the driver table: names, base classes, URL prefixes
		// and enabled flags, in that order.
		drivers.savePreferencesAndReloadDrivers(new Object[] {new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList()});
	}

	@Test
	void bundledDriversLoadFromTheDriverDatabase() {
		TreeMap urls = drivers.getJDBCDrivers();
		assertEquals("jdbc:postgresql:", urls.get("PostgreSQL"));
		assertEquals("jdbc:mysql:", urls.get("MySQL"));
		assertEquals("jdbc:oracle:thin:", urls.get("Oracle"));
		assertEquals("jdbc:sqlserver:", urls.get("Microsoft SQL Server"));
		assertEquals("jdbc:sybase:Tds:", urls.get("Sybase"));
		assertEquals("jdbc:FrontBase:", urls.get("FrontBase"));
	}

	@Test
	void savedDriverTableComesBackAndDisabledRowsAreNotLoaded() {
		List<Object> names = Arrays.asList("A Postgres", "B Oracle");
		List<Object> bases = Arrays.asList("org.postgresql.Driver", "oracle.jdbc.OracleDriver");
		List<Object> urls = Arrays.asList("jdbc:postgresql:", "jdbc:oracle:thin:");
		// Flag 0 disables B Oracle, so it is stored but not loaded.
		List<Object> enabled = Arrays.asList(1, 0);
		try {
			drivers.savePreferencesAndReloadDrivers(new Object[] {new ArrayList(names), new ArrayList(bases), new ArrayList(urls), new ArrayList(enabled)});
			assertEquals(Arrays.asList(names, bases, urls, enabled), drivers.getTableVersionOfJDBCDriverList());
			assertEquals(names, list(defaults.arrayForKey(Preferences.JDBC_DRIVER_ARRAY)));
			// Each row is also saved under its own name, as name, base class, URL and flag.
			assertEquals(Arrays.asList("B Oracle", "oracle.jdbc.OracleDriver", "jdbc:oracle:thin:", 0), list(defaults.arrayForKey("B Oracle")));
			assertEquals("jdbc:postgresql:", drivers.getJDBCDrivers().get("A Postgres"));
			assertFalse(drivers.getJDBCDrivers().containsKey("B Oracle"));
			// The disabled row's base class also keeps the bundled entry for it from loading.
			assertFalse(drivers.getJDBCDrivers().containsKey("Oracle"));
		} finally {
			restoreDriverTable();
		}
		// Once the empty table is saved, the bundled Oracle entry loads again.
		assertTrue(drivers.getJDBCDrivers().containsKey("Oracle"));
	}

	@Test
	void evolveAddsTheEnabledFlagToOldRows() {
		defaults.setObjectForKey(new NSArray(new Object[] {"Old"}), Preferences.JDBC_DRIVER_ARRAY);
		// An old three-field row, without the enabled flag.
		defaults.setObjectForKey(new NSArray(new Object[] {"Old", "org.postgresql.Driver", "jdbc:postgresql:"}), "Old");
		try {
			drivers.evolveJDBCDrivers();
			// Saving after evolving writes the added flag, 1, back to the row in the defaults.
			drivers.saveJDBCDriverListToUserDefaults();
			assertEquals(Arrays.asList("Old", "org.postgresql.Driver", "jdbc:postgresql:", 1), list(defaults.arrayForKey("Old")));
		} finally {
			// Setting null removes the key, so the old row does not reach later tests.
			defaults.setObjectForKey(null, "Old");
			restoreDriverTable();
		}
	}

	@Test
	void configurationURLsAndNames() {
		// Arguments run name, host, password, port, database, user, driver. The driver picks the
		// URL prefix and layout, such as the @ and : separators for Oracle thin.
		assertEquals("jdbc:postgresql://db1:5432/sales", new Configuration(null, "db1", "", "5432", "sales", "scott", "PostgreSQL").getURL());
		assertEquals("jdbc:oracle:thin:@db1:1521:XE", new Configuration(null, "db1", "", "1521", "XE", "scott", "Oracle").getURL());
		assertEquals("jdbc:sqlserver://db1:1433;databaseName=sales;selectMethod=cursor", new Configuration(null, "db1", "", "1433", "sales", "sa", "Microsoft SQL Server").getURL());
		assertEquals("jdbc:sybase:Tds:db1:5000/sales", new Configuration(null, "db1", "", "5000", "sales", "sa", "Sybase").getURL());
		assertEquals("jdbc:FrontBase://db1:20020/sales", new Configuration(null, "db1", "", "20020", "sales", "_system", "FrontBase").getURL());
		assertEquals("scott@db1:sales (MySQL)", new Configuration(null, "db1", "", "3306", "sales", "scott", "MySQL").getName());
		// Without port and database, the URL and the name leave those parts out.
		Configuration bare = new Configuration(null, "db1", "", "", "", "scott", "MySQL");
		assertEquals("jdbc:mysql://db1", bare.getURL());
		assertEquals("scott@db1 (MySQL)", bare.getName());
	}

	@Test
	void urlRulesOfOtherDriverPrefixes() {
		TreeMap urls = drivers.getJDBCDrivers();
		// The map is changed in place, and Configuration reads these prefixes from it, so the
		// finally removes them.
		urls.put("Old SQL Server", "jdbc:microsoft:sqlserver:");
		urls.put("Inet", "jdbc:inetdae:");
		try {
			// The older Microsoft prefix takes capitalised DatabaseName and SelectMethod; inetdae
			// appends the database after a ?.
			assertEquals("jdbc:microsoft:sqlserver://db1:1433;DatabaseName=sales;SelectMethod=cursor", new Configuration(null, "db1", "", "1433", "sales", "sa", "Old SQL Server").getURL());
			assertEquals("jdbc:inetdae:db1:1433?database=sales", new Configuration(null, "db1", "", "1433", "sales", "sa", "Inet").getURL());
		} finally {
			urls.remove("Old SQL Server");
			urls.remove("Inet");
		}
	}

	@Test
	void configurationTextAndSettingsGiveTheSameConfigurationBack() {
		Configuration c = new Configuration("mine", "db1", "", "5432", "", "scott", "PostgreSQL");
		// Parsing the toString text gives back an equal text, and the unset protocol and the empty
		// password come back as "", not null.
		Configuration back = new Configuration(c.toString());
		assertEquals(c.toString(), back.toString());
		assertEquals("", back.protocol);
		assertEquals("", back.password);

		Configuration withPassword = new Configuration("mine", "db1", "secret", "5432", "sales", "scott", "PostgreSQL");
		// There are six entries while passwords are not saved, so a configuration rebuilt from
		// them has an empty password.
		assertEquals(6, withPassword.getConfigurationSettings().count());
		assertEquals("", new Configuration(withPassword.getConfigurationSettings()).password);
		defaults.setObjectForKey(Boolean.TRUE, "SGSavePasswords");
		try {
			// With SGSavePasswords on, the password is the seventh entry and survives the rebuild.
			assertEquals(7, withPassword.getConfigurationSettings().count());
			Configuration saved = new Configuration(withPassword.getConfigurationSettings());
			assertEquals("secret", saved.password);
			assertEquals(withPassword, saved);
		} finally {
			defaults.setObjectForKey(null, "SGSavePasswords");
		}
	}

	@Test
	void customConnectionSettingsOverTheDefaults() {
		// SGMaxRows 3 is the value that a ConnectionSettings without saved custom values reports.
		defaults.setObjectForKey(Integer.valueOf(3), "SGMaxRows");
		try {
			ConnectionSettings settings = new ConnectionSettings("jt config");
			assertFalse(settings.customSettingsExist());
			assertEquals(3, settings.getMaxRows());
			settings.setMaxRows(9);
			// The custom values are stored only after save, so a new ConnectionSettings with the
			// same name sees 9.
			settings.save();
			assertTrue(settings.customSettingsExist());
			ConnectionSettings saved = new ConnectionSettings("jt config");
			assertTrue(saved.userCreated());
			assertEquals(9, saved.getMaxRows());
			// Reset removes the saved values, and a fresh instance falls back to the default 3.
			saved.reset();
			assertFalse(saved.customSettingsExist());
			assertEquals(3, new ConnectionSettings("jt config").getMaxRows());

			JDBCManager manager = new JDBCManager();
			manager.setConnectionSettings(new ConnectionSettings("jt config"));
			// The values are strings here; the fetch size is stored under jt config, as the fresh
			// instance reading 25 shows.
			manager.setConnectionSettingsDictionary(new NSDictionary(new Object[] {"true", "25"}, new Object[] {"SGFetchSizeEnabled", "SGFetchSize"}), true);
			assertEquals("25", manager.getConnectionSettingsDictionary().objectForKey("SGFetchSize"));
			assertTrue(manager.customConnectionSettingsExist());
			assertEquals(25, new ConnectionSettings("jt config").getFetchSize());
			// Leaves jt config with no custom settings again.
			manager.resetConnectionSettings();
			assertFalse(manager.customConnectionSettingsExist());
		} finally {
			defaults.setObjectForKey(null, "SGMaxRows");
		}
	}

	@Test
	void statementOptions() throws Exception {
		JDBCManager manager = postgres();
		try {
			// With these settings the statement gets timeout 2, fetch size 20 and max rows 5 when
			// the flags passed are true, false.
			ConnectionSettings settings = new ConnectionSettings(2, true, 20, true, 5, true, false, true, 0, false);
			Statement registered = manager.getConnection().createStatement();
			settings.setStatementOptions(registered, true, false, 50);
			assertEquals(2, registered.getQueryTimeout());
			assertEquals(20, registered.getFetchSize());
			assertEquals(5, registered.getMaxRows());
			Statement expired = manager.getConnection().createStatement();
			// Passing false, true instead gives fetch size 10 and max rows equal to the last
			// argument, 50.
			settings.setStatementOptions(expired, false, true, 50);
			assertEquals(10, expired.getFetchSize());
			assertEquals(50, expired.getMaxRows());
			Statement simple = manager.getConnection().createStatement();
			// Only the seventh constructor argument differs here, and max rows stays 0.
			new ConnectionSettings(2, true, 20, true, 5, true, true, true, 0, false).setStatementOptions(simple, true, false, 50);
			assertEquals(0, simple.getMaxRows());
		} finally {
			manager.closeConnection();
		}
	}
}
