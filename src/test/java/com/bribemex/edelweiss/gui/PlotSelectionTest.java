package com.bribemex.edelweiss.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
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
		p = PlotGui.start(dir);
		p.newPlot(0, 3);  // step over time: 1, 2, 0, 1, 2, 0, ...
		// a box selection of the first 6 points, as plotly reports it to the page's handler
		p.plot("gd.emit('plotly_selected', { points: [0, 1, 2, 3, 4, 5].map(i => ({ curveNumber: 0, pointNumber: i,"
				+ " x: gd.data[0].x[i], y: gd.data[0].y[i], fullData: gd._fullData[0] })) }); return 0;");
	}

	@AfterEach
	void close() {
		p.close();
	}

	@Test
	void statisticsOfTheSelectedPoints() {  // H16
		p.menu("Plot", "Plot selection", "Create statistics");
		assertTrue(p.shown("Table name").startsWith("Step - Selected data in "));
		assertEquals("6 3.5 1 2 0", p.shown("Count [x]") + " " + p.shown("Mean [x]") + " " + p.shown("Mean [y]") + " "
				+ p.shown("Max [y]") + " " + p.shown("Min [y]"));
	}

	@Test
	void peakAnalysisOfTheSelectedPoints() {  // H14
		p.answer("Peak analysis", s -> Gui.press(s, "OK"));
		p.menu("Plot", "Plot selection", "Peak analysis");
		assertEquals("1 2 2 5.5", p.shown("Peak index") + " " + p.shown("Peak position (x)") + " " + p.shown("Peak height (y)")
				+ " " + p.shown("Integral (area under curve)"));
	}

	@Test
	void clickedPointIsCopied() {  // H17
		p.plot("gd.emit('plotly_click', { points: [{ x: gd.data[0].x[2], y: gd.data[0].y[2], pointNumber: 2 }] }); return 0;");
		Clipboard clipboard = new Clipboard(p.display);
		try {
			p.waitFor(() -> "x = 3\ny = 0\nindex = 2\n".equals(clipboard.getContents(TextTransfer.getInstance())), 5000);
		} finally {
			clipboard.dispose();
		}
	}
}
