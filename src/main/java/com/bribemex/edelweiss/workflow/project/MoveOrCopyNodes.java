/*
 * Moves, copies or duplicates tree nodes. In move and copy mode the first input is the target and
 * the rest are sources. In duplicate mode each node is copied into its own parent. performOne()
 * runs for each input node and skips any node that is its own target. Copies return the new node
 * and its children as output; moves only relocate the node and return nothing. print() counts the
 * sources to build a label such as "Move 3 items".
 */
package com.bribemex.edelweiss.workflow.project;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.IncompatibleItemException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

public class MoveOrCopyNodes extends Action {

	private static final long serialVersionUID = -1464349590343370502L;
	private boolean isCopy;
	private boolean isDuplicate;
	
	/**
	 * Takes the target and the sources separately and stores them in that order, target first.
	 */
	private MoveOrCopyNodes(
			Workflow workflow,
			DataTreeNode target,
			ArrayList<DataTreeNode> source,
			boolean copy,
			boolean duplicate) {
		super(workflow,
				copy ? Icons.ID.COPY : Icons.ID.RIGHT,
				Show.NODE_DEFAULT);
		setAskMultiSelect(false);
		setUpdateGUI(true);
		this.isCopy = copy;
		this.isDuplicate = duplicate;
		storeInput(target);
		addInput(source);
	}
	
	public MoveOrCopyNodes(Workflow workflow, DataTreeNode node) {
		// No target is given; in duplicate mode each node's parent serves as its target.
		this(workflow, null, toList(node), true, true);
	}
	
	public MoveOrCopyNodes(Workflow workflow, ArrayList<DataTreeNode> nodes) {
		this(workflow, null, nodes, true, true);
	}

	public MoveOrCopyNodes(
			Workflow workflow,
			DataTreeNode targetNode,
			DataTreeNode sourceNode,
			boolean isCopy) {
		this(workflow, targetNode, toList(sourceNode), isCopy, false);
	}

	public MoveOrCopyNodes(
			Workflow workflow,
			DataTreeNode targetNode,
			ArrayList<DataTreeNode> sourceNodes,
			boolean isCopy) {
		this(workflow, targetNode, sourceNodes, isCopy, false);
	}

	public MoveOrCopyNodes(MoveOrCopyNodes action) {
		super(action);
		isCopy = action.isCopy;
		isDuplicate = action.isDuplicate;
	}
	
	@Override
	public MoveOrCopyNodes copy() { return new MoveOrCopyNodes(this); }
	
	@Override
	public boolean edit() throws EdelweissException {
		if (input.isEmpty())
			throw new ActionException("Please choose at least one item.");
		return super.edit();
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws IncompatibleItemException {
		DataTreeNode targetNode;
		if (isDuplicate)
			targetNode = inputNode.getParentNode();
		else
			targetNode = getFirstInput();
		
		// In move and copy mode this is how the target, which is itself the first input, is
		// skipped.
		if (inputNode == targetNode) {
			// A node can't be moved or copied onto itself
		} else if (inputNode != null && targetNode != null) {
			if (isCopy) {
				// The copy is placed under the target; the new node and the children from
				// getChildren() are returned so each of them gets an output.
				DataTreeNode newNode = workflow.getProject().addDuplicateNode(inputNode, targetNode);
				
				// All children needs to get outputs
				ArrayList<DataTreeNode> children = newNode.getChildren();
				ArrayList<DataTreeNode> newNodes = new ArrayList<>();
				newNodes.add(newNode);
				for (DataTreeNode	child : children)
					newNodes.add(child);
				
				return newNodes;
			}
			else
				inputNode.moveTo(targetNode);
		}
		return null;
	}
	
	@Override
	public String print() {
		// Outside duplicate mode the target is not counted; with a target and three sources the
		// label is "Move 3 items".
		int num = input.size();
		if (!isDuplicate)
				num--;
		StringBuilder text = new StringBuilder(isDuplicate ? "Duplicate " : isCopy ? "Copy " : "Move ");
		if (num == 1) {
			// With one source its title is used; outside duplicate mode it sits at index 1, after
			// the target.
			return text.append(getInput(isDuplicate ? 0 : 1).getTitle()).toString();
		} else {
			text.append(num);
			return text.append(" items").toString();
		}
	}
	
	@Override
	public String inputDescription() {
		if (isDuplicate)
			return "Duplicate all input items.";
		else
			return "Move/copy all input items to the first item."; }

}
