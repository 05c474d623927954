package com.bribemex.edelweiss.core;

import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.data.FunctionNode;

public class Expression {
	
	/**
	 * Converts the string to a boolean only by parsing "true" and "false" directly.
	 * @param str The string to parse (case independent).
	 * @return boolean value of string
	 * @throws ParseException if the text isn't "true" or "false"
	 */
	public static boolean toBoolean(String str) throws ParseException {
		// The comparison ignores case, so "TRUE" and "False" are accepted, but surrounding spaces
		// are not.
		if (str.equalsIgnoreCase("true")) return true;
		if (str.equalsIgnoreCase("false")) return false;
		
		throw new ParseException("Couldn't parse boolean expression: " + str);
	}
	
	/**
	 * Converts the string to a double by parsing it directly.
	 * This only works if the string is a number (or has a ',' as decimal separator).
	 * (Any strings containing letters will throw an exception.)
	 * 
	 * @param str The string to parse
	 * @return double value after parsing
	 * @throws ParseException if the expression couldn't be parsed
	 */
	public static double toDouble(String str) throws ParseException {
		try {
			// Every comma becomes a dot, so "1,5" parses as 1.5, but "1,000.5" becomes "1.000.5"
			// and fails.
			return Double.parseDouble(str.replaceAll(",", "."));
		} catch (NumberFormatException e) {
			Message.logError(e, "Error parsing expression as double.");
			throw new ParseException("Couldn't parse as number: " + str);
		}
	}
	
	/**
	 * Converts the string to a rounded integer by parsing it directly.
	 * This only works if the string is a number (or has a ',' as decimal separator).
	 * (Any strings containing letters will throw an exception.)
	 * 
	 * @param str The string to parse
	 * @return integer value after parsing
	 * @throws ParseException if the expression couldn't be parsed
	 */
	public static int toInteger(String str) throws ParseException {
		// Math.round rounds half up: 2.5 gives 3 and -2.5 gives -2. The long result is cast to
		// int, so values beyond int range wrap, e.g. 3e9 gives -1294967296.
		return (int) Math.round(toDouble(str));
	}
	
	/**
	 * Attempts to parse a string as Boolean.
	 * @param str The string to parse
	 * @return boolean value after parsing
	 * @throws ParseException if the expression couldn't be parsed
	 */
	public static boolean parseBoolean(String str) throws ParseException {
		FunctionResult result = parse(str);
		// Unlike toBoolean, this goes through the expression parser, so any expression evaluating
		// to a Bool is accepted.
		if (!result.isBool()) throw new ParseException("Couldn't parse boolean expression: " + str);
		return result.asBool().value();
	}
	
	/**
	 * Attempts to parse a string as double constant value.
	 * @param str The string to parse
	 * @return double value after parsing
	 * @throws ParseException if the expression couldn't be parsed
	 */
	public static double parseDouble(String str) throws ParseException {
		FunctionResult result = parse(str);
		if (!result.isConstant()) throw new ParseException("Couldn't parse as number: " + str);
		return result.asConstant().getValue();
	}
	
	/**
	 * Attempts to parse a string as integer value.
	 * @param str The string to parse
	 * @return integer value after parsing
	 * @throws ParseException if the expression couldn't be parsed
	 */
	public static int parseInteger(String str) throws ParseException {
		return (int) Math.round(parseDouble(str));
	}
	
	/**
	 * Attempts to parse a string as general expression.
	 * 
	 * @param str The string to parse
	 * @return any parsed expression as string
	 * @throws ParseException if the expression couldn't be parsed
	 */
	public static String parseString(String str) throws ParseException {
		return parse(str).print();
	}
	
	/**
	 * Attempts to parse a string as general expression.
	 * If not successful the original string will be returned.
	 * 
	 * @param str The string to parse
	 * @return any parsed expression as string
	 */
	public static String tryParseString(String str) {
		try {
			return parseString(str);
		} catch (ParseException e) {
			Message.logError(e, "Error parsing string as expression.");
			// The input comes back unchanged on failure, so callers cannot tell a failed parse
			// from one that printed the same text.
			return str;
		}
	}
	
	/**
	 * General expression parsing to function result (when an expression was found it could evaluate the
	 * containing columns and create constants accordingly).
	 * 
	 * @param str the expression to parse
	 * @return function result after parsing
	 * @throws ParseException if the expression couldn't be parsed
	 */
	private static FunctionResult parse(String str) throws ParseException {
		FunctionResult result;
		try {
			result = new FunctionNode(str).compute(null);
			// This ParseException is caught just below and rethrown with a prefix, so the message
			// reads "Couldn't parse expression: Function result was null.".
			if (result == null) throw new ParseException("Function result was null.");
		} catch (Exception e) {
			// Any exception from the parser is reported as a parse error
			Message.logError(e, "Error parsing expression");
			throw new ParseException("Couldn't parse expression: " + e.getMessage());
		}
		return result;
	}
}
