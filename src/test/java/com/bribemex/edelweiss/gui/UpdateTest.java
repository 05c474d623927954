package com.bribemex.edelweiss.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.bribemex.edelweiss.exception.VersionException;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.SimpleFileServer;

/**
 * Tools › Check for updates and the check at start, against the update folder stubs/update/ served by the
 * JDK's file server at the address of the setting edelweiss.updateUrl.
 */
class UpdateTest extends GuiTestBase {

	private static final Path folder = Path.of("stubs/update").toAbsolutePath();
	private HttpServer server;

	private void serve(Path files) {
		// Port 0 lets the system pick a free port, and the server listens on loopback only.
		server = SimpleFileServer.createFileServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), files, SimpleFileServer.OutputLevel.NONE);
		server.start();
		// The update address is built from the port actually bound.
		System.setProperty("edelweiss.updateUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	@AfterEach
	void stopServer() {
		// Every test must start a server with serve, since this stops it unconditionally.
		server.stop(0);
		System.clearProperty("edelweiss.updateUrl");
	}

	/** Waits in the update dialog until its download has ended (Install enabled or the status says it failed). */
	private void waitForDownload(Shell dialog) {
		// The dialog's labels are, in order, version, icon and status.
		Label status = Gui.findAll(dialog, Label.class).get(2); // version, icon, status
		// Either outcome ends the wait, so a failed download stops it early.
		gui.waitFor(() -> install(dialog).isEnabled() || status.getText().startsWith("Couldn't"), 10000);
	}

	private static Button install(Shell dialog) {
		return Gui.find(dialog, Button.class, b -> b.getText().equals("Install"));
	}

	@Test
	void checkForUpdatesShowsDownloadsAndHandsBackTheInstaller() throws Exception {
		serve(folder);
		List<String> update = Files.readAllLines(folder.resolve("update")); // change log, installer, number, name, size, hash
		Path installer = Path.of(System.getProperty("java.io.tmpdir"), update.get(1));
		// The installer is deleted first, so the comparison below sees only this download.
		Files.deleteIfExists(installer);
		List<String> shown = new ArrayList<>();
		gui.answer("Update Edelweiss", dialog -> {
			Text changeLog = Gui.findAll(dialog, Text.class).get(0);
			waitForDownload(dialog);
			gui.waitFor(() -> !changeLog.getText().equals("Retrieving change log..."), 10000);
			shown.add(Gui.findAll(dialog, Label.class).get(0).getText());
			shown.add(changeLog.getText());
			shown.add(Gui.findAll(dialog, Label.class).get(2).getText()); // once the download is verified
			// The answer is queued before Install opens the message box.
			gui.answerMessageBox("Yes"); // "Edelweiss will now be closed to update your installation..."
			Gui.press(dialog, "Install");
		});
		gui.menu("Tools", "Check for updates");

		assertEquals("Installed version: 1.0.5.0\tNewest version: " + update.get(3), shown.get(0));
		// The dialog shows the change log with CRLF line ends.
		assertEquals(Files.readString(folder.resolve(update.get(0))).replace("\n", "\r\n"), shown.get(1));
		assertArrayEquals(Files.readAllBytes(folder.resolve(update.get(1))), Files.readAllBytes(installer));
		assertEquals("Download complete! Please save your work and click install.", shown.get(2));
		assertTrue(gui.shell().isDisposed()); // closed to launch the installer the dialog handed back (a text file: it runs nothing)
		Files.delete(installer);
	}

	@Test
	void checkAtStartAsksUpdateAvailable() {
		serve(folder);
		List<String> shown = new ArrayList<>();
		gui.answerMessageBox("Yes"); // "Update available"
		gui.answer("Update Edelweiss", dialog -> {
			waitForDownload(dialog);
			shown.add(Gui.findAll(dialog, Label.class).get(0).getText());
			gui.answerMessageBox("Yes"); // "Are you sure you wish to cancel the update process?"
			Gui.press(dialog, "Cancel");
		});
		MainWindow.checkForUpdates(); // as MainWindow.open() does once the window shows, with Settings.checkForUpdates set

		assertEquals(List.of("Installed version: 1.0.5.0\tNewest version: 1.0.6.0"), shown);
		assertFalse(gui.shell().isDisposed());
	}

	@Test
	void installerNotMatchingItsHashIsRefused() throws Exception {
		List<String> update = new ArrayList<>(Files.readAllLines(folder.resolve("update")));
		// The change log and the installer are copied unchanged. Only the sixth line, the hash, is
		// replaced.
		for (String file : update.subList(0, 2)) Files.copy(folder.resolve(file), dir.resolve(file));
		update.set(5, "0".repeat(64));
		Files.write(dir.resolve("update"), update);
		serve(dir);
		long log = Gui.logLength();
		List<Boolean> installable = new ArrayList<>();
		gui.answer("Update Edelweiss", dialog -> {
			// The error box's answer is queued before the download reports the mismatch.
			gui.answerMessageBox("OK"); // the error
			waitForDownload(dialog);
			installable.add(install(dialog).isEnabled());
			Gui.press(dialog, "Cancel");
		});
		gui.menu("Tools", "Check for updates");

		// The Install button stays disabled after the refused download.
		assertEquals(List.of(false), installable);
		assertTrue(Gui.logSince(log).contains("Couldn't complete update. Please try again later. (Downloaded file is corrupt!)"));
		assertInstanceOf(VersionException.class, Message.getLatestException());
		assertFalse(gui.shell().isDisposed()); // nothing installed
	}
}
