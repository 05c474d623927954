package com.bribemex.edelweiss.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import tech.tablesaw.api.ColumnType;
import tech.tablesaw.api.DoubleColumn;

/**
 * The program's start initialises Tablesaw's ColumnType before any table is made, so that a first double column (as
 * Table › New table with data series makes it) is of the type the .xlsx reader compares with. The order shows only
 * in a JVM in which nothing has touched Tablesaw yet: {@link #main} runs in one of its own.
 */
class ColumnTypeOrderTest {

	/** The program's start (MainWindow's class), then a first double column: exits 0 if it is of ColumnType.DOUBLE. */
	public static void main(String[] args) throws Exception {
		// Class.forName initialises the class, so its static initialisers run before anything in
		// this JVM touches Tablesaw's DoubleColumn.
		Class.forName("com.bribemex.edelweiss.gui.MainWindow");
		System.exit(DoubleColumn.create("x").type() == ColumnType.DOUBLE ? 0 : 1);
	}

	@Test
	void aFirstDoubleColumnIsOfTheTypeTheReadersCompareWith() throws Exception {
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		// A fresh JVM with the same class path, in which no other test has touched Tablesaw yet;
		// inheritIO puts its output in the test's.
		Process jvm = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), getClass().getName()).inheritIO().start();
		// The exit code is the one main passes to System.exit.
		assertEquals(0, jvm.waitFor());
	}
}
