/*
 * Shows a modal SWT dialog that edits the color settings of one plot trace: the palette, the color
 * mode, a specific color, the opacity, a color-by-value column with its scale, and split columns
 * for palette and color. createContents builds the widgets from the state of a working series,
 * editing. Listeners keep the color mode combo in step with what the user picks or types, and
 * updateResult writes the widget state back into editing. Column choices for coloring and
 * splitting go into editing as soon as they are picked, while the other settings are applied only
 * by updateResult. open runs the event loop and returns editing only if OK was pressed.
 */
package com.bribemex.edelweiss.gui.dialog.plot;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.PlotDataSeries;
import com.bribemex.edelweiss.core.PlotDataSeries.StyleElement;
import com.bribemex.edelweiss.core.PlotDataSeries.StyleMode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.gui.GUIUtils;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.data.ColumnSelectionDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

import tech.tablesaw.plotly.components.Marker;
import tech.tablesaw.plotly.components.Marker.Palette;

/**
 * Used through editPlotColor or through the constructor followed by open, which must be called
 * once, because open builds a new shell each time.
 */
public class PlotColorDialog extends Dialog {

	private Project project;
	/**
	 * Working series that every listener and updateResult change; it is built from the passed
	 * series and previous in the constructor.
	 */
	protected PlotDataSeries editing;
	/**
	 * Trace before this one, or null; the color mode listener and the palette index calculation
	 * use it as the base for same-as-previous and increment modes.
	 */
	protected PlotDataSeries previous;
	/**
	 * Stays null unless OK is pressed, so a cancelled dialog, or one closed from its title bar,
	 * makes open return null.
	 */
	protected PlotDataSeries result;

	protected Shell shell;
	private Combo cmbMode;
	private Combo cmbPalette;
	private Combo cmbColor;
	private Combo cmbScale;
	private Spinner spnrOpacity;

	public PlotColorDialog(Shell parent, Project project, PlotDataSeries series, PlotDataSeries previous) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		setText("Plot trace color");
		// Edits go into this new object rather than into the series passed by the caller.
		editing = new PlotDataSeries(series, previous);
		this.previous = previous;
		this.project = project;
	}

	public PlotDataSeries open() {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Blocks until the shell is disposed by OK, Cancel or the window close button, dispatching
		// UI events and sleeping when none are queued.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		shell.setImage(Icons.get(Icons.ID.COLOR));
		// Two equal columns, so each group spans both and the OK and Cancel buttons share the
		// bottom row.
		shell.setLayout(new GridLayout(2, true));
		
		Group grpColor = new Group(shell, SWT.NONE);
		grpColor.setLayout(new GridLayout(3, false));
		grpColor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		grpColor.setText("Palette and color");

		Label lblPalette = new Label(grpColor, SWT.NONE);
		lblPalette.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPalette.setText("Palette:");

		cmbPalette = new Combo(grpColor, SWT.READ_ONLY);
		cmbPalette.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// The first two entries are the dependent mode choices, and the standard palette names
		// follow; updateResult relies on this by subtracting 2 from the selection index, so
		// palette name index 2 becomes palette index 0.
		cmbPalette.setItems(PlotDataSeriesDialog.dependentStyleModes);
		for (String p : PlotDataSeries.stdPaletteNames) {
			cmbPalette.add(p);
		}
		PlotDataSeriesDialog.selectComboWithOffset(editing, previous, StyleElement.PALETTE, cmbPalette);
		cmbPalette.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// Writes the new palette index into editing first, so that updateColorList
					// below lists the colors of the newly chosen palette.
					updateResult();
					editing.setColor(null); // this will force updateColorList() to use a palette color (instead of a specific color)
					updateColorList();
				} catch(Exception e) {
					Message.showAndLogError(shell, e, "Couldn't change color palette.");
				}
			}
		});
		new Label(grpColor, SWT.NONE);

		Label lblMode = new Label(grpColor, SWT.NONE);
		lblMode.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblMode.setText("Color mode:");
		
		cmbMode = new Combo(grpColor, SWT.READ_ONLY);
		cmbMode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		cmbMode.setItems(PlotDataSeriesDialog.dependentStyleModes);
		cmbMode.add("Specific color");
		// The combo's item order must match the StyleMode ordinals: the first two entries are the
		// dependent modes and the third, "Specific color", is SPECIFIED.
		cmbMode.select(editing.getStyleMode(StyleElement.COLOR).ordinal());
		cmbMode.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					if(cmbMode.getSelectionIndex() == 2) return; // user selected specific color; don't re-calculate color
					// With no previous trace there is nothing to copy or increment from, so the
					// first palette color is chosen.
					if(previous == null) {
						cmbColor.select(0);
					} else if(cmbMode.getSelectionIndex() == 0) {
						cmbColor.select(previous.colorIdx);
					} else {
						cmbColor.select(PlotDataSeries.getIncrementedIndex(StyleMode.INCREMENT_PREVIOUS, previous.colorIdx, 0, editing.getColorPalette()));
					}
				} catch(Exception e) {
					Message.showAndLogError(shell, e, "Couldn't change plot trace color mode.");
				}
			}
		});
		
		Button btnPickColor = new Button(grpColor, SWT.NONE);
		// Spans two rows, so it sits beside both the color combo and the opacity spinner.
		btnPickColor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 2));
		btnPickColor.setText("Pick color");
		btnPickColor.setImage(Icons.get(Icons.ID.COLOR));
		btnPickColor.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					ColorDialog cd = new ColorDialog(shell);
					cd.setText("Choose plot trace color");
					RGB color = cd.open();
					// ColorDialog.open returns null when the user cancels, which leaves the color
					// and the mode unchanged.
					if(color == null) return;
					cmbColor.setText(GUIUtils.rgbToHexString(color));
					// The hex text usually matches no list entry, so updateResult stores it as a
					// specific color.
					cmbMode.select(PlotDataSeries.StyleMode.SPECIFIED.ordinal());
				} catch(Exception e) {
					Message.showAndLogError(shell, e, "Couldn't pick plot trace color.");
				}
			}
		});
		
		// Shared by the color combo and the opacity spinner, so picking a list color or changing
		// the opacity switches the mode to specific color.
		SelectionAdapter switchToSpecificColorListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					cmbMode.select(PlotDataSeries.StyleMode.SPECIFIED.ordinal());
				} catch(Exception e) {
					Message.showAndLogError(shell, e, "Couldn't change plot trace color mode.");
				}
			}
		};

		Label lblColor = new Label(grpColor, SWT.NONE);
		lblColor.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblColor.setText("Color:");

		cmbColor = new Combo(grpColor, SWT.NONE);
		cmbColor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Must run before the listeners are added, so that filling the list does not switch the
		// mode to specific color.
		updateColorList();
		cmbColor.addSelectionListener(switchToSpecificColorListener);
		cmbColor.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				try {
					// A negative index means the text no longer matches a selected list entry.
					if(cmbColor.getSelectionIndex() < 0) {
						// user typed a specific color
						cmbMode.select(PlotDataSeries.StyleMode.SPECIFIED.ordinal());
					} 
				} catch(Exception e) {
					Message.showAndLogError(shell, e, "Couldn't change plot trace color mode.");
				}
			}
		});
		
		Label lblOpacity = new Label(grpColor, SWT.NONE);
		lblOpacity.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblOpacity.setText("Opacity:");
		spnrOpacity = new Spinner(grpColor, SWT.BORDER);
		spnrOpacity.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		// With two digits the spinner shows selection / 100. The SWT default maximum of 100 gives
		// a range of 0.01 to 1.00, and opacity 0.5 is stored as 50.
		spnrOpacity.setMinimum(1);
		spnrOpacity.setDigits(2);
		// The cast truncates, so an opacity of 0.555 becomes 55, which is 0.55.
		spnrOpacity.setSelection((int)(editing.getOpacity() * 100.0));
		spnrOpacity.addSelectionListener(switchToSpecificColorListener);
		
		new Label(grpColor, SWT.NONE);
		
		Group grpColorByValue = new Group(shell, SWT.NONE);
		grpColorByValue.setLayout(new GridLayout(3, false));
		grpColorByValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		grpColorByValue.setText("Color bar/scatter points by value");

		Label lblDataSeries = new Label(grpColorByValue, SWT.NONE);
		lblDataSeries.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblDataSeries.setText("Color by data series:");
		
		Label lblColorByValue = new Label(grpColorByValue, SWT.NONE);
		lblColorByValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// The label stays empty when no color-by-value column is set.
		ColumnSelection colorByCol = editing.getColorCol();
		if(colorByCol != null) {
			lblColorByValue.setText(colorByCol.getColumn().getName());
		}
		
		Button btnChangeColorByValue = new Button(grpColorByValue, SWT.NONE);
		btnChangeColorByValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnChangeColorByValue.setText("Change");
		btnChangeColorByValue.setImage(Icons.get(Icons.ID.EDIT));
		btnChangeColorByValue.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try{
					ColumnSelection prefilled = editing.getColorCol();
					if(prefilled == null) {
						// With no column yet, the dialog opens prefilled from the trace's Y column
						// selection.
						prefilled = new ColumnSelection(editing.getYColumnSelection());
					}
					ColumnSelection selection = ColumnSelectionDialog.getEditColumn(shell, project, prefilled, true);
					// Compares by identity: if the dialog returns the same prefilled object,
					// nothing is changed. A null return clears the column through setColumn.
					if(prefilled != selection) {
						setColumn(selection);
					}
					// Relayout and pack because the label text, and so its width, may have
					// changed.
					shell.layout(); shell.pack();
				} catch(Exception e) {
					Message.showAndLogError(shell, e, "Couldn't choose color by value data series.");
				}
			}

			// Updates editing and the label together; if the user declines the line-plot warning,
			// both stay as they were.
			private void setColumn(ColumnSelection selection) {
				ColumnMetaData colorColumn = null;
				if(selection != null) {
					colorColumn = selection.getColumn();
					// Only a non-null selection is checked, so clearing the column on a line plot
					// asks nothing.
					if(editing.getType() == PlotDataSeries.PlotType.LINE && !Message.showWarningConfirmation(shell, "Cannot color line plot by value", "Line plots cannot be colored by a value. Set color by value data series anyway?")) {
						return;
					}
				}
				editing.setColorCol(selection);
				if(selection != null && colorColumn != null && colorColumn.getName() != null) {
					lblColorByValue.setText(colorColumn.getName());
				} else {
					lblColorByValue.setText("");
				}
			}
		});

		Label lblScale = new Label(grpColorByValue, SWT.NONE);
		lblScale.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblScale.setText("Color scale:");
		
		cmbScale = new Combo(grpColorByValue, SWT.READ_ONLY);
		cmbScale.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// Items are added in enum order, so a selection index equals the Palette ordinal used in
		// updateResult.
		for(Marker.Palette p : Marker.Palette.values()) {
			cmbScale.add(p.toString());
		}
		// With no colorscale nothing is selected, and updateResult then leaves the colorscale
		// unchanged.
		Marker.Palette p = editing.getColorscale();
		if(p != null) {
			cmbScale.select(p.ordinal());
		}
		
		Group grpSplitByValue = new Group(shell, SWT.NONE);
		grpSplitByValue.setLayout(new GridLayout(3, false));
		grpSplitByValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		grpSplitByValue.setText("Split by value");

		Label lblSplitPaletteDataSeries = new Label(grpSplitByValue, SWT.NONE);
		lblSplitPaletteDataSeries.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblSplitPaletteDataSeries.setText("Split palette by data series:");
		
		Label lblSplitPaletteByValue = new Label(grpSplitByValue, SWT.NONE);
		lblSplitPaletteByValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		ColumnSelection splitPaletteCol = editing.getSplitColumn(StyleElement.PALETTE);
		if(splitPaletteCol != null) {
			lblSplitPaletteByValue.setText(splitPaletteCol.getColumn().getName());
		}
		addSplitButton(grpSplitByValue, lblSplitPaletteByValue, StyleElement.PALETTE);

		Label lblSplitColorDataSeries = new Label(grpSplitByValue, SWT.NONE);
		lblSplitColorDataSeries.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblSplitColorDataSeries.setText("Split color by data series:");
		
		Label lblSplitColorByValue = new Label(grpSplitByValue, SWT.NONE);
		lblSplitColorByValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		ColumnSelection splitColorCol = editing.getSplitColumn(StyleElement.COLOR);
		if(splitColorCol != null) {
			lblSplitColorByValue.setText(splitColorCol.getColumn().getName());
		}
		addSplitButton(grpSplitByValue, lblSplitColorByValue, StyleElement.COLOR);
		
		new Label(grpSplitByValue, SWT.NONE);

		Button btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(Icons.ID.OK));
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// Applies the widget state before editing is handed back; if it throws, the
					// shell stays open and result stays null.
					updateResult();
					result = editing;
					shell.close();
				} catch(Exception e) {
					Message.showAndLogError(shell, e, "Couldn't update the plot trace.");
				}
			}
		});

		Button btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		btnCancel.setText("Cancel");
		btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try{
					shell.close();
				} catch(Exception e) {
					Message.showAndLogError(shell, e, "An error occurred while closing the window.");
				}
			}
		});

		shell.setDefaultButton(btnOk);
		shell.pack();
	}

	/**
	 * Adds a Change button that sets the split column for one style element and shows its name in
	 * the given label, in the same way as the color-by-value button but without the line-plot
	 * check.
	 */
	private void addSplitButton(Composite parent, Label label, StyleElement style) {
		Button btnChangeSplit = new Button(parent, SWT.NONE);
		btnChangeSplit.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnChangeSplit.setText("Change");
		btnChangeSplit.setImage(Icons.get(Icons.ID.EDIT));
		btnChangeSplit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try{
					ColumnSelection prefilled = editing.getSplitColumn(style);
					if(prefilled == null) {
						prefilled = new ColumnSelection(editing.getYColumnSelection());
					}
					ColumnSelection selection = ColumnSelectionDialog.getEditColumn(shell, project, prefilled, true);
					// As for color-by-value, an identical returned object means no change, and a
					// null return clears the split.
					if(prefilled != selection) {
						editing.setSplitColumn(style, selection);
						if(selection != null && selection.getColumn() != null && selection.getColumn().getName() != null) {
							label.setText(selection.getColumn().getName());
						} else {
							label.setText("");
						}
					}
					shell.layout(); shell.pack();
				} catch(Exception e) {
					Message.showAndLogError(shell, e, "Couldn't split by data series.");
				}
			}
		});
	}

	/**
	 * Replaces the list items with the colors of editing's current palette and shows editing's
	 * current color as the text.
	 */
	private void updateColorList() {
		cmbColor.removeAll();
		for(String c : editing.getColorPalette()) {
			cmbColor.add(c);
		}
		cmbColor.setText(editing.getColor());
	}

	/**
	 * Sets the color mode first, then the color, opacity, palette and color scale. Any of the
	 * palette listener, the OK button and the constructor state can feed it, so it must tolerate a
	 * text-only color entry.
	 */
	protected void updateResult() {
		// Assumes the mode combo has a selection; an index of -1 would throw here.
		editing.setStyleMode(StyleElement.COLOR, PlotDataSeries.StyleMode.values()[cmbMode.getSelectionIndex()]);
		
		int colorIdx = cmbColor.getSelectionIndex();
		if(colorIdx == -1) {
			// manually specifying color
			String color = cmbColor.getText();
			// Typed text equal to a palette entry counts as that entry: typing the same text as
			// the third entry gives index 2, just as selecting it would.
			colorIdx = Utils.indexOf(editing.getColorPalette().toArray(), color); // check whether it's in the palette
			if(colorIdx == -1) {
				// Only text that matches no palette entry becomes a fixed color, and a fixed color
				// is the same for every split trace, hence the warning.
				editing.setColor(color);
				if(editing.getSplitColumn(StyleElement.COLOR) != null || editing.getSplitColumn(StyleElement.PALETTE) != null) {
					Message.show(shell, Message.Type.WARNING, "All split traces will have the same color.\n\nTo increment the color or palette between traces, choose a predefined color instead.");
				}
			}
		}
		// A palette match, whether selected or typed, clears any fixed color so that the index is
		// used instead.
		if(colorIdx != -1) {
			editing.setColor(null); // ensure that uses palette, not overall color
			editing.setStyleIdx(StyleElement.COLOR, colorIdx);
		}

		editing.setOpacity(spnrOpacity.getSelection() / 100.0);
		
		StyleMode paletteMode = PlotDataSeriesDialog.getStyleMode(cmbPalette);
		// The -2 offset turns a combo index into a palette index; for the two mode entries the
		// result is negative and PlotDataSeries derives the index from previous.
		int paletteIdx = PlotDataSeries.getStyleIdx(StyleElement.PALETTE, paletteMode, previous, cmbPalette.getSelectionIndex() - 2);
		editing.setStyleIdx(StyleElement.PALETTE, paletteIdx);
		editing.setStyleMode(StyleElement.PALETTE, paletteMode);
		
		int scaleIdx = cmbScale.getSelectionIndex();
		// Without a selected scale the existing colorscale is kept.
		if(scaleIdx != -1) {
			editing.setColorscale(Palette.values()[scaleIdx]);
		}
	}
	
	/**
	 * Convenience that builds the dialog and runs it; it returns the edited series on OK and null
	 * otherwise.
	 */
	public static PlotDataSeries editPlotColor(Shell parent, Project project, PlotDataSeries series, PlotDataSeries previous) {
		return new PlotColorDialog(parent, project, series, previous).open();
	}
}
