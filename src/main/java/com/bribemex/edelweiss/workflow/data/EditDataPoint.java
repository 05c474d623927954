/*
 * Sets one element of the single selected data series to a value typed by the user. edit() asks
 * for a row index and then a new value in two dialogs, and stores both in index and value. When
 * the action runs, performOne uses the reloaded table to evaluate value through the project and
 * writes the result at index. It then resets the series' spark line and returns null, because the
 * table is changed in place.
 */
package com.bribemex.edelweiss.workflow.data;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.NonCriticalException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.SparkLine;
import com.bribemex.edelweiss.gui.dialog.StringDialog;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

public class EditDataPoint extends SingleColumnAction {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = -1837618122596720168L;

	/**
	 * Index of data point to edit
	 */
	private int index;

	/**
	 * New value of datapoint
	 */
	private String value;

	/**
	 * Constructor
	 * 
	 * @param workflow
	 * @param dfNode
	 * @param colIdx
	 */
	public EditDataPoint(Workflow workflow, DataTreeNode dfNode, int colIdx) {
		// Defaults to row 0 and an empty value until edit() fills both in.
		this(workflow, dfNode, colIdx, 0, "");
	}

	/**
	 * Constructor
	 * 
	 * @param workflow
	 * @param dfNode
	 * @param colIdx
	 * @param rowIdx
	 * @param value
	 */
	public EditDataPoint(Workflow workflow, DataTreeNode dfNode, int colIdx, int rowIdx, String value) {
		super(workflow, false, Icons.ID.POINT, dfNode, colIdx);
		index = rowIdx;
		this.value = value;
	}

	/**
	 * Copy constructor
	 */
	public EditDataPoint(EditDataPoint other) {
		super(other);
		index = other.index;
		value = other.value;
	}

	@Override
	public EditDataPoint copy() {
		return new EditDataPoint(this);
	}

	@Override
	public boolean edit() throws EdelweissException {
		ColumnMetaData columnToEdit = column.getColumn();
		if (input.isEmpty() || columnToEdit == null) {
			throw new ActionException("Please select a data series.");
		}

		Integer idx = StringDialog.getInt(shell, "Show/edit data point", "Choose index of data point:", index);
		if (idx == null)
			return false;
		// A negative index counts back from the end once: with 10 elements, -1 becomes 9.
		if (idx < 0)
			idx = idx + columnToEdit.size();

		// The dialog is prefilled with the current element value with commas turned into dots, so
		// "2,5" appears as "2.5".
		String newValueString = StringDialog.getString(shell, "Show/edit data point",
				"Value of data point " + idx + " of \"" + columnToEdit.getName() + "\" (unit: \""
						+ columnToEdit.getUnit().print() + "\"):",
				columnToEdit.getElementValueString(idx).replace(',', '.'));
		if (newValueString == null)
			return false;

		// Both fields are stored only after both dialogs are confirmed, so cancelling either one
		// leaves the earlier index and value in place.
		index = idx;
		value = newValueString;
		return super.edit();
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws NonCriticalException {
		// If the buffer wait fails or the table cannot be reloaded, nothing is written and no
		// output is produced.
		if (!waitForDataFrameBuffer(inputNode))
			return null;
		DataFrame df = reloadDataFrame(inputNode);
		if (df == null)
			return null;
		ColumnMetaData col = column.getColumn();

		col.set(index, workflow.getProject().evaluateAndParse(value, df));

		// A table may have no spark line for this series, so the reset is skipped when none is
		// returned.
		SparkLine sparkLine = df.getSparkLine(col);
		if (sparkLine != null)
			sparkLine.resetImage();

		return null;
	}

	@Override
	public String print() {
		return "Edit data point";
	}

	@Override
	public String inputDescription() {
		return "Only one input allowed.";
	}

}
