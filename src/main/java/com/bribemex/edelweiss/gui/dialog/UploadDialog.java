/*
 * Shows a modal dialog that uploads one local file to an experiment through an ELNUploader and
 * reports whether the upload went through. The user types an experiment ID or picks one from a
 * list fetched on a worker thread. The title of a typed ID is requested in the background when the
 * ID field loses focus. The upload itself runs on a worker thread while a ProcessingDialog blocks
 * the UI, and results come back through display.asyncExec. Cancel and a successful upload both
 * delete the local file.
 */
package com.bribemex.edelweiss.gui.dialog;

import com.bribemex.edelweiss.core.ELNUploader;
import com.bribemex.edelweiss.exception.HttpException;
import com.bribemex.edelweiss.exception.NonCriticalException;
import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class UploadDialog extends Dialog {

	/**
	 * Set to true only on the UI thread, after the uploader reports success; open returns it once
	 * the shell is disposed, so any other way of closing yields false.
	 */
	protected boolean success;
	protected Shell shell;
	/**
	 * Assigned in open after the widgets are built; background threads post back through it, so
	 * they rely on the dialog having been opened first.
	 */
	protected Display display;

	private ELNUploader uploader;
	/**
	 * Replaced by the renamed file when the upload thread renames it, so later deletes act on the
	 * current path.
	 */
	private File file;

	private Text lblExperimentTitle;
	private Text txtExptid;
	private Text txtFilename;
	private Text txtComment;

	/**
	 * Creates the dialog with the supplied parameters set.
	 * @param parent the parent shell
	 * @param uploader the uploader
	 * @param filename the file to upload
	 */
	public UploadDialog(Shell parent, ELNUploader uploader, String filename) {
		// Only stores the uploader and wraps the name in a File; nothing is read from disk until
		// the upload runs.
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		setText("Upload");
		this.uploader = uploader;
		file = new File(filename);
		success = false;
	}

	/**
	 * Opens the dialog and waits for user input.
	 * @return true if the user pressed the upload button and the file was uploaded successfully.
	 */
	public boolean open() {
		createContents();
		shell.open();
		shell.layout();
		display = getParent().getDisplay();
		// Pumps events until a button handler or the window frame disposes the shell; worker
		// threads reach the widgets only through asyncExec on this display.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return success;
	}

	/**
	 * Creates the contents of the dialog.
	 */
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setImage(Icons.get(Icons.ID.CLOUD_EXPORT));
		shell.setText(getText());
		shell.setLayout(new GridLayout(3, false));

		Label lblId = new Label(shell, SWT.NONE);
		lblId.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblId.setText("Experiment ID:");

		txtExptid = new Text(shell, SWT.BORDER);
		// Requesting the title on focus loss rather than on every keystroke sends at most one
		// request per edit of the ID.
		txtExptid.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent event) {
				updateExperimentTitle();
			}
		});
		GridData gd_txtExptid = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_txtExptid.minimumWidth = 50;
		txtExptid.setLayoutData(gd_txtExptid);

		Button btnChooseExperiment = new Button(shell, SWT.NONE);
		btnChooseExperiment.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnChooseExperiment.setText("Choose &experiment");
		btnChooseExperiment.setImage(Icons.get(Icons.ID.EXPERIMENT));
		btnChooseExperiment.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				chooseExperiment();
			}
		});

		// A read-only Text rather than a Label, so the title can be selected and copied; it spans
		// all three grid columns.
		lblExperimentTitle = new Text(shell, SWT.BORDER);
		lblExperimentTitle.setEditable(false);
		lblExperimentTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1));

		// Prefills ID and title from what the uploader already holds; a negative ID leaves both
		// fields empty.
		updateExperimentGUI();

		Label lblFileName = new Label(shell, SWT.NONE);
		lblFileName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblFileName.setText("File name:");

		txtFilename = new Text(shell, SWT.BORDER);
		txtFilename.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// Only the name is shown; if it is edited, the upload thread renames the file in its own
		// directory before sending it.
		txtFilename.setText(file.getName());

		Label lblComment = new Label(shell, SWT.NONE);
		lblComment.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblComment.setText("Comment:");

		txtComment = new Text(shell, SWT.BORDER);
		txtComment.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		Button btnUpload = new Button(shell, SWT.NONE);
		btnUpload.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		btnUpload.setText("&Upload");
		btnUpload.setImage(Icons.get(Icons.ID.CLOUD_EXPORT));
		btnUpload.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// uploadFile throws here only for an invalid ID; failures on its worker thread are
				// reported by that thread.
				try {
					uploadFile();
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Error uploading file.");
				}
			}
		});

		Button btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnCancel.setText("&Cancel");
		btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// The dialog deletes the file it was given even when nothing is uploaded.
					file.delete();
					shell.close();
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "An error occurred while closing the window.");
				}
			}
		});

		// Pressing Enter triggers the upload.
		shell.setDefaultButton(btnUpload);
		shell.pack();
	}

	/**
	 * Updates the experiment GUI for the specified experiment ID.
	 */
	protected void updateExperimentTitle() {
		try {
			// An empty or non-numeric ID lands in the outer catch, which clears both the
			// uploader's title and the title field.
			int id = parseExperimentID();
			// no change
			if (id == uploader.getExptID()) return;
			// set new ID
			uploader.setExptID(id);
			// The network request runs off the UI thread; only setText and pack are posted back,
			// because SWT widgets may only be touched on the UI thread.
			new Thread() {
				@Override
				public void run() {
					try {
						final String title = uploader.requestExperimentTitle();
						display.asyncExec(new Runnable() {
							@Override
							public void run() {
								try {
									lblExperimentTitle.setText(title);
									shell.pack();
								} catch (Exception e) {
									Message.logError(e, "Error setting experiment title.");
								}
							}
						});
					} catch (Exception e) {
						Message.logError(e, "Error fetching experiment title.");
					}
				}
			}.start();
		} catch (Exception e) {
			Message.logError(e, "Error updating experiment title.");
			uploader.setExperimentTitle("");
			lblExperimentTitle.setText("");
		}
	}

	/**
	 * Sets the experiment id and title according to the values in the uploader.
	 */
	private void updateExperimentGUI() {
		// A negative ID means no experiment is chosen yet.
		if (uploader.getExptID() < 0) { // not set
			txtExptid.setText("");
			lblExperimentTitle.setText("");
		} else {
			txtExptid.setText(Integer.toString(uploader.getExptID()));
			lblExperimentTitle.setText(uploader.getExperimentTitle());
			shell.pack();
		}
	}

	/**
	 * Shows a dialog of all experiments and allows the user to pick an experiment.
	 * The ID and title of the experiment are then set in the uploader and in the GUI.
	 */
	protected void chooseExperiment() {
		try {
			// Parallel lists filled by the worker: titles.get(i) is the title of ids.get(i).
			final ArrayList<String> titles = new ArrayList<>();
			final ArrayList<Integer> ids = new ArrayList<>();
			final ProcessingDialog pd = new ProcessingDialog(shell, "Choose experiment", "Requesting experiments...", Icons.ID.CLOUD_EXPORT);
			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						uploader.requestAllExperiments(titles, ids);
					} catch (Exception e) {
						Message.showAndLogErrorAsync(display, shell, e, "Error requesting experiments.");
					}
					// Runs after both success and failure, so pd.open always gets to return.
					pd.closeAsync(display);
				}
			};
			thread.start();
			// A true result from pd.open is treated as a user abort: the worker is interrupted,
			// and the NonCriticalException goes to the outer catch, which shows it.
			if (pd.open()) {
				thread.interrupt();
				throw new NonCriticalException("Request aborted!");
			}
			if (titles.isEmpty()) return;
			// indexOf gives the initial selection, or -1 when the current ID is absent, e.g. ID 7
			// against ids [3, 5].
			int idx = ids.indexOf(uploader.getExptID());
			idx = ListDialog.getListItem(shell, "Choose experiment", "Pick experiment to upload file to", titles, idx);
			// -1 means nothing was picked, so the uploader keeps its previous ID and title.
			if (idx == -1) return;
			int id = ids.get(idx);
			String title = titles.get(idx);
			uploader.setExptID(id);
			uploader.setExperimentTitle(title);
			updateExperimentGUI();
		} catch (Exception e) {
			Message.showAndLogError(shell, e, "Error choosing experiment.");
		}
	}

	/**
	 * Parses the ID first, so a bad ID throws to the Upload handler before any thread starts; the
	 * rest runs on a worker while a ProcessingDialog blocks.
	 */
	protected void uploadFile() throws HttpException, FileNotFoundException, ParseException {
		// make sure uploader has correct data:
		uploader.setExptID(parseExperimentID());
		// Widget text is read here on the UI thread; the worker uses only these final copies.
		final String filename = txtFilename.getText();
		final String comment = txtComment.getText();
		final ProcessingDialog pd = new ProcessingDialog(shell, "Upload", "Uploading file...", Icons.ID.CLOUD_EXPORT);
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					// Renames within the same directory, e.g. "data.csv" edited to "run1.csv"
					// becomes parent/run1.csv; if the rename fails, the file is uploaded under its
					// old name and a warning is logged.
					if (!file.getName().equals(filename)) {
						File renamed = new File(file.getParentFile(), filename);
						if (file.renameTo(renamed)) {
							file = renamed; // keep track of new filename
						} else Message.logWarning("Couldn't rename file to " + renamed.getName());
					}
					// A false result means an unexpected server response; the dialog stays open,
					// so the user can retry.
					if (uploader.uploadFile(file.toPath(), comment)) {
						display.asyncExec(new Runnable() {
							@Override
							public void run() {
								try {
									// The flag, the delete and the close all run on the UI thread,
									// after the upload has returned true.
									success = true;
									file.delete();
									Message.showAndLog(shell, Message.Type.INFO, "Upload sucessful!");
									shell.close();
								} catch (Exception e) {
									Message.showAndLog(shell, Message.Type.WARNING, "The upload was successful, but an error occurred while removing the local temporary file.");
								}
							}
						});
					} else {
						Message.showAndLogAsync(display, shell, Message.Type.WARNING, "Unexpected server response. File might not have been uploaded correctly. Please check message log for more details.");
					}
				} catch (Exception e) {
					Message.showAndLogErrorAsync(display, shell, e, "Error uploading file.");
				}
				// Reached after every outcome, so the blocking ProcessingDialog closes.
				pd.closeAsync(display);
			}
		};
		thread.start();
		// A true result is treated as a user abort: the worker is interrupted and a warning is
		// logged, and the dialog stays open.
		if (pd.open()) {
			thread.interrupt();
			Message.log(Message.Type.WARNING, "Upload interrupted by user.");
		}
	}

	/**
	 * @return the experiment ID as shown in the GUI
	 * @throws com.bribemex.edelweiss.exception.ParseException if the experiment ID is not a valid integer
	 */
	private int parseExperimentID() throws com.bribemex.edelweiss.exception.ParseException {
		// Any parse failure, such as empty text or a value outside the int range, becomes a
		// ParseException with a message for the user; the cause is only logged.
		try {
			return Integer.parseInt(txtExptid.getText());
		} catch (Exception e) {
			Message.logError(e, "Error parsing experiment ID.");
			throw new com.bribemex.edelweiss.exception.ParseException("Please input a valid experiment ID!");
		}
	}

	/**
	 * Opens a dialog for uploading a file.
	 * @param parent the parent shell
	 * @param uploader the uploader
	 * @param filename the file to be uploaded
	 * @return true if the file was successfully uploaded
	 */
	public static boolean uploadFile(Shell parent, ELNUploader uploader, String filename) {
		// Blocking entry point that builds the dialog and returns open's success flag.
		return new UploadDialog(parent, uploader, filename).open();
	}

}
