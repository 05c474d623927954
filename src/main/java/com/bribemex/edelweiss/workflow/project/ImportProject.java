/*
 * Imports a saved Edelweiss project (.ewp) into the open project. edit() asks for the file.
 * performAll() reads it through readProject(), appends it to the current project and outputs the
 * new top folder together with the nodes it holds. readProject() loads the file on a background
 * thread while a modal ProcessingDialog is shown on the calling thread. The reader closes that
 * dialog when it finishes, and the dialog's result decides whether the loaded project is returned
 * or discarded.
 */
package com.bribemex.edelweiss.workflow.project;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.GUIUtils;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.ProcessingDialog;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ImportProject extends Action {

	private static final long serialVersionUID = -984910306405110642L;
	private String filename;

	public ImportProject(Workflow workflow) {
		this(workflow, "");
	}

	public ImportProject(ImportProject other) {
		super(other);
		filename = other.filename;
	}

	public ImportProject(Workflow workflow, String filename) {
		super(workflow, Icons.ID.IMPORT_PROJECT, Show.NODE_DEFAULT);
		setAskMultiSelect(false);
		setUpdateGUI(true);
		setEditOnImport(true);
		this.filename = filename;
	}
	
	@Override
	public ImportProject copy() { return new ImportProject(this); }

	@Override
	public boolean edit() throws EdelweissException {
		String fn = GUIUtils.askForFilename(shell, SWT.OPEN, "Import Edelweiss project", filename,
				Utils.getPath(filename), new String[] { "*.ewp" }, new String[] { "Edelweiss project" });
		if (fn == null)
			return false;
		filename = fn;
		return super.edit();
	}

	@Override
	public void performAll() {
		// Output is cleared first, so a failed or aborted read leaves no output from an earlier
		// run.
		resetOutput();
		Project project = workflow.getProject();
		Project newProject = readProject(shell, display, filename);

		if (newProject == null)
			return;
		DataTreeNode newProjectFolder = project.appendProject(newProject);
		// The new folder comes first in the list; addAllNodes then collects the nodes it holds
		// into the same list.
		output = toList(newProjectFolder);
		newProjectFolder.addAllNodes(output);
		updateOutputOrigin();
		Message.log(Message.Type.INFO, print());
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) { return null; }

	@Override
	public String print() { return "Import project " + filename; }

	@Override
	public String inputDescription() {
		return "Input is ignored."; }

	public static Project readProject(Shell shell, Display display, String filename) {
		final ProcessingDialog pd = new ProcessingDialog(shell, "Loading", "Opening project "
				+ Utils.removePath(filename) + "...", Icons.ID.FOLDER);

		final Project readProject = new Project();

		// Collects detail text from readFromFile, which is appended to whichever error message is
		// shown.
		final StringBuilder errorMessage = new StringBuilder();
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					// A false result means a partial load: the user is warned, but the partly read
					// project can still be returned.
					if (!Project.readFromFile(readProject, filename, errorMessage))
						Message.showAndLogAsync(display, shell, Message.Type.ERROR,
								"An error occurred while opening the project! All items might not have been fully loaded. See the error log for details."
								+ errorMessage.toString());
				} catch (EdelweissException | ClassNotFoundException | ClassCastException | IOException | NullPointerException e) {
					Message.showAndLogErrorAsync(display, shell, e,
							"Couldn't open project! Please make sure that you have the latest Edelweiss version installed. "
							+ errorMessage.toString());
					return;
				} catch (Exception e) { // Just in case
					Message.logError(e,
							"Exception caught while reading project, possibly due to user aborting the process.");
					return;
				} finally {
					// Runs on every path, so pd.open() on the calling thread always returns.
					pd.closeAsync(display);
				}
			}
		};

		thread.start();

		// A false result from open() together with a non-empty project counts as success; any
		// other outcome interrupts the reader and returns null.
		if (!pd.open() && !readProject.isEmpty()) {
			return readProject;
		} else {
			thread.interrupt();
			Message.log(Message.Type.INFO, "Aborted opening project");
			return null;
		}
	}
}
