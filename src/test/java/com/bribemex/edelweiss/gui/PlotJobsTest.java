package com.bribemex.edelweiss.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.bribemex.edelweiss.core.DataTreeNode;

/** Jobs H2 and H4-H7, H12, H13, H18, H19: the plot menu's jobs on a plot made from a table, seen in the plot browser. */
class PlotJobsTest {

	@TempDir Path dir;
	PlotGui p;

	@BeforeEach
	void start() throws Exception {
		p = PlotGui.start(dir);
	}

	@AfterEach
	void close() {
		p.close();
	}

	@Test
	void newPlotAsksForItsFirstTrace() {  // H2
		p.answer("Create new plot", s -> Gui.press(s, "Plot"));  // once the trace is added
		p.answer("Plot trace", s -> {
			Gui.choose(s, "Current (A)", 1);
			Gui.press(s, "OK");
		});
		p.menu("Plot", "New plot");
		assertEquals("New plot 1 1", p.plot("return gd._fullLayout.title.text + ' ' + gd.data.length + ' ' + gd.data[0].y[9];"));
	}

	@Test
	void addDataToSelectedPlotAddsATrace() {  // H4
		TreeItem plot = p.newPlot(0, 1);
		p.call("showItem", p.item(DataTreeNode::isDataFrame));
		p.tree().setSelection(plot);
		p.columnsThenMenu(new int[] { 0, 2 }, "Data", "Plot data", "Add data to selected plot");
		assertEquals("[[\"Potential\",\"y\",4],[\"Current\",\"y2\",1]]",
				p.plot("return JSON.stringify(gd._fullData.map(t => [t.name, t.yaxis, t.y[9]]));"));
		assertEquals(2, TreeUtils.getNode(plot).getPlot().getNumDataSeries());
	}

	@Test
	void editPlotRedrawsTheEditedPlot() {  // H5
		p.newPlot(0, 1);
		p.answer("Edit plot", s -> {
			Gui.comboText(s, "Title:", "Edited");
			Gui.press(s, "Plot");
		});
		p.newPage();
		p.menu("Plot", "Edit plot");
		assertEquals("Edited", p.plot("return gd._fullLayout.title.text;"));
		assertEquals("Edited", TreeUtils.getNode(p.get("currentItem")).getPlot().getTitle());
	}

	@Test
	void mergePlotsAddsTheOtherPlotsTraces() {  // H6
		TreeItem first = p.newPlot(0, 1);
		p.call("showItem", p.item(DataTreeNode::isDataFrame));
		TreeItem second = p.newPlot(0, 2);
		p.tree().setSelection(new TreeItem[] { first, second });
		p.newPage();
		p.menu("Plot", "Merge plots");
		assertEquals("Potential Current", p.plot("return gd.data.map(t => t.name).join(' ');"));
		assertSame(first, p.get("currentItem"));
		assertEquals(1, TreeUtils.getNode(second).getPlot().getNumDataSeries());
	}

	@Test
	void redrawShowsThePlotAsItIsNow() {  // H7
		TreeItem item = p.newPlot(0, 1);
		TreeUtils.getNode(item).getPlot().setTitle("Redrawn");
		p.newPage();
		p.menu("Plot", "Redraw plot");
		assertEquals("Redrawn", p.plot("return gd._fullLayout.title.text;"));
	}

	@Test
	void plotCodeIsWrittenEditedAndShownAsPlot() {  // H12, H13
		p.newPlot(0, 1);
		p.menu("Plot", "Create editable plot code");
		DataTreeNode node = TreeUtils.getNode(p.get("currentItem"));
		assertTrue(node.isPlotCode());
		Text editor = p.get("textEditor");
		String code = editor.getText();
		assertTrue(code.contains("name: 'Potential'") && code.contains("{ % Data block % }"), code);
		// H13: the edited code is what the plot shows
		editor.setText(code.replaceFirst("title: \\{\\s*text: '[^']*'", "title: { text: 'Coded'"));
		p.newPage();
		p.menu("Text", "Show plot code plot");
		assertEquals("Coded 4", p.plot("return gd._fullLayout.title.text + ' ' + gd.data[0].y[9];"));
		assertTrue(node.getPlotCode().getText().contains("'Coded'"));
	}

	@Test
	void plotBrowserKeepsOnlyItsShortcutKeys() {  // H18, H19
		p.newPlot(0, 1);
		StringBuilder kept = new StringBuilder();  // keys the browser doesn't get
		for (int[] key : new int[][] { { '+', SWT.MOD1 }, { '0', SWT.MOD1 }, { 'f', SWT.MOD1 }, { SWT.F5, 0 }, { 'j', 0 }, { 'i', SWT.MOD1 | SWT.MOD2 }, { 'a', 0 }, { '+', 0 }, { 'i', SWT.MOD1 } }) {
			Event e = new Event();
			e.keyCode = key[0];
			e.stateMask = key[1];
			p.browser().notifyListeners(SWT.KeyDown, e);
			kept.append(e.doit ? "" : (char) key[0]);
		}
		assertEquals("a+i", kept.toString());
	}
}
