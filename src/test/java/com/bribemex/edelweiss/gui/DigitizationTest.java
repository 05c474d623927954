package com.bribemex.edelweiss.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import tech.tablesaw.api.Table;

/**
 * Tools › AI assisted plot image digitization, and the DigitAIzer demo window, on a line plot the test
 * draws: x ticks 0..10, y ticks 0..100, the line through (i, i²) for i = 0..10, in blue. The digitized values must
 * lie on that line within 2 (of the y range 100), x within 0..10 and spanning 2..9 (the line's first stretch lies
 * along the x axis). Drawn as a scatter plot of markers at (i, i²) for i = 2..9, each marker gives one row; a flat
 * line at y = 50 from x = 1 to 9 gives its whole length.
 */
class DigitizationTest extends GuiTestBase {

	/**
	 * 500 px for x 0..10 (50 px per unit) and 380 px for y 0..100 (3.8 px per unit). y grows
	 * upwards, pixels downwards.
	 */
	static final int X0 = 80, X1 = 580, Y0 = 420, Y1 = 40; // pixels of x = 0, 10 and y = 0, 100
	/**
	 * In y units, out of the range of 100.
	 */
	static final double TOLERANCE = 2;

	@Test
	void toolsMenuAddsTheDigitizedTable() throws Exception {
		Path plot = drawPlot(true, "line");
		List<Object> seen = new ArrayList<>();
		Table table = digitizeFromToolsMenu(plot, seen, "Line");
		assertEquals(expectedPages(plot), seen);
		assertOnTheLine(table.numberColumn(0).asDoubleArray(), table.numberColumn(1).asDoubleArray());
	}

	@Test
	void demoWindowWritesTheTablesToTheChosenFile() throws Exception {
		Path plot = drawPlot(true, "line");
		List<Object> seen = new ArrayList<>();
		com.ck.digitaizer.core.MainWindow demo = new com.ck.digitaizer.core.MainWindow();
		// open returns at once, so the test can go on and press the demo's button.
		demo.setBlockOnOpen(false);
		demo.open();
		try {
			gui.answer("DigitAIzer", wizard -> {
				digitize(wizard, plot, seen, "Line");
				gui.chooseFile(dir + "/data.txt");
				gui.answer("Digitization complete!", done -> Gui.press(done, "OK"));
				Gui.press(wizard, "Finish");
			});
			Gui.press(demo.getShell(), "Press to digitize image!");
		} finally {
			demo.close();
		}

		assertEquals(expectedPages(plot), seen);
		List<String> lines = Files.readAllLines(dir.resolve("data.txt"));
		assertEquals("Data produced by DigitAIzer", lines.get(0));
		// Only lines holding two numbers separated by a tab are data rows. The title and other
		// text lines are skipped.
		List<String> rows = lines.stream().filter(l -> l.matches("[-0-9.E]+\t[-0-9.E]+")).toList();
		assertOnTheLine(rows.stream().mapToDouble(r -> Double.parseDouble(r.split("\t")[0])).toArray(),
				rows.stream().mapToDouble(r -> Double.parseDouble(r.split("\t")[1])).toArray());
	}

	@Test
	void withoutTickLabelsTheScalesStayUnknown() throws Exception {
		Path plot = drawPlot(false, "line");
		List<Object> seen = new ArrayList<>();
		String tree = gui.outline();
		gui.answer("DigitAIzer", wizard -> {
			gui.chooseFile(plot.toString());
			Gui.press(wizard, "Load image from file");
			// Next is enabled only once the image has loaded.
			gui.waitFor(() -> next(wizard).isEnabled(), 10000);
			Gui.press(wizard, "Next >");
			Gui.press(wizard, "Next >");
			seen.add(scales(wizard));
			// Set up before the Next press below, which asks the question.
			gui.answer("Axis scale warning", question -> { seen.add("asked"); Gui.press(question, "No"); });
			Gui.press(wizard, "Next >");
			gui.runEvents(300);
			seen.add(scales(wizard));
			// Cancel asks whether to abort; Yes ends the wizard without adding a table, as the
			// unchanged outline shows.
			gui.answer("Abort digitization", question -> Gui.press(question, "Yes"));
			Gui.press(wizard, "Cancel");
		});
		gui.menu("Tools", "AI assisted plot image digitization");

		// the scale page says both scales are unknown, and Next asks before it leaves them so
		assertEquals(List.of(List.of("Unknown", "Unknown"), "asked", List.of("Unknown", "Unknown")), seen);
		assertEquals(tree, gui.outline());
	}

	@Test
	void scatterPlotGivesOneRowPerMarker() throws Exception {
		Table table = digitizeFromToolsMenu(drawPlot(true, "markers"), new ArrayList<>(), "Scatter");
		// Sorted by x, so row i - 2 is the marker at x = i.
		table = table.sortAscendingOn(table.column(0).name());
		assertEquals(8, table.rowCount(), table.print());
		for (int i = 2; i <= 9; i++) {
			assertEquals(i, table.numberColumn(0).getDouble(i - 2), 0.1, table.print());
			assertEquals(i * i, table.numberColumn(1).getDouble(i - 2), TOLERANCE, table.print());
		}
	}

	/** A flat line, three pixels thick, is thinned to one pixel, not eaten away: its whole length is digitized. */
	@Test
	void flatLineGivesItsWholeLength() throws Exception {
		Table table = digitizeFromToolsMenu(drawPlot(true, "flat"), new ArrayList<>(), "Line");
		double[] x = table.numberColumn(0).asDoubleArray(), y = table.numberColumn(1).asDoubleArray();
		// The line spans x 1..9, 400 pixel columns. More than 300 rows means it was not cut short.
		assertTrue(x.length > 300, table.print());
		assertTrue(Arrays.stream(x).min().getAsDouble() < 1.5 && Arrays.stream(x).max().getAsDouble() > 8.5, table.print());
		for (double v : y)
			assertEquals(50, v, TOLERANCE);
	}

	/** Digitizes the plot through Tools › AI assisted plot image digitization; returns the table it adds. */
	private Table digitizeFromToolsMenu(Path plot, List<Object> seen, String plotType) {
		gui.answer("DigitAIzer", wizard -> {
			digitize(wizard, plot, seen, plotType);
			gui.answerMessageBox("OK"); // "... successfully digitized!"
			Gui.press(wizard, "Finish");
		});
		gui.menu("Tools", "AI assisted plot image digitization");
		return gui.current().getDataFrame().getTable();
	}

	/** What {@link #digitize} sees on the pages of a plot with readable tick labels: the line's colour on each. */
	private static List<Object> expectedPages(Path plot) {
		ImageData image = new ImageData(plot.toString());
		// (5, 25) is a corner of the drawn line, between (4, 16) and (6, 36), so the pixel px(5),
		// py(25) = (330, 325) is the line's colour.
		RGB line = image.palette.getRGB(image.getPixel(px(5), py(25)));
		// The pixel is blue, not black or white.
		assertTrue(line.blue == 255 && line.red < 128, line.toString());
		// Same order as digitize adds them: the colour on the image page; the colour and both axes
		// ticked on the axes page; the colour and two linear scales on the scale page; the colour
		// and one data series on the data page.
		return List.of(line, line, true, true, line, List.of("Linear", "Linear"), line, 1);
	}

	/**
	 * Loads the plot on the image page, goes through the axes and scale pages and picks the plot type on the data page,
	 * noting a pixel of the line on each page's canvas, the axes found, the scales and the data series found.
	 */
	private void digitize(Shell wizard, Path plot, List<Object> seen, String plotType) {
		gui.chooseFile(plot.toString());
		Gui.press(wizard, "Load image from file");
		gui.waitFor(() -> next(wizard).isEnabled(), 10000);
		seen.add(shownAt(wizard, px(5), py(25)));
		Gui.press(wizard, "Next >");
		seen.add(shownAt(wizard, px(5), py(25)));
		seen.add(visible(wizard, "Bottom x axis").getSelection());
		seen.add(visible(wizard, "Left y axis").getSelection());
		Gui.press(wizard, "Next >");
		seen.add(shownAt(wizard, px(5), py(25)));
		seen.add(scales(wizard));
		Gui.press(wizard, "Next >");
		seen.add(shownAt(wizard, px(5), py(25)));
		Gui.choose(wizard, plotType);
		// Lets the plot type take effect before the series list is counted.
		gui.runEvents(300);
		// Only the visible list, that of the data page, counts the series found.
		seen.add(Gui.find(wizard, org.eclipse.swt.widgets.List.class, l -> l.isVisible()).getItemCount());
	}

	/** The scale types the scale page shows for the bottom x and left y axes. */
	private static List<String> scales(Shell wizard) {
		// Only the shown page's combos count. The first is the bottom x axis, the second the left
		// y axis.
		List<Combo> combos = Gui.findAll(wizard, Combo.class).stream().filter(Combo::isVisible).toList();
		return List.of(combos.get(0).getText(), combos.get(1).getText());
	}

	private static Button next(Shell wizard) {
		return Gui.find(wizard, Button.class, b -> b.getText().contains("Next"));
	}

	private static Button visible(Shell wizard, String text) {
		return Gui.find(wizard, Button.class, b -> b.isVisible() && text.equals(b.getText()));
	}

	/** The colour of the pixel at (x, y) of the canvas of the page shown, as the screen has it. */
	private RGB shownAt(Shell wizard, int x, int y) {
		// Lets the page paint before its pixel is read.
		gui.runEvents(500);
		// Exactly Canvas, so subclasses of it on the page do not match.
		Canvas canvas = Gui.find(wizard, Canvas.class, c -> c.getClass() == Canvas.class && c.isVisible());
		Image pixel = new Image(gui.display, 1, 1);
		GC gc = new GC(canvas);
		// copyArea reads from the canvas as drawn on screen, not from the image behind it.
		gc.copyArea(pixel, x, y);
		gc.dispose();
		ImageData data = pixel.getImageData();
		pixel.dispose();
		return data.palette.getRGB(data.getPixel(0, 0));
	}

	private static void assertOnTheLine(double[] x, double[] y) {
		assertTrue(x.length > 100, "rows: " + x.length);
		assertTrue(Arrays.stream(x).min().getAsDouble() < 2 && Arrays.stream(x).max().getAsDouble() > 9);
		for (int i = 0; i < x.length; i++) {
			assertTrue(x[i] >= 0 && x[i] <= 10, "x " + x[i]);
			// Between (k, k²) and (k + 1, (k + 1)²) the line has slope 2k + 1. For example, x =
			// 2.5 gives 4 + 5 · 0.5 = 6.5. k stops at 9, so x = 10 uses the last stretch: 81 + 19
			// = 100.
			int k = Math.min((int) x[i], 9);
			double expected = k * k + (2 * k + 1) * (x[i] - k);
			assertEquals(expected, y[i], TOLERANCE, "y at x " + x[i]);
		}
	}

	/**
	 * For example, px(5) = 80 + 500 · 5 / 10 = 330, and py(25) = 420 - 380 · 25 / 100 = 325.
	 */
	static int px(double x) { return (int) Math.round(X0 + (X1 - X0) * x / 10); }
	static int py(double y) { return (int) Math.round(Y0 - (Y0 - Y1) * y / 100); }

	/**
	 * Draws the plot into a PNG in the test's folder: frame, ticks (with their numbers if asked), and in blue the line,
	 * its markers at x = 2..9, or a flat line at y = 50 from x = 1 to 9.
	 */
	private Path drawPlot(boolean tickLabels, String shape) {
		Image image = new Image(gui.display, 640, 480);
		GC gc = new GC(image);
		Font font = new Font(gui.display, "Sans", 14, SWT.NORMAL);
		gc.setFont(font);
		gc.setBackground(gui.display.getSystemColor(SWT.COLOR_WHITE));
		gc.fillRectangle(0, 0, 640, 480);
		gc.setForeground(gui.display.getSystemColor(SWT.COLOR_BLACK));
		gc.setLineWidth(2);
		gc.drawRectangle(X0, Y1, X1 - X0, Y0 - Y1);
		// Ticks every 2 in x and every 20 in y, six on each axis.
		for (int i = 0; i <= 10; i += 2) {
			gc.drawLine(px(i), Y0, px(i), Y0 + 6);
			gc.drawLine(X0 - 6, py(10 * i), X0, py(10 * i));
			if (tickLabels) {
				Point size = gc.textExtent("" + i);
				gc.drawText("" + i, px(i) - size.x / 2, Y0 + 10);
				size = gc.textExtent("" + 10 * i);
				gc.drawText("" + 10 * i, X0 - 10 - size.x, py(10 * i) - size.y / 2);
			}
		}
		gc.setForeground(gui.display.getSystemColor(SWT.COLOR_BLUE));
		// The background colour fills the markers.
		gc.setBackground(gui.display.getSystemColor(SWT.COLOR_DARK_BLUE));
		// Three pixels thick, which the flat line's test relies on.
		gc.setLineWidth(3);
		// The line joins (i, i²) to (i + 1, (i + 1)²). The flat line's segments run from x 1 to 9,
		// and the markers sit at x 2..9.
		for (int i = 0; i < 10; i++)
			if (shape.equals("line")) gc.drawLine(px(i), py(i * i), px(i + 1), py((i + 1) * (i + 1)));
			else if (shape.equals("flat") && i >= 1 && i < 9) gc.drawLine(px(i), py(50), px(i + 1), py(50));
			else if (shape.equals("markers") && i >= 2) gc.fillOval(px(i) - 5, py(i * i) - 5, 11, 11);
		gc.dispose();
		font.dispose();
		ImageLoader png = new ImageLoader();
		png.data = new ImageData[] { image.getImageData() };
		// The image is disposed only after its data is taken for the PNG.
		image.dispose();
		// One file per shape, and "bare" without tick labels.
		Path file = dir.resolve((tickLabels ? shape : "bare") + ".png");
		png.save(file.toString(), SWT.IMAGE_PNG);
		return file;
	}
}
