package com.bribemex.edelweiss.exception;

/**
 * Shares its simple name with java.text.ParseException, so imports must choose this one.
 */
public class ParseException extends EdelweissException {

	/**
	 * Serial version ID for Serializable method.
	 */
	private static final long serialVersionUID = -4134646171341365386L;

	/**
	 * Constructor for exception that can be thrown by the program in case there is 
	 * a problem parsing text.
	 * @param msg - error message.
	 */
	public ParseException(String msg) {
		super(msg);
	}

}
