/*
 * Creates one new node in the project's data tree: a folder, table, plot or note, with the project
 * type also producing a folder. The constructor stores the location node as the only input and
 * sets the default title from verb(). edit() lets the user change the title. performAll() resolves
 * the location, expands any variables in the title, adds the node of the chosen type and stores it
 * as the output. The Type enum gives each kind its display name and icon, and setType() keeps the
 * action's icon in step with it.
 */
package com.bribemex.edelweiss.workflow.project;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Folder;
import com.bribemex.edelweiss.core.Note;
import com.bribemex.edelweiss.core.Plot;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.UnknownTypeError;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.StringDialog;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

public class AddNewNode extends Action {

	private static final long serialVersionUID = 3143073342067431857L;
	
	/**
	 * Set only through setType() so that iconID always matches the chosen kind.
	 */
	private Type type;
	private String title;
	
	public AddNewNode(
			Workflow workflow,
			Type type,
			DataTreeNode location) {
		super(workflow, Icons.ID.NONE, Show.NODE_DEFAULT);
		setAskMultiSelect(false);
		setType(type);
		storeInput(location);
		// Called after setType(), because print() reads type.name; for FOLDER this gives "New
		// folder".
		title = print();
	}
	
	public AddNewNode(
			Workflow workflow,
			Type type,
			DataTreeNode location,
			String title) {
		this(workflow, type, location);
		// The delegating constructor has already set the default title, so the explicit title
		// overwrites it.
		this.title = title;
	}
	
	public AddNewNode(Project project) {
		// A new project is a folder named "Project" placed directly under the root of the data
		// tree.
		this(project.getWorkflow(), Type.PROJECT, project.getDataTree(), "Project");
	}
	
	public AddNewNode(AddNewNode other) {
		super(other);
		setType(other.type);
		title = other.title;
	}
	
	@Override
	public AddNewNode copy() {return new AddNewNode(this); }

	@Override
	public boolean edit() throws EdelweissException {
		String newtitle = StringDialog.getString(
				shell,
				"Choose " + type.name + " title",
				"Title:",
				title);
		// A cancelled or empty dialog aborts the edit and keeps the previous title.
		if (newtitle == null || newtitle.isEmpty())
			return false;
		title = newtitle;
		return super.edit();
	}

	@Override
	public void performAll() throws EdelweissException {
		DataTreeNode location = getFirstInput();
		DataTreeNode newNode = null;
		// For PROJECT or FOLDER a missing location falls back to the root; for the other types the
		// action does nothing and stores no output.
		if (location == null) {
			// Allow null user input only for project and folder -> project root
			if (type != Type.PROJECT && type != Type.FOLDER)
				return;
			Message.log(Message.Type.VERBOSE, "Defaulting to root for creating folder " + title);
			location = workflow.getProject().getDataTree();
		}
		
		// Variables are expanded each time the action runs, so the stored title keeps its
		// placeholders.
		String substitutedTitle = workflow.getProject().evaluateVariables(title);

		switch (type) {
		case PROJECT:
		case FOLDER:
			newNode = location.addFolder(new Folder(substitutedTitle)); break;
		case TABLE:
			newNode = location.addDataFrame(new DataFrame(substitutedTitle, DataFrame.Type.RAW)); break;
		case PLOT:
			newNode = location.addPlot(new Plot(substitutedTitle)); break;
		case NOTE:
			newNode = location.addNote(new Note(substitutedTitle)); break;
		default:
			throw new UnknownTypeError("Unknown node type: " + type);
		}
		// Expanding the parent makes the new child visible in the tree.
		location.setExpanded(true);

		storeOutput(newNode);
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws EdelweissException {
		// All of the work happens in performAll(), so no per-node output is produced.
		return null;
	}

	@Override
	protected void reloadInput() {
		// For PROJECT the input is reset rather than reloaded; with no location, performAll() then
		// uses the project root.
		if (type == Type.PROJECT)
			resetInput();
		else
			super.reloadInput();
	}
	
	@Override
	public String print() { return verb(); }
	@Override
	public String verb() {
		return "New " + type.name; }
	@Override
	public String inputDescription() {
		return "Only one input allowed: Location for new item."; }

	private void setType(Type type) {
		this.type = type;
		iconID = type.iconID;
	}

	public enum Type {		
		PROJECT("project", Icons.ID.EDELWEISS),
		FOLDER("folder", Icons.ID.ADD_FOLDER),
		TABLE("table", Icons.ID.ADD_TABLE),
		PLOT("plot", Icons.ID.ADD_PLOT),
		NOTE("note", Icons.ID.ADD_DOCUMENT);
		
		public String name;
		Icons.ID iconID;

		Type(String name, Icons.ID id) {
			this.name = name;
			iconID = id;
		}
	}
}
