package com.bribemex.edelweiss.workflow.data;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Unit;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.data.SummarizeDialog;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

import tech.tablesaw.aggregate.AggregateFunction;
import tech.tablesaw.aggregate.AggregateFunctions;
import tech.tablesaw.aggregate.Summarizer;
import tech.tablesaw.api.Table;

/**
 * Applies one aggregate function to the chosen numeric columns, optionally grouped by the values
 * of another column.
 */
public class SummarizeColumn extends MultiColumnAction
{
	private static final long serialVersionUID = 4340004451221784154L;

	public enum Function
	{
		MEAN("Mean", AggregateFunctions.mean),
		SUM("Sum", AggregateFunctions.sum),
		/**
		 * Missing values are not counted.
		 */
		COUNT("Count (non-missing)", AggregateFunctions.countNonMissing),
		STDDEV("Standard deviation", AggregateFunctions.stdDev),
		MAX("Max", AggregateFunctions.max),
		MIN("Min", AggregateFunctions.min),
		RANGE("Range (max - min)", AggregateFunctions.range),
		FIRST("First", AggregateFunctions.first),
		LAST("Last", AggregateFunctions.last),
		CHANGE("Change (last - first)", AggregateFunctions.change);

		public String name;
		public AggregateFunction<?, ?> function;

		Function(String name, AggregateFunction<?, ?> function)
		{
			this.name = name;
			this.function = function;
		}

		public String toString()
		{
			return name;
		}
	}

	private Function function;
	private ColumnSelection summarizeByCol;

	public SummarizeColumn(Workflow workflow)
	{
		super(workflow, Icons.ID.SUMMARIZE, null);
		setFunction(Function.MEAN);
		setUpdateGUI(true);
		setSummarizeByCol(new ColumnSelection());
	}

	public SummarizeColumn(Workflow workflow, DataTreeNode dfNode, ArrayList<ColumnSelection> columns)
	{
		super(workflow, Icons.ID.SUMMARIZE, dfNode, columns);
		setFunction(Function.MEAN);
		setUpdateGUI(true);
		initializeSummarizeByColumn(dfNode);
	}

	public SummarizeColumn(Workflow workflow, DataTreeNode dfNode, int[] colIndices)
	{
		super(workflow, Icons.ID.SUMMARIZE, dfNode, colIndices);
		setFunction(Function.MEAN);
		setUpdateGUI(true);
		initializeSummarizeByColumn(dfNode);
	}

	/**
	 * Copy constructor.
	 */
	public SummarizeColumn(SummarizeColumn other)
	{
		super(other);
		copyFrom(other);
	}

	@Override
	public SummarizeColumn copy()
	{
		return new SummarizeColumn(this);
	}

	private void copyFrom(SummarizeColumn other)
	{
		super.copyFrom(other);

		if (other == null)
			initDefault();
		else
		{
			setFunction(other.function);
			setSummarizeByCol(other.summarizeByCol);
		}
	}

	@Override
	public void initDefault()
	{
		setFunction(Function.MEAN);
		setSummarizeByCol(new ColumnSelection());
	}

	/**
	 * Initialize the ColumnSelection for SummarizeByCol to contain the STEP column, or the first column if that
	 * cannot be selected by name.
	 */
	private void initializeSummarizeByColumn(DataTreeNode dfNode)
	{
		ColumnSelection col;
		if (dfNode != null && isDataFrame(dfNode))
		{
			col = new ColumnSelection(dfNode.getDataFrame(), Unit.Quantity.STEP);
			if (!col.changeSelectionMode(ColumnSelection.SelectionMode.NAME))
				col = new ColumnSelection(dfNode.getDataFrame(), 0);
		}
		else
		{
			col = new ColumnSelection();
		}
		setSummarizeByCol(col);
	}

	public Function getFunction()
	{
		return function;
	}

	public void setFunction(Function function)
	{
		this.function = function;
	}

	public ColumnSelection getSummarizeByCol()
	{
		return summarizeByCol;
	}

	public void setSummarizeByCol(ColumnSelection summarizeByCol)
	{
		// A copy is stored, so later changes to the caller's selection do not affect this action.
		this.summarizeByCol = new ColumnSelection(summarizeByCol);
	}

	public DataFrame perform() throws EdelweissException
	{
		// With no columns selected there is nothing to summarize, and null is returned.
		if (columns.size() == 0)
			return null;

		ArrayList<ColumnMetaData> columnsResolved = new ArrayList<ColumnMetaData>();
		ArrayList<String> columnNames = new ArrayList<String>();
		ColumnMetaData summarizeByColMeta = summarizeByCol.getColumn();
		String summarizeByColName = (summarizeByColMeta == null) ? null : summarizeByColMeta.getName();

		for (ColumnSelection col : columns)
		{
			ColumnMetaData cmd = col.getColumn();
			if (cmd == null)
				Message.logWarning("Data series for summarizer not found.");
			else if (cmd.isNumeric())
			{
				String colName = cmd.getName();
				// The by-column is matched by name and excluded from the summarized columns.
				if (colName.equals(summarizeByColName))
					Message.logWarning("Cannot summarize the column used to summarize by.");
				else
				{
					columnsResolved.add(cmd);
					columnNames.add(colName);
				}
			}
			else
				Message.logWarning("Cannot summarize non-numeric data series. " + cmd.getName() + " will be skipped.");
		}

		// The table is taken from the first selected column, and the names of all the columns are
		// looked up in that table.
		DataFrame inputDF = getColumn(0).getDataFrame();
		DataFrame inputMeta = inputDF.getTableMetaData();
		// columnNames is empty if every selected column was skipped.
		Summarizer summarizer = inputDF.getTable().summarize(columnNames, function.function);
		Table output = null;

		if (summarizeByColMeta == null)
			output = summarizer.apply();
		else
		{
			// Tablesaw puts the grouping column first in a grouped summary, so its metadata is
			// inserted at position 0 to keep the metadata aligned with the output columns.
			columnsResolved.add(0, summarizeByColMeta);
			output = summarizer.by(summarizeByColMeta.getCategoricalColumn());
		}

		ColumnMetaData[] columnsMetaData = new ColumnMetaData[columnsResolved.size()];
		columnsMetaData = columnsResolved.toArray(columnsMetaData);
		DataFrame result = new DataFrame(output, DataFrame.Type.SUMMARY, columnsMetaData);
		result.setTitle(function.name + " - " + inputDF.getTitle());
		if (inputMeta != null)
			result.setTableMetaData(new DataFrame(inputMeta));

		return result;
	}

	@Override
	public boolean edit() throws EdelweissException
	{
		SummarizeColumn action = SummarizeDialog.getSummarizeColumn(shell, workflow.getProject(), this);
		if (action == null)
			return false;
		copyFrom(action);
		return super.edit();
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws EdelweissException
	{
		if (!isDataFrame(inputNode))
			return null;

		// The by-column is pointed at the same input table as the summarized columns before each
		// run.
		summarizeByCol.setDataFrame(reloadDataFrame(inputNode));

		DataFrame summary = perform();
		// Each input gets its own summary table, added beside it under the same parent.
		return toList(workflow.getProject().addDataFrame(summary, inputNode.getParentNode()));
	}

	@Override
	public String print() throws EdelweissException
	{
		return "Summarize columns - " + function.name;
	}

	@Override
	protected String verb()
	{
		return "summarizing";
	}

	@Override
	public String inputDescription()
	{
		return "Perform summary of data series in all input tables.";
	}

	@Override
	public String columnDescription()
	{
		return "The data series to be summarized (note: not the data series to summarize by).";
	}
}
