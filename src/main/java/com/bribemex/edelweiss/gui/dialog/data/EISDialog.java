/*
 * Shows a modal SWT window for setting up the processing of time-domain EIS data and returns the
 * chosen settings as an EISProcessor. The constructor gathers the project's data-frame nodes and
 * builds a new EISProcessor from the given one. open() builds the widgets from its values, pumps
 * events until the shell is disposed, and returns result. The time, potential, current and
 * optional grouping columns all share one table combo. One of five radio buttons picks the
 * calculation type, and updateEnableOptions enables the N fields only for the types that use them.
 * result is set only when OK passes through updateResult, so Cancel returns null.
 */
package com.bribemex.edelweiss.gui.dialog.data;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.gui.ColumnPicker;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.data.EISProcessor;
import com.bribemex.edelweiss.workflow.data.EISProcessor.CalculationType;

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
import org.eclipse.swt.widgets.Text;

public class EISDialog extends Dialog {
	/**
	 * editing is the working object filled in by updateResult; result stays null until OK
	 * completes and is what open() returns.
	 */
	protected EISProcessor editing, result;
	protected Shell shell;
	private ArrayList<DataTreeNode> dataframes;
	private Combo comboSplitColTable, comboSplitColType, comboColTType,
			comboColEType, comboColIType, comboSplitColData, comboColTData,
			comboColEData, comboColIData;
	private Button btnSplitByFreq, btnCalculateEisQuality, btnCalculatePEIS,
			btnCalculateGEIS, btnCalculateFTSpectra, btnCalculateFullImpedance;
	private Text textQualityN, textHarmonicN;
	private Label lblQualityN, lblHarmonicN;

	public EISDialog(Shell parent, Project project, EISProcessor processor) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		setText("Process EIS time domain data");
		this.dataframes = project.getAllDataFrameNodes();
		// The dialog edits an EISProcessor constructed from processor, not processor itself; the
		// data-frame list above is read once, when the dialog is created.
		this.editing = new EISProcessor(processor);
	}

	/**
	 * Blocks the caller by pumping the parent display's events until the shell is disposed;
	 * returns null unless updateResult ran to the end.
	 */
	public EISProcessor open() {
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
		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		shell.setImage(Icons.get(Icons.ID.SPECTRUM));
		// Two equal-width columns: the groups span both, and OK and Cancel share the last row at
		// equal width.
		shell.setLayout(new GridLayout(2, true));

		// select the input columns
		Group grpData = new Group(shell, SWT.NONE);
		grpData.setLayout(new GridLayout(3, false));
		grpData.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false,
				2, 1));
		grpData.setText("Data");

		Label lblTable = new Label(grpData, SWT.NONE);
		lblTable.setText("Table:");
		comboSplitColTable = new Combo(grpData, SWT.READ_ONLY);

		new Label(grpData, SWT.NONE);

		new Label(grpData, SWT.NONE);
		Label lblSelectBy = new Label(grpData, SWT.NONE);
		lblSelectBy.setText("Select by...");

		btnSplitByFreq = new Button(grpData, SWT.CHECK);
		btnSplitByFreq.setAlignment(SWT.RIGHT);
		btnSplitByFreq.setText("Group data:");
		btnSplitByFreq.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				try {
					// Toggling the checkbox enables or disables the grouping combos;
					// updateEnableSplit writes the same state back to the checkbox.
					updateEnableSplit(btnSplitByFreq.getSelection());
				} catch (Exception e) {
					Message.showAndLogError(shell, e);
				}
			}
		});
		comboSplitColData = new Combo(grpData, SWT.READ_ONLY);
		comboSplitColType = new Combo(grpData, SWT.READ_ONLY);

		Label lblColTData = new Label(grpData, SWT.NONE);
		lblColTData.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		lblColTData.setText("Time data:");
		comboColTData = new Combo(grpData, SWT.READ_ONLY);
		comboColTType = new Combo(grpData, SWT.READ_ONLY);

		Label lblColVData = new Label(grpData, SWT.NONE);
		lblColVData.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		lblColVData.setText("Potential data:");
		comboColEData = new Combo(grpData, SWT.READ_ONLY);
		comboColEType = new Combo(grpData, SWT.READ_ONLY);

		Label lblColIData = new Label(grpData, SWT.NONE);
		lblColIData.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		lblColIData.setText("Current data:");
		comboColIData = new Combo(grpData, SWT.READ_ONLY);
		comboColIType = new Combo(grpData, SWT.READ_ONLY);

		ColumnPicker.initializeCombosAndSelect(shell, editing.getColT(),
				dataframes, comboSplitColTable, comboColTType, comboColTData,
				2, 1, true);
		ColumnPicker.initializeCombosAndSelect(shell, editing.getColE(),
				dataframes, comboSplitColTable, comboColEType, comboColEData,
				0, 1, false);
		ColumnPicker.initializeCombosAndSelect(shell, editing.getColI(),
				dataframes, comboSplitColTable, comboColIType, comboColIData,
				0, 1, false);
		// The grouping picker uses the same table combo as the time, potential and current
		// pickers; editing.getSplitCol() is null when no grouping was set.
		ColumnPicker.initializeCombosAndSelect(shell, editing.getSplitCol(),
				dataframes, comboSplitColTable, comboSplitColType,
				comboSplitColData, 1, 1, false);
		// Runs after the grouping combos exist and sets the checkbox and combo state from whether
		// editing has a grouping column.
		updateEnableSplit(editing.getSplitCol() != null);

		// options
		SelectionAdapter calcTypeListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				try {
					updateEnableOptions();
				} catch (Exception e) {
					Message.showAndLogError(shell, e,
							"An error occurred while changing the calculation type.");
				}
			}
		};
		Group grpOutput = new Group(shell, SWT.NONE);
		grpOutput.setLayout(new GridLayout(3, false));
		grpOutput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
				false, 2, 1));
		grpOutput.setText("Output");
		// SWT radio buttons with the same parent are mutually exclusive, so at most one
		// calculation type is selected at a time.
		btnCalculateEisQuality = new Button(grpOutput, SWT.RADIO);
		btnCalculateEisQuality.setText("Calculate EIS quality indicators");
		btnCalculateEisQuality.addSelectionListener(calcTypeListener);
		lblQualityN = new Label(grpOutput, SWT.NONE);
		lblQualityN.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true,
				false, 1, 1));
		lblQualityN.setText("Up to N =");
		textQualityN = new Text(grpOutput, SWT.BORDER);
		textQualityN.setLayoutData(new GridData(GridData.FILL, GridData.CENTER,
				false, false, 1, 1));
		// Both N fields are filled from editing whatever the calculation type, and updateResult
		// parses both of them.
		textQualityN.setText(Integer.toString(editing.getQualityN()));

		btnCalculatePEIS = new Button(grpOutput, SWT.RADIO);
		btnCalculatePEIS.setText("Calculate PEIS including higher harmonics");
		btnCalculatePEIS.addSelectionListener(calcTypeListener);
		lblHarmonicN = new Label(grpOutput, SWT.NONE);
		// The harmonic label and text field span two rows, so they sit beside both the PEIS and
		// the GEIS radio, which both use harmonicN.
		lblHarmonicN.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true,
				false, 1, 2));
		lblHarmonicN.setText("Up to N =");
		textHarmonicN = new Text(grpOutput, SWT.BORDER);
		textHarmonicN.setLayoutData(new GridData(GridData.FILL,
				GridData.CENTER, false, false, 1, 2));
		textHarmonicN.setText(Integer.toString(editing.getHarmonicN()));

		btnCalculateGEIS = new Button(grpOutput, SWT.RADIO);
		btnCalculateGEIS.setText("Calculate GEIS including higher harmonics");
		btnCalculateGEIS.addSelectionListener(calcTypeListener);

		btnCalculateFTSpectra = new Button(grpOutput, SWT.RADIO);
		btnCalculateFTSpectra.setText("Calculate Fourier transform spectra");
		btnCalculateFTSpectra.addSelectionListener(calcTypeListener);

		// With the harmonic controls spanning two rows, the Fourier transform radio sits alone in
		// column 0. These two empty labels fill columns 1 and 2, so the full impedance radio
		// starts the next row.
		new Label(grpOutput, SWT.NONE);
		new Label(grpOutput, SWT.NONE);
		btnCalculateFullImpedance = new Button(grpOutput, SWT.RADIO);
		btnCalculateFullImpedance.setText("Calculate full impedance spectrum");
		btnCalculateFullImpedance.addSelectionListener(calcTypeListener);

		// A calculation type that matches no case leaves every radio cleared; updateResult then
		// keeps editing's calculation type unchanged.
		switch (editing.getCalculationType()) {
		case QUALITY:
			btnCalculateEisQuality.setSelection(true);
			break;
		case PEIS_HARMONIC:
			btnCalculatePEIS.setSelection(true);
			break;
		case GEIS_HARMONIC:
			btnCalculateGEIS.setSelection(true);
			break;
		case SPECTRUM:
			btnCalculateFTSpectra.setSelection(true);
			break;
		case EIS_FULL:
			btnCalculateFullImpedance.setSelection(true);
			break;
		default:
			break;
		}
		// Called once after the initial radio selection, so the N fields start enabled or disabled
		// to match it.
		updateEnableOptions();

		Button btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1,
				1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(Icons.ID.OK));
		btnOk.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				try {
					// If updateResult throws, for instance on unparseable N text, close is
					// skipped, the error is shown and the dialog stays open for correction.
					updateResult();
					shell.close();
				} catch (Exception e) {
					Message.showAndLogError(shell, e,
							"Couldn't update the EIS processor.");
				}
			}
		});
		Button btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
				false, 1, 1));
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

		shell.setDefaultButton(btnOk);
		shell.pack();
	}

	/**
	 * Called when the user selects OK. Updates the EIS processor object with
	 * their selections.
	 */
	protected void updateResult() {
		// With the checkbox cleared, null is stored as the split column, dropping any grouping
		// present when the dialog opened.
		if (btnSplitByFreq.getSelection())
			editing.setSplitCol(ColumnPicker.getColumnSelection(dataframes,
					comboSplitColTable, comboSplitColType, comboSplitColData));
		else
			editing.setSplitCol(null);
		editing.setColT(ColumnPicker.getColumnSelection(dataframes,
				comboSplitColTable, comboColTType, comboColTData));
		editing.setColI(ColumnPicker.getColumnSelection(dataframes,
				comboSplitColTable, comboColIType, comboColIData));
		editing.setColE(ColumnPicker.getColumnSelection(dataframes,
				comboSplitColTable, comboColEType, comboColEData));
		// The node selected in the shared table combo is passed to updateFirstInput after all four
		// columns have been set.
		editing.updateFirstInput(ColumnPicker.getNode(dataframes,
				comboSplitColTable));

		// Both fields are parsed on every OK, even when disabled. Text such as "abc" or an empty
		// field makes Integer.parseInt throw NumberFormatException, and at that point the split
		// and data columns have already been written to editing.
		editing.setQualityN(Integer.parseInt(textQualityN.getText()));
		editing.setHarmonicN(Integer.parseInt(textHarmonicN.getText()));
		// Checked in order. If no radio is selected, no branch runs and the calculation type stays
		// as it was.
		if (btnCalculateEisQuality.getSelection())
			editing.setCalculationType(CalculationType.QUALITY);
		else if (btnCalculatePEIS.getSelection())
			editing.setCalculationType(CalculationType.PEIS_HARMONIC);
		else if (btnCalculateGEIS.getSelection())
			editing.setCalculationType(CalculationType.GEIS_HARMONIC);
		else if (btnCalculateFTSpectra.getSelection())
			editing.setCalculationType(CalculationType.SPECTRUM);
		else if (btnCalculateFullImpedance.getSelection())
			editing.setCalculationType(CalculationType.EIS_FULL);

		this.result = editing;
	}

	/**
	 * Enables or disables the row splitting section if enable == true or false
	 * respectively
	 * @param enabled whether the rows are split
	 */
	private void updateEnableSplit(boolean enabled) {
		comboSplitColType.setEnabled(enabled);
		comboSplitColData.setEnabled(enabled);
		btnSplitByFreq.setSelection(enabled);
	}

	/**
	 * Enables or disables various controls based on what options are selected.
	 */
	private void updateEnableOptions() {
		// Quality N is enabled only for the quality radio and harmonic N only for the PEIS or GEIS
		// radio; for example, choosing the Fourier transform radio disables both fields.
		textQualityN.setEnabled(btnCalculateEisQuality.getSelection());
		lblQualityN.setEnabled(btnCalculateEisQuality.getSelection());
		textHarmonicN.setEnabled(btnCalculatePEIS.getSelection()
				|| btnCalculateGEIS.getSelection());
		lblHarmonicN.setEnabled(btnCalculatePEIS.getSelection()
				|| btnCalculateGEIS.getSelection());
	}

	/**
	 * Creates and opens an EIS processor dialog.
	 */
	public static EISProcessor getEISProcessor(Shell parent, Project project,
			EISProcessor processor) {
		return new EISDialog(parent, project, processor).open();
	}
}
