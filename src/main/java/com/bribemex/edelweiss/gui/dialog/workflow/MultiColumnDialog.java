package com.bribemex.edelweiss.gui.dialog.workflow;

import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.UnknownTypeError;
import com.bribemex.edelweiss.gui.GUIUtils;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Icons.ID;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.ListEditor;
import com.bribemex.edelweiss.gui.dialog.data.ColumnSelectionDialog;
import com.bribemex.edelweiss.workflow.data.MultiColumnAction;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class MultiColumnDialog extends Dialog implements SelectionListener {

	// The ArrayList this window is editing, and returned if no changes need to be made.
	protected ArrayList<ColumnSelection> editing;
	// The result ArrayList.  If this is a different ArrayList than editing, it will replace the editing
	// ArrayList in the action.
	protected ArrayList<ColumnSelection> result;
	
	protected Shell shell;
	
	protected Project project;

	/**
	 * Action data columns.
	 */
	private Table table;
	/**
	 * Edit the selected data series.
	 */
	private Button btnEdit;
	/**
	 * Add a new data series.
	 */
	private Button btnAdd;
	/**
	 * Remove the selected data series.
	 */
	private Button btnRemove;
	/**
	 * Button to save and exit.
	 */
	private Button btnOk;
	/**
	 * Button to exit without saving.
	 */
	private Button btnCancel;
	
	/**
	 * The action to edit data series columns.
	 */
	private MultiColumnAction action;
	
	// Object to handle add and remove GUI list events.
	private ListEditor listEditor;
	
	/**
	 * Create the dialog.
	 * @param parent The parent shell, the window from which the dialog is opened.  
	 * @param action The action that we are editing.
	 */
	public MultiColumnDialog(Shell parent, MultiColumnAction action) {
		// Resizable, unlike the loop dialog, so the table can be enlarged.
		super(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		setText("Edit action data series");
		this.action = action;
		project = action.getWorkflow().getProject();
		
		// Copy the action columns.
		editing = new ArrayList<ColumnSelection>(action.getColumns());
	}
	
	/**
	 * Opens the dialog.
	 * @return The result.  If the exported subset is returned, then updates were made.  If a different
	 * subset (or null) is updated, used that as the modified action.
	 */
	public ArrayList<ColumnSelection> open() {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// Null after Cancel or a closed window; otherwise the edited copy.
		return result;
	}
	
	/**
	 * Creates the contents of the shell for display to the GUI. 
	 */
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		// A fixed starting size with no pack, so a long column list scrolls inside the table.
		shell.setSize(450, 300);
		shell.setText(getText());
		shell.setImage(Icons.get(ID.EDIT_DATA));
		shell.setLayout(new GridLayout(2, false));
		
		// Selection or input description.
		Label lblInputDescription = new Label(shell, SWT.NONE);
		lblInputDescription.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		lblInputDescription.setText(action.columnDescription());
		
		table = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION);
			GridData gd_table = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
			table.setLayoutData(gd_table);
			table.setHeaderVisible(false);
			table.setLinesVisible(false);
			// Capture double-clicks for editing.
			table.addMouseListener(new MouseAdapter() {
				
				@Override
				public void mouseDoubleClick(MouseEvent event) {
					try {
						// Edit the data series that was double-clicked on.
						editDataSeries();
					} catch (Exception e) {
						Message.showAndLogError(shell, e);
					}
				}
				
			});
		// Exactly one column, which setText(0, ...) and getColumn(0) both rely on.
		new TableColumn(table, SWT.LEFT);
		updateTable();
			
		// Object to handle add and remove GUI list events.
		listEditor = new ListEditor(editing, table);
			
		// Edit, add and remove buttons.
		btnEdit = new Button(shell, SWT.NONE);
			btnEdit.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
			btnEdit.setText("Edit");
			btnEdit.setImage(Icons.get(ID.EDIT));
			btnEdit.addSelectionListener(this);
		btnAdd = new Button(shell, SWT.NONE);
			btnAdd.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			btnAdd.setText("Add");
			btnAdd.setImage(Icons.get(ID.ADD));
			btnAdd.addSelectionListener(this);
		btnRemove = new Button(shell, SWT.NONE);
			btnRemove.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			btnRemove.setText("Remove");
			btnRemove.setImage(Icons.get(ID.DELETE));
			btnRemove.addSelectionListener(this);
		
		// OK and cancel buttons.
		btnOk = new Button(shell, SWT.NONE);
			btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
			btnOk.setText("OK");
			btnOk.setImage(Icons.get(ID.OK));
			btnOk.addSelectionListener(this);
		btnCancel = new Button(shell, SWT.NONE);
			btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
			btnCancel.setText("Cancel");
			btnCancel.setImage(Icons.get(ID.CANCEL));
			btnCancel.addSelectionListener(this);

		
		// Layout the window.
		shell.layout();
		// Refilled after layout so column sizing runs against the laid-out table.
		updateTable();
	}
	
	/**
	 * Populate the data series table with the column names.
	 */
	private void updateTable() {
		// Redraw is held off while the rows are rebuilt, then turned back on at the end.
		table.setRedraw(false);
		table.removeAll();
		for (ColumnSelection column : editing) {
			TableItem ti = new TableItem(table, SWT.NONE);
			try {
				// Each entry gets exactly one row, even an unresolved one, so a row index is also
				// its index in editing.
				ti.setText(0, column.getColumn().getName());
			} catch (Exception e) {  // Display a note that we have an unresolved column and log the error.
				Message.logError(e, "Error populating action data series table for column selection: " + column);
				ti.setText("Unresolved - " + column);
			}
			
		}
		// Fit width to column text.
		table.getColumn(0).pack();
		GUIUtils.expandFirstColumnToTable(table);
		table.setRedraw(true);
	}
	
	
	@Override
	/*
	 * Handles button presses.
	 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public void widgetSelected(SelectionEvent event) {
		try {
			Button button = (Button) event.widget;
			if (button == btnEdit) {
				editDataSeries();
			} else if (button == btnAdd) {
				addDataSeries();
			} else if (button == btnRemove) {
				removeDataSeries();
			} else if (button == btnOk) {
				result = editing;
				shell.close();
			} else if (button == btnCancel) {
				shell.close();
			} else {  // Something has gone very wrong if this matters!
				if (button == null) {
					throw new NullPointerException("Null button selected!");
				} else {
					throw new UnknownTypeError("Unknown button selected: " + button.getText());
				}
			}
		} catch (Exception exception) {
			Message.showAndLogError(shell, exception);
		}
	}
	
	
	// Button handlers.
	
	/**
	 * Open the column selection dialog window.
	 */
	private void editDataSeries() {
		// Quit if nothing is selected.
		int idx = table.getSelectionIndex();
		if (idx < 0) {
			return;
		}
		// Get the current data series column selection.
		ColumnSelection column = editing.get(idx);
		// Get the edited column.
		ColumnSelection edited = ColumnSelectionDialog.getEditColumn(shell, action.getWorkflow().getProject(), column, action.getFirstInput(), false);
		// Quit if nothing was changed.
		if (edited == column) {
			return;
		}
		// Set the new selection and update the table!
		editing.set(idx, edited);
		updateTable();
	}
	
	/**
	 * Add a data series to the list.
	 */
	private void addDataSeries() {
		// Open a new column selection.
		ColumnSelection column = ColumnSelectionDialog.getNewColumn(shell, project);
		// Quit if cancelled.
		if (column == null) {
			return;
		}
		// Handle postion of new data series: add it to the end of the list, or at the position of the
		// currently selected item if one exists.
		int pos = table.getSelectionIndex();
		if (pos < 0) {  // Nothing is selected.
			editing.add(column);
		} else {  // A data series is selected.
			// Inserts before the selected row. For example, with rows a, b, c and c selected
			// (index 2), the list becomes a, b, new, c.
			editing.add(pos, column);
		}
		// Update the table.
		updateTable();
	}
	
	/**
	 * Remove the selected data series.
	 */
	private void removeDataSeries() {
		listEditor.remove();
		updateTable();
	}
	
	
	// Do nothing for the second event.
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {}
	
	
	// Static methods.
	public static ArrayList<ColumnSelection> getColumns(Shell parent, MultiColumnAction action) {
		return new MultiColumnDialog(parent, action).open();
	}
	
}
