package com.bribemex.edelweiss.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.SQLException;
import java.util.List;

import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.bribemex.edelweiss.core.DataFrame;

/** Table › Load table from database, against the local MariaDB that .ci/run sets up with these names and rows. */
class DatabaseLoaderTest extends JobTestBase {

	static final String HOST = "localhost", PORT = "3306", DATABASE = "edelweiss_test", TABLE = "cells",
			USER = "edelweiss", PASSWORD = "edelweiss-pw";

	/** Fills the dialog as a user does (the protocol left as it is) and loads. */
	void loadFromDatabase(String extra, String password) {
		gui.answer("Load table from database", dialog -> {
			List<Text> fields = Gui.findAll(dialog, Text.class); // protocol, host, port, database, user, password, table, select, extra
			// The values follow the fields from the host on.
			String[] values = { HOST, PORT, DATABASE, USER, password, TABLE, "name, voltage", extra };
			// Field 0, the protocol, is skipped and keeps its default.
			for (int i = 0; i < values.length; i++) fields.get(i + 1).setText(values[i]);
			Gui.press(dialog, "OK");
		});
		gui.menu("Table", "Load table from database");
	}

	static String meta(DataFrame df, String name) {
		return df.getTableMetaData().getColumn(name).getColumn().getString(0); // as stored: getElementString reads commas as decimal commas
	}

	@Test
	void loadTableAndNarrowItWithWhereClause() {
		loadFromDatabase("", PASSWORD);

		DataFrame df = output();
		assertEquals(List.of("name", "voltage"), df.getColumnNames());
		assertArrayEquals(new String[] { "A1", "B2", "C3" }, strings(df.getColumn(0)));
		assertArrayEquals(new double[] { 1.5, 2.25, 3.75 }, values(df.getColumn(1)));
		assertEquals("jdbc:mysql://localhost:3306/edelweiss_test", meta(df, "Source URL"));
		// With an empty extra clause the query still ends in the space before it.
		assertEquals("select name, voltage from cells ", meta(df, "SQL query"));

		loadFromDatabase("where voltage > 2", PASSWORD);

		df = output();
		assertArrayEquals(new String[] { "B2", "C3" }, strings(df.getColumn(0)));
		assertArrayEquals(new double[] { 2.25, 3.75 }, values(df.getColumn(1)));
		assertEquals("select name, voltage from cells where voltage > 2", meta(df, "SQL query"));
	}

	@Test
	void wrongPasswordShowsTheErrorAndAddsNoTable() throws Exception {
		// Only log lines written after this length are checked below.
		long log = Gui.logLength();
		String tree = gui.outline();
		// The error's message box is answered before it opens.
		gui.answerMessageBox("OK");
		loadFromDatabase("", "wrong");

		// Waits up to 20 s for the failed login to be reported.
		gui.waitFor(() -> Message.getLatestException() instanceof SQLException, 20000);
		assertTrue(Gui.logSince(log).contains("Error loading table from database. (Access denied for user '" + USER + "'"));
		// An unchanged outline: the failed load added no table.
		assertEquals(tree, gui.outline());
	}
}
