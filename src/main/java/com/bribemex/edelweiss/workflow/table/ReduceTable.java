/*
 * Creates a reduced copy of each input table, keeping a fraction of its data. The fraction is
 * stored as a plain ratio while the dialog and print use percent, converted by the two accessors,
 * so 10 percent is stored as 0.1.
 */
package com.bribemex.edelweiss.workflow.table;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.MathsException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.dialog.StringDialog;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

public class ReduceTable extends Action
{
	/** automatically generated serial version uid */
	private static final long serialVersionUID = 5003666803625048127L;
	
	/** the fraction of the table that should be retained */
	private float fraction;
	
	/** default constructor */
	public ReduceTable(Workflow workflow, DataTreeNode dfNode)
	{
		super(workflow, Icons.ID.REDUCE);
		storeInput(dfNode);
		setFractionPercent(10.0d);
	}
	
	/** copy constructor */
	public ReduceTable(ReduceTable reduceTable)
	{
		super(reduceTable);
		
		this.fraction = reduceTable.fraction;
	}
	
	@Override
	public ReduceTable copy()
	{
		return new ReduceTable(this);
	}

	@Override
	public boolean edit() throws EdelweissException
	{
		if(input.isEmpty())
			throw new ActionException("Please choose at least one table to reduce.");
		
		// The dialog shows the current value in percent; null means the user cancelled.
		Double p = StringDialog.getDouble(shell, print(), "Fraction of data to keep (%):", this.fraction * 100.0f);
		
		if(p == null)
			return false;
		else
		{
			setFractionPercent(p);
			return super.edit();
		}
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws MathsException
	{
		if(!isDataFrame(inputNode))
			return null;
		
		// The reduced table is added as a new node under the input's parent and returned as this
		// action's output.
		DataFrame df = inputNode.getDataFrame().reduced(this.fraction);
		DataTreeNode node = workflow.getProject().addDataFrame(df, inputNode.getParentNode());
		
		return toList(node);
	}

	@Override
	public String print()
	{
		return "Reduce data to " + getFractionPercent() + "%";
	}

	@Override
	public String verb()
	{
		return "data reduction";
	}
	
	@Override
	public String inputDescription()
	{
		return "Reduce all input tables.";
	}

	public float getFractionPercent()
	{
		// Returned as a float, so print shows the value in float notation.
		return this.fraction * 100.0f;
	}

	public void setFractionPercent(double fraction)
	{
		// Divided in double precision, then narrowed to float.
		this.fraction = (float) (fraction / 100.0);
	}
}
