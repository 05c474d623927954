/*
 * Runs a modal SWT dialog that sets the line width, marker size and border width of one
 * PlotDataSeries, either from a named preset or as custom numbers. The preset combo lists the
 * calling PlotDataSeriesDialog's dependent style modes, then the standard sizes, then Custom. The
 * caller turns the combo selection into a size index. Each spinner shows tenths, and editing any
 * of them switches the combo to Custom. On OK, updateResult writes either the custom triple or the
 * preset's style mode and index into the series in place, and open returns it; otherwise open
 * returns null.
 */
package com.bribemex.edelweiss.gui.dialog.plot;

import com.bribemex.edelweiss.core.PlotDataSeries;
import com.bribemex.edelweiss.gui.ColumnPicker;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;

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

public class PlotTraceSizeDialog extends Dialog {

	protected PlotDataSeries editing;
	protected PlotDataSeries result;
	protected Shell shell;
	/**
	 * Supplies the initial preset selection and the mapping from a combo index to a standard size
	 * index.
	 */
	private PlotDataSeriesDialog caller;
	private PlotDataSeries.PlotType plotType; // type of plot
	private final PlotDataSeries.SymbolType symbolType; // type of data marker/symbol
	private Combo cmbPreset;
	private Spinner spnrLine, spnrMarker, spnrBorder;
	private int customIdx; // index of the "Custom" entry in the size preset combo
	                       // (after all the standard sizes)

	/**
	 * Create the dialog.
	 * @param parent
	 */
	public PlotTraceSizeDialog(Shell parent, PlotDataSeries trace, 
			PlotDataSeries.PlotType plotType, PlotDataSeries.SymbolType symbolType,
			PlotDataSeriesDialog caller) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		setText("Plot trace size");
		editing = trace;
		this.plotType = plotType;
		this.symbolType = symbolType;
		this.caller = caller;
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public PlotDataSeries open() {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		shell.setImage(Icons.get(Icons.ID.CIRCLE));
		shell.setLayout(new GridLayout(2, true));
		
		Group grpOptions = new Group(shell, SWT.NONE);
		grpOptions.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		grpOptions.setText("Options");
		grpOptions.setLayout(new GridLayout(2, false));
		
		Label lblSizePreset = new Label(grpOptions, SWT.NONE);
		lblSizePreset.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblSizePreset.setText("Size preset:");
		
		cmbPreset = new Combo(grpOptions, SWT.READ_ONLY);
		cmbPreset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// The order matters: style modes come first, then the standard sizes, so customIdx,
		// recorded after them, is the index of the last item.
		cmbPreset.setItems(PlotDataSeriesDialog.dependentStyleModes);
		ColumnPicker.addListToCombo(PlotDataSeries.stdSizeList, cmbPreset);
		customIdx = cmbPreset.getItemCount();
		cmbPreset.add("Custom");
		cmbPreset.select(caller.getSelectedSizeIdx());
		cmbPreset.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					updateSpinners();
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Error selecting size preset.");
				}
			}
		});

		// If the user changes a size, make sure the "Custom" option is selected
		final SelectionAdapter sad = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					cmbPreset.select(customIdx);
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Error selecting custom size.");
				}
			}
		};
		
		Label lblLineWidth = new Label(grpOptions, SWT.NONE);
		lblLineWidth.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblLineWidth.setText("Line width:");
		// Line width applies only to LINE and LINE_SYMBOL plots; the spinner below uses the same
		// test.
		lblLineWidth.setEnabled(plotType == PlotDataSeries.PlotType.LINE ||
				plotType == PlotDataSeries.PlotType.LINE_SYMBOL);

		spnrLine = new Spinner(grpOptions, SWT.BORDER);
		// SWT sends no selection event for a programmatic setSelection, so updateSpinners filling
		// in a preset does not switch the combo to Custom.
		spnrLine.addSelectionListener(sad);
		spnrLine.setMaximum(10000);
		// One decimal digit means the stored integer is in tenths: 25 shows 2.5, and the maximum
		// of 10000 allows 1000.0.
		spnrLine.setDigits(1);
		spnrLine.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		spnrLine.setEnabled(plotType == PlotDataSeries.PlotType.LINE ||
				plotType == PlotDataSeries.PlotType.LINE_SYMBOL);

		Label lblMarkerSize = new Label(grpOptions, SWT.NONE);
		lblMarkerSize.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblMarkerSize.setText("Marker size:");
		// Marker size applies only to SCATTER and LINE_SYMBOL plots.
		lblMarkerSize.setEnabled(plotType == PlotDataSeries.PlotType.SCATTER ||
				plotType == PlotDataSeries.PlotType.LINE_SYMBOL);

		spnrMarker = new Spinner(grpOptions, SWT.BORDER);
		spnrMarker.setMaximum(10000);
		spnrMarker.setDigits(1);
		spnrMarker.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		spnrMarker.setEnabled(plotType == PlotDataSeries.PlotType.SCATTER ||
				plotType == PlotDataSeries.PlotType.LINE_SYMBOL);
		spnrMarker.addSelectionListener(sad);

		Label lblBorderWidth = new Label(grpOptions, SWT.NONE);
		lblBorderWidth.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblBorderWidth.setText("Border width:");
		// Border width is disabled for pure line plots and for CLOSED symbols.
		lblBorderWidth.setEnabled(plotType != PlotDataSeries.PlotType.LINE && 
				symbolType != PlotDataSeries.SymbolType.CLOSED);

		spnrBorder = new Spinner(grpOptions, SWT.BORDER);
		spnrBorder.setMaximum(10000);
		spnrBorder.setDigits(1);
		spnrBorder.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		spnrBorder.setEnabled(plotType != PlotDataSeries.PlotType.LINE &&
				symbolType != PlotDataSeries.SymbolType.CLOSED);
		spnrBorder.addSelectionListener(sad);

		Button btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(Icons.ID.OK));
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// If updateResult throws, the error is shown and the dialog stays open.
					updateResult();
					shell.close();
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't update the plot trace size.");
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
					shell.close();
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "An error occurred while closing the window.");
				}
			}
		});

		// A preset fills the spinners. When Custom is selected, the series' saved custom triple is
		// loaded instead, and if it has none, the spinners keep their initial values.
		if ( !updateSpinners() ) {
			updateSpinnersCustom();
		}
		shell.setDefaultButton(btnOk);
		shell.pack();
	}

	/**
	 * Returns false for Custom without touching the spinners. Otherwise each value is scaled by 10
	 * and truncated, so a line width of 1.5 becomes 15. The border width comes from
	 * PlotDataSeries.getBorderWidth for the current symbol type.
	 */
	private boolean updateSpinners() {
		if ( cmbPreset.getSelectionIndex() == customIdx ) {
			return false;
		}
		PlotDataSeries.Size size = PlotDataSeries.stdSizeList.get(caller.getStyleIdx(
				PlotDataSeries.StyleElement.SIZE, cmbPreset));
		spnrLine.setSelection((int)(10.0 * size.line));
		spnrMarker.setSelection((int)(10.0 * size.marker));
		spnrBorder.setSelection((int)(10.0 * PlotDataSeries.getBorderWidth(symbolType, size)));
		return true;
	}
	
	private boolean updateSpinnersCustom() {
		// Expects line, marker and border in that order, the same order updateResult writes; a
		// null or short array is ignored.
		double[] customSize = editing.getCustomSize();
		if ( customSize == null || customSize.length < 3 ) {
			return false;
		}
		cmbPreset.select(customIdx);
		spnrLine.setSelection((int)(10.0 * customSize[0]));
		spnrMarker.setSelection((int)(10.0 * customSize[1]));
		spnrBorder.setSelection((int)(10.0 * customSize[2]));
		return true;
	}
	
	protected void updateResult() {
		// Custom stores the spinner tenths back as numbers, so 25 becomes 2.5. A preset clears the
		// custom triple and records the style mode and index instead.
		if ( cmbPreset.getSelectionIndex() == customIdx ) {
			editing.setCustomSize(new double[] {spnrLine.getSelection() / 10.0, 
				spnrMarker.getSelection() / 10.0, spnrBorder.getSelection() / 10.0});
		} else {
			editing.setCustomSize(null);
			editing.setStyleMode(PlotDataSeries.StyleElement.SIZE,
					PlotDataSeriesDialog.getStyleMode(cmbPreset));
			editing.setStyleIdx(PlotDataSeries.StyleElement.SIZE, caller.getStyleIdx(
					PlotDataSeries.StyleElement.SIZE, cmbPreset));
		}
		// The series is changed in place; result only tells open that OK completed.
		result = editing;
	}

	/**
	 * Convenience entry point that returns the edited series after OK, or null otherwise.
	 */
	public static PlotDataSeries editPlotSize(Shell parent, PlotDataSeries trace,
			PlotDataSeries.PlotType plotType, PlotDataSeries.SymbolType symbolType,
			PlotDataSeriesDialog caller) {
		PlotTraceSizeDialog dialog = new PlotTraceSizeDialog(parent, trace, plotType, symbolType, caller);
		return dialog.open();
	}
}
