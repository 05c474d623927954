/*
 * Checks the calculator's constant and function lists, the About box, the digitization menu
 * without its model file, and the special-character list of the trace dialog. Each test queues
 * dialog handlers with gui.answer in the order the dialogs open, then picks the menu item. The
 * first handler drives the outer dialog, and the dialogs it opens are answered by the handlers
 * queued after it. The values read inside the handlers are kept in lists and checked once the menu
 * call returns.
 */
package com.bribemex.edelweiss.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * The calculator's button lists, Help › About, the digitization's gate (no DigitAIzer installed) and the
 * special-character button list of the plot dialogs (here the trace dialog's legend name).
 */
class ToolsTest extends GuiTestBase {

	@Test
	void calculatorTakesTheChosenConstantAndFunction() {
		List<String> shown = new ArrayList<>();
		gui.answer(calc -> {
			// Field 2 is the input value and field 0 the result value.
			List<Text> texts = Gui.findAll(calc, Text.class); // result value, result unit, input value, ...
			// Opens the constant list, answered by the Pi handler queued below, which puts π into
			// the input field.
			Gui.press(calc, "Physical constant");
			shown.add(texts.get(2).getText());
			// Carrying out the operator copies the input into the result, about π.
			Gui.press(calc, "Carry out the current operator");
			shown.add(texts.get(0).getText());
			// Cosine is applied to the result: cos(π) = -1.
			Gui.press(calc, "Trigonometry functions");
			shown.add(texts.get(0).getText());
			calc.close();
		});
		gui.answer(dialog -> Gui.press(dialog, "Pi [π]"));
		gui.answer(dialog -> Gui.press(dialog, "Cosine"));
		gui.menu("Tools", "Calculator");

		// The constant is shown with 10 significant digits.
		assertEquals("3.141592654", shown.get(0));
		assertEquals(Math.PI, Double.parseDouble(shown.get(1)), 1e-6);
		assertEquals(-1, Double.parseDouble(shown.get(2)), 1e-9);
	}

	@Test
	void aboutShowsNameVersionAndLicence() {
		List<String> shown = new ArrayList<>();
		gui.answer(about -> {
			shown.add(about.getText());
			for (Label l : Gui.findAll(about, Label.class)) shown.add(l.getText());
			Gui.press(about, "OK");
		});
		gui.menu("Help", "About");

		assertEquals("About Edelweiss", shown.get(0));
		// The label joins name, version and licence information with newlines; the whole list is
		// printed if the check fails.
		assertTrue(shown.contains("Edelweiss\nVersion " + MainWindow.versionName + "\n\n" + MainWindow.lm.getInfo()), shown.toString());
	}

	@Test
	void digitizationWithoutDigitAIzerOnlyWarns() throws Exception {
		// The log length, tree outline and workflow action count are taken first, so the checks
		// below show the menu only logged a warning and changed nothing.
		long log = Gui.logLength();
		String tree = gui.outline();
		int actions = gui.project().getWorkflow().getNumActions();
		gui.answerMessageBox("OK");
		// The model file is moved into the temporary folder for the menu call and moved back after
		// it.
		Path model = Path.of("plotType.nn"), aside = dir.resolve("plotType.nn"); // the build writes it: take it away
		Files.move(model, aside);
		gui.menu("Tools", "AI assisted plot image digitization");
		Files.move(aside, model);

		assertTrue(Gui.logSince(log).contains("[Warning] DigitAIzer is not installed!"));
		assertEquals(tree, gui.outline());
		assertEquals(actions, gui.project().getWorkflow().getNumActions());
	}

	@Test
	void legendNameTakesTheChosenCharacter() {
		List<String> names = new ArrayList<>();
		// Left empty because the trace dialog, answered next, opens straight from the plot dialog.
		gui.answer(plotDialog -> { }); // New plot: the plot dialog opens the trace dialog at once
		gui.answer(dialog -> {
			Combo name = Gui.findAll(dialog, Combo.class).get(0);
			name.setText("Area / cm");
			// "Area / " is 7 characters, so the caret sits before "cm" and the character is
			// inserted there.
			name.setData(new Point(7, 7)); // the caret, as the combo's listeners keep it
			// The symbol button is found by its icon; sending Selection opens the character list,
			// which the μ handler answers.
			Button symbols = Gui.find(dialog, Button.class, b -> b.getImage() == Icons.get(Icons.ID.ALPHA));
			symbols.notifyListeners(SWT.Selection, new Event());
			names.add(name.getText());
			Gui.press(dialog, "Cancel");
		});
		gui.answer(dialog -> Gui.press(dialog, "μ"));
		gui.menu("Plot", "New plot");

		assertEquals(List.of("Area / μcm"), names);
	}
}
