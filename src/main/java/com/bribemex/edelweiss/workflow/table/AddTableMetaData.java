/*
 * Adds one named entry to the table meta data of each input table, with the name and value entered
 * in two dialogs. Meta data lives in a separate data frame of type META attached to the table.
 * Each entry becomes a string column holding a single row. The name and value are stored
 * unevaluated and are resolved against each table when performOne runs.
 */
package com.bribemex.edelweiss.workflow.table;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.dialog.StringDialog;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

import tech.tablesaw.api.StringColumn;

public class AddTableMetaData extends Action {

	private static final long serialVersionUID = -6689400850773633247L;
	private String name;
	private String value;

	public AddTableMetaData(Workflow flow, DataTreeNode dfNode) {
		// Starts with an empty name and value, to be filled in by edit.
		this(flow, toList(dfNode), "", "");
	}

	public AddTableMetaData(AddTableMetaData other) {
		super(other);
		name = other.name;
		value = other.value;
	}

	public AddTableMetaData(Workflow flow, ArrayList<DataTreeNode> dfNodes, String name, String value) {
		super(flow, Icons.ID.ADD_META, Show.TABLE_META);
		storeInput(dfNodes);
		this.name = name;
		this.value = value;
	}

	@Override
	public AddTableMetaData copy() {
		return new AddTableMetaData(this);
	}

	@Override
	public boolean edit() throws EdelweissException {
		if (input.isEmpty()) {
			throw new ActionException("Please choose at least one table.");
		}
		String name = StringDialog.getString(shell, "Add table meta data", "Meta data name:", this.name);
		// Cancelling either dialog or leaving a field empty returns false. If only the value
		// dialog is cancelled, the new name has already been stored.
		if (name == null || name.isEmpty()) return false;
		this.name = name;
		String value = StringDialog.getString(shell, "Add table meta data",
			"Meta data value: (magic strings are allowed)", this.value);
		if (value == null || value.isEmpty()) return false;
		this.value = value;
		return super.edit();
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws EdelweissException {
		if (!waitForDataFrameBuffer(inputNode)) return null;
		DataFrame df = inputNode.getDataFrame();
		DataFrame metaData = df.getTableMetaData();
		// A table without meta data gets an empty META frame created and attached before the
		// column is added.
		if (metaData == null) {
			metaData = new DataFrame(DataFrame.Type.META);
			df.setTableMetaData(metaData);
		}
		Project p = workflow.getProject();
		// Both strings are evaluated against this table's frame, so one action can produce a
		// different entry for each table.
		String evaluatedName = p.evaluate(name, df);
		String parsedValue = p.evaluateAndParse(value, df);
		metaData.addColumn(StringColumn.create(evaluatedName, new String[] {parsedValue}));
		return null;
	}

	@Override
	public String print() {
		return "Add table meta data";
	}

	@Override
	public String verb() {
		return "meta data addition";
	}

	@Override
	public String inputDescription() {
		return "Add meta data to all input tables.";
	}

}
