package com.bribemex.edelweiss.exception;

/**
 * A checked subclass of EdelweissException that needs a message when constructed.
 */
public class UnitException extends EdelweissException {
	
	/**
	 * Automatically generated serial ID.
	 */
	private static final long serialVersionUID = 551858726117011086L;

	/**
	 * Constructor for exception that can be thrown by the program to
	 * indicate any kind of unit conversion error.
	 * @param msg - error message.
	 */
	public UnitException(String msg) {
		super(msg);
	}
}
