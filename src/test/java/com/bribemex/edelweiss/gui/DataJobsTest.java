/*
 * Drives each Data menu job from start to end. A test loads a small CSV written on the fly,
 * selects a series or tables, queues answers for the dialogs and message boxes the job will open,
 * then picks the menu entry and checks the table it produced or changed. Answers are registered
 * before gui.menu, because that call runs the job that opens those dialogs. The loading, selection
 * and result helpers come from JobTestBase: load returns the loaded table, output() gives the
 * newest table, and outputs() gives a list of table nodes.
 */
package com.bribemex.edelweiss.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.workflow.table.ColumnSync;

import tech.tablesaw.api.ColumnType;

/** The Data menu's jobs through the menu or key, the dialogs and the actions they start. */
class DataJobsTest extends JobTestBase {

	/** Filters the selected data series by the mode and value through Data › Filter data; returns the filtered table. */
	private DataFrame filter(String mode, String value) {
		// Queues the Filter dialog's answer. The mode is picked from its choices and the value
		// goes into the first text field, so ">" with "2" keeps the rows whose selected series
		// exceeds 2.
		gui.answer(shell -> {
			Gui.choose(shell, mode);
			Gui.findAll(shell, Text.class).get(0).setText(value);
			Gui.press(shell, "OK");
		});
		gui.menu("Data", "Filter data");
		return output();
	}

	@Test
	void filterData() throws Exception {
		load(write("f.csv", "t [s],U [V]\n0,1\n1,5\n2,3\n"));
		selectSeries(1);
		// Series 1 is U, so "> 2" keeps the rows with U of 5 and 3 and drops U of 1; their t
		// values of 1 and 2 come with them.
		DataFrame filtered = filter(">", "2");
		assertArrayEquals(new double[] { 1, 2 }, values(filtered.getColumn(0)));
		assertArrayEquals(new double[] { 5, 3 }, values(filtered.getColumn(1)));

		// A boolean series filters by equality: only the row with ok false survives, and its n is
		// 2.
		load(write("b.csv", "ok,n\ntrue,1\nfalse,2\ntrue,3\n"));
		selectSeries(0);
		assertArrayEquals(new double[] { 2 }, values(filter("=", "false").getColumn(1)));
	}

	@Test
	void summarizeTable() throws Exception {
		load(write("s.csv", "cycle,U [V]\n1,1\n1,3\n2,5\n2,7\n"));
		selectSeries(1);
		gui.answer(shell -> Gui.press(shell, "OK")); // mean, summarized by cycle
		gui.menu("Data", "Summarize data");
		DataFrame summary = output();
		// Rows of one cycle collapse to their mean: cycle 1 gives (1+3)/2 = 2 and cycle 2 gives
		// (5+7)/2 = 6.
		assertArrayEquals(new double[] { 1, 2 }, values(summary.getColumn(0)));
		assertArrayEquals(new double[] { 2, 6 }, values(summary.getColumn(1)));
	}

	/** One summary of several tables: a row per table, appended row-wise. */
	@Test
	void summarizeTablesCombined() throws Exception {
		load(write("a.csv", "t,U\n0,1\n1,3\n"), write("b.csv", "t,U\n0,5\n1,9\n"));
		DataTreeNode a = outputs().get(0), b = outputs().get(1);
		show(a);
		selectTables(a, b);
		gui.answerMessageBox("Yes"); // one summary
		gui.answer(shell -> Gui.press(shell, "OK")); // mean
		gui.menu("Data", "Summarize data");
		DataFrame summary = output();
		// Column 0 holds each source table's title. Column 2 holds the U means: (1+3)/2 = 2 for a
		// and (5+9)/2 = 7 for b.
		assertEquals(List.of(a.getTitle(), b.getTitle()), List.of(strings(summary.getColumn(0))));
		assertArrayEquals(new double[] { 2, 7 }, values(summary.getColumn(2)));
	}

	@Test
	void syncData() throws Exception {
		load(write("a.csv", "t [s],U\n10,1\n11,2\n12,3\n"), write("b.csv", "t [s],U\n12,4\n13,5\n14,6\n"));
		DataTreeNode a = outputs().get(0), b = outputs().get(1);
		show(a);
		selectTables(a, b);
		selectSeries(0);
		gui.answer(shell -> Gui.press(shell, "OK")); // relative to the start of table a, after the time series
		gui.menu("Data", "Sync data");
		// Times count from a's first t of 10 s. So a's 10, 11, 12 become 0, 1, 2 and b's 12, 13,
		// 14 become 2, 3, 4, in column 1 right after t.
		assertArrayEquals(new double[] { 0, 1, 2 }, values(a.getDataFrame().getColumn(1)));
		assertArrayEquals(new double[] { 2, 3, 4 }, values(b.getDataFrame().getColumn(1)));

		// Built directly on the workflow so it can use COL_2, with the same two tables and series
		// 0.
		ColumnSync sync = new ColumnSync(gui.project().getWorkflow(), new ArrayList<>(List.of(a, b)), 0);
		sync.setRecalculation(ColumnSync.CalculationMode.COL_2); // a mode the dialog doesn't list
		perform(sync);
		// With COL_2 the zero is b's first time, 12 s. So a runs from 10-12 = -2 up to 0, and b
		// runs from 0 to 2.
		assertArrayEquals(new double[] { -2, -1, 0 }, values(a.getDataFrame().getColumn(1)));
		assertArrayEquals(new double[] { 0, 1, 2 }, values(b.getDataFrame().getColumn(1)));
	}

	@Test
	void peakAnalysis() throws Exception {
		load(write("p.csv", "x,y\n0,0\n1,1\n2,4\n3,1\n4,0\n"));
		selectSeries(1);
		gui.answer(shell -> Gui.press(shell, "OK")); // maximum, no baseline
		gui.menu("Data", "Peak analysis");
		DataFrame peak = output();
		// Height 4 sits at x = 2, and the expected integral of 6 equals the trapezoid sum 0.5 +
		// 2.5 + 2.5 + 0.5.
		assertEquals(2, peak.getColumn("Peak position (x)").getElementValue(0));
		assertEquals(4, peak.getColumn("Peak height (y)").getElementValue(0));
		assertEquals(6, peak.getColumn("Integral (area under curve)").getElementValue(0), 1e-9);

		load(write("q.csv", "x,y\n0,1\n1,2\n2,5\n3,2\n4,1\n"));
		selectSeries(1);
		gui.answer(shell -> {
			Gui.choose(shell, "Constant"); // the first point, subtracted from height and area alike
			Gui.press(shell, "OK");
		});
		gui.menu("Data", "Peak analysis");
		peak = output();
		// With a baseline of 1, the height is 5 - 1 = 4. The raw area 1.5 + 3.5 + 3.5 + 1.5 = 10,
		// less 1 over the x span of 4, gives 6.
		assertEquals(4, peak.getColumn("Peak height (y)").getElementValue(0));
		assertEquals(6, peak.getColumn("Integral (area under curve)").getElementValue(0), 1e-9);
	}

	@Test
	void interpolateData() throws Exception {
		// In "in", y is 10 times t, so the t values 0.5, 1.5 and 2.5 of "out" map to 5, 15 and 25.
		// The result is appended to "out" as column 2.
		load(write("out.csv", "n,t [s]\n0,0.5\n1,1.5\n2,2.5\n3,0\n"), write("in.csv", "y [V],t [s]\n0,0\n10,1\n20,2\n30,3\n"));
		DataTreeNode out = outputs().get(0), in = outputs().get(1);
		show(out);
		selectTables(out, in);
		selectSeries(1);
		gui.answer(shell -> Gui.press(shell, "OK")); // y of "in" over t, onto t of "out"
		gui.menu("Data", "Interpolate data");
		DataFrame df = out.getDataFrame();
		assertEquals("y [V] (interpolated)", df.getColumn(2).getName());
		assertArrayEquals(new double[] { 5, 15, 25, 0 }, values(df.getColumn(2)), 1e-9); // 0 at the first t of "in"
	}

	@Test
	void createStatistics() throws Exception {
		load(write("st.csv", "U [V]\n1\n2\n6\n"));
		selectSeries(0);
		gui.menu("Data", "Create statistics");
		DataFrame stats = output();
		// One row for the one table. For 1, 2 and 6 the mean is 3, the maximum is 6 and the range
		// is 6 - 1 = 5.
		assertEquals(1, stats.getNumRows());
		// Columns are matched by name prefix, so only the three named functions are checked by
		// value.
		for (String name : stats.getColumnNames()) {
			if (name.startsWith("Mean")) assertEquals(3, stats.getColumn(name).getElementValue(0), 1e-9);
			if (name.startsWith("Max")) assertEquals(6, stats.getColumn(name).getElementValue(0));
			if (name.startsWith("Range")) assertEquals(5, stats.getColumn(name).getElementValue(0));
		}
		assertEquals(11, stats.getNumColumns()); // table name and ten functions
	}

	/** Quality indicators of a sampled sine: its frequency, and almost no harmonic distortion. */
	@Test
	void processTimeDomainEis() throws Exception {
		StringBuilder csv = new StringBuilder("t [s],E [V],I [A]\n");
		for (int i = 0; i < 1024; i++) {
			double t = i / 1024.0, phase = 2 * Math.PI * 8 * t;
			csv.append(t).append(',').append(Math.sin(phase)).append(',').append(0.5 * Math.sin(phase - 0.3)).append('\n');
		}
		load(write("eis.csv", csv.toString()));
		gui.answer(shell -> {
			Gui.press(shell, "Group data:"); // no group series
			Gui.press(shell, "OK");
		});
		gui.menu("Data", "Process time domain EIS data");
		DataFrame quality = output();
		// A pure sine with whole periods yields exactly 8 Hz and a harmonic distortion below 0.01
		// %.
		assertEquals(8, quality.getColumn("Frequency (Hz)").getElementValue(0), 1e-9);
		assertTrue(quality.getColumn("THD (E) (%)").getElementValue(0) < 0.01);
	}

	@Test
	void editColumnMetaData() throws Exception {
		DataFrame df = load(write("m.csv", "n,x\n1,5\n2,6\n"));
		selectSeries(0);
		gui.answer(shell -> {
			// The first text field is the series name; the type is picked by its printable name.
			Gui.findAll(shell, Text.class).get(0).setText("count");
			Gui.choose(shell, ColumnType.DOUBLE.getPrinterFriendlyName());
			Gui.press(shell, "OK");
		});
		gui.menu("Data", "Edit", "Edit meta data");
		assertEquals("count", df.getColumn(0).getName());
		assertEquals(ColumnType.DOUBLE, df.getColumn(0).getDataType());
		// The integers 1 and 2 survive the change to double.
		assertArrayEquals(new double[] { 1, 2 }, values(df.getColumn(0)));
	}

	@Test
	void changeUnitWithRecalculation() throws Exception {
		DataFrame df = load(write("u.csv", "U [V]\n1\n2.5\n"));
		selectSeries(0);
		gui.answer(shell -> {
			Text unit = Gui.findAll(shell, Text.class).get(0);
			unit.setText("mV");
			// This pass fires FocusOut by hand. The pass below presses OK without it, so the unit
			// must be taken either way.
			unit.notifyListeners(SWT.FocusOut, new Event());
			Gui.press(shell, "OK");
		});
		gui.answerMessageBox("Yes"); // recalculate the values
		gui.menu("Data", "Edit", "Change unit");
		assertEquals("mV", df.getColumn(0).getUnit().print());
		// Going from V to mV multiplies by 1000: 1 becomes 1000 and 2.5 becomes 2500.
		assertArrayEquals(new double[] { 1000, 2500 }, values(df.getColumn(0)), 1e-9);

		selectSeries(0);
		gui.answer(shell -> {
			Gui.findAll(shell, Text.class).get(0).setText("V");
			Gui.press(shell, "OK"); // as Enter does, the focus still in the text
		});
		gui.answerMessageBox("Yes");
		gui.menu("Data", "Edit", "Change unit");
		assertEquals("V", df.getColumn(0).getUnit().print());
		// Going back to V divides by 1000 and restores the loaded values.
		assertArrayEquals(new double[] { 1, 2.5 }, values(df.getColumn(0)), 1e-9);
	}

	/** Ctrl+Shift+U in the table view rescales to a tidy SI prefix. */
	@Test
	void rescaleUnitToTidyPrefix() throws Exception {
		DataFrame df = load(write("i.csv", "I [A]\n0.001\n0.0025\n"));
		selectSeries(0);
		// A KeyUp of u with MOD1 and MOD2 held, sent to the table widget.
		Event key = new Event();
		key.keyCode = 'u';
		key.stateMask = SWT.MOD1 | SWT.MOD2;
		((org.eclipse.swt.widgets.Table) gui.get("table")).notifyListeners(SWT.KeyUp, key);
		// 0.001 A and 0.0025 A become 1 mA and 2.5 mA, a scale of 1000.
		assertEquals("mA", df.getColumn(0).getUnit().print());
		assertArrayEquals(new double[] { 1, 2.5 }, values(df.getColumn(0)), 1e-9);
	}

	@Test
	void moveDataSeries() throws Exception {
		DataFrame df = load(write("mv.csv", "a,b,c\n1,2,3\n4,5,6\n"));
		selectSeries(2);
		// Two dialogs follow each other: the first keeps the move within the table, and the second
		// picks the target position.
		gui.answer(shell -> Gui.press(shell, "OK")); // within this table
		gui.answer(shell -> {
			Gui.findAll(shell, org.eclipse.swt.widgets.List.class).get(0).select(0); // before "a"
			Gui.press(shell, "OK");
		});
		gui.menu("Data", "Edit", "Move data");
		// List entry 0 puts c before a, giving c, a, b, with c's values 3 and 6 now first.
		assertEquals(List.of("c", "a", "b"), df.getColumnNames());
		assertArrayEquals(new double[] { 3, 6 }, values(df.getColumn(0)));
	}

	@Test
	void deleteDataSeries() throws Exception {
		DataFrame df = load(write("d.csv", "a,b\n1,2\n3,4\n"));
		selectSeries(0);
		// The confirmation box must be answered Yes for series 0, a, to be removed.
		gui.answerMessageBox("Yes");
		gui.menu("Data", "Edit", "Delete data");
		assertEquals(List.of("b"), df.getColumnNames());
	}

	@Test
	void editDataPoint() throws Exception {
		DataFrame df = load(write("p.csv", "U\n1\n2\n3\n"));
		selectSeries(0);
		// The first answer is the zero-based row 1 and the second is its new value, so 2 becomes
		// 9.
		gui.answerText("1", "9");
		gui.menu("Data", "Edit", "Show/edit data point");
		assertArrayEquals(new double[] { 1, 9, 3 }, values(df.getColumn(0)));
	}
}
