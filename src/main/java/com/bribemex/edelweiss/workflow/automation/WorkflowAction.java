package com.bribemex.edelweiss.workflow.automation;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.WorkflowException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.workflow.WorkflowDialog;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.swt.graphics.Image;

/**
 * An action that contains another workflow.
 *
 */
public class WorkflowAction extends Action {

	private static final long serialVersionUID = 7040979536869190863L;

	/** The workflow that this block performs. */
	protected Workflow actions;

	/** Create an empty workflow action. */
	public WorkflowAction(Workflow workflow) {
		this(workflow, new Workflow(workflow.getProject()));
	}

	/** Move all selected actions into a workflow. */
	public WorkflowAction(Workflow workflow, int[] indices) {
		this(workflow);

		Integer firstIdx = null;
		// The last action is captured before moving, so it can be restored afterwards.
		Action lastAction = workflow.getLatestAction();

		// Move all selected actions into this workflow
		for (int idx : indices) {
			Action action = workflow.getAction(idx);
			// Indices for which getAction returns null are skipped.
			if (action != null) {
				if (firstIdx == null) {
					// This is the first valid index in array order, not the smallest one.
					firstIdx = idx;
				}

				actions.addAction(action);
				// Moved actions now belong to the inner workflow.
				action.setWorkflow(actions);
			}
		}

		// Place the current block where the first selected action was
		ArrayList<Action> workflowActions = workflow.getActionList();
		workflowActions.removeAll(actions.getActionList());

		if (firstIdx == null) {
			// If no index was valid, the block goes at the end.
			firstIdx = workflowActions.size();
		}

		// With ascending indices, the block takes the first selected position. From [A,B,C,D] with
		// {1,2}, removal gives [A,D] and insertion gives [A,block,D].
		workflowActions.add(firstIdx, this);

		// If the old last action was moved inside, the block becomes the last action.
		if (!workflow.setAsLastAction(lastAction)) {
			workflow.setAsLastAction(this);
		}
		
	}

	/** Replace the contained actions with some new actions. */
	public WorkflowAction(Workflow workflow, Workflow actions) {
		super(workflow, Icons.ID.WORKFLOW);
		setAskMultiSelect(false);

		this.actions = actions;
		// The inner workflow always follows the parent's project.
		this.actions.setProject(workflow.getProject());
		addCreateEvent();
	}

	/** Copy another workflow action. */
	public WorkflowAction(WorkflowAction other) {
		super(other);
		copyFrom(other);
	}

	@Override
	public WorkflowAction copy() {
		return new WorkflowAction(this);
	}

	/** Copy another workflow action. */
	protected void copyFrom(WorkflowAction other) {
		super.copyFrom(other);

		if (other == null) {
			setActions(new Workflow(workflow.getProject()));
		} else {
			// The copy is rebound to this action's project.
			setActions(new Workflow(other.actions));
			actions.setProject(workflow.getProject());
		}
	}

	@Override
	public boolean edit() throws EdelweissException {
		// Change workflow contained in the action
		Workflow w = WorkflowDialog.getWorkflow(shell, actions);
		if (w == null) {
			return false;
		}

		actions = w;
		// An inner workflow not run to its end means this block must be performed again. This
		// fails if the block is missing from its parent.
		if (!w.isAtEnd()) {
			// this workflow needs to be performed in order
			if (!workflow.setAsLastAction(this)) {
				throw new WorkflowException("Workflow action not found in its parent workflow.");
			}
		}
		return super.edit();
	}

	@Override
	public void performAll() throws EdelweissException {
		// Perform actions in the workflow
		actions.performFromStart();
		actions.setPositionToEnd();

		// Add last output of the workflow to the outputs of this action
		output = toList(actions.getLatestAction().getFirstOutput());

		Message.log(Message.Type.INFO, "Performed workflow action");
	}

	@Override
	public boolean reloadAndPerformAutomation(ArrayList<DataTreeNode> nodeSelection, DataTreeNode currentNode, int[] columnSelection)
			throws EdelweissException {
		// This covers WhileLoop and IfElse, which inherit from ForLoop.
		if (this instanceof ForLoop) {
			// A loop or if/else performs as a whole, as on redo
			return super.reloadAndPerformAutomation(nodeSelection, currentNode, columnSelection);
		}
		// Output stays null if an inner action fails.
		output = null;

		for (Action action : actions.getActionList()) {
			// Update workflow pointer from this workflow action to the parent workflow
			action.setWorkflow(workflow);
			// Replay stops at the first failing action.
			if (!action.reloadAndPerformAutomation(nodeSelection, currentNode, columnSelection)) {
				return false;
			}
		}

		// As the output of this action, pick last actions' output, or the input if there was no output
		Action latestAction = actions.getLatestAction();
		DataTreeNode node = latestAction.getFirstOutput();
		if (node == null) {
			node = latestAction.getFirstInput();
		}

		output = toList(node);

		return true;
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) {
		return null;
	}

	@Override
	public void redirectInput(Action oldAction, HashMap<Action, Action> actionMap) {
		// Old and new inner actions are paired by position, so both must hold the same actions in
		// the same order.
		WorkflowAction oldWorkflowAction = (WorkflowAction) oldAction;

		for (int i = 0; i < actions.getNumActions(); i++) {
			Action action = actions.getAction(i);
			oldAction = oldWorkflowAction.actions.getAction(i);
			action.redirectInput(oldAction, actionMap);
		}
	}

	@Override
	public Image getIcon() {
		// The icon comes from the inner workflow, where loops set it through setIcon.
		return actions.getIcon();
	}

	@Override
	public String print() {
		return actions.getTitle();
	}

	public Workflow getActions() {
		return actions;
	}

	public void setActions(Workflow actions) {
		this.actions = actions;
	}

	@Override
	public void setWorkflow(Workflow workflow) {
		this.workflow = workflow;

		if (actions != null) {
			// Inner actions are re-pointed at the inner workflow after the parent changes.
			actions.setWorkflowForAllActions();
		}
	}

	@Override
	public String inputDescription() {
		return "No input";
	}

	@Override
	public void initAfterRead(Project p) {
		actions.initAfterRead(p);
	}
}
