/*
 * Shows a modal SWT window for setting up a curve fit and returns the chosen settings as a
 * CurveFitter. The constructor builds a new CurveFitter from the one passed in and gathers the
 * project's data-frame nodes. open() then builds the widgets from that object's current values,
 * runs the event loop until the shell is disposed, and returns the result field. result is set
 * only in updateResult, which the OK handler calls before closing, so Cancel or the window's close
 * box yields null. All three column pickers share the one table combo, so the X, Y and weight
 * columns are chosen from a single table.
 */
package com.bribemex.edelweiss.gui.dialog.data;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.gui.ColumnPicker;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.data.CurveFitter;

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

public class CurveFitterDialog extends Dialog {
	private ArrayList<DataTreeNode> dataframes;
	/**
	 * editing is the working object that updateResult fills in from the widgets; result stays null
	 * until OK completes and is what open() returns.
	 */
	protected CurveFitter editing, result;
	protected Shell shell;
	private Combo comboXColTable, comboXColType, comboXCol, comboYColType,
			comboYCol, comboWeightsType, comboWeights;
	private Button btnSpecifyWeights, btnCreatePlot;
	private Combo comboFunction;
	private Label lblFunctionDefinition;
	private Label lblFunctionDescription;

	/**
	 * The dialog edits a CurveFitter constructed from fitter, not fitter itself. The list of
	 * data-frame nodes is read once here, so tables added while the dialog is open do not appear
	 * in it.
	 */
	public CurveFitterDialog(Shell parent, Project project, CurveFitter fitter) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		setText("Curve fitting");
		this.editing = new CurveFitter(fitter);
		this.dataframes = project.getAllDataFrameNodes();
	}

	/**
	 * Blocks the caller by pumping the parent display's events until the shell is disposed by OK,
	 * Cancel or the close box; returns null unless updateResult ran to the end.
	 */
	public CurveFitter open() {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return result;
	}

	private void createContents() {
		// getStyle() carries the DIALOG_TRIM and APPLICATION_MODAL bits from the constructor, so
		// the parent window is blocked while this shell is open.
		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		shell.setImage(Icons.get(Icons.ID.FIT));
		shell.setLayout(new GridLayout(2, false));

		Group grpData = new Group(shell, SWT.NONE);
		grpData.setLayout(new GridLayout(3, false));
		grpData.setLayoutData(new GridData(GridData.FILL, GridData.CENTER,
				false, false, 2, 1));
		grpData.setText("Data");

		Label lblTable = new Label(grpData, SWT.NONE);
		lblTable.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		lblTable.setText("Table:");
		comboXColTable = new Combo(grpData, SWT.READ_ONLY);

		new Label(grpData, SWT.NONE);

		new Label(grpData, SWT.NONE);
		Label lblSelectBy = new Label(grpData, SWT.NONE);
		lblSelectBy.setText("Select by...");

		Label lblXColData = new Label(grpData, SWT.NONE);
		lblXColData.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		lblXColData.setText("X data:");
		comboXCol = new Combo(grpData, SWT.READ_ONLY);
		comboXColType = new Combo(grpData, SWT.READ_ONLY);

		Label lblYColData = new Label(grpData, SWT.NONE);
		lblYColData.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		lblYColData.setText("Y data:");
		comboYCol = new Combo(grpData, SWT.READ_ONLY);
		comboYColType = new Combo(grpData, SWT.READ_ONLY);

		btnSpecifyWeights = new Button(grpData, SWT.CHECK);
		btnSpecifyWeights.setAlignment(SWT.RIGHT);
		btnSpecifyWeights.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				try {
					// The checkbox's new state drives both weight combos; updateEnableWeights also
					// writes that state back to the checkbox, which already holds it here.
					updateEnableWeights(btnSpecifyWeights.getSelection());
				} catch (Exception e) {
					Message.showAndLogError(shell, e,
							"Couldn't specify weights.");
				}
			}
		});
		btnSpecifyWeights.setText("Weights:");
		comboWeights = new Combo(grpData, SWT.READ_ONLY);
		comboWeightsType = new Combo(grpData, SWT.READ_ONLY);
		// Must run after both weight combos exist. A fitter with no weight column starts with the
		// checkbox cleared and the weight combos disabled.
		updateEnableWeights(editing.getWeightCol() != null);

		// select table and columns
		ColumnPicker.initializeCombosAndSelect(shell, editing.getxCol(),
				dataframes, comboXColTable, comboXColType, comboXCol, 2, 1,
				true);
		// Each call passes the same comboXColTable, so the Y and weight pickers work on the table
		// shared with the X picker; editing.getWeightCol() may be null here when no weights were
		// set.
		ColumnPicker.initializeCombosAndSelect(shell, editing.getyCol(),
				dataframes, comboXColTable, comboYColType, comboYCol, 0, 1,
				false);
		ColumnPicker.initializeCombosAndSelect(shell, editing.getWeightCol(),
				dataframes, comboXColTable, comboWeightsType, comboWeights, 0,
				1, false);

		// Function selection
		Group grpFunction = new Group(shell, SWT.NONE);
		grpFunction.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
				false, 2, 1));
		grpFunction.setText("Function");
		grpFunction.setLayout(new GridLayout(2, false));
		comboFunction = new Combo(grpFunction, SWT.READ_ONLY);
		comboFunction.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
				false, 1, 1));
		comboFunction.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				try {
					updateFunctionLabels();
				} catch (Exception e) {
					Message.showAndLogError(shell, e,
							"Couldn't update function information.");
				}
			}
		});
		// Items are added in FunctionType.values() order, so a combo index maps straight to an
		// enum constant in updateFunctionLabels and in setFunctionIdx.
		for (CurveFitter.FunctionType f : CurveFitter.FunctionType.values())
			comboFunction.add(f.name);
		comboFunction.select(editing.getFunctionIdx());
		lblFunctionDefinition = new Label(grpFunction, SWT.NONE);
		lblFunctionDefinition.setLayoutData(new GridData(GridData.FILL,
				GridData.CENTER, true, false, 1, 1));
		new Label(grpFunction, SWT.NONE);
		lblFunctionDescription = new Label(grpFunction, SWT.NONE);
		lblFunctionDescription.setLayoutData(new GridData(GridData.FILL,
				GridData.CENTER, false, false, 1, 1));
		// Called once, after both labels exist, so they show the initially selected function
		// before any selection event fires.
		updateFunctionLabels();

		Group grpOutput = new Group(shell, SWT.NONE);
		grpOutput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
				false, 2, 1));
		grpOutput.setText("Output");
		grpOutput.setLayout(new GridLayout(1, false));
		btnCreatePlot = new Button(grpOutput, SWT.CHECK);
		btnCreatePlot.setText("Create a new plot with the fitted curves");
		btnCreatePlot.setSelection(editing.isCreatePlot());

		Button btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1,
				1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(Icons.ID.OK));
		btnOk.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				try {
					// If updateResult throws, close is skipped. The error is shown, the dialog
					// stays open and result keeps its old value, but fields set before the failure
					// remain changed on editing.
					updateResult();
					shell.close();
				} catch (Exception e) {
					Message.showAndLogError(shell, e,
							"Couldn't update the curve fitter.");
				}
			}
		});
		Button btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
				1, 1));
		btnCancel.setText("Cancel");
		btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
		btnCancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				try {
					shell.close();
				} catch (Exception e) {
					Message.showAndLogError(shell, e,
							"An error occurred while closing the window.");
				}
			}
		});

		// Pressing Enter in the dialog triggers OK.
		shell.setDefaultButton(btnOk);
		shell.pack();
	}

	/**
	 * Called when the user selects OK. Updates the curve fitter object with
	 * their selections.
	 */
	protected void updateResult() {
		editing.setxCol(ColumnPicker.getColumnSelection(dataframes,
				comboXColTable, comboXColType, comboXCol));
		editing.setyCol(ColumnPicker.getColumnSelection(dataframes,
				comboXColTable, comboYColType, comboYCol));
		// With the checkbox cleared, any weight column is removed from editing, even one present
		// when the dialog opened, and the weight combos' contents are ignored.
		if (btnSpecifyWeights.getSelection())
			editing.setWeightCol(ColumnPicker.getColumnSelection(dataframes,
					comboXColTable, comboWeightsType, comboWeights));
		else
			editing.removeWeightCol();
		// The node selected in the shared table combo is passed to updateFirstInput after all
		// columns have been set.
		editing.updateFirstInput(ColumnPicker.getNode(dataframes,
				comboXColTable));
		// The index is stored as is; it is a FunctionType ordinal because of the order used to
		// fill the combo.
		editing.setFunctionIdx(comboFunction.getSelectionIndex());
		editing.setCreatePlot(btnCreatePlot.getSelection());
		result = editing;
	}

	/**
	 * Enables or disables the weight selection.
	 * 
	 * @param enabled whether weights are specified
	 */
	private void updateEnableWeights(boolean enabled) {
		comboWeightsType.setEnabled(enabled);
		comboWeights.setEnabled(enabled);
		// Keeping the checkbox in step lets the first call from createContents set its state from
		// editing.
		btnSpecifyWeights.setSelection(enabled);
	}

	/**
	 * Updates the labels describing the selected fitting function.
	 */
	private void updateFunctionLabels() {
		// Because the combo is filled from values(), selection index 2, for example, gives
		// values()[2], and that constant's definition and description are shown.
		CurveFitter.FunctionType function = CurveFitter.FunctionType.values()[comboFunction
				.getSelectionIndex()];
		lblFunctionDefinition.setText(function.definition);
		lblFunctionDescription.setText(function.description);
	}

	/**
	 * Creates and opens a curve fitter dialog, and returns the updated curve
	 * fitter.
	 */
	public static CurveFitter getCurveFitter(Shell parent, Project project,
			CurveFitter fitter) {
		return new CurveFitterDialog(parent, project, fitter).open();
	}
}
