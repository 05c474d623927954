/*
 * Checks that choices made in the plot dialogs reach the drawn plot, reading plotly's computed
 * data and layout from the page through PlotTestBase.plot. Each test queues dialog answers with
 * gui.answer, then selects table columns and clicks a Data › Plot data item. The nested answers
 * run when the Create new plot dialog presses Edit, Add trace, Y-axis or Font, and queued answers
 * with the same title are used in the order they were queued. The 3D test changes the shared
 * Settings.localScriptSource and restores it in finally, so later tests load the basic script
 * again.
 */
package com.bribemex.edelweiss.gui;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Spinner;
import org.junit.jupiter.api.Test;

/**
 * Plots made from a table by Data › Plot data, their traces, axes, fonts and map set in
 * the plot dialogs, drawn in the plot browser by the local plotly script (the map's script is only checked as text:
 * it needs plotly 3 from the CDN).
 */
class PlotDataTest extends PlotTestBase {

	@Test
	void plotDataDrawsTracesAxesAndFontsChosenInTheDialogs() {
		// Each press opens one of the dialogs answered below, before Plot draws. Edit opens the
		// first trace and Add trace opens the second.
		gui.answer("Create new plot", s -> {
			Gui.comboText(s, "Title:", "Cell test");
			Gui.press(s, "Edit");
			Gui.press(s, "Add trace");
			Gui.press(s, "Y-axis");
			Gui.press(s, "Font");
			Gui.press(s, "Plot");
		});
		gui.answer("Plot trace", s -> {  // the first trace, voltage: a green line
			Gui.choose(s, "Line");
			Gui.choose(s, "Green");
			Gui.press(s, "OK");
		});
		gui.answer("Plot trace", s -> {  // a new trace: current as bars
			Gui.choose(s, "Current (A)", 1);
			Gui.choose(s, "Bar");
			Gui.press(s, "OK");
		});
		gui.answer("Edit y-axis", s -> {
			Gui.check(s, "Logarithmic scale", true);
			Gui.comboText(s, "Title:", "Cell voltage (V)");
			Gui.comboText(s, "Text color:", "#8000ff");
			Gui.press(s, "OK");
		});
		gui.answer("Edit font", s -> {
			Gui.findAll(s, Combo.class).get(0).setText("DejaVu Serif");
			Gui.findAll(s, Spinner.class).get(0).setSelection(30);  // plot title size
			Gui.press(s, "OK");
		});
		// Time is x, and voltage and current give the two line traces; the bar comes from Add
		// trace. In the check below, t.y[9] is the tenth row: voltage 3 + 0.1·10 = 4 and current
		// 0.01·10² = 1.
		columnsThenMenu(new int[] { 0, 1, 2 }, "Data", "Plot data", "Plot data");

		// current has another unit than voltage: it goes on the second y-axis
		assertEquals("[[\"scatter\",\"lines\",\"y\",\"green\",4],[\"scatter\",\"lines\",\"y2\",\"turquoise\",1],"
				+ "[\"bar\",null,\"y\",\"blue\",1]]",
				plot("return JSON.stringify(gd._fullData.map(t => [t.type, t.mode, t.yaxis, (t.line || t.marker).color, t.y[9]]));"));
		// The dialog's title, colour and log type land on yaxis. yaxis2 sits on the right,
		// overlaying y, with the column name as its title, and the x-axis is titled with the time
		// column's name.
		assertEquals("[\"log\",\"Cell voltage (V)\",\"#8000ff\",\"right\",\"y\",\"Current (A)\",\"Time (s)\"]",
				plot("var l = gd._fullLayout; return JSON.stringify([l.yaxis.type, l.yaxis.title.text, l.yaxis.title.font.color,"
						+ " l.yaxis2.side, l.yaxis2.overlaying, l.yaxis2.title.text, l.xaxis.title.text]);"));
		// The 30 from the font dialog's first spinner becomes the title's 30px, while the layout's
		// base font size stays at 18.
		assertEquals("Cell test 30px DejaVu Serif 18", plot("var t = document.querySelector('.gtitle');"
				+ " return t.textContent + ' ' + t.style.fontSize + ' ' + t.style.fontFamily.replace(/\"/g, '') + ' ' + gd._fullLayout.font.size;"));
		assertEquals("DejaVu Serif", plot("return gd._fullLayout.xaxis.tickfont.family;"));
		// 2D plots are drawn with the basic local script, which the page loads by its path.
		assertTrue(Settings.localScriptSource.endsWith("plotly-basic-1.58.5.min.js"));
		assertTrue(gui.browser().getText().contains("<script src=\"" + Settings.localScriptSource + "\">"));
		// The page is loaded again with error hooks, and its scripts must raise nothing.
		assertEquals("", jsErrors());
	}

	@Test
	void plot3DDrawsWithTheFullScript() {
		// Saved because answering Yes to the switch changes this shared setting for all later
		// tests.
		String script = Settings.localScriptSource;
		try {
			gui.answer("Create new plot", s -> {
				Gui.press(s, "Edit");
				Gui.press(s, "Plot");
			});
			gui.answer("Plot trace", s -> {
				// Queued before the press, since the message box opens during Enable 3D.
				gui.answerMessageBox("Yes");  // switch to the full plotly script
				Gui.press(s, "Enable 3D");
				Gui.choose(s, "Current (A)", 2);
				Gui.press(s, "OK");
			});
			columnsThenMenu(new int[] { 0, 1 }, "Data", "Plot data", "Plot data");

			// z[9] is the tenth current, 0.01·10² = 1, and the last value is the number of canvas
			// elements the 3D scene leaves on the page.
			assertEquals("scatter3d 1 Current (A) 1", plot("return gd._fullData[0].type + ' ' + gd._fullData[0].z[9] + ' '"
					+ " + gd._fullLayout.scene.zaxis.title.text + ' ' + document.querySelectorAll('canvas').length;"));
			// After the switch, the page loads whatever script the setting now holds.
			assertTrue(gui.browser().getText().contains("<script src=\"" + Settings.localScriptSource + "\">"));
			assertEquals("", jsErrors());
		} finally {
			Settings.localScriptSource = script;
		}
	}

	@Test
	void plotDataAsMapWritesAMapTraceAndLayout() {
		gui.answer("Create new plot", s -> {
			Gui.press(s, "Edit map layout options");
			Gui.press(s, "Plot");
		});
		gui.answer("Map", s -> {
			Gui.choose(s, "OpenStreetMap");
			// The third spinner of the map dialog is the zoom, which appears as zoom: 5 in the map
			// layout below.
			Gui.findAll(s, Spinner.class).get(2).setSelection(5);  // zoom
			Gui.press(s, "OK");
		});
		columnsThenMenu(new int[] { 0, 1 }, "Data", "Plot data", "Plot data as map");

		// plot() isn't used here, as it waits for a drawn plot; the test instead polls until the
		// page source holds the newPlot call.
		gui.waitFor(() -> gui.browser().getText().contains("Plotly.newPlot"), 10000);
		// Runs of whitespace become single spaces, so the checks don't depend on the generated
		// line breaks and indentation.
		String page = gui.browser().getText().replaceAll("\\s+", " ");
		assertTrue(page.contains("<script src=\"https://cdn.plot.ly/plotly-3.6.0.min.js\">"), page);
		assertTrue(page.contains("map: { style: 'open-street-map', center: { lat: 0.0, lon: 0.0 }, zoom: 5 }"), page);
		// Time is written as lon (1.0, 2.0, …) and voltage as lat (3.1, 3.2, …).
		assertTrue(page.contains("type: 'scattermap', name: 'Potential', mode: 'markers', lon: [1.0, 2.0, 3.0, 4.0,"), page);
		assertTrue(page.contains("lat: [3.1, 3.2, 3.3"), page);
		assertFalse(page.contains("xaxis"), page);
	}
}
