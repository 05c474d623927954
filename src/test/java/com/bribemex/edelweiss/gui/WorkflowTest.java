/*
 * Each test starts from a project whose four-action workflow is built before it runs. It then
 * drives one Workflow, Applications or workflow-bar command through the gui helper. Finally it
 * checks the workflow's action count and current position and the titles in the root folder.
 * Dialog, message-box and file-chooser answers are queued before the menu call that opens them,
 * and answers for nested dialogs are queued inside the outer answer. Several tests write workflows
 * to .eww files in the temporary directory. They read them back with Workflow.readFromFile and
 * compare action types and printed forms. The shared csv field lets tests rewrite the loaded data
 * on disk, so they can tell a replay that reloads from one that reuses the old table.
 */
package com.bribemex.edelweiss.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;
import com.bribemex.edelweiss.workflow.automation.ForLoop;
import com.bribemex.edelweiss.workflow.automation.IfElse;
import com.bribemex.edelweiss.workflow.automation.StoreVariable;
import com.bribemex.edelweiss.workflow.project.AddNewNode;
import com.bribemex.edelweiss.workflow.project.RenameNode;
import com.bribemex.edelweiss.workflow.table.DataLoader;

/**
 * The workflow of a new project (action 0) that loaded a table (1), renamed it "Raw" (2) and added a
 * folder "Results" (3), stepped, edited, exported and replayed from the Workflow menu and the workflow bar.
 */
class WorkflowTest extends GuiTestBase {

	/**
	 * Path of the loaded data file, kept so tests can overwrite it and check that redo or open
	 * reads the file again.
	 */
	Path csv;

	@BeforeEach
	void loadRenameAndAddFolder() throws Exception {
		csv = dir.resolve("data.csv");
		// Two data rows (y = 2, 4); tests that rewrite the file use three rows, so the row count
		// shows which version was loaded.
		gui.load(csv, "x,y\r\n1,2\r\n2,4\r\n");
		// Queued before the command, because the rename asks for the new title in a dialog titled
		// "Rename item".
		gui.answer("Rename item", s -> Gui.enter(s, "Raw"));
		gui.menu("Table", "Rename table");
		gui.answer("Choose folder title", s -> Gui.enter(s, "Results"));
		gui.menu("Project", "New folder");
		// The starting state every test relies on: the renamed table comes before the new folder
		// in the root.
		assertEquals(List.of("Raw", "Results"), titles());
	}

	private TreeItem root() {
		// The first top-level item of the data tree is the project's root folder.
		return gui.tree().getItem(0);
	}

	/** Titles of the items in the data tree's root folder. */
	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		// Titles come from the DataTreeNode model behind the item, not from the widget's text.
		for (DataTreeNode n : TreeUtils.getNode(root()).getChildren()) titles.add(n.getTitle());
		return titles;
	}

	private Workflow workflow() {
		// Reads the project on each call, so after a command replaces the project this returns the
		// new project's workflow.
		return gui.project().getWorkflow();
	}

	/** Clicks the action's label in the workflow bar. */
	private void select(int action) {
		// The map from each action to its label in the workflow bar, fetched by field name.
		Map<Action, Label> labels = gui.get("actionLabels");
		Event e = new Event();
		// Button 1 makes the event look like a left click to the label's MouseDown listeners,
		// which are fired directly.
		e.button = 1;
		labels.get(workflow().getAction(action)).notifyListeners(SWT.MouseDown, e);
	}

	private static List<String> rows(Shell dialog, int column) {
		List<String> rows = new ArrayList<>();
		// The predicate accepts any table, so this reads the first one found in the dialog.
		for (TableItem i : Gui.find(dialog, Table.class, t -> true).getItems()) rows.add(i.getText(column));
		return rows;
	}

	@Test
	void revertToSelectedAction() {
		select(1);
		gui.menu("Workflow", "Revert to selected action");
		// After reverting to action 1, actions 0 and 1 are done, so the position is 2. All four
		// actions are still kept.
		assertEquals(2, workflow().getCurrentPosition());
		assertEquals(4, workflow().getNumActions());
		assertEquals(1, titles().size());
		// The table keeps the title it was loaded with, since the rename at index 2 is not done.
		assertNotEquals("Raw", titles().get(0));
		Map<Action, Label> labels = gui.get("actionLabels");
		assertTrue(labels.get(workflow().getAction(1)).getEnabled());
		// The bar enables labels of performed actions only, so the rename's label is disabled.
		assertFalse(labels.get(workflow().getAction(2)).getEnabled());
	}

	@Test
	void performNextAction() throws Exception {
		workflow().updateToPosition(2);
		// Refreshes the widgets from the rolled-back project before the menu command is used.
		gui.call("updateGUIFromProject");
		gui.menu("Workflow", "Perform next action");
		// One step from position 2 performs only the rename, so the folder is not there yet.
		assertEquals(3, workflow().getCurrentPosition());
		assertEquals(List.of("Raw"), titles());
	}

	@Test
	void performAllSubsequentActions() throws Exception {
		workflow().updateToPosition(1);
		gui.call("updateGUIFromProject");
		// At position 1 only the new-project action is done, so the root folder is empty.
		assertEquals(List.of(), titles());
		gui.menu("Workflow", "Perform all subsequent actions");
		assertEquals(4, workflow().getCurrentPosition());
		assertEquals(List.of("Raw", "Results"), titles());
	}

	@Test
	void redoWorkflowReloadsData() throws Exception {
		// Three rows with y = 20, 40, 60; after the redo the last row's y must be 60, not the old
		// 4.
		Files.writeString(csv, "x,y\r\n1,20\r\n2,40\r\n3,60\r\n");
		gui.menu("Workflow", "Redo workflow");
		assertEquals(List.of("Raw", "Results"), titles());
		DataTreeNode table = TreeUtils.getNode(root()).getChildNode(0);
		assertEquals(3, table.getDataFrame().getTable().rowCount());
		assertEquals(60, table.getDataFrame().getTable().numberColumn("y").getDouble(2), 1e-12);
	}

	@Test
	void deleteAllSubsequentActions() {
		select(1);
		// The confirmation box is answered Yes before the command that raises it.
		gui.answerMessageBox("Yes");
		gui.menu("Workflow", "Delete all subsequent actions");
		// Everything after the selected loader is dropped, leaving actions 0 and 1; the table is
		// therefore not renamed.
		assertEquals(2, workflow().getNumActions());
		assertInstanceOf(DataLoader.class, workflow().getAction(1));
		assertEquals(1, titles().size());
		assertFalse(titles().contains("Raw"));
	}

	@Test
	void editAction() {
		select(2);
		// Editing the rename opens its "Rename item" dialog again; the workflow is replayed with
		// the new title and the folder is still added.
		gui.answer("Rename item", s -> Gui.enter(s, "Calibration"));
		gui.menu("Workflow", "Selected action", "Edit action");
		assertEquals(List.of("Calibration", "Results"), titles());
	}

	@Test
	void editActionInput() {
		// the rename takes the project folder instead of the table
		select(2);
		// Replaces the rename's input: remove the table from the input list, then add the root
		// folder picked in the nested "Select tree items" dialog opened by Add.
		gui.answer("Edit action input", input -> {
			Gui.find(input, Table.class, t -> true).select(0);
			Gui.press(input, "Remove");
			gui.answer("Select tree items", tree -> {
				Tree t = Gui.find(tree, Tree.class, x -> true);
				t.setSelection(t.getItem(0));
				Gui.press(tree, "OK");
			});
			Gui.press(input, "Add");
			Gui.press(input, "OK");
		});
		gui.menu("Workflow", "Selected action", "Edit input");
		// The root folder now carries the name, and the table keeps its loaded title.
		assertEquals("Raw", TreeUtils.getNode(root()).getTitle());
		assertEquals(2, titles().size());
		assertNotEquals("Raw", titles().get(0));
		assertEquals("Results", titles().get(1));
	}

	@Test
	void deleteAction() {
		// Deleting the last action (the folder) leaves three actions.
		select(3);
		gui.answerMessageBox("Yes");
		gui.menu("Workflow", "Selected action", "Delete action");
		assertEquals(3, workflow().getNumActions());
		assertEquals(List.of("Raw"), titles());
	}

	@Test
	void exportAction() throws Exception {
		Path file = dir.resolve("rename.eww");
		select(2);
		gui.answer("Edit & export action", dialog -> {
			gui.chooseFile(file.toString());
			// Queued before Export, which opens the file chooser and then the success message.
			gui.answerMessageBox("OK"); // "Successfully exported workflow!"
			Gui.press(dialog, "Export");
		});
		gui.menu("Workflow", "Selected action", "Export action");
		Workflow read = new Workflow();
		Workflow.readFromFile(read, file.toString(), false);
		assertEquals(1, read.getNumActions());
		assertInstanceOf(RenameNode.class, read.getAction(0));
		// The exported file holds only the rename, at index 0, so its printed form must match
		// action 2 of the project.
		assertEquals(workflow().getAction(2).print(), read.getAction(0).print());
	}

	@Test
	void actionAndWorkflowHistory() throws Exception {
		List<String> actionEvents = new ArrayList<>();
		List<String> workflowActions = new ArrayList<>();
		select(2);
		gui.answer("Action history", history -> {
			actionEvents.addAll(rows(history, 0));
			Gui.press(history, "OK");
		});
		gui.menu("Workflow", "Selected action", "Show action history");
		gui.answer("Workflow history", history -> {
			workflowActions.addAll(rows(history, 0));
			Gui.press(history, "OK");
		});
		gui.menu("Workflow", "Show workflow history");
		assertFalse(actionEvents.isEmpty());
		// Every row of the action history must be the rename's printed form.
		for (String a : actionEvents) assertEquals(workflow().getAction(2).print(), a);
		// The workflow history must list each of the four actions' printed forms.
		for (int i = 0; i < 4; i++) assertTrue(workflowActions.contains(workflow().getAction(i).print()));
	}

	@Test
	void openWorkflowAsNewProject() throws Exception {
		Path file = dir.resolve("steps.eww");
		workflow().writeToFile(file.toString());
		Object oldProject = gui.project();
		// Clears the unsaved flag so opening a workflow raises no save prompt that would need an
		// answer.
		gui.call("setUnsavedChanges", false);
		gui.chooseFile(file.toString());
		gui.menu("Workflow", "Open workflow");
		assertNotSame(oldProject, gui.project());
		assertEquals(4, workflow().getNumActions());
		// Opening replays the whole file in a new project, so all four actions are done.
		assertEquals(4, workflow().getCurrentPosition());
		assertEquals(List.of("Raw", "Results"), titles());
	}

	@Test
	void importWorkflow() throws Exception {
		Path file = folderWorkflow(dir.resolve("folder.eww"), "Folder");
		gui.chooseFile(file.toString());
		gui.menu("Workflow", "Import workflow or action");
		// Importing appends the single folder action, 4 + 1 = 5, and replays it, which adds a
		// second "Results" folder.
		assertEquals(5, workflow().getNumActions());
		assertEquals(List.of("Raw", "Results", "Results"), titles());
	}

	@Test
	void applicationsMenuRunsWorkflowFromApplicationsFolder() throws Exception {
		// Written to the shared applications folder, so the finally block deletes it even when an
		// assertion fails.
		Path file = Path.of(Settings.applicationsPath, "make results.eww");
		try {
			folderWorkflow(file, "Make results");
			// Rebuilds the Applications menu so it lists the new file before the menu lookup.
			gui.call("updateWorkflowMenu");
			gui.menu("Applications", "Make results");
			assertEquals(5, workflow().getNumActions());
			assertEquals(List.of("Raw", "Results", "Results"), titles());
		} finally {
			Files.deleteIfExists(file);
		}
	}

	/** Writes the folder action (3) alone as a workflow file, made to take the item selection ("Item selection" ticked). */
	private Path folderWorkflow(Path file, String title) throws Exception {
		Workflow w = new Workflow();
		w.setTitle(title);
		// A copy, so setting the flag does not change action 3 of the project.
		Action folder = workflow().getAction(3).copy();
		folder.setTakeNodeSelection(true);
		w.addAction(folder);
		w.writeToFile(file.toString());
		return file;
	}

	@Test
	void editAndExportWorkflow() throws Exception {
		Path file = dir.resolve("pipeline.eww");
		gui.answer("Edit & export workflow", dialog -> {
			// The first Text field of the dialog holds the workflow title.
			Gui.findAll(dialog, Text.class).get(0).setText("Pipeline");
			gui.chooseFile(file.toString());
			gui.answerMessageBox("OK");
			Gui.press(dialog, "Export");
			gui.cancelFileChooser(); // the update after the dialog must not ask for the data file
		});
		gui.menu("Workflow", "Edit and export workflow");
		Workflow read = new Workflow();
		Workflow.readFromFile(read, file.toString(), false);
		assertEquals("Pipeline", read.getTitle());
		assertEquals(4, read.getNumActions());
		assertInstanceOf(DataLoader.class, read.getAction(1));
		assertInstanceOf(RenameNode.class, read.getAction(2));
		assertInstanceOf(AddNewNode.class, read.getAction(3));
		// "Always choose filename for loaded data" (ticked) clears the file names in the file, not in the project
		assertEquals(0, ((DataLoader) read.getAction(1)).getNumFiles());
		// The project's loader still names the one file it loaded.
		assertEquals(1, ((DataLoader) workflow().getAction(1)).getNumFiles());
		Files.writeString(csv, "x,y\r\n1,20\r\n2,40\r\n3,60\r\n");
		gui.menu("Workflow", "Redo workflow");
		// Redo still reads the project's file name, so it picks up the three-row data.
		assertEquals(3, TreeUtils.getNode(root()).getChildNode(0).getDataFrame().getTable().rowCount());
		// opened, the file asks for the data file and replays its actions on the table it loads
		Files.writeString(csv, "x,y\r\n1,7\r\n");
		gui.endNativeAnswers(); // no chooser opened
		gui.answerMessageBox("No"); // "Would you like to save the current changes to the project first?"
		gui.chooseFile(file.toString());
		gui.chooseFile("Load data from files", csv.toString());
		gui.menu("Workflow", "Open workflow");
		assertEquals(List.of("Raw", "Results"), titles());
		// The single row with y = 7 shows that the replay loaded the file just chosen, not a
		// stored table.
		assertEquals(7, TreeUtils.getNode(root()).getChildNode(0).getDataFrame().getTable().numberColumn("y").getDouble(0));
	}

	@Test
	void ifElseRowShowsWhatWasEntered() {
		List<String> shown = new ArrayList<>();
		gui.answer("Edit & export workflow", dialog -> {
			// Row 3 is the folder action, which the If/else button wraps with the condition
			// entered in its dialog.
			Gui.find(dialog, Table.class, t -> true).select(3);
			gui.answer("If/else", ifElse -> Gui.enter(ifElse, "1 > 2"));
			Gui.press(dialog, "If/else");
			shown.addAll(rows(dialog, 0));
			Gui.press(dialog, "Cancel");
		});
		gui.menu("Workflow", "Edit and export workflow");
		// The wrapped folder becomes the one action of the if-branch, and the else-branch is
		// empty.
		assertEquals("Perform 1 actions if 1 > 2, otherwise perform 0 actions.", shown.get(3));
	}

	@Test
	void everyRowKeepsOneTickBoxAfterEdits() {
		List<Integer> boxesPerRow = new ArrayList<>();
		gui.answer("Edit & export workflow", dialog -> {
			Table table = Gui.find(dialog, Table.class, t -> true);
			table.select(1);
			Gui.press(dialog, "Move selected actions up");
			Gui.press(dialog, "Move selected actions down");
			// Lets pending events run so the table lays out its cell editors again after the two
			// moves.
			gui.runEvents(500);
			// the "Item selection" boxes at each row's cell, as a click finds them; tick each
			for (TableItem row : table.getItems()) {
				// Column 1 holds the "Item selection" tick box; a box counts for a row when it
				// covers the cell's centre, as a click would.
				Rectangle cell = row.getBounds(1);
				List<Button> boxes = Gui.findAll(table, Button.class).stream()
						.filter(b -> b.getBounds().contains(cell.x + cell.width / 2, cell.y + cell.height / 2)).toList();
				boxesPerRow.add(boxes.size());
				for (Button b : boxes) {
					b.setSelection(true);
					// Setting the selection alone fires no event, so the Selection listeners are
					// notified to record the tick.
					b.notifyListeners(SWT.Selection, new Event());
				}
			}
			gui.answerMessageBox("Yes");
			Gui.press(dialog, "OK");
		});
		gui.menu("Workflow", "Edit and export workflow");
		// Exactly one box per row, checked after the moves; every action must then take the node
		// selection.
		assertEquals(List.of(1, 1, 1, 1), boxesPerRow);
		for (Action a : workflow().getActionList()) assertTrue(a.shouldTakeNodeSelection());
	}

	@Test
	void importLoopAndIfElse() throws Exception {
		// exported: a For loop 3 times storing k = %VAR[loop]*10, and an If/else with a false condition
		Workflow w = new Workflow();
		// Three iterations with loop = 0, 1, 2, so k = %VAR[loop]*10 gives 0, 10, 20; the empty
		// array means no input nodes.
		ForLoop loop = new ForLoop(w, new int[0], "3", "loop");
		loop.getActions().addAction(new StoreVariable(loop.getActions(), null, "k", "%VAR[loop]*10"));
		IfElse ifElse = new IfElse(w, new int[0], "1 > 2");
		ifElse.getIfActions().addAction(new StoreVariable(ifElse.getIfActions(), null, "branch", "if"));
		ifElse.getElseActions().addAction(new StoreVariable(ifElse.getElseActions(), null, "branch", "else"));
		// Moves the position past both actions before the workflow is written.
		w.setPositionToEnd();
		Path file = dir.resolve("control.eww");
		w.writeToFile(file.toString());
		gui.chooseFile(file.toString());
		gui.menu("Workflow", "Import workflow or action");
		assertEquals(List.of("Raw", "Results", "Variables per loop iteration"), titles());
		DataTreeNode variables = TreeUtils.getNode(root()).getChildNode(2);
		// The loop's variables table stores k as text, one row per iteration.
		assertEquals(List.of("0.0", "10.0", "20.0"), variables.getDataFrame().getTable().stringColumn("k").asList());
		String[][] stored = gui.project().getVariables();
		// Row 0 of the variables holds the names and row 1 the values; since 1 > 2 is false, the
		// else-branch set "else".
		assertEquals("else", stored[1][Arrays.asList(stored[0]).indexOf("branch")]);
	}

	@Test
	void storeAndShowVariables() throws Exception {
		// Name and value come from two successive "Store variable" dialogs; the second answer is
		// queued from inside the first.
		gui.answer("Store variable", name -> {
			Gui.find(name, Text.class, t -> true).setText("sample");
			gui.answer("Store variable", s -> Gui.enter(s, "A7"));
			Gui.press(name, "OK");
		});
		gui.menu("Workflow", "Store variable");
		assertInstanceOf(StoreVariable.class, workflow().getLatestAction());
		// One stored variable: names {"sample"}, values {"A7"}.
		assertArrayEquals(new String[][] { { "sample" }, { "A7" } }, gui.project().getVariables());

		List<String> shown = new ArrayList<>();
		gui.answer("Global variables", variables -> {
			shown.addAll(rows(variables, 0));
			shown.addAll(rows(variables, 1));
			// Selecting row 0 and pressing OK puts the variable's reference on the system
			// clipboard, as checked below.
			Gui.find(variables, Table.class, t -> true).select(0);
			Gui.press(variables, "OK");
		});
		gui.menu("Workflow", "Show variables");
		assertEquals(List.of("sample", "A7"), shown);
		assertEquals("%VAR[sample]", java.awt.Toolkit.getDefaultToolkit().getSystemClipboard()
				.getData(java.awt.datatransfer.DataFlavor.stringFlavor));
	}
}
