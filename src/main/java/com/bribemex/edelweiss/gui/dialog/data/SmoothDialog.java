/*
 * Runs a modal SWT dialog that edits a copy of a smoothing configuration and returns it. The
 * constructor builds the working copy and loads the project's data frame nodes. open() creates the
 * widgets and pumps events until the shell is disposed. OK runs updateResult, which writes every
 * widget value into the copy and only then sets result; Cancel or closing the window returns null.
 * Choosing an algorithm only changes which inputs are enabled, through updateAlgorithmGUI, and all
 * values are read together when OK is pressed.
 */
package com.bribemex.edelweiss.gui.dialog.data;

import static com.bribemex.edelweiss.workflow.data.ColumnFunction.Function.SMOOTH_RA;
import static com.bribemex.edelweiss.workflow.data.ColumnFunction.Function.SMOOTH_SGW;
import static com.bribemex.edelweiss.workflow.data.ColumnFunction.Function.SMOOTH_WH;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.gui.ColumnPicker;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Icons.ID;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.data.ColumnFunction;
import com.bribemex.edelweiss.workflow.data.ColumnFunction.Function;
import com.bribemex.edelweiss.workflow.data.ColumnFunction.Target;
import com.bribemex.edelweiss.workflow.data.smoothing.SmoothData;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class SmoothDialog extends Dialog {

	// Worksheets
	protected Shell shell;
	/**
	 * Object the dialog edits, built in the constructor from the smoother passed in; widget values
	 * are written into it only by updateResult.
	 */
	protected SmoothData editing = null;
	/**
	 * Stays null unless updateResult reaches its last line, so open() returns null after Cancel,
	 * after closing the window or after a failed OK.
	 */
	protected SmoothData result = null;
	/**
	 * The same list is passed to both ColumnPicker calls, so the combo indexes chosen at creation
	 * are resolved against the same nodes when OK is pressed.
	 */
	private ArrayList<DataTreeNode> dataframes = null;

	// GUI
	private Combo cmbTable;
	private Combo cmbData;
	private Combo cmbSelectBy;
	private Combo cmbFunction;
	private Combo cmbOutput;
	private Combo cmbSGW;
	private Label lblWindow;
	private Label lblDegree;
	private Label lblLambda;
	private Label lblSGW;
	private Spinner spnrWindow;
	private Spinner spnrDegree;
	private Text txtLambda;

	public SmoothDialog(Shell parent, Project project, SmoothData smoother) {
		// APPLICATION_MODAL blocks input to the application's other windows while the dialog is
		// open.
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		this.setText("Data smoothing");
		editing = new SmoothData(smoother);
		dataframes = project.getAllDataFrameNodes();
	}

	/**
	 * Opens the shell.
	 */
	public SmoothData open() {
		// Widgets must exist before the shell opens; the loop below then blocks the caller until
		// the shell is disposed by OK, Cancel or the window close box.
		createContents();
		shell.open();
		shell.layout();
		final Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return result;
	}

	/**
	 * Creates the contents of the shell.
	 */
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		shell.setImage(Icons.get(Icons.ID.SMOOTH));
		shell.setLayout(new GridLayout(2, false));

		// ===============================================
		// Data
		// ===============================================
		final Group grpData = new Group(shell, SWT.NONE);
		grpData.setText("Data");
		grpData.setLayout(new GridLayout(3, false));
		grpData.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

		Label lblTable = new Label(grpData, SWT.NONE);
		lblTable.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1));
		lblTable.setText("Table:");

		Label lblDataSeries = new Label(grpData, SWT.NONE);
		lblDataSeries.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1));
		lblDataSeries.setText("Data series:");

		Label lblSelectBy = new Label(grpData, SWT.NONE);
		lblSelectBy.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1));
		lblSelectBy.setText("Select by:");

		// Created after the three labels so that they land in the row below them in the
		// three-column grid; ColumnPicker then fills them and selects the entries for the edited
		// object's column A.
		cmbTable = new Combo(grpData, SWT.NONE | SWT.READ_ONLY);
		cmbData = new Combo(grpData, SWT.NONE | SWT.READ_ONLY);
		cmbSelectBy = new Combo(grpData, SWT.NONE | SWT.READ_ONLY);

		// Populate combos
		ColumnPicker.initializeCombosAndSelect (shell, editing.getColumnA(), dataframes, cmbTable, cmbSelectBy, cmbData, 1, 1, true);

		// ===============================================
		// Algorithm options
		// ===============================================
		final Group grpSmoothing = new Group(shell, SWT.NONE);
		grpSmoothing.setText("Smoothing");
		grpSmoothing.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		grpSmoothing.setLayout(new GridLayout(8, false));

		// Algorithm
		Label lblSmoothingAlgorithm = new Label(grpSmoothing, SWT.NONE);
		lblSmoothingAlgorithm.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblSmoothingAlgorithm.setText("Algorithm:");

		cmbFunction = new Combo(grpSmoothing, SWT.NONE | SWT.READ_ONLY);
		cmbFunction.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 5, 1));
		for (Function f : ColumnFunction.Function.SMOOTHING)
			cmbFunction.add(f.name);
		// The combo is read-only, so setText only selects an entry whose name matches;
		// updateAlgorithmGUI and updateResult later read the function back from this text.
		cmbFunction.setText(editing.getFunction().name);
		// The listener only refreshes which inputs are enabled; the edited object is updated once,
		// in updateResult.
		cmbFunction.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// Don't waste time updating the smoothing object here.
					// It is easier to do it all at once.
					updateAlgorithmGUI();
				} catch (Exception e) {
					Message.showAndLogError (shell, e, "Couldn't update the GUI.");
				}
			}
		});

		// Output
		Label lblOutput = new Label(grpSmoothing, SWT.NONE);
		lblOutput.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblOutput.setText("Output:");

		cmbOutput = new Combo(grpSmoothing, SWT.NONE | SWT.READ_ONLY);
		cmbOutput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		for (Target t : ColumnFunction.Target.shortChoices)
			cmbOutput.add(t.shortName);
		// Falls back to the first choice when the current target is not among the short choices:
		// indexOf gives -1, which becomes 0, so a combo index is always selected and updateResult
		// can index shortChoices with it.
		int idx = Utils.indexOf(ColumnFunction.Target.shortChoices, editing.getOutputTarget());
		if (idx < 0) idx = 0;
		cmbOutput.select(idx);

		// Window
		lblWindow = new Label(grpSmoothing, SWT.NONE);
		lblWindow.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblWindow.setText("Window size:");

		spnrWindow = new Spinner(grpSmoothing, SWT.BORDER);
		// A window range of 2 to 9999; SWT clamps setSelection to this range, so a stored window
		// of 1 would be shown and saved back as 2.
		spnrWindow.setMinimum(2);
		spnrWindow.setMaximum(9999);
		spnrWindow.setSelection(editing.getWindow());

		// Degree
		lblDegree = new Label(grpSmoothing, SWT.NONE);
		lblDegree.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblDegree.setText("Degree:");

		spnrDegree = new Spinner(grpSmoothing, SWT.BORDER);
		spnrDegree.setMinimum(1);
		// Degree is limited to 1 to 10, with the same clamping of the stored value.
		spnrDegree.setMaximum(10);
		spnrDegree.setSelection(editing.getDegree());

		// Lambda
		lblLambda = new Label(grpSmoothing, SWT.NONE);
		lblLambda.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblLambda.setText("Lambda:");

		txtLambda = new Text(grpSmoothing, SWT.NONE | SWT.BORDER);
		txtLambda.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		// Lambda is kept as text both ways; the dialog never parses it.
		txtLambda.setText(editing.getLambda());

		// SG weights
		lblSGW = new Label(grpSmoothing, SWT.NONE);
		lblSGW.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblSGW.setText("Weighting:");

		cmbSGW = new Combo(grpSmoothing, SWT.NONE | SWT.READ_ONLY);
		cmbSGW.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		for (String t : SmoothData.sgWeightNames)
			cmbSGW.add(t);
		// The weighting is stored as an index into sgWeightNames, the same list that fills this
		// combo.
		cmbSGW.select(editing.getSGWeighting());

		// ===============================================
		// Buttons
		// ===============================================
		final Button btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(ID.OK));
		// If updateResult throws, the error is shown and the shell stays open so the user can
		// correct the input; result is still null because it is assigned last.
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					updateResult();
					shell.close();
				} catch (Exception e) {
					Message.showAndLogError (shell, e, "Couldn't update the smoother.");
				}
			}
		});

		final Button btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnCancel.setText("Cancel");
		btnCancel.setImage(Icons.get(ID.CANCEL));
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					shell.close();
				} catch (Exception e) {
					Message.showAndLogError (shell, e, "An error occurred while closing the window.");
				}
			}
		});

		// Must run after every label, spinner and combo it touches has been created, so the
		// initial enabled state matches the edited function.
		updateAlgorithmGUI();
		shell.setDefaultButton(btnOk);
		shell.pack();
	}

	/**
	 * Copies every widget into the edited object, in declaration order; the column lookup runs
	 * first and can throw, before anything else is written.
	 */
	private void updateResult() throws ActionException {
		editing.setColumnA (ColumnPicker.getColumnSelection(dataframes, cmbTable, cmbSelectBy, cmbData));
		editing.setFunction (ColumnFunction.Function.withName(cmbFunction.getText()));
		// Never -1 here: the read-only combo was given a valid selection at creation and the user
		// can only pick another entry.
		editing.setOutputTarget (ColumnFunction.Target.shortChoices[cmbOutput.getSelectionIndex()]);
		editing.setWindow (spnrWindow.getSelection());
		editing.setDegree (spnrDegree.getSelection());
		editing.setLambda (txtLambda.getText());
		editing.setSGWeighting (cmbSGW.getSelectionIndex());
		result = editing;
	}

	/**
	 * Enables the inputs each algorithm uses. SMOOTH_WH gets degree and lambda but no window;
	 * SMOOTH_RA gets only the window; SMOOTH_SGW gets window, degree and weighting; any other
	 * smoothing function gets window and degree.
	 */
	private void updateAlgorithmGUI() {
		Function algo = ColumnFunction.Function.withName(cmbFunction.getText());
		lblWindow.setEnabled(algo != SMOOTH_WH);
		spnrWindow.setEnabled(algo != SMOOTH_WH);
		lblDegree.setEnabled(algo != SMOOTH_RA);
		spnrDegree.setEnabled(algo != SMOOTH_RA);
		lblLambda.setEnabled(algo == SMOOTH_WH);
		txtLambda.setEnabled(algo == SMOOTH_WH);
		lblSGW.setEnabled(algo == SMOOTH_SGW);
		cmbSGW.setEnabled(algo == SMOOTH_SGW);
	}

	// =====================================================================
	// Static
	// =====================================================================

	public static SmoothData getSmoothData(Shell parent, Project project, SmoothData smoother) {
		// Builds the dialog and blocks until it closes; returns the edited copy or null.
		return new SmoothDialog(parent, project, smoother).open();
	}
}
