/*
 * Lets the user edit a copy of a table-creation action: a name plus start, end, step and number of
 * points. A radio button marks one of the four numbers as the value to derive; its field is
 * disabled and its value is left to the action's calculate. Whenever the radio choice changes or a
 * number field loses focus, the handlers read all fields into the copy through updateResult, call
 * calculate and write everything back through updateGUI. OK stores the copy as the result and
 * closes, while Cancel or closing the window leaves the result null. Errors during this live
 * recalculation are only logged, but errors on OK are shown to the user.
 */
package com.bribemex.edelweiss.gui.dialog.table;

import com.bribemex.edelweiss.core.Constant;
import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.data.CreateNewTable;
import com.bribemex.edelweiss.workflow.data.CreateNewTable.CALCULATE;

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

/** Interactively edit a {@link CreateNewTable} action. */
public class CreateNewTableDialog extends Dialog {

	/**
	 * Working copy built in the constructor; edits go here, not to the caller's action.
	 */
	protected CreateNewTable	editing;
	/**
	 * Null until OK's updateResult succeeds.
	 */
	protected CreateNewTable	result;
	protected Shell				shell;

	private Text				txtName;
	private Text				txtStart;
	private Text				txtEnd;
	private Text				txtStep;
	private Text				txtNumPoints;
	private Button				btnStart;
	private Button				btnEnd;
	private Button				btnStep;
	private Button				btnNumPoints;
	private Button				btnOk;
	private Button				btnCancel;

	/** Initializes the create new table dialog
	 * @param parent A parent shell
	 * @param action An existing action (for interactive editing) */
	public CreateNewTableDialog(Shell parent, CreateNewTable action) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		setText("Create new table");
		editing = new CreateNewTable(action);
	}

	/** Opens the dialog
	 * @return The (possibly changed) Create New Table action, or <code>null</code> if the user cancels */
	public CreateNewTable open() {
		createContents();
		shell.open();
		shell.layout();

		Display display = getParent().getDisplay();
		// Modal loop that blocks until shell.close disposes the shell.
		while (!shell.isDisposed())
			if (!display.readAndDispatch())
				display.sleep();

		return result;
	}

	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setImage(Icons.get(Icons.ID.ADD_DATA));
		shell.setText(getText());
		// Four columns: the name field spans two after its label, with the "Auto:" caption above
		// the radio column; each number row has a label spanning two cells, its text field and its
		// radio button.
		shell.setLayout(new GridLayout(4, false));

		// Shared by the four radio buttons. It reads the new radio state and the typed values,
		// lets the action recompute, then refreshes all fields and their enabled states. If
		// parsing fails, the failure is only logged and updateGUI is skipped, so the fields keep
		// what was typed.
		SelectionAdapter changeCalculationListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					updateResult();
					editing.calculate();
					updateGUI();
				} catch (Exception e) {
					Message.logError(e, "Calculation change exception.");
				}
			}
		};

		Label lblName = new Label(shell, SWT.NONE);
		lblName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblName.setText("Name:");
		txtName = new Text(shell, SWT.BORDER);
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		txtName.setText(editing.name);
		// The name starts preselected, so typing replaces it.
		txtName.selectAll();

		Label lblAuto = new Label(shell, SWT.NONE);
		lblAuto.setText("Auto:");

		Label lblStart = new Label(shell, SWT.NONE);
		lblStart.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 2, 1));
		lblStart.setText("Start:");
		txtStart = new Text(shell, SWT.BORDER);
		txtStart.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// The four radios share the shell as parent, so SWT treats them as one group and a click
		// leaves only one of them selected.
		btnStart = new Button(shell, SWT.RADIO);
		btnStart.addSelectionListener(changeCalculationListener);

		Label lblEnd = new Label(shell, SWT.NONE);
		lblEnd.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 2, 1));
		lblEnd.setText("End:");
		txtEnd = new Text(shell, SWT.BORDER);
		txtEnd.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnEnd = new Button(shell, SWT.RADIO);
		btnEnd.addSelectionListener(changeCalculationListener);

		Label lblStep = new Label(shell, SWT.NONE);
		lblStep.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 2, 1));
		lblStep.setText("Step:");
		txtStep = new Text(shell, SWT.BORDER);
		txtStep.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnStep = new Button(shell, SWT.RADIO);
		btnStep.addSelectionListener(changeCalculationListener);

		Label lblNumberOfPoints = new Label(shell, SWT.NONE);
		lblNumberOfPoints.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 2, 1));
		lblNumberOfPoints.setText("Number of points:");
		txtNumPoints = new Text(shell, SWT.BORDER);
		txtNumPoints.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnNumPoints = new Button(shell, SWT.RADIO);
		btnNumPoints.addSelectionListener(changeCalculationListener);

		btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		btnOk.setText("&OK");
		btnOk.setImage(Icons.get(Icons.ID.OK));
		// result is set only after updateResult has parsed every field; on a parse failure the
		// error is shown, the dialog stays open and result stays null.
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					updateResult();
					result = editing;
					shell.close();
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Error updating result.");
				}
			}
		});
		btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		btnCancel.setText("&Cancel");
		btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					shell.close();
				} catch (Exception e) {
					Message.showAndLogError(shell, e);
				}
			}
		});

		// Fills the number fields and the radio state from the copy before pack, so the shell is
		// sized to real content.
		updateGUI();
		shell.setDefaultButton(btnOk);
		shell.pack();

		// Selecting all on focus lets typing replace the value. Leaving a field runs the same
		// recompute as the radio listener, so the derived value stays current while editing.
		FocusAdapter editTextListener = new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent event) {
				try {
					((Text) event.widget).selectAll();
				} catch (Exception e) {
					Message.logError(e, "Focus gained exception.");
				}
			}

			@Override
			public void focusLost(FocusEvent event) {
				try {
					updateResult();
					editing.calculate();
					updateGUI();
				} catch (Exception e) {
					Message.logError(e, "Focus lost exception.");
				}
			}
		};

		txtStart.addFocusListener(editTextListener);
		txtEnd.addFocusListener(editTextListener);
		txtStep.addFocusListener(editTextListener);
		txtNumPoints.addFocusListener(editTextListener);
	}

	/**
	 * Writes the four values into their fields; for example, start 0 shows as "0.0" and numPoints
	 * 11 as "11". It then selects the radio of the derived value and disables only that value's
	 * field. If calculate matches none of the four modes, no radio is changed and all four fields
	 * are enabled.
	 */
	protected void updateGUI() {
		txtStart.setText(Double.toString(editing.start));
		txtEnd.setText(Double.toString(editing.end));
		txtStep.setText(Double.toString(editing.step));
		txtNumPoints.setText(Integer.toString(editing.numPoints));

		if (editing.calculate == CALCULATE.START)
			btnStart.setSelection(true);
		else if (editing.calculate == CALCULATE.END)
			btnEnd.setSelection(true);
		else if (editing.calculate == CALCULATE.STEP)
			btnStep.setSelection(true);
		else if (editing.calculate == CALCULATE.NUM)
			btnNumPoints.setSelection(true);

		txtStart.setEnabled(editing.calculate != CALCULATE.START);
		txtEnd.setEnabled(editing.calculate != CALCULATE.END);
		txtStep.setEnabled(editing.calculate != CALCULATE.STEP);
		txtNumPoints.setEnabled(editing.calculate != CALCULATE.NUM);
	}

	/**
	 * Fields are assigned one by one, so a parse failure part-way leaves the earlier assignments
	 * in the copy. The three doubles are parsed through Constant, but the point count must be a
	 * plain integer: "11" parses, while "11.0" throws NumberFormatException. If no radio is
	 * selected, calculate keeps its previous value.
	 */
	protected void updateResult() throws ParseException {
		editing.name = txtName.getText();
		if (btnStart.getSelection())
			editing.calculate = CALCULATE.START;
		else if (btnEnd.getSelection())
			editing.calculate = CALCULATE.END;
		else if (btnStep.getSelection())
			editing.calculate = CALCULATE.STEP;
		else if (btnNumPoints.getSelection())
			editing.calculate = CALCULATE.NUM;
		editing.start = new Constant(txtStart.getText()).getValue();
		editing.end = new Constant(txtEnd.getText()).getValue();
		editing.step = new Constant(txtStep.getText()).getValue();
		editing.numPoints = Integer.parseInt(txtNumPoints.getText());
	}

	/** Interactively ask the user to edit a {@link CreateNewTable} object. Note: No changes are applied to the input action.
	 * 
	 * @param parent Parent shell
	 * @param action An input action to start from.
	 * @return The (possibly edited) new action. */
	public static CreateNewTable getCreateNewTable(Shell parent, CreateNewTable action) {
		// Returns null if the user cancels.
		return new CreateNewTableDialog(parent, action).open();
	}
}
