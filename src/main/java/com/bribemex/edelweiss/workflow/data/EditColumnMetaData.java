/*
 * Edits one column's metadata, unit, data type and, optionally, name in each input table. The
 * constructor snapshots the chosen column's current name, type and metadata. The dialog edits a
 * copy, which copyFrom writes back. performOne applies the stored settings to the column in every
 * ready input and passes the pre-edit name to updatePlotTraces.
 */
package com.bribemex.edelweiss.workflow.data;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.DataTypeException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.NonCriticalException;
import com.bribemex.edelweiss.exception.UnitException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.data.ColumnMetaDataDialog;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

import tech.tablesaw.api.ColumnType;

public class EditColumnMetaData extends SingleColumnAction
{
	private static final long serialVersionUID = 8265985131005548818L;

	/**
	 * Snapshot of the column's metadata; it stays null when the column couldn't be read, which
	 * makes edit refuse to run.
	 */
	public ColumnMetaData metaData;
	public String title;
	/**
	 * Tablesaw type name, taken from the column; an empty value keeps each column's current type.
	 */
	public String dataType;
	public boolean editTitle;
	/**
	 * When true, convertUnit is applied to move the column to the new unit; when false, setUnit
	 * only replaces the unit label.
	 */
	public boolean recalculateUnit;
	
	public EditColumnMetaData(Workflow workflow, DataTreeNode dfNode)
	{
		this(workflow, dfNode, 0);
	}
	
	public EditColumnMetaData(Workflow workflow, DataTreeNode dfNode, int colIdx)
	{
		super(workflow, true, Icons.ID.EDIT_META, dfNode, colIdx);
		editTitle = false;
		recalculateUnit = true;
		
		try
		{
			ColumnMetaData col = column.getColumn();
			title = col.getName();
			dataType = col.getDataType().name();
			metaData = new ColumnMetaData(col);
		}
		catch (Exception e)
		{
			Message.logError(e, "Couldn't find column meta data to edit.");
			title = "";
			dataType = "";
			metaData = null;
		}
	}
	
	public EditColumnMetaData(EditColumnMetaData other)
	{
		super(other);
		
		// copyFrom writes into the existing metaData, so an empty instance must exist before it is
		// called.
		metaData = new ColumnMetaData();
		copyFrom(other);
	}
	
	@Override
	public EditColumnMetaData copy() { return new EditColumnMetaData(this); }
	public void copyFrom(EditColumnMetaData other)
	{
		super.copyFrom(other);
		
		metaData.copyMetaDataFrom(other.metaData);
		metaData.setUnit(other.metaData.getUnit());
		title = other.title;
		dataType = other.dataType;
		editTitle = other.editTitle;
		recalculateUnit = other.recalculateUnit;
	}
	
	// edit
	@Override
	public boolean edit() throws EdelweissException
	{
		if (input.isEmpty() || metaData == null || column == null)
			throw new ActionException("Please choose a data series to edit.");
		
		EditColumnMetaData edited = ColumnMetaDataDialog.editColumn(shell, this);
		if (edited == null) return false;
		
		copyFrom(edited);
		return super.edit();
	}
	
	// perform
	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws DataTypeException, NonCriticalException, UnitException
	{
		if (!waitForDataFrameBuffer(inputNode))
			return null;
		
		reloadDataFrame(inputNode);
		ColumnMetaData toBeEdited = column.getColumn();
		
		// metadata
		String oldColumnName = toBeEdited.getName();
		ColumnType columnType = getColumnType();
		toBeEdited = toBeEdited.changeDataType(columnType);
		
		if (recalculateUnit)
		{
			ColumnMetaData converted = toBeEdited.convertUnit(metaData.getUnit(), true, false);
			// A null result from the conversion leaves the column as it is after the type change.
			if (converted != null)
				toBeEdited = converted;
		}
		else
			toBeEdited.setUnit(metaData.getUnit());
		
		// update column type
		toBeEdited = toBeEdited.changeDataType(columnType);
		toBeEdited.copyMetaDataFrom(metaData);
		
		// column title
		if (editTitle)
			toBeEdited.setName(workflow.getProject().evaluate(title, toBeEdited));
		
		updatePlotTraces(oldColumnName);
		return null;
	}
	
	public ColumnType getColumnType()
	{
		// An empty dataType keeps the column's own type; otherwise a stored name such as "DOUBLE"
		// is looked up with ColumnType.valueOf.
		if (dataType.isEmpty())
			return column.getColumn().getDataType();
		
		return ColumnType.valueOf(dataType);
	}
	
	@Override
	public String print()
	{
		return "Edit data series";
	}
	
	@Override
	public String inputDescription()
	{
		return "Tables containing the data series to edit.";
	}
}
