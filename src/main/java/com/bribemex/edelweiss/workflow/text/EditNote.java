package com.bribemex.edelweiss.workflow.text;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.EditableText;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.UnknownTypeError;
import com.bribemex.edelweiss.exception.WorkflowException;
import com.bribemex.edelweiss.gui.GUIUtils;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

/**
 * Edits the text of the first input only; further inputs serve as sources for ADD when no explicit
 * text is given.
 */
public class EditNote extends Action
{
	private static final long serialVersionUID = 4352279274161259571L;

	public static enum Mode
	{
		SET, ADD, IMAGE_TAG // set => change text, add => add text to existing text, image_tag => append image tag
	}
	
	private String text; // must not be final so it can be changed by image tag edit mode
	/**
	 * Selects how performAll combines the given text with the node's current text.
	 */
	private Mode editMode;
	
	public EditNote(Workflow project, DataTreeNode note, String editText)
	{
		this(project, note, editText, Mode.SET);
	}
	
	public EditNote(Workflow project, DataTreeNode note, Mode editMode)
	{
		this(project, note, "", editMode);
	}
	
	public EditNote(Workflow project, DataTreeNode note, ArrayList<DataTreeNode> addNotes)
	{
		this(project, note, "", Mode.ADD);
		addInput(addNotes);
	}
	
	public EditNote(Workflow project, DataTreeNode note, String editText, Mode editMode)
	{
		super(project, Icons.ID.EDIT_DOCUMENT, Show.NODE_DEFAULT);
		setAskMultiSelect(false);
		storeInput(note);
		text = editText;
		this.editMode = editMode;
	}
	
	public EditNote(EditNote other)
	{
		super(other);
		text = other.text;
		editMode = other.editMode;
	}
	
	@Override
	public EditNote copy()
	{
		return new EditNote(this);
	}
	
	@Override
	public boolean edit() throws EdelweissException
	{
		if (input.isEmpty() || !getFirstInput().isEditableText())
		{
			throw new ActionException("Please choose at least one note to edit.");
		}
		
		// If we are inserting an image tag note, make the function a little friendlier by opening an image file browser window
		if (editMode == Mode.IMAGE_TAG)
		{
			String imagePath = GUIUtils.getImageFile(shell, "Choose image file to include as HTML tag in note", "", "");
			// Cancelling the file dialog reports no edit and leaves text unchanged.
			if (imagePath == null)
			{
				return false;
			}
			else
			{
				// Use the chosen image file as the tag text
				text = imagePath;
			}
		}
		
		return super.edit();
	}
	
	/**
	 * Overridden so the edit applies once to the first input rather than once per input;
	 * performOne is not reached through this path.
	 */
	@Override
	public void performAll() throws WorkflowException
	{
		DataTreeNode inNode = getFirstInput();
		if (!inNode.isEditableText())
		{
			throw new WorkflowException("Cannot edit non-text node: " + inNode.getTitle());
		}
		
		EditableText node = inNode.getEditableText();
		StringBuilder builder = null;
		// SET replaces the text outright, so only ADD and IMAGE_TAG start from the current text.
		if (editMode != Mode.SET)
		{
			builder = new StringBuilder(node.getText());
		}

		switch (editMode)
		{
		case ADD:
			if (text.isEmpty()) // if no text is given explicitly, assume they want to append contents of all selected nodes
			{
				builder.append("\r\n");
				// Each other input's printed content is added, followed by CRLF; the target is
				// excluded by reference, so every occurrence of it in the input is skipped.
				for (DataTreeNode source : input)
				{
					if (source != inNode) // don't re-append its own contents
					{
						builder.append(source.getContent().print()).append("\r\n");
					}
				}
			}
			else // otherwise, append the text they gave
			{
				builder.append("\r\n").append(text).append("\r\n");
			}
			node.setText(builder.toString());
			break;
		case SET:
			node.setText(text);
			break;
		case IMAGE_TAG:
			// With text C:\pics\a.png this appends <img src="file:\\C:\pics\a.png"> followed by
			// CRLF.
			builder.append("<img src=\"file:\\\\").append(text).append("\">\r\n");
			node.setText(builder.toString());
			break;
		default: 
			throw new UnknownTypeError("Unknown Note edit mode: " + editMode);
		}
		
		// Let the user know that the node has been modified
		Message.log(Message.Type.INFO, print());
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode node)
	{
		// Should never be called, but just in case, do nothing...
		return null;
	}
	
	@Override
	public String print()
	{
		switch (editMode)
		{
		case SET:
			return "Edit " + getFirstInput().getTitle();
		case ADD:
			return "Add text to " + getFirstInput().getTitle();
		case IMAGE_TAG:
			return "Insert image tag";
		default: 
			throw new UnknownTypeError("Unknown Note edit mode: " + editMode);
		}
	}
	
	@Override
	public String inputDescription()
	{
		return "Only one input allowed.";
	}
}
