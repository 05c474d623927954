/*
 * Removes the selected columns from each input table whose data is ready, after the user confirms
 * the deletion while editing.
 */
package com.bribemex.edelweiss.workflow.data;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

public class DeleteColumns extends MultiColumnAction
{
	private static final long serialVersionUID = 4368454697402865359L;

	public DeleteColumns(Workflow workflow, DataTreeNode dfNode, int[] colIndices)
	{
		super(workflow, Icons.ID.DELETE_DATA, dfNode, colIndices);
	}
	
	public DeleteColumns(DeleteColumns other)
	{
		super(other);
	}
	
	@Override
	public DeleteColumns copy() { return new DeleteColumns(this); }
	
	// edit
	@Override
	public boolean edit() throws EdelweissException
	{
		// Refuses to go on without at least one input and one selected column, then asks for
		// confirmation; declining returns false and leaves the action unedited.
		if (input.isEmpty() || columns.isEmpty())
			throw new ActionException("Please select at least one data series.");
		
		boolean doRemove = Message.showWarningConfirmation(shell,
				"Removal confirmation",
				"Are you sure that you want to delete the chosen data series?");
		if (!doRemove) return false;
		else           return super.edit();
	}
	
	// perform
	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws EdelweissException
	{
		// Inputs whose buffer isn't ready are skipped; for the others the same selected column
		// indices are removed from the reloaded table.
		if (waitForDataFrameBuffer(inputNode))
			reloadDataFrame(inputNode).removeColumns(getColumnIndices());
		return null;
	}
	
	@Override
	public String print() throws EdelweissException
	{
		// The label counts the selections, e.g. three give "Delete 3 data series".
		return "Delete " + columns.size() + " data series";
	}
	
	@Override
	public String inputDescription()
	{
		return "Delete selected data series in all input tables.";
	}
	
	@Override
	public String columnDescription()
	{
		return "The data series to be deleted.";
	}
}
