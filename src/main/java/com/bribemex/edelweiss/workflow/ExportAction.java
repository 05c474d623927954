package com.bribemex.edelweiss.workflow;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.GUIUtils;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;

import org.eclipse.swt.SWT;

// This is an abstraction for actions that write data items to an external file.
// It stores the filename and the type of export so the export can be
// repeated later. Subclasses do the actual writing of each item.

public abstract class ExportAction extends Action {

	private static final long serialVersionUID = -6768586008623800241L;

	protected String filename;		// Save to here.
	protected String type; 		    // So we know title to put on dialog box.
	protected String extension; 	// So we know file extension.
	protected String extensionName; // Name of the file filter in the dialog box.
	
	// Set this to true to show a popup after exporting.
	public boolean showGUI;
	
	public ExportAction(Workflow workflow, Icons.ID iconID, Action.Show showMode, 
					    DataTreeNode in,
					    String filename, String type, 
					    String extension, String extensionName) {
		super(workflow, iconID, showMode);
		storeInput(in);
		this.filename = filename;
		this.type = type;
		this.extension = extension;
		this.extensionName = extensionName;
		// The popup defaults to on only when no filename was given, meaning the file will be
		// chosen in the dialog.
		showGUI = (filename == null);
	}
	
	// Copy Constructor
	public ExportAction(ExportAction other) { 
		super(other);
		copyFrom(other);	
	}
	
	// Copy method.
	protected void copyFrom(ExportAction other) {
		super.copyFrom(other);
		// A null source resets the fields to empty defaults instead of copying them.
		if (other==null)
			initDefault();
		else {
			filename		= other.filename;
			type			= other.type;
			extension		= other.extension;
			extensionName 	= other.extensionName;
			showGUI			= other.showGUI;
		}		
	}

	@Override
	public void initDefault() {
		filename = "";
		type = "";
		extension = "";
		extensionName = "";
		showGUI = false;
	}
	
	// Asks for an export filename.
	@Override
	public boolean edit() throws EdelweissException
	{
		// This is checked before the dialog opens, so the user is never asked for a file when
		// there is nothing to export.
		if (input.isEmpty())
			throw new ActionException("Please choose at least one item to export.");
		
	    String file = GUIUtils.askForFilename(shell, SWT.SAVE, "Export "+type, filename, 
						 Utils.getPath(filename), 
						 new String[] {"*"+extension}, 
						 new String[] {extensionName});																  
	    // A null result means the dialog was cancelled: the filename stays as it was and
	    // super.edit is skipped.
	    if (file == null)
	    	return false;
	    filename = file;
	    
		return super.edit();
	}
	
	// Exports each input item.
	@Override
	public void performAll() throws EdelweissException {
		// If more than one input, export each into the directory
		// of the filename, named after the item's title.
		if (input.size()!=1) {
			// With several inputs, only the directory of the chosen filename is used. Each item
			// gets its own name, e.g. path "/out/", title "A", extension ".csv" gives
			// "/out/A.csv".
			String path = Utils.getPath(filename);
			for (DataTreeNode node : input) {
				// This overwrites the field, so afterwards filename holds the last item's file,
				// not the one chosen in the dialog.
				filename = path+node.getTitle()+extension;
				performOne(node);
			}
			if (showGUI)
				Message.showPopupAndLog(shell, Message.Type.INFO,
					"Exported "+input.size()+" "+type+"s!", path);
		}
		else {
			performOne(getFirstInput());
			if (showGUI)
				Message.showPopupAndLog(shell, Message.Type.INFO,
					"Exported "+type+"!", filename);
		}
	}
	
	// Prints this action.
	@Override
	public String print() throws EdelweissException
	{
		// The filename is only shown for a single input, because several inputs each get their own
		// file.
		if (input.size()==1) 
			return "Export "+type+" to "+filename;
		else
			return "Export "+input.size()+" "+type+"s";
	}
	
	public String verb() { return "export"; }
		
	public String inputDescription() {
		return "Export all input.";
	}
	
	// Getters/Setters
	public String getFilename() { return filename; }
	public void setFilename(String filename) { this.filename = filename; }
}
