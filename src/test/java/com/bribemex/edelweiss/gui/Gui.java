package com.bribemex.edelweiss.gui;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.GDK;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.license.DummyLicenseManager;

/**
 * Test support: the Edelweiss main window as {@link MainWindow#createContents()} builds it, begun behind
 * the licence check (the test puts the project's own DummyLicenseManager into MainWindow.lm and starts
 * with the steps after the check), and ways to drive its menus, the dialogs they open and the native GTK
 * dialogs (message boxes, file choosers) that SWT can't see.
 */
public class Gui {

	/**
	 * This is only constructed; start() runs the steps of createContents on it.
	 */
	public final MainWindow window = new MainWindow();
	/**
	 * All timers and native waits run on the thread of this display.
	 */
	public final Display display = Display.getDefault();
	private Shell main; // the window started; answers still waiting end with it
	private record Answer(String title, Consumer<Shell> handler) { }
	private final List<Answer> answers = new ArrayList<>();
	private final Set<Shell> known = new HashSet<>(); // shells that no answer may take
	/**
	 * True while a polling chain is pending, so answer() never starts a second one.
	 */
	private boolean watching;
	private int nativeRound; // native answers of an earlier round end

	/** Starts the main window behind the licence check, with default settings. */
	public static Gui start() {
		Gui gui = new Gui();
		// Settings are read first, so the values set below override the file.
		Settings.readFromFile();
		// MainWindow.main closes the log streams on its way out, and Message.setLogFiles won't reopen a log of the same name
		try {
			// checkError() is true once writes to the closed stream have failed. Appending keeps
			// the output of earlier tests.
			if (System.out.checkError()) System.setOut(new PrintStream(new FileOutputStream(Message.getMessageLogFile(), true)));
			if (System.err.checkError()) System.setErr(new PrintStream(new FileOutputStream(Message.getErrorLogFile(), true)));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		Settings.showWelcome = false;
		Settings.checkForUpdates = false;
		Settings.autosaveMinutes = 0;
		Settings.openLastProject = false;
		// The licence manager must be in place before any of the steps run.
		MainWindow.lm = new DummyLicenseManager();
		gui.set("display", gui.display);
		// Runs first, as createContents does; the steps below follow in its order.
		gui.call("initializeMainWindow");
		// behind the licence check: the rest of createContents
		for (String step : new String[] { "initializePlotBrowser", "createDragAndDrop", "createContextMenus",
				"createMainMenu", "openFileOrCreateNewProject", "addDataTreeListeners", "addTableListeners",
				"addPlotBrowserListeners", "addTextEditorListeners" })
			gui.call(step);
		gui.main = gui.shell();
		gui.main.open();
		gui.main.layout();
		// Lets the opened window lay out and handle pending events before a test drives it.
		gui.runEvents(200);
		return gui;
	}

	public Shell shell() { return MainWindow.getShell(); }
	public Project project() { return get("project"); }
	public Browser browser() { return window.getPlotBrowser(); }
	public Tree tree() { return get("tree"); }
	/** The node of the item the window shows. */
	public DataTreeNode current() { return TreeUtils.getNode(get("currentItem")); }

	/** Closes the main window without asking. */
	public void close() {
		// Disposes dialogs left open by a failed test too, without the exit's save prompt.
		for (Shell s : display.getShells()) s.dispose();
		runEvents(100);
	}

	/**
	 * False until start() sets main, so native waits for a Gui that was never started still run.
	 */
	private boolean ended() { return main != null && main.isDisposed(); }

	/** Reads a private field of the window. */
	@SuppressWarnings("unchecked")
	public <T> T get(String field) {
		try {
			// Only fields declared in MainWindow itself are found.
			Field f = MainWindow.class.getDeclaredField(field);
			f.setAccessible(true);
			return (T) f.get(window);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private void set(String field, Object value) {
		try {
			Field f = MainWindow.class.getDeclaredField(field);
			f.setAccessible(true);
			f.set(window, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Calls a method of the window by name (the first one of that name with matching argument count). */
	@SuppressWarnings("unchecked")
	public <T> T call(String method, Object... args) {
		// getDeclaredMethods has no set order, so among overloads with the same argument count it
		// is undefined which one is called.
		for (Method m : MainWindow.class.getDeclaredMethods()) {
			if (!m.getName().equals(method) || m.getParameterCount() != args.length) continue;
			try {
				m.setAccessible(true);
				return (T) m.invoke(window, args);
			} catch (java.lang.reflect.InvocationTargetException e) {
				// Unwrapped, so a test shows the window's own exception.
				throw new IllegalStateException(e.getCause());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException("No method " + method);
	}

	/** Loads the files into the project's first folder as dropping them does; returns the item then shown. */
	public TreeItem load(Path... files) {
		// The project's first folder is tree item 0.
		call("loadFilesOrFolder", tree().getItem(0), Arrays.stream(files).map(Path::toString).toArray(String[]::new));
		return get("currentItem");
	}

	/** Writes the text to the file and loads it as {@link #load(Path...)} does. */
	public TreeItem load(Path file, String text) throws IOException {
		return load(Files.writeString(file, text));
	}

	/** The value the table view shows for a column of the table shown (a row per column: name, unit, value). */
	public String shown(String column) {
		for (TableItem row : ((Table) get("table")).getItems())
			if (row.getText(0).equals(column)) return row.getText(2);
		throw new AssertionError("No column " + column + " shown");
	}

	/** The texts of the data tree's items, depth first, children indented by two spaces. */
	public String outline() {
		return outline(tree().getItems(), "");
	}

	private static String outline(TreeItem[] items, String indent) {
		StringBuilder sb = new StringBuilder();
		for (TreeItem item : items)
			sb.append(indent).append(item.getText()).append('\n').append(outline(item.getItems(), indent + "  "));
		return sb.toString();
	}

	/** Processes events for the given time. */
	public void runEvents(int millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// readAndDispatch is false when nothing is queued. The 20 ms timer wakes sleep(), so
			// the end time is checked at least every 20 ms.
			if (!display.readAndDispatch()) {
				display.timerExec(20, () -> { });
				display.sleep();
			}
		}
	}

	/** Processes events until the condition holds; fails after the time given. */
	public void waitFor(BooleanSupplier condition, int millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			// The condition is checked in 50 ms steps, so the timeout can be exceeded by up to
			// about 50 ms.
			if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
			runEvents(50);
		}
	}

	/** As {@link #answer(String, Consumer)}, whatever the dialog's title. */
	public void answer(Consumer<Shell> handler) {
		answer(null, handler);
	}

	/**
	 * Queues an answer for the next SWT dialog shell that opens, which must have the title (if one is given): the
	 * handler gets the dialog's shell, fills it in and closes it (e.g. with {@link #press(Shell, String)}). Queue the
	 * answers before the click that opens the dialogs; they are used in order. A handler may queue answers for the
	 * dialogs its clicks open.
	 */
	public void answer(String title, Consumer<Shell> handler) {
		// Shells open now are marked known, so only a shell that opens later can take this answer.
		known.addAll(Arrays.asList(display.getShells()));
		answers.add(new Answer(title, handler));
		if (!watching) watchForDialog();
	}

	private void watchForDialog() {
		// The chain stops when no answers are left or the main window has ended. A later answer()
		// then starts a new one.
		watching = !answers.isEmpty() && !ended();
		if (!watching) return;
		display.timerExec(100, () -> {
			known.removeIf(Shell::isDisposed);
			// A shell that exists but isn't visible yet is left for a later poll.
			List<Shell> opened = Arrays.stream(display.getShells()).filter(s -> !known.contains(s) && s.isVisible()).toList();
			// the first dialog opened: not one opened by another of them (e.g. while it opens)
			opened.stream().filter(s -> !opened.contains(s.getParent())).findFirst().ifPresent(s -> {
				known.add(s);
				// Answers are taken in the order they were queued.
				Answer next = answers.remove(0);
				// Starting with wasFree false needs two free checks (200 + 100 ms), so the
				// earliest answer comes 300 ms after detection.
				whenReady(s, next, false);
			});
			watchForDialog();
		});
	}

	/**
	 * Runs the answer once the dialog waits for the user: 300 ms after it showed at the earliest (on GTK a dialog shows
	 * before its open() has finished), when no dialog that it opened (e.g. while it opens) is open at this check nor at
	 * the one before, in an earlier turn of the event loop (by then such a dialog's open() has returned).
	 */
	private void whenReady(Shell dialog, Answer answer, boolean wasFree) {
		display.timerExec(wasFree ? 100 : 200, () -> {
			if (dialog.isDisposed()) return;
			boolean free = Arrays.stream(display.getShells()).noneMatch(s -> s.getParent() == dialog && s.isVisible());
			// A busy check passes false on, so the wait restarts at 200 ms.
			if (!(wasFree && free)) whenReady(dialog, answer, free);
			else if (answer.title != null && !answer.title.equals(dialog.getText()))
				throw new AssertionError("Expected the dialog " + answer.title + ", not " + dialog.getText());
			else answer.handler.accept(dialog);
		});
	}

	/** Answers the next dialogs that ask for one text each (StringDialog), in order. */
	public void answerText(String... texts) {
		for (String text : texts) answer(s -> enter(s, text));
	}

	/** Types the text into the dialog's first text field and presses OK. */
	public static void enter(Shell dialog, String text) {
		// The first text field in findAll's depth-first order.
		findAll(dialog, Text.class).get(0).setText(text);
		press(dialog, "OK");
	}

	/**
	 * Answers the next native (GTK) message box by clicking its button with the given text (Yes, No, OK, Cancel).
	 * Posted keys can't do it under Xvfb: Enter and Space take No or Cancel in a question, and no key moves to Yes.
	 */
	public void answerMessageBox(String button) {
		whenNativeOpen("GtkMessageDialog", null, dialog -> {
			List<Long> buttons = new ArrayList<>();
			addButtons(dialog, buttons);
			List<String> labels = new ArrayList<>();
			// GTK marks mnemonics with '_' and SWT with '&'. Both are dropped, so "_Yes" matches
			// "Yes".
			for (long b : buttons) labels.add(property(b, "label").replaceAll("[_&]", ""));
			if (!labels.contains(button)) throw new AssertionError("No button " + button + " in " + labels);
			GTK.gtk_widget_activate(buttons.get(labels.indexOf(button)));
		});
	}

	/** A string property of a GTK object ("" if unset). */
	private static String property(long object, String name) {
		// The trailing 0 ends g_object_get's name/value list.
		long[] value = new long[1];
		OS.g_object_get(object, Converter.wcsToMbcs(name, true), value, 0);
		return value[0] == 0 ? "" : Converter.cCharPtrToJavaString(value[0], true);
	}

	private static void addButtons(long widget, List<Long> buttons) {
		// Buttons are collected depth first, in the dialog's order.
		if (GTK.GTK_IS_BUTTON(widget)) buttons.add(widget);
		else if (GTK.GTK_IS_CONTAINER(widget)) {
			// The list is a new one and is freed below; the child widgets are not.
			long children = GTK3.gtk_container_get_children(widget);
			for (int i = 0; i < OS.g_list_length(children); i++) addButtons(OS.g_list_nth_data(children, i), buttons);
			OS.g_list_free(children);
		}
	}

	/**
	 * Answers the next native (GTK) file chooser with the path: home folder (Alt+Home; a chooser opened without a
	 * folder starts in Recent, where the location entry takes no typing), location entry (Ctrl+L), path, Enter. In a
	 * save chooser give the path without the extension: SWT adds the filter's. With no path, takes the file proposed.
	 */
	public void chooseFile(String path) {
		chooseFile(null, path);
	}

	/** As {@link #chooseFile(String)}, for the next chooser with the title (any if null), e.g. the second of two that open in turn. */
	public void chooseFile(String title, String path) {
		// The 300 ms lets the chooser take the focus first.
		whenNativeOpen("GtkFileChooserDialog", title, dialog -> display.timerExec(300, () -> { // once it has the focus
			if (path == null) {
				// Enter accepts the file the chooser proposes.
				postKey(SWT.CR, 0);
				return;
			}
			postKey(SWT.HOME, SWT.ALT);
			// The home folder gets 500 ms to show before Ctrl+L opens the location entry.
			display.timerExec(500, () -> {
				postKey('l', SWT.CTRL);
				// Ctrl+A selects whatever the entry holds, so the typed path replaces it.
				postKey('a', SWT.CTRL);
				for (char c : path.toCharArray()) postKey(c, 0);
				display.timerExec(500, () -> postKey(SWT.CR, 0));
			});
		}));
	}

	/** Cancels the next native (GTK) file chooser (Escape), e.g. one that must not open, so a test fails instead of waiting. */
	public void cancelFileChooser() {
		whenNativeOpen("GtkFileChooserDialog", null, dialog -> display.timerExec(300, () -> postKey(SWT.ESC, 0)));
	}

	/**
	 * Answers the next native (GTK) file chooser with all the files of the folder, as a user picks several: the folder
	 * given as {@link #chooseFile(String)} gives a path (Enter shows it, the file list focused), then Ctrl+A and Enter.
	 * The chooser first gets the keyboard focus a window manager would give it: the file list takes keys only then.
	 */
	public void chooseAllFiles(String folder) {
		chooseFile(folder + "/");
		// This is the same chooser that chooseFile waits for. Its Enter comes 300 + 500 + 500 ms
		// (plus typing) after detection, and 2500 ms leaves room for that.
		whenNativeOpen("GtkFileChooserDialog", null, dialog -> display.timerExec(2500, () -> { // after chooseFile's Enter
			// The timestamp 0 is GDK_CURRENT_TIME.
			GDK.gdk_window_focus(GTK3.gtk_widget_get_window(dialog), 0);
			display.timerExec(300, () -> {
				postKey('a', SWT.CTRL);
				display.timerExec(300, () -> postKey(SWT.CR, 0));
			});
		}));
	}

	/** Waits up to ten seconds for a native GTK dialog of the type (which SWT can't see), with the title if not null, then answers it. */
	private void whenNativeOpen(String type, String title, LongConsumer answer) {
		display.timerExec(200, new Runnable() {
			// 50 tries every 200 ms give the ten seconds. The round is taken at queue time, so
			// endNativeAnswers() stops this wait.
			int tries = 50, round = nativeRound;

			public void run() {
				if (ended() || round != nativeRound) return;
				long dialog = 0, list = GTK.gtk_window_list_toplevels();
				for (int i = 0; i < OS.g_list_length(list); i++) {
					long w = OS.g_list_nth_data(list, i);
					// If several windows match, the last one in the list is answered.
					if (GTK.gtk_widget_get_visible(w) && type.equals(Converter.cCharPtrToJavaString(OS.G_OBJECT_TYPE_NAME(w), false))
							&& (title == null || title.equals(property(w, "title"))))
						dialog = w;
				}
				OS.g_list_free(list);
				// The answer runs once; the wait is not re-armed after it.
				if (dialog != 0) answer.accept(dialog);
				else if (--tries > 0) display.timerExec(200, this);
			}
		});
	}

	/** Ends the native answers still waiting, e.g. for a chooser that must not open, before the next ones are queued. */
	public void endNativeAnswers() {
		nativeRound++;
	}

	/** Posts a key (a character, or an SWT key code such as SWT.CR) as typed, with a modifier (SWT.CTRL, SWT.ALT) or 0. */
	public void postKey(int key, int modifier) {
		// The modifier goes down first and up last, as if held while typing.
		if (modifier != 0) post(SWT.KeyDown, modifier);
		post(SWT.KeyDown, key);
		post(SWT.KeyUp, key);
		if (modifier != 0) post(SWT.KeyUp, modifier);
	}

	private void post(int type, int key) {
		Event e = new Event();
		e.type = type;
		// Codes above Character.MAX_VALUE (SWT.HOME; SWT.ALT is 1 << 16 and SWT.CTRL 1 << 18) go
		// as key codes only. CR and ESC are characters, but they need the key code as well. Plain
		// characters get key code 0.
		e.keyCode = key > Character.MAX_VALUE || key == SWT.CR || key == SWT.ESC ? key : 0;
		e.character = key > Character.MAX_VALUE ? 0 : (char) key;
		display.post(e);
	}

	/** Selects a main-menu item by the path of its texts, e.g. "Help", "About" (mnemonics and accelerators are ignored). */
	public void menu(String... path) {
		Menu menu = shell().getMenuBar();
		MenuItem item = null;
		for (String text : path) {
			// Reset on every level, so a missing text at any depth is reported.
			item = null;
			for (MenuItem i : menu.getItems()) {
				if (plain(i.getText()).equals(text)) { item = i; break; }
			}
			if (item == null) throw new IllegalArgumentException("No menu item " + text);
			// The last item is selected even if it has a submenu.
			if (item.getMenu() != null) menu = item.getMenu();
		}
		select(item);
	}

	/** Sends a selection event to a menu or tool item, as a click does. */
	public void select(Item item) {
		// notifyListeners alone doesn't change a check or radio state, so it is toggled first, as
		// a click would.
		if (item instanceof MenuItem && (item.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0)
			((MenuItem) item).setSelection(!((MenuItem) item).getSelection());
		item.notifyListeners(SWT.Selection, new Event());
	}

	static String plain(String text) {
		int tab = text.indexOf('\t');
		// The text after a tab is the accelerator. For example, "&Save\tCtrl+S" gives "Save".
		return (tab < 0 ? text : text.substring(0, tab)).replace("&", "").trim();
	}

	/** Presses the button with the given text (or, for a button of an image, tool tip) in a dialog. */
	public static void press(Shell dialog, String text) {
		Button b = find(dialog, Button.class, btn -> plain(btn.getText()).equals(text) || text.equals(btn.getToolTipText()));
		if (b == null) throw new IllegalArgumentException("No button " + text);
		// Toggled first for the same reason as in select().
		if ((b.getStyle() & (SWT.CHECK | SWT.RADIO | SWT.TOGGLE)) != 0) b.setSelection(!b.getSelection());
		b.notifyListeners(SWT.Selection, new Event());
	}

	/** Ticks or unticks the check box with the given text. */
	public static void check(Shell dialog, String text, boolean on) {
		// Presses only when the state differs, since pressing toggles it.
		if (find(dialog, Button.class, b -> plain(b.getText()).equals(text)).getSelection() != on) press(dialog, text);
	}

	/** Selects the item of the first combo that has it, as a click does. */
	public static void choose(Shell dialog, String item) {
		choose(dialog, item, 0);
	}

	/** Selects the item of the n-th combo that has it, as a click does. */
	public static void choose(Shell dialog, String item, int n) {
		// n counts only the combos that contain the item.
		Combo c = findAll(dialog, Combo.class).stream().filter(x -> x.indexOf(item) >= 0).toList().get(n);
		c.select(c.indexOf(item));
		// select() fires no Selection event, so one is sent so that listeners run.
		c.notifyListeners(SWT.Selection, new Event());
	}

	/** Sets the text of the combo that follows the label with the given text. */
	public static void comboText(Shell dialog, String label, String text) {
		// The combo must be the label's next sibling among its parent's children, or the cast
		// fails.
		Label l = find(dialog, Label.class, x -> x.getText().equals(label));
		List<Control> siblings = Arrays.asList(l.getParent().getChildren());
		((Combo) siblings.get(siblings.indexOf(l) + 1)).setText(text);
	}

	/** Finds the first control of the class under the composite that passes the test. */
	public static <T extends Control> T find(Composite parent, Class<T> type, Predicate<T> test) {
		for (T t : findAll(parent, type)) if (test.test(t)) return t;
		return null;
	}

	public static <T extends Control> List<T> findAll(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control c : parent.getChildren()) {
			// A matching composite is listed before its children.
			if (type.isInstance(c)) found.add(type.cast(c));
			if (c instanceof Composite) found.addAll(findAll((Composite) c, type));
		}
		return found;
	}

	/** Runs a script in the plot browser once its page has loaded, and returns its result. */
	public Object evaluate(String script) {
		// Errors before the page exists count as not loaded; the wait gives up after 20 s.
		waitFor(() -> {
			try {
				return "complete".equals(browser().evaluate("return document.readyState;"));
			} catch (Exception e) {
				return false;
			}
		}, 20000);
		return browser().evaluate(script);
	}

	/** The length of the program's log (message.log) now. */
	public static long logLength() {
		// 0 if the log doesn't exist yet.
		return new java.io.File(Settings.appDataPath + "message.log").length();
	}

	/** The program's log from the given length on. */
	public static String logSince(long start) throws IOException {
		try (RandomAccessFile f = new RandomAccessFile(Settings.appDataPath + "message.log", "r")) {
			f.seek(start);
			// Holds everything written since start; more than 2 GB would overflow the int.
			byte[] tail = new byte[(int) (f.length() - start)];
			f.readFully(tail);
			// Decoded with the default charset.
			return new String(tail);
		}
	}
}
