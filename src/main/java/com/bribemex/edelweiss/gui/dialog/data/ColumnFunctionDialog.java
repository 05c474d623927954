/*
 * Lets the user edit a ColumnFunction in a modal dialog: the function, two data series A and B
 * taken from one table, a constant c and an output target. The constructor builds a new
 * ColumnFunction from the one given, so the caller's object is not edited. Only OK copies the
 * widget state into it via updateResult and sets confirmed. open returns that object when
 * confirmed and null otherwise. A listener on the function combo enables just the inputs the
 * chosen function uses. It is also called once by hand so the initial state matches. ColumnPicker
 * fills the table, type and data combos and reads them back.
 */
package com.bribemex.edelweiss.gui.dialog.data;

import com.bribemex.edelweiss.core.Constant;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.gui.ColumnPicker;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.ButtonDialog;
import com.bribemex.edelweiss.workflow.data.ColumnFunction;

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

/**
 * A dialog for creating a {@link ColumnFunction}.
 */
@Deprecated
public class ColumnFunctionDialog extends Dialog {

	/**
	 * Working function edited by the dialog; the widgets' values are written into it only when OK
	 * succeeds.
	 */
	private ColumnFunction result;
	/**
	 * Set only by OK after updateResult succeeds; closing through the window frame or Cancel
	 * leaves it false, so open returns null.
	 */
	private boolean confirmed;
	private Shell shell;
	/**
	 * Captured once in the constructor; ColumnPicker maps the table combo's selection to these
	 * nodes.
	 */
	private ArrayList<DataTreeNode> dataframes;

	private Combo comboFunction;
	private Combo comboOutputTarget;
	/**
	 * The single table combo used for both series, so A and B always come from the same table.
	 */
	private Combo comboColATable;
	private Combo comboColAType;
	private Combo comboColAData;
	private Combo comboColBType;
	private Combo comboColBData;
	private Combo comboConstantC;

	/**
	 * Creates the dialog with the supplied data.
	 * @param parent the parent shell
	 * @param project the current project
	 * @param function the initial function (may be null, in which case a new function is created)
	 */
	@Deprecated
	public ColumnFunctionDialog(Shell parent, Project project, ColumnFunction function) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		setText("Perform mathematical function");
		// A snapshot of the project's data frame nodes; frames added while the dialog is open are
		// not listed.
		dataframes = project.getAllDataFrameNodes();
		// With no function given, a default ColumnFunction is edited instead.
		if (function == null) {
			result = new ColumnFunction();
		} else {
			result = new ColumnFunction(function);
		}
	}

	/**
	 * Opens the dialog and waits for user input. On success, returns a copy of the function provided in the constructor,
	 * updated according to user selection. Otherwise returns null.
	 * @return the output function object
	 */
	@Deprecated
	public ColumnFunction open() {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// confirmed is false after Cancel or a window close, so both return null.
		return confirmed ? result : null;
	}

	/**
	 * Creates the contents of the dialog.
	 */
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		shell.setImage(Icons.get(Icons.ID.MATH));
		// Two columns: a right-aligned label followed by its control.
		shell.setLayout(new GridLayout(2, false));

		Label lblFunction = new Label(shell, SWT.NONE);
		lblFunction.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblFunction.setText("Function:");

		comboFunction = new Combo(shell, SWT.READ_ONLY);
		comboFunction.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Each group adds a header entry "--- name ---" before its functions, e.g. two groups of
		// three functions give 8 entries; withName returns null for headers, and the listener
		// ignores them.
		for (int i = 0; i < ColumnFunction.Function.GROUPS.length; i++) {
			comboFunction.add("--- " + ColumnFunction.Function.GROUP_NAMES[i] + " ---");
			for (Object f : ColumnFunction.Function.GROUPS[i]) {
				comboFunction.add(((ColumnFunction.Function) f).name);
			}
		}

		Label lblOutputDescription = new Label(shell, SWT.NONE);
		lblOutputDescription.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblOutputDescription.setText("Output =");

		// Filled with the chosen function's description by the selection listener.
		final Label lblFunctionDescription = new Label(shell, SWT.NONE);

		Group grpData = new Group(shell, SWT.NONE);
		grpData.setLayout(new GridLayout(4, false));
		grpData.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		grpData.setText("Data");

		Label lblTable = new Label(grpData, SWT.NONE);
		lblTable.setText("Table:");

		comboColATable = new Combo(grpData, SWT.READ_ONLY);
		// Empty labels fill grid cells, so the following controls land in their intended columns
		// of the 4-column group.
		new Label(grpData, SWT.NONE);
		new Label(grpData, SWT.NONE);
		new Label(grpData, SWT.NONE);

		Label lblSelectBy = new Label(grpData, SWT.NONE);
		lblSelectBy.setText("Select by...");

		final Label lblColAData = new Label(grpData, SWT.NONE);
		lblColAData.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblColAData.setText("Data series A:");

		comboColAData = new Combo(grpData, SWT.READ_ONLY);

		final Button btnSwitchDataSeries = new Button(grpData, SWT.NONE);
		btnSwitchDataSeries.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 2));
		btnSwitchDataSeries.setText("Switch");
		btnSwitchDataSeries.setImage(Icons.get(Icons.ID.RESIZE_VER));

		comboColAType = new Combo(grpData, SWT.READ_ONLY);

		final Label lblColBData = new Label(grpData, SWT.NONE);
		lblColBData.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblColBData.setText("Data series B:");

		comboColBData = new Combo(grpData, SWT.READ_ONLY);

		comboColBType = new Combo(grpData, SWT.READ_ONLY);

		// Both series are initialised against the one table combo; the switch button swaps A's and
		// B's type and data selections and passes that same combo for both sides.
		ColumnPicker.initializeCombosAndSelect(shell, result.getColumnA(), dataframes, comboColATable, comboColAType, comboColAData, 3, 1, true);
		ColumnPicker.initializeCombosAndSelect(shell, result.getColumnB(), dataframes, comboColATable, comboColBType, comboColBData, 0, 1, false);
		ColumnPicker.initializeSwitchColumnsButton(shell, dataframes, btnSwitchDataSeries, comboColATable, comboColAType, comboColAData, comboColATable, comboColBType, comboColBData, null);

		final Label lblConstantC = new Label(grpData, SWT.NONE);
		lblConstantC.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblConstantC.setText("Constant c:");

		comboConstantC = new Combo(grpData, SWT.BORDER);
		GridData gridDataConstC = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gridDataConstC.widthHint = 200;
		comboConstantC.setLayoutData(gridDataConstC);
		// The first entry is the function's current constant, and it is selected; meta-data
		// suggestions are appended after it.
		comboConstantC.add(result.getConstantC());
		comboConstantC.select(0);
		// Add suggestions from meta data:
		try {
			// Each meta-data column from index 1 on contributes its first element's value string,
			// e.g. 4 columns add 3 suggestions; any failure, such as no column A, only logs
			// verbosely and keeps the current value.
			DataFrame meta = result.getColumnA().getDataFrame().getTableMetaData();
			for (int i = 1; i < meta.getNumColumns(); i++) {
				comboConstantC.add(meta.getColumn(i).getElementValueString(0));
			}
		} catch (Exception e) {
			Message.log(Message.Type.VERBOSE, "Could not add all meta data suggestions: " + e.getMessage());
		}

		final Button btnPhysicalConstant = new Button(grpData, SWT.NONE);
		btnPhysicalConstant.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnPhysicalConstant.setText("Physical constant");
		btnPhysicalConstant.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// Returns null when dismissed; otherwise the combo text is replaced with the
					// constant's printed value.
					Constant.PhysicalConstant choice = ButtonDialog.getListItem(shell, "Physical constant", "Choose a physical constant", Constant.PhysicalConstant.values(), 1);
					if (choice != null) {
						comboConstantC.setText(choice.c.print());
					}
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't add a physical constant.");
				}
			}
		});

		SelectionAdapter comboFunctionSelectionAdapter = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					String functionName = comboFunction.getText();
					ColumnFunction.Function f = ColumnFunction.Function.withName(functionName);
					// On a group header the previous enabled states and description are kept.
					if (f == null) { // group label or error
						return;
					}
					lblFunctionDescription.setText(f.description);
					lblColAData.setEnabled(f.enableA);
					comboColAType.setEnabled(f.enableA);
					comboColAData.setEnabled(f.enableA);
					lblColBData.setEnabled(f.enableB);
					comboColBType.setEnabled(f.enableB);
					comboColBData.setEnabled(f.enableB);
					btnSwitchDataSeries.setEnabled(f.enableB);
					lblConstantC.setEnabled(f.enableC);
					comboConstantC.setEnabled(f.enableC);
					btnPhysicalConstant.setEnabled(f.enableC);
					// Re-layout and pack let the dialog resize to the new description's length.
					shell.layout();
					shell.pack();
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't select the function.");
				}
			}
		};
		comboFunction.addSelectionListener(comboFunctionSelectionAdapter);
		// setText does not fire selection events, so the listener is called directly to sync the
		// widgets; it never reads the event, so null is accepted.
		comboFunction.setText(result.getFunction().name);
		comboFunctionSelectionAdapter.widgetSelected(null);

		Label lblOutput = new Label(shell, SWT.NONE);
		lblOutput.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblOutput.setText("Output:");

		comboOutputTarget = new Combo(shell, SWT.READ_ONLY);
		comboOutputTarget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		for (ColumnFunction.Target target : ColumnFunction.Target.choices) {
			comboOutputTarget.add(target.name);
		}
		// Entries are added in Target.choices order and selected by the target's ordinal, so the
		// two orders must match.
		comboOutputTarget.select(result.getOutputTarget().ordinal());

		Button btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(Icons.ID.OK));
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// If updateResult throws, confirmed stays false and the dialog stays open for
					// correction.
					updateResult();
					confirmed = true;
					shell.close();
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't update the function.");
				}
			}
		});

		Button btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnCancel.setText("Cancel");
		btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// Clearing result is redundant for the return value, since confirmed is
					// already false.
					result = null;
					shell.close();
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "An error occurred while closing the window.");
				}
			}
		});

		shell.setDefaultButton(btnOk);
		shell.pack();
	}

	/**
	 * Reads every widget back into result, including series B and c even when they are disabled;
	 * the first input is set to the node chosen in the shared table combo, and the output target
	 * to its selection index.
	 */
	private void updateResult() {
		result.setFunction(ColumnFunction.Function.withName(comboFunction.getText()));
		result.setColumnA(ColumnPicker.getColumnSelection(dataframes, comboColATable, comboColAType, comboColAData));
		result.setColumnB(ColumnPicker.getColumnSelection(dataframes, comboColATable, comboColBType, comboColBData));
		result.updateFirstInput(ColumnPicker.getNode(dataframes, comboColATable));
		result.setConstantC(comboConstantC.getText());
		result.setOutputTargetIdx(comboOutputTarget.getSelectionIndex());
	}

	/**
	 * Opens the ColumnFunctionDialog and returns the result.
	 * @param parent the parent shell
	 * @param project the project
	 * @param function the initial function (may be null)
	 * @return the function
	 * @see #open()
	 */
	@Deprecated
	public static ColumnFunction getFunction(Shell parent, Project project, ColumnFunction function) {
		// Blocking entry point; returns the edited function, or null if the dialog was not
		// confirmed.
		return new ColumnFunctionDialog(parent, project, function).open();
	}
}
