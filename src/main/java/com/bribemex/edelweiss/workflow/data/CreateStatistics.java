/*
 * Produces a combined statistics table on top of SummarizeTables: the parent summary is run once
 * per SummarizeColumn.Function and each run's columns are appended side by side in one SUMMARY
 * data frame. The constructors differ in how columns and inputs are chosen; all of them except the
 * copy constructor finish with init, which sets the icon, multi-select, an empty summarize-by
 * selection and table display. The addNameCol flag is switched off while the per-function runs
 * happen and restored afterwards, so a name column is added at most once, as the first column.
 */
package com.bribemex.edelweiss.workflow.data;

import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

import tech.tablesaw.api.StringColumn;

public class CreateStatistics extends SummarizeTables
{
	//-----------------------------------------------------
	private static final long serialVersionUID = 1129844798278792675L;
	//-----------------------------------------------------
	
	/**
	 * Create statistics for the given columns
	 * 
	 * @param addNameColumn whether column with the table name should be added
	 */
	public CreateStatistics(Workflow workflow, DataTreeNode dfNode, ArrayList<ColumnSelection> columns, boolean addNameColumn)
	{
		super(workflow, dfNode, columns);
		addNameCol = addNameColumn;
		init();
	}
	//-----------------------------------------------------

	/**
	 * Create statistics for columns with given indices
	 */
	public CreateStatistics(Workflow workflow, DataTreeNode dfNode, int[] colIndices)
	{
		this(workflow, dfNode, colIndices, true);
	}
	
	//-----------------------------------------------------
	
	/**
	 * Create statistics for columns with given indices
	 * 
	 */
	public CreateStatistics(Workflow workflow, DataTreeNode dfNode, int[] colIndices, boolean addNameColumn)
	{
		super(workflow, dfNode, colIndices);
		addNameCol = addNameColumn;
		init();		
	}	
	
	//-----------------------------------------------------
	
	public CreateStatistics(ArrayList<DataTreeNode> dfNodes)
	{
		// No workflow is passed and addNameCol is not set here, so it keeps whatever value the
		// parent gives it.
		super(null, dfNodes);
		init();
	}
	
	//-----------------------------------------------------

	public CreateStatistics(CreateStatistics other){super(other);}

	//-----------------------------------------------------	

	@Override
	public CreateStatistics copy() {return new CreateStatistics(this);}

	//-----------------------------------------------------
	
	@Override
	public boolean edit() throws EdelweissException
	{
		// Editing only validates: empty input or an empty column list raises an error, otherwise
		// the edit event is recorded and success is returned.
		if (input.isEmpty() || columns.isEmpty()) throw new ActionException("Please choose at least one data series to create statistics for.");
		addEditEvent();
		return true;				
	}
	//-----------------------------------------------------	
	
	private void init()
	{
		setIcon(Icons.ID.STATISTICS);
		askMultiSelect = true;		
		setSummarizeByCol(new ColumnSelection());	
		setShowMode(Action.Show.TABLE_DATA);		
	}
	
	//-----------------------------------------------------
	
	@Override
	public DataFrame perform() throws EdelweissException
	{
		DataFrame combinedStatistics = new DataFrame(print(), DataFrame.Type.SUMMARY);
		// need to create a data frame with all columns combined 
		boolean addNameColumn = addNameCol;
		// The caller's choice is saved first so that no per-function run adds its own name column,
		// which would otherwise repeat once per function.
		addNameCol = false; // add name column later if requested
		for (SummarizeColumn.Function function : SummarizeColumn.Function.values())
		{		
			// The function must be set before super.perform(), which then summarizes with it.
			setFunction(function);
			DataFrame df = super.perform();
			combinedStatistics.addColumns(df); // append the columns for this function
			// Only the first metadata found is kept; later runs do not overwrite it.
			if (combinedStatistics.getTableMetaData() == null) combinedStatistics.setTableMetaData(df.getTableMetaData());
		}
		addNameCol = addNameColumn;
		if (addNameCol)
		{
			StringColumn namecol = StringColumn.create("Table name");
			// One title per input node, in input order, inserted at index 0 ahead of the
			// statistics columns.
			for (DataTreeNode node : input) namecol.append(node.getTitle());
			combinedStatistics.addColumn(namecol, 0);		
			return combinedStatistics;
		}
		else return combinedStatistics;
	}
	
	//-----------------------------------------------------
	
	@Override
	public String print() {return "Statistics";}
}
