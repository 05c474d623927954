package com.bribemex.edelweiss.workflow.automation;

import com.bribemex.edelweiss.core.Expression;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.workflow.Workflow;

import tech.tablesaw.api.Table;

/**
 * A class that contains a workflow and repeats that workflow while a condition is true.
 * The loop will be broken after a maximum number of iterations.
 *
 */
public class WhileLoop extends ForLoop {

	private static final long serialVersionUID = 4971537425710270049L;

	/** Create an empty while loop. */
	public WhileLoop(Workflow workflow) {
		this(workflow, new int[0]);
	}

	/** Move all selected actions into a loop. */
	public WhileLoop(Workflow workflow, int[] indices) {
		this(workflow, indices, "", "loop");
	}

	/** Move all selected actions into a loop and specify a condition. */
	public WhileLoop(Workflow workflow, int[] indices, String condition, String idxVariable) {
		super(workflow, indices, condition, idxVariable);

		setIcon(Icons.ID.WHILE_LOOP);
		actions.setTitle("While loop");
		actions.setDescription(("Actions will be repeated while a condition is true"));
	}

	/** Replace the contained actions with some new actions and specify a condition. */
	public WhileLoop(Workflow workflow, Workflow actions, String condition, String idxVariable) {
		super(workflow, actions, condition, idxVariable);
		setIcon(Icons.ID.WHILE_LOOP);
	}

	/** Copy another workflow action. */
	public WhileLoop(WhileLoop other) {
		super(other);
	}

	@Override
	public WhileLoop copy() {
		return new WhileLoop(this);
	}

	@Override
	protected boolean performOneLoop(Table varTable) throws EdelweissException {
		// The condition is checked before every iteration, including the first, so a false
		// condition runs the body zero times. The index variable is already stored, so the
		// condition sees the index of the iteration about to run.
		if (!parseCondition()) {
			return false;
		}

		// The parent step clears old output, runs the body and records the variables row.
		if (!super.performOneLoop(varTable)) {
			return false;
		}

		return true;
	}

	@Override
	public int parseRepeat() {
		// While loop should be repeated "while condition is true", so repeat as often as possible.
		return Integer.MAX_VALUE;
	}

	public boolean parseCondition() throws ParseException {
		// Substitution uses the current variables and the first input's magic string, then the
		// text is read as a boolean.
		return Expression.toBoolean(workflow.getProject().evaluateAndParse(getCondition(), getFirstInput()));
	}

	@Override
	public String print() {
		return ("Repeat " + actions.getNumActions() + " actions while " + getCondition());
	}
}
