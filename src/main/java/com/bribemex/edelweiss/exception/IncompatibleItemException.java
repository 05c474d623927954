package com.bribemex.edelweiss.exception;

/**
 * Checked; thrown by Utils.getDirContent when the path is not a directory.
 */
public class IncompatibleItemException extends EdelweissException {

	/**
	 * Serial version ID for Serializable method.
	 */
	private static final long serialVersionUID = 2006820372338155252L;

	/**
	 * Constructor for the exception that can be thrown by the program.
	 * @param msg - error message.
	 */
	public IncompatibleItemException(String msg) {
		super(msg);
	}
	
}
