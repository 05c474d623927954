package com.bribemex.edelweiss.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

/** Test support beside {@link Gui}: answers to dialogs by title, to GTK file choosers and to GTK message boxes. */
class Answers {

	/**
	 * Answers the next SWT dialog with the given title once the dialog's own event loop runs. Beside Gui.answer: its
	 * watchers can hand a dialog to the answer meant for the next one (a watcher left from earlier answers doesn't know
	 * the dialogs handled by another) and can answer a shell while Shell.open still shows it, before it is laid out.
	 */
	static void dialog(Gui gui, String title, Consumer<Shell> answer) {
		Shell window = gui.shell();
		gui.display.timerExec(100, new Runnable() {
			int tries = 300;

			public void run() {
				if (window.isDisposed()) return; // the test has ended
				for (Shell s : gui.display.getShells()) {
					if (!s.isDisposed() && s.isVisible() && s.getText().equals(title)) {
						gui.display.asyncExec(() -> answer.accept(s));
						return;
					}
				}
				if (--tries > 0) gui.display.timerExec(100, this);
			}
		});
	}

	/**
	 * Answers the next native (GTK) file chooser with the path: home folder (Alt+Home; a chooser opened without a
	 * folder starts in Recent, where the location entry takes no typing), location entry (Ctrl+L), path, Enter.
	 */
	static void file(Gui gui, String path) {
		gui.display.timerExec(1500, () -> key(gui, SWT.HOME, SWT.ALT));
		gui.display.timerExec(2000, () -> {
			key(gui, 'l', SWT.CTRL);
			key(gui, 'a', SWT.CTRL);
			for (char c : path.toCharArray()) key(gui, c, 0);
			gui.display.timerExec(500, () -> gui.postKey(SWT.CR));
		});
	}

	/**
	 * Clicks a button of the next native (GTK) message box, counted from the right: 0 is Yes (or OK), 1 is No in a
	 * Yes/No/Cancel box. Posted keys can't move between its buttons under Xvfb (Enter takes the first, No or Cancel).
	 */
	static void messageBox(Gui gui, int fromRight) {
		Shell window = gui.shell();
		gui.display.timerExec(300, new Runnable() {
			int tries = 50;

			public void run() {
				if (window.isDisposed()) return; // the test has ended
				long dialog = 0, list = GTK.gtk_window_list_toplevels();
				for (int i = 0; i < OS.g_list_length(list); i++) {
					long w = OS.g_list_nth_data(list, i);
					if (GTK.gtk_widget_get_visible(w) && type(w).equals("GtkMessageDialog")) dialog = w;
				}
				OS.g_list_free(list);
				if (dialog == 0) {
					if (--tries > 0) gui.display.timerExec(200, this);
					return;
				}
				List<Long> buttons = new ArrayList<>();
				addButtons(dialog, buttons);
				OS.g_signal_emit_by_name(buttons.get(buttons.size() - 1 - fromRight), Converter.wcsToMbcs("clicked", true));
			}
		});
	}

	private static String type(long widget) {
		return Converter.cCharPtrToJavaString(OS.G_OBJECT_TYPE_NAME(widget), false);
	}

	private static void addButtons(long widget, List<Long> buttons) {
		if (type(widget).equals("GtkButton")) {
			buttons.add(widget);
			return;
		}
		if (type(widget).equals("GtkLabel") || type(widget).equals("GtkImage")) return;
		long children = GTK3.gtk_container_get_children(widget);
		for (int i = 0; i < OS.g_list_length(children); i++) addButtons(OS.g_list_nth_data(children, i), buttons);
		OS.g_list_free(children);
	}

	private static void key(Gui gui, int c, int modifier) {
		if (modifier != 0) post(gui, SWT.KeyDown, modifier, (char) 0);
		boolean code = c > Character.MAX_VALUE;
		post(gui, SWT.KeyDown, code ? c : 0, code ? 0 : (char) c);
		post(gui, SWT.KeyUp, code ? c : 0, code ? 0 : (char) c);
		if (modifier != 0) post(gui, SWT.KeyUp, modifier, (char) 0);
	}

	private static void post(Gui gui, int type, int keyCode, char c) {
		Event e = new Event();
		e.type = type;
		e.keyCode = keyCode;
		e.character = c;
		gui.display.post(e);
	}
}
