/*
 * Loads a text file into a new note placed under a chosen location node. edit asks the user for
 * the file and stores the path in filename before running the base edit. A cancelled dialog
 * returns false and leaves filename unchanged. performOne reads filename into a Note and adds it
 * to the project under the input node, so edit must set filename before the action is performed.
 */
package com.bribemex.edelweiss.workflow.text;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Note;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.WorkflowException;
import com.bribemex.edelweiss.gui.GUIUtils;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import org.eclipse.swt.SWT;

import java.util.ArrayList;

public class OpenTextFileAsNote extends Action
{
	private static final long serialVersionUID = -7427870026466907716L;

	/**
	 * This starts empty and stays empty until edit stores a chosen path; the copy constructor
	 * carries it over.
	 */
	public String filename;
	
	public OpenTextFileAsNote(Workflow project, DataTreeNode location)
	{
		super(project, Icons.ID.DOCUMENT, Show.NODE_DEFAULT);
		setEditOnImport(true);
		storeInput(location);
		filename = "";
	}
	
	public OpenTextFileAsNote(OpenTextFileAsNote other)
	{
		super(other);
		filename = other.filename;
	}
	
	@Override
	public OpenTextFileAsNote copy()
	{
		return new OpenTextFileAsNote(this);
	}
	
	@Override
	public boolean edit() throws EdelweissException
	{
		// Ask user to choose a text file
		String filter[] = {"*.txt", "*"};
		String filterName[] = {"Text file", "Any file"};
		// The dialog opens at the current filename and its folder, so editing again starts from
		// the previous choice.
		String fn = GUIUtils.askForFilename(shell, SWT.OPEN, "Open text file", filename, Utils.getPath(filename), filter, filterName);
		if (fn == null)
		{
			return false;
		}
		filename = fn;
		return super.edit();
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inNode) throws WorkflowException
	{
		Note note = Note.loadFromFile(filename);
		if (note == null)
		{
			throw new WorkflowException("Couldn't load note from \"" + filename + "\". See error log for details.");
		}
		
		// addNote places the loaded note under inNode, and the node it returns is the only output.
		return toList(workflow.getProject().addNote(note, inNode));
	}
	
	@Override
	public String print()
	{
		return filename;
	}
	
	@Override
	public String inputDescription()
	{
		return "Only one input allowed: Location for loaded note.";
	}
}
