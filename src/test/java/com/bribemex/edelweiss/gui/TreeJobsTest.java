/*
 * Exercises the data tree jobs, from folder creation, rename, duplicate and delete to drag and
 * drop, notes and opening items by key or double click. Results are checked against gui.outline(),
 * which lists titles indented by two spaces per level, and against the project's data tree nodes.
 * The helper select sets the tree selection and sends the Selection event that a click would send,
 * so the menus act on those items. Dialog replies are set up before each menu call that opens
 * them.
 */
package com.bribemex.edelweiss.gui;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Folder;

/** Organising the data tree (folders, rename, duplicate, delete, move or copy, show) and new notes. */
class TreeJobsTest extends GuiTestBase {

	private TreeItem loadTable() throws Exception {
		// Two columns a and b with two rows; the returned tree item sits under Project.
		return gui.load(dir.resolve("t.csv"), "a,b\r\n1,2\r\n3,4\r\n");
	}

	/** Selects the items in the tree as a click does, making them the selection the menus act on. */
	private void select(TreeItem... items) {
		// A programmatic setSelection sends no Selection event in SWT, so the next line sends it
		// for the listeners that track the current item.
		gui.tree().setSelection(items);
		gui.tree().notifyListeners(SWT.Selection, new Event());
	}

	@Test
	void newFolderAndNewRootFolder() {
		// New folder goes under Project, while New root folder adds a top-level sibling of
		// Project.
		gui.answerText("Results");
		gui.menu("Project", "New folder");
		gui.answerText("Archive");
		gui.menu("Project", "New root folder");

		assertEquals("Project\n  Results\nArchive\n", gui.outline());
		// Child 0 of the data tree is Project, and its first child is Results; child 1 is Archive.
		DataTreeNode results = gui.project().getDataTree().getChildren().get(0).getChildren().get(0);
		DataTreeNode archive = gui.project().getDataTree().getChildren().get(1);
		assertInstanceOf(Folder.class, results.getContent());
		assertEquals("Results", results.getTitle());
		assertTrue(archive.isFolder());
		assertEquals("Archive", archive.getTitle());
	}

	@Test
	void renameTable() throws Exception {
		// No selection is made: the table just loaded is the one the Table menu acts on.
		DataTreeNode node = TreeUtils.getNode(loadTable());
		gui.answerText("Renamed");
		gui.menu("Table", "Rename table");

		assertEquals("Renamed", node.getTitle());
		assertEquals("Project\n  Renamed\n", gui.outline());
	}

	@Test
	void duplicateTable() throws Exception {
		DataTreeNode node = TreeUtils.getNode(loadTable());
		// The copy is appended as Project's second child, with its own DataFrame but the same
		// printed table.
		gui.menu("Table", "Duplicate table");

		DataTreeNode project = gui.project().getDataTree().getChildren().get(0);
		assertEquals(2, project.getChildren().size());
		DataTreeNode copy = project.getChildren().get(1);
		assertNotSame(node.getDataFrame(), copy.getDataFrame());
		assertEquals(node.getDataFrame().getTable().print(), copy.getDataFrame().getTable().print());
		assertEquals(2, gui.tree().getItem(0).getItemCount());
	}

	@Test
	void deleteTableOnlyAfterConfirmation() throws Exception {
		loadTable();
		// "No" keeps the table; the "Yes" reply below lets the same menu item remove it.
		gui.answerMessageBox("No");
		gui.menu("Table", "Delete table");
		assertEquals(1, gui.project().getAllDataFrameNodes().size());

		gui.answerMessageBox("Yes");
		gui.menu("Table", "Delete table");
		assertEquals("Project\n", gui.outline());
		assertTrue(gui.project().getAllDataFrameNodes().isEmpty());
	}

	@Test
	void dropMovesOrCopiesIntoFolderButNotIntoItsOwnSubfolder() throws Exception {
		TreeItem table = loadTable();
		String title = table.getText();
		gui.answerText("Results");
		gui.menu("Project", "New folder");
		// Results is Project's second child, after the table; selecting it makes the next New
		// folder create Sub inside Results.
		TreeItem results = gui.tree().getItem(0).getItem(1);
		gui.answerText("Sub");
		select(results);
		gui.menu("Project", "New folder");

		// The last argument false moves the table, so it leaves Project and lands under Results
		// after Sub.
		gui.call("performTreeItemDragAndDrop", new TreeItem[] { table }, results, false);
		assertEquals("Project\n  Results\n    Sub\n    " + title + "\n", gui.outline());
		// true copies the table from Results back to Project, so the project holds two tables.
		gui.call("performTreeItemDragAndDrop", new TreeItem[] { gui.tree().getItem(0).getItem(0).getItem(1) }, gui.tree().getItem(0), true);
		assertEquals("Project\n  Results\n    Sub\n    " + title + "\n  " + title + "\n", gui.outline());
		assertEquals(2, gui.project().getAllDataFrameNodes().size());

		TreeItem sub = gui.tree().getItem(0).getItem(0).getItem(0);
		// Dropping Results into its own Sub fails; the helper wraps the error, so the message is
		// read from its cause.
		Exception e = assertThrows(IllegalStateException.class,
				() -> gui.call("performTreeItemDragAndDrop", new TreeItem[] { gui.tree().getItem(0).getItem(0) }, sub, false));
		assertEquals("Cannot move folder (Results) to its own subfolder (Sub)!", e.getCause().getMessage());
	}

	@Test
	void newNote() {
		gui.answerText("Notes");
		gui.menu("Text", "New note");

		DataTreeNode note = gui.project().getDataTree().getChildren().get(0).getChildren().get(0);
		assertTrue(note.isNote());
		assertEquals("Notes", note.getTitle());
		assertEquals("Project\n  Notes\n", gui.outline());
		// Creating the note also brings the text editor to the top of the stacked views.
		assertSame(gui.get("textEditor"), ((StackLayout) gui.get("compositeLayout")).topControl);
	}

	@Test
	void enterShowsTableAndDoubleClickShowsNote() throws Exception {
		TreeItem table = loadTable();
		gui.answerText("Notes");
		gui.menu("Text", "New note");
		TreeItem note = gui.tree().getItem(0).getItem(1);
		StackLayout shown = gui.get("compositeLayout");

		select(table);
		Event enter = new Event();
		enter.keyCode = SWT.CR;
		// Enter is sent as a KeyUp with keyCode CR; runEvents lets the display handle the work it
		// starts before the checks.
		gui.tree().notifyListeners(SWT.KeyUp, enter);
		gui.runEvents(300);
		assertSame(gui.get("table"), shown.topControl);
		assertSame(table, gui.get("currentItem"));
		// The table view shows one row per column, so the table with columns a and b gives 2 rows.
		assertEquals(2, ((org.eclipse.swt.widgets.Table) gui.get("table")).getItemCount()); // a row per column

		select(note);
		Event click = new Event();
		// A left-button double click on the note brings the text editor to the top and makes the
		// note the current item.
		click.button = 1;
		gui.tree().notifyListeners(SWT.MouseDoubleClick, click);
		assertSame(gui.get("textEditor"), shown.topControl);
		assertSame(note, gui.get("currentItem"));
	}
}
