/*
 * Drives the Project and Tools menus' file jobs and checks the outcome through the project object,
 * the tree outline and the shell title. Each test loads small CSV tables with loadTable and queues
 * answers or file paths before the menu click. Where a job only shows a native information box,
 * the test reads its text from the log between Gui.logLength and Gui.logSince. This is why the
 * shared static log level is lowered to INFO before each test and set back to WARNING after it.
 */
package com.bribemex.edelweiss.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.workflow.project.DeleteNode;

/** New project, project files, project info and repair. */
class ProjectFileJobsTest extends GuiTestBase {

	@BeforeEach
	void logInfo() {
		Message.logLevel = Message.Type.INFO; // the information boxes are native: read them from the log
	}

	@AfterEach
	void logWarnings() {
		Message.logLevel = Message.Type.WARNING;
	}

	private TreeItem loadTable(String name) throws Exception {
		// Columns a and b with two rows; returns the loaded table's tree item.
		return gui.load(dir.resolve(name + ".csv"), "a,b\r\n1,2\r\n3,4\r\n");
	}

	@Test
	void newProjectOnlyAfterTheSaveQuestion() throws Exception {
		String title = loadTable("t").getText();
		Project before = gui.project();
		// Cancel on the save question leaves the same project and outline in place.
		gui.answerMessageBox("Cancel");
		gui.menu("Project", "New project");
		assertSame(before, gui.project());
		assertEquals("Project\n  " + title + "\n", gui.outline());

		gui.chooseFile(dir + "/saved");
		gui.menu("Project", "Save project as...");
		// The project was just saved, so no question is asked and the new project starts empty.
		gui.menu("Project", "New project"); // saved: no question
		assertNotSame(before, gui.project());
		assertEquals("Project\n", gui.outline());
		assertTrue(gui.project().getAllDataFrameNodes().isEmpty());
		assertEquals("Edelweiss - New Project", gui.shell().getText());
	}

	@Test
	void saveAsSaveAndOpenAgain() throws Exception {
		TreeItem table = loadTable("t");
		String title = table.getText(), data = TreeUtils.getNode(table).getDataFrame().getTable().print();
		// Answers the name prompt of New folder.
		gui.answerText("Results");
		gui.menu("Project", "New folder");
		gui.chooseFile(dir + "/p");
		gui.menu("Project", "Save project as...");
		File file = dir.resolve("p.ewp").toFile();
		assertTrue(file.isFile());
		assertTrue(gui.shell().getText().endsWith("p.ewp"));

		gui.answerText("Later");
		gui.menu("Project", "New root folder");
		// The size is noted so the test can show that Save project rewrote the same file with the
		// new root folder.
		long size = file.length();
		gui.menu("Project", "Save project"); // to the same file, without asking
		assertNotEquals(size, file.length());
		assertFalse(gui.project().hasUnsavedChanges());

		gui.menu("Project", "New project");
		gui.chooseFile(file.getPath());
		gui.menu("Project", "Open project");
		// The table and the Results folder sit under Project, and Later is a second root.
		assertEquals("Project\n  " + title + "\n  Results\nLater\n", gui.outline());
		assertEquals(data, gui.project().getAllDataFrameNodes().get(0).getDataFrame().getTable().print());
		assertEquals(file.getPath(), gui.project().getFilename());
	}

	/** A table without rows (here filtered) keeps its data series in the project file. */
	@Test
	void tableWithoutRowsOpensAgain() throws Exception {
		loadTable("t");
		((Table) gui.get("table")).setSelection(0);
		// Column a is selected and filtered for > 10; it holds only 1 and 3, so no row is left.
		gui.answer(shell -> {
			Gui.choose(shell, ">");
			Gui.findAll(shell, Text.class).get(0).setText("10");
			Gui.press(shell, "OK");
		});
		gui.menu("Data", "Filter data");
		gui.chooseFile(dir + "/p");
		gui.menu("Project", "Save project as...");
		gui.menu("Project", "New project");
		gui.chooseFile(dir + "/p.ewp");
		gui.menu("Project", "Open project");
		// Index 1 is the filtered table, after the loaded one.
		DataFrame filtered = gui.project().getAllDataFrameNodes().get(1).getDataFrame();
		assertEquals(0, filtered.getNumRows());
		assertEquals(List.of("a", "b"), filtered.getColumnNames());
	}

	@Test
	void saveTableAsProjectAndImportIt() throws Exception {
		TreeItem table = loadTable("t");
		String title = table.getText(), data = TreeUtils.getNode(table).getDataFrame().getTable().print();
		gui.chooseFile(dir + "/table");
		// Saving a single table writes it as an .ewp project file.
		gui.menu("Table", "Save table");
		assertTrue(dir.resolve("table.ewp").toFile().isFile());

		gui.chooseFile(dir + "/table.ewp");
		gui.menu("Project", "Import project/table/plot");
		// Import adds the file as a root named table, which holds a copy of the table.
		assertEquals("Project\n  " + title + "\ntable\n  " + title + "\n", gui.outline());
		List<DataTreeNode> tables = gui.project().getAllDataFrameNodes();
		assertEquals(2, tables.size());
		assertEquals(data, tables.get(1).getDataFrame().getTable().print());
	}

	@Test
	void projectInfo() throws Exception {
		loadTable("t");
		long log = Gui.logLength();
		gui.answerMessageBox("OK");
		gui.menu("Project", "Project info");
		String shown = Gui.logSince(log);
		// The information box's text is read from the log, with the counts for one loaded table in
		// an unsaved project.
		assertTrue(shown.contains("\nTotal items:\t2\nWorkflow actions:\t2\nProject is not saved to disk!"), shown);
	}

	@Test
	void repairRenumbersTheItems() throws Exception {
		loadTable("t1");
		DataTreeNode second = TreeUtils.getNode(loadTable("t2"));
		loadTable("t3");
		// The deletion goes through performNewAction like a user's action, which leaves a gap in
		// the IDs in tree order.
		gui.call("performNewAction", new DeleteNode(gui.project().getWorkflow(), second), null);
		assertEquals(List.of(0, 1, 9), ids(gui.project().getDataTree().getChildren()));
		long log = Gui.logLength();
		gui.answerMessageBox("OK");
		gui.menu("Tools", "Repair project");
		// numbered again in tree order (a table numbers its meta-data table too), the next new item after them
		assertEquals(List.of(0, 1, 3), ids(gui.project().getDataTree().getChildren()));
		assertTrue(Gui.logSince(log).contains("[Info] Project repaired."));
		// The last renumbered table is 3, and its meta-data table takes 4, so the next new table
		// gets 5.
		loadTable("t4");
		assertEquals(5, gui.project().getAllDataFrameNodes().get(2).getContent().getID());
	}

	/**
	 * Collects content IDs depth first, each node before its children, which is the tree's order.
	 */
	private static List<Integer> ids(List<DataTreeNode> nodes) {
		List<Integer> ids = new ArrayList<>();
		for (DataTreeNode n : nodes) {
			ids.add(n.getContent().getID());
			ids.addAll(ids(n.getChildren()));
		}
		return ids;
	}
}
