/*
 * Loads every supported data table in a directory tree. Each directory's own files are loaded by
 * one loader. Each subdirectory gets a new project folder and a fresh FolderLoader that recurses
 * into it. performAll first clears this loader's outputs and filename list, then walks the
 * directory listing. Subfolders are therefore created and loaded before this folder's own files go
 * through autoDetectSettings and perform.
 */
package com.bribemex.edelweiss.workflow.table.loading;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.NonCriticalException;
import com.bribemex.edelweiss.gui.GUIUtils;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.Workflow;
import com.bribemex.edelweiss.workflow.table.DataLoader;

import java.io.File;

public class FolderLoader extends DataLoader {
	private static final long serialVersionUID = -7240132326462119330L;

	public FolderLoader(Workflow workflow, DataTreeNode location) {
		super(workflow, location);
		// No pathname is set here; edit supplies it.
		updateGUI = true;
		iconID = Icons.ID.LOAD_FOLDER;
	}

	public FolderLoader(Workflow workflow, DataTreeNode location, String pathname) {
		super(workflow, location);
		setPathname(pathname);
		updateGUI = true;
		iconID = Icons.ID.LOAD_FOLDER;
	}

	public FolderLoader(FolderLoader other) {
		super(other);
	}

	@Override
	public FolderLoader copy() {
		return new FolderLoader(this);
	}

	@Override
	public boolean edit() {
		String dirname = GUIUtils.askForPathname(shell, 4096, "Import all data tables from a folder "
				+ "including subfolders", getPathname());

		if (dirname == null)
			return false;

		// The separator is appended so the stored pathname ends the same way as the paths
		// loadSubfolder hands to child loaders.
		setPathname(dirname+File.separator);
		addEditEvent();
		return true;
	}

	@Override
	public void performAll() throws ActionException, NonCriticalException {
		Message.log(Message.Type.VERBOSE, "Loading data tables recursively from " + getPathname());

		resetOutput();
		// Starts each run with an empty filename list under this folder path; only bare file names
		// are added below.
		setFilenames(getPathname(), new String[0]);
		File folder = new File(getPathname());

		if (!folder.isDirectory())
			throw new ActionException("Folder not found! (" + getPathname() + ")");

		// load subfolders recursively and collect all supported files in this folder
		for (File file : folder.listFiles())
			if (file.isDirectory())
				loadSubfolder(file);
			else
				if (isSupportedFormat(file.getName()))
					addFilename(file.getName());

		// Runs after the whole listing, so every subfolder has already been created and loaded
		// before this folder's own files are handled.
		autoDetectSettings();
		perform();

		Message.log(Message.Type.INFO, "Recursive data loading complete.");
	}

	private void loadSubfolder(File folder) throws NonCriticalException {
		try {
			// The folder node is added to the project using this loader's first input and is
			// recorded as one of this loader's outputs.
			DataTreeNode subfolder = workflow.getProject().addFolder(folder.getName(), getFirstInput());
			addOutput(subfolder);
			FolderLoader l = new FolderLoader(workflow, subfolder, folder.getAbsolutePath() + File.separator);
			// An ActionException from any depth is logged here so sibling folders still load; a
			// NonCriticalException passes up to the caller.
			l.performAll();
		} catch (ActionException e) {
			Message.logError(e, "Couldn't read data from subfolder " + folder.getName());
		}
	}
}
