/*
 * An action that halts a running workflow on purpose. performAll moves the parent workflow's
 * current position one step forward and then throws a NonCriticalException, so when execution
 * stops the stored position already points past this pause block. It takes no input and produces
 * no output.
 */
package com.bribemex.edelweiss.workflow.automation;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.NonCriticalException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

/**
 * An action that stops the workflow execution temporarily.
 *
 */
public class PauseWorkflow extends Action {

	private static final long serialVersionUID = -2485387458598283364L;

	/** Create a workflow pause block. */
	public PauseWorkflow(Workflow workflow) {
		super(workflow, Icons.ID.PAUSE, Show.NOTHING);
		addCreateEvent();
	}

	/** Copy another workflow action. */
	public PauseWorkflow(PauseWorkflow other) {
		super(other);
	}

	@Override
	public Action copy() {
		return new PauseWorkflow(this);
	}

	/**
	 * The position is advanced before the throw because nothing after the throw runs.
	 */
	@Override
	public void performAll() throws NonCriticalException {
		// Increment current position, then throw exception
		workflow.setCurrentPosition(workflow.getCurrentPosition() + 1);
		throw new NonCriticalException("Workflow paused.");
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws EdelweissException {
		// Per-node processing yields nothing here; the whole pause happens in performAll.
		return null;
	}

	@Override
	public String print() throws EdelweissException {
		return "Pause workflow";
	}

	@Override
	public String inputDescription() {
		return "No input";
	}
}
