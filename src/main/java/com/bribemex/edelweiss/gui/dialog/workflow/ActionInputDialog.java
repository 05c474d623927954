package com.bribemex.edelweiss.gui.dialog.workflow;

import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.IncompatibleItemException;
import com.bribemex.edelweiss.exception.UnknownTypeError;
import com.bribemex.edelweiss.gui.GUIUtils;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.ListEditor;
import com.bribemex.edelweiss.gui.dialog.TreeDialog;
import com.bribemex.edelweiss.gui.dialog.data.ColumnSelectionDialog;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.data.MultiColumnAction;
import com.bribemex.edelweiss.workflow.data.SingleColumnAction;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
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

/**
 * Dialog for editing action input.
 */
public class ActionInputDialog extends Dialog implements SelectionListener {
	
	protected ArrayList<DataTreeNode> inputNodes;
	protected Project project;
	protected Shell shell;
	private Table table;
	private Button btnEdit, btnAdd, btnRemove;
	private Button btnOk, btnCancel;
	
	private Action action, result;
	private ListEditor listEditor;
	
	/**
	 * Create the dialog.
	 * @param parent
	 * @param action
	 */
	public ActionInputDialog(Shell parent, Action action) {
		super(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.RESIZE);
		setText("Edit action input");
		// All edits go to this copy; the action passed in is only read here. It reaches callers
		// only through result, when OK is pressed.
		this.action = action.copy();
		project = action.getWorkflow().getProject();
		inputNodes = new ArrayList<DataTreeNode>();
		ArrayList<DataTreeNode> actionInput = action.getInput();
		// A null input is treated as an empty list. Edits go to this separate list until OK.
		if (actionInput != null) inputNodes.addAll(actionInput);
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Action open() {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// Stays null unless OK ran updateResult, so Cancel or closing the window returns null.
		return result;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		// main window
		shell = new Shell(getParent(), getStyle());
		shell.setSize(450, 300);
		shell.setText(getText());
		shell.setImage(Icons.get(Icons.ID.EDIT_INPUT));
		shell.setLayout(new GridLayout(2, false));
		
		// input requirement label
		Label lblInputDescription = new Label(shell, SWT.NONE);
		lblInputDescription.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		lblInputDescription.setText(action.inputDescription());

		// list of input items table
		table = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION);
		GridData gd_table = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		table.setLayoutData(gd_table);
		table.setHeaderVisible(false);
		table.setLinesVisible(false);
		
		// first column
		@SuppressWarnings("unused")
		TableColumn col = new TableColumn(table, SWT.LEFT);
		
		// flesh out the table
		updateTable();
		
		// the ListEditor wrapper
		listEditor = new ListEditor(inputNodes, table);

		// edit data series, if applicable
		if (action instanceof SingleColumnAction || action instanceof MultiColumnAction) {
			// Only column-based actions get this button. For other actions btnEdit stays null and
			// the dialog shows one row fewer.
			btnEdit = new Button(shell, SWT.NONE);
			btnEdit.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
			btnEdit.setText("Edit data series");
			btnEdit.setImage(Icons.get(Icons.ID.EDIT_DATA));
			btnEdit.addSelectionListener(this);
		}

		// add item button
		btnAdd = new Button(shell, SWT.NONE);
		// Add and Remove share one row of the two-column grid; OK and Cancel share the next.
		btnAdd.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnAdd.setText("Add");
		btnAdd.setImage(Icons.get(Icons.ID.ADD));
		btnAdd.addSelectionListener(this);

		// remove item button
		btnRemove = new Button(shell, SWT.NONE);
		btnRemove.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnRemove.setText("Remove");
		btnRemove.setImage(Icons.get(Icons.ID.DELETE));
		btnRemove.addSelectionListener(this);

		// ok button
		btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(Icons.ID.OK));
		btnOk.addSelectionListener(this);

		// cancel button
		btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnCancel.setText("Cancel");
		btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
		btnCancel.addSelectionListener(this);
		
		// resize and order the shell
		shell.layout();
		// Repeated after layout so the column sizing sees the table's laid-out size.
		updateTable();
	}

	/**
	 * Populate the table with data.
	 */
	private void updateTable() {
		// stop redraw while adding items
		table.setRedraw(false);
		table.removeAll();
		
		// populate items
		for (DataTreeNode node : inputNodes) {
			TableItem ti = new TableItem(table, SWT.NONE);
			// A node whose icon or title fails still gets a row with a placeholder, so rows stay
			// index-aligned with inputNodes, which addInput relies on.
			try {
				ti.setImage(Icons.get(node.getIcon()));
				ti.setText(0, node.getTitle());
			} catch (Exception e) {
				Message.logError(e, "Error populating action input table.");
				ti.setText(0, "<Input>");
			}
		}
		
		// pick a reasonable width for the columns
		table.getColumn(0).pack();
		GUIUtils.expandFirstColumnToTable(table);
		
		// resume drawing
		table.setRedraw(true);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	@Override
	public void widgetSelected(SelectionEvent event) {
		try {
			Button button = (Button) event.widget;
			if (button == btnEdit) editDataSeries();
			else if (button == btnAdd) addInput();
			else if (button == btnRemove) removeInput();
			else if (button == btnOk) {
				// result must be set before close, because open returns it once the shell is
				// disposed.
				updateResult();
				shell.close();
			} else if (button == btnCancel) shell.close();
			else if (button == null) throw new NullPointerException("Null button selected!");
			else throw new UnknownTypeError("Unknown button selected: " + button.getText());
		} catch (Exception exception) {
			// Any failure is reported and the dialog stays open.
			Message.showAndLogError(shell, exception);
		}
	}

	/**
	 * Edit the data series. Configures the data series for any action of type
	 * {@link SingleColumnAction} or {@link MultiColumnAction}.
	 * @throws IncompatibleItemException
	 */
	private void editDataSeries() throws IncompatibleItemException {
		if (action instanceof SingleColumnAction) {
			SingleColumnAction scAction = (SingleColumnAction) action;
			ColumnSelection column = new ColumnSelection(scAction.getColumn());
			ColumnSelection edited = ColumnSelectionDialog.getEditColumn(shell, action.getWorkflow().getProject(), column, scAction.getFirstInput(), false);
			// Only a result that is a different object from the one passed in is stored; the same
			// object means nothing changed.
			if (edited == column) {
				return;
			}
			scAction.setColumn(edited);
			
		} else if (action instanceof MultiColumnAction) {
			MultiColumnAction mcAction = (MultiColumnAction) action;
			ArrayList<ColumnSelection> columns = MultiColumnDialog.getColumns(shell, mcAction);
			// Null means the column dialog was cancelled; the existing columns are kept.
			if (columns == null) {
				return;
			}
			mcAction.setColumns(columns);
		} else {
			throw new IncompatibleItemException("Cannot edit data series for this type of action.");
		}
	}
	
	/**
	 * Add a new input item
	 */
	private void addInput() {
		ArrayList<DataTreeNode> nodes = TreeDialog.getDataTreeNodes(shell, project);
		if (nodes == null) return;
		
		// where do we insert the new input?
		int pos = table.getSelectionIndex();
		// With no selection the new nodes are appended. Otherwise they go before the selected row:
		// with 3 rows, row 1 selected and 2 nodes added, they become rows 1 and 2 and the old row
		// 1 moves to 3.
		if (pos < 0) inputNodes.addAll(nodes);
		else inputNodes.addAll(pos, nodes);
		
		// put 'em in the table
		updateTable();
	}

	/**
	 * Remove a selected input item
	 */
	private void removeInput() {
		// ListEditor was built on inputNodes and this table, so it removes from the list; the
		// table is then rebuilt.
		listEditor.remove();
		updateTable();
	}
	
	/**
	 * Store all changes in action input
	 */
	private void updateResult() {
		// Input is written to the copy only here, on OK.
		action.storeInput(inputNodes);
		result = action;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		// do nothing
	}

	/**
	 * Shorthand for editing the input for a particular action.
	 * @param parent
	 * @param action
	 * @return the edited copy of the action, or null if cancelled
	 */
	public static Action editInput(Shell parent, Action action) {
		return new ActionInputDialog(parent, action).open();
	}
}
