package com.bribemex.edelweiss.gui;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.BeforeEach;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.workflow.Action;

/**
 * Support for the tests of the table and data jobs: error boxes closed (the test fails on its result), tables
 * loaded from files as a drop loads them, and the tables the latest action made.
 */
abstract class JobTestBase extends GuiTestBase {

	/**
	 * The latest exception already handled; only a newer one posts Esc.
	 */
	private Exception seen;
	private boolean loading;

	@BeforeEach
	void watchErrors() {
		// An exception left by an earlier test becomes the baseline, so it posts no Esc.
		seen = Message.getLatestException();
		closeErrorBoxes(gui.shell());
	}

	/** An error shown in a native message box would block the test: Esc closes it, and the test fails on its result. */
	private void closeErrorBoxes(Shell main) {
		// Polls once a second for as long as the main window lives.
		gui.display.timerExec(1000, () -> {
			if (main.isDisposed()) return;
			// Compared by reference. Esc goes to whatever window has the focus.
			if (Message.getLatestException() != seen && !loading) gui.postKey(SWT.ESC, 0);
			// Updated every round, so each new error gets a single Esc.
			seen = Message.getLatestException();
			closeErrorBoxes(main);
		});
	}

	Path write(String name, String text) throws IOException {
		return Files.writeString(dir.resolve(name), text);
	}

	/** Loads files into the project's first folder as dropping them does; returns the table shown. */
	DataFrame load(Path... files) {
		loading = true; // errors the loader only logs (e.g. while detecting the format) are no error boxes
		gui.load(files);
		// Errors the load logged are marked seen, so the next poll ignores them.
		seen = Message.getLatestException();
		loading = false;
		return df();
	}

	DataFrame df() { return gui.current().getDataFrame(); }

	/** Shows a table as clicking it in the tree does. */
	void show(DataTreeNode node) { gui.call("showItem", item(node)); }

	TreeItem item(DataTreeNode node) { return ((TreeUtils) gui.get("tu")).getItem(node); }

	/** Selects tables in the data tree. */
	void selectTables(DataTreeNode... nodes) {
		gui.tree().setSelection(Arrays.stream(nodes).map(this::item).toArray(TreeItem[]::new));
	}

	/** Selects data series (the rows of the table view). */
	void selectSeries(int... indices) { ((Table) gui.get("table")).setSelection(indices); }

	/** Performs an action as the program does once its dialog is answered. */
	void perform(Action action) {
		// Performed at the tree location of the item shown.
		gui.call("performNewAction", action, TreeUtils.getLocation(gui.get("currentItem")));
	}

	/** The tables the latest action made. */
	ArrayList<DataTreeNode> outputs() { return gui.project().getWorkflow().getLatestAction().getOutput(); }

	/**
	 * The last table the action made.
	 */
	DataFrame output() { return outputs().get(outputs().size() - 1).getDataFrame(); }

	static double[] values(ColumnMetaData column) { return column.getNumColumn().asDoubleArray(); }

	static String[] strings(ColumnMetaData column) { return column.getColumn().asStringColumn().asObjectArray(); }
}
