// Base of the stand-ins for the JDBC drivers of the Oracle, Microsoft SQL Server, Sybase and
// FrontBase servers, which can't be had here. Each URL gets its own in-memory H2 database, kept for
// the life of the process, and the connection answers with the product name and URL of the server it
// stands in for; all other work is H2's.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

public abstract class StandInDriver implements Driver {
	private final String prefix;
	private final String productName;

	protected StandInDriver(String prefix, String productName) {
		this.prefix = prefix;
		this.productName = productName;
	}

	/** Each driver registers itself with DriverManager when its class is loaded. */
	protected static void register(Driver driver) {
		try {
			DriverManager.registerDriver(driver);
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(prefix);
	}

	/**
	 * Returns null for a URL that this driver does not take. The user and password come from info,
	 * or from the URL's /user= and /upasswd= parts, which are not part of the database's name.
	 */
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) return null;
		Properties h2Info = new Properties();
		h2Info.setProperty("user", info.getProperty("user", ""));
		h2Info.setProperty("password", info.getProperty("password", ""));
		String database = url;
		int credentials = url.indexOf("/user=");
		if (credentials != -1) {
			database = url.substring(0, credentials);
			for (String part : url.substring(credentials + 1).split("/")) {
				if (part.startsWith("user=")) h2Info.setProperty("user", part.substring(5));
				if (part.startsWith("upasswd=")) h2Info.setProperty("password", part.substring(8));
			}
		}
		Connection h2 = new org.h2.Driver().connect("jdbc:h2:mem:" + database.replaceAll("\\W", "_") + ";DB_CLOSE_DELAY=-1", h2Info);
		return (Connection)Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[] {Connection.class},
			(proxy, method, args) -> method.getName().equals("getMetaData") ? metaData(h2.getMetaData(), url) : call(h2, method, args));
	}

	private DatabaseMetaData metaData(DatabaseMetaData h2, String url) {
		return (DatabaseMetaData)Proxy.newProxyInstance(DatabaseMetaData.class.getClassLoader(), new Class[] {DatabaseMetaData.class},
			(proxy, method, args) -> {
				if (method.getName().equals("getDatabaseProductName")) return productName;
				if (method.getName().equals("getURL")) return url;
				return call(h2, method, args);
			});
	}

	private static Object call(Object target, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() {
		return Logger.getGlobal();
	}
}
