/*
 * Builds a new table from csv text typed into a multi-line dialog. The text is written to a
 * temporary file, which a DataLoader with auto-detected settings loads into the chosen location.
 * The loaded node is then retitled, its source meta data is overwritten, and it is returned as the
 * action's output.
 */
package com.bribemex.edelweiss.workflow.table;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.dialog.StringDialog;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class ConvertTextToTable extends Action {

	private static final long serialVersionUID = -6256971786441483339L;
	private String text;

	public ConvertTextToTable(Workflow flow, DataTreeNode location, String text) {
		super(flow, Icons.ID.ADD_TABLE);
		// Only one input is used: the location where the table is created.
		askMultiSelect = false;
		storeInput(location);
		this.text = text;
	}

	public ConvertTextToTable(Workflow flow, DataTreeNode location) {
		this(flow, location, "");
	}

	public ConvertTextToTable(ConvertTextToTable other) {
		super(other);
		text = other.text;
	}

	@Override
	public Action copy() {
		return new ConvertTextToTable(this);
	}

	@Override
	public boolean edit() throws EdelweissException {
		String edited = StringDialog.getMultiLineString(shell, print(), "Table in csv format:", text);
		// Cancelling or leaving the text empty returns false and keeps the previous text.
		if (edited == null || edited.isEmpty()) return false;
		text = edited;
		return super.edit();
	}

	public static File writeTempFile(String text) throws ActionException {
		File tempFile;
		try {
			// A null suffix gives the file the ".tmp" ending. The file is deleted when the JVM
			// exits, not after loading.
			tempFile = File.createTempFile("edelweiss", null);
			tempFile.deleteOnExit();
		} catch (IOException ex) {
			throw new ActionException("Couldn't create a temporary file. " + ex.getMessage());
		}
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(tempFile))) {
			bw.write(text);
		} catch (IOException ex) {
			throw new ActionException("Couldn't write text to temporary file. " + ex.getMessage());
		}
		return tempFile;
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws EdelweissException {
		File tempFile = writeTempFile(text);
		DataLoader loader = new DataLoader(workflow, DataTreeNode.getLocation(inputNode), tempFile.getPath());
		// The loader detects the file's format itself instead of asking the user.
		loader.autoDetectSettings();
		loader.performAll();
		DataTreeNode dfNode = loader.getFirstOutput();

		dfNode.setTitle("New table");
		// The first meta data column describes the source. It is renamed and its first row is set,
		// replacing its previous content.
		ColumnMetaData sourceColumn = dfNode.getDataFrame().getTableMetaData().getColumn(0);
		sourceColumn.setName("Source");
		sourceColumn.set(0, "Text");
		return toList(dfNode);
	}

	@Override
	public String print() throws EdelweissException {
		return "Create table from text";
	}

	@Override
	public String inputDescription() {
		return "Only one input allowed: Location of created table.";
	}

}
