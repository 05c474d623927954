/*
 * Adds a data series of group indices, derived from one chosen column, to the end of a table
 * through the inherited ColumnFunction machinery. edit lets the user choose among the functions in
 * Function.GROUP_INDEX and sets constant C to suit the kind chosen. performOne binds both column
 * selections to the input frame, runs perform and marks the new column's quantity as STEP. Every
 * constructor that is not given a function defaults to GROUP_CHANGE.
 */
package com.bribemex.edelweiss.workflow.data;

import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.Constant;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Unit;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.dialog.ListDialog;
import com.bribemex.edelweiss.gui.dialog.StringDialog;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;
import java.util.List;

public class CreateGroup extends ColumnFunction {

	/** Serialization version ID */
	private static final long serialVersionUID = 5748154259679852986L;

	/** Default threshold in relative terms for detection of change within group */
	private static final double defaultChangeThreshold = 0.01;
	
	public CreateGroup(Workflow workflow, ColumnSelection column, DataTreeNode dfNode) {
		this(workflow, Function.GROUP_CHANGE, column, dfNode);
	}
	
	public CreateGroup(Workflow workflow, Function function, ColumnSelection column, DataTreeNode dfNode) {
		super(workflow, function, Target.LAST_IN_TABLE, column, null, null, dfNode);
		setIcon(Icons.ID.STEP);
	}
	
	public CreateGroup(Workflow workflow, DataTreeNode dfNode, int colIdx) {
		this(workflow, Function.GROUP_CHANGE, dfNode, colIdx);
	}
	
	public CreateGroup(Workflow workflow, Function function, DataTreeNode dfNode, int colIdx) {
		super(workflow, function, Target.LAST_IN_TABLE, dfNode, getDataFrame(dfNode), colIdx, 0);
		setIcon(Icons.ID.STEP);
	}

	public CreateGroup(CreateGroup other) {
		super(other);
	}
	
	@Override
	public CreateGroup copy() {
		return new CreateGroup(this);
	}

	@Override
	public boolean edit() throws EdelweissException {
		if (input.isEmpty() || getColumnA().getColumn() == null) {
			throw new ActionException("Please choose a data series to base the group on.");
		} else {
			// Copying into a List fixes an order, so the index the dialog returns maps back to the
			// same function; the current function is preselected.
			List<Function> groupFunctions = List.copyOf(Function.GROUP_INDEX);
			int idx = ListDialog.getListItem(shell, "Create a data series with group indices", "Group data series type:", groupFunctions, function);
			if (idx < 0) return false;
			setFunction(groupFunctions.get(idx));
				
			if (function == Function.GROUP_FIXED) {
				// The current constant C fills the prompt, truncated to an int, so 2.7 is shown as
				// 2.
				Integer size = StringDialog.getInt(shell, "Fixed group size", "Number of elements in each group:", (int) evaluateConstantC().getValue());
				if (size == null) return false;
				setConstantC(new Constant(size, new Unit()));
			} else if (function == Function.GROUP_BINS) {
				Integer size = StringDialog.getInt(shell, "Number of bins with fixed interval", "Number of groups:", (int) evaluateConstantC().getValue());
				if (size == null) return false;
				setConstantC(new Constant(size, new Unit()));
			} else if (function == Function.GROUP_INTERVAL) {
				// The interval is read in the data series' unit but stored with an empty Unit.
				Double interval = StringDialog.getDouble(shell, "Fixed group interval", "Interval size (same unit as data series):", evaluateConstantC().getValue());
				if (interval == null) return false;
				setConstantC(new Constant(interval, new Unit()));
			} else if (function == Function.GROUP_CHANGE) {
				// GROUP_CHANGE sets C to 0.01 without asking the user.
				setConstantC(new Constant(0.01, new Unit()));
			}
		
			// The edit is recorded only when the chosen function's dialog, if it has one, was not
			// cancelled.
			addEditEvent();
			return true;
		}
	}
	
	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws EdelweissException {
		// If the frame's buffer cannot be waited for, the table is left untouched.
		if (!waitForDataFrameBuffer(inputNode)) return null;
		
		DataFrame df = inputNode.getDataFrame();
		getColumnA().setDataFrame(df);
		// Both selections are rebound to the new frame, because perform may read either of them.
		getColumnB().setDataFrame(df);

		// The new column is added to the existing table, so no new tree node is returned.
		perform().setQuantity(Unit.Quantity.STEP);
		return null;
	}

	@Override
	protected String verb() {
		return "group data series";
	}
	
	@Override
	public String print() {
		return "Create group (" + super.print() + ")";
	}

}
