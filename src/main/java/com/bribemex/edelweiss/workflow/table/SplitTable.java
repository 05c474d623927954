/*
 * Splits each chosen table into several tables by the values of one column and adds the pieces
 * beside the original in the project tree. edit validates the choice and asks for confirmation on
 * non-discrete columns before handing over to the base class; performOne then runs once per input
 * node and returns the new nodes.
 */
package com.bribemex.edelweiss.workflow.table;

import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.Workflow;
import com.bribemex.edelweiss.workflow.data.SingleColumnAction;

import java.util.ArrayList;

/**
 * Action that lets the user split a DataFrame into multiple frames based on the value of a column.
 *
 */
public class SplitTable extends SingleColumnAction {
	private static final long serialVersionUID = -2495369768164630415L;

	/**
	 * Defaults the split column to index 0 of the table held by dfNode.
	 */
	public SplitTable(Workflow workflow, DataTreeNode dfNode) {
		this(workflow, dfNode, 0);
	}

	/**
	 * The true flag and setUpdateGUI(true) are passed the same way in both column-based
	 * constructors, so the three creation paths behave alike.
	 */
	public SplitTable(Workflow workflow, DataTreeNode dfNode, int colIdx) {
		super(workflow, true, Icons.ID.SPLIT, dfNode, colIdx);
		setUpdateGUI(true);
	}

	public SplitTable(Workflow workflow, DataTreeNode dfNode, ColumnSelection splitColumn) {
		super(workflow, true, Icons.ID.SPLIT, dfNode, splitColumn);
		setUpdateGUI(true);
	}

	/**
	 * Copy constructor used by copy(); it relies on the base class to carry over input, column and
	 * flags.
	 */
	public SplitTable(SplitTable other) {
		super(other);
	}

	/**
	 * Returns a fresh action built from this one, so the copy can be changed without touching the
	 * original.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public SplitTable copy() {
		return new SplitTable(this);
	}
	
	/**
	 * Rejects an empty input list with an ActionException. A non-discrete column needs an explicit
	 * yes from the user, and cancelling returns false without opening the base editor.
	 */
	@Override
	public boolean edit() throws EdelweissException {
		if (input.isEmpty()) { throw new ActionException("Please choose at least one table to split."); }
		// A continuous column can yield about one group per row, hence the warning about
		// responsiveness.
		if (!column.getColumn().isDiscrete()) {
			if (!Message.showWarningConfirmation(shell, "Splitting table on non-discrete data series",
					  "The chosen data series is not discrete (integer, string, or boolean data). Splitting "
					  + "a table works best with data series like category, cycle number, step index, etc.\n\n"
					  + "Are you sure that you would like to proceed? Doing so might make Edelweiss unresponsive!")) {
				return false;
			}
		}
		return super.edit();
	}

	/**
	 * Returns null when the frame cannot be reloaded or the split gives fewer than two parts, so a
	 * column with a single distinct value adds no nodes.
	 */
	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) {
		// Reloads the frame rather than using the node's cached one, so the split works on current
		// data.
		@SuppressWarnings("rawtypes") DataFrame df = reloadDataFrame(inputNode);
		if (df == null) { return null; }
		@SuppressWarnings("rawtypes") ArrayList<DataFrame> dfs = df.splitByColumn(column);
		if (dfs.size() < 2) { return null; }
		Project project = workflow.getProject();
		ArrayList<DataTreeNode> outputNodes = new ArrayList<>();
		// Every piece is placed under the input's parent, as a sibling of the source table rather
		// than a child of it.
		DataTreeNode location = inputNode.getParentNode();
		for (@SuppressWarnings("rawtypes") DataFrame dataframe : dfs) {
			// Each piece is marked RAW and gets fresh sparklines before it is added to the
			// project.
			dataframe.setType(DataFrame.Type.RAW);
			dataframe.updateSparkLines();
			DataTreeNode node = project.addDataFrame(dataframe, location);
			outputNodes.add(node);
		}
		return outputNodes;
	}
	
	@Override
	public String print() {
		return "Split table";
	}
	
	@Override
	public String inputDescription() { return "Tables to be split."; }
}
