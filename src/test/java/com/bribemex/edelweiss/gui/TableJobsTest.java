/*
 * Runs each Table menu job, plus Data › Split data, against three kinds of input: files written on
 * the fly, an Excel workbook built with Apache POI, or text typed into a dialog. Dialog answers
 * and file choices are queued before gui.menu starts the job. output() and outputs() then give the
 * created tables, and errors are read from Message.getLatestException. Exports are checked by
 * loading the written file back.
 */
package com.bribemex.edelweiss.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.IncompatibleItemException;

/** The Table menu's jobs through the menu, the dialogs and the actions they start. */
class TableJobsTest extends JobTestBase {

	@Test
	void newTableWithDataSeries() {
		gui.answer(shell -> {
			List<Text> fields = Gui.findAll(shell, Text.class); // name, start, end, step, number of points
			fields.get(0).setText("U [V]");
			// Only the end and the step are set. From the start left at 0 to 1 in steps of 0.25,
			// that gives five points.
			fields.get(2).setText("1");
			fields.get(3).setText("0.25");
			Gui.press(shell, "OK");
		});
		gui.menu("Table", "New table with data series");

		DataFrame df = output();
		// The series name also titles the table, and its bracketed unit becomes the column's unit.
		assertEquals("U [V]", df.getTitle());
		assertArrayEquals(new double[] { 0, 0.25, 0.5, 0.75, 1 }, values(df.getColumn(0)));
		assertEquals("V", df.getColumn(0).getUnit().print());

		gui.answer(shell -> {
			Text step = Gui.findAll(shell, Text.class).get(3);
			step.setText("0.5");
			step.notifyListeners(SWT.FocusOut, new Event()); // recalculates the other fields
			Gui.press(shell, "Cancel");
		});
		gui.menu("Table", "New table with data series");
		// Cancel after editing the step creates nothing, so the newest table is still the first
		// one.
		assertSame(df, output());
	}

	@Test
	void newTableFromText() {
		gui.answerText("t [s],U [V]\n0,1.5\n1,2.5\n");
		gui.menu("Table", "New table from text");

		DataFrame df = output();
		// A typed table is titled New table and records Text as its source.
		assertEquals("New table", df.getTitle());
		assertEquals(List.of("t [s]", "U [V]"), df.getColumnNames());
		assertEquals("V", df.getColumn(1).getUnit().print());
		assertArrayEquals(new double[] { 1.5, 2.5 }, values(df.getColumn(1)));
		assertEquals("Text", df.getTableMetaData().getColumn("Source").getElementString(0));
	}

	@Test
	void loadCsvAndExcelFiles() throws Exception {
		// The line before the header, Operator: Ann, is read as table meta data rather than as a
		// row.
		Path csv = write("cell.csv", "Operator: Ann\nt [s],U [mV]\n0,1\n1,2\n2,4\n");
		Path xlsx = dir.resolve("book.xlsx");
		try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream os = new FileOutputStream(xlsx.toFile())) {
			Sheet sheet = book.createSheet("data");
			Row header = sheet.createRow(0);
			header.createCell(0).setCellValue("x");
			header.createCell(1).setCellValue("y [A]");
			// Rows 1 and 2 hold x = r and y = 0.5 / r, so y is 0.5 and 0.25.
			for (int r = 1; r <= 2; r++) {
				sheet.createRow(r).createCell(0).setCellValue(r);
				sheet.getRow(r).createCell(1).setCellValue(0.5 / r);
			}
			book.write(os);
		}
		// The copy with an upper-case extension must load as an Excel file too, making three
		// tables.
		load(csv, xlsx, Files.copy(xlsx, dir.resolve("BOOK.XLSX")));

		List<DataTreeNode> tables = outputs();
		assertEquals(3, tables.size());
		DataFrame text = tables.get(0).getDataFrame(), excel = tables.get(1).getDataFrame();
		assertEquals(List.of("t [s]", "U [mV]"), text.getColumnNames());
		assertEquals("mV", text.getColumn(1).getUnit().print());
		assertArrayEquals(new double[] { 1, 2, 4 }, values(text.getColumn(1)));
		assertEquals("Ann", text.getTableMetaData().getColumn("Operator").getElementString(0));
		assertEquals(List.of("x", "y [A]"), excel.getColumnNames());
		assertEquals("A", excel.getColumn(1).getUnit().print());
		assertArrayEquals(new double[] { 0.5, 0.25 }, values(excel.getColumn(1)));
		assertArrayEquals(new double[] { 0.5, 0.25 }, values(tables.get(2).getDataFrame().getColumn(1))); // BOOK.XLSX
	}

	@Test
	void loadAllTablesFromFolder() throws Exception {
		Path folder = Files.createDirectories(dir.resolve("run/day2"));
		write("run/a.csv", "t,U\n0,1\n1,2\n");
		write("run/day2/b.csv", "t,U\n0,3\n1,4\n");
		// The latest logged exception is kept, so any error while loading shows up as a change.
		Exception logged = Message.getLatestException();
		// Loading the parent folder, run, takes in a.csv and the subfolder day2 with b.csv.
		load(folder.getParent());
		assertSame(logged, Message.getLatestException(), "the files are found without errors");

		// The first tree item is the loaded location, and its children mix the table a with the
		// folder node day2.
		DataTreeNode location = TreeUtils.getNode(gui.tree().getItem(0));
		DataTreeNode a = null, sub = null;
		for (DataTreeNode child : location.getChildren()) {
			if (child.isDataFrame()) a = child;
			if (child.isFolder()) sub = child;
		}
		assertArrayEquals(new double[] { 1, 2 }, values(a.getDataFrame().getColumn("U")));
		assertEquals("day2", sub.getTitle());
		assertArrayEquals(new double[] { 3, 4 }, values(sub.getChildNode(0).getDataFrame().getColumn("U")));
	}

	/** Rows are appended by column index, whatever the names; columns of another data type are refused. */
	@Test
	void mergeTablesAppendingRows() throws Exception {
		// b names its columns differently and c holds fractional times; a and b merge, while a and
		// c do not.
		load(write("a.csv", "t [s],U [V]\n0,1\n1,2\n"), write("b.csv", "time,volts\n2,3\n3,4\n4,5\n"),
				write("c.csv", "t,U\n0.5,1\n1.5,2\n2.5,3\n"));
		DataTreeNode a = outputs().get(0), b = outputs().get(1), c = outputs().get(2);
		show(a);
		selectTables(a, b);
		gui.menu("Table", "Merge tables");

		DataFrame merged = output();
		// The merged table takes a's names and stacks a's two rows over b's three, while a itself
		// keeps its two rows.
		assertEquals(List.of("t [s]", "U [V]"), merged.getColumnNames());
		assertArrayEquals(new double[] { 0, 1, 2, 3, 4 }, values(merged.getColumn(0)));
		assertArrayEquals(new double[] { 1, 2, 3, 4, 5 }, values(merged.getColumn(1)));
		assertEquals(2, a.getDataFrame().getNumRows());

		// The count of tables beside a shows whether the refused merge left anything behind.
		int tables = a.getParentNode().getNumChildren();
		show(a);
		selectTables(a, c);
		gui.menu("Table", "Merge tables"); // the error box is closed with Esc
		assertInstanceOf(IncompatibleItemException.class, Message.getLatestException());
		assertEquals(tables, a.getParentNode().getNumChildren());
	}

	@Test
	void reduceData() throws Exception {
		load(write("r.csv", "i\n0\n1\n2\n3\n"));
		// An answer of 50 keeps every second row of 0, 1, 2, 3, leaving 0 and 2.
		gui.answerText("50");
		gui.menu("Table", "Reduce data");
		assertArrayEquals(new double[] { 0, 2 }, values(output().getColumn(0)));
	}

	@Test
	void changeTableSize() throws Exception {
		load(write("r.csv", "i\n0\n1\n2\n3\n"));
		// A size of -2 removes two rows from the start, leaving 2 and 3.
		gui.answerText("-2");
		gui.menu("Table", "Change table size");
		assertArrayEquals(new double[] { 2, 3 }, values(output().getColumn(0)));
	}

	@Test
	void transposeTable() throws Exception {
		load(write("m.csv", "a,b,c\n1,2,3\n4,5,6\n"));
		gui.menu("Table", "Transpose table");
		DataFrame t = output();
		// The 2 by 3 table turns into 3 rows, and each former row becomes a column.
		assertEquals(3, t.getNumRows());
		assertArrayEquals(new double[] { 1, 2, 3 }, values(t.getColumn(0)));
		assertArrayEquals(new double[] { 4, 5, 6 }, values(t.getColumn(1)));
	}

	@Test
	void splitTableByColumn() throws Exception {
		load(write("s.csv", "cycle,U\n1,10\n1,11\n2,20\n"));
		// Splitting by the cycle series makes one table per value: cycle 1 with two rows and cycle
		// 2 with one.
		selectSeries(0);
		gui.menu("Data", "Split data");
		List<DataTreeNode> parts = outputs();
		assertEquals(2, parts.size());
		assertArrayEquals(new double[] { 10, 11 }, values(parts.get(0).getDataFrame().getColumn("U")));
		assertArrayEquals(new double[] { 20 }, values(parts.get(1).getDataFrame().getColumn("U")));
	}

	@Test
	void exportTableToCsv() throws Exception {
		load(write("e.txt", "Operator: Ann\nt [s],U [V]\n0,1.5\n1,2.5\n"));
		gui.answer(shell -> Gui.press(shell, "OK")); // CSV with meta data, tab separated
		gui.chooseFile(dir + "/e"); // saved as e.csv
		gui.menu("Table", "Export table");

		Path file = dir.resolve("e.csv");
		// The meta data line is written into the file, and loading the file reads it back as meta
		// data.
		assertTrue(Files.readString(file).contains("Operator: Ann"));
		DataFrame back = load(file);
		assertEquals(List.of("t [s]", "U [V]"), back.getColumnNames());
		assertArrayEquals(new double[] { 1.5, 2.5 }, values(back.getColumn(1)));
		assertEquals("Ann", back.getTableMetaData().getColumn("Operator").getElementString(0));
	}

	/** Excel export writes the data and the meta data on two sheets, which load back as two tables. */
	@Test
	void exportTableToExcelWithMetaData() throws Exception {
		load(write("x.txt", "Operator: Ann\nt [s],U [V]\n0,1.5\n1,2.5\n"));
		gui.answer(shell -> {
			// Switches to Excel output, so the chosen name x is saved as x.xlsx.
			Gui.press(shell, "Save to Excel file");
			Gui.press(shell, "OK");
		});
		gui.chooseFile(dir + "/x");
		gui.menu("Table", "Export table");

		load(dir.resolve("x.xlsx"));
		List<DataTreeNode> sheets = outputs();
		assertEquals(2, sheets.size());
		// Sheet one holds the data, and sheet two holds the meta data with one column per key.
		DataFrame data = sheets.get(0).getDataFrame(), meta = sheets.get(1).getDataFrame();
		assertEquals(List.of("t [s]", "U [V]"), data.getColumnNames());
		assertArrayEquals(new double[] { 1.5, 2.5 }, values(data.getColumn(1)));
		assertEquals("Ann", meta.getColumn("Operator").getElementString(0));
	}

	@Test
	void addTableMetaData() throws Exception {
		DataFrame df = load(write("m.csv", "t\n0\n1\n"));
		// The two text answers are the key and its value.
		gui.answerText("Operator", "Ann");
		gui.menu("Table", "Add table meta data");
		assertEquals("Ann", df.getTableMetaData().getColumn("Operator").getElementString(0));
	}

	@Test
	void getMetaDataFromFilename() throws Exception {
		DataFrame df = load(write("run_cell7_25C.csv", "t\n0\n1\n"));
		gui.answerText("_", "_Cell_Temperature"); // the first part (before the first _) is skipped
		gui.menu("Table", "Get meta data from filename");
		DataFrame meta = df.getTableMetaData();
		// The name string starts with _, so its first name is empty and lines up with run. Cell
		// then gets cell7 and Temperature gets 25C.
		assertEquals("cell7", meta.getColumn("Cell").getElementString(0));
		assertEquals("25C", meta.getColumn("Temperature").getElementString(0));
	}
}
