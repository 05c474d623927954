package com.bribemex.edelweiss.workflow.automation;

import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.Workflow;

/**
 * A workflow block that will run either one of two workflows,
 * depending on whether a condition is true or false.
 *
 */
public class IfElse extends WhileLoop {

	private static final long serialVersionUID = -3694051713701142889L;

	/** The else part of the if/else branch. */
	private Workflow elseActions;

	/** Create an empty if/else-statement. */
	public IfElse(Workflow workflow) {
		this(workflow, new int[0]);
	}

	/** Move all selected actions into the if-part. */
	public IfElse(Workflow workflow, int[] indices) {
		this(workflow, indices, "");
	}

	/** Move all selected actions into the if-part and specify a condition. */
	public IfElse(Workflow workflow, int[] indices, String condition) {
		// The blank index variable means no index is stored for an if/else.
		super(workflow, indices, condition, "");

		setIcon(Icons.ID.BRANCH);
		// The else branch uses the same project as the if branch.
		elseActions = new Workflow(actions.getProject());

		actions.setTitle("If branch");
		actions.setDescription("Actions will be repeated if a condition is true");
		elseActions.setTitle("Else branch");
		elseActions.setDescription("Actions will be repeated if a condition is false");
	}

	/** Replace the contained actions with some new actions and specify a condition. */
	public IfElse(Workflow workflow, Workflow ifActions, Workflow elseActions, String condition) {
		super(workflow, ifActions, condition, "");

		setIcon(Icons.ID.BRANCH);
		this.elseActions = elseActions;
	}

	/** Copy another workflow action. */
	public IfElse(IfElse other) {
		super(other);
		if (other == null) {
			// Both branches are fresh workflows bound to this action's project.
			setElseActions(new Workflow(actions.getProject()));
		} else {
			setElseActions(new Workflow(other.elseActions));
			elseActions.setProject(actions.getProject());
		}
	}

	@Override
	public IfElse copy() {
		return new IfElse(this);
	}

	@Override
	public void performAll() throws EdelweissException {
		// The condition is evaluated once. Exactly one branch runs, once, with no iteration limit.
		if (parseCondition()) {
			Message.log(Message.Type.VERBOSE, "Performing if condition...");
			actions.performFromStart();
			actions.setPositionToEnd();
		} else {
			Message.log(Message.Type.VERBOSE, "Performing else condition...");
			elseActions.performFromStart();
			elseActions.setPositionToEnd();
		}

		Message.log(Message.Type.INFO, "If/else finished.");
	}

	@Override
	public String print() {
		// Guards calls made before both branches exist.
		if (actions != null && elseActions != null) {
			return ("Perform " + actions.getNumActions() + " actions if " + getCondition() + ", otherwise perform " + elseActions.getNumActions() + " actions.");
		}

		return "If/else branch";
	}

	public Workflow getIfActions() {
		return actions;
	}

	public Workflow getElseActions() {
		return elseActions;
	}

	public void setElseActions(Workflow elseActions) {
		this.elseActions = elseActions;
	}

	@Override
	public void initAfterRead(Project p) {
		super.initAfterRead(p);
		// The inherited initAfterRead handles only the if branch.
		elseActions.initAfterRead(p);
	}
}
