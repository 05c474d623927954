/*
 * Connects SWT text fields and buttons to column units. A text field gets a focus-lost handler
 * that parses the typed text into a Unit and, when a column selection is given, writes that unit
 * to the column. Buttons open a unit dialog, store the result on the column and show it back in a
 * text field through updateUnitField. The conversion variant also refreshes a value field from the
 * column's first element.
 */
package com.bribemex.edelweiss.gui;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.Unit;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.gui.dialog.data.UnitDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class UnitFields {

	public static void initializeUnitText(Shell shell, 
	                                      ColumnSelection column, 
	                                      Text text) {
		
		// Each field gets a fresh Unit, which every later edit mutates and hands to the column.
		initializeUnitText(shell, text, column, new Unit());
	}
	
	public static void initializeUnitText(Shell shell, 
	                                      Text text, 
	                                      Unit unit) {
		
		// With no column, edits only change the caller's Unit object in place.
		initializeUnitText(shell, text, null, unit);
	}

	private static void initializeUnitText(Shell shell, 
	                                      Text text,
	                                      ColumnSelection column, 
	                                      Unit edited) {
	
		text.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent event) {
				try {

					// Blank text resets the unit to dimensionless instead of counting as invalid.
					// When setFromString returns false, the warning is shown and the column is not
					// updated.
					if (text.getText().isBlank()) {
						edited.copyFrom(Unit.DIMENSIONLESS);
						if (column != null) {
							column.getColumn().setUnit(edited);
						}
					}
					
					else if (edited.setFromString(text.getText())) {
						if (column != null) {
							column.getColumn().setUnit(edited);
						}
					} else {
						Message.showAndLog(shell, Message.Type.WARNING,
								"Invalid unit: " + text.getText());
					}

					// This is logged on every focus loss, including when the input was rejected.
					Message.log(Message.Type.VERBOSE, "Tried changing unit to " + edited.print());

				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't parse unit in text field!");
				}
			}
		});
	}
	
	public static void initializeEditUnitButton(final Shell shell, 
	                                            final ColumnSelection column,
	                                            final Text text, 
	                                            final Button button) {
		
		button.setText("Edit unit");
		button.setImage(Icons.get(Icons.ID.UNIT_EDIT));
		button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {

					ColumnMetaData col = column.getColumn();

					// A null result means the dialog was cancelled, so the column and the field
					// stay unchanged.
					Unit edited = UnitDialog.getUnit(shell, col.getUnit());
					if (edited == null) {
						return;
					}
					
					col.setUnit(edited);
					updateUnitField(edited, text);

					Message.log(Message.Type.VERBOSE, "Tried changing unit to " + edited.print());

				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't edit unit.");
				}
			}
		});
	}
	
	public static void initializeEditUnitButtonWithConversion(Shell shell,
			ColumnSelection selectionByName,
			Text valueText,
			Text unitText,
			Button button) {

		button.setText("Edit unit");
		button.setImage(Icons.get(Icons.ID.UNIT_EDIT));
		button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

		button.addSelectionListener(new SelectionAdapter() {
			
			// Built once when the listener is created, which fixes the column index as it was at
			// that moment.
			ColumnSelection selectionByIndex = new ColumnSelection(
					selectionByName.getDataFrame(), selectionByName.getColumn().getIndexInDataFrame());

			@Override
			public void widgetSelected(SelectionEvent event) {
				try {

					ColumnMetaData input = selectionByName.getColumn();

					Unit edited = UnitDialog.changeColumnUnit(shell, input);
					if (edited == null) {
						return;
					}
					
					// Update value
					
					ColumnMetaData output = selectionByIndex.getColumn();
					
					// The output column is fetched by the fixed index, not by name, and is then
					// given the name that the by-name selection holds.
					output.setName(selectionByName.getName());
					
					// Shows only element 0 of the column, formatted by Utils.formatValue with 6 as
					// its second argument.
					valueText.setText(Utils.formatValue(output.getElementValue(0), 6));

					// Update unit
					
					updateUnitField(edited, unitText);

				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't edit unit.");
				}
			}
		});
	}
	
	public static void updateUnitField(Unit unit, Text text) {
		// The field shows the unit's print form, the same text that the verbose log messages use.
		text.setText(unit.print());
	}

}
