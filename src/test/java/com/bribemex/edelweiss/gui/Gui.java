package com.bribemex.edelweiss.gui;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.license.DummyLicenseManager;

/**
 * Test support: the Edelweiss main window as {@link MainWindow#createContents()} builds it, begun behind
 * the licence check (the test puts the project's own DummyLicenseManager into MainWindow.lm and starts
 * with the steps after the check), and ways to drive its menus and the dialogs they open.
 */
public class Gui {

	public final MainWindow window = new MainWindow();
	public final Display display = Display.getDefault();
	private final List<Consumer<Shell>> answers = new ArrayList<>();

	/** Starts the main window behind the licence check, with default settings. */
	public static Gui start() {
		Gui gui = new Gui();
		Settings.readFromFile();
		Settings.showWelcome = false;
		Settings.checkForUpdates = false;
		Settings.autosaveMinutes = 0;
		Settings.openLastProject = false;
		MainWindow.lm = new DummyLicenseManager();
		gui.set("display", gui.display);
		gui.call("initializeMainWindow");
		// behind the licence check: the rest of createContents
		for (String step : new String[] { "initializePlotBrowser", "createDragAndDrop", "createContextMenus",
				"createMainMenu", "openFileOrCreateNewProject", "addDataTreeListeners", "addTableListeners",
				"addPlotBrowserListeners", "addTextEditorListeners" })
			gui.call(step);
		gui.shell().open();
		gui.shell().layout();
		gui.runEvents(200);
		return gui;
	}

	public Shell shell() { return MainWindow.getShell(); }
	public Project project() { return get("project"); }
	public Browser browser() { return window.getPlotBrowser(); }

	/** Closes the main window without asking. */
	public void close() {
		for (Shell s : display.getShells()) s.dispose();
		runEvents(100);
	}

	/** Reads a private field of the window. */
	@SuppressWarnings("unchecked")
	public <T> T get(String field) {
		try {
			Field f = MainWindow.class.getDeclaredField(field);
			f.setAccessible(true);
			return (T) f.get(window);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public void set(String field, Object value) {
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
		for (Method m : MainWindow.class.getDeclaredMethods()) {
			if (!m.getName().equals(method) || m.getParameterCount() != args.length) continue;
			try {
				m.setAccessible(true);
				return (T) m.invoke(window, args);
			} catch (java.lang.reflect.InvocationTargetException e) {
				throw new IllegalStateException(e.getCause());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException("No method " + method);
	}

	/** Processes events for the given time. */
	public void runEvents(int millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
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
			if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
			runEvents(50);
		}
	}

	/**
	 * Queues an answer for the next SWT dialog shell that opens: the handler gets the dialog's shell, fills it in
	 * and closes it (e.g. with {@link #press(Shell, String)}). Answers are used in order.
	 */
	public void answer(Consumer<Shell> handler) {
		answers.add(handler);
		if (answers.size() == 1) watchForDialog(new ArrayList<>(Arrays.asList(display.getShells())));
	}

	private void watchForDialog(List<Shell> known) {
		display.timerExec(100, () -> {
			if (answers.isEmpty()) return;
			for (Shell s : display.getShells()) {
				if (!known.contains(s) && !s.isDisposed() && s.isVisible()) {
					Consumer<Shell> handler = answers.remove(0);
					// on GTK a dialog is visible before its open() has finished: let it finish first
					display.timerExec(300, () -> { if (!s.isDisposed()) handler.accept(s); });
					known.add(s);
					break;
				}
			}
			known.removeIf(Shell::isDisposed);
			watchForDialog(known);
		});
	}

	/** Answers the next native message box (which SWT can't see) with a key: SWT.CR for OK in an OK box, SWT.ESC to cancel or say no. */
	public void answerMessageBox(int key, int afterMillis) {
		display.timerExec(afterMillis, () -> postKey(key));
	}

	public void postKey(int key) {
		for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
			Event e = new Event();
			e.type = type;
			e.keyCode = key;
			e.character = key == SWT.CR ? '\r' : key == SWT.ESC ? (char) 27 : (char) 0;
			display.post(e);
		}
	}

	/** Selects a main-menu item by the path of its texts, e.g. "Help", "About" (mnemonics and accelerators are ignored). */
	public void menu(String... path) {
		Menu menu = shell().getMenuBar();
		MenuItem item = null;
		for (String text : path) {
			item = null;
			for (MenuItem i : menu.getItems()) {
				if (plain(i.getText()).equals(text)) { item = i; break; }
			}
			if (item == null) throw new IllegalArgumentException("No menu item " + text);
			if (item.getMenu() != null) menu = item.getMenu();
		}
		select(item);
	}

	/** Selects a tool bar item by its tool tip text. */
	public void tool(String toolTip) {
		for (Control c : shell().getChildren()) {
			if (c instanceof ToolBar) {
				for (ToolItem i : ((ToolBar) c).getItems())
					if (i.getToolTipText() != null && plain(i.getToolTipText()).startsWith(toolTip)) { select(i); return; }
			}
		}
		throw new IllegalArgumentException("No tool item " + toolTip);
	}

	/** Sends a selection event to a menu or tool item, as a click does. */
	public void select(Item item) {
		if (item instanceof MenuItem && (item.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0)
			((MenuItem) item).setSelection(!((MenuItem) item).getSelection());
		item.notifyListeners(SWT.Selection, new Event());
	}

	static String plain(String text) {
		int tab = text.indexOf('\t');
		return (tab < 0 ? text : text.substring(0, tab)).replace("&", "").trim();
	}

	/** Presses the button with the given text in a dialog. */
	public static void press(Shell dialog, String text) {
		Button b = find(dialog, Button.class, btn -> plain(btn.getText()).equals(text));
		if (b == null) throw new IllegalArgumentException("No button " + text);
		if ((b.getStyle() & (SWT.CHECK | SWT.RADIO | SWT.TOGGLE)) != 0) b.setSelection(!b.getSelection());
		b.notifyListeners(SWT.Selection, new Event());
	}

	/** Finds the first control of the class under the composite that passes the test. */
	public static <T extends Control> T find(Composite parent, Class<T> type, java.util.function.Predicate<T> test) {
		List<T> all = findAll(parent, type);
		for (T t : all) if (test.test(t)) return t;
		return null;
	}

	public static <T extends Control> List<T> findAll(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c)) found.add(type.cast(c));
			if (c instanceof Composite) found.addAll(findAll((Composite) c, type));
		}
		return found;
	}

	/** Runs a script in the plot browser once its page has loaded, and returns its result. */
	public Object evaluate(String script) {
		waitFor(() -> {
			try {
				return "complete".equals(browser().evaluate("return document.readyState;"));
			} catch (Exception e) {
				return false;
			}
		}, 20000);
		return browser().evaluate(script);
	}
}
