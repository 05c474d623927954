/*
 * Merges the first input table, the target, with the remaining input tables into a new table,
 * either by appending rows when column counts match or columns when row counts match. edit checks
 * the sizes against the target, fixes the mode and asks the user when both fit; performAll
 * replaces per-node processing and builds one result. The merged table gets a copy of the target's
 * metadata and is added next to the target in the project.
 */
package com.bribemex.edelweiss.workflow.table;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.IncompatibleItemException;
import com.bribemex.edelweiss.exception.NonCriticalException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

public class MergeTables extends Action
{
	/** auto-generated serial version UID */
	private static final long serialVersionUID = 2418230110162867093L;
	
	/** the merge mode */
	private boolean appendRows;
	
	public MergeTables(Workflow workflow, ArrayList<DataTreeNode> dfNodes)
	{
		super(workflow, Icons.ID.MERGE, Show.NODE_DEFAULT);
		// Multi-selection is switched off so that all inputs feed one merge.
		setAskMultiSelect(false);
		storeInput(dfNodes);
		
		this.appendRows = false;
	}
	
	public MergeTables(Workflow workflow, DataTreeNode target, ArrayList<DataTreeNode> dfNodes)
	{
		super(workflow, Icons.ID.MERGE, Show.NODE_DEFAULT);
		setAskMultiSelect(false);
		// The target is stored first so getFirstInput returns it.
		storeInput(target);
		addInput(dfNodes);
		
		this.appendRows = false;
	}
	
	public MergeTables(MergeTables mergeTables)
	{
		super(mergeTables);
		
		this.appendRows = mergeTables.appendRows;
	}
	
	@Override
	public MergeTables copy()
	{
		return new MergeTables(this);
	}

	@Override
	public boolean edit() throws EdelweissException
	{
		// Two entries that are the same node count as one table.
		if(input.size() < 2 || (input.size() == 2 && input.get(0) == input.get(1)))
			throw new IncompatibleItemException("Please select at least two tables to merge.");
		
		// determine target type: rows or columns
		DataTreeNode targetNode = getFirstInput();
		if(!targetNode.isDataFrame())
			throw new IncompatibleItemException("The merge target must be a table.");
		
		DataFrame targetDF = targetNode.getDataFrame();
		
		int nRows = targetDF.getNumRows();
		int nCols = targetDF.getNumColumns();
		
		boolean compatibleRows = true;
		boolean compatibleColumns = true;
		
		// determine if all tables have the same number of columns or rows
		for(DataTreeNode node : input)
		{
			// Inputs that are not tables, and the target itself, take no part in the size check.
			if(!node.isDataFrame() || node.equals(targetNode))
				continue;
			
			if(compatibleRows && node.getDataFrame().getNumRows() != nRows)
				compatibleRows = false;
			
			if(compatibleColumns && node.getDataFrame().getNumColumns() != nCols)
				compatibleColumns = false;
		}
		
		if(!compatibleRows && !compatibleColumns)
			throw new IncompatibleItemException("All tables must either have the same number of rows or the same number of columns.");
		
		// Example: a 10 x 3 target with a 10 x 5 table keeps compatibleRows only, so appendRows is
		// false and the tables are joined column-wise.
		this.appendRows = compatibleColumns;
		if(compatibleRows && compatibleColumns)
		{
			// both modes possible; buttons: cancel (256), no (128), yes (64)
			int response = Message.showQuestion(shell, "Table merge mode", "Would you like to append the data row-wise? Select No to merge the tables column-wise instead.", 448);
			// The 448 passed above is the sum of the three button values; Yes keeps row-wise
			// appending.
			if(response == 256)
				return false;
			else if(response == 128)
				this.appendRows = false;
		}
		
		return super.edit();
	}
	
	@Override
	public void performAll() throws NonCriticalException, IncompatibleItemException
	{
		// Earlier outputs are cleared so a rerun yields only the new merged node.
		resetOutput();
		DataTreeNode targetNode = getFirstInput();
		if(!waitForDataFrameBuffer(targetNode))
			return;
		DataFrame targetDF = targetNode.getDataFrame();
		DataFrame targetMeta = targetDF.getTableMetaData();
		DataFrame mergedDF = null;
		
		// merge
		ArrayList<DataFrame> dfs = new ArrayList<DataFrame>();
		// The other tables are collected in input order, leaving out the target and nodes that are
		// not tables.
		for(DataTreeNode node : input)
			if(node.isDataFrame() && !node.equals(targetNode))
				dfs.add(node.getDataFrame());
		
		if(appendRows)
			mergedDF = targetDF.appendedDataFramesAsRows(dfs);
		else
			mergedDF = targetDF.appendedDataFramesAsColumns(dfs);
		// Only the target's metadata is carried over, as a copy.
		if(targetMeta != null)
			mergedDF.setTableMetaData(new DataFrame(targetMeta));
				
		// add new data frame to project
		addOutput(workflow.getProject().addDataFrame(mergedDF, targetNode.getParentNode()));
		updateOutputOrigin();
		Message.log(Message.Type.INFO, print());
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode)
	{
		// this method will never be called, since performAll was overridden
		return null;
	}

	@Override
	public String print()
	{
		// The count includes the target.
		return "Merge " + input.size() + " tables";
	}

	@Override
	public String inputDescription()
	{
		return "Merge all input tables with the first one.";
	}
}
