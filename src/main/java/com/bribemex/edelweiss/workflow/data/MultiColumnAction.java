package com.bribemex.edelweiss.workflow.data;

import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Abstract superclass for actions that operate on one or several columns
 * with a certain purpose.
 */
public abstract class MultiColumnAction extends Action {
	
	private static final long serialVersionUID = -515343190124890565L;

	/**
	 * Data frame columns on which to operate
	 */
	protected ArrayList<ColumnSelection> columns;
	
	/**
	 * Set up an empty action that operates on a certain data frame and prompts the user
	 * to complete the specifications.
	 * @param workflow Workflow to which this action belongs
	 * @param id ID of the action icon
	 * @param dfNode Node that supplies the data frame on which this action works / nodes that supply a data frame and a folder for organizing output
	 */
	public MultiColumnAction(Workflow workflow, Icons.ID id, DataTreeNode dfNode) {
		// An empty index array yields an empty but non-null column list.
		this(workflow, id, dfNode, new int[0]);
	}

	/**
	 * Set up an action that operates on one or several columns of a certain data frame.
	 * @param workflow Workflow to which this action belongs
	 * @param id ID of the action icon
	 * @param dfNode Node that supplies the data frame on which this action works
	 * @param colIndices Indices of columns to be modified /
	 * nodes that supply such columns, and a folder for organizing output
	 */
	public MultiColumnAction(Workflow workflow, Icons.ID id, DataTreeNode dfNode, int[] colIndices) {
		super(workflow, id);
		storeInput(dfNode);		
		// If the node holds no data frame, the list stays empty.
		setColumns(dfNode, colIndices);
	}
	
	/**
	 * Set up an action that operates on one or several columns of a given data frame.
	 * @param workflow Workflow to which this action belongs
	 * @param id Action icon ID, which depends on the specific action
	 * @param dfNode Node that supplies the data frame on which this action works /
	 * nodes that supply such columns, and a folder for organizing output
	 * @param columns List of column selections on which this action operates
	 */
	public MultiColumnAction(Workflow workflow, Icons.ID id, DataTreeNode dfNode,
			ArrayList<ColumnSelection> columns) {
		super(workflow, id);
		storeInput(dfNode);
		// The list is stored as given, not copied, so later changes by the caller show up here.
		this.columns = columns;
	}

	/**
	 * Let's make an exact copy of another class instance.
	 * @param other Another MultiColumnAction instance, with all fields copied
	 */
	public MultiColumnAction(MultiColumnAction other) {
		super(other);
		copyFrom(other);
	}
	
	/**
	 * Copies all field values from another MultiColumnAction instance
	 * @param other The instance to copy from; if null, the columns are cleared
	 */
	protected void copyFrom(MultiColumnAction other) {
		// A null source clears the columns. Otherwise each selection is copied, so the two actions
		// do not share ColumnSelection objects.
		super.copyFrom(other);
		if(other == null) {
			initColumns();
		} else {
			setColumns(other.columns);
		}
	}
	
	@Override
	public void performAll() throws EdelweissException {
		super.performAll();
		DataTreeNode firstInput = getFirstInput();
		if(firstInput != null && firstInput.isDataFrame()) {
			// After the base run, the selections are relinked to the first input's frame, which
			// the run may have changed.
			reloadDataFrame(firstInput);
		}
	}

	/**
	 * Relink data frame that was changed by previous actions
	 */
	public DataFrame reloadDataFrame(DataTreeNode inputNode) {
		DataFrame df = inputNode.getDataFrame();
		// Every non-null selection is bound to this one frame. An action whose columns come from
		// several tables must rebind them afterwards.
		for(ColumnSelection column: columns) {
			if(column != null) column.setDataFrame(df); 
		}
		return df;
	}
	
	/** 
	 * Set the selected columns, all of which must refer to the same data frame 
	 * @param dfNode InputTreeNode with data frame
	 * @param colIndices Indices of the columns to be selected
	 */
	protected void setColumns(DataTreeNode dfNode, int[] colIndices) {
		initColumns(); 
		if(isDataFrame(dfNode)) {
			DataFrame df = dfNode.getDataFrame();
			for(int i = 0; i < colIndices.length; ++i) {
				columns.add(new ColumnSelection(df, colIndices[i]));
			}
		}			
	}
	
	/** 
	 * Set the selected columns, all of which must refer to the same data frame.
	 * @param columns Collection of columns. All columns are copied via the copy constructor.
	 */
	public void setColumns(Collection<ColumnSelection> columns) {
		initColumns();
		if(columns != null) {
			for(ColumnSelection col : columns) {
				this.columns.add(new ColumnSelection(col));
			}
		}
	}
	
	protected void initColumns() {
		columns = new ArrayList<ColumnSelection>();
	}

	/**
	 * Get the list of column selections that belong to this action
	 * @return the columns
	 */
	public ArrayList<ColumnSelection> getColumns() {
		return columns;
	}
	
	/**
	 * Get the number of columns that are being operated on
	 * @return The number of columns
	 */
	public int getNumColumns() {
		return columns == null ? 0 : columns.size();
	}
	
	/**
	 * Get indices of selected columns
	 * @return Array of indices of available data series ("data columns" / vectors) to be processed
	 */
	protected int[] getColumnIndices() {
		int[] colIndices = new int[columns.size()];
		for(int i = 0; i < columns.size(); ++i) {
			// Gives positions in each selection's current frame. Call reloadDataFrame first so the
			// positions match the frame's current state.
			colIndices[i] = columns.get(i).getColumn().getIndexInDataFrame();
		}
		return colIndices;
	}
	
	@Override
	protected void storeInputForAutomation(ArrayList<DataTreeNode> nodeSelection) {
		super.storeInputForAutomation(nodeSelection);
		DataTreeNode node = getFirstInput();
		// Relinks the columns whenever automation supplies a new first input.
		if(isDataFrame(node)) reloadDataFrame(node); 
	}
	
    @Override
    protected void setColumnsForAutomation(DataTreeNode currentNode, int[] colIndices) throws EdelweissException {
	    setColumns(currentNode, colIndices);
	    // The current node goes to position 0, so the new columns refer to the first input.
	    if(!input.contains(currentNode)) input.add(0, currentNode);
    }
    
	/**
	 *  Select the columns for this action by their names rather than their indices.
	 */
	protected void selectColumnsByName() {
		for(ColumnSelection col: columns) {
			// A failure is logged per column, and the remaining columns are still switched.
			try {
				col.changeSelectionMode(ColumnSelection.SelectionMode.NAME);
			} catch(Exception e) {
				Message.logError(e, "Couldn't select column by name.");
			}
		}
	}
	
	/**
	 * Add a data series column
	 * @param col The column to be added
	 */
	public void addColumn(ColumnSelection col) {
		if(columns == null) initColumns();
		columns.add(col);
	}
	
	/**
	 * Set a data series column, overriding the existing one
	 * @param idx Index of the column to be set
	 * @param col The column to be set
	 */
	public void setColumn(int idx, ColumnSelection col) {
		if(columns == null) initColumns();
		// Pads with empty selections so idx is valid. Example: size 1 and idx 3 pad to size 4,
		// then slot 3 is set.
		while(columns.size() <= idx) {
			columns.add(new ColumnSelection());
		}
		columns.set(idx, col);
	}
	
	/**
	 * Get one of the data series set for this action
	 * @param idx Index of the series to be retrieved
	 * @return The selected column
	 */
	public ColumnSelection getColumn(int idx) {
		if(columns == null) initColumns();
		// Reading past the end also grows the list with empty selections, never throwing for a
		// large index.
		while(columns.size() <= idx) {
			columns.add(new ColumnSelection());
		}		
		return columns.get(idx);
	}

	/**
	 * Set one of the data series as inputs for this action
	 * @param idx Index of the data series
	 * @param column Column that defines the data series 
	 * @param node Tree node that contains the given column's data frame among the node and its parent folders
	 */
	public void setColumn(int idx, ColumnSelection column, DataTreeNode node) {
		// The column must already have a data frame, since its title is logged.
		Message.log(Message.Type.VERBOSE, "Set data series " + idx +
				" to dataframe " + column.getDataFrame().getTitle() + ", node: " + node.getTitle());
		setColumn(idx, new ColumnSelection(column));
		// Input slot idx is paired with column idx when the slot exists; otherwise the node is
		// appended at the end.
		if(idx < input.size()) {
			input.set(idx, node);
		} else {
			input.add(node);
		}
	}
	
	/**
	 * Remove a column from this action
	 * @param idx Index of the column to be removed from this action
	 * @return True if the column was successfully removed
	 */
	public boolean removeColumn(int idx) {
		// An out-of-range index returns false instead of throwing.
		try {
			columns.remove(idx);
			return true;
		} catch(Exception e) {			
			return false;
		}
	}
	
	/**
	 * Returns a description of the data series that are needed for this action and how to select them.
	 */
	public abstract String columnDescription();
	
	@Override
    public void setInputAndColumnsFrom(Action other) {
		super.setInputAndColumnsFrom(other);
		// Columns are taken over only from another MultiColumnAction; otherwise the current ones
		// are kept.
		if(other instanceof MultiColumnAction) {
			setColumns(((MultiColumnAction)other).columns);
		}
	}
	
}
