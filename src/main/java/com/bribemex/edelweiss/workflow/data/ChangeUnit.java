package com.bribemex.edelweiss.workflow.data;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.Constant;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Unit;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.UnitException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.dialog.data.UnitDialog;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

import tech.tablesaw.api.NumericColumn;

/**
 * Workflow action to change the unit of a data series.
 */
public class ChangeUnit extends SingleColumnAction {

	/** Serialization version ID */
	private static final long serialVersionUID = -3224022982275429336L;

	/** Unit to change to */
	private Unit unit;
	
	/** Whether to recalculate the values to retain the magnitude with the new unit */
	private boolean recalculate;
	
	/**
	 * Standard constructor
	 * 
	 * @param workflow Workflow that the action belongs to
	 * @param dfNode Tree node of the data frame that should be edited by the action when run
	 * @param colIdx Index of the column to be edited
	 */
	public ChangeUnit(Workflow workflow, DataTreeNode dfNode, int colIdx) {
		// Unlike the overload below, this never touches the column's data, so it declares no
		// UnitException.
		this(workflow, Unit.DIMENSIONLESS, dfNode, colIdx, true);
	}
	
	/**
	 * Standard constructor
	 * 
	 * @param workflow Workflow that the action belongs to
	 * @param dfNode Tree node of the data frame that should be edited by the action when run
	 * @param colIdx Index of the column to be edited
	 * @param recalculate Whether to recalculate the values to retain the magnitude with the new unit
	 */
	public ChangeUnit(Workflow workflow, DataTreeNode dfNode, int colIdx, boolean recalculate) throws UnitException {
		this(workflow, Unit.DIMENSIONLESS, dfNode, colIdx, recalculate);
		
		// Relies on the delegated constructor having already bound the column selection to colIdx.
		ColumnMetaData col = column.getColumn();
		NumericColumn<?> numCol = col.getNumColumn();
		double max = numCol.max();
		double min = numCol.min();
		// Takes whichever extreme has the larger magnitude. For example, max 3 and min -5 give -5,
		// and a tie (5, -5) also picks min.
		Constant extreme = new Constant(max > -min ? max : min, col.getUnit());
		// The prefix is chosen on the simplified unit, so the suggested unit starts from base form
		// rather than the column's current prefix.
		extreme = extreme.converted(col.getUnit().simplified());
		unit = extreme.makePrefixNice().getUnit();
	}
	
	/**
	 * Standard constructor
	 * 
	 * @param workflow Workflow that the action belongs to
	 * @param unit Unit to change to
	 * @param dfNode Tree node of the data frame that should be edited by the action when run
	 * @param colIdx Index of the column to be edited
	 * @param recalculate Whether to recalculate the values to retain the magnitude with the new unit
	 */
	public ChangeUnit(Workflow workflow, Unit unit, DataTreeNode dfNode, int colIdx, boolean recalculate) {
		super(workflow, true, Icons.ID.UNIT_EDIT, dfNode, colIdx);
		// Keeps a new Unit built from the argument rather than the argument itself.
		this.unit = new Unit(unit);
		this.recalculate = recalculate;
	}
	
	/**
	 * Copy constructor
	 * 
	 * @param other Other action to be copied
	 */
	public ChangeUnit(ChangeUnit other) {
		super(other);
		unit = new Unit(other.unit);
		recalculate = other.recalculate;
	}
	
	@Override
	public ChangeUnit copy() {
		return new ChangeUnit(this);
	}

	@Override
	public boolean edit() throws EdelweissException {
		ColumnMetaData columnToEdit = column.getColumn();
		if (input.isEmpty() || columnToEdit == null) {
			throw new ActionException("Please select a data series to edit.");
		} else {
			Unit oldUnit = columnToEdit.getUnit();
			Unit edited = UnitDialog.getUnit(shell, oldUnit);
			// Cancel leaves both unit and recalculate as they were.
			if (edited == null) return false;
			// Decided anew on every edit from the dialog, not carried over.
			recalculate = UnitDialog.askToRecalculateUnit(shell, oldUnit, edited);
			unit = edited;
			return super.edit();
		}
	}
	
	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws EdelweissException {		
		// The column is edited in place and no tree node is created, so null is returned whether
		// or not the buffer was ready.
		if (waitForDataFrameBuffer(inputNode)) {
			DataFrame reloadedDF = inputNode.getDataFrame();
			// Rebinds the selection to the reloaded frame before reading the column.
			column.setDataFrame(reloadedDF);
			
			ColumnMetaData columnToEdit = column.getColumn();
			// Captured before the unit change so plot traces can still be matched by the name they
			// were created with.
			String oldColumnName = columnToEdit.getName();
			// With recalculate the values are converted to the new unit; otherwise only the unit
			// label changes and the numbers stay as they are.
			if (recalculate) columnToEdit.convertUnit(unit, true, false);
			else columnToEdit.setUnit(unit);
			updatePlotTraces(oldColumnName);
		}
		
		return null;
	}

	@Override
	public String print() {
		if (recalculate) {
			return "Change unit to " + unit.print();
		} else {
			return "Set unit to " + unit.print();
		}
	}

	@Override
	public String inputDescription() {
		return "Tables containing the data series to edit.";
	}
	
}
