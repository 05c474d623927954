package com.bribemex.edelweiss.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs H14, H16 and H17: points selected or clicked in a plot, passed on by the page's plotly_selected and plotly_click
 * handlers (PlotDataSelectFunction), then analysed from the Plot › Plot selection menu. (H15, fitting a selection,
 * is in CurveFitterTest.)
 */
class PlotSelectionTest {

	@TempDir Path dir;
	PlotGui p;

	@BeforeEach
	void start() throws Exception {
		p = new PlotGui(dir);
		p.newPlot(0, 3);  // step over time: 1, 2, 0, 1, 2, 0, ...
		// a box selection of the first 6 points, as plotly reports it to the page's handler
		p.plot("gd.emit('plotly_selected', { points: [0, 1, 2, 3, 4, 5].map(i => ({ curveNumber: 0, pointNumber: i,"
				+ " x: gd.data[0].x[i], y: gd.data[0].y[i], fullData: gd._fullData[0] })) }); return 0;");
	}

	@AfterEach
	void close() {
		p.close();
	}

	/** The value the table widget shows for a column (one row per column: name, unit, value). */
	String shown(String column) {
		for (TableItem row : ((Table) p.gui.get("table")).getItems())
			if (row.getText(0).equals(column)) return row.getText(2);
		return fail("No column " + column + " shown");
	}

	@Test
	void statisticsOfTheSelectedPoints() {  // H16
		p.gui.menu("Plot", "Plot selection", "Create statistics");
		assertTrue(shown("Table name").startsWith("Step - Selected data in "));
		assertEquals("6 3.5 1 2 0", shown("Count [x]") + " " + shown("Mean [x]") + " " + shown("Mean [y]") + " "
				+ shown("Max [y]") + " " + shown("Min [y]"));
	}

	@Test
	void peakAnalysisOfTheSelectedPoints() {  // H14
		p.dialog("Peak analysis", s -> Gui.press(s, "OK"));
		p.gui.menu("Plot", "Plot selection", "Peak analysis");
		assertEquals("1 2 2 5.5", shown("Peak index") + " " + shown("Peak position (x)") + " " + shown("Peak height (y)")
				+ " " + shown("Integral (area under curve)"));
	}

	@Test
	void clickedPointIsCopied() {  // H17
		p.plot("gd.emit('plotly_click', { points: [{ x: gd.data[0].x[2], y: gd.data[0].y[2], pointNumber: 2 }] }); return 0;");
		Clipboard clipboard = new Clipboard(p.gui.display);
		try {
			p.gui.waitFor(() -> "x = 3\ny = 0\nindex = 2\n".equals(clipboard.getContents(TextTransfer.getInstance())), 5000);
		} finally {
			clipboard.dispose();
		}
	}
}
