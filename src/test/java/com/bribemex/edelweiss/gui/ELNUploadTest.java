package com.bribemex.edelweiss.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.bribemex.edelweiss.core.ELNUploader;
import com.sun.net.httpserver.HttpServer;

import elabftw.ElabftwServer;

/** A report uploaded to an experiment of the ELN (the eLabFTW stand-in in stubs/), picked in UploadDialog. */
class ELNUploadTest extends PlotTestBase {

	HttpServer eln;
	Path kept;

	@BeforeEach
	void startEln() throws Exception {
		kept = dir.resolve("eln");
		// Port 0 lets the system choose a free port, read back from the server's address below.
		eln = ElabftwServer.start(0, "key-16", kept, "Cell tests", "Cycling");
		ELNUploader.setHostURI("http://localhost:" + eln.getAddress().getPort() + "/api/v2/");  // Tools › Settings
		ELNUploader.setApiKey("key-16");
	}

	@AfterEach
	void stopEln() {
		eln.stop(0);
	}

	@Test
	void reportIsUploadedToTheExperimentPicked() throws Exception {
		String[] written = new String[1];
		uploadReport(upload -> {
			// The report file is read while the upload dialog is open.
			written[0] = read(new File(System.getProperty("java.io.tmpdir"), "report.html").toPath());
			whenOpen("Choose experiment", list -> {  // the ListDialog (the ProcessingDialog before it has no list)
				List experiments = Gui.find(list, List.class, l -> true);
				experiments.select(experiments.indexOf("Cycling"));
				Gui.press(list, "OK");
			});
			Gui.press(upload, "Choose experiment");
			// The second text field shows the experiment chosen.
			assertEquals("Cycling", Gui.findAll(upload, Text.class).get(1).getText());
			Gui.findAll(upload, Text.class).get(3).setText("the cell report");
			gui.answerMessageBox("OK");  // "Upload sucessful!"
			Gui.press(upload, "Upload");
		});

		assertTrue(written[0].contains("Voltage"), written[0]);
		// What the server kept equals the file written locally.
		assertEquals(written[0], read(kept.resolve("2/report.html")));
		assertEquals("the cell report", read(kept.resolve("2/report.html.comment")));
	}

	@Test
	void wrongApiKeyShowsTheServersDescriptionAndKeepsNothing() throws Exception {
		ELNUploader.setApiKey("not-the-key");
		long log = Gui.logLength();
		uploadReport(upload -> {
			Gui.findAll(upload, Text.class).get(0).setText("1");  // the experiment id, typed
			gui.answerMessageBox("OK");  // the error
			Gui.press(upload, "Upload");  // returns once the error is answered
			Gui.press(upload, "Cancel");
		});

		assertTrue(Gui.logSince(log).contains("Error uploading file. (Server response 401: No valid API key was given"));
		// No folder is made when the key is refused.
		assertFalse(Files.exists(kept));
	}

	/** Project › Create report of the whole project, Upload, and the UploadDialog answered by the handler. */
	private void uploadReport(Consumer<Shell> upload) {
		gui.answer("Create report", report -> {
			gui.answer("Upload", upload);
			Gui.press(report, "Upload");
		});
		// With nothing selected, the report is of the whole project.
		gui.tree().deselectAll();
		gui.menu("Project", "Create report");
	}

	/** Answers the dialog of the title that has a list, once it waits for the user. */
	private void whenOpen(String title, Consumer<Shell> answer) {
		// Polls every 100 ms until the dialog with a list is shown. It then answers 300 ms later,
		// once the dialog waits for input.
		gui.display.timerExec(100, new Runnable() {
			public void run() {
				for (Shell s : gui.display.getShells())
					if (s.isVisible() && s.getText().equals(title) && Gui.find(s, List.class, l -> true) != null) {
						gui.display.timerExec(300, () -> answer.accept(s));
						return;
					}
				// Checks again until the dialog is found.
				gui.display.timerExec(100, this);
			}
		});
	}

	private static String read(Path file) {
		try {
			return Files.readString(file);
		} catch (Exception e) {
			// The checked exception becomes a test failure, so read can be used inside the
			// handlers.
			throw new AssertionError(e);
		}
	}
}
