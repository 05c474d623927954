package com.bribemex.edelweiss.exception;

/**
 * Checked; handlers that catch EdelweissException also receive this type.
 */
public class DataTypeException extends EdelweissException {

	/**
	 * Automatically generated serial ID.
	 */
	private static final long serialVersionUID = -481773822642040807L;

	/**
	 * Constructor for the exception that can be thrown by the program.
	 * @param msg - error message.
	 */
	public DataTypeException(String msg) {
		super(msg);
	}
	
}
