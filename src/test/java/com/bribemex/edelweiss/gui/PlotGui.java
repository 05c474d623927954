package com.bribemex.edelweiss.gui;

import java.nio.file.Path;
import java.util.function.Predicate;

import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TreeItem;

import com.bribemex.edelweiss.core.DataTreeNode;

/**
 * Test support for the plot jobs: the main window with a table of cell data loaded and shown, and ways to read the
 * plot the browser draws.
 */
class PlotGui extends Gui {

	/** Starts the window and loads a CSV (time, voltage, current, step) as the program loads a file. */
	static PlotGui start(Path dir) throws Exception {
		PlotGui p = new PlotGui();
		p.startWindow();
		StringBuilder csv = new StringBuilder("Time (s),Voltage (V),Current (A),Step\r\n");
		for (int i = 1; i <= 10; i++)
			csv.append(i).append(',').append(3 + 0.1 * i).append(',').append(0.01 * i * i).append(',').append(i % 3).append("\r\n");
		p.load(dir.resolve("cell.csv"), csv.toString());
		return p;
	}

	/** Plots the columns with Data › Plot data › Plot data as they come, and returns the plot's tree item. */
	TreeItem newPlot(int... columns) {
		answer("Create new plot", s -> press(s, "Plot"));
		columnsThenMenu(columns, "Data", "Plot data", "Plot data");
		plot("return 0;");
		return get("currentItem");
	}

	/** Selects columns (rows of the shown table's info view), then clicks the main-menu item. */
	void columnsThenMenu(int[] columns, String... menu) {
		((Table) get("table")).setSelection(columns);
		newPage();
		menu(menu);
	}

	/** Marks the page the browser shows, so that {@link #plot(String)} waits for the next one. */
	void newPage() {
		browser().evaluate("window.old = true;");
	}

	/** The tree item whose node passes the test, anywhere in the tree. */
	TreeItem item(Predicate<DataTreeNode> test) {
		return find(tree().getItems(), test);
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
		waitFor(() -> Boolean.TRUE.equals(evaluate("var gd = document.querySelector('.js-plotly-plot');"
				+ " return !window.old && gd != null && gd._fullLayout != null;")), 20000);
		return evaluate("var gd = document.querySelector('.js-plotly-plot'); " + script);
	}

	/**
	 * Loads the page the browser shows again with window.onerror hooked before its scripts run, and returns the
	 * JavaScript errors they raise (empty if none).
	 */
	String jsErrors() {
		String html = browser().getText();
		newPage();
		browser().setText(html.replaceFirst("<head>", "<head><script>window.errors = [];"
				+ " window.onerror = function(m) { errors.push(m); };"
				+ " window.onunhandledrejection = function(e) { errors.push('' + e.reason); };</script>"));
		waitFor(() -> Boolean.TRUE.equals(evaluate("return !window.old && window.errors != null;")), 20000);
		runEvents(500);  // for plotly's promises
		return (String) evaluate("return errors.join('; ');");
	}
}
