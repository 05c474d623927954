/*
 * Drives the Text menu's note jobs through the GUI helper from GuiTestBase, then checks the note
 * node's text and, for edits, the latest workflow action. Most tests start from newNote, which
 * queues the title answer, clicks Text › New note, types into the shared text editor and fires a
 * focus-out so the typed text reaches the node. The file tests first give the next native file
 * dialog its path with chooseFile. Answers and paths must be queued before the menu call, because
 * the dialog opens while that call runs.
 */
package com.bribemex.edelweiss.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.text.EditNote;

/** Notes opened from and saved to text files, edited, converted to a table, with image tags, by drop. */
class NotesTest extends GuiTestBase {

	/** The note shown in the editor, made with Text › New note and typed in (saved when the editor loses focus). */
	private DataTreeNode newNote(String title, String text) {
		// Queued before the click, because the title dialog opens during the menu call and takes
		// the queued answer there.
		gui.answer("Choose note title", s -> Gui.enter(s, title));
		gui.menu("Text", "New note");
		Text editor = gui.get("textEditor");
		editor.setText(text);
		// Setting the text alone leaves the note unchanged: this focus-out event is what stores
		// the editor's text in the node and records the EditNote action.
		editor.notifyListeners(SWT.FocusOut, new Event());
		return gui.current();
	}

	private Action latestAction() {
		return gui.project().getWorkflow().getLatestAction();
	}

	@Test
	void openTextFileAsNote() throws Exception {
		Path file = Files.writeString(dir.resolve("readme.txt"), "first line\nsecond line");
		gui.chooseFile(file.toString());
		gui.menu("Text", "Open text file");
		DataTreeNode note = gui.current();
		assertTrue(note.isNote());
		// The file's LF line ends come back as CRLF, and a final CRLF is added, so the expected
		// text differs from the text written.
		assertEquals("first line\r\nsecond line\r\n", note.getNote().getText());
		assertEquals(note.getNote().getText(), ((Text) gui.get("textEditor")).getText());
	}

	@Test
	void editNote() {
		DataTreeNode note = newNote("Lab", "sample A, 20 °C");
		assertEquals("sample A, 20 °C", note.getNote().getText());
		assertInstanceOf(EditNote.class, latestAction());
	}

	@Test
	void saveNoteToTextFile() throws Exception {
		newNote("Lab", "line 1\r\nline 2");
		Path file = dir.resolve("saved.txt");
		gui.chooseFile(file.toString());
		gui.menu("Text", "Save text file");
		// The note is written exactly as typed, with no line end appended, unlike the text read in
		// by Open text file.
		assertEquals("line 1\r\nline 2", Files.readString(file));
	}

	@Test
	void convertNoteToTable() {
		// Windows line ends, as in notes from text files (the loader takes the last character of a header line for '\r')
		newNote("Readings", "t,U\r\n1,0.5\r\n2,0.7\r\n3,0.9\r\n");
		gui.menu("Text", "Convert note to table");
		DataTreeNode node = gui.current();
		assertTrue(node.isDataFrame());
		DataFrame df = node.getDataFrame();
		assertEquals("Readings", df.getTitle());
		assertEquals("U", df.getColumn(1).getName());
		// Column 1, row 1 is the second data row, "2,0.7", so its U value is 0.7.
		assertEquals(0.7, df.getTable().doubleColumn(1).get(1), 1e-12);
	}

	@Test
	void insertImageTag() throws Exception {
		DataTreeNode note = newNote("Report", "Figure:");
		Path image = Files.write(dir.resolve("figure.png"), new byte[] { 1 });
		gui.chooseFile(image.toString());
		gui.menu("Text", "Insert image tag (for report)");
		// The tag goes after the existing text and ends with CRLF; its src is "file:", two
		// backslashes, then the image path.
		assertEquals("Figure:<img src=\"file:\\\\" + image + "\">\r\n", note.getNote().getText());
	}

	@Test
	void appendToNoteByDrop() {
		DataTreeNode first = newNote("First", "alpha");
		TreeItem firstItem = gui.get("currentItem");
		DataTreeNode second = newNote("Second", "beta");
		TreeItem secondItem = gui.get("currentItem");
		// The private drop handler is called directly with the dragged items, the target item and
		// false, as a drop on the second note would.
		gui.call("performTreeItemDragAndDrop", new TreeItem[] { firstItem }, secondItem, false);
		// The target gets the dropped text after its own, with a CRLF after each part, and the
		// dropped note keeps its text.
		assertEquals("beta\r\nalpha\r\n", second.getNote().getText());
		assertEquals("alpha", first.getNote().getText());
	}
}
