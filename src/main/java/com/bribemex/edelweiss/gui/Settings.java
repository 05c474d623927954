/*
 * Holds the application's preferences in static fields and persists them to a binary settings file
 * in the local app data folder. readFromFile fills the fields from the file in a fixed order and
 * falls back to defaults for fields that older format versions lack. writeToFile writes the same
 * fields in the same order, so the two methods must always change together. Any read failure falls
 * back to resetToDefault. A separate "running" marker file tracks whether an instance is open:
 * checkForCrash reads and sets it, registerNoCrash clears it, and writeToFile consults it before
 * overwriting. Several values are mirrored into static state of DataLoader, ForLoop, Calculator,
 * Message and ELNUploader.
 */
package com.bribemex.edelweiss.gui;

import com.bribemex.edelweiss.core.ELNUploader;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.exception.VersionException;
import com.bribemex.edelweiss.workflow.automation.ForLoop;
import com.bribemex.edelweiss.workflow.table.DataLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

public class Settings {
	public static boolean openLastProject;
	public static		 boolean rememberRecentProjects;
	
	public static boolean enableDebugging;
	
	public static boolean windowMaximized;
	public static boolean showWelcome;
	public static boolean checkForUpdates;
	public static boolean showWorkflow;
	public static int welcomeTipIndex;

	public static String[] recentProjects;
	
	public static int windowWidth;
	public static int windowHeight;
	
	public static float plotZoomLevel;
	
	public static boolean enablePlotSpeedMode;
	public static int defaultToLinePlotLimit;  // switch from markers to lines
	public static int suggestSpeedModeLimit;   // suggest switching to speed mode
	public static int speedModeTraceLimit;     // maximum number of raw data points traced in plot
	public static int speedModeReducedSize;    // number of data points to reduce to
	
	/**
	 * Only indices 0 and 1 are written and read back; resetToDefault uses {1, 4}.
	 */
	public static int[] sashWeights;
	/**
	 * Bit mask in which bit i set means table header i is shown; see getShowTableHeader and
	 * setShowTableHeaders.
	 */
	public static int tableHeaders;
	
	public static String[] dateFormats;
	
	public static String userName;
	public static String userAvatarFile;
	public static final int userAvatarSize = 30;
	
	/**
	 * Ends with a separator so file names can be appended directly, as autosaveFile and the
	 * settings file path do.
	 */
	public static String appDataPath = System.getenv("LOCALAPPDATA") + File.separator + "Edelweiss" + File.separator;
	public static String applicationsPath;
	public static String[] allTopApplications;
	public static String[] hiddenApplications;
	public static String localScriptSource = "";
	
	public static int autosaveMinutes;
	public static final String autosaveFile = appDataPath + "autosave.eww";
	public static boolean autoLoadAfterCrash;
	public static boolean askToLoadAfterCrash;
	
	public static String magicStringNumberFormat;
	public static int magicStringCharacterLimit;
	
	private static final String settingsFilename = "edelweiss.ini";
	public static final String fileHeader = "EDELWEISS SETTINGS FILE";
	/**
	 * A new version needs its fields appended at the end of writeToFile and a matching
	 * version-guarded block at the end of readFromFile.
	 */
	public static final int fileVersion = 7;
	public static final int numRecentProjects = 10;
	public static final int numDateFormats = 10;
	
	private static final String runningFilename = "running";
	
	private static final String remoteScriptSource = "https://cdn.plot.ly/plotly-1.58.5.min.js";
	private static final String mapScriptSource = "https://cdn.plot.ly/plotly-3.6.0.min.js";
	
	public static final String defaultBasicScriptSource = "plotly-basic-1.58.5.min.js";
	public static final String default3DScriptSource = "plotly-1.58.5.min.js";
	

	
	
	/**
	 * Writes unprompted only when the running marker is still set, which is this instance's own
	 * flag. If another instance has cleared it, or it cannot be read, the user is asked, and
	 * declining writes nothing. Errors are logged, not thrown.
	 */
	public static void writeToFile(Shell shell) {
		if (readRunning() || Message.showWarningConfirmation(shell, "Overwrite settings?", "Another Edelweiss instance has been closed in parallel. Would you like to overwrite the settings?")) {
			try (OutputStream os = new FileOutputStream(appDataPath + settingsFilename)) {
				// Creates both the app data and applications folders; failing that becomes an
				// IOException that the catch below logs.
				if (!ensureAppDataPathExists()) {
					throw new IOException("Unable to create user application data folder!");
				}
				
				// Header
				Utils.writeLine(os, fileHeader);
				// OutputStream.write(int) keeps only the low 8 bits, so the version is one byte;
				// readFromFile reads it back with is.read().
				os.write(fileVersion);		// file format version
				Utils.writeLineBreak(os);
				
				// Settings version 1
				Utils.writeBoolean(os, openLastProject);
				Utils.writeBoolean(os, showWelcome);
				Utils.writeBoolean(os, showWorkflow);
				Utils.writeBoolean(os, rememberRecentProjects);
				Utils.writeBoolean(os, enableDebugging);
				Utils.writeBoolean(os, windowMaximized);
				Utils.writeShort(os, welcomeTipIndex);
				
				Utils.writeShort(os, windowWidth);
				Utils.writeShort(os, windowHeight);

				// Sash weighting
				Utils.writeShort(os, sashWeights[0]);
				Utils.writeShort(os, sashWeights[1]);
				
				// Table headers
				Utils.writeShort(os, tableHeaders);
				// The count is written here, ahead of the strings, so the reader can size its
				// array before it reaches the names.
				Utils.writeShort(os, hiddenApplications.length);
				
				// Log level
				os.write(Message.logLevel.ordinal());
				Utils.writeLineBreak(os);
				
				// Strings
				Utils.writeLine(os, userName);
				Utils.writeLine(os, userAvatarFile);
				Utils.writeLine(os, Message.getMessageLogFile());
				Utils.writeLine(os, Message.getErrorLogFile());
				Utils.writeLine(os, localScriptSource);
				Utils.writeLine(os, applicationsPath);
				Utils.writeLine(os, ELNUploader.getHostURI());
				Utils.writeLine(os, ELNUploader.getApiKey());
				
				for (int i = 0; i < hiddenApplications.length; i++) {
					Utils.writeLine(os, hiddenApplications[i]);
				}
				// Exactly numRecentProjects entries are written, so recentProjects must hold at
				// least that many.
				for (int i = 0; i < numRecentProjects; i++) {
					Utils.writeLine(os, recentProjects[i]);
				}
				for (int i = 0; i < numDateFormats; i++) {
					Utils.writeLine(os, dateFormats[i]);
				}
				
				// Settings version 2
				Utils.writeShort(os, autosaveMinutes);
				Utils.writeLine(os, Float.toString(plotZoomLevel));

				// Settings version 3
				Utils.writeBoolean(os, checkForUpdates);

				// Settings version 4
				Utils.writeBoolean(os, enablePlotSpeedMode);
				Utils.writeInt(os, defaultToLinePlotLimit);
				Utils.writeInt(os, suggestSpeedModeLimit);
				Utils.writeInt(os, speedModeTraceLimit);
				Utils.writeInt(os, speedModeReducedSize);
				Utils.writeBoolean(os, autoLoadAfterCrash);
				Utils.writeBoolean(os, askToLoadAfterCrash);
				
				// Settings version 5
				Utils.writeInt(os, Calculator.resultDecimals);
				Utils.writeInt(os, magicStringCharacterLimit);
				Utils.writeLine(os, magicStringNumberFormat);
				
				// Settings version 6
				if (Calculator.scales != null) for (Calculator.PotentialScale scale : Calculator.scales) {
					Utils.writeLine(os, scale.name);
					Utils.writeLine(os, scale.abbr);
					Utils.writeLine(os, Float.toString(scale.potential));
				}
				Utils.writeLineBreak(os);
				
				// Settings version 7
				Utils.writeInt(os, ForLoop.iterationLimit);
				
			} catch (Exception e) {
				Message.logError(e, "Couldn't write settings to file.");
			}
		}
	}

	private static boolean ensureAppDataPathExists() {
		if (ensurePathExists(appDataPath) && ensurePathExists(applicationsPath)) {
			return true;
		}
		return false;
	}

	private static boolean ensurePathExists(String path) {
		File file = new File(path);
		if (file.isDirectory()) {
			return true;
		}
		
		Message.log(Message.Type.VERBOSE, "Creating settings folder: " + path);
		return file.mkdir();
	}
	
	/**
	 * Both arrays are allocated before opening the file, so the catch block can still write
	 * recentProjects[0] when reading fails early. A missing file, bad header or short file all end
	 * in defaults.
	 */
	public static void readFromFile() {
		recentProjects = new String[numRecentProjects];
		dateFormats = new String[numDateFormats];
		
		try (InputStream is = new FileInputStream(appDataPath + settingsFilename)) {
			String header = Utils.readLine(is);
			// read() returns -1 at end of stream, which the check below rejects.
			int version = is.read();			// file format version
			Utils.readLine(is);
			
			if (!header.equals(fileHeader)) throw new ParseException("Invalid settings file header (" + header + ").");
			if (version < 0) throw new VersionException("Invalid settings file version (" + version + "). Expected version " + fileVersion + ".");
			// Other versions are only logged. Older ones get defaults from the version blocks
			// below, and the next writeToFile stores fileVersion.
			if (version < fileVersion || version > fileVersion)
				Message.log(Message.Type.INFO, "Unexpected settings file version (" + version + "). Will be updated to version " + fileVersion + ".");
			
			openLastProject = Utils.readBoolean(is);
			showWelcome = Utils.readBoolean(is);
			showWorkflow = Utils.readBoolean(is);
			rememberRecentProjects = Utils.readBoolean(is);
			enableDebugging = Utils.readBoolean(is);
			windowMaximized = Utils.readBoolean(is);
			welcomeTipIndex = Utils.readShort(is);
			
			windowWidth = Utils.readShort(is);
			windowHeight = Utils.readShort(is);
			
			// Sash weighting
			sashWeights = new int[] {Utils.readShort(is), Utils.readShort(is)};

			// Table headers
			tableHeaders = Utils.readShort(is);
			// Read here but used after the fixed strings, which is where writeToFile put the
			// names.
			int numHiddenApplications = Utils.readShort(is);
			
			// Log level
			Message.logLevel = Message.Type.values()[is.read()];
			Utils.readLine(is);
			
			// Strings
			userName = Utils.readLine(is);
			userAvatarFile = Utils.readLine(is);
			// Kept in locals and applied only at the end, so a failure midway leaves the log files
			// to resetToDefault.
			String messageLog = Utils.readLine(is);
			String errorLog = Utils.readLine(is);
			localScriptSource = Utils.readLine(is);
			applicationsPath = Utils.readLine(is);
			ELNUploader.setHostURI(Utils.readLine(is));
			ELNUploader.setApiKey(Utils.readLine(is));
		
			hiddenApplications = new String[numHiddenApplications];
			for (int i = 0; i < numHiddenApplications; i++) {
				hiddenApplications[i] = Utils.readLine(is);
			}
			
			for (int i = 0; i < numRecentProjects; i++) {
				recentProjects[i] = Utils.readLine(is);
			}
			for (int i = 0; i < numDateFormats; i++) {
				dateFormats[i] = Utils.readLine(is);
			}
			
			// Keeps DataLoader's buffer flag equal to showWorkflow, as setShowWorkflow does.
			DataLoader.storeDfBuffer = showWorkflow;
			
			// Settings version 2
			if (version < 1) {
				autosaveMinutes = 15;
			} else {
				autosaveMinutes = Utils.readShort(is);
			}
			if (version < 2) {
				plotZoomLevel = 1f;
			} else {
				plotZoomLevel = Float.parseFloat(Utils.readLine(is));
			}

			// Settings version 3
			if (version < 3) {
				checkForUpdates = true;
			} else {
				checkForUpdates = Utils.readBoolean(is);
			}
			
			// Settings version 4
			if (version < 4) {
				enablePlotSpeedMode = true;
				defaultToLinePlotLimit = 5000;
				suggestSpeedModeLimit = 1_000_000;
				speedModeTraceLimit = 100_000;
				speedModeReducedSize = 5_000;
				
				autoLoadAfterCrash = false;
				askToLoadAfterCrash = true;
			} else {
				enablePlotSpeedMode = Utils.readBoolean(is);
				defaultToLinePlotLimit = Utils.readInt(is);
				suggestSpeedModeLimit = Utils.readInt(is);
				speedModeTraceLimit = Utils.readInt(is);
				speedModeReducedSize = Utils.readInt(is);
				
				autoLoadAfterCrash = Utils.readBoolean(is);
				askToLoadAfterCrash = Utils.readBoolean(is);
			}
			
			// Settings version 5
			if (version < 5) {
				Calculator.resultDecimals = 6;
				magicStringCharacterLimit = 22;
				magicStringNumberFormat = ".6g";
			} else {
				Calculator.resultDecimals = Utils.readInt(is);
				magicStringCharacterLimit = Utils.readInt(is);
				magicStringNumberFormat = Utils.readLine(is);
			}
			
			// Settings version 6
			if (version >= 6) {
				Calculator.scales = new ArrayList<>();
				String name = Utils.readLine(is);
				// Stops at the first blank name line, the terminator written by writeToFile.
				while (!name.isBlank()) {
	                String abbr = Utils.readLine(is);
	                float potential = Float.parseFloat(Utils.readLine(is));
					Calculator.scales.add(new Calculator.PotentialScale(name, abbr, potential));
					
	                name = Utils.readLine(is);
				}
			}
			
			// Settings version 7
			if (version < 7) {
				ForLoop.iterationLimit = 1_000;
			} else {
				ForLoop.iterationLimit = Utils.readInt(is);
			}
			
			Message.setLogFiles(messageLog, errorLog);
		} catch (Exception e) {
			Message.logError(e, "Couldn't read settings.");
			resetToDefault();
			// resetToDefault keeps slot 0 untouched, so it is cleared here to avoid opening
			// whatever was read before the failure.
			recentProjects[0] = "";
			Message.logError(e, "Reverted to default settings.");
		}
	}

	/**
	 * Sets every persisted field and the mirrored state in other classes, creates the folders and
	 * sets the log files. recentProjects must already be allocated, because clearRecentProjects
	 * writes into it; slot 0 is kept.
	 */
	public static void resetToDefault() {
		openLastProject = true;
		showWelcome = true;
		showWorkflow = true;
		rememberRecentProjects = true;
		
		enableDebugging = false;
		
		windowMaximized = false;
		welcomeTipIndex = 0;
		windowWidth = 1200;
		windowHeight = 800;

		// Sash weighting:
		sashWeights = new int[] {1, 4};
		// 414 is binary 110011110, so headers 1, 2, 3, 4, 7 and 8 are shown.
		tableHeaders = 414;
		
		userName = System.getProperty("user.name");
		userAvatarFile = "res/avatars/icons8-person-30.png";
		// The name is resolved against the working directory; if no such file exists the path is
		// emptied so getScriptSource uses the remote script.
		setLocalScriptSource(Settings.defaultBasicScriptSource);
		
		if (!localScriptSourceFound()) {
			localScriptSource = "";
		}
		
		applicationsPath = appDataPath + "applications" + File.separator;
		ELNUploader.setHostURI("https://elabftw.host.uri/api/v2/");
		ELNUploader.setApiKey("");
		hiddenApplications = new String[0];
		
		autosaveMinutes = 15;
		autoLoadAfterCrash = false;
		askToLoadAfterCrash = true;
		plotZoomLevel = 1f;
		Calculator.resultDecimals = 6;
		magicStringCharacterLimit = 22;
		magicStringNumberFormat = ".6g";
		
		enablePlotSpeedMode = true;
		defaultToLinePlotLimit = 5000;
		suggestSpeedModeLimit = 1_000_000;
		speedModeTraceLimit = 100_000;
		speedModeReducedSize = 5_000;
		
		// Ten entries, matching numDateFormats, because writeToFile writes exactly that many.
		dateFormats = new String[] {
				"yyyy-MM-dd'T'HH:mm:ss[.SSSSSSS][.SSS]['Z']",		//ISO 8601
				"MM/dd/yyyy HH:mm:ss.SSS",							//Excel US
				"dd.MM.yyyy HH:mm:ss",								//Excel DE
				"dd/MM/yyyy HH:mm:ss",								//Excel UK
				"yyyy-MM-dd HH:mm:ss",								//Excel, DB
				"/yyyy/M/e/d/H/m/s[/SSS][/SS][/S]",					//ACADATA
				"/yyyy/M/'0'/d/H/m/s[/SSS][/SS][/S]",				//ACADATA
				"",
				"",
				"",
		};
		
		DataLoader.storeDfBuffer = showWorkflow;
		ForLoop.iterationLimit = 1_000;
		
		Message.logLevel = Message.Type.WARNING;
		// Creates the folder that the default log paths below point into.
		ensureAppDataPathExists();
		Message.setLogFiles(appDataPath + "message.log", appDataPath + "error.log");
				
		clearRecentProjects(true);
	}
	
	/**
	 * Returns the marker's previous value. True means the last session set it and never reached
	 * registerNoCrash. The marker is then set for this session. A missing marker file is logged
	 * and counts as no crash.
	 */
	public static boolean checkForCrash() {
		boolean crash = readRunning();
		writeRunning(true);
		return crash;
	}
	
	public static void registerNoCrash() {
		writeRunning(false);
	}

	private static boolean readRunning() {
		try (InputStream is = new FileInputStream(appDataPath + runningFilename)) {
			return Utils.readBoolean(is);
		} catch (IOException e) {
			Message.logError(e, "Unable to check for running instance.");
		}
		return false;
	}

	private static void writeRunning(boolean running) {
		try (OutputStream os = new FileOutputStream(appDataPath + runningFilename)) {
			Utils.writeBoolean(os, running);
		} catch (IOException e) {
			Message.logError(e, "Unable to register running instance.");
		}
	}
	
	public static boolean localScriptSourceFound() {
		File f = new File(localScriptSource);
		if(f.exists() && !f.isDirectory()) {
		    return true;
		}
		return false;
	}
	
	/**
	 * Map plots always use mapScriptSource; otherwise the local file is used only when requested
	 * and present.
	 */
	public static String getScriptSource(boolean local, boolean map) {
		if (map) {
			return mapScriptSource;
		} else {
			if (local && localScriptSourceFound()) {
				return localScriptSource;
			} else {
				return remoteScriptSource;
			}
		}
	}

	public static void setLocalScriptSource(String filename) {
		localScriptSource = new File(filename).getAbsolutePath();
	}
	
	public static void setWindowSize(Point p) {
		windowWidth = p.x;
		windowHeight = p.y;
	}

	public static String getLastProjectFilename() {
		return recentProjects[0];
	}
	
	/**
	 * With remembering on, the first match in slots 0 to 8 is found, and entries above it shift
	 * down one slot. For example, pushing C onto [A, B, C, ...] finds index 2 and gives [C, A, B,
	 * ...]. With no match the shift starts at slot 9, dropping the oldest. Entries must be
	 * non-null for equals. With remembering off, only slot 0 is replaced.
	 */
	public static void pushRecentProject(String filename) {
		if (rememberRecentProjects) {
			int oldIdx = numRecentProjects - 1;
			for (int i = 0; i < oldIdx; i++) {
				if (recentProjects[i].equals(filename)) {
					oldIdx = i;
					break;
				}
			}
			for (int i = oldIdx; i > 0; i--) {
				recentProjects[i] = recentProjects[i - 1];
			}
		}
		recentProjects[0] = filename;
	}
	
	public static void clearRecentProjects(boolean excludeLastProject) {
		// Excluding keeps slot 0, the last project, which openLastProject relies on.
		for (int i = excludeLastProject ? 1 : 0; i < Settings.numRecentProjects; i++) {
			recentProjects[i] = "";
		}
	}

	/**
	 * For tableHeaders 414, idx 3 gives true and idx 0 gives false.
	 */
	public static boolean getShowTableHeader(int idx) {
		if (((tableHeaders >> idx) & 1) == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Rebuilds the mask from scratch; for example {1, 2} gives 6. Indices are expected in 0 to 31,
	 * since int shifts wrap modulo 32.
	 */
	public static void setShowTableHeaders(int[] indices) {
		tableHeaders = 0;
		for (int i = 0; i < indices.length; i++) {
			tableHeaders |= (1 << indices[i]);
		}
	}

	/**
	 * Snapshots the menu's item labels in menu order.
	 */
	public static void updateTopApplications(Menu applications) {
		allTopApplications = new String[applications.getItemCount()];
		int itemIdx = 0;
		for (MenuItem item : applications.getItems()) {
			allTopApplications[itemIdx++] = item.getText();
		}
	}
	
	public static void setShowWorkflow(boolean showWorkflow) {
		Settings.showWorkflow = showWorkflow;
		DataLoader.storeDfBuffer = showWorkflow;
	}
}
