/*
 * Tests two Data jobs whose dialogs hold lists. Grouping shows a list of group types and then a
 * text prompt for the size. Sorting lets the user build an ordered list of sort columns. Each test
 * records what the lists show inside the dialog handler and asserts it only after the menu call
 * has returned.
 */
package com.bribemex.edelweiss.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

import com.bribemex.edelweiss.core.DataFrame;

/** Data › Create group (ListDialog, then StringDialog) and Data › Sort table (SortTableDialog with ListEditor). */
class DataListJobsTest extends GuiTestBase {

	@Test
	void createGroupFromTheListsChoice() throws Exception {
		TreeItem item = gui.load(dir.resolve("data.csv"), "a,b\r\n1,10\r\n2,20\r\n3,30\r\n4,40\r\n5,50\r\n6,60\r\n7,70\r\n");
		Table table = gui.get("table");
		table.select(0);
		List<String> shown = new ArrayList<>();
		gui.answer(dialog -> {
			// Takes the dialog's only list, since the filter accepts any.
			org.eclipse.swt.widgets.List list = Gui.find(dialog, org.eclipse.swt.widgets.List.class, l -> true);
			shown.addAll(Arrays.asList(list.getItems()));
			shown.add("selected: " + list.getSelectionIndex());
			// Index 0 is "Fixed size"; the text prompt then gives the size 3.
			list.setSelection(0);
			Gui.press(dialog, "OK");
		});
		gui.answerText("3");
		gui.menu("Data", "Create group data series");

		// the six group types, the action's own (increment on change) chosen at first
		assertEquals(List.of("Fixed size", "Fixed interval", "Number of bins", "Increment on change", "Increment on reset",
				"Scan", "selected: 3"), shown);
		DataFrame df = TreeUtils.getNode(item).getDataFrame();
		assertEquals(3, df.getNumColumns());
		assertEquals("Group (size=3)", df.getColumn(2).getName());
		// Seven rows in groups of three give 0, 0, 0, 1, 1, 1, 2, so the last group holds one row.
		assertEquals("[0, 0, 0, 1, 1, 1, 2]", df.getTable().column(2).asList().toString());

		// cancelling the list does nothing
		int actions = gui.project().getWorkflow().getNumActions();
		table.select(0);
		// Cancelling the list must add neither a column nor a workflow action.
		gui.answer(dialog -> Gui.press(dialog, "Cancel"));
		gui.menu("Data", "Create group data series");
		assertEquals(3, df.getNumColumns());
		assertEquals(actions, gui.project().getWorkflow().getNumActions());
	}

	@Test
	void sortByTheColumnsListedInTheirOrder() throws Exception {
		TreeItem item = gui.load(dir.resolve("sort.csv"), "a,b,c\r\n1,5,1\r\n2,4,1\r\n1,3,2\r\n2,2,2\r\n1,1,1\r\n");
		Table table = gui.get("table");
		table.select(new int[] { 0, 1 }); // a and b: the dialog starts with them, both ascending
		List<String> rows = new ArrayList<>();
		gui.answer(dialog -> {
			Table list = Gui.find(dialog, Table.class, t -> true);
			// Opens a second dialog, answered by the handler set up after this one, that picks c;
			// the list becomes a, b, c.
			Gui.press(dialog, "Add series"); // c, chosen in the column dialog below
			list.setSelection(2);
			Gui.press(dialog, "Move up"); // a, c, b
			rows.add(texts(list));
			list.setSelection(0);
			Gui.press(dialog, "Remove series"); // c, b
			rows.add(texts(list));
			list.setSelection(1);
			Gui.press(dialog, "Toggle sorting order"); // b descending
			Gui.press(dialog, "OK");
		});
		gui.answer(dialog -> {
			Gui.choose(dialog, "c");
			Gui.press(dialog, "OK");
		});
		gui.menu("Data", "Sort table");

		assertEquals(List.of("a, c, b", "c, b"), rows);
		DataFrame sorted = gui.current().getDataFrame();
		// Sorting yields a new DataFrame shown as the current node, while the loaded node keeps
		// its own.
		assertNotSame(TreeUtils.getNode(item).getDataFrame(), sorted);
		// With c ascending first, the c = 1 rows have b 5, 4, 1 and the c = 2 rows have b 3, 2,
		// each in descending order after the toggle.
		assertEquals("[1, 1, 1, 2, 2]", sorted.getTable().column("c").asList().toString());
		assertEquals("[5, 4, 1, 3, 2]", sorted.getTable().column("b").asList().toString());
	}

	/**
	 * Joins the item texts with ", " so that the list order can be compared as one string.
	 */
	private static String texts(Table table) {
		List<String> texts = new ArrayList<>();
		for (TableItem ti : table.getItems()) texts.add(ti.getText());
		return String.join(", ", texts);
	}
}
