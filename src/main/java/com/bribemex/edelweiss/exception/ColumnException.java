package com.bribemex.edelweiss.exception;

/**
 * A checked subclass of EdelweissException, so callers must catch or declare it.
 */
public class ColumnException extends EdelweissException {

	/**
	 * Automatically generated serial version UID (for object serialisation).
	 */
	private static final long serialVersionUID = 7094161648977941973L;

	/**
	 * Constructor for exception that can be thrown in case the method encounters 
	 * an invalid column.
	 * @param msg - error message.
	 */
	public ColumnException(String msg) {
		super(msg);
	}
	
}
