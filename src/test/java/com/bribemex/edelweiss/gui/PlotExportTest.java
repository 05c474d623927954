/*
 * Runs the plot export jobs from the menus, queuing an answer for each export dialog and setting
 * the native file dialog's path with chooseFile before the click. The written files are then read
 * back from the test folder; HTML output is loaded into the browser again and measured with plot()
 * and jsErrors() from PlotTestBase. Before each test java.io.tmpdir points at the test folder,
 * with a trailing slash, and after it the old value is restored, so files the program writes there
 * land where the test can find them.
 */
package com.bribemex.edelweiss.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Plot;

/**
 * Plots written to files (interactive HTML, images, a report, a project saved and opened again) through the menus
 * and native file dialogs, and read back. Opening the plot in the external browser is left out: it starts the
 * desktop's browser with Program.launch; the HTML it writes is that of the interactive plot.
 */
class PlotExportTest extends PlotTestBase {

	/**
	 * The tmpdir value from before the test, put back by tmpBack.
	 */
	String tmp;

	@BeforeEach
	void tmpInDir() {
		tmp = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", dir + "/");  // the program appends file names to it, as on Windows
	}

	@AfterEach
	void tmpBack() {
		System.setProperty("java.io.tmpdir", tmp);
	}

	@Test
	void saveInteractivePlotAsHtmlWritesAPageThatDrawsThePlot() throws Exception {
		newPlot(0, 1);
		Path file = dir.resolve("plot.html");
		gui.answer("Export interactive plot", s -> {
			// Given without an extension; the page is expected at plot.html.
			gui.chooseFile(dir + "/plot");  // SWT adds the extension
			Gui.press(s, "OK");
		});
		gui.menu("Plot", "Save interactive plot as HTML");

		String html = Files.readString(file);
		// The exported page loads plotly 1.58.5 from the CDN rather than the local script.
		String cdn = "<script src=\"https://cdn.plot.ly/plotly-1.58.5.min.js\"></script>";
		assertTrue(html.contains(cdn), html);
		// drawn with the local script, as the CDN can't be reached here
		newPage();
		gui.browser().setText(html.replace(cdn, "<script src=\"" + Settings.localScriptSource + "\"></script>"));
		// y[9] is the tenth voltage, 3 + 0.1·10 = 4.
		assertEquals("Potential 4", plot("return gd.data[0].name + ' ' + gd.data[0].y[9];"));
		assertEquals("", jsErrors());
	}

	@Test
	void exportImageWritesTheImageThePlotlyScriptMakes() throws Exception {
		newPlot(0, 1);
		Path svg = dir.resolve("plot.svg");
		gui.answer("Export plot as image", s -> {
			Gui.choose(s, "Vector graphics (.svg)");
			gui.chooseFile(dir + "/plot");
			Gui.press(s, "Export");
		});
		gui.menu("Plot", "Export image");

		// The SVG is made by the browser's script and written after the menu call returns, so the
		// test polls for the file before reading it.
		gui.waitFor(() -> Files.exists(svg), 10000);
		gui.runEvents(500);
		String image = Files.readString(svg);
		assertTrue(image.startsWith("<svg") && image.contains("Potential"), image);
		byte[] preview = Files.readAllBytes(dir.resolve("plot.png"));  // the dialog's preview
		assertEquals("\u0089PNG", new String(preview, 0, 4, "ISO-8859-1"));
	}

	@Test
	void ctrlCCopiesThePlotImage() throws Exception {
		newPlot(0, 1);
		Event e = new Event();
		// MOD1 is the platform's main modifier, so this is Ctrl+C, delivered to the browser as a
		// key-up.
		e.keyCode = 'c';
		e.stateMask = SWT.MOD1;
		gui.browser().notifyListeners(SWT.KeyUp, e);

		// The copy reaches the AWT system clipboard, which is polled until it offers an image.
		gui.waitFor(() -> Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.imageFlavor), 10000);
		BufferedImage image = (BufferedImage) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor);
		// The copied image has the plot's size set in Plot.plotWidth and Plot.plotHeight.
		assertEquals(Plot.plotWidth + "x" + Plot.plotHeight, image.getWidth() + "x" + image.getHeight());
	}

	@Test
	void reportShowsEveryPlotDrawn() throws Exception {
		newPlot(0, 1);
		// Showing the table again makes it current, so the second newPlot takes its columns from
		// the table.
		gui.call("showItem", item(DataTreeNode::isDataFrame));
		newPlot(0, 2);
		Path report = dir.resolve("report.html");
		gui.answer("Create report", s -> {
			// The local script is chosen so the report can be drawn here.
			Gui.check(s, "Use local plotting script", true);
			gui.chooseFile(dir + "/report");
			Gui.press(s, "Export");
		});
		// Marked before the click, because the report is then shown in the browser, where plot()
		// waits for it.
		newPage();
		gui.tree().deselectAll();  // a report of the whole project
		gui.menu("Project", "Create report");

		assertTrue(Files.readString(report).contains("<script src=\"" + Settings.localScriptSource + "\">"));
		// Counts the drawn plots and lists the first trace name of each, in page order.
		assertEquals("2 Potential Current", plot("var plots = [...document.querySelectorAll('.js-plotly-plot')];"
				+ " return plots.filter(d => d._fullLayout).length + ' ' + plots.map(d => d.data[0].name).join(' ');"));
		assertEquals("", jsErrors());
	}

	@Test
	void savedProjectOpensWithItsPlotsAxesAndFonts() throws Exception {
		gui.answer("Create new plot", s -> {
			Gui.press(s, "Y-axis");
			Gui.press(s, "Font");
			Gui.press(s, "Plot");
		});
		gui.answer("Edit y-axis", s -> {
			Gui.check(s, "Logarithmic scale", true);
			Gui.comboText(s, "Title:", "Cell voltage (V)");
			Gui.press(s, "OK");
		});
		gui.answer("Edit font", s -> {
			Gui.findAll(s, Combo.class).get(0).setText("DejaVu Serif");
			Gui.press(s, "OK");
		});
		columnsThenMenu(new int[] { 0, 1, 2 }, "Data", "Plot data", "Plot data");
		// Waits until the plot is drawn, so the project is saved after the plot job has finished.
		plot("return 0;");
		Path ewp = dir.resolve("cell.ewp");
		// Given without an extension; the project is written as cell.ewp.
		gui.chooseFile(dir + "/cell");
		gui.menu("Project", "Save project as...");
		assertTrue(Files.exists(ewp));
		gui.menu("Project", "New project");
		// The new project holds no plot node.
		assertNull(item(DataTreeNode::isPlot));

		gui.chooseFile(ewp.toString());
		gui.menu("Project", "Open project");
		// Marked before showItem draws the reopened plot, so plot() reads that page.
		newPage();
		gui.call("showItem", item(DataTreeNode::isPlot));
		// The log axis, both axis titles, the right-side second axis, both font families and the
		// two traces all come back from the file.
		assertEquals("[\"log\",\"Cell voltage (V)\",\"Current (A)\",\"right\",\"DejaVu Serif\",\"DejaVu Serif\",2]",
				plot("var l = gd._fullLayout; return JSON.stringify([l.yaxis.type, l.yaxis.title.text, l.yaxis2.title.text,"
						+ " l.yaxis2.side, l.font.family, l.xaxis.title.font.family, gd.data.length]);"));
	}
}
