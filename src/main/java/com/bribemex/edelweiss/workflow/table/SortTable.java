/*
 * Sorts each input table by a list of chosen columns, each with its own descending flag held in
 * descending at the same index as in columns. edit takes an edited copy from a dialog and copies
 * its columns and flags over; performOne turns them into column names, prefixing descending ones
 * with "-", sorts, re-attaches a copy of the source metadata and adds the sorted table as a new
 * node.
 */
package com.bribemex.edelweiss.workflow.table;

import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.dialog.data.SortTableDialog;
import com.bribemex.edelweiss.workflow.Workflow;
import com.bribemex.edelweiss.workflow.data.MultiColumnAction;

import java.util.ArrayList;

public class SortTable extends MultiColumnAction
{

	/** auto-generated serial version UID */
	private static final long serialVersionUID = -4408496627171952080L;

	private ArrayList<Boolean> descending;
	
	public SortTable(Workflow workflow, DataTreeNode dfNode)
	{
		super(workflow, Icons.ID.SORT, dfNode);
		// This constructor starts with an empty flag list; getDescending then treats every column
		// as ascending.
		initDefault();
	}
	
	public SortTable(Workflow workflow, DataTreeNode dfNode, int[] colIndices)
	{	
		super(workflow, Icons.ID.SORT, dfNode, colIndices);
		// One ascending flag is created per given column.
		initDescending();
	}
	
	public SortTable(Workflow workflow, DataTreeNode dfNode, ArrayList<ColumnSelection> columns)
	{
		super(workflow, Icons.ID.SORT, dfNode, columns);
		initDescending();
	}
	
	/** copy constructor */
	public SortTable(SortTable sortTable)
	{
		super(sortTable);
		
		copyFrom(sortTable);
	}
	
	@Override
	public SortTable copy()
	{
		return new SortTable(this);
	}
	
	private void copyFrom(SortTable sortTable)
	{
		super.copyFrom(sortTable);
		
		if(sortTable != null)
		{
			// Columns are cleared and rebuilt from the source, and flags are read through
			// getDescending, so a source with fewer flags than columns yields ascending for the
			// rest.
			initColumns();
			for(ColumnSelection sel : sortTable.columns)
				addColumn(sel);
			
			this.descending = new ArrayList<>(columns.size());
			for(int i = 0; i < columns.size(); i++)
				this.descending.add(sortTable.getDescending(i));
		}
		else
			initDefault();
	}
	
	@Override
	public void initDefault()
	{
		this.descending = new ArrayList<Boolean>();
	}
	
	private void initDescending()
	{
		this.descending = new ArrayList<Boolean>(getNumColumns());
		for(int i = 0; i < getNumColumns(); i++)
			this.descending.add(false);
	}
	
	@Override
	public boolean edit() throws EdelweissException
	{	
		SortTable sortTable = SortTableDialog.getSortTable(shell, workflow.getProject(), this);
		if(sortTable == null)
			return false;
		else
		{
			copyFrom(sortTable);
			return super.edit();
		}
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws EdelweissException
	{	
		DataFrame df = reloadDataFrame(inputNode);
		
		// a leading "-" marks descending order
		String[] columnNames = new String[columns.size()];
		for(int i = 0; i < columns.size(); i++)
		{
			columnNames[i] = columns.get(i).getColumn().getName();
			// Example: time ascending and value descending give {"time", "-value"}.
			if(getDescending(i))
				columnNames[i] = "-" + columnNames[i];
		}
		
		if(!waitForDataFrameBuffer(inputNode))
			return null;
		
		DataFrame meta = df.getTableMetaData();
		df = df.sorted(columnNames);
		// The sorted frame gets a copy of the source metadata rather than the same object.
		if(meta != null)
			df.setTableMetaData(new DataFrame(meta));
		
		DataTreeNode node = workflow.getProject().addDataFrame(df, inputNode.getParentNode());
		return toList(node);	
	}

	@Override
	public String print() throws EdelweissException
	{
		return "Sort table";
	}
	
	@Override
	public String inputDescription()
	{
		return "Tables to be sorted";
	}
	
	@Override
	public String columnDescription()
	{
		return "The data series to sort by.";
	}
	
	public boolean getDescending(int idx)
	{
		// Indices outside the list count as ascending instead of throwing.
		if(idx < 0 || idx >= this.descending.size())
			return false;
		else
			return this.descending.get(idx);
	}

	public ArrayList<Boolean> getDescending()
	{
		return descending;
	}
	
	public void toggleDescending(int idx)
	{
		// Indices at or past the end are ignored.
		if(idx < this.descending.size())
			this.descending.set(idx, !this.descending.get(idx));
	}

}
