/*
 * Re-expresses a potential data series against a different reference electrode. edit picks the
 * current and the new scale from Calculator.scales in two list dialogs and stores the difference
 * of their potentials, in volts, as the inherited constant C. perform runs the inherited column
 * calculation and tags the result's name with the new scale's abbreviation.
 */
package com.bribemex.edelweiss.workflow.data;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.IncompatibleItemException;
import com.bribemex.edelweiss.gui.Calculator;
import com.bribemex.edelweiss.gui.dialog.ListDialog;
import com.bribemex.edelweiss.workflow.Workflow;

public class ChangePotentialScale extends ColumnFunction {

	/** Serialization version ID */
	private static final long serialVersionUID = -1608633210020181863L;
	
	/** Scale to change from */
	private int fromIdx;
	
	/** Scale to change to */
	private int toIdx;

	public ChangePotentialScale(Workflow workflow, DataTreeNode dfNode, int colIdx) {
		super(workflow, dfNode, new int[] {colIdx});
		fromIdx = 0;
		toIdx = 0;
	}
	
	public ChangePotentialScale(ChangePotentialScale other) {
		super(other);
		fromIdx = other.fromIdx;
		toIdx = other.toIdx;
	}

	@Override
	public ChangePotentialScale copy() {
		return new ChangePotentialScale(this);
	}
	
	@Override
	public boolean edit() throws EdelweissException {
		if (input == null || input.isEmpty() || input.getFirst() == null || !input.getFirst().isDataFrame()
				|| columns == null || columns.isEmpty()) {
			throw new IncompatibleItemException("Please select a table and a data series to perform the calculation for.");
		} else {
			// The locals shadow the fields, and the fields change only after both dialogs succeed,
			// so cancelling either dialog leaves the stored scales as they were.
			int fromIdx = ListDialog.getListItem(shell,
					"Change potential scale",
					"Choose current reference electrode:",
					Calculator.scales,
					this.fromIdx);
			if (fromIdx == -1) return false;
			
			int toIdx = ListDialog.getListItem(shell,
					"Change potential scale",
					"Choose new reference electrode:",
					Calculator.scales,
					this.toIdx);
			if (toIdx == -1) return false;
			
			this.fromIdx = fromIdx;
			this.toIdx = toIdx;
			// The constant is from-potential minus to-potential; for example, 0.2 and 0.0 give
			// "0.2 V".
			setConstantC(Float.toString(Calculator.scales.get(fromIdx).potential - Calculator.scales.get(toIdx).potential) + " V");
			addEditEvent();
			return true;
		}
	}
	
	@Override
	public ColumnMetaData perform() throws EdelweissException {
		ColumnMetaData result = super.perform();
		// Both constructors set toIdx to 0, so an action that was never edited labels its result
		// with the first entry of Calculator.scales.
		result.setName(result.getName() + " [vs " + Calculator.scales.get(toIdx).abbr + "]");
		return result;
	}
	
}
