/*
 * Base for actions that work on one column of one table, holding a single ColumnSelection
 * alongside the inherited input nodes. Constructors set the selection from a column index, from a
 * given selection, or empty when the node is not a DataFrame. setColumn, copyFrom and
 * setInputAndColumnsFrom copy a selection's contents into the existing object instead of replacing
 * it. reloadDataFrame re-points the selection at an input node's table, which
 * storeInputForAutomation does for the first input. updatePlotTraces renames plot traces across
 * the project after the selected column's name changes.
 */
package com.bribemex.edelweiss.workflow.data;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Plot;
import com.bribemex.edelweiss.core.PlotDataSeries;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

/**
 * An action which operates only on a single DataFrame and a single column.
 */
public abstract class SingleColumnAction extends Action
{
	private static final long serialVersionUID = -7051385643195218604L;

	/**
	 * Because setColumn copies into this object, anyone holding the reference from getColumn sees
	 * those changes.
	 */
	protected ColumnSelection column;

	public SingleColumnAction(Workflow workflow, boolean askMultiSelect, Icons.ID id, DataTreeNode dfNode)
	{
		// Default column is 0
		this(workflow, askMultiSelect, id, dfNode, 0);
	}

	public SingleColumnAction(Workflow workflow, boolean askMultiSelect, Icons.ID id, DataTreeNode dfNode, int colIdx)
	{
		super(workflow, id, Action.Show.NODE_DEFAULT);

		setAskMultiSelect(askMultiSelect);

		storeInput(dfNode);
		// A null or non-DataFrame node gets an empty selection, so this constructor never leaves
		// column null.
		if (dfNode == null || !dfNode.isDataFrame())
			column = new ColumnSelection();
		else
			column = new ColumnSelection(dfNode.getDataFrame(), colIdx);
	}

	public SingleColumnAction(Workflow workflow, boolean askMultiSelect, Icons.ID id, DataTreeNode dfNode, ColumnSelection column)
	{
		super(workflow, id, Action.Show.NODE_DEFAULT);

		setAskMultiSelect(askMultiSelect);

		storeInput(dfNode);
		// The given selection is kept as is, not copied, unlike in the copy constructor.
		this.column = column;
	}

	/**
	 * Copy constructor.
	 */
	public SingleColumnAction(SingleColumnAction other)
	{
		super(other);
		// A new ColumnSelection keeps the copy from sharing its selection with the original.
		column = new ColumnSelection(other.column);
	}

	protected void copyFrom(SingleColumnAction other)
	{
		super.copyFrom(other);
		setColumn(other.column);
	}

	/**
	 * Point the column selection at the DataFrame of the given node. Returns the DataFrame.
	 */
	protected DataFrame reloadDataFrame(DataTreeNode inputNode)
	{
		DataFrame df = inputNode.getDataFrame();
		column.setDataFrame(df);
		return df;
	}

	@Override
	protected void storeInputForAutomation(ArrayList<DataTreeNode> nodeSelection)
	{
		super.storeInputForAutomation(nodeSelection);

		// If the first input is a DataFrame
		DataTreeNode node = getFirstInput();
		if (isDataFrame(node))
			reloadDataFrame(node);
	}

	@Override
	protected void setColumnsForAutomation(DataTreeNode currentNode, int[] colIndices)
	{
		// Set columns for automation
		if (colIndices.length == 0)
			return;

		DataFrame df = null;
		if (currentNode != null && currentNode.isDataFrame())
			df = currentNode.getDataFrame();

		column = new ColumnSelection(df, colIndices[0]);
		// The current node is inserted at the front so it becomes the first input; if it is
		// already present, its position stays as it was.
		if (!input.contains(currentNode))
			input.add(0, currentNode);
	}

	public ColumnSelection getColumn()
	{
		return column;
	}

	public void setColumn(ColumnSelection column)
	{
		this.column.copyFrom(column);
	}

	/**
	 * Read input nodes and column from another action.
	 */
	@Override
	public void setInputAndColumnsFrom(Action other)
	{
		super.setInputAndColumnsFrom(other);
		if (other instanceof SingleColumnAction)
			setColumn(((SingleColumnAction) other).column);
	}

	/**
	 * Update all traces for all plots so that they plot the proper column.
	 */
	public void updatePlotTraces(String oldColumnName)
	{
		// Nothing is changed when no column is selected or the name is unchanged; otherwise every
		// trace in every plot of the project has oldColumnName replaced by the new name.
		ColumnMetaData col = column.getColumn();
		if (col == null)
			return;
		String newColumnName = col.getName();
		if (oldColumnName.equals(newColumnName))
			return;

		for (Plot plot : workflow.getProject().getAllPlots())
			for (PlotDataSeries trace : plot.getAllDataSeries())
				trace.updateColumnName(oldColumnName, newColumnName);
	}
}
