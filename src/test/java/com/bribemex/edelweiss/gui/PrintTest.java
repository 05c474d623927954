package com.bribemex.edelweiss.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Project › Print: answered in AWT's print dialog with CUPS's PDF printer (cups-pdf, which .ci/run starts),
 * whose PDF is read back with poppler's pdftotext and pdfimages.
 */
class PrintTest extends PlotTestBase {

	@Test
	void printingTheTableShownWritesItsTitleAndValuesAndCancellingPrintsNothing() throws Exception {
		Set<Path> before = pdfs();
		answerPrintDialog("Cancel");
		gui.menu("Project", "Print");
		answerPrintDialog("Print");
		gui.menu("Project", "Print");

		String text = run("pdftotext", "-layout", newPdf(before).toString(), "-").replace('\u2212', '-');  // the hyphen's glyph
		assertTrue(text.contains(gui.current().getTitle()), text);
		assertTrue(text.contains("3.5") && text.contains("0.64"), text);
	}

	@Test
	void printingThePlotShownPrintsItsImageOnce() throws Exception {
		newPlot(0, 1);
		Set<Path> before = pdfs();
		answerPrintDialog("Print");
		gui.menu("Project", "Print");

		String images = run("pdfimages", "-list", newPdf(before).toString());
		assertTrue(images.lines().count() > 2, images);  // a header of two lines, then a line per image
	}

	/**
	 * Answers the next AWT print dialog, which opens in this process while the menu's click waits for it: picks the
	 * printer PDF, then presses the button.
	 */
	private static void answerPrintDialog(String button) {
		Thread t = new Thread(() -> {
			for (int i = 0; i < 300; i++) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
				for (Window w : Window.getWindows()) {
					if (!(w instanceof Dialog) || !w.isShowing()) continue;
					SwingUtilities.invokeLater(() -> {
						for (JComboBox<?> c : findAll(w, JComboBox.class))
							for (int j = 0; j < c.getItemCount(); j++)
								if ("PDF".equals(c.getItemAt(j))) c.setSelectedIndex(j);
						findAll(w, JButton.class).stream().filter(b -> button.equals(b.getText())).forEach(JButton::doClick);
					});
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private static <T> Set<T> findAll(Container parent, Class<T> type) {
		Set<T> found = new HashSet<>();
		for (Component c : parent.getComponents()) {
			if (type.isInstance(c)) found.add(type.cast(c));
			if (c instanceof Container) found.addAll(findAll((Container) c, type));
		}
		return found;
	}

	/** The files in cups-pdf's output folder for this user, as /etc/cups/cups-pdf.conf sets it. */
	private static Set<Path> pdfs() {
		try (Stream<String> lines = Files.lines(Path.of("/etc/cups/cups-pdf.conf"))) {
			String out = lines.filter(l -> l.startsWith("Out ")).findFirst().orElse("Out ${HOME}/PDF");
			Path folder = Path.of(out.substring(4).trim().replace("${HOME}", System.getProperty("user.home")));
			if (!Files.isDirectory(folder)) return Set.of();
			try (Stream<Path> files = Files.list(folder)) {
				return files.collect(Collectors.toSet());
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The one PDF written since, once the printer has no job left. */
	private Path newPdf(Set<Path> before) {
		Set<Path> added = new HashSet<>();
		gui.waitFor(() -> {
			added.addAll(pdfs());
			added.removeAll(before);
			return !added.isEmpty() && run("lpstat", "-o", "PDF").isEmpty();
		}, 60000);
		assertEquals(1, added.size(), added.toString());
		return added.iterator().next();
	}

	private static String run(String... command) {
		try {
			Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			String out = new String(p.getInputStream().readAllBytes());
			p.waitFor();
			return out;
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
