package com.bribemex.edelweiss.gui;

import java.util.function.Predicate;

import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.BeforeEach;

import com.bribemex.edelweiss.core.DataTreeNode;

/**
 * Support for the tests of the plot jobs: a table of cell data loaded and shown before each test, and ways to read
 * the plot the browser draws.
 */
abstract class PlotTestBase extends GuiTestBase {

	/** Loads a CSV (time, voltage, current, step) as the program loads a file. */
	@BeforeEach
	void loadCellData() throws Exception {
		StringBuilder csv = new StringBuilder("Time (s),Voltage (V),Current (A),Step\r\n");
		for (int i = 1; i <= 10; i++)
			csv.append(i).append(',').append(3 + 0.1 * i).append(',').append(0.01 * i * i).append(',').append(i % 3).append("\r\n");
		gui.load(dir.resolve("cell.csv"), csv.toString());
	}

	/** Plots the columns with Data › Plot data › Plot data as they come, and returns the plot's tree item. */
	TreeItem newPlot(int... columns) {
		gui.answer("Create new plot", s -> Gui.press(s, "Plot"));
		columnsThenMenu(columns, "Data", "Plot data", "Plot data");
		plot("return 0;");
		return gui.get("currentItem");
	}

	/** Selects columns (rows of the shown table's info view), then clicks the main-menu item. */
	void columnsThenMenu(int[] columns, String... menu) {
		((Table) gui.get("table")).setSelection(columns);
		newPage();
		gui.menu(menu);
	}

	/** Marks the page the browser shows, so that {@link #plot(String)} waits for the next one. */
	void newPage() {
		gui.browser().evaluate("window.old = true;");
	}

	/** The tree item whose node passes the test, anywhere in the tree. */
	TreeItem item(Predicate<DataTreeNode> test) {
		return find(gui.tree().getItems(), test);
	}

	private static TreeItem find(TreeItem[] items, Predicate<DataTreeNode> test) {
		for (TreeItem i : items) {
			DataTreeNode node = TreeUtils.getNode(i);
			if (node != null && test.test(node)) return i;
			TreeItem found = find(i.getItems(), test);
			if (found != null) return found;
		}
		return null;
	}

	/** Runs JavaScript on the plot the browser shows (as {@code gd}) once plotly has drawn it. */
	Object plot(String script) {
		gui.waitFor(() -> Boolean.TRUE.equals(gui.evaluate("var gd = document.querySelector('.js-plotly-plot');"
				+ " return !window.old && gd != null && gd._fullLayout != null;")), 20000);
		return gui.evaluate("var gd = document.querySelector('.js-plotly-plot'); " + script);
	}

	/**
	 * Loads the page the browser shows again with window.onerror hooked before its scripts run, and returns the
	 * JavaScript errors they raise (empty if none).
	 */
	String jsErrors() {
		String html = gui.browser().getText();
		newPage();
		gui.browser().setText(html.replaceFirst("<head>", "<head><script>window.errors = [];"
				+ " window.onerror = function(m) { errors.push(m); };"
				+ " window.onunhandledrejection = function(e) { errors.push('' + e.reason); };</script>"));
		gui.waitFor(() -> Boolean.TRUE.equals(gui.evaluate("return !window.old && window.errors != null;")), 20000);
		gui.runEvents(500);  // for plotly's promises
		return (String) gui.evaluate("return errors.join('; ');");
	}
}
