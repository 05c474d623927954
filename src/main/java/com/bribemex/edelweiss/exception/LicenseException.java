package com.bribemex.edelweiss.exception;

/**
 * A checked subclass of EdelweissException that needs a message when constructed.
 */
public class LicenseException extends EdelweissException {

	/**
	 * Automatically generated serial ID.
	 */
	private static final long serialVersionUID = -6133971444614112838L;

	/**
	 * Constructor for exception that can be thrown by the program in case there is 
	 * a problem with the Edelweiss licence.
	 * @param msg - error message.
	 */
	public LicenseException(String msg) {
		super(msg);
	}
	
}
