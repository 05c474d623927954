package com.bribemex.edelweiss.exception;

/**
 * Checked; a single catch of EdelweissException catches it along with every sibling type.
 */
public class WorkflowException extends EdelweissException {
	
	/**
	 * automatically-generated serial UID.
	 */
	private static final long serialVersionUID = 7818741986208320105L;

	/**
	 * Constructor for exception that can be thrown when the user performs
	 * an action that causes the workflow to go outside certain parameters.
	 * @param msg - error message.
	 */
	public WorkflowException(String msg) {
		super(msg);
	}
	
}
