/*
 * Runs a modal, resizable SWT dialog that edits a copy of a sort-table configuration: the input
 * table and an ordered list of sort columns, each flagged ascending or descending. Edits are
 * applied straight to the copy as the user adds, removes, moves or toggles rows, and updateTable
 * redraws the list from the copy after each change. The column list and the descending-flag list
 * are kept index-aligned: adding appends a false flag, and remove and move apply the same
 * ListEditor operation to both lists, driven by the selection in the list table. The dialog is the
 * selection listener of all its buttons and dispatches on which button fired; OK hands back the
 * copy, while Cancel or closing the window returns null.
 */
package com.bribemex.edelweiss.gui.dialog.data;

import static com.bribemex.edelweiss.gui.Message.Type.INFO;

import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.UnknownTypeError;
import com.bribemex.edelweiss.gui.ColumnPicker;
import com.bribemex.edelweiss.gui.GUIUtils;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Icons.ID;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.ListEditor;
import com.bribemex.edelweiss.workflow.table.SortTable;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Choose a table to sort, and the columns to sort by.
 */
public class SortTableDialog extends Dialog implements
SelectionListener {

	// Worksheets
	protected Shell shell;
	/**
	 * Working copy built in the constructor; every button except Cancel changes it immediately.
	 */
	protected SortTable editing = null;
	/**
	 * Set only by OK; open() returns it, so null means the dialog was cancelled or closed.
	 */
	protected SortTable result = null;
	/**
	 * Kept for ColumnSelectionDialog when a column is added.
	 */
	private Project project;

	// Lists
	private ArrayList<DataTreeNode> dataframes = null;

	// GUI 
	private Table tableSeries;
	private Button btnAddSeries;
	private Button btnRemoveSeries;
	private Button btnToggle;
	private Button btnMoveUp; 
	private Button btnMoveDown;
	private Button btnOk;
	private Button btnCancel;
	private Combo comboTable;

	/**
	 * listEditor works on editing's column list and descendingEditor on its descending flags, both
	 * through tableSeries' selection; they must always be called in pairs, or flags and columns
	 * drift apart.
	 */
	private ListEditor listEditor;
	private ListEditor descendingEditor;
	private Group grpData;

	public SortTableDialog(Shell parent, Project project, SortTable sort) {
		// RESIZE lets the user enlarge the dialog; the data group and the list table grab the
		// extra space.
		super(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		this.setText("Sort table");		
		this.project = project;
		dataframes = project.getAllDataFrameNodes();
		editing = new SortTable(sort);
	}

	/**
	 * Opens the shell.
	 */
	public SortTable open() {
		createContents();
		shell.open();
		shell.layout();
		final Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return result;
	}

	/**
	 * Creates the contents of the shell.
	 */
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setText (getText());
		shell.setImage(Icons.get(ID.SORT));
		shell.setLayout(new GridLayout(2, false));

		// ===============================================
		// Data
		// ===============================================
		grpData = new Group(shell, SWT.NONE);
		grpData.setText("Data");
		grpData.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 2, 1));
		grpData.setLayout(new GridLayout(3, false));

		Label lblTable = new Label(grpData, SWT.NONE);
		lblTable.setText("Table:");

		comboTable = new Combo(grpData, SWT.NONE | SWT.READ_ONLY);
		GridData gd_comboTable = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gd_comboTable.widthHint = 200;
		comboTable.setLayoutData(gd_comboTable);
		ColumnPicker.addListToCombo (dataframes, comboTable);
		// If the current input is not among the data frames, indexOf gives -1, which SWT's select
		// ignores, so no table is shown as selected.
		comboTable.select (dataframes.indexOf(editing.getFirstInput()));
		comboTable.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// Reloads the data frame and redraws the list only when updateFirstInput
					// returns true.
					DataTreeNode node = dataframes.get (comboTable.getSelectionIndex());
					if (editing.updateFirstInput(node)) {
						editing.reloadDataFrame(node);
						updateTable();
					}
				} catch (Exception e) {
					Message.showAndLogError (shell, e, "Couldn't change table.");
				}
			}
		});		

		tableSeries = new Table(grpData, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		GridData gd_tableSeries = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		gd_tableSeries.heightHint = 100;
		tableSeries.setLayoutData(gd_tableSeries);
		tableSeries.setHeaderVisible(false);
		tableSeries.setLinesVisible(false);

		// One hidden-header column holds each row's icon and name; updateTable packs it and widens
		// it to the table.
		new TableColumn(tableSeries, SWT.NONE);
		updateTable();
		tableSeries.addMouseListener (new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent event) {
				try {
					toggleSort();
					updateTable();
				} catch (Exception e) {
					Message.showAndLogError (shell, e, "Couldn't toggle sorting order.");
				}
			}
		});

		// In the three-column grid, Add and Remove each span two cells beside Move up and Move
		// down, and Toggle spans a whole row below them.
		btnAddSeries = new Button(grpData, SWT.NONE);
		btnAddSeries.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		btnAddSeries.setText("&Add series");
		btnAddSeries.addSelectionListener(this);
		btnAddSeries.setImage(Icons.get(ID.ADD));

		btnMoveUp = new Button(grpData, SWT.NONE);
		btnMoveUp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnMoveUp.setText("Move &up     ");
		btnMoveUp.addSelectionListener(this);
		btnMoveUp.setImage(Icons.get(ID.UP));

		btnRemoveSeries = new Button(grpData, SWT.NONE);
		btnRemoveSeries.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		btnRemoveSeries.setText("&Remove series");
		btnRemoveSeries.addSelectionListener(this);
		btnRemoveSeries.setImage(Icons.get(ID.DELETE));

		btnMoveDown = new Button(grpData, SWT.NONE);
		btnMoveDown.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnMoveDown.setText("Move &down");
		btnMoveDown.addSelectionListener(this);
		btnMoveDown.setImage(Icons.get(ID.DOWN));

		btnToggle = new Button(grpData, SWT.NONE);
		btnToggle.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 3, 1));
		btnToggle.setText("&Toggle sorting order");
		btnToggle.addSelectionListener(this);
		btnToggle.setImage(Icons.get(ID.SORT));

		// ===============================================
		// Buttons
		// ===============================================
		btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnOk.setText("&OK");
		btnOk.setImage(Icons.get(ID.OK));
		btnOk.addSelectionListener(this);

		btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnCancel.setText("&Cancel");
		btnCancel.setImage(Icons.get(ID.CANCEL));
		btnCancel.addSelectionListener(this);

		shell.setDefaultButton(btnOk);
		shell.pack();
		// Packs, stretches the only column to the table's width, then packs again so the shell's
		// size takes the widened column into account.
		GUIUtils.expandFirstColumnToTable(tableSeries);
		shell.pack();

		// Helpers
		descendingEditor = new ListEditor (editing.getDescending(), tableSeries); 
		listEditor = new ListEditor (editing.getColumns(), tableSeries); 

	}

	private void updateTable() {
		// Redraw is suspended while all rows are rebuilt from the edited object, which avoids
		// flicker on each change.
		tableSeries.setRedraw (false);
		tableSeries.removeAll();
		ArrayList<ColumnSelection> columns = editing.getColumns();
		for (int i = 0; i < columns.size(); ++i) {
			TableItem ti = new TableItem(tableSeries, SWT.NONE);
			// Row i takes its icon from descending flag i, relying on both lists having the same
			// length.
			if (editing.getDescending(i))
				ti.setImage (Icons.get(ID.DESCENDING));
			else
				ti.setImage (Icons.get(ID.ASCENDING));
			ColumnSelection column = columns.get(i);
			// A name that cannot be resolved is logged, not shown in a message box, and the row
			// reads "Unresolved - " plus the column's text, so one bad column does not stop the
			// list from being built.
			try {
				ti.setText(column.getColumn().getName());
			} catch (Exception e) {
				Message.logError(e, "Couldn't resolve data series name: "+column);
				ti.setText("Unresolved - " + column);
			}
		}
		tableSeries.getColumn(0).pack();
		GUIUtils.expandFirstColumnToTable(tableSeries);
		tableSeries.setRedraw (true);
	}

	// ===============================================
	// Selection listener
	// ===============================================

	@Override
	public void widgetDefaultSelected(SelectionEvent event) {}

	@Override
	public void widgetSelected(SelectionEvent event) {
		try {
			// Every widget registered with this listener is a Button, so the cast holds; the
			// branches below compare identities.
			Button button = (Button) event.widget;
			if (button == btnAddSeries) 
				addColumn();
			else if (button == btnRemoveSeries)
				removeColumn();
			else if (button == btnToggle)
				toggleSort();
			else if (button == btnMoveUp)
				moveItems(false);
			else if (button == btnMoveDown)
				moveItems(true);
			else if (button == btnOk) {
				// No widgets need reading here, because each action has already changed the edited
				// object.
				result = editing;
				shell.close();
			} else if (button == btnCancel)
				shell.close();
			else if (button == null)
				throw new NullPointerException ("Null button selected!");
			else throw new UnknownTypeError ("Unknown button selected: "+button.getText());
		} catch (Exception exception) {
			Message.showAndLogError (shell, exception);
		}
	}

	// ===============================================
	// Control
	// ===============================================

	private void addColumn() {
		// -1 when no table is selected, which gives a template not tied to any data frame.
		int selectedTable = comboTable.getSelectionIndex();
		ColumnSelection template;
		if (selectedTable == -1) // Create unlinked column
			template = new ColumnSelection();
		else  // Create user-friendly default
			template = new ColumnSelection(dataframes.get(selectedTable).getDataFrame());
		// A column is added only when the dialog returns a non-null object other than the template
		// passed in.
		ColumnSelection edited = ColumnSelectionDialog.getEditColumn (shell, project, template, false);
		if (edited != null && edited != template) {
			editing.addColumn(edited);
			// Appends the new column's flag as ascending, keeping the flags the same length as the
			// columns.
			editing.getDescending().add (false);
			updateTable();
			Message.log(INFO, "Data series added");
		}
	}

	private void removeColumn() {
		// Both lists drop the same selected rows so that the remaining flags stay with their
		// columns.
		listEditor.remove();
		descendingEditor.remove();
		updateTable();
		Message.log(INFO, "Data series removed");
	}

	private void toggleSort() {
		// With nothing selected, new int[1] holds {0}, so the first row is toggled; with rows 1
		// and 3 selected, both flags flip.
		int indices[] = tableSeries.getSelectionCount() == 0 ? new int[1] : tableSeries.getSelectionIndices();
		for (int i = 0; i < indices.length; ++i)
			editing.toggleDescending(indices[i]);
		updateTable();
		// The rebuild clears the selection, so the toggled rows are selected again.
		tableSeries.select (indices);
	}

	private void moveItems (boolean down) {
		// Both editors move the same selected rows in the same direction; the indices from
		// listEditor give the rows' new positions, used to select them again after the redraw.
		int[] indices = listEditor.move (down);
		descendingEditor.move (down);
		updateTable();
		tableSeries.select (indices);
		Message.log(INFO, "Moved "+indices.length+" data series in sort table.");
	}

	// ===============================================
	// Static
	// ===============================================

	public static SortTable getSortTable(Shell parent, Project project, SortTable sort) {
		// Builds the dialog and blocks until it closes; returns the edited copy, or null if it was
		// not confirmed.
		return new SortTableDialog(parent, project, sort).open();
	}

}
