// Stand-in for the Oracle JDBC driver, whose server can't be had here: an in-memory H2 database that
// answers as "Oracle" (see standin.StandInDriver).
package oracle.jdbc;

public class OracleDriver extends standin.StandInDriver {
	static {
		register(new OracleDriver());
	}

	public OracleDriver() {
		super("jdbc:oracle:", "Oracle");
	}
}
