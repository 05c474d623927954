package com.bribemex.edelweiss.gui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import com.bribemex.edelweiss.core.DataTreeNode;

/** Test support for the jobs of the data tree, the project files and the list dialogs (see Gui). */
public class Jobs {

	/**
	 * As {@link Gui#answer}, but the handler runs once the dialog's own event loop runs: the harness may see the
	 * dialog's shell during Shell.open, and a dialog closed then fails in its open() (e.g. StringDialog's layout()).
	 */
	public static void answer(Gui gui, Consumer<Shell> handler) {
		gui.answer(shell -> gui.display.asyncExec(() -> handler.accept(shell)));
	}

	/**
	 * Answers the next native file chooser (which SWT can't see) by typing the path into its location field.
	 * In a save chooser give the path without the extension: SWT adds the filter's extension.
	 */
	public static void chooseFile(Display display, String path) {
		display.timerExec(1000, () -> {
			key(display, SWT.KeyDown, SWT.CTRL, (char) 0);
			key(display, SWT.KeyDown, 0, 'l');
			key(display, SWT.KeyUp, 0, 'l');
			key(display, SWT.KeyUp, SWT.CTRL, (char) 0);
			display.timerExec(300, () -> {
				for (char c : path.toCharArray()) {
					key(display, SWT.KeyDown, 0, c);
					key(display, SWT.KeyUp, 0, c);
				}
				display.timerExec(500, () -> {
					key(display, SWT.KeyDown, SWT.CR, '\r');
					key(display, SWT.KeyUp, SWT.CR, '\r');
				});
			});
		});
	}

	private static void key(Display display, int type, int keyCode, char character) {
		Event e = new Event();
		e.type = type;
		e.keyCode = keyCode;
		e.character = character;
		display.post(e);
	}

	/** Writes a CSV file and loads it into the given folder as a dropped file is loaded; returns the table's item. */
	public static TreeItem loadTable(Gui gui, TreeItem folder, Path file, String csv) throws IOException {
		Files.writeString(file, csv);
		gui.call("loadFilesOrFolder", folder, new String[] { file.toString() });
		gui.runEvents(300);
		return gui.get("currentItem");
	}

	public static DataTreeNode node(TreeItem item) {
		return (DataTreeNode) item.getData();
	}

	/** The texts of the tree's items, depth first, children indented by two spaces. */
	public static String outline(Tree tree) {
		return outline(tree.getItems(), "");
	}

	private static String outline(TreeItem[] items, String indent) {
		StringBuilder sb = new StringBuilder();
		for (TreeItem item : items)
			sb.append(indent).append(item.getText()).append('\n').append(outline(item.getItems(), indent + "  "));
		return sb.toString();
	}

	/** Selects the item in the tree as a click does, making it the selection the menus act on. */
	public static void select(Tree tree, TreeItem... items) {
		tree.setSelection(items);
		tree.notifyListeners(SWT.Selection, new Event());
	}

	/** Presses the button with the given tool tip in a dialog. */
	public static void pressTip(Shell dialog, String toolTip) {
		Button b = Gui.find(dialog, Button.class, btn -> toolTip.equals(btn.getToolTipText()));
		if (b == null) throw new IllegalArgumentException("No button " + toolTip);
		b.notifyListeners(SWT.Selection, new Event());
	}

	/** The program's log (message.log) from the given length on. */
	public static String logSince(long start) throws IOException {
		try (RandomAccessFile f = new RandomAccessFile(Settings.appDataPath + "message.log", "r")) {
			f.seek(start);
			byte[] tail = new byte[(int) (f.length() - start)];
			f.readFully(tail);
			return new String(tail);
		}
	}

	/**
	 * The log's length now. Reopens the log first if a test before has closed it (MainWindow.main closes the
	 * log streams on its way out, and Message.setLogFiles won't reopen a log of the same name).
	 */
	public static long logLength() throws IOException {
		String log = Settings.appDataPath + "message.log";
		if (System.out.checkError()) System.setOut(new PrintStream(new FileOutputStream(log, true)));
		return new File(log).length();
	}
}
