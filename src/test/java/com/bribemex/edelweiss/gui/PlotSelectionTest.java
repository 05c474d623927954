package com.bribemex.edelweiss.gui;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Points selected or clicked in a plot, passed on by the page's plotly_selected and plotly_click
 * handlers (PlotDataSelectFunction), then analysed from the Plot › Plot selection menu. (Fitting a selection
 * is in CurveFitterTest.)
 */
class PlotSelectionTest extends PlotTestBase {

	@BeforeEach
	void selectPoints() {
		newPlot(0, 3);  // step over time: 1, 2, 0, 1, 2, 0, ...
		// a box selection of the first 6 points, as plotly reports it to the page's handler
		plot("gd.emit('plotly_selected', { points: [0, 1, 2, 3, 4, 5].map(i => ({ curveNumber: 0, pointNumber: i,"
				+ " x: gd.data[0].x[i], y: gd.data[0].y[i], fullData: gd._fullData[0] })) }); return 0;");
	}

	@Test
	void statisticsOfTheSelectedPoints() {
		gui.menu("Plot", "Plot selection", "Create statistics");
		assertTrue(gui.shown("Table name").startsWith("Step - Selected data in "));
		assertEquals("6 3.5 1 2 0", gui.shown("Count [x]") + " " + gui.shown("Mean [x]") + " " + gui.shown("Mean [y]") + " "
				+ gui.shown("Max [y]") + " " + gui.shown("Min [y]"));
	}

	@Test
	void peakAnalysisOfTheSelectedPoints() {
		gui.answer("Peak analysis", s -> Gui.press(s, "OK"));
		gui.menu("Plot", "Plot selection", "Peak analysis");
		assertEquals("1 2 2 5.5", gui.shown("Peak index") + " " + gui.shown("Peak position (x)") + " " + gui.shown("Peak height (y)")
				+ " " + gui.shown("Integral (area under curve)"));
	}

	@Test
	void clickedPointIsCopied() {
		plot("gd.emit('plotly_click', { points: [{ x: gd.data[0].x[2], y: gd.data[0].y[2], pointNumber: 2 }] }); return 0;");
		Clipboard clipboard = new Clipboard(gui.display);
		try {
			gui.waitFor(() -> "x = 3\ny = 0\nindex = 2\n".equals(clipboard.getContents(TextTransfer.getInstance())), 5000);
		} finally {
			clipboard.dispose();
		}
	}
}
