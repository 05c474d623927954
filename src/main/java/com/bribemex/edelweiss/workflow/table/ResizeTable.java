/*
 * Creates a resized copy of each input table with a new number of rows. The row count is kept as
 * expression text and evaluated by the project separately for each input node, so one action can
 * give tables different sizes; size holds the result of the latest evaluation.
 */
package com.bribemex.edelweiss.workflow.table;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Expression;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.NonCriticalException;
import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.dialog.StringDialog;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

public class ResizeTable extends Action
{
	/** automatically generated serial version UID */
	private static final long serialVersionUID = -2219689244104463463L;
	
	/** the evaluated number of rows */
	private int size;
	
	/** the expression for the number of rows */
	private String sizeStr;
	
	/** default constructor */
	public ResizeTable(Workflow workflow, DataTreeNode dfNode)
	{
		super(workflow, Icons.ID.RESIZE);
		storeInput(dfNode);
		// The default expression is the table's current row count, or "0" when there is no table.
		if(dfNode == null || !dfNode.isDataFrame())
			this.sizeStr = "0";
		else
			this.sizeStr = Integer.toString(dfNode.getDataFrame().getNumRows());
	}
	
	/** copy constructor */
	public ResizeTable(ResizeTable resizeTable)
	{
		super(resizeTable);
		
		this.size = resizeTable.size;
		this.sizeStr = resizeTable.sizeStr;
	}
	
	@Override
	public ResizeTable copy()
	{
		return new ResizeTable(this);
	}

	@Override
	public boolean edit() throws EdelweissException
	{
		if(input.isEmpty())
			throw new ActionException("Please choose at least one table to resize.");
		
		// The text is not checked here; parse errors surface when performOne evaluates it.
		String str = StringDialog.getString(shell, print(), "New number of rows in table:", this.sizeStr);
		
		if(str == null)
			return false;
		else
		{
			this.sizeStr = str;
			return super.edit();
		}
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws NonCriticalException, ParseException
	{
		if(!isDataFrame(inputNode))
			return null;
		
		Project project = workflow.getProject();
		// With no expression text, the size from the previous evaluation or copy is reused.
		if(this.sizeStr != null)
			this.size = Expression.toInteger(project.evaluateAndParse(this.sizeStr, inputNode));
		
		DataFrame df = inputNode.getDataFrame().resized(this.size);
		// The resized table is added as a new node under the input's parent.
		DataTreeNode node = project.addDataFrame(df, inputNode.getParentNode());
		
		return toList(node);
	}

	@Override
	public String print()
	{
		// Shows the expression text, not an evaluated size.
		return "Resize table to " + sizeStr;
	}

	@Override
	public String verb()
	{
		return "table resizing";
	}
	
	@Override
	public String inputDescription()
	{
		return "Resize all input tables.";
	}
	
}
