package com.bribemex.edelweiss.gui;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.LongConsumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.workflow.Action;

/**
 * Support for the tests of the table and data jobs: a main window per test, tables loaded from files as a
 * drop loads them, and short answers for the program's dialogs.
 */
abstract class JobTestBase {

	@TempDir
	Path dir;
	Gui gui;
	private Exception seen;
	private boolean loading;

	@BeforeEach
	void startWindow() {
		gui = Gui.start();
		seen = Message.getLatestException();
		closeErrorBoxes(gui.shell());
	}

	@AfterEach
	void closeWindow() {
		gui.close();
	}

	/** An error shown in a native message box would block the test: Esc closes it, and the test fails on its result. */
	private void closeErrorBoxes(Shell main) {
		gui.display.timerExec(1000, () -> {
			if (main.isDisposed()) return;
			if (Message.getLatestException() != seen && !loading) gui.postKey(SWT.ESC);
			seen = Message.getLatestException();
			closeErrorBoxes(main);
		});
	}

	Tree tree() { return gui.get("tree"); }

	TreeItem root() { return tree().getItem(0); }

	Path write(String name, String text) throws IOException {
		return Files.writeString(dir.resolve(name), text);
	}

	/** Loads files into the project's first folder as dropping them does (D6); returns the table shown. */
	DataFrame load(Path... files) {
		loading = true; // errors the loader only logs (e.g. while detecting the format) are no error boxes
		gui.call("loadFilesOrFolder", root(), Arrays.stream(files).map(Path::toString).toArray(String[]::new));
		seen = Message.getLatestException();
		loading = false;
		return df();
	}

	DataTreeNode current() { return TreeUtils.getNode(gui.get("currentItem")); }

	DataFrame df() { return current().getDataFrame(); }

	/** Shows a table as clicking it in the tree does. */
	void show(DataTreeNode node) { gui.call("showItem", item(node)); }

	TreeItem item(DataTreeNode node) { return ((TreeUtils) gui.get("tu")).getItem(node); }

	/** Selects tables in the data tree. */
	void selectTables(DataTreeNode... nodes) {
		tree().setSelection(Arrays.stream(nodes).map(this::item).toArray(TreeItem[]::new));
	}

	/** Selects data series (the rows of the table view). */
	void selectSeries(int... indices) { ((Table) gui.get("table")).setSelection(indices); }

	/** Performs an action as the program does once its dialog is answered. */
	void perform(Action action) {
		gui.call("performNewAction", action, TreeUtils.getLocation(gui.get("currentItem")));
	}

	/** The tables the latest action made. */
	ArrayList<DataTreeNode> outputs() { return gui.project().getWorkflow().getLatestAction().getOutput(); }

	DataFrame output() { return outputs().get(outputs().size() - 1).getDataFrame(); }

	/** Answers the next dialog once its opening is over (some dialogs dispatch events while they open). */
	void answerLater(java.util.function.Consumer<Shell> handler) {
		gui.answer(shell -> gui.display.timerExec(300, () -> handler.accept(shell)));
	}

	/** Answers the next dialogs that ask for one text each (StringDialog), in order. */
	void answerText(String... values) {
		for (String value : values)
			answerLater(shell -> {
				Gui.findAll(shell, Text.class).get(0).setText(value);
				Gui.press(shell, "OK");
			});
	}

	/**
	 * Answers the next native message box with its affirmative button, Yes or OK (a posted Enter picks No or
	 * Cancel there): GTK puts that button last.
	 */
	void answerYes() { whenOpen("GtkMessageDialog", box -> GTK.gtk_widget_activate(lastButton(box)), 50); }

	/** Answers the next native file chooser with Enter: save (or open) the file it proposes. */
	void answerFileChooser() { whenOpen("GtkFileChooserDialog", box -> gui.postKey(SWT.CR), 50); }

	/** Waits up to ten seconds for a native GTK dialog (which SWT can't see), then answers it. */
	private void whenOpen(String type, LongConsumer answer, int tries) {
		gui.display.timerExec(200, () -> {
			long list = GTK.gtk_window_list_toplevels(), dialog = 0;
			for (int i = 0; i < OS.g_list_length(list); i++) {
				long window = OS.g_list_nth_data(list, i);
				if (type.equals(Converter.cCharPtrToJavaString(GTK.gtk_widget_get_name(window), false))
						&& GTK.gtk_widget_get_visible(window))
					dialog = window;
			}
			OS.g_list_free(list);
			long found = dialog;
			if (found != 0) gui.display.timerExec(300, () -> answer.accept(found));
			else if (tries > 0) whenOpen(type, answer, tries - 1);
		});
	}

	private static long lastButton(long widget) {
		if (GTK.GTK_IS_BUTTON(widget)) return widget;
		long last = 0;
		if (GTK.GTK_IS_CONTAINER(widget)) {
			long children = GTK3.gtk_container_get_children(widget);
			for (int i = 0; i < OS.g_list_length(children); i++) {
				long button = lastButton(OS.g_list_nth_data(children, i));
				if (button != 0) last = button;
			}
			OS.g_list_free(children);
		}
		return last;
	}

	static void choose(Shell shell, int comboIdx, String item) {
		Combo combo = Gui.findAll(shell, Combo.class).get(comboIdx);
		combo.select(combo.indexOf(item));
	}

	static double[] values(ColumnMetaData column) { return column.getNumColumn().asDoubleArray(); }

	static String[] strings(ColumnMetaData column) { return column.getColumn().asStringColumn().asObjectArray(); }
}
