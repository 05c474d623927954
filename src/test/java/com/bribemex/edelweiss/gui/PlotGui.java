package com.bribemex.edelweiss.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import com.bribemex.edelweiss.core.DataTreeNode;

/**
 * Test support for the plot jobs: the main window behind the licence check with a table of cell data loaded
 * and shown, and ways to fill in the plot dialogs and read the plot the browser draws.
 */
class PlotGui {

	final Gui gui;

	/** Starts the window and loads a CSV (time, voltage, current, step) as the program loads a file. */
	PlotGui(Path dir) throws Exception {
		gui = Gui.start();
		StringBuilder csv = new StringBuilder("Time (s),Voltage (V),Current (A),Step\r\n");
		for (int i = 1; i <= 10; i++)
			csv.append(i).append(',').append(3 + 0.1 * i).append(',').append(0.01 * i * i).append(',').append(i % 3).append("\r\n");
		Path file = dir.resolve("cell.csv");
		Files.writeString(file, csv);
		gui.call("loadFilesOrFolder", tree().getItem(0), new String[] { file.toString() });
	}

	Tree tree() { return gui.get("tree"); }

	/** Plots the columns with Data › Plot data › Plot data as they come, and returns the plot's tree item. */
	TreeItem newPlot(int... columns) {
		dialog("Create new plot", s -> Gui.press(s, "Plot"));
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

	/**
	 * Answers the next dialog, which must have the given title. The handler may press buttons that open further
	 * dialogs, answered in turn.
	 */
	void dialog(String title, Consumer<Shell> handler) {
		gui.answer(s -> {
			assertEquals(title, s.getText());
			handler.accept(s);
		});
	}

	/** Runs the action once the condition holds, without waiting for it here. */
	void when(java.util.function.BooleanSupplier condition, Runnable action) {
		gui.display.timerExec(100, () -> {
			if (condition.getAsBoolean()) action.run();
			else when(condition, action);
		});
	}

	/** Selects the item of the first combo that has it, as a click does. */
	static void choose(Shell s, String item) {
		choose(s, item, 0);
	}

	/** Selects the item of the n-th combo that has it, as a click does. */
	static void choose(Shell s, String item, int n) {
		Combo c = Gui.findAll(s, Combo.class).stream().filter(x -> x.indexOf(item) >= 0).toList().get(n);
		c.select(c.indexOf(item));
		c.notifyListeners(SWT.Selection, new Event());
	}

	/** Sets the text of the combo that follows the label with the given text. */
	static void comboText(Shell s, String label, String text) {
		for (org.eclipse.swt.widgets.Label l : Gui.findAll(s, org.eclipse.swt.widgets.Label.class)) {
			if (!l.getText().equals(label)) continue;
			org.eclipse.swt.widgets.Control[] siblings = l.getParent().getChildren();
			for (int i = 0; i < siblings.length - 1; i++)
				if (siblings[i] == l) { ((Combo) siblings[i + 1]).setText(text); return; }
		}
		fail("No combo after " + label);
	}

	static void check(Shell s, String text, boolean on) {
		Button b = Gui.find(s, Button.class, x -> Gui.plain(x.getText()).equals(text));
		if (b.getSelection() != on) Gui.press(s, text);
	}

	/** The tree item whose node passes the test, anywhere in the tree. */
	TreeItem item(java.util.function.Predicate<DataTreeNode> test) {
		return find(tree().getItems(), test);
	}

	private static TreeItem find(TreeItem[] items, java.util.function.Predicate<DataTreeNode> test) {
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

	void close() {
		gui.close();
	}
}
