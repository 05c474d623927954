package com.bribemex.edelweiss.gui;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** A test of the main window, started behind the licence check before each test and closed after it, with a folder for its files. */
abstract class GuiTestBase {

	@TempDir
	Path dir;
	Gui gui;

	@BeforeEach
	void startWindow() throws Exception {
		// Each test gets a fresh window.
		gui = Gui.start();
	}

	@AfterEach
	void closeWindow() {
		// Runs after failed tests too, so no window outlives its test.
		gui.close();
	}
}
