package com.bribemex.edelweiss.gui.dialog.data;

import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.UnknownTypeError;
import com.bribemex.edelweiss.gui.ColumnPicker;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.data.SummarizeColumn;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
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

/**
 * Modal dialog that edits a summarize column: the function, the data series to summarize and the
 * column to group by. open() returns the edited column on OK, or null on cancel.
 */
public class SummarizeDialog extends Dialog implements SelectionListener{

	protected SummarizeColumn editing;		//Internal working copy of summarize column
	protected SummarizeColumn result;		//Result summarize column (only valid after user changes and closes dialog)

	protected Shell shell;
	private Project project;
	private ArrayList<DataTreeNode> dataframes;

	private org.eclipse.swt.widgets.List listSeries;	//List of data series to summarize
	private Button btnAddSeries;
	private Button btnRemoveSeries;
	private Button btnOk;
	private Button btnCancel;

	private Combo comboTable;
	private Combo comboType;
	private Combo comboData;
	private Combo comboFunction;

	
	/**
	 * Create the dialog.
	 * @param parent
	 */
	public SummarizeDialog(Shell parent, Project project, SummarizeColumn summarizeCol){
		super(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		setText("Summarize table");

		this.project = project;
		dataframes = project.getAllDataFrameNodes();

		// All edits go to this working object; result is only pointed at it when OK succeeds, so a
		// cancel returns null.
		editing = new SummarizeColumn(summarizeCol);
	}

	/**
	 * Opens the dialog and returns the result.
	 * @return Either the result column or null if canceled
	 */
	public SummarizeColumn open(){

		createContents();

		//Open dialog and wait for it to be disposed
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Blocks here, dispatching events, until OK or Cancel closes the shell; result is read
		// only after that.
		while (!shell.isDisposed()){
			if (!display.readAndDispatch())
				display.sleep();
		}

		return result;
	}

	/**
	 * Creates contents of the dialog.
	 */
	private void createContents(){

		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		shell.setImage(Icons.get(Icons.ID.SUMMARIZE));
		shell.setLayout(new GridLayout(2, false));
		
		//Group holding the function
		Group grpFunction = new Group(shell, SWT.NONE);
		grpFunction.setText("Function");
		grpFunction.setLayout(new GridLayout(1, false));
		grpFunction.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		
		comboFunction = new Combo(grpFunction, SWT.READ_ONLY);
		comboFunction.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		for(SummarizeColumn.Function f : SummarizeColumn.Function.values())
			comboFunction.add(f.name);
		// Items are added in Function.values() order, so the combo index equals the enum ordinal;
		// updateResult maps the index back the same way.
		comboFunction.select(editing.getFunction().ordinal());

		//Group holding the data series
		Group grpDataSeries = new Group(shell, SWT.NONE);
		grpDataSeries.setText("Data");
		grpDataSeries.setLayout(new GridLayout(3, false));
		grpDataSeries.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		
		Label lblTable = new Label(grpDataSeries, SWT.NONE);
		lblTable.setText("Table:");
		
		comboTable = new Combo(grpDataSeries, SWT.READ_ONLY);
		
		listSeries = new org.eclipse.swt.widgets.List(grpDataSeries, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI);
		GridData gd_listDataSeries = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		gd_listDataSeries.heightHint = 100;
		listSeries.setLayoutData(gd_listDataSeries);
		
		// Each column gets exactly one list entry, even when it can't be resolved, so list index i
		// stays the index of column i in editing; removeColumn depends on that.
		for(ColumnSelection col : editing.getColumns()){
			try{
				listSeries.add(col.getColumn().getName());
			}catch(Exception e){
				listSeries.add("Unresolved - " + col.toString());
			}
		}

		btnAddSeries = new Button(grpDataSeries, SWT.NONE);
		btnAddSeries.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		btnAddSeries.setText("&Add series");
		btnAddSeries.addSelectionListener(this);
		btnAddSeries.setImage(Icons.get(Icons.ID.ADD));
		
		btnRemoveSeries = new Button(grpDataSeries, SWT.NONE);
		btnRemoveSeries.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnRemoveSeries.setText("&Remove series");
		btnRemoveSeries.addSelectionListener(this);
		btnRemoveSeries.setImage(Icons.get(Icons.ID.DELETE));

		//Group holding grouping options
		Group grpSummarizeBy = new Group(shell, SWT.NONE);
		grpSummarizeBy.setText("Summarize by");
		grpSummarizeBy.setLayout(new GridLayout(2, false));
		grpSummarizeBy.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

		Label lblData = new Label(grpSummarizeBy, SWT.NONE);
		lblData.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblData.setText("Data:");

		comboData = new Combo(grpSummarizeBy, SWT.READ_ONLY);

		Label lblSelectBy = new Label(grpSummarizeBy, SWT.NONE);
		lblSelectBy.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblSelectBy.setText("Select by:");

		comboType = new Combo(grpSummarizeBy, SWT.READ_ONLY);

		//Initialize column picker
		ColumnPicker.initializeCombosAndSelect(shell, editing.getSummarizeByCol(), dataframes,
				comboTable, comboType, comboData, 2, 1, true);
		
		grpSummarizeBy.layout();

		btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(Icons.ID.OK));
		btnOk.addSelectionListener(this);
		
		btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnCancel.setText("Cancel");
		btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
		btnCancel.addSelectionListener(this);
		
		shell.setDefaultButton(btnOk);
		shell.pack();
	}

	@Override
	public void widgetSelected(SelectionEvent event){
		// Any failure is shown and logged here, and the dialog stays open.
		try{
			// Only buttons register this listener, so the cast holds.
			Button button = (Button)event.widget;
			if(button == btnAddSeries)
				addColumn();
			else if(button == btnRemoveSeries)
				removeColumn();
			else if(button == btnOk){
				// If the user declines the non-discrete warning, result stays unset and the dialog
				// stays open.
				if(updateResult()){
					result = editing;
					shell.close();
				}
			}else if(button == btnCancel)
				shell.close();
			else if(button == null)
				throw new NullPointerException("Null button selected!");
			else
				throw new UnknownTypeError("Unknown button selected: " + button.getText());
		}catch(Exception e){
			Message.showAndLogError(shell, e);
		}
	}
	@Override
	public void widgetDefaultSelected(SelectionEvent e){}

	/**
	 * Pulls up a {@code ColumnSelectionDialog} to choose a column and adds the series to the summarize column.
	 */
	private boolean addColumn(){

		//Update result with the current selections (currently does not check validity)
		updateResult();

		//Open dialog to edit column selection
		int selectedTable = comboTable.getSelectionIndex();
		ColumnSelection template;
		// -1 means no table is selected; the column dialog then starts from an empty selection.
		if(selectedTable == -1)
			template = new ColumnSelection();
		else
			template = new ColumnSelection(dataframes.get(selectedTable).getDataFrame());
		ColumnSelection edited = ColumnSelectionDialog.getEditColumn(shell, project, template, false);

		// Getting the template back unchanged counts as a cancel, the same as null.
		if(edited == null || edited == template)	//Cancelled
			return false;
		else{										//Change column information
			editing.addColumn(edited);
			listSeries.add(edited.getColumn().getName());
			Message.log(Message.Type.INFO, "Data series added");
			return true;
		}
	}

	/**
	 * Removes a column from the list and from the summarize column.
	 */
	private void removeColumn(){
		
		//Update result with the current selections (currently does not check validity)
		updateResult();
		
		int num = listSeries.getSelectionCount();
		if(num == 0)
			return;
		
		int[] indices = listSeries.getSelectionIndices();
		// Removes from the last selected index backwards so that, with indices ascending, each
		// removal leaves the smaller pending indices valid; e.g. selection {1,3} removes 3, then
		// 1.
		for(int i = num-1; i >= 0; i--){
			editing.removeColumn(indices[i]);
			listSeries.remove(indices[i]);
		}

		Message.log(Message.Type.INFO, "Data series removed");
	}
	
	/**
	 * Updates the edited summarize column with the values selected by the user.
	 * @return {@code true} if the selections were successfully parsed. {@code false} if the user chooses not to
	 * 			continue with a non-discrete data series
	 */
	private boolean updateResult(){
		
		// Exceptions here, e.g. from an unresolvable column, propagate to widgetSelected, which
		// shows them.
		ColumnSelection column = ColumnPicker.getColumnSelection(dataframes, comboTable, comboType, comboData);
		
		//Check if discrete
		if(!column.getColumn().isDiscrete() && !Message.showWarningConfirmation(shell, "Summarize on non-discrete data series", "The data series to summarize the table by is not discrete and will be rounded to the nearest whole number for the summary.\nTo use non-discrete value groups as is, first create a group data series (increment on change).\nWould you like to continue with rounded values?"))
			return false;

		// The read-only combo was preselected in createContents, so its index is a valid ordinal
		// here.
		editing.setFunction(SummarizeColumn.Function.values()[comboFunction.getSelectionIndex()]);
		editing.setSummarizeByCol(column);
		editing.updateFirstInput(ColumnPicker.getNode(dataframes, comboTable));
		
		return true;
	}
	
	/**
	 * Pulls up the summarize table dialog, returning the resulting summarize column or {@code null} if canceled.
	 * @param parent The parent shell
	 * @return The user-entered {@link #result}
	 */
	public static SummarizeColumn getSummarizeColumn(Shell parent, Project project, SummarizeColumn summarizeCol){

		//Open dialog and return the user-entered value
		return new SummarizeDialog(parent, project, summarizeCol).open();
	}
}
