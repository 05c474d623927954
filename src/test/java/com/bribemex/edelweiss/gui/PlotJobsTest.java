/*
 * Builds plots from a loaded table through PlotTestBase, runs each Plot menu job and reads the
 * outcome two ways. plot(...) runs a script in the plot browser against the drawn graph gd and
 * returns its result as text. TreeUtils.getNode gives the plot model behind a tree item. Dialog
 * answers are keyed by window title and queued before the menu call, and newPage() comes before
 * each menu job whose drawing is then read.
 */
package com.bribemex.edelweiss.gui;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

import com.bribemex.edelweiss.core.DataTreeNode;

/** The plot menu's jobs on a plot made from a table, seen in the plot browser. */
class PlotJobsTest extends PlotTestBase {

	@Test
	void newPlotAsksForItsFirstTrace() {
		gui.answer("Create new plot", s -> Gui.press(s, "Plot"));  // once the trace is added
		gui.answer("Plot trace", s -> {
			Gui.choose(s, "Current (A)", 1);
			Gui.press(s, "OK");
		});
		gui.menu("Plot", "New plot");
		// The expected text joins the title, the trace count and the tenth y value of the first
		// trace.
		assertEquals("New plot 1 1", plot("return gd._fullLayout.title.text + ' ' + gd.data.length + ' ' + gd.data[0].y[9];"));
	}

	@Test
	void addDataToSelectedPlotAddsATrace() {
		TreeItem plot = newPlot(0, 1);
		gui.call("showItem", item(DataTreeNode::isDataFrame));
		gui.tree().setSelection(plot);
		columnsThenMenu(new int[] { 0, 2 }, "Data", "Plot data", "Add data to selected plot");
		// The plot keeps Potential on y and gains Current on y2, and its model then counts two
		// series.
		assertEquals("[[\"Potential\",\"y\",4],[\"Current\",\"y2\",1]]",
				plot("return JSON.stringify(gd._fullData.map(t => [t.name, t.yaxis, t.y[9]]));"));
		assertEquals(2, TreeUtils.getNode(plot).getPlot().getNumDataSeries());
	}

	@Test
	void editPlotRedrawsTheEditedPlot() {
		newPlot(0, 1);
		gui.answer("Edit plot", s -> {
			Gui.comboText(s, "Title:", "Edited");
			Gui.press(s, "Plot");
		});
		newPage();
		gui.menu("Plot", "Edit plot");
		assertEquals("Edited", plot("return gd._fullLayout.title.text;"));
		// The new title reaches both the drawn layout and the plot model of the current item.
		assertEquals("Edited", TreeUtils.getNode(gui.get("currentItem")).getPlot().getTitle());
	}

	@Test
	void editingSeveralTracesAtOnceSetsTheirLegend() {
		newPlot(0, 1, 2);
		gui.answer("Edit plot", s -> {
			// All trace rows are selected, so Edit opens the multi-trace dialog answered below.
			Gui.find(s, Table.class, t -> true).selectAll();
			Gui.press(s, "Edit");
			Gui.press(s, "Plot");
		});
		gui.answer("Edit multiple plot traces", s -> {
			Gui.press(s, "Show legend"); // ticked, then unticked
			Gui.press(s, "Show legend");
			Gui.press(s, "OK");
		});
		newPage();
		gui.menu("Plot", "Edit plot");
		// Three columns make two traces, and both end with showlegend false after the two clicks.
		assertEquals("[false,false]", plot("return JSON.stringify(gd._fullData.map(t => t.showlegend));"));
	}

	@Test
	void mergePlotsAddsTheOtherPlotsTraces() {
		TreeItem first = newPlot(0, 1);
		gui.call("showItem", item(DataTreeNode::isDataFrame));
		TreeItem second = newPlot(0, 2);
		// Both plots are selected, and the merge goes into the first.
		gui.tree().setSelection(new TreeItem[] { first, second });
		newPage();
		gui.menu("Plot", "Merge plots");
		assertEquals("Potential Current", plot("return gd.data.map(t => t.name).join(' ');"));
		assertSame(first, gui.get("currentItem"));
		// The first plot becomes current and shows both traces, while the second keeps its single
		// series.
		assertEquals(1, TreeUtils.getNode(second).getPlot().getNumDataSeries());
	}

	@Test
	void redrawShowsThePlotAsItIsNow() {
		TreeItem item = newPlot(0, 1);
		// The title is set on the model alone, and the drawn title must pick it up on Redraw.
		TreeUtils.getNode(item).getPlot().setTitle("Redrawn");
		newPage();
		gui.menu("Plot", "Redraw plot");
		assertEquals("Redrawn", plot("return gd._fullLayout.title.text;"));
	}

	@Test
	void plotCodeIsWrittenEditedAndShownAsPlot() {
		newPlot(0, 1);
		gui.menu("Plot", "Create editable plot code");
		DataTreeNode node = TreeUtils.getNode(gui.get("currentItem"));
		assertTrue(node.isPlotCode());
		Text editor = gui.get("textEditor");
		String code = editor.getText();
		assertTrue(code.contains("name: 'Potential'") && code.contains("{ % Data block % }"), code);
		// the edited code is what the plot shows
		editor.setText(code.replaceFirst("title: \\{\\s*text: '[^']*'", "title: { text: 'Coded'"));
		newPage();
		gui.menu("Text", "Show plot code plot");
		assertEquals("Coded 4", plot("return gd._fullLayout.title.text + ' ' + gd.data[0].y[9];"));
		// The edit is also kept in the node's plot code.
		assertTrue(node.getPlotCode().getText().contains("'Coded'"));
	}

	@Test
	void plotBrowserKeepsOnlyItsShortcutKeys() {
		newPlot(0, 1);
		StringBuilder kept = new StringBuilder();  // keys the browser doesn't get
		for (int[] key : new int[][] { { '+', SWT.MOD1 }, { '0', SWT.MOD1 }, { 'f', SWT.MOD1 }, { SWT.F5, 0 }, { 'j', 0 }, { 'i', SWT.MOD1 | SWT.MOD2 }, { 'a', 0 }, { '+', 0 }, { 'i', SWT.MOD1 } }) {
			Event e = new Event();
			e.keyCode = key[0];
			e.stateMask = key[1];
			gui.browser().notifyListeners(SWT.KeyDown, e);
			kept.append(e.doit ? "" : (char) key[0]);
		}
		assertEquals("a+i", kept.toString());
	}
}
