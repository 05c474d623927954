/*
 * Renames tree nodes to a name entered in a dialog, with project variables in the name evaluated
 * only when the action runs. The constructor seeds the name from the node's current title and edit
 * replaces it. performAll applies the name directly to a single node, or gives several nodes the
 * same name with a running number appended.
 */
package com.bribemex.edelweiss.workflow.project;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.NonCriticalException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.dialog.StringDialog;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

public class RenameNode extends Action {

	private static final long serialVersionUID = 366255996141912287L;
	private String name;

	public RenameNode(Workflow flow, DataTreeNode node) {
		// A null node gives an empty default name instead of a title.
		this(flow, toList(node), node == null ? "" : node.getTitle());
	}

	/**
	 * Copy constructor.
	 */
	public RenameNode(RenameNode other) {
		super(other);
		name = other.name;
	}

	public RenameNode(Workflow flow, ArrayList<DataTreeNode> locations, String name) {
		super(flow, Icons.ID.RENAME, Show.NODE_DEFAULT);
		setUpdateGUI(true);
		storeInput(locations);
		this.name = name;
	}

	@Override
	public RenameNode copy() {
		return new RenameNode(this);
	}

	@Override
	public boolean edit() throws EdelweissException {
		if (input.isEmpty()) {
			throw new ActionException("Please choose at least one item to rename.");
		}
		String n = StringDialog.getString(shell, "Rename item", "New name:", name);
		// Cancelling or entering an empty name returns false and keeps the previous name.
		if (n == null || n.isEmpty()) {
			return false;
		}
		name = n;
		return super.edit();
	}

	@Override
	public void performAll() throws NonCriticalException {
		// Zero inputs also take this branch and rename nothing. With name "Run" and three nodes
		// the titles become "Run (1)", "Run (2)" and "Run (3)", and variables are evaluated once
		// for all of them.
		if (input.size() != 1) {
			int i = 1;
			String substitutedName = workflow.getProject().evaluateVariables(name);
			for (DataTreeNode node: input) {
				node.setTitle(substitutedName + " (" + i++ + ")");
			}
		} else {
			performOne(input.get(0));
		}
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws NonCriticalException {
		if (inputNode == null) return null;
		// Data frame nodes are renamed only after their buffer is ready; if waiting fails the node
		// keeps its title.
		if (inputNode.isDataFrame() && !waitForDataFrameBuffer(inputNode)) return null;
		inputNode.setTitle(workflow.getProject().evaluateVariables(name));
		return null;
	}

	@Override
	public String print() {
		return "Rename to " + name;
	}

	@Override
	public String verb() {
		return "renaming";
	}

	@Override
	public String inputDescription() {
		return "Rename all input items.";
	}

}
