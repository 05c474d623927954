package com.bribemex.edelweiss.core;

/**
 * The interface all possible outcomes of function execution need to implement.
 *
 */
public interface FunctionResult {
	
	/**
	 * Whether the result is a ColumnMetaData element.
	 * @return Whether the execution result is a column
	 */
	public default boolean isColumn() {
		// The three checks are independent instanceof tests; a result of any other type answers
		// false to all of them and is usable only through print.
		return this instanceof ColumnMetaData;
	}
	
	/**
	 * Whether the result is a Constant single value.
	 * @return Whether the execution result is a constant
	 */
	public default boolean isConstant() {
		return this instanceof Constant;
	}
	
	/**
	 * Whether the result is a Boolean constant.
	 * @return Whether the execution result is a Boolean constant
	 */
	public default boolean isBool() {
		return this instanceof Bool;
	}
	
	/**
	 * Returns the result as ColumnMetaData element.
	 * To be used after a call to isColumn() when returned 'true'. 
	 * 
	 * An exception can be thrown if the object can't be cast.
	 * 
	 * @return The execution result as column
	 */
	public default ColumnMetaData asColumn() {
		// Throws ClassCastException when the result is not a ColumnMetaData; asConstant and asBool
		// behave the same for their own types.
		return (ColumnMetaData) this;
	}
	
	/**
	 * Returns the result as constant (i.e., a parsed number).
	 * To be used after a call to isConstant() when returned 'true'. 
	 * 
	 * An exception can be thrown if the object can't be cast.
	 * 
	 * @return The execution result as parsed (floating point) number
	 */
	public default Constant asConstant() {
		return (Constant) this;
	}
	
	/**
	 * Returns the result as Boolean constant.
	 * To be used after a call to isBool() when that returned 'true'. 
	 * 
	 * An exception can be thrown if the object can't be cast.
	 * 
	 * @return The execution result as Boolean constant
	 */
	public default Bool asBool() {
		return (Bool) this;
	}
	
	/**
	 * Return the expression contained in the function result
	 * in printable format.
	 * 
	 * This must be implemented for all kind of types (i.e., by its
	 * implementing subclasses).
	 * 
	 * @return printable expression of this value
	 */
	public String print();
}
