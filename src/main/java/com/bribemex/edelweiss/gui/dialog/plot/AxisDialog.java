/*
 * Runs a modal SWT dialog for editing one plot axis and returns the edited values as a new
 * PlotAxis. getAxis builds the dialog and calls open, which first calls createContents and then
 * runs its own event loop until the shell is disposed. createContents builds the widgets, fills
 * them from editing and calls fillComboWithTitleSuggestion for title candidates. It then calls
 * setTitleIconAndUnit, which picks the window title, the icon and the unit column from the kind of
 * axis. Only the OK button calls updateResult, which reads every widget and stores the new axis in
 * result; closing any other way leaves result null.
 */
package com.bribemex.edelweiss.gui.dialog.plot;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.Plot;
import com.bribemex.edelweiss.core.PlotAxis;
import com.bribemex.edelweiss.core.PlotDataSeries;
import com.bribemex.edelweiss.core.Unit;
import com.bribemex.edelweiss.gui.GUIUtils;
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
import org.eclipse.swt.widgets.Text;

import tech.tablesaw.plotly.components.Axis;
import tech.tablesaw.plotly.components.Font;
import tech.tablesaw.plotly.traces.ScatterTrace;

public class AxisDialog extends Dialog {

	/**
	 * editing is the source of every initial widget value. result stays null until updateResult
	 * succeeds, and open returns it as-is.
	 */
	protected PlotAxis editing, result;
	protected Shell shell;
	protected Plot plot;

	private Combo comboTitle;
	private Combo comboColor;
	private Combo comboAxisLink;
	private Button btnAutoScale;
	private Button btnAutoTicks;
	private Button btnColorByTrace;
	private Button btnLogarithmicScale;
	private Button btnReversedScale;
	private Button btnInside;
	private Button btnOutside;
	private Button btnUseUnitOfFirstTrace;
	private Button btnDoNotRecalculate;
	private Button btnUseCustomUnit;
	private Button btnGridLines;
	private Button btnZeroLine;
	private Text txtScaleRatio;
	private Text txtScalemin;
	private Text txtScalemax;
	private Text txtTickpositions;
	private Text txtTickformat;
	private Text txtCustomUnit;

	/**
	 * The combo is filled in this array's order, and updateResult maps the selected index straight
	 * back into this array, so the two must stay in step. For example, index 2 yields
	 * Axis.ScaleAnchor.Y.
	 */
	public static final Axis.ScaleAnchor[] axisLinkOptions = new Axis.ScaleAnchor[] {
			Axis.ScaleAnchor.NONE,
			Axis.ScaleAnchor.X,
			Axis.ScaleAnchor.Y,
			Axis.ScaleAnchor.Y2
	};

	/**
	 * @param parent
	 * @param plot
	 * @param axis Axis to edit, or null to edit a new axis.
	 */
	public AxisDialog(Shell parent, Plot plot, PlotAxis axis) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		// A null axis becomes a fresh PlotAxis(false, false), so the rest of the dialog can read
		// editing without null checks.
		if (axis == null) {
			this.editing = new PlotAxis(false, false);
		} else {
			this.editing = axis;
		}
		this.plot = plot;
	}

	/**
	 * Opens the dialog.
	 *
	 * @return The edited axis, or null if the dialog was canceled.
	 */
	public PlotAxis open() {
		// Blocks the caller: the loop below only ends once the shell is disposed, by OK, by Cancel
		// or by the window's close box.
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// Only the OK path assigns result before closing, so Cancel and the close box both return
		// null.
		return result;
	}

	/**
	 * Creates the contents of the dialog.
	 */
	private void createContents() {
		// The style comes from the constructor, DIALOG_TRIM | APPLICATION_MODAL, so the user can't
		// reach other windows while this one is open.
		shell = new Shell(getParent(), getStyle());

		// Title and ticks
		Group grpTicks = new Group(shell, SWT.NONE);
		grpTicks.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		grpTicks.setText("Title and ticks");
		grpTicks.setLayout(new GridLayout(5, false));

		Label lblTitle = new Label(grpTicks, SWT.NONE);
		lblTitle.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblTitle.setText("Title:");

		comboTitle = new Combo(grpTicks, SWT.BORDER);
		comboTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1));
		// This text is replaced by the select(0) call below whenever the suggestion list is
		// non-empty.
		comboTitle.setText(editing.getRawTitle());
		comboTitle.setToolTipText("Formatting guide:\n"
				+ "^{superscript}^\n"
				+ "_{subscript}_\n\n"
				);
		GUIUtils.createInsertSpecialCharacterButton(shell, grpTicks, comboTitle);

		// SWT only lays out children on pack or layout, so setting the shell's layout after
		// grpTicks exists still takes effect.
		shell.setLayout(new GridLayout(2, false));

		// The suggestions are rebuilt with the raw title added first. Selecting index 0 therefore
		// picks the first entry left after duplicates and blanks are removed.
		fillComboWithTitleSuggestion();
		if (comboTitle.getItemCount() > 0) {
			comboTitle.select(0);
		}

		Label lblTextColor = new Label(grpTicks, SWT.NONE);
		lblTextColor.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblTextColor.setText("Text color:");

		comboColor = new Combo(grpTicks, SWT.NONE);
		comboColor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));

		// Colors are matched case-insensitively. For example, a stored "RED" selects a list entry
		// "red".
		for (int i = 0; i < PlotDataSeries.stdColorList.size(); i++) {
			String color = PlotDataSeries.stdColorList.get(i);
			comboColor.add(color);
			if (editing.getTitleFont().getColor().equalsIgnoreCase(color)) {
				comboColor.select(i);
			}
		}
		// No standard entry matched, so the stored color is put in as free text and survives
		// unchanged when OK is pressed.
		if (comboColor.getSelectionIndex() == -1) {
			comboColor.setText(editing.getTitleFont().getColor());
		}
		// When the axis takes its color from the trace, the manual color is greyed out. The
		// listener below keeps this in step with the checkbox.
		comboColor.setEnabled(!editing.isColorByTrace());

		btnColorByTrace = new Button(grpTicks, SWT.CHECK);
		btnColorByTrace.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					comboColor.setEnabled(!btnColorByTrace.getSelection());
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't update the selection.");
				}
			}
		});
		btnColorByTrace.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnColorByTrace.setText("Use trace color");
		btnColorByTrace.setSelection(editing.isColorByTrace());

		Label lblTickPositions = new Label(grpTicks, SWT.NONE);
		lblTickPositions.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblTickPositions.setText("Tick values:");

		txtTickpositions = new Text(grpTicks, SWT.BORDER);
		txtTickpositions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		txtTickpositions.setText(editing.getTickPositions());

		// Ticks given by hand only make sense without auto ticks, so the label and field are
		// disabled while auto ticks is checked.
		SelectionAdapter autoTicksSelectionListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					boolean enabled = !btnAutoTicks.getSelection();
					lblTickPositions.setEnabled(enabled);
					txtTickpositions.setEnabled(enabled);
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't update the selection.");
				}
			}
		};

		btnAutoTicks = new Button(grpTicks, SWT.CHECK);
		btnAutoTicks.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnAutoTicks.setText("Auto ticks");
		btnAutoTicks.setSelection(editing.isAutoTicks());
		btnAutoTicks.addSelectionListener(autoTicksSelectionListener);

		// The listener is called directly with a null event to set the initial enabled state. The
		// event argument is never read, so null is fine.
		autoTicksSelectionListener.widgetSelected(null);

		// Empty labels fill the remaining cells of the five-column grid so the next row starts at
		// column one.
		new Label(grpTicks, SWT.NONE);

		Label lblTickPlacement = new Label(grpTicks, SWT.NONE);
		lblTickPlacement.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblTickPlacement.setText("Tick placement:");

		// Inside and Outside are sibling radio buttons, so SWT keeps them exclusive. updateResult
		// reads only btnInside.
		btnInside = new Button(grpTicks, SWT.RADIO);
		btnInside.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnInside.setText("Inside");
		btnInside.setSelection(editing.isInsideTicks());

		btnOutside = new Button(grpTicks, SWT.RADIO);
		btnOutside.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnOutside.setText("Outside");
		btnOutside.setSelection(!editing.isInsideTicks());

		new Label(grpTicks, SWT.NONE);
		new Label(grpTicks, SWT.NONE);

		Label lblTickFormat = new Label(grpTicks, SWT.NONE);
		lblTickFormat.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblTickFormat.setText("Tick format:");

		txtTickformat = new Text(grpTicks, SWT.BORDER);
		txtTickformat.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		txtTickformat.setText(editing.getTickFormat());
		txtTickformat.setToolTipText("In d3 format:\n\n"
				+ "r: Decimal notation\n"
				+ "s: Decimal notation with SI prefix\n"
				+ "e: Exponent notation\n"
				+ "g: Either decimal or exponent notation\n"
				+ "f: Fixed point notation\n\n"
				+ "E.g. \".3e\" for exponent notation with 3 decimals");

		// Scale
		Group grpScale = new Group(shell, SWT.NONE);
		grpScale.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		grpScale.setText("Scale");
		grpScale.setLayout(new GridLayout(4, false));

		btnAutoScale = new Button(grpScale, SWT.CHECK);
		btnAutoScale.setText("Auto scale");
		btnAutoScale.setSelection(editing.isAutoScale());

		btnReversedScale = new Button(grpScale, SWT.CHECK);
		btnReversedScale.setText("Reversed scale");
		btnReversedScale.setSelection(editing.isReversed());

		btnLogarithmicScale = new Button(grpScale, SWT.CHECK);
		btnLogarithmicScale.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		btnLogarithmicScale.setText("Logarithmic scale");
		btnLogarithmicScale.setSelection(editing.isLog());

		Label lblMin = new Label(grpScale, SWT.NONE);
		lblMin.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblMin.setText("Min:");

		txtScalemin = new Text(grpScale, SWT.BORDER);
		txtScalemin.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtScalemin.setText(editing.getScaleMin());

		Label lblMax = new Label(grpScale, SWT.NONE);
		lblMax.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblMax.setText("Max:");

		txtScalemax = new Text(grpScale, SWT.BORDER);
		txtScalemax.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtScalemax.setText(editing.getScaleMax());

		// Auto scale disables the min and max fields but enables Reversed scale. Reversed can
		// therefore only be changed while auto scale is on. For example, checking auto gives
		// enabled = false, so min and max grey out and reversed turns on.
		SelectionAdapter autoScaleSelectionListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					boolean enabled = !btnAutoScale.getSelection();
					lblMin.setEnabled(enabled);
					txtScalemin.setEnabled(enabled);
					lblMax.setEnabled(enabled);
					txtScalemax.setEnabled(enabled);
					btnReversedScale.setEnabled(!enabled);
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't update the selection.");
				}
			}
		};
		btnAutoScale.addSelectionListener(autoScaleSelectionListener);
		// Runs once now so the initial enabled states match editing.isAutoScale().
		autoScaleSelectionListener.widgetSelected(null);

		Label lblLinkToAxis = new Label(grpScale, SWT.NONE);
		lblLinkToAxis.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblLinkToAxis.setText("Link to axis:");
		// Linking and scale ratio are disabled for a z-axis. Their current values are still read
		// by updateResult.
		lblLinkToAxis.setEnabled(!editing.isZaxis());

		comboAxisLink = new Combo(grpScale, SWT.READ_ONLY);
		comboAxisLink.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboAxisLink.setEnabled(!editing.isZaxis());

		Label lblScaleRatio = new Label(grpScale, SWT.NONE);
		lblScaleRatio.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblScaleRatio.setText("Scale ratio:");
		lblScaleRatio.setEnabled(!editing.isZaxis());

		txtScaleRatio = new Text(grpScale, SWT.BORDER);
		txtScaleRatio.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Shown in Double.toString form, for example 1.0 becomes "1.0", and parsed back with
		// Double.parseDouble on OK.
		txtScaleRatio.setText(Double.toString(editing.getScaleRatio()));
		txtScaleRatio.setEnabled(!editing.isZaxis());

		// The item is selected by identity comparison of the enum constant.
		for (int i = 0; i < axisLinkOptions.length; i++) {
			comboAxisLink.add(axisLinkOptions[i].getLongName());
			if (editing.getScaleAnchor() == axisLinkOptions[i]) {
				comboAxisLink.select(i);
			}
		}

		// Unit
		Group grpUnit = new Group(shell, SWT.NONE);
		grpUnit.setLayout(new GridLayout(2, false));
		grpUnit.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		grpUnit.setText("Unit");

		// The selection of these three radios and their listeners are set later in
		// setTitleIconAndUnit, once the axis kind is known.
		btnDoNotRecalculate = new Button(grpUnit, SWT.RADIO);
		btnDoNotRecalculate.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		btnDoNotRecalculate.setText("Do not recalculate values");

		btnUseUnitOfFirstTrace = new Button(grpUnit, SWT.RADIO);
		btnUseUnitOfFirstTrace.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		btnUseUnitOfFirstTrace.setText("Use unit of first trace");

		btnUseCustomUnit = new Button(grpUnit, SWT.RADIO);
		btnUseCustomUnit.setText("Use custom unit:");

		txtCustomUnit = new Text(grpUnit, SWT.BORDER);
		txtCustomUnit.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false, 1, 1));

		// Grid and zero line
		Group grpGridAndZero = new Group(shell, SWT.NONE);
		grpGridAndZero.setLayout(new GridLayout(2, false));
		grpGridAndZero.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		grpGridAndZero.setText("Grid and zero lines");

		btnGridLines = new Button(grpGridAndZero, SWT.CHECK);
		btnGridLines.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnGridLines.setText("Grid lines");
		btnGridLines.setSelection(editing.showsGrid());

		btnZeroLine = new Button(grpGridAndZero, SWT.CHECK);
		btnZeroLine.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnZeroLine.setText("Zero line");
		btnZeroLine.setSelection(editing.showsZeroLine());

		// OK/cancel
		Button btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(Icons.ID.OK));
		// updateResult runs before close, so if it throws (for example, a non-numeric scale ratio
		// makes Double.parseDouble fail) the error is shown and the dialog stays open with result
		// unchanged.
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					updateResult();
					shell.close();
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't update the plot axis.");
				}
			}
		});

		Button btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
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

		// Must run after the unit widgets above exist, because it sets their selection, text and
		// listeners.
		setTitleIconAndUnit();

		// Pressing Enter in the dialog activates OK.
		shell.setDefaultButton(btnOk);
		shell.pack();
	}

	/**
	 * The y-axis is tested before the z-axis, and anything else is treated as the x-axis. The
	 * column found supplies the unit shown in the custom-unit field. Any exception is caught and
	 * shown. If it happens before the unit section (for example, getDataSeries(0) failing), the
	 * unit radios keep no selection and get no listener.
	 */
	private void setTitleIconAndUnit() {
		try {
			ColumnMetaData column;

			if (editing.isYaxis()) {
				if (editing.isSecondaryAxis()) {
					shell.setText("Edit right y-axis");
					shell.setImage(Icons.get(Icons.ID.RIGHT_Y_AXIS));
					// The right-hand y-axis takes its unit from the first Y2 column; the primary
					// y-axis uses the first Y column.
					column = plot.getFirstYColumn(ScatterTrace.YAxis.Y2);
				} else {
					shell.setText("Edit y-axis");
					shell.setImage(Icons.get(Icons.ID.Y_AXIS));
					column = plot.getFirstYColumn(ScatterTrace.YAxis.Y);
				}
			} else if (editing.isZaxis()) {
				shell.setText("Edit z-axis");
				shell.setImage(Icons.get(Icons.ID.Z_AXIS));
				column = plot.getFirstZColumn();
			} else {
				shell.setText("Edit x-axis");
				shell.setImage(Icons.get(Icons.ID.X_AXIS));
				// The x-axis uses the x column of data series 0.
				column = plot.getDataSeries(0).getXColumn();
			}

			PlotAxis.UnitMode unitMode = editing.getUnitMode();
			btnDoNotRecalculate.setSelection(unitMode == PlotAxis.UnitMode.NONE);
			btnUseUnitOfFirstTrace.setSelection(unitMode == PlotAxis.UnitMode.TRACE);
			btnUseCustomUnit.setSelection(unitMode == PlotAxis.UnitMode.CUSTOM);

			// The unit is printed into the field even when the mode isn't CUSTOM, so switching to
			// custom starts with that unit already filled in.
			Unit unit = editing.getUnit(column);
			if (unit != null) {
				txtCustomUnit.setText(unit.print());
			}
			txtCustomUnit.setEnabled(unitMode == PlotAxis.UnitMode.CUSTOM);

			// One listener serves all three radios and reads only the custom button. Focusing the
			// field and selecting its text lets the user type straight over the old unit.
			SelectionAdapter unitModeListener = new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					try {
						boolean custom = btnUseCustomUnit.getSelection();
						txtCustomUnit.setEnabled(custom);
						if (custom) {
							txtCustomUnit.forceFocus();
							txtCustomUnit.selectAll();
						}
					} catch (Exception e) {
						Message.showAndLogError(shell, e, "An error occurred while changing the plot axis unit mode.");
					}
				}
			};
			btnDoNotRecalculate.addSelectionListener(unitModeListener);
			btnUseUnitOfFirstTrace.addSelectionListener(unitModeListener);
			btnUseCustomUnit.addSelectionListener(unitModeListener);

		} catch (Exception e) {
			Message.showAndLogError(shell, e, "Error creating plot axis dialog contents.");
		}
	}

	/**
	 * The font builders come from editing and get their color set in place. The title and tick
	 * fonts both receive the same combo text.
	 */
	protected void updateResult() {
		Font.FontBuilder titleFont = editing.getTitleFont();
		Font.FontBuilder tickFont = editing.getTickFont();
		titleFont.color(comboColor.getText());
		tickFont.color(comboColor.getText());

		// The selected combo index is mapped back through axisLinkOptions, relying on the fill
		// order set up in createContents.
		Axis.ScaleAnchor scaleAnchor = axisLinkOptions[comboAxisLink.getSelectionIndex()];
		double scaleRatio = Double.parseDouble(txtScaleRatio.getText());
		// A ratio below 1 produces a warning, and the link is dropped with the ratio reset. For
		// example, 0.5 becomes anchor NONE with ratio 1.0, and the dialog still closes with that
		// result.
		if (scaleRatio < 1) {
			Message.showAndLog(shell, Message.Type.WARNING,
					"The ratio between linked scales must be at least 1. Please set the axis link for the other axis instead.");
			scaleAnchor = Axis.ScaleAnchor.NONE;
			scaleRatio = 1.0;
		}

		// The radios are tested in order. CUSTOM is the fallback whenever neither of the first two
		// is selected.
		PlotAxis.UnitMode unitMode = btnDoNotRecalculate.getSelection() ? PlotAxis.UnitMode.NONE
				: btnUseUnitOfFirstTrace.getSelection() ? PlotAxis.UnitMode.TRACE : PlotAxis.UnitMode.CUSTOM;

		// The axis kind flags are copied from editing, not from widgets. A Unit is always built
		// from the custom-unit text, whatever the unit mode.
		result = new PlotAxis(comboTitle.getText(), editing.isYaxis(), editing.isSecondaryAxis(),
				btnColorByTrace.getSelection(),
				btnLogarithmicScale.getSelection(), btnAutoScale.getSelection(), btnReversedScale.getSelection(),
				btnGridLines.getSelection(), btnZeroLine.getSelection(),
				btnAutoTicks.getSelection(), btnInside.getSelection(), txtScalemin.getText(), txtScalemax.getText(),
				txtTickpositions.getText(), txtTickformat.getText(), scaleAnchor, scaleRatio,
				unitMode, new Unit(txtCustomUnit.getText()),
				titleFont, tickFont);
	}

	/**
	 * Rebuilds the title combo from scratch, starting with the current raw title. Each matching
	 * data series adds up to four candidates: the column title printed with false, the column
	 * title printed with true, the series name and the column name.
	 */
	protected void fillComboWithTitleSuggestion() {
		comboTitle.removeAll();
		comboTitle.add(editing.getRawTitle());

		for (PlotDataSeries dataSeries : plot.getAllDataSeries()) {
			try {
				ColumnMetaData column = null;
				if (editing.isYaxis()) {
					// A y-axis takes only series drawn on it. Editing the secondary axis keeps
					// series whose y-axis type is Y2, and editing the primary axis keeps all the
					// others.
					if (editing.isSecondaryAxis() == (dataSeries.getyAxisType() == ScatterTrace.YAxis.Y2)) {
						column = dataSeries.getYColumn();
					}
				} else if (editing.isZaxis()) {
					column = dataSeries.getZColumn();
				} else {
					column = dataSeries.getXColumn();
				}
				if (column != null) {
					comboTitle.add(column.printTitle(false));
					comboTitle.add(column.printTitle(true));
					comboTitle.add(dataSeries.getName());
					comboTitle.add(column.getName());
				}
			} catch (Exception e) {
				Message.log(Message.Type.VERBOSE, "Could not add all name suggestions: " + e.getMessage());
			}
		}

		// The four entries per series often repeat, for example the same column used by several
		// series, and are collapsed here.
		GUIUtils.removeDuplicatesAndBlanksFromCombo(comboTitle);
	}

	/**
	 * Launches a dialog for editing the specified axis and returns the modified
	 * instance, or returns null if the dialog was canceled.
	 *
	 * @return Modified instance of the plot axis.
	 */
	public static PlotAxis getAxis(Shell parent, Plot plot, PlotAxis axis) {
		// Convenience entry point that returns open's result: the new axis, or null when canceled.
		return (new AxisDialog(parent, plot, axis)).open();
	}

}
