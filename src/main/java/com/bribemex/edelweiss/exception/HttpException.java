package com.bribemex.edelweiss.exception;

/**
 * Checked; one catch of EdelweissException covers this along with the others.
 */
public class HttpException extends EdelweissException {

	/**
	 * Automatically generated serial ID.
	 */
	private static final long serialVersionUID = 8788406170042028161L;

	/**
	 * Constructor for exception that can be thrown by the program in case
	 * of an HTTP error.
	 * @param msg - error message.
	 */
	public HttpException(String msg) {
		super(msg);
	}
}
