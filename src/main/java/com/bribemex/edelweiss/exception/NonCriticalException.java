package com.bribemex.edelweiss.exception;

/**
 * Checked like its siblings; the handling the name suggests is left to callers.
 */
public class NonCriticalException extends EdelweissException {

	/**
	 * Automatically generated serial version UID (for object serialisation).
	 */
	private static final long serialVersionUID = -5344471733528178052L;

	/**
	 * Constructor for exception that can be thrown in case the method encounters
	 * an exception that is minor and can be caught and handled by the calling
	 * method.
	 * @param msg - error message
	 */
	public NonCriticalException(String msg) {
		super(msg);
	}
}
