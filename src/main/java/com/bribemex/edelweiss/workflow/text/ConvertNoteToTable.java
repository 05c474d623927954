/*
 * Turns note inputs into tables by writing each note's text to a temporary file and loading that
 * file with a DataLoader placed under the note's parent node. edit checks that the first input is
 * a note before the base editing runs. performOne handles one input at a time and returns null for
 * anything that is not a note. The loaded table takes the note's title, and its first column is
 * renamed "Source note" with the title written into its first row.
 */
package com.bribemex.edelweiss.workflow.text;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;
import com.bribemex.edelweiss.workflow.table.ConvertTextToTable;
import com.bribemex.edelweiss.workflow.table.DataLoader;

import java.io.File;
import java.util.ArrayList;

public class ConvertNoteToTable extends Action
{
	private static final long serialVersionUID = 4204797211508189L;
	
	public ConvertNoteToTable(Workflow project, DataTreeNode note)
	{
		super(project, Icons.ID.ADD_TABLE);
		storeInput(note);
	}
	
	public ConvertNoteToTable(ConvertNoteToTable other)
	{
		super(other);
	}
	
	@Override
	public ConvertNoteToTable copy()
	{
		return new ConvertNoteToTable(this);
	}
	
	@Override
	public boolean edit() throws EdelweissException
	{
		// Only the first input is checked here; any later input that isn't a note is skipped in
		// performOne, which returns null for it.
		if (input.isEmpty() || !getFirstInput().isNote())
		{
			throw new ActionException("Please choose at least one note to convert.");
		}
		
		return super.edit();
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inNote) throws EdelweissException
	{
		if (inNote == null || !inNote.isNote())
		{
			return null;
		}
		
		File file = ConvertTextToTable.writeTempFile(inNote.getNote().getText());
		DataLoader loader = new DataLoader(workflow, inNote.getParentNode(), file.getPath());
		// Settings are detected from the temporary file before performAll, so the load uses the
		// detected settings.
		loader.autoDetectSettings();
		loader.performAll();
		// The loader's first output is the new table node, and it is renamed after the source
		// note.
		DataTreeNode dfNode = loader.getFirstOutput();
		String noteTitle = inNote.getTitle();
		dfNode.setTitle(noteTitle);
		
		// Label the first column as the source note column and put the note title in its first row
		ColumnMetaData nodeNameColumn = dfNode.getDataFrame().getTableMetaData().getColumn(0);
		// The loaded table needs at least one column and one row, because the first column's name
		// and its first value are overwritten.
		nodeNameColumn.setName("Source note");
		nodeNameColumn.set(0, noteTitle);
		
		return toList(dfNode);
	}
	
	@Override
	public String print()
	{
		return "Convert note to table";
	}

	@Override
	public String verb()
	{
		return "conversion";
	}

	@Override
	public String inputDescription()
	{
		return "Convert all input notes to tables.";
	}
}
