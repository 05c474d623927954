/*
 * Modal SWT dialog for choosing one data series from the project's data frames as a
 * ColumnSelection. ColumnPicker fills and preselects the table, select-by and data combos from the
 * starting selection, and on OK the same helper turns the combo state back into a selection. The
 * dialog returns the starting selection unchanged on Cancel or window close, null on Remove, and
 * the newly built selection on OK; the static methods set up the new-column and edit-column
 * variants.
 */
package com.bribemex.edelweiss.gui.dialog.data;

import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.gui.ColumnPicker;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.Action;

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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ColumnSelectionDialog extends Dialog {

	// FIELDS ------------------------------------------------------------------

	// dialog state and settings
	private ColumnSelection result;
	/**
	 * Starts as the selection passed in, so Cancel or closing the window returns it unchanged;
	 * null when opened through getNewColumn.
	 */
	private Shell shell;
	/**
	 * Taken once in the constructor; the combos are filled from it and updateResult indexes into
	 * the same list.
	 */
	private ArrayList<DataTreeNode> dataframes;
	/**
	 * Optional; when non-null it receives the chosen table node on OK.
	 */
	private Action action;
	/**
	 * False in edit mode, where the table label and combo are disabled so the table cannot be
	 * switched.
	 */
	private boolean enableTable;
	private boolean enableRemove;

	protected Combo comboTable;
	protected Combo comboSelectBy;
	protected Combo comboData;

	// INITIALIZATION ----------------------------------------------------------

	public ColumnSelectionDialog(Shell parent, Project project, ColumnSelection column, String title, Action action, boolean enableTable, boolean enableRemove) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		// A null title falls back to the default caption.
		if (title == null)
			setText("Select data series");
		else
			setText(title);

		dataframes = project.getAllDataFrameNodes();
		result = column;
		this.action = action;
		this.enableTable = enableTable;
		this.enableRemove = enableRemove;
	}

	public ColumnSelection open() {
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
		shell.setImage(Icons.get(Icons.ID.TABLE));
		// Three columns: each label takes one cell and ColumnPicker lays out the combos beside
		// them; the button row below also fills all three.
		shell.setLayout(new GridLayout(3, false));
		{
			Label lblTable = new Label(shell, SWT.NONE);
			lblTable.setText("Table:");
			lblTable.setEnabled(enableTable);
		}
		{
			comboTable = new Combo(shell, SWT.READ_ONLY);
			comboTable.setEnabled(enableTable);
		}
		{
			Label lblData = new Label(shell, SWT.NONE);
			lblData.setText("Data:");
		}
		{
			comboData = new Combo(shell, SWT.READ_ONLY);
		}
		{
			Label lblSelectBy = new Label(shell, SWT.NONE);
			lblSelectBy.setText("Select by:");
		}
		{
			comboSelectBy = new Combo(shell, SWT.READ_ONLY);
		}
		// Must run after all three combos exist, since it fills and selects them together from
		// result.
		ColumnPicker.initializeCombosAndSelect(shell, result, dataframes, comboTable, comboSelectBy, comboData, 2, 2, true);

		Button btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(Icons.ID.OK));
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					updateResult();
					shell.close();
				}
				catch (Exception e1) {
					Message.showAndLogError(shell, e1, "Couldn't update the column selection.");
				}
			}
		});

		if (enableRemove) {
			Button btnRemove = new Button(shell, SWT.NONE);
			btnRemove.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
			btnRemove.setText("Remove");
			btnRemove.setImage(Icons.get(Icons.ID.DELETE));
			btnRemove.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					try {
						// Null tells the caller to drop the selection, unlike Cancel, which
						// returns the starting one.
						result = null;
						shell.close();
					}
					catch (Exception e1) {
						Message.showAndLogError(shell, e1, "An error occurred while closing the window.");
					}
				}
			});
		}
		{
			Button btnCancel = new Button(shell, SWT.NONE);
			// Without Remove, Cancel spans two cells so OK and Cancel still fill the three-column
			// row.
			if (enableRemove)
				btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
			else
				btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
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
		// Built from the current combo states against the same dataframes list used to fill them.
		result = ColumnPicker.getColumnSelection(dataframes, comboTable, comboSelectBy, comboData);
		// When an action is given, it is pointed at the table node chosen in the combo.
		if (action != null)
			action.updateFirstInput(ColumnPicker.getNode(dataframes, comboTable));
	}

	// STATIC METHODS AS INTERFACE TO CLASS ------------------------------------

	public static ColumnSelection getNewColumn(Shell parent, Project project) {
		// No starting selection and the table combo enabled, so Cancel returns null.
		return new ColumnSelectionDialog(parent, project, null, null, null, true, false).open();
	}

	public static ColumnSelection getEditColumn(Shell parent, Project project, ColumnSelection column, DataTreeNode dfNode, boolean enableRemove) {
		if (column == null || dfNode == null)
			Message.logWarning("Couldn't update reloaded DataFrame for column selection dialog: Column or node is null.");
		else {
			// Before editing, the passed selection is switched to the data frame of the node
			// reloaded from origin; any failure is only logged and the dialog still opens with the
			// selection as it was.
			DataTreeNode reloadedInput = dfNode.getReloadedFromOrigin();
			if (reloadedInput != null && reloadedInput.isDataFrame())
				column.setDataFrame(reloadedInput.getDataFrame());
			else
				Message.logWarning("Couldn't update reloaded DataFrame for column selection dialog: Reloaded node is null or not DataFrame.");
		}
		return getEditColumn(parent, project, column, enableRemove);
	}

	public static ColumnSelection getEditColumn(Shell parent, Project project, ColumnSelection column, boolean enableRemove) {
		// The table combo is disabled, so only the select-by and data choices within the current
		// table can change.
		return new ColumnSelectionDialog(parent, project, column, null, null, false, enableRemove).open();
	}

}
