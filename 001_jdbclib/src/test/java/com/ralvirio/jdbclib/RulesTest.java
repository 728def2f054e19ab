/*
 * Checks static helpers without a database. RulesTest does not extend DbTest, so no defaults or
 * drivers are set up. The tests cover elapsed times in each range, the names of metadata codes
 * with "" for an unknown code, and import fields converted by SQL type.
 */
package com.ralvirio.jdbclib;

import com.ralvirio.jdbclib.threads.AbstractThread;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.sql.DatabaseMetaData;
import java.sql.Types;

import static org.junit.jupiter.api.Assertions.*;

/** The rules that the jobs rest on: elapsed times, metadata code names and import field types. */
class RulesTest {

	@Test
	void elapsedTimeInItsThreeRanges() {
		// 999 ms stays in milliseconds, 1234 ms becomes seconds with two decimals, and 90000 ms
		// becomes 1.5 minutes.
		assertEquals("999 ms.", AbstractThread.formatElapsedTime(999));
		assertEquals("1.23 sec.", AbstractThread.formatElapsedTime(1234));
		assertEquals("1.5 min.", AbstractThread.formatElapsedTime(90000));
	}

	@Test
	void namesOfMetadataCodes() {
		assertEquals("Set Null", JDBCManager.getForeignKeyRuleString((short)DatabaseMetaData.importedKeySetNull));
		// 99 lies outside each set of codes, and each of the four helpers answers "" for it.
		assertEquals("", JDBCManager.getForeignKeyRuleString((short)99));
		assertEquals("Hashed", JDBCManager.getIndexTypeName(DatabaseMetaData.tableIndexHashed));
		assertEquals("", JDBCManager.getIndexTypeName((short)99));
		assertEquals("IN/OUT", JDBCManager.getProcedureColumnTypeString(DatabaseMetaData.procedureColumnInOut));
		assertEquals("", JDBCManager.getProcedureColumnTypeString(99));
		assertEquals("NO NULLS", JDBCManager.getNullableString(DatabaseMetaData.procedureNoNulls));
		assertEquals("", JDBCManager.getNullableString(99));
	}

	@Test
	void importFieldsTakeTheirColumnsType() {
		// TINYINT, SMALLINT and INTEGER all become an Integer; BIGINT becomes a Long.
		assertEquals(7, SQLUtils.getObjectFromString((short)Types.SMALLINT, "7"));
		assertEquals(7L, SQLUtils.getObjectFromString((short)Types.BIGINT, "7"));
		// BigDecimal.equals also compares scale, so this passes only because "1.50" keeps its two
		// decimals.
		assertEquals(new BigDecimal("1.50"), SQLUtils.getObjectFromString((short)Types.NUMERIC, "1.50"));
		assertEquals(1.5f, SQLUtils.getObjectFromString((short)Types.REAL, "1.5"));
		assertEquals(1.5d, SQLUtils.getObjectFromString((short)Types.FLOAT, "1.5"));
		assertEquals(Boolean.TRUE, SQLUtils.getObjectFromString((short)Types.BOOLEAN, "true"));
		assertEquals("x", SQLUtils.getObjectFromString((short)Types.VARCHAR, "x"));
		// Integer.valueOf throws on text that is not a number, and getObjectFromString lets the
		// exception through.
		assertThrows(NumberFormatException.class, () -> SQLUtils.getObjectFromString((short)Types.INTEGER, "x"));
	}
}
