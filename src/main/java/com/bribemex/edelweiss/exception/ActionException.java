package com.bribemex.edelweiss.exception;

/**
 * A checked exception, so it can be caught together with others as EdelweissException.
 */
public class ActionException extends EdelweissException {

	/**
	 * Automatically generated serial version UID (for object serialisation).
	 */
	private static final long serialVersionUID = -2284131210729265674L;

	/**
	 * Constructor for exception that can be thrown in case an action 
	 * cannot be performed.
	 * @param msg - error message.
	 */
	public ActionException(String msg) {
		super(msg);
	}
	
}
