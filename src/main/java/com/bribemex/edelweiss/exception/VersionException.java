package com.bribemex.edelweiss.exception;

/**
 * Checked; it can be caught alone or through its EdelweissException parent type.
 */
public class VersionException extends EdelweissException {

	/**
	 * Automatically generated serial version ID.
	 */
	private static final long serialVersionUID = -6923199541256772954L;

	/**
	 * Constructor for the exception that can be thrown by the program in 
	 * case there is a problem with version numbers.
	 * @param msg - error message.
	 */
	public VersionException(String msg) {
		super(msg);
	}
	
}
