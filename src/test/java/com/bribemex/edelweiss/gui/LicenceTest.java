package com.bribemex.edelweiss.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.io.RandomAccessFile;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

/** Job A1: the start checks the licence, and without one it ends at the refusal. */
class LicenceTest {

	@Test
	void startEndsAtLicenceRefusal() throws Exception {
		Gui keys = new Gui();
		Display display = keys.display;
		// the refusal is a native message box: answer it with Enter
		Runnable[] enter = new Runnable[1];
		enter[0] = () -> {
			keys.postKey(SWT.CR);
			display.timerExec(1000, enter[0]);
		};
		display.timerExec(2000, enter[0]);
		String log = Settings.appDataPath + "message.log";
		long start = new java.io.File(log).length();

		MainWindow.main(new String[0]);
		display.timerExec(-1, enter[0]);

		assertTrue(MainWindow.getShell().isDisposed());
		try (RandomAccessFile f = new RandomAccessFile(log, "r")) {
			f.seek(start);
			byte[] tail = new byte[(int) (f.length() - start)];
			f.readFully(tail);
			String text = new String(tail);
			assertTrue(text.contains("Could not verify license"), text);
			assertFalse(text.contains("Initiated license successfully"));
		}
	}
}
