/*
 * Each test creates the jt_imp table and an empty temporary CSV file, then writes one file's text.
 * It imports that text through importTableData and waits for the result the same way run does.
 * Cleanup clears the three import defaults, drops the table, closes the connection and deletes the
 * file. The tests check the import's row count and the rows read back, covering plain and batched
 * imports, unparsable fields and the trial row limit.
 */
package com.ralvirio.jdbclib;

import com.apple.cocoa.foundation.NSArray;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Import of a delimited file into a table, row by row, in batches, and under the trial limit. */
class ImportTest extends DbTest {
	/**
	 * Column types in the same order as the column names passed to importTableData: id, name,
	 * born.
	 */
	static final NSArray TYPES = new NSArray(new Object[] {Types.INTEGER, Types.VARCHAR, Types.DATE});
	JDBCManager pg;
	File file;

	@BeforeEach
	void makeTable() throws Exception {
		// Fields are parsed with this pattern but read back in SGActiveDateFormat, so an imported
		// date comes back with a midnight time.
		defaults.setObjectForKey("yyyy-MM-dd", "SGImportDateFormat");
		pg = postgres();
		exec(pg, "create table jt_imp (id int, name varchar(20), born date)");
		file = File.createTempFile("jt_imp", ".csv");
	}

	@AfterEach
	void dropTable() throws Exception {
		defaults.setObjectForKey(null, "SGImportDateFormat");
		defaults.setObjectForKey(null, "SGUseBatchImport");
		defaults.setObjectForKey(null, "SGBatchImportSize");
		run(pg, "drop table jt_imp");
		pg.closeConnection();
		file.delete();
	}

	ResultSetData importFile(String text) throws Exception {
		Files.writeString(file.toPath(), text);
		pg.clearThreadData();
		// The file's first line holds the column names, and the row counts asserted below cover
		// only the lines after it.
		pg.importTableData(new NSArray(new Object[] {"id", "name", "born"}), "jt_imp", null, file.getPath(), ",", true, TYPES, 1);
		waitFor(() -> pg.getResultSetData() != null);
		return pg.getResultSetData();
	}

	static final String FILE = "id,name,born\n1,Ada,1815-12-10\n2,,1906-12-09\n3,Alan,1912-06-23\n";
	static final List<List<Object>> ROWS = Arrays.asList(Arrays.asList(1, "Ada", "1815-12-10 00:00:00"),
		Arrays.asList(2, "", "1906-12-09 00:00:00"), Arrays.asList(3, "Alan", "1912-06-23 00:00:00"));

	@Test
	void importsRowByRow() throws Exception {
		assertEquals(3, importFile(FILE).getRowCount());
		assertEquals(ROWS, rows(pg, "select * from jt_imp order by id"));
	}

	@Test
	void importsInBatches() throws Exception {
		defaults.setObjectForKey(Boolean.TRUE, "SGUseBatchImport");
		// A batch size of 1 makes every row a batch of its own.
		defaults.setObjectForKey(Integer.valueOf(1), "SGBatchImportSize");
		assertEquals(3, importFile(FILE).getRowCount());
		assertEquals(ROWS, rows(pg, "select * from jt_imp order by id"));
		// A batch that fails gives the connection its auto-commit back.
		ResultSetData failed = importFile("id,name,born\n4,Ada,1815-12-10\n5,Ada Augusta Byron King Lovelace,1815-12-10\n");
		// Row 5's name is longer than the varchar(20) column, so the server rejects its batch.
		assertTrue(failed.getExceptionMessage().contains("too long"), failed.getExceptionMessage());
		assertTrue(pg.getConnection().getAutoCommit());
	}

	@Test
	void badAndMissingFieldsGoInAsNull() throws Exception {
		assertEquals(4, importFile("id,name,born\n1,Ada,1815-12-10\n2,Alan,\n3,Grace,1906-12-09\n4,Bob,someday\n").getRowCount());
		// Only the unparsable date counts as a non-fatal exception; the empty date field of row 2
		// adds none.
		assertEquals(1, pg.getNonFatalExceptions().count());
		// Both the empty and the unparsable date read back as "", the same as a null.
		assertEquals(Arrays.asList(ROWS.get(0), Arrays.asList(2, "Alan", ""), Arrays.asList(3, "Grace", "1906-12-09 00:00:00"), Arrays.asList(4, "Bob", "")),
			rows(pg, "select * from jt_imp order by id"));
	}

	@Test
	void expiredTrialStopsTheImport() throws Exception {
		StringBuilder text = new StringBuilder("id,name,born\n");
		for (int i = 1; i <= 60; i++) text.append(i).append(",n,2000-01-01\n");
		pg.setRegistrationInformation(false, true);
		try {
			// 60 rows exceed the limit, so the import stops at expiredRowLimit rows, which the
			// count below shows is 50.
			assertEquals(pg.expiredRowLimit(), importFile(text.toString()).getRowCount());
			pg.setRegistrationInformation(false, false);
			assertEquals(List.of(List.of("50")), rows(pg, "select count(*) from jt_imp"));
		} finally {
			// Reset even when an assertion fails.
			pg.setRegistrationInformation(false, false);
		}
	}
}
