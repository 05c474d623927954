/*
 * Modal SWT dialog that edits a working copy of an EditColumnMetaData: the name, data type,
 * quantity, electrode and unit of one data series. The constructor builds the copy and keeps its
 * metaData as column, createContents fills the widgets from both, and open runs the event loop
 * until the shell is disposed. Unit changes are written to column at once by the unit button,
 * while the other fields are read back by updateResult only when OK is pressed, which also
 * publishes the copy as result.
 */
package com.bribemex.edelweiss.gui.dialog.data;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.Unit;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.NonCriticalException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.data.EditColumnMetaData;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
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

import tech.tablesaw.api.ColumnType;

public class ColumnMetaDataDialog extends Dialog {

	// FIELDS ------------------------------------------------------------------

	// edited meta data and dialog result
	protected EditColumnMetaData editing;
	/**
	 * Stays null until updateResult runs, so closing by Cancel or the window frame makes open
	 * return null.
	 */
	protected EditColumnMetaData result;
	/**
	 * Same object as editing.metaData; the unit, quantity and electrode setters act on the copy
	 * through it.
	 */
	protected ColumnMetaData column;

	// non-initialized fields
	protected Shell shell;
	private Text txtName;
	private Combo comboDataType;
	private Combo comboQuantity;
	private Combo comboElectrode;
	private Label lblUnit;

	// INITIALIZATION ----------------------------------------------------------

	public ColumnMetaDataDialog(Shell parent, EditColumnMetaData editColumn) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		setText("Edit data series meta data");

		// Edits go to this new instance built from the argument; column reads its metaData, so
		// editing must be assigned first.
		this.editing = new EditColumnMetaData(editColumn);
		this.column = editing.metaData;
	}

	/**
	 * Blocks in the SWT event loop until a handler or the window frame closes the shell; returns
	 * the edited copy after OK, otherwise null.
	 */
	public EditColumnMetaData open() {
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

	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		shell.setImage(Icons.get(Icons.ID.EDIT_META));
		shell.setLayout(new GridLayout(2, false));
		{
			Group grpMetaData = new Group(shell, SWT.NONE);
			grpMetaData.setText("Meta data");
			grpMetaData.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
			grpMetaData.setLayout(new GridLayout(3, false));
			{
				Label lblName = new Label(grpMetaData, SWT.NONE);
				lblName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
				lblName.setText("Name:");
			}
			{
				txtName = new Text(grpMetaData, SWT.BORDER);
				txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
				// The text is set before the listener below is attached, so filling the field does
				// not count as a user edit.
				txtName.setText(editing.title);
				// Only when the title is not yet marked as edited does the first change flip
				// editTitle to true; once true it stays true for this copy.
				if (!editing.editTitle)
					txtName.addModifyListener(new ModifyListener() {
						@Override
						public void modifyText(ModifyEvent e) {
							editing.editTitle = true;
						}
					});
			}
			{
				Label lblDataType = new Label(grpMetaData, SWT.NONE);
				lblDataType.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
				lblDataType.setText("Data type:");
			}
			{
				comboDataType = new Combo(grpMetaData, SWT.READ_ONLY);
				comboDataType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
			}
			{
				Label lblQuantity = new Label(grpMetaData, SWT.NONE);
				lblQuantity.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
				lblQuantity.setText("Quantity:");
			}
			{
				comboQuantity = new Combo(grpMetaData, SWT.READ_ONLY);
				comboQuantity.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
				// Items follow the enum's declaration order, so a combo index equals the
				// constant's ordinal; updateResult relies on this to map the selection back
				// through values().
				comboQuantity.setItems(Utils.toStringArray(Unit.Quantity.values()));
				comboQuantity.select(column.getQuantity().ordinal());
			}
			{
				Label lblElectrode = new Label(grpMetaData, SWT.NONE);
				lblElectrode.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
				lblElectrode.setText("Electrode:");
			}
			{
				comboElectrode = new Combo(grpMetaData, SWT.READ_ONLY);
				comboElectrode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
				comboElectrode.setItems(Utils.toStringArray(ColumnMetaData.Electrode.values()));
				comboElectrode.select(column.getElectrode().ordinal());
			}
			{
				Label lblUnitLabel = new Label(grpMetaData, SWT.NONE);
				lblUnitLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
				lblUnitLabel.setText("Unit:");
			}
			{
				lblUnit = new Label(grpMetaData, SWT.NONE);
				lblUnit.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
				lblUnit.setText(column.getUnit().print());
			}
			{
				Button btnChangeUnit = new Button(grpMetaData, SWT.NONE);
				btnChangeUnit.setText("Change &unit");
				btnChangeUnit.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						try {
							Unit oldUnit = column.getUnit();
							// A null unit means the unit dialog was cancelled, leaving the unit
							// and the recalculate flag unchanged.
							Unit newUnit = UnitDialog.getUnit(shell, oldUnit);
							if (newUnit == null)
								return;
							// Asked with the old unit before column is switched, since afterwards
							// column no longer holds the old unit.
							editing.recalculateUnit = UnitDialog.askToRecalculateUnit(shell, oldUnit, newUnit);
							column.setUnit(newUnit);
							lblUnit.setText(newUnit.print());
							// Resizes the label to fit the new text, which may be longer than the
							// previous one.
							lblUnit.pack();
						}
						catch (NonCriticalException e1) {
							// A NonCriticalException is only logged, with no message box; if
							// either UnitDialog call raised it, setUnit was not reached and the
							// unit is unchanged.
							Message.logError(e1, "Change unit aborted.");
						}
						catch (Exception e1) {
							Message.showAndLogError(shell, e1, "Couldn't change unit.");
						}
					}
				});
			}
		}
		for (ColumnType type : ColumnMetaData.standardDataTypes)
			comboDataType.add(type.getPrinterFriendlyName());
		// Looks up the copy's type among the standard types; a negative index means it is not one
		// of them.
		int dataTypeIdx = Utils.indexOf(ColumnMetaData.standardDataTypes, editing.getColumnType());

		// if data type is non-standard
		if (dataTypeIdx < 0) {
			// A non-standard type is appended as one extra item after the standard ones; e.g. with
			// four standard types it becomes item 4 and is selected, which updateResult later
			// recognises by its index.
			comboDataType.add(editing.getColumnType().getPrinterFriendlyName());
			dataTypeIdx = ColumnMetaData.standardDataTypes.length;
		}
		comboDataType.select(dataTypeIdx);

		Button btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(Icons.ID.OK));
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// If updateResult throws, close is skipped and the dialog stays open; result
					// is still unset because it is assigned last.
					updateResult();
					shell.close();
				}
				catch (Exception e1) {
					Message.showAndLogError(shell, e1, "Couldn't update the column.");
				}
			}
		});

		{
			Button btnCancel = new Button(shell, SWT.NONE);
			btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			btnCancel.setText("Cancel");
			btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
			btnCancel.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					try {
						shell.close();
					}
					catch (Exception e1) {
						Message.showAndLogError(shell, e1, "An error occurred while closing the window.");
					}
				}
			});
		}
		shell.setDefaultButton(btnOk);
		shell.pack();
	}

	// METHODS -----------------------------------------------------------------

	protected void updateResult() {
		// update data type
		int dataTypeIdx = comboDataType.getSelectionIndex();
		// Indexes below the standard count map back to that standard type's name; the appended
		// non-standard item stores an empty string instead.
		if (dataTypeIdx < ColumnMetaData.standardDataTypes.length)
			editing.dataType = ColumnMetaData.standardDataTypes[dataTypeIdx].name();
		else
			editing.dataType = "";

		// update title and meta data
		editing.title = txtName.getText();
		// The index-to-constant mapping matches the ordinal order used to fill the combos.
		column.setQuantity(Unit.Quantity.values()[comboQuantity.getSelectionIndex()]);
		column.setElectrode(ColumnMetaData.Electrode.values()[comboElectrode.getSelectionIndex()]);
		// Assigned last, so result is set only once every field has been read without error.
		result = editing;
	}

	// STATIC METHODS AS INTERFACE TO CLASS ------------------------------------

	public static EditColumnMetaData editColumn(Shell parent, EditColumnMetaData editColumn) {
		// Builds the dialog and blocks until it closes, returning the copy after OK or null
		// otherwise.
		return new ColumnMetaDataDialog(parent, editColumn).open();
	}


}
