/*
 * Shows a modal SWT dialog for choosing how a table is exported: to an Excel file, to a CSV file,
 * or as CSV on the clipboard, with optional meta data and a column separator. The constructor
 * builds a new ExportTable from the one passed in, and all edits go to that object rather than to
 * the argument. open builds the widgets, runs the event loop until the shell is disposed, and
 * returns result. Only OK sets result, through updateResult, so Cancel or closing the window gives
 * null.
 */
package com.bribemex.edelweiss.gui.dialog.table;

import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.table.DataLoader;
import com.bribemex.edelweiss.workflow.table.ExportTable;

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

public class ExportTableDialog extends Dialog {
	
	/**
	 * Built from the caller's exporter. Its getters preset the options, and updateResult writes
	 * the chosen options back into it.
	 */
	protected ExportTable editing;
	protected ExportTable result;
	protected Shell shell;
	
	private Button btnSaveToExcel;
	private Button btnSaveToCSV;
	private Button btnCopyToClipboard;
	private Button btnIncludeMetaData;
	private Combo comboSeparator;

	public ExportTableDialog(Shell parent, ExportTable exporter) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		setText("Export table");
		editing = new ExportTable(exporter);
	}

	public ExportTable open() {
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
		shell.setImage(Icons.get(Icons.ID.EXPORT_CSV));
		shell.setLayout(new GridLayout(2, false));
		
		Group grpOptions = new Group(shell, SWT.NONE);
		grpOptions.setText("Options");
		grpOptions.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		// The three radio buttons fill the first row. The checkbox spans all three columns, and
		// the separator label and combo take the next row.
		grpOptions.setLayout(new GridLayout(3, false));
		
		// Radio buttons in the same group are mutually exclusive in SWT, so only one export target
		// can be selected at a time.
		btnSaveToExcel = new Button(grpOptions, SWT.RADIO);
		btnSaveToExcel.setText("Save to Excel file");
		btnSaveToExcel.setSelection(editing.isExcel());
		
		btnSaveToCSV = new Button(grpOptions, SWT.RADIO);
		btnSaveToCSV.setText("Save to CSV file");
		btnSaveToCSV.setSelection(editing.isCSV());
		
		btnCopyToClipboard = new Button(grpOptions, SWT.RADIO);
		btnCopyToClipboard.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		btnCopyToClipboard.setText("Copy CSV to clipboard");
		btnCopyToClipboard.setSelection(editing.isClipboard());
		
		btnIncludeMetaData = new Button(grpOptions, SWT.CHECK);
		btnIncludeMetaData.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
		btnIncludeMetaData.setText("Include meta data");
		btnIncludeMetaData.setSelection(editing.isWriteMetaData());
		
		Label lblColumnSeparator = new Label(grpOptions, SWT.NONE);
		lblColumnSeparator.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblColumnSeparator.setText("Column separator:");
		
		comboSeparator = new Combo(grpOptions, SWT.READ_ONLY);
		comboSeparator.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		// The combo's entries match DataLoader.columnSeparators by index, and updateResult relies
		// on this to turn the chosen entry back into a separator.
		for (String s : DataLoader.columnSeparatorStrings) {
			comboSeparator.add(s);
		}
		// A negative index from Utils.indexOf leaves the combo with no selection.
		int sepIdx = Utils.indexOf(DataLoader.columnSeparators, editing.getSeparator());
		if (sepIdx >= 0) {
			comboSeparator.select(sepIdx);
		}
		
		// SWT sends a radio button selection events both when it becomes selected and when it is
		// deselected. This one listener therefore disables the separator when Excel is chosen and
		// enables it again when another option is picked.
		btnSaveToExcel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					lblColumnSeparator.setEnabled(!btnSaveToExcel.getSelection());
					comboSeparator.setEnabled(!btnSaveToExcel.getSelection());
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't update table export GUI.");
				}
			}
		});
		
		Button btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(Icons.ID.OK));
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// If this fails, the error is shown and the dialog stays open.
					updateResult();
					shell.close();
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't update the table exporter.");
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
		
		shell.setDefaultButton(btnOk);
		shell.pack();
	}
	
	protected void updateResult() {
		editing.setClipboard(btnCopyToClipboard.getSelection());
		editing.setExcel(btnSaveToExcel.getSelection());
		editing.setWriteMetaData(btnIncludeMetaData.getSelection());
		// The combo index picks the separator from the array that matches the shown strings. With
		// no selection, getSelectionIndex returns -1, the lookup throws, and the OK handler
		// reports the error instead of closing.
		editing.setSeparator(DataLoader.columnSeparators[comboSeparator.getSelectionIndex()]);
		result = editing;
	}

	/**
	 * Builds the dialog and blocks until it closes, returning the edited exporter, or null when
	 * cancelled.
	 */
	public static ExportTable getExportTable(Shell parent, ExportTable exporter) {
		return new ExportTableDialog(parent, exporter).open();
	}
}
