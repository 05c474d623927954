/*
 * Runs the inherited column summary once for each input table and stacks the results into one
 * table. The constructors store the inputs, then call init for defaults. perform reloads each
 * table, points the summarize-by column at it when one is set, and appends each summary as rows.
 * It also collects one title per summarized table for a leading name column. performAll resets the
 * output and adds the combined table to the project under the first input's parent.
 */
package com.bribemex.edelweiss.workflow.data;

import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.ListDialog;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

import tech.tablesaw.api.StringColumn;

public class SummarizeTables extends SummarizeColumn {
	
	private static final long serialVersionUID = 5445954925368557279L;
	protected boolean addNameCol;

	public SummarizeTables(Workflow workflow, ArrayList<DataTreeNode> dfNodes) {
		super(workflow);
		storeInput(dfNodes);
		// init runs after the inputs are stored. It turns off multi-select, enables the name
		// column and shows results as table data.
		init();
		// By default every column of the first input is selected, but only when that input is a
		// table.
		DataTreeNode firstInput = getFirstInput();
		if (isDataFrame(firstInput)) {
			DataFrame df = firstInput.getDataFrame();
			columns = new ArrayList<ColumnSelection>();
			for (int i = 0; i < df.getNumColumns(); i++) {
				columns.add(new ColumnSelection(df, i));
			}
		}
	}
	
	public SummarizeTables(Workflow workflow, DataTreeNode dfNode,
			ArrayList<ColumnSelection> columns) {
		super(workflow, dfNode, columns);
		init();
	}
	
	public SummarizeTables(Workflow workflow, DataTreeNode dfNode, int[] colIndices) {
		super(workflow, dfNode, colIndices);
		init();
	}
	
	public SummarizeTables(Workflow workflow, ArrayList<DataTreeNode> dfNodes,
			ArrayList<ColumnSelection> columns) {
		// No single node is given here, so the inputs come only from storeInput.
		super(workflow, null, columns);
		storeInput(dfNodes);
		init();
	}
	
	public SummarizeTables(Workflow workflow, ArrayList<DataTreeNode> dfNodes, int[] colIndices) {
		super(workflow, null, colIndices);
		storeInput(dfNodes);
		init();
	}

	public SummarizeTables(SummarizeTables other) {
		super(other);
		// The subclass copy runs after the parent copy so that addNameCol keeps the source's
		// value.
		copyFrom(other);
	}
	
	protected void copyFrom(SummarizeTables other) {
		super.copyFrom(other);
		addNameCol = other.addNameCol;
	}
	
	@Override
	public SummarizeTables copy() {
		return new SummarizeTables(this);
	}
	
	private void init() {
		askMultiSelect = false;
		addNameCol = true;
		setShowMode(Action.Show.TABLE_DATA);
	}
	
	@Override
	public boolean edit() throws EdelweissException {
		// get summary function
		int functionIdx = ListDialog.getListItem(shell, "Summary function", 
				"Choose the function to use for the summary", Function.values(), getFunction());
		// A negative index means the dialog was cancelled, so the function stays unchanged.
		if (functionIdx < 0) {
			return false;
		}
		setFunction(Function.values()[functionIdx]);
		addEditEvent();
		return true;
	}
	
	@Override
	public DataFrame perform() throws EdelweissException {
		if (input.isEmpty()) {
			return null;
		}
		DataFrame combinedSummary = null;
		StringColumn namecol = StringColumn.create("Table name");
		for (DataTreeNode inputNode : input) {
			if (!isDataFrame(inputNode)) {
				continue;
			}
			DataFrame df = reloadDataFrame(inputNode);
			// The column is rebound only when it already belongs to a frame, so an unset grouping
			// stays unset.
			if (getSummarizeByCol().getDataFrame() != null)
				getSummarizeByCol().setDataFrame(df);
			DataFrame summary = super.perform();
			// The first summary becomes the accumulator itself, and later summaries are appended
			// to it as rows.
			if (combinedSummary == null) {
				combinedSummary = summary;
			} else {
				combinedSummary.appendDataFrameAsRows(summary);
			}
			if (addNameCol) {
				namecol.append(df.getTitle());
			}
		}
		// This is reached when every input was skipped as not being a table.
		if (combinedSummary == null) {
			throw new ActionException("None of the input items is a table with data series to summarize.");
		}
		DataFrame firstInputMeta = null;
		if (isDataFrame(getFirstInput())) {
			DataFrame firstInput = reloadDataFrame(getFirstInput());
			firstInputMeta = firstInput.getTableMetaData();
		}
		if (firstInputMeta != null) {
			// The first input's metadata is wrapped in a new DataFrame before it is attached to
			// the result.
			combinedSummary.setTableMetaData(new DataFrame(firstInputMeta));
		}
		if (addNameCol) {
			// The name column is inserted at index 0, ahead of the summary columns.
			combinedSummary.addColumn(namecol, 0);
		}
		combinedSummary.setTitle(print());
		combinedSummary.updateSparkLines();
		return combinedSummary;
	}
	
	@Override
	public void performAll() throws EdelweissException {
		resetOutput();
		DataFrame combinedSummary = perform();
		DataTreeNode node = workflow.getProject().addDataFrame(combinedSummary, getFirstInput().getParentNode());
		storeOutput(node);
		Message.log(Message.Type.INFO, print());
	}
	
	@Override
	public String print() {
		return "Summarize tables - " + getFunction().name;
	}

}
