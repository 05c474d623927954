package com.bribemex.edelweiss.exception;

/**
 * Extends Error, so it is unchecked and is not caught by catch (Exception e).
 */
public class EdelweissError extends Error {

	/**
	 * Serial version ID for Serializable method.
	 */
	private static final long serialVersionUID = -193449392054931460L;
	
	/**
	 * Default constructor.
	 * @param msg - error message.
	 */
	public EdelweissError(String msg) {
		super(msg);
	}

}
