/*
 * Deletes the chosen tree nodes after the user confirms. edit() rejects an empty selection and
 * asks for confirmation. performOne() then removes each input node. If a removal leaves the root
 * without children, a new "Project" folder is added and returned as output, so the tree is never
 * left empty.
 */
package com.bribemex.edelweiss.workflow.project;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Folder;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

public class DeleteNode extends Action {

	private static final long serialVersionUID = -5532630944951957415L;
	
	public DeleteNode(Workflow workflow, DataTreeNode node) {
		super(workflow, Icons.ID.DELETE, Action.Show.NOTHING);
		setAskMultiSelect(false);
		setUpdateGUI(true);
		storeInput(node);
	}
	
	public DeleteNode(Workflow workflow, ArrayList<DataTreeNode> nodes) {
		super(workflow, Icons.ID.DELETE, Action.Show.NOTHING);
		setAskMultiSelect(false);
		setUpdateGUI(true);
		storeInput(nodes);
	}

	public DeleteNode(DeleteNode action) {
		super(action);
	}
	
	@Override
	public DeleteNode copy() { return new DeleteNode(this); }

	@Override
	public boolean edit() throws EdelweissException {
		// Deleting nothing is reported as an error rather than silently accepted.
		if (input.isEmpty())
			throw new ActionException("Please choose at least one item to delete.");
		
		if (Message.showWarningConfirmation(shell, "Removal confirmation",
				"Are you sure that you want to delete the chosen item(s)?"))
			return super.edit();
		else
			return false;
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) {
		Project.removeNode(inputNode);
		Project p = workflow.getProject();
		// Checked after every removal, so only the removal that empties the root creates the
		// replacement folder.
		if (p.getDataTree().getNumChildren() == 0)
			return toList(p.getDataTree().addFolder(new Folder("Project")));
		return null;
	}
	
	@Override
	public String print() {
		// One node is named by its title; more give a count, for example "Delete 3 items".
		if (input.size() == 1)
			return "Delete " + input.get(0).getTitle();
		else
			return "Delete " + input.size() + " items";
	}
	
	@Override
	public String inputDescription() { return "Delete all input items."; }
}
