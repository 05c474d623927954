/*
 * Saves editable-text notes to text files, with the file name prompt and the extension handled by
 * ExportAction. The constructor offers the note's title as the default name, or an empty string
 * when note is null, and turns on editing on import. edit rejects a selection whose first input
 * isn't editable text. performOne writes each input node and creates no new nodes.
 */
package com.bribemex.edelweiss.workflow.text;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.WorkflowException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.ExportAction;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

public class ExportNote extends ExportAction
{
	private static final long serialVersionUID = -2962553885027839215L;

	public ExportNote(Workflow project, DataTreeNode note)
	{
		super(project, Icons.ID.SAVE, Action.Show.NODE_DEFAULT, note, note == null ? "" : note.getTitle(), "note", ".txt", "Text file");
		setEditOnImport(true);		
	}
	
	public ExportNote(ExportNote other)
	{
		super(other);
	}
	
	@Override
	public ExportNote copy()
	{
		return new ExportNote(this);
	}
	
	@Override
	public boolean edit() throws EdelweissException
	{
		if (input.isEmpty() || !getFirstInput().isEditableText())
		{
			throw new ActionException("Please choose at least one note to export.");
		}
		
		return super.edit();
	}
	
	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inNode) throws WorkflowException
	{
		// saveToFile reports failure by returning false, and this turns that into a
		// WorkflowException that names the file.
		if (!inNode.getEditableText().saveToFile(filename))
		{
			throw new WorkflowException("Couldn't save note to \"" + filename + "\". See error log for details.");
		}
		// Returning null means the export adds no output nodes.
		return null;
	}
}
