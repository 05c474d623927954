package com.bribemex.edelweiss.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.workflow.automation.ForLoop;
import com.bribemex.edelweiss.workflow.table.DataLoader;

/** A data file given on the command line, exit with the save prompt, the settings dialog and edelweiss.ini. */
class MainWindowTest extends GuiTestBase {

	@Test
	void dataFileOnCommandLineOpensInNewProject() throws Exception {
		// The space in the name and the CRLF line ends are part of what loading must handle.
		Path csv = Files.writeString(dir.resolve("run 7.csv"), "t,U\r\n0,1.5\r\n1,1.25\r\n");
		gui.window.storeMainArgs(new String[] { csv.toString() });
		assertFalse((Boolean) gui.call("openFileOrCreateNewProject")); // data loaded: no welcome page
		DataTreeNode table = TreeUtils.getNode(gui.tree().getItem(0)).getChildNode(0);
		assertEquals(1.25, table.getDataFrame().getTable().numberColumn("U").getDouble(1), 1e-12);
		// The file was loaded through the workflow, not beside it.
		assertInstanceOf(DataLoader.class, gui.project().getWorkflow().getLatestAction());
	}

	@Test
	void exitAsksToSaveAndClosesOnNo() throws Exception {
		// Loading leaves unsaved changes, so Exit asks to save.
		gui.load(dir.resolve("data.csv"), "x,y\r\n1,2\r\n");
		Path ini = Path.of(Settings.appDataPath + "edelweiss.ini");
		// Deleted first, so its existence afterwards proves that exit wrote it.
		Files.deleteIfExists(ini);
		gui.answerMessageBox("No"); // "Would you like to save the current changes to the project first?"
		gui.menu("Project", "Exit");
		// The prompt's event loop runs the queued answer, so the shell is gone once menu()
		// returns.
		assertTrue(gui.shell().isDisposed());
		assertTrue(gui.project().getFilename().isEmpty()); // not saved
		assertTrue(Files.exists(ini)); // the settings are saved on exit
	}

	@Test
	void settingsDialogWritesIniThatReadsBack() {
		// Copies to compare after the round trip through the file.
		String[] dateFormats = Settings.dateFormats.clone();
		String script = Settings.localScriptSource;
		// A non-default value, so reading it back proves that it was written.
		ForLoop.iterationLimit = 250;
		Calculator.scales = null; // as in a session where the calculator wasn't opened
		gui.answer("Settings", settings -> {
			// The user name field is found by its current text, which must match no other field
			// first.
			Gui.find(settings, Text.class, t -> t.getText().equals(Settings.userName)).setText("Ada Lovelace");
			Gui.press(settings, "OK");
		});
		gui.menu("Tools", "Settings");
		assertTrue(new File(Settings.appDataPath + "edelweiss.ini").isFile());
		// Cleared, so the value read back can only come from the file.
		Settings.userName = "";
		Settings.readFromFile();
		assertEquals("Ada Lovelace", Settings.userName);
		assertArrayEquals(dateFormats, Settings.dateFormats);
		assertEquals(script, Settings.localScriptSource);
		assertEquals(1f, Settings.plotZoomLevel);
		assertEquals(250, ForLoop.iterationLimit);
		// the calculator (with its potential scales from the settings) still opens
		boolean[] opened = new boolean[1];
		gui.answer("Calculator", calculator -> {
			opened[0] = true;
			calculator.close();
		});
		// If no error box opens, this wait ends on its own after ten seconds.
		gui.answerMessageBox("OK"); // the error, if it fails
		gui.menu("Tools", "Calculator");
		assertTrue(opened[0]);
	}
}
