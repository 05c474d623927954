package com.bribemex.edelweiss.exception;

/**
 * Checked; it can be caught alone or through its EdelweissException parent type.
 */
public class MathsException extends EdelweissException {

	/**
	 * Automatically generated serial version UID (for object serialisation).
	 */
	private static final long serialVersionUID = 4367306467369884613L;

	/**
	 * Constructor for exception that can be thrown in case the method encounters 
	 * a mathematical exception (e.g. correlation calculated with zero data).
	 * @param msg - error message.
	 */
	public MathsException(String msg) {
		super(msg);
	}
	
}
