package com.bribemex.edelweiss.exception;

public class EdelweissException extends Exception {

	/**
	 * Serial version ID for Serializable method.
	 */
	private static final long serialVersionUID = 7087105160209755981L;
	
	/**
	 * This exception is the base class for all errors that can occur in Edelweiss.
	 * It just makes sure that custom errors are provide an error message
	 * when thrown.
	 * @param msg - error message.
	 */
	protected EdelweissException(String msg) {
		// The constructor is protected, so only subclasses can be created and every one carries a
		// message.
		super(msg);
	}

}
