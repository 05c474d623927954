package com.bribemex.edelweiss.gui;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

/** Test support beside {@link Gui}: dialog answers that wait for the dialog to finish opening, and file choosers. */
class Answers {

	/**
	 * Wraps a dialog answer so that it runs once the dialog's own event loop runs: Gui's watcher can find a shell
	 * while Shell.open is still showing it, before the dialog has laid itself out.
	 */
	static Consumer<Shell> later(Gui gui, Consumer<Shell> answer) {
		return shell -> gui.display.asyncExec(() -> answer.accept(shell));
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
