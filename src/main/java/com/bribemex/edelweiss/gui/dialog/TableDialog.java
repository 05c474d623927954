/*
 * Shows tabular string data in a modal window, lets the user select rows and narrow them by value
 * through column header clicks, and returns the selected rows. Data is column-major: data[i] is
 * column i and data[i][j] is its cell in row j, and the result has the same shape. updateTable
 * stores whichever array is on screen in dataToDisplay, so filters stack on the current view, and
 * Clear filter restores the full data. filterTable reuses getTableItems to open a nested
 * single-column instance of this dialog for picking the values to keep.
 */
package com.bribemex.edelweiss.gui.dialog;

import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Icons.ID;
import com.bribemex.edelweiss.gui.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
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

public class TableDialog extends Dialog {

	/**
	 * Null unless OK is pressed; it then holds one array per column with one entry per selected
	 * row.
	 */
	protected String[][] result;
	protected Shell shell;
	private Table table;
	private String[] headers;
	private String[][] data;
	/**
	 * The rows currently shown, either data or a filtered subset of it; table selection indices
	 * refer to this array, not to data.
	 */
	private String[][] dataToDisplay;
	/**
	 * Row indices selected when the dialog opens.
	 */
	private int[] prefilled;
	protected String label;
	private Label lblLabel;

	public TableDialog(Shell parent, String title, String label, String[] headers, String[][] data, int[] prefilled) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		setText(title);
		this.label = label;
		this.headers = headers;
		this.data = data;
		this.prefilled = prefilled;
	}

	public String[][] open() {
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

		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		shell.setText(getText());
		shell.setImage(Icons.get(ID.TABLE));
		shell.setLayout(new GridLayout(3, false));

		lblLabel = new Label(shell, SWT.NONE);
		lblLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1));
		lblLabel.setText(label);

		table = new Table(shell, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		// One column per entry of data, so headers needs at least data.length titles.
		for (int i = 0; i < data.length; i++) {
			TableColumn tc = new TableColumn(table, SWT.LEFT);
			tc.setText(headers[i]);
		}
		
		updateTable(data);
		// Applied to the full data; SWT ignores indices outside the row range.
		table.select(prefilled);
		
		for (int i = 0; i < table.getColumnCount(); i++) {

			// A per-iteration copy of the loop index, because the listener class can only capture
			// an effectively final variable.
			int idx = i;
			TableColumn col = table.getColumn(idx);
			col.pack();
			col.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					try {
						filterTable(idx);
					}
					catch (Exception e) {
						Message.showAndLogError(shell, e, "Couldn't filter the table.");
					}
				}
			});
		}
			
		Button btnOk = new Button(shell,SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(ID.OK));
		btnOk.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				try {
					updateResult();
					shell.close();
				}
				catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't update the list selection.");
				}
			}
		});

		Button btnCancel = new Button(shell,SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnCancel.setText("Cancel");
		btnCancel.setImage(Icons.get(ID.CANCEL));
		btnCancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				try {
					shell.close();
				}
				catch (Exception e) {
					Message.showAndLogError(shell, e, "An error occurred while closing the window.");
				}
			}
		});
		
		Button btnClearFilter = new Button(shell,SWT.NONE);
		btnClearFilter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnClearFilter.setText("Clear filter");
		btnClearFilter.setImage(Icons.get(ID.FILTER));
		btnClearFilter.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				try {
					updateTable(data);
				}
				catch (Exception e) {
					Message.showAndLogError(shell, e, "An error occurred while closing the window.");
				}
			}
		});
		
		shell.setDefaultButton(btnOk);
		shell.pack();
		shell.layout();
		Point size = shell.getSize();
		// Height is capped at 800 pixels after packing so long tables scroll inside the window;
		// the width is kept.
		if (size.y > 800)
			shell.setSize(size.x, 800);
	}
	
	protected void updateResult() {
		int numCols = data.length;
		int numSelectedRows = table.getSelectionCount();
		int[] selection = table.getSelectionIndices();
		// Example: selection indices 2 and 5 in a three-column view give result[i][0] =
		// dataToDisplay[i][2] and result[i][1] = dataToDisplay[i][5] for i from 0 to 2; with no
		// rows selected every column array is empty rather than null.
		result = new String[numCols][numSelectedRows];
		for (int j = 0; j < numSelectedRows; j++) {
			for (int i = 0; i < numCols; i++) {
				result[i][j] = dataToDisplay[i][selection[j]];
			}
		}
	}

	// TODO Use list instead of double arrays
	protected void filterTable(int idx) {
		
		// Distinct values of the clicked column in the current view, sorted for the picker.
		Set<String> uniqueSet = new HashSet<String>(Arrays.asList(dataToDisplay[idx]));
		String[] columnData = uniqueSet.toArray(new String[0]);
		Arrays.sort(columnData);
		
		String[][] selectedData = getTableItems(shell, "Filter table", "Select items to display", 
				new String[]{headers[idx]}, new String[][]{columnData});
		
		// Cancelling the picker leaves the current view as it is.
		if (selectedData == null) return;
		ArrayList<String> selectedList = new ArrayList<String>();
		selectedList.addAll(Arrays.asList(selectedData[0]));
		ArrayList<Integer> selection = new ArrayList<Integer>();
		// Keeps the rows whose value in this column was picked, in their current order; for column
		// values a, b, a, c and a pick of a, rows 0 and 2 remain.
		for (int j = 0; j < dataToDisplay[idx].length; j++) {
			if (selectedList.contains(dataToDisplay[idx][j]))
				selection.add(j);
		}
		int numCols = dataToDisplay.length;
		// Builds the filtered view in the same column-major shape, so updateResult and later
		// filters can index it like data.
		String[][] filteredData = new String[numCols][selection.size()];
		for (int j = 0; j < selection.size(); j++) {
			for (int i = 0; i < numCols; i++) {
				filteredData[i][j] = dataToDisplay[i][selection.get(j)];
			}
		}
		updateTable(filteredData);
	}
	
	private void updateTable(String[][] dataToDisplay) {

		this.dataToDisplay = dataToDisplay;
		table.setRedraw(false);
		table.removeAll();
		// A null array or one with no columns leaves the table with no rows.
		if (dataToDisplay == null || dataToDisplay.length == 0) return;
		// The row count is taken from column 0, and each row fills one cell per column, leaving
		// null cells blank.
		for (int j = 0; j < dataToDisplay[0].length; j++) { // Outer loop for rows
			TableItem ti = new TableItem(table, SWT.NONE);
			try {
				for (int i = 0; i < dataToDisplay.length; i++) { // Inner loop for columns
					if (dataToDisplay[i][j] != null)
						ti.setText(i, dataToDisplay[i][j]);
				}
			}
			catch (Exception e) {
				// If filling a row fails, the error is logged and the row shows ... in its first
				// cell, and the fill goes on with the next row.
				Message.logError(e, "Error populating table dialog table.");
				ti.setText(0, "...");
			}
		}
		table.setRedraw(true);
	}

	public static String[][] getTableItems(Shell parent, String title, String label, String[] headers, String[][] data, int[] prefilled) {
		return new TableDialog(parent, title, label, headers, data, prefilled).open();
	}
	
	public static String[][] getTableItems(Shell parent, String title, String label, String[] headers, String[][] data) {
		// Same as the full form with no rows preselected.
		return getTableItems(parent, title, label, headers, data, new int[]{});
	}
}
