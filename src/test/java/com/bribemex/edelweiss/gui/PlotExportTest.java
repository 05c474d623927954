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
import org.junit.jupiter.api.io.TempDir;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Plot;

/**
 * Jobs H8-H10, B10, and B6 then B2 with a plot: plots written to files (interactive HTML, images, a report, a
 * project) through the menus and native file dialogs, and read back. H11 (open in the external browser) is left out:
 * it starts the desktop's browser with Program.launch; the HTML it writes is H8's.
 */
class PlotExportTest {

	@TempDir Path dir;
	PlotGui p;
	String tmp;

	@BeforeEach
	void start() throws Exception {
		tmp = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", dir + "/");  // the program appends file names to it, as on Windows
		p = PlotGui.start(dir);
	}

	@AfterEach
	void close() {
		p.close();
		System.setProperty("java.io.tmpdir", tmp);
	}

	@Test
	void saveInteractivePlotAsHtmlWritesAPageThatDrawsThePlot() throws Exception {  // H8
		p.newPlot(0, 1);
		Path file = dir.resolve("plot.html");
		p.answer("Export interactive plot", s -> {
			p.chooseFile(dir + "/plot");  // SWT adds the extension
			Gui.press(s, "OK");
		});
		p.menu("Plot", "Save interactive plot as HTML");

		String html = Files.readString(file);
		String cdn = "<script src=\"https://cdn.plot.ly/plotly-1.58.5.min.js\"></script>";
		assertTrue(html.contains(cdn), html);
		// drawn with the local script, as the CDN can't be reached here
		p.newPage();
		p.browser().setText(html.replace(cdn, "<script src=\"" + Settings.localScriptSource + "\"></script>"));
		assertEquals("Potential 4", p.plot("return gd.data[0].name + ' ' + gd.data[0].y[9];"));
		assertEquals("", p.jsErrors());
	}

	@Test
	void exportImageWritesTheImageThePlotlyScriptMakes() throws Exception {  // H9
		p.newPlot(0, 1);
		Path svg = dir.resolve("plot.svg");
		p.answer("Export plot as image", s -> {
			Gui.choose(s, "Vector graphics (.svg)");
			p.chooseFile(dir + "/plot");
			Gui.press(s, "Export");
		});
		p.menu("Plot", "Export image");

		p.waitFor(() -> Files.exists(svg), 10000);
		p.runEvents(500);
		String image = Files.readString(svg);
		assertTrue(image.startsWith("<svg") && image.contains("Potential"), image);
		byte[] preview = Files.readAllBytes(dir.resolve("plot.png"));  // the dialog's preview
		assertEquals("\u0089PNG", new String(preview, 0, 4, "ISO-8859-1"));
	}

	@Test
	void ctrlCCopiesThePlotImage() throws Exception {  // H10
		p.newPlot(0, 1);
		Event e = new Event();
		e.keyCode = 'c';
		e.stateMask = SWT.MOD1;
		p.browser().notifyListeners(SWT.KeyUp, e);

		p.waitFor(() -> Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.imageFlavor), 10000);
		BufferedImage image = (BufferedImage) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor);
		assertEquals(Plot.plotWidth + "x" + Plot.plotHeight, image.getWidth() + "x" + image.getHeight());
	}

	@Test
	void reportShowsEveryPlotDrawn() throws Exception {  // B10
		p.newPlot(0, 1);
		p.call("showItem", p.item(DataTreeNode::isDataFrame));
		p.newPlot(0, 2);
		Path report = dir.resolve("report.html");
		p.answer("Create report", s -> {
			Gui.check(s, "Use local plotting script", true);
			p.chooseFile(dir + "/report");
			Gui.press(s, "Export");
		});
		p.newPage();
		p.tree().deselectAll();  // a report of the whole project
		p.menu("Project", "Create report");

		assertTrue(Files.readString(report).contains("<script src=\"" + Settings.localScriptSource + "\">"));
		assertEquals("2 Potential Current", p.plot("var plots = [...document.querySelectorAll('.js-plotly-plot')];"
				+ " return plots.filter(d => d._fullLayout).length + ' ' + plots.map(d => d.data[0].name).join(' ');"));
		assertEquals("", p.jsErrors());
	}

	@Test
	void savedProjectOpensWithItsPlotsAxesAndFonts() throws Exception {  // B6, B2
		p.answer("Create new plot", s -> {
			Gui.press(s, "Y-axis");
			Gui.press(s, "Font");
			Gui.press(s, "Plot");
		});
		p.answer("Edit y-axis", s -> {
			Gui.check(s, "Logarithmic scale", true);
			Gui.comboText(s, "Title:", "Cell voltage (V)");
			Gui.press(s, "OK");
		});
		p.answer("Edit font", s -> {
			Gui.findAll(s, Combo.class).get(0).setText("DejaVu Serif");
			Gui.press(s, "OK");
		});
		p.columnsThenMenu(new int[] { 0, 1, 2 }, "Data", "Plot data", "Plot data");
		p.plot("return 0;");
		Path ewp = dir.resolve("cell.ewp");
		p.chooseFile(dir + "/cell");
		p.menu("Project", "Save project as...");
		assertTrue(Files.exists(ewp));
		p.menu("Project", "New project");
		assertNull(p.item(DataTreeNode::isPlot));

		p.chooseFile(ewp.toString());
		p.menu("Project", "Open project");
		p.newPage();
		p.call("showItem", p.item(DataTreeNode::isPlot));
		assertEquals("[\"log\",\"Cell voltage (V)\",\"Current (A)\",\"right\",\"DejaVu Serif\",\"DejaVu Serif\",2]",
				p.plot("var l = gd._fullLayout; return JSON.stringify([l.yaxis.type, l.yaxis.title.text, l.yaxis2.title.text,"
						+ " l.yaxis2.side, l.font.family, l.xaxis.title.font.family, gd.data.length]);"));
	}
}
