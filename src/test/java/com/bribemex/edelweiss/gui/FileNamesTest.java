package com.bribemex.edelweiss.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.junit.jupiter.api.Test;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.table.DataLoader;

/** File names joined and split with the platform's folder separator, and the icons read from res/office s/. */
class FileNamesTest extends JobTestBase {

	/** Table › Load tables from file (Ctrl+L) with two files picked in the file chooser. */
	@Test
	void loadTwoFilesPickedInTheChooser() throws Exception {
		write("anode.csv", "t,U\n0,1\n1,2\n"); // names without a common start, which the chooser would complete
		write("cathode.csv", "t,U\n0,3\n1,4\n");
		// Picks every file in the folder, both tables at once.
		gui.chooseAllFiles(dir.toString());
		gui.menu("Table", "Load tables from file");

		Action loader = gui.project().getWorkflow().getLatestAction();
		assertInstanceOf(DataLoader.class, loader);
		// Sorted by title, so the checks do not depend on the order of loading.
		List<DataTreeNode> tables = outputs().stream().sorted(Comparator.comparing(DataTreeNode::getTitle)).toList();
		assertEquals(List.of("anode", "cathode"), tables.stream().map(DataTreeNode::getTitle).toList());
		assertArrayEquals(new double[] { 3, 4 }, values(tables.get(1).getDataFrame().getColumn("U")));

		// the workflow bar shows the loader's 30×30 icon, and a click on it selects the action
		Label label = gui.<Map<Action, Label>>get("actionLabels").get(loader);
		assertEquals(30, label.getImage().getBounds().width);
		// The centre in display coordinates, as Display.post expects.
		Point centre = label.toDisplay(label.getSize().x / 2, label.getSize().y / 2);
		click(centre);
		assertSame(loader, gui.get("selectedAction"));
	}

	private void click(Point at) {
		Event e = new Event();
		e.type = SWT.MouseMove;
		e.x = at.x;
		e.y = at.y;
		// The pointer is moved first, so the press and release land on the label.
		gui.display.post(e);
		for (int type : new int[] { SWT.MouseDown, SWT.MouseUp }) {
			e = new Event();
			e.type = type;
			e.button = 1;
			gui.display.post(e);
		}
		// Lets the posted events reach the label before the check.
		gui.runEvents(300);
	}
}
