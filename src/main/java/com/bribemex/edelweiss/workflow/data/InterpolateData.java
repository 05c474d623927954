package com.bribemex.edelweiss.workflow.data;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Unit;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.data.InterpolateDataDialog;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.NumericColumn;

/**
 * Calculate new y2 values at given x2 values, by interpolating
 * between a series x1, y1 of known values.
 */
public class InterpolateData extends MultiColumnAction {
	
	private static final long serialVersionUID = -5812139662807773519L;

	/**
	 * Create linear interpolation of some data. Set up the interpolation of some data.
	 * If the first or second node is not a data frame, an incomplete and invalid InterpolateData
	 * object will result.
	 * @param workflow Workflow to which this action belongs
	 * @param dfNodes Data frames or node selections for the action
	 * @param colIndex Index of time column, if known. Otherwise, use -1.
	 * @see InterpolateDataDialog
	 */
	public InterpolateData(Workflow workflow, ArrayList<DataTreeNode> dfNodes, int colIndex) {
		// Passes no node, so the base class starts with an empty column list that the steps below
		// fill.
		super(workflow, Icons.ID.INTERPOLATE, null);
		storeInput(dfNodes);			
		setAskMultiSelect(false);
		// An empty selection leaves the action without columns; edit() can complete it later.
		if(input.isEmpty()) return;
		DataTreeNode firstInput = getFirstInput();
		if(!firstInput.isDataFrame()) {
			return;
		}
		// Use the given column index, or else a time column:
		ColumnSelection col1 = (colIndex >= 0)
				? new ColumnSelection(firstInput.getDataFrame(), colIndex)
				: new ColumnSelection(firstInput.getDataFrame(), Unit.Quantity.TIME);
		// Column 0 is the output table's x series. performAll reads the columns by position, so
		// the order of the addColumn calls matters.
		addColumn(col1);
		// The second table supplies column 1 (x1) and column 2 (y1). Without it, only column 0 is
		// set and performAll throws until the action is edited.
		if(input.size() > 1 && input.get(1).isDataFrame()) {
			DataTreeNode inputTable = input.get(1);
			ColumnSelection col2 = (colIndex >= 0)
					? new ColumnSelection(inputTable.getDataFrame(), colIndex)
					: new ColumnSelection(inputTable.getDataFrame(), Unit.Quantity.TIME);
			addColumn(col2);
			addColumn(new ColumnSelection(inputTable.getDataFrame()));
		}
		// Switches every selection to name mode, so each refers to its column by name rather than
		// by index.
		selectColumnsByName();
	}
	
	/**
	 * Create linear interpolation of some data.
	 * @param inputTable Input table
	 * @param outputTable Output table
	 * @param columns x1, y1 and x2 columns for interpolation e.g.
	 */
	public InterpolateData(Workflow workflow, DataTreeNode inputTable, DataTreeNode outputTable, 
			ArrayList<ColumnSelection> columns) {
		super(workflow, Icons.ID.INTERPOLATE, outputTable, columns);
		addInput(inputTable);
		resetOutput();
		setAskMultiSelect(false);
	}

	/** 
	 * Copy constructor. Create a new action by copying another one.
	 * @param other Another InterpolateData instance
	 */
	public InterpolateData(InterpolateData other) {
		super(other);
	}

	@Override
	public InterpolateData copy() {
		return new InterpolateData(this);
	}
	
	@Override
	public boolean edit() throws EdelweissException {
		InterpolateData edited = InterpolateDataDialog.getInterpolateData(shell, workflow.getProject(), this);
		if(edited == null) return false;
		// Takes over the dialog's settings before the base class finishes the edit; a cancelled
		// dialog returns null and leaves this action unchanged.
		copyFrom(edited);
		return super.edit();		
	}

	@Override
	public void performAll() throws EdelweissException {
		if(input == null || input.size() < 2 || this.columns == null || columns.size() < 3) {
			throw new ActionException("Data series missing for interpolation.");
		}
		// Input 0 is the table that receives the result and input 1 holds the known data, as
		// inputDescription states.
		DataTreeNode outputTableNode = getInput(0);	
		DataTreeNode inputTableNode = getInput(1);
		if(inputTableNode == null || !inputTableNode.isDataFrame()) {
			throw new ActionException("Missing tables for interpolation.");
		}
		// Make sure data frames are loaded:
		if(!waitForDataFrameBuffer(outputTableNode)) {
			throw new ActionException("Missing tables for interpolation.");
		}			
		// Get x1, y1, and x2 columns:
		DataFrame inputDF = inputTableNode.getDataFrame();
		DataFrame outputDF = outputTableNode.getDataFrame();
		ColumnSelection outputColX = getColumn(0);
		ColumnSelection inputColX = getColumn(1);
		ColumnSelection inputColY = getColumn(2);
		// Each selection is rebound to its own table; a single reloadDataFrame call would bind all
		// three to one frame.
		inputColX.setDataFrame(inputDF);
		inputColY.setDataFrame(inputDF);
		outputColX.setDataFrame(outputDF);
		ColumnMetaData x1 = inputColX.getColumn();
		ColumnMetaData y1 = inputColY.getColumn();
		ColumnMetaData x2 = outputColX.getColumn();					
		if(x1 == null || y1 == null || x2 == null || !x1.isNumeric() || !y1.isNumeric()
				|| !x2.isNumeric()) {
			throw new ActionException("All data series for interpolation must be present "
					+ "and numeric.");
		}
		NumericColumn<?> y2 = performInterpolation(y1.getName() + " (interpolated)", 
				x1.getNumColumn(), x2.getNumColumn(), y1.getNumColumn());
		// The new column takes y1's metadata and is given the index one past x2, so it sits next
		// to the x2 series.
		ColumnMetaData template = new ColumnMetaData(y1);
		template.setColumn(y2, x2.getIndexInDataFrame() + 1);
		x2.getDataFrame().addColumn(y2, template);
		Message.log(Message.Type.INFO, "Performed data interpolation.");		
	}
	
	/**
	 * Calculate y2 (interpolated) values at points x2, by linearly interpolating between
	 * existing data points x1, y1. Points outside the range of x1 are left unset.
	 * @param name Name of the column to be obtained
	 * @param x1 Existing x values
	 * @param x2 Coordinates at which interpolated values are sought
	 * @param y1 Existing y values
	 * @return Series of interpolated y value at coordinates x2
	 */
	private static DoubleColumn performInterpolation(String name, NumericColumn<?> x1,
			NumericColumn<?> x2, NumericColumn<?> y1) {
		int idx = 0;
		int idx1Before = 0;
		int idx1After = 0;
		int n1 = x1.size();
		int n2 = x2.size();
		// Tablesaw fills the new column with n2 missing values, so every point not set below stays
		// missing.
		DoubleColumn y2 = DoubleColumn.create(name, n2);
		// Only leading x2 values below x1(0) are skipped here. If every x2 is below, the result is
		// all missing.
		while(x2.getDouble(idx) < x1.getDouble(0)) {  // skip points below the range of x1
			if(++idx >= n2) return y2;
		}
		// x1 must be ascending, because the search for the bracketing x1 index only moves forward.
		while(idx < n2) {									
			// Find first index x1(idx1After) greater than x value at this point:
			while(x1.getDouble(idx1After) < x2.getDouble(idx)) {
				// Resetting to 0 makes idx1Before -1, so the point is left missing.
				if(++idx1After >= n1) {  // above the range of x1: leave unset
					idx1After = 0;
					break;
				}
			}
			idx1Before = idx1After - 1;
			// An exact hit on x1(0) has no left neighbour to interpolate from, so y1(0) is copied.
			if(idx1After == 0 && x1.getDouble(0) == x2.getDouble(idx)) {  // at start of x1
				y2.set(idx, y1.getDouble(0));
			}
			if(idx1Before >= 0) {  // interpolate
				// Here x1(idx1Before) < x2 <= x1(idx1After), so a > 0 and a+b cannot be zero.
				// Example: x1 = 0 and 10, y1 = 2 and 6, x2 = 2.5 give a = 2.5, b = 7.5 and (7.5*2
				// + 2.5*6)/10 = 3.0. When b = 0 the result is exactly y1(idx1After).
				double a = x2.getDouble(idx) - x1.getDouble(idx1Before);
				double b = x1.getDouble(idx1After) - x2.getDouble(idx);
				double result = (b*y1.getDouble(idx1Before) + a*y1.getDouble(idx1After))/(a+b);
				y2.set(idx, result);
				// For ascending x2, idx1After carries over to the next point. A drop in x2 would
				// leave the search past the right bracket.
				if(idx+1 < n2 && x2.getDouble(idx+1) < x2.getDouble(idx)) {
					idx1After = 0;  // restart search if series x2 is not monotonic
				}
			}
			++idx;
		}    
		return y2;
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws EdelweissException {
		return null;
	}

	@Override
	public String print() throws EdelweissException {
		return "Interpolate data";
	}

	@Override
	public String inputDescription() {
		return "The table where the output should be placed, and the table containing the input data, in that order.";
	}

	@Override
	public String columnDescription() {
		return "Output table x data series, and input table x and y data series, in that order.";
	}

}
