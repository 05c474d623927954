package com.bribemex.edelweiss.workflow.data;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.IncompatibleItemException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.ListDialog;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

/**
 * Move or copy some columns, within or between tables.
 */
public class MoveOrCopyColumns extends MultiColumnAction {

	private static final long serialVersionUID = 6940068064954078969L;
	
	/** 
	 *  Copy instead of move?  
	 */
	private boolean isCopy;
	
	/**
	 * Index in the target data frame where columns should be inserted
	 */
	private int targetIdxWithinDF;
	
	/**
	 * Create a new action that moves or copies columns.
	 * @param workflow Workflow to which this action belongs
	 * @param fromNode The table from which data series are to be moved, or a selection of such tables
	 * @param colIndices Indices of columns to be moved
	 * @param copy Copy rather than move?
	 * @see ListDialog
	 */
	public MoveOrCopyColumns(Workflow workflow, DataTreeNode fromNode, int[] colIndices, boolean copy) {
		this(workflow, null, fromNode, colIndices, copy);
	}
	
	/**
	 * Move or copy some columns within a table, or from one table to another.
	 * @param fromNode The table from which data series are to be moved, or a selection of such tables
	 * @param toNode The table to which the data series are moved. It can also be an empty table or folder, 
	 * if a new table should be created.
	 * @param colIndices Indices of columns to be moved
	 * @param copy Copy rather than move?
	 * @see ListDialog
	 */
	public MoveOrCopyColumns(Workflow workflow, DataTreeNode toNode,
			DataTreeNode fromNode, int[] colIndices, boolean copy) {
		super(workflow, copy ? Icons.ID.COPY : Icons.ID.RIGHT, fromNode, colIndices);
		askMultiSelect = false;
		isCopy = copy;
		if(isDataFrame(toNode)) {
			// By default, columns are appended at the end of an existing target table.
			targetIdxWithinDF = toNode.getDataFrame().getNumColumns();
		} else {
			// A folder target becomes a new, empty table, so position 0 is the only choice.
			targetIdxWithinDF = 0;
		}
		addInput(toNode);
	}
	
	/** 
	 * Copy constructor. Create a new action by copying another one.
	 * @param other Another MoveOrCopyColumns instance
	 */
	public MoveOrCopyColumns(MoveOrCopyColumns other) {
		super(other);
		isCopy = other.isCopy;
		targetIdxWithinDF = other.targetIdxWithinDF;
	}

	@Override
	public MoveOrCopyColumns copy() {
		return new MoveOrCopyColumns(this);
	}
	
	@Override
	public boolean edit() throws EdelweissException {
		if(input.isEmpty() || columns.isEmpty()) {
			throw new ActionException("Please select at least one data series.");
		}
		// With only a source, the user picks a target. The extra last entry, at index dfs.size(),
		// stands for a new table.
		if(input.size() == 1) {  // choose target table
			ArrayList<DataTreeNode> dfs = workflow.getProject().getAllDataFrameNodes();
			ArrayList<String> dfNames = new ArrayList<String>();
			for(DataTreeNode df: dfs) {
				dfNames.add(df.getTitle());
			}
			if(isCopy) dfNames.add("(Copy to a new table)");
			else dfNames.add("(Move to a new table)");
			int newIdx = ListDialog.getListItem(shell, "Move or copy columns", "Choose table to move or copy columns to", dfNames, getFirstInput().getTitle());
			if(newIdx == -1) return false;
			if(newIdx == dfs.size()) {
				// The source's folder becomes the target; performAll creates the new table there
				// because the target is a folder.
				input.add(getFirstInput().getParentNode());  // copy to new table
			} else input.add(dfs.get(newIdx));
		}
		DataTreeNode targetNode = input.get(1);
		if(targetNode.isDataFrame()) {
			DataFrame targetDataFrame = targetNode.getDataFrame();
			ArrayList<String> columnNames = targetDataFrame.getColumnNames();
			// This extra entry's index equals the column count, which performWithinDataFrame
			// treats as the end of the table.
			columnNames.add("(Move to end of table)");
			int idx = ListDialog.getListItem(shell, "Move columns in table", "Before which column should the selected columns be placed?", columnNames, targetIdxWithinDF);
			if(idx == -1) return false;
			targetIdxWithinDF = idx;
		}
		return super.edit();
	}

	@Override
	public void performAll() throws EdelweissException {
		resetOutput();
		if(input.size() < 2) return;
		DataTreeNode sourceNode = input.get(0);
		DataTreeNode targetNode = input.get(1);		
		// Does the target table or its parent folder exist or do we need to create a new one?
		boolean newTable = targetNode.isFolder();
		if(newTable) {
			// The new table is registered as this action's output.
			targetNode = workflow.getProject().addEmptyDataFrame("New table", targetNode);
			storeOutput(targetNode);
			if(!waitForDataFrameBuffer(sourceNode)) return;
		} else {
			if(!waitForDataFrameBuffers(sourceNode, targetNode)) return;
		}
		// Rebinds the column selections to the source's current frame, so getColumnIndices returns
		// current positions.
		DataFrame sourceDataFrame = reloadDataFrame(sourceNode);
		DataFrame targetDataFrame = targetNode.getDataFrame();
		DataFrame sourceMeta = sourceDataFrame.getTableMetaData();
		// A move within one table only reorders columns. isCopy plays no part on this path.
		if(sourceDataFrame.equals(targetDataFrame)) {  // within one data frame
			performWithinDataFrame(sourceDataFrame);
		} else {  // between two different data frames
			performBetweenDataFrames(sourceDataFrame, targetDataFrame);
		}
		// Only a newly created table takes over the source's table metadata, as a new DataFrame
		// built from it.
		if(newTable && sourceMeta != null) {  // copy meta data from source data frame
			targetDataFrame.setTableMetaData(new DataFrame(sourceMeta)); 
		}
		Message.log(Message.Type.INFO, print());
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) {
		return null;
	}
	
	/**
	 * Perform column moves/nop-operations within one data frame
	 * @param dataframe The data frame to be modified
	 */
	private void performWithinDataFrame(DataFrame dataframe) {
		int nCols = dataframe.getNumColumns();
		String[] reorderedColumns = new String[nCols];
		int[] selectedCols = getColumnIndices();
		ArrayList<String> columnNames = dataframe.getColumnNames();		
		int newIdx = 0;
		// Runs to nCols inclusive, so targetIdxWithinDF == nCols appends at the end. The indices
		// refer to the order before the move. Example: five columns, selected {1,3}, target 0
		// gives c1,c3,c0,c2,c4; target 5 gives c0,c2,c4,c1,c3.
		for(int oldIdx = 0; oldIdx <= nCols; ++oldIdx) {
			// Selected columns keep the order of the selection, not the table's order. Exactly
			// nCols names are written only if the selected indices are distinct and the target
			// lies in 0..nCols.
			if(oldIdx == targetIdxWithinDF) {	// insert selected columns before column old_idx
				for(int i = 0; i < selectedCols.length; ++i) {
					reorderedColumns[newIdx++] = columnNames.get(selectedCols[i]);  
				} 
			}
			if(oldIdx < nCols && Utils.indexOf(selectedCols, oldIdx) == -1) {  // not a selected column?
				reorderedColumns[newIdx++] = columnNames.get(oldIdx);
			}
		}
		dataframe.reorderColumns(reorderedColumns);
	}
	
	/**
	 * Perform moves or copy operations between data frames
	 * @param sourceDataFrame Source data frame from which columns are to be moved
	 * @param targetDataFrame Target data frame to which columns are to be moved
	 * @throws IncompatibleItemException If the target table is not empty and its number of rows differs
	 */
	private void performBetweenDataFrames(DataFrame sourceDataFrame, DataFrame targetDataFrame) throws IncompatibleItemException {
		// A target with zero rows, such as a newly created table, takes any row count.
		if(targetDataFrame.getNumRows() != sourceDataFrame.getNumRows()
				&& targetDataFrame.getNumRows() != 0) {  // conservatively forbid col copy to table with different rows
			throw new IncompatibleItemException("Cannot insert column(s) in table, since the number of rows differs.");
		}
		targetDataFrame.addColumns(sourceDataFrame, getColumnIndices(), targetIdxWithinDF);		
		// Removal comes after insertion, so the indices passed to addColumns still match the
		// unchanged source.
		if(!isCopy) sourceDataFrame.removeColumns(getColumnIndices());
	}

	@Override
	public String print() {
		StringBuilder text = new StringBuilder(isCopy ? "Copy " : "Move ");
		if(columns.size() == 1) {
			return text.append("column").toString();
		} else {
			text.append(columns.size());
			return text.append(" columns").toString();
		}
	}
	
	@Override
	public String inputDescription() {
		return "Move/copy columns from first input to second input.";
	}
	
	@Override
	public String columnDescription() {
		return "The data series to be moved or copied."; 
	}

}
