package com.bribemex.edelweiss.gui;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Desktop;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The files the program reads at run time from the folder it starts in: the local plotly script, the welcome page,
 * help.html for context help and Help › Help, quickstart.html and the element properties of the calculator's periodic
 * table.
 */
class RuntimeFilesTest {

	@TempDir
	Path dir;

	@Test
	void freshSettingsFindLocalPlotlyAndPlotOffline() throws Exception {
		// a fresh clone has no settings file: the program's defaults name the script the build fetched
		Path ini = Path.of(Settings.appDataPath + "edelweiss.ini");
		// Any existing settings file is moved into the temporary folder so the program starts on
		// its defaults. The finally block moves it back.
		Path kept = dir.resolve("edelweiss.ini");
		if (Files.exists(ini)) Files.move(ini, kept);
		Gui gui = Gui.start();
		try {
			assertTrue(Settings.localScriptSourceFound());
			// The default script path is resolved against the folder the program starts in.
			assertEquals(new File("plotly-basic-1.58.5.min.js").getAbsolutePath(), Settings.localScriptSource);

			gui.load(dir.resolve("data.csv"), "x,y\r\n1,2\r\n2,4\r\n3,9\r\n");
			((Table) gui.get("table")).select(0, 1);
			// The answer is registered before the menu call that opens the dialog. Each dialog
			// answer in these tests is set up first in the same way.
			gui.answer("Create new plot", s -> Gui.press(s, "Plot"));
			gui.menu("Data", "Plot data", "Plot data");
			// Waits up to 20 s for plotly to draw at least one main-svg element.
			gui.waitFor(() -> ((Number) gui.evaluate("return document.querySelectorAll('.main-svg').length;")).intValue() > 0, 20000);
			// the page's only script file is the local one
			assertEquals("file://" + Settings.localScriptSource, gui.evaluate(
					"return Array.from(document.scripts).filter(s => s.src).map(s => s.src).join(' ');"));
			// The three data rows give three points. Browser.evaluate returns JavaScript numbers
			// as Double, so the expected value is 3.0.
			assertEquals(3.0, gui.evaluate("return document.querySelector('.scatterlayer .trace').querySelectorAll('.point').length;"));
		} finally {
			gui.close();
			if (Files.exists(kept)) Files.move(kept, ini, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@Test
	void welcomePageStepsTipsAndKeepsTheIndex() {
		Gui gui = Gui.start();
		try {
			// The index is zero-based, so index 3 is shown as "Tip 4 of 12". The stored index then
			// names the tip for the next start.
			Settings.welcomeTipIndex = 3;
			gui.menu("Help", "Show tip");
			loaded(gui, "file://" + new File("welcome.html").getAbsolutePath());
			assertEquals("Tip 4 of 12", gui.evaluate("return document.getElementById('tipNumber').textContent;"));
			assertTrue(((String) gui.evaluate("return document.getElementById('tip').textContent;")).contains("Redo workflow"));
			assertEquals(4, Settings.welcomeTipIndex); // the next start shows the next tip
			assertEquals("Tip 5 of 12", gui.evaluate("document.querySelectorAll('button')[1].click();"
					+ " return document.getElementById('tipNumber').textContent;"));
			assertEquals(5, Settings.welcomeTipIndex);
			// back past the first tip to the last
			assertEquals("Tip 12 of 12", gui.evaluate("showTip(0); document.querySelectorAll('button')[0].click();"
					+ " return document.getElementById('tipNumber').textContent;"));
			assertEquals(0, Settings.welcomeTipIndex);
		} finally {
			gui.close();
		}
	}

	@Test
	void contextHelpShowsEachItemsAnchorInHelpPage() {
		Gui gui = Gui.start();
		try {
			Browser browser = gui.browser();
			gui.menu("Help", "What's this?");
			gui.menu("Project", "New project");
			loaded(gui, "file://" + new File("help.html").getAbsolutePath() + "#newproject");
			assertEquals(true, gui.evaluate("return document.getElementById('newproject') !== null;"));
			MenuItem whatsThis = gui.get("mntmContextHelp");
			// Context help switches itself off after one use, so the loop below turns it on again
			// before each item.
			assertFalse(whatsThis.getSelection());

			// every menu and tool bar item has its line in help.html
			List<Item> items = new ArrayList<>();
			addItems(gui.shell().getMenuBar(), items);
			for (Control c : gui.shell().getChildren())
				if (c instanceof ToolBar) items.addAll(Arrays.asList(((ToolBar) c).getItems()));
			// The two What's this? items only toggle the mode, and separators have no action.
			// Neither kind has a help line of its own.
			items.removeIf(i -> i == whatsThis || i == gui.get("tltmContextHelp") || (i.getStyle() & SWT.SEPARATOR) != 0);
			List<String> missing = new ArrayList<>();
			for (Item item : items) {
				// The page is reset to about:blank first, so the wait for help.html# can't pass on
				// the previous item's page.
				browser.setUrl("about:blank");
				loaded(gui, "about:blank");
				whatsThis.setSelection(true);
				gui.select(item);
				// The prefix ends at "#", so any anchor matches. The anchor itself is checked on
				// the next line.
				loaded(gui, "file://" + new File("help.html").getAbsolutePath() + "#");
				// Boolean.TRUE.equals also counts a null or non-Boolean result as missing.
				if (!Boolean.TRUE.equals(gui.evaluate("return document.getElementById(location.hash.substring(1)) !== null;")))
					missing.add(browser.getUrl().replaceAll(".*#", "#"));
			}
			assertEquals(List.of(), missing);
		} finally {
			gui.close();
		}
	}

	/** Waits until the plot browser has loaded the page whose address starts as given. */
	private static void loaded(Gui gui, String url) {
		gui.waitFor(() -> {
			try {
				String state = (String) gui.browser().evaluate("return location.href + ' ' + document.readyState;");
				// The address is matched by prefix, so an anchor after it still counts. The page
				// must also be fully loaded.
				return state.startsWith(url) && state.endsWith(" complete");
			} catch (Exception e) {
				return false;
			}
		}, 10000);
	}

	private static void addItems(Menu menu, List<Item> items) {
		for (MenuItem i : menu.getItems()) {
			// Submenus are searched recursively, and the cascade items themselves are not
			// collected. Disabled items are skipped.
			if (i.getMenu() != null) addItems(i.getMenu(), items);
			else if (i.isEnabled()) items.add(i);
		}
	}

	@Test
	void helpAndQuickStartHandTheirPageToTheSystemBrowser() throws Exception {
		// where a browser can be started the hand-off can't be seen from here; this machine has none
		assumeFalse(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE));
		Gui gui = Gui.start();
		try {
			for (String[] page : new String[][] { { "Help", "help.html", "Edelweiss help" },
					{ "Quick-start guide", "quickstart.html", "Edelweiss quick-start guide" } }) {
				// One OK answer is queued for the error box of each page.
				gui.answerMessageBox("OK");
				gui.menu("Help", page[0]);
				// the page is handed to Desktop.browse, which refuses here; the program shows the error
				Exception e = Message.getLatestException();
				assertInstanceOf(UnsupportedOperationException.class, e);
				assertTrue(Arrays.stream(e.getStackTrace()).anyMatch(f -> f.getMethodName().equals("openExternalBrowser")));
				// the page named relative to the folder the program starts in
				assertTrue(Files.readString(Path.of(page[1])).contains("<title>" + page[2] + "</title>"));
			}
		} finally {
			gui.close();
		}
	}

	@Test
	void periodicTableShowsElementPropertyAndReturnsIt() {
		Gui gui = Gui.start();
		List<String> elements = new ArrayList<>();
		List<String> shown = new ArrayList<>();
		List<String> input = new ArrayList<>();
		try {
			gui.answer("Calculator", calculator -> {
				gui.answer("Periodic table", table -> {
					for (Button b : Gui.findAll(table, Button.class)) elements.add(b.getText());
					Gui.press(table, "Fe");
					Gui.choose(table, "Atomic weight (g/mol)");
					for (Label l : Gui.findAll(table, Label.class)) if (!l.getText().isEmpty()) shown.add(l.getText());
					Gui.press(table, "OK");
				});
				Gui.press(calculator, "Element property");
				for (Text t : Gui.findAll(calculator, Text.class)) input.add(t.getText());
				calculator.close();
			});
			gui.menu("Tools", "Calculator");
			// The 118 element buttons come first, then the four dialog buttons.
			assertEquals(118 + 4, elements.size()); // every element, then Copy value, Details and sources, OK, Cancel
			assertEquals(List.of("H", "He", "Li"), elements.subList(0, 3));
			assertTrue(elements.containsAll(List.of("Fe", "Og", "Lr", "U")));
			assertEquals(List.of("Iron: ", "55.845 g/mol"), shown);
			// the calculator's input value and unit
			int value = input.indexOf("55.845");
			assertEquals("g/mol", input.get(value + 1));
		} finally {
			gui.close();
		}
	}
}
