package com.bribemex.edelweiss.gui;

import com.bribemex.edelweiss.exception.NonCriticalException;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.LocalDateTime;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolTip;

/**
 * Helper class that handles exceptions and error/warning messages by showing them to the user, 
 * printing them to a log-stream, and returning them to the calling method.
 * <br><br>
 * This class uses SWT windows and popups to show important message types. By default, the standard
 * output and error streams are used, however, when {@link #setLogFiles(String, String)} is called with
 * log file paths, these are opened and used as logging streams.
 *
 */
public abstract class Message {

	/**
	 * Defines the message type by which to categorize Edelweiss messages, e.g. {@link #VERBOSE},
	 * {@link #INFO}, or {@link #ERROR}.
	 *
	 */
	public enum Type {
		
		/**
		 * Message type for extra verbose output.
		 */
		VERBOSE(0, SWT.ICON_INFORMATION, "Verbose"),
		/**
		 * General information messages, such as "Program started".
		 */
		INFO(1, SWT.ICON_INFORMATION, "Info"), 
		/**
		 * Warning messages encoding non-critical problems such as "File already exists!".
		 */
		WARNING(2, SWT.ICON_WARNING, "Warning"), 
		/**
		 * Error messages describing critical problems or {@link Exception}s, e.g. an 
		 * {@link IOException} message or {@link NullPointerException}.
		 */
		ERROR(3, SWT.ICON_ERROR, "Error"), 
		/**
		 * Log messages that are logged regardless of the selected log level.
		 */
		ALWAYS_LOG(4, SWT.ICON_INFORMATION, "Log");

		/**
		 * Compared against logLevel in log(): VERBOSE 0 up to ALWAYS_LOG 4, so ALWAYS_LOG passes
		 * every level offered by logLevels().
		 */
		public int severity;
		public int icon;
		public String name;

		Type(int severity, int icon, String name) {
			this.severity = severity;
			this.icon = icon;
			this.name = name;
		}

		/**
		 * ALWAYS_LOG is left out. It has the highest severity, so it is printed at any of these
		 * levels.
		 */
		public static Type[] logLevels() {
			return new Type[] {VERBOSE, INFO, WARNING, ERROR};
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * The current logging log level. Only messages at least this severe are printed to the log file/stream,
	 * but all are still shown as pop-ups.
	 */
	public static Type logLevel = Type.WARNING;
	
	/**
	 * The standard output stream, which is normally replaced by a log file using {@link #setLogFiles(String, String)}.
	 */
	private static PrintStream stdOut = System.out;
	/**
	 * The standard error stream, which is normally replaced by an error log file using {@link #setLogFiles(String, String)}.
	 */
	private static PrintStream stdErr = System.err;
	
	/**
	 * The message log file path, where all non-fatal messages are written to if the file stream wasn't
	 * closed.
	 */
	private static String messageLogFile = "";
	/**
	 * The error log file path, where crucial messages and stack traces are written to if the file stream wasn't
	 * closed.
	 */
	private static String errorLogFile = "";
	
	/**
	 * The latest {@link Exception} that was logged via {@link #logError(Type, Exception, String)}.
	 */
	private static Exception latestException = new NonCriticalException("N/A");
	
	/**
	 * String builder object collecting all warning messages that were logged since the last time
	 * {@link #readWarningMessages()} was called.
	 */
	private static StringBuilder warningMessages = new StringBuilder();

	/**
	 * Opens the given log files and sends all subsequent message stream/error stream output into the 
	 * files' PrintStreams.
	 * 
	 * @param messageLogFile File path of the {@link #messageLogFile}.
	 * @param errorLogFile File path of the {@link #errorLogFile}.
	 */
	public static void setLogFiles(String messageLogFile, String errorLogFile) {
		// send message stream into file
		if(!Message.messageLogFile.equals(messageLogFile)) {
			// The path is stored first. On failure it is reset to "", so a later call with the
			// same path tries again instead of being skipped by the equals check.
			Message.messageLogFile = messageLogFile;
			try {
				// Written to the previous output stream, before the switch.
				log(Type.VERBOSE, "Setting message stream to " + messageLogFile + "...");
				// The original standard stream kept in stdOut is never closed, because it is
				// needed for reverting.
				if(!System.out.equals(stdOut)) System.out.close();
				// Append mode keeps earlier log content across program runs.
				OutputStream os = new FileOutputStream(messageLogFile, true);
				PrintStream printOut = new PrintStream(os);
				System.setOut(printOut);
				// Only written to the new file if logLevel admits VERBOSE.
				log(Type.VERBOSE, "New Edelweiss message log file started");
			} catch(FileNotFoundException e) {
				log(Type.ERROR, "Message log file not found. Reverting to standard output...");
				Message.messageLogFile = "";
				System.setOut(stdOut);
				logError(e, "Reverted to standard message output.");
			}
		}
		// send error stream into file
		if(!Message.errorLogFile .equals(errorLogFile)) {
			Message.errorLogFile = errorLogFile;
			try {
				// Goes to System.out, i.e. the message log, not the error log being replaced.
				log(Type.VERBOSE, "Setting error stream to " + errorLogFile + "...");
				if(!System.err.equals(stdErr)) System.err.close();
				OutputStream os = new FileOutputStream(errorLogFile, true);
				PrintStream printErr = new PrintStream(os);
				System.setErr(printErr);
				log(Type.VERBOSE, "New Edelweiss error log file started");
			} catch(FileNotFoundException e) {
				log(Type.ERROR, "Error log file not found. Reverting to standard output...");
				Message.errorLogFile = "";
				System.setErr(stdErr);
				logError(e, "Reverted to standard error output.");
			}
		}
	}

	public static String getMessageLogFile() {
		return messageLogFile;
	}
	
	public static String getErrorLogFile() {
			return errorLogFile;
	}

	/**
	 * Simply closes both error and message stream PrintStream objects, such that remaining output
	 * and error texts are actually written to the log files.
	 * <br><br>
	 * <b>Should only be called immediately before Edelweiss terminates,</b> as otherwise any remaining 
	 * output or error stack traces would be lost forever.
	 */
	public static void closeLogStreams() {
		// After this, further output through System.out/err is lost, since PrintStream swallows
		// write errors on a closed stream.
		System.out.close();
		System.err.close();
	}

	
	/**
	 * Outputs the message to the PrintStream. Additionally, by default, the message is shown to the user
	 * via SWT pop-ups.
	 * 
	 * @param shell The Shell to which the message refers.
	 * @param type	The message type, e.g. {@link Type#WARNING} or {@link Type#ERROR}.
	 * @param text	Text message to display.
	 */
	public static void showAndLog(Shell shell, Message.Type type, String text) {
		log(type, text);
		show(shell, type, text);
	}
	
	/**
	 * Outputs the message to the PrintStream as well as the screen via an SWT {@link ToolTip}, see {@link #showPopup(Shell, Type, String, String)}.
	 * 
	 * @param shell The Shell to which the message refers.
	 * @param type	The message type, e.g. {@link Type#WARNING} or {@link Type#ERROR}.
	 * @param title	Window title to display.
	 * @param text	Text message to display.
	 */
	public static void showPopupAndLog(Shell shell, Message.Type type, String title, String text) {
		log(type, title + ": " + text);
		showPopup(shell, type, title, text);
	}

	/**
	 * Prints the caught {@link Exception} to the Error PrintStream and shows an error pop-up via {@link #show(Shell, Type, String)}
	 * and {@link Type#ERROR} including the caught {@link Exception#getMessage()} method's text.
	 * 
	 * @param shell The Shell to which the error refers.
	 * @param e The caught {@link Exception}.
	 */
	public static void showAndLogError(Shell shell, Exception e) {
		showAndLogError(shell, e, null);
	}
	
	/**
	 * Prints the caught {@link Exception} to the Error PrintStream and shows an error pop-up via {@link #show(Shell, Type, String)}
	 * and {@link Type#ERROR} including the caught {@link Exception#getMessage()} method's text and a custom error message.
	 * 
	 * @param shell The Shell to which the error refers.
	 * @param e The caught {@link Exception}.
	 * @param contextMessage Custom error message, may be null or blank.
	 */
	public static void showAndLogError(Shell shell, Exception e, String contextMessage) {
		String text;
		// A blank context or exception message counts as missing.
		boolean hasContext = contextMessage != null && !contextMessage.isBlank();
		boolean hasErrorMessage = e.getMessage() != null && !e.getMessage().isBlank();
		if(hasContext) {
			logError(e, contextMessage);
			if(hasErrorMessage) {
				text = contextMessage + " (" + e.getMessage() + ")";
			} else {
				text = contextMessage;
			}
		} else {
			// Without context, the log title is the plain word "Error".
			logError(e, "Error");
			if(hasErrorMessage) {
				text = e.getMessage();
			} else {
				// E.g. "NullPointerException caught, see error log for details."
				text = e.getClass().getSimpleName() + " caught, see error log for details.";
			}
		}
		show(shell, Type.ERROR, text);
	}

	/**
	 * Outputs the message to the PrintStream in the format "[{@link Type#name}] text".
	 * 
	 * @param type	The message {@link Type} by which to categorize the message, e.g. {@link Type#ERROR} or {@link Type#INFO}.
	 * @param text	The message to log.
	 */
	public static void log(Message.Type type, String text) {
		// E.g. with logLevel WARNING (2), WARNING, ERROR and ALWAYS_LOG are printed, while INFO
		// and VERBOSE are dropped.
		if(type.severity >= logLevel.severity) {
			// All levels, errors included, go to System.out, which is the message log file once
			// one is set.
			System.out.println("[" + type.name + "] " + text); 
		}
	}
	
	/**
	 * Simplified version of {@link #log(Type, String)} for {@link Type#WARNING}s that additionally appends each 
	 * message to the {@link #warningMessages} variable that can be retrieved using {@link #readWarningMessages()}.
	 * @param text The warning message to log.
	 */
	public static void logWarning(String text) {
		log(Type.WARNING, text);
		// Warnings are collected even when logLevel filters out the log line.
		warningMessages.append(text).append('\n');
	}
	
	/**
	 * Outputs the error {@link Exception} and title to the Error PrintStream in the format 
	 * "Exception thrown at (<b>time</b>) [<b>title</b>]: <b>stackTrace</b>".
	 * 
	 * @param e The error {@link Exception} thrown.
	 * @param title The message title to log.
	 */
	public static void logError(Exception e, String title) {
		logError(Type.ERROR, e, title);
	}
	
	/**
	 * Outputs the error {@link Exception} and title to the Error PrintStream in the format 
	 * "Exception thrown at (<b>time</b>) [<b>title</b>]: <b>stackTrace</b>".
	 * 
	 * @param type The Message {@link Type}, should be at least {@link Type#ERROR}.
	 * @param e The error {@link Exception} thrown.
	 * @param title The message title to log.
	 */
	public static void logError(Message.Type type, Exception e, String title) {
		// Recorded before any filtering, so getLatestException reflects this error even if the log
		// line is dropped.
		latestException = e;
		log(type, title + " (" + e.getMessage() + ")");
		// The header and stack trace go to System.err regardless of logLevel.
		System.err.println("\nException thrown at " + LocalDateTime.now() + " [" + title + "]: ");
		e.printStackTrace();
	}
	
	/**
	 * Displays the message to the user via an SWT {@link MessageBox}, see {@link #show(Shell, int, String, String)}.
	 * 
	 * @param shell	The shell window to set the message to. May be any active window, but shouldn't be disposed!
	 * @param type	The {@link Message} type, e.g. {@link Type#INFO} or {@link Type#ERROR}.
	 * @param text The message to display.
	 */
	public static void show(Shell shell, Type type, String text) {
		// The dialog title is always "Edelweiss", with a single OK button.
		show(shell, type.icon | SWT.OK, text, "Edelweiss");
	}
	
	/**
	 * Creates and opens a shell-modal, blocking message windows by setting up an SWT {@link MessageBox} with all
	 * relevant properties.
	 * 
	 * @param shell	The shell window to set the message to. May be any active window, but shouldn't be disposed!
	 * @param style The icon style, e.g. {@link SWT#ICON_WARNING} or {@link SWT#ICON_ERROR}, as well as optional buttons such as
	 * 				{@link SWT#OK}. 
	 * @param text The text message to display.
	 * @param title Window title to display.
	 * @return 0 if an error occurred, otherwise the ID of the clicked button, e.g. {@link SWT#OK} or {@link SWT#CANCEL}.
	 */
	private static int show(Shell shell, int style, String text, String title) {
		// A disposed shell returns 0 without logging.
		if(shell.isDisposed()) return 0;
		try {
			MessageBox messageBox = new MessageBox(shell, style);
			// Null or blank text is replaced, so the dialog never shows empty.
			if(text == null || text.isBlank()) text = "(No message)";
			messageBox.setMessage(text);
			messageBox.setText(title);
			return messageBox.open();
		} catch(Exception e) {
			// 0 never equals a button constant, so callers such as showWarningConfirmation treat a
			// failure as a "No".
			Message.logError(e, "Couldn't show message \"" + text + "\".");
			return 0;
		}
	}
	
	/**
	 * Displays the message to the user as a non-intrusive, auto-hiding SWT {@link ToolTip} in the bottom
	 * right corner of the given shell.
	 * 
	 * @param shell	The shell window to set the message to. May be any active window, but shouldn't be disposed!
	 * @param type	The {@link Type} of the message to show, e.g. {@link Type#WARNING} or {@link Type#ERROR}.
	 * @param title	The title of the message ToolTip.
	 * @param text	The text message to show in the tooltip.
	 */
	public static void showPopup(Shell shell, Type type, String title, String text) {
		try {
			// Hidden while being configured, and shown only after its location is set.
			ToolTip tip = new ToolTip(shell, type.icon | SWT.BALLOON);
			tip.setVisible(false);
			tip.setText(title);
			tip.setMessage(text);
			Rectangle windowBounds = shell.getBounds();
			// Anchored at the shell's bottom-right corner, in display coordinates as returned by
			// Shell.getBounds.
			tip.setLocation(
					windowBounds.x + windowBounds.width,
					windowBounds.y + windowBounds.height);
			tip.setVisible(true);
			// Auto-hide is enabled after the tooltip is shown.
			tip.setAutoHide(true);
		} catch(Exception e) {
			Message.logError(e, "Couldn't show popup message.");
		}
	}
	
	/**
	 * Asynchronously displays the message, see {@link #show(Shell, Type, String)}
	 * 
	 * @param display	The SWT display to work with.
	 * @param shell	The shell window to set the message to. May be any active window, but shouldn't be disposed!
	 * @param type	The {@link Message} type, e.g. {@link Type#INFO} or {@link Type#ERROR}.
	 * @param text The message to display.
	 */
	public static void showAsync(Display display, Shell shell, Type type, String text) {
		// Can be called from any thread. show runs later on the display's UI thread, and the
		// caller doesn't wait for the dialog.
		display.asyncExec(new Runnable() {
			@Override public void run() {
				show(shell, type, text);
			}
		});
	}
	
	/**
	 * Asynchronously displays and logs the message, see {@link #showAndLog(Shell, com.bribemex.edelweiss.gui.Message.Type, String)}.
	 * 
	 * @param display	The SWT display to work with.
	 * @param shell	The shell window to set the message to. May be any active window, but shouldn't be disposed!
	 * @param type	The {@link Message} type, e.g. {@link Type#INFO} or {@link Type#ERROR}.
	 * @param text The message to display.
	 */
	public static void showAndLogAsync(Display display, Shell shell, Type type, String text) {
		display.asyncExec(new Runnable() {
			@Override public void run() {
				showAndLog(shell, type, text);
			}
		});
	}

	/**
	 * Asynchronously displays and logs the caught {@link Exception}, see {@link #showAndLogError(Shell, Exception, String)}.
	 * 
	 * @param display	The SWT display to work with.
	 * @param shell	The shell window to set the message to. May be any active window, but shouldn't be disposed!
	 * @param e The caught {@link Exception}.
	 * @param contextMessage Custom error message, may be null or blank.
	 */
	public static void showAndLogErrorAsync(Display display, Shell shell, Exception e, String contextMessage) {
		display.asyncExec(new Runnable() {
			@Override public void run() {
				showAndLogError(shell, e, contextMessage);
			}
		});
	}
	
	/**
	 * Shows an SWT {@link MessageBox} with a question icon and the given buttons and returns the result.
	 * @param shell	The shell window to set the message to. May be any active window, but shouldn't be disposed!
	 * @param title	The dialog title.
	 * @param question The question message to show.
	 * @param options A collection of integer bitflags for the dialog buttons to display, such as 
	 * 		{@link SWT#YES} etc.
	 * @return 0 if an error occurred, otherwise the ID of the clicked button.
	 */
	public static int showQuestion(Shell shell, String title, String question, int options) {
		// Returns 0 if the shell is disposed or the dialog fails.
		return show(shell, SWT.ICON_QUESTION | options, question, title);
	}

	/**
	 * Shows a warning confirmation dialog with Yes and No buttons.
	 * @param shell The shell window to set the message to. May be any active window, but shouldn't be disposed!
	 * @param title The dialog title.
	 * @param text The text message warning and asking the user.
	 * @return	True if the user clicked {@link SWT#YES}, otherwise false.
	 */
	public static boolean showWarningConfirmation(Shell shell, String title, String text) {
		// Closing the dialog without Yes, a disposed shell, or an error all give false.
		if(show(shell, SWT.YES | SWT.NO | SWT.ICON_WARNING, text, title) == SWT.YES) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the latest {@link Exception} that was logged.
	 * 
	 * @return The latest {@link Exception} passed to {@link #logError(Type, Exception, String)}.
	 */
	public static Exception getLatestException() {
		return latestException;
	}
	
	/**
	 * Returns the collected warning messages as a single String, each message followed by
	 * the new line character '\n', and clears the collection.
	 * 
	 * @return String with the collected warnings.
	 */
	public static String readWarningMessages() {
		String messages = warningMessages.toString();
		// Cleared after reading, so each warning is returned only once.
		warningMessages.setLength(0);
		return messages;
	}
}
