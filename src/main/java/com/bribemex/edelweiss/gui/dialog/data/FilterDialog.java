/*
 * Lets the user edit a column filter: the column to test, the filter mode and the comparison
 * value. The constructor works on a new ColumnFilter built from the one passed in. open builds the
 * widgets and runs its own event loop until the shell is disposed. It returns the edited filter,
 * or null if the window closed without a successful OK. updateResult copies the widget state into
 * the working filter and only at its end publishes it as result.
 */
package com.bribemex.edelweiss.gui.dialog.data;

import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.gui.ColumnPicker;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.data.ColumnFilter;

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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class FilterDialog extends Dialog
{
	
	/**
	 * editing is the working filter the widgets read from and write to. result stays null until OK
	 * succeeds, so callers can take null as a cancel.
	 */
	protected ColumnFilter editing, result;
	protected Shell shell;
	protected ColumnSelection filterColumn;
	protected ArrayList<DataTreeNode> dataframes;
	/**
	 * When false, the table combo and its label are shown but disabled.
	 */
	protected boolean enableTable;
	protected Combo comboTable, comboSelectBy, comboData, comboFilter;
	protected Text textFilterValue;
	protected Label lblValue;
	private Group grpFilter;
	
	public FilterDialog(Shell parent, Project project, ColumnFilter filter, boolean enableTable)
	{
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		dataframes = project.getAllDataFrameNodes();
		editing = new ColumnFilter(filter);
		filterColumn = editing.getColumn();
		this.enableTable = enableTable;
	}
	
	public ColumnFilter open()
	{
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Blocks the caller until OK, Cancel or the window frame disposes the shell.
		while (!shell.isDisposed())
			if (!display.readAndDispatch())
				display.sleep();
		return result;
	}
	
	private void createContents()
	{
		shell = new Shell(getParent(), getStyle());
		shell.setText("Filter data");
		shell.setImage(Icons.get(Icons.ID.FILTER));
		shell.setLayout(new GridLayout(2, false));
		
		grpFilter = new Group(shell, SWT.NONE);
		grpFilter.setText("Filter");
		grpFilter.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		grpFilter.setLayout(new GridLayout(4, false));
		// Two blank labels fill the first two cells of the 4-column grid, so "Select by:" and
		// "Table:" sit above comboSelectBy and comboTable in the next row. "Data:" sits left of
		// comboData.
		new Label(grpFilter, SWT.NONE);
		new Label(grpFilter, SWT.NONE);
		Label lblSelectBy = new Label(grpFilter, SWT.NONE);
		lblSelectBy.setText("Select by:");
		Label lblTable = new Label(grpFilter, SWT.NONE);
		lblTable.setText("Table:");
		lblTable.setEnabled(enableTable);
		Label lblData = new Label(grpFilter, SWT.NONE);
		lblData.setText("Data:");
		
		comboData = new Combo(grpFilter, SWT.READ_ONLY);
		comboSelectBy = new Combo(grpFilter, SWT.READ_ONLY);
		comboTable = new Combo(grpFilter, SWT.READ_ONLY);
		comboTable.setEnabled(enableTable);
		// ColumnPicker fills and preselects the three combos from the filter's current column.
		ColumnPicker.initializeCombosAndSelect(shell, filterColumn, dataframes, comboTable, comboSelectBy, comboData, 1, 1, true);
		
		Label lblFilter = new Label(grpFilter, SWT.NONE);
		lblFilter.setText("Filter:");
		
		comboFilter = new Combo(grpFilter, SWT.READ_ONLY);
		comboFilter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Modes are added in Mode.values() order, so a combo index is also an index into that
		// array; getModeIdx and enableValueGUI both rely on this.
		for (ColumnFilter.Mode mode : ColumnFilter.Mode.values())
			comboFilter.add(mode.name);
		comboFilter.select(editing.getModeIdx());
		comboFilter.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent event)
			{
				enableValueGUI();
			}
		});
		
		// The two fillers complete the "Filter:" row so "Value:" starts a new row.
		new Label(grpFilter, SWT.NONE);
		new Label(grpFilter, SWT.NONE);
		
		lblValue = new Label(grpFilter, SWT.NONE);
		lblValue.setText("Value:");
		
		textFilterValue = new Text(grpFilter, SWT.BORDER);
		textFilterValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textFilterValue.setText(editing.getValue());
		// Runs once here, after both lblValue and textFilterValue exist, so the value field's
		// initial enabled state matches the preselected mode.
		enableValueGUI();
		
		Button btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(Icons.ID.OK));
		btnOk.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent event)
			{
				try
				{
					// If any setter in updateResult throws, result is never assigned and the shell
					// stays open for the user to correct the input.
					updateResult();
					shell.close();
				}
				catch (Exception e)
				{
					Message.showAndLogError(shell, e, "Couldn't update the column filter.");
				}
			}
		});
		
		Button btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnCancel.setText("Cancel");
		btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
		btnCancel.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent event)
			{
				try
				{
					shell.close();
				}
				catch (Exception e)
				{
					Message.showAndLogError(shell, e, "An error occurred while closing the window.");
				}
			}
		});
		shell.setDefaultButton(btnOk);
		shell.pack();
	}
	
	protected void enableValueGUI()
	{
		try
		{
			// With no selection getSelectionIndex returns -1. The array access then throws, and
			// the catch reports it.
			boolean enable = ColumnFilter.Mode.values()[comboFilter.getSelectionIndex()].valueEnabled;
			textFilterValue.setEnabled(enable);
			lblValue.setEnabled(enable);
		}
		catch (Exception e)
		{
			Message.showAndLogError(shell, e, "Couldn't update the column filter value enabled.");
		}
	}
	
	protected void updateResult()
	{
		// The column comes from all three combos, but the first input node comes from the table
		// combo alone.
		editing.setColumn(ColumnPicker.getColumnSelection(dataframes, comboTable, comboSelectBy, comboData));
		editing.updateFirstInput(ColumnPicker.getNode(dataframes, comboTable));
		editing.setModeIdx(comboFilter.getSelectionIndex());
		editing.setValue(textFilterValue.getText());
		result = editing;
	}
	
	/**
	 * Convenience entry point: builds the dialog, shows it modally, and returns the edited filter
	 * or null.
	 */
	public static ColumnFilter getFilter(Shell parent, Project project, ColumnFilter filter, boolean enableTable)
	{
		return new FilterDialog(parent, project, filter, enableTable).open();
	}
	
}
