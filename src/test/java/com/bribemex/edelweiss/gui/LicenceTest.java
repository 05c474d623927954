package com.bribemex.edelweiss.gui;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The start checks the licence, and without one it ends at the refusal. */
class LicenceTest {

	@Test
	void startEndsAtLicenceRefusal() throws Exception {
		// Only the lines this run writes are read later.
		long log = Gui.logLength();
		// Queued before main(), which blocks until the refusal. This Gui is never started, so its
		// native wait still runs.
		new Gui().answerMessageBox("OK"); // the refusal

		// Returns once the refusal is answered.
		MainWindow.main(new String[0]);

		assertTrue(MainWindow.getShell().isDisposed());
		String text = Gui.logSince(log);
		assertTrue(text.contains("Could not verify license"), text);
		assertFalse(text.contains("Initiated license successfully"));
	}
}
