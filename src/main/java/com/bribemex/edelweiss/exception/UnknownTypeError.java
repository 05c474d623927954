package com.bribemex.edelweiss.exception;

/**
 * Inherits from EdelweissError, so it is unchecked and escapes handlers that catch Exception.
 */
public class UnknownTypeError extends EdelweissError {

	/**
	 * Serial version ID for Serializable method.
	 */
	private static final long serialVersionUID = -6455014027931821279L;

	/**
	 * This error is thrown when an unknown type is encountered, which is
	 * assumed to be the result of an internal logical error.
	 * @param msg - error message.
	 */
	public UnknownTypeError(String msg) {
		super(msg);
	}
	
}
