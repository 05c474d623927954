package com.bribemex.edelweiss.workflow.data;

import com.bribemex.edelweiss.core.Bool;
import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.Constant;
import com.bribemex.edelweiss.core.FunctionResult;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.exception.UnitException;
import com.bribemex.edelweiss.exception.UnknownTypeError;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.data.ColumnFunction.Function;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.bribemex.edelweiss.workflow.data.ColumnFunction.Function.*;

/**
 ***************************************************************************************************************************************************************
 * A single node of a parsed function expression. It stores the node type and its value, which could be nothing, a
 * boolean, a number, a variable name, or a {@link Function} with up to three input nodes. It can be reset or modified
 * on-the-fly.
 */
public class FunctionNode
{
/** A {@link Map} to help calculate numeric functions between a column and a constant quickly. The constant is on the right side. */
	private static final Map<ColumnFunction.Function, ColumnFunction.Function> numColConst = Map.of(
			ADD_COL, ADD_CONST,
			SUBTRACT_COL, SUBTRACT_CONST,
			MULTIPLY_COL, MULTIPLY_CONST,
			DIVIDE_COL, DIVIDE_CONST,
			EXPONENT_COL, EXPONENT_CONST
	);
	
/** A {@link Map} to help calculate numeric functions between a column and a constant quickly. The constant is on the left side. */
	private static final Map<ColumnFunction.Function, ColumnFunction.Function> numConstCol = Map.of(
			ADD_COL, ADD_CONST,
			SUBTRACT_COL, CONST_SUBTRACT_COL,
			MULTIPLY_COL, MULTIPLY_CONST,
			DIVIDE_COL, CONST_DIVIDE_COL,
			EXPONENT_COL, POWER
	);
	
/** A {@link Map} to help calculate comparison functions between a column and a constant quickly. The constant is on the right side. */
	private static final Map<ColumnFunction.Function, ColumnFunction.Function> compColConst = Map.of(
			LESS_THAN, LESS_THAN_CONST,
			GREATER_THAN, GREATER_THAN_CONST,
			LESS_EQUALS, LESS_EQUALS_CONST,
			GREATER_EQUALS, GREATER_EQUALS_CONST,
			EQUALS, EQUALS_CONST,
			NOT_EQUALS, NOT_EQUALS_CONST
	);
	
/** A {@link Map} to help calculate comparison functions between a column and a constant quickly. The constant is on the left side. */
	private static final Map<ColumnFunction.Function, ColumnFunction.Function> compConstCol = Map.of(
			LESS_THAN, GREATER_THAN_CONST,
			GREATER_THAN, LESS_THAN_CONST,
			LESS_EQUALS, GREATER_EQUALS_CONST,
			GREATER_EQUALS, LESS_EQUALS_CONST,
			EQUALS, EQUALS_CONST,
			NOT_EQUALS, NOT_EQUALS_CONST
	);
	
/** The type of function this is. */
	public enum Type {NONE, FUNCTION, VARIABLE, NUMBER, NUMERIC_OP, COMPARISON, BOOLEAN_OP, BOOLEAN_VAL}
	
/** The type of function this is. Defaults to {@link Type#NONE NONE}. */
	private Type type;

/** This may hold the value of this node if it is a boolean. */
	private boolean bool;
	
/** This may hold the value of this node if it is a number. */
	private double number;
	
/** This may hold the name of a variable if this node references one. */
	private String variable;
	
/** This may hold the specific function this object represents. */
	private Function function;
	
/** This represents the arguments to this function. It should be non-null if <code>type ==
 * {@link Type#FUNCTION FUNCTION}</code>. There may be as many as are required to perform the function (up to a
 * maximum of 3).
 */
	private FunctionNode[] input;
	
	
/***************************************************************************************************************************************************************
 * The default constructor. The {@link Type} is set to {@link Type#NONE NONE}.
 */
	public FunctionNode()
	{
		reset();
	}
	

/***************************************************************************************************************************************************************
 * Parses the given expression and creates a new {@link FunctionNode} with its contained nodes, function, and all other
 * fields set accordingly. All parentheses must be balanced for a parse operation to succeed. If a given expression
 * cannot be parsed, a {@link ParseException} is thrown.
 * @param expression the expression to parse.
 * @throws ParseException if the expression cannot be parsed.
 */
	public FunctionNode(String expression) throws ParseException
	{
		parse(expression);
	}
	
	
/***************************************************************************************************************************************************************
 * The minimal constructor. Creates a new {@link FunctionNode} with {@link Type#NUMBER} and the specified value. This
 * constructor is private.
 * @param number the number this node holds.
 */
	private FunctionNode(double number)
	{
		reset();
		type = Type.NUMBER;
		this.number = number;
	}
	
	
/***************************************************************************************************************************************************************
 * The minimal constructor. Creates a new {@link FunctionNode} with {@link Type#VARIABLE} and the specified variable.
 * This constructor is private.
 * @param variable the variable this node holds.
 * @param variableParam unused; only distinguishes this constructor from the parsing one.
 */
	private FunctionNode(String variable, boolean variableParam)
	{
		reset();
		type = Type.VARIABLE;
		this.variable = variable;
	}
	
	
/***************************************************************************************************************************************************************
 * The minimal constructor. Creates a new {@link FunctionNode} with {@link Type#BOOLEAN_VAL} and the specified value.
 * This constructor is private.
 * @param bool the value this node holds.
 */
	private FunctionNode(boolean bool)
	{
		reset();
		type = Type.BOOLEAN_VAL;
		this.bool = bool;
	}


/***************************************************************************************************************************************************************
 * Computes this node and its entire tree, and returns a result.
 * @param variables the list of variables in the current workflow.
 * @return a piece of data holding the result.
 * @throws EdelweissException if the computation cannot be completed.
 */
	public FunctionResult compute(Map<String, FunctionResult> variables) throws EdelweissException
	{
		switch (type)
		{
			case NONE:
				return null;
			case FUNCTION:
				return computeFunction(variables);
			case VARIABLE:
				// An unbound name gives null, the same result as a NONE node.
				return variables.get(variable);
			case NUMBER:
				return new Constant(number);
			case NUMERIC_OP:
				return computeNumeric(variables);
			case COMPARISON:
				return computeComparison(variables);
			case BOOLEAN_OP:
				return computeBoolean(variables);
			case BOOLEAN_VAL:
				return new Bool(bool);
			default:
				throw new UnknownTypeError("Unknown function type: "+type);
		}
	}


/***************************************************************************************************************************************************************
 * Computes a {@link Type#FUNCTION FUNCTION} {@code FunctionNode} and returns a result.
 * <br><br>
 * This method assumes <code>type == {@link Type#FUNCTION FUNCTION}</code>.
 * @param variables the list of variables in the current workflow.
 * @return a piece of data holding the result from the point of view of this node in the tree.
 */
	private FunctionResult computeFunction(Map<String, FunctionResult> variables) throws EdelweissException
	{
		// If there's no first argument, throw an exception.
		FunctionResult resultA = computeInput(function.aIdx, variables);
		// A NONE first argument, as from "f()", also lands here, because it computes to null.
		if (resultA == null)
			throw new ParseException("No argument for function "+function.name+".");
		
		// If the first argument is a column, interpret the other arguments as columns or numbers.
		if (resultA.isColumn())
		{
			ColumnMetaData colA = resultA.asColumn();
			// bIdx and cIdx may lie outside 0 to 2, in which case computeInput returns null and
			// the argument is left out.
			ColumnMetaData colB = computeInputAsColumn(function.bIdx, variables);
			Constant constC = computeInputAsConstant(function.cIdx, variables);
			
			return new ColumnFunction(function).perform(colA, colB, constC);
		}
		
		// If it's a constant, treat it as a number and perform an operation on only it. Throw an exception if it's a Bool.
		else if (resultA.isConstant() && function.aIdx == 0 && input[1] == null)
			return resultA.asConstant().function(function);
		else
			throw new ParseException("Invalid argument for function "+function.name+".");
	}
	
	
/***************************************************************************************************************************************************************
 * A wrapper for {@link #computeInput(int, Map)} that tries to get a column metadata object from the given argument
 * index. If there is no argument at the given index, null is returned.
 * @param idx the argument index to get the column from.
 * @param variables the list of variables in the current workflow.
 * @return the column this node points to or null.
 * @throws EdelweissException if this node does not point to a column.
 */
	private ColumnMetaData computeInputAsColumn(int idx, Map<String, FunctionResult> variables) throws EdelweissException
	{
		FunctionResult arg = computeInput(idx, variables);
		if (arg == null)
			return null;
		if (!arg.isColumn())
			throw new ParseException("Argument "+(idx+1)+" for function "+function.name+" must be a data series, not a value.");
		return arg.asColumn();
	}


/***************************************************************************************************************************************************************
 * A wrapper for {@link #computeInput(int, Map)} that tries to get a constant value from the given argument index. If
 * there is no argument at the given index, null is returned.
 * @param idx the argument index to get the constant from.
 * @param variables the list of variables in the current workflow.
 * @return the constant this node computes or null.
 * @throws EdelweissException if this node does not point to a constant.
 */
	private Constant computeInputAsConstant(int idx, Map<String, FunctionResult> variables) throws EdelweissException
	{
		FunctionResult arg = computeInput(idx, variables);
		if (arg == null)
			return null;
		if (!arg.isConstant())
			throw new ParseException("Argument "+idx+" for function "+function.name+" must be a numeric value.");
		return arg.asConstant();
	}


/***************************************************************************************************************************************************************
 * Computes the specified argument to this function and returns a result. If there is no argument at the given index,
 * this method returns null.
 * @param idx the argument index to compute.
 * @param variables the list of variables in the current workflow.
 * @return a piece of data holding the result from the point of view of this node in the tree.
 * @throws EdelweissException if the column cannot be calculated or if the argument is missing.
 */
	private FunctionResult computeInput(int idx, Map<String, FunctionResult> variables) throws EdelweissException
	{
		// An index outside the array means the function has no such argument, and the result is
		// null. An in-range slot that was never filled is a missing argument and throws. So "f(a)"
		// fails here for a function whose bIdx is 1.
		if (idx < 0 || idx >= input.length)
			return null;
		if (input[idx] == null)
			throw new ParseException("Argument "+idx+" for function "+function.name+" is missing.");
		
		return input[idx].compute(variables);
	}
	
	
/***************************************************************************************************************************************************************
 * Handles the logic for computing a boolean expression contained in this node.
 * <br><br>
 * This method and {@link #computeInput(int, Map)} call each other.
 * @param variables the list of variables in the current workflow.
 * @return a result containing a column of booleans or a single boolean.
 * @throws EdelweissException if the column cannot be calculated or a unit conversion could not be performed.
 */
	private FunctionResult computeBoolean(Map<String, FunctionResult> variables) throws EdelweissException
	{
		return computeBoolean(computeInput(0, variables), computeInput(1, variables));
	}


/***************************************************************************************************************************************************************
 * Handles the logic for performing a boolean expression on two calculated arguments and returning a new result.
 * <br><br>
 * This method assumes that <code>type = {@link Type#BOOLEAN_OP BOOLEAN_OP}</code>. This method and
 * {@link #computeInput(int, Map)} call each other.
 * @param first the first calculated argument, which must be a column metadata object or a {@link Bool}.
 * @param second the second calculated argument, which must be a column metadata object or a {@link Bool}.
 * @return a result containing a column of booleans, a single boolean, or the applicable boolean.
 * @throws EdelweissException if the column cannot be calculated or a unit conversion could not be performed.
 */
	private FunctionResult computeBoolean(FunctionResult first, FunctionResult second) throws EdelweissException
	{
		// If only the second operand is a Bool, it performs the operation with the column as its
		// argument, so operand order is swapped. A NOT node always takes the first.isBool branch,
		// because parsing puts a true value in input[0]. Constants are rejected on either side.
		if (first.isColumn())
			if (second.isColumn())
				return new ColumnFunction(function).perform(first.asColumn(), second.asColumn(), null);
			else if (second.isBool())
				return second.asBool().function(function, first);
			else
				throw new ParseException("Cannot perform a boolean operation on a constant value.");
		else if (first.isBool())
			return first.asBool().function(function, second);
		else
			throw new ParseException("Cannot perform a boolean operation on a constant value.");
	}
	
	
/***************************************************************************************************************************************************************
 * Handles the logic for computing a comparison operation contained in this node.
 * <br><br>
 * This method and {@link #computeInput(int, Map)} call each other.
 * @param variables the list of variables in the current workflow.
 * @return a result containing a column of booleans or a single boolean.
 * @throws EdelweissException if the column cannot be calculated or a unit conversion could not be performed.
 */
	private FunctionResult computeComparison(Map<String, FunctionResult> variables) throws EdelweissException
	{
		return computeComparison(computeInput(0, variables), computeInput(1, variables));
	}


/***************************************************************************************************************************************************************
 * Handles the logic for performing a comparison on two calculated arguments and returning a new result.
 * <br><br>
 * This method assumes that <code>type = {@link Type#COMPARISON COMPARISON}</code>. This method and
 * {@link #computeInput(int, Map)} call each other.
 * @param first the first calculated argument, which must be a column metadata object or a {@link Constant}, or a
 * {@link Bool} for equality checks.
 * @param second the second calculated argument, which must be a column metadata object or a {@link Constant}, or a
 * {@link Bool} for equality checks.
 * @return a result containing a column of booleans or a single boolean.
 * @throws EdelweissException if the column cannot be calculated or a unit conversion could not be performed.
 */
	private FunctionResult computeComparison(FunctionResult first, FunctionResult second) throws EdelweissException
	{
		// perform always takes the column first and the constant as its third argument.
		// compConstCol therefore mirrors the operator when the constant was on the left: "5 < x"
		// is computed as x greater-than 5 through GREATER_THAN_CONST. EQUALS and NOT_EQUALS map to
		// themselves.
		if (first.isColumn())
		{
			if (second.isColumn())
				return new ColumnFunction(function).perform(first.asColumn(), second.asColumn(), null);
			else if (second.isConstant())
				return new ColumnFunction(compColConst.get(function)).perform(first.asColumn(), null, second.asConstant());
		}
		else if (first.isConstant())
		{
			if (second.isColumn())
				return new ColumnFunction(compConstCol.get(function)).perform(second.asColumn(), null, first.asConstant());
			else if (second.isConstant())
				return new Bool(first.asConstant().compare(function, second.asConstant(), true));
		}
		
		// Reached only when at least one side is a Bool. Only equality tests accept one, and the
		// Bool side performs the test with the other side as its argument.
		if (function == EQUALS || function == NOT_EQUALS)
		{
			if (first.isBool())
				return first.asBool().function(function, second);
			else if (second.isBool())
				return second.asBool().function(function, first);
		}
		throw new ParseException("Cannot perform a comparison on a boolean value.");
	}
	
	
/***************************************************************************************************************************************************************
 * Handles the logic for computing a numeric operation contained in this node.
 * <br><br>
 * This method and {@link #computeInput(int, Map)} call each other.
 * @param variables the list of variables in the current workflow.
 * @return a column metadata object or a constant with the result of this operation.
 * @throws EdelweissException if the column cannot be calculated or a unit conversion could not be performed.
 */
	private FunctionResult computeNumeric(Map<String, FunctionResult> variables) throws EdelweissException
	{
		return computeNumeric(computeInput(0, variables), computeInput(1, variables));
	}


/***************************************************************************************************************************************************************
 * Handles the logic for computing a numeric operation on two columns or constants and returning a result.
 * <br><br>
 * This method and {@link #computeInput(int, Map)} call each other.
 * @param first the first calculated argument, which must be a column metadata object or a {@link Constant}.
 * @param second the second calculated argument, which must be a column metadata object or a {@link Constant}.
 * @return a result containing a column with the result of this operation or a single constant.
 * @throws EdelweissException if the column cannot be calculated or a unit conversion could not be performed.
 */
	private FunctionResult computeNumeric(FunctionResult first, FunctionResult second) throws EdelweissException
	{
		// As with comparisons, the column is passed first. numConstCol keeps ADD and MULTIPLY but
		// maps SUBTRACT, DIVIDE and EXPONENT to their constant-on-the-left variants. So "2 - x"
		// uses CONST_SUBTRACT_COL with x as the column and 2 as the constant.
		if (first.isColumn())
		{
			if (second.isColumn())
				return new ColumnFunction(function).perform(first.asColumn(), second.asColumn(), null);
			else if (second.isConstant())
				return new ColumnFunction(numColConst.get(function)).perform(first.asColumn(), null, second.asConstant());
		}
		else if (first.isConstant())
		{
			if (second.isColumn())
				return new ColumnFunction(numConstCol.get(function)).perform(second.asColumn(), null, first.asConstant());
			else if (second.isConstant())
				return computeNumericConstant(first.asConstant(), second.asConstant());
		}
		// Reached only when at least one side is a Bool.
		throw new ParseException("Cannot perform a numeric operation on a boolean value.");
	}


/***************************************************************************************************************************************************************
 * Returns the result of a numeric operation on two constant values.
 * @param left the first value.
 * @param right the second value.
 * @return a new {@link Constant} holding the result.
 * @throws UnitException if a unit conversion could not be performed.
 */
	private Constant computeNumericConstant(Constant left, Constant right) throws UnitException
	{
		switch (function)
		{
			case ADD_COL:
				return new Constant(left).add(right, true);
			case SUBTRACT_COL:
				return new Constant(left).subtract(right, true);
			case MULTIPLY_COL:
				return new Constant(left).multiply(right);
			case DIVIDE_COL:
				return new Constant(left).divide(right);
			case EXPONENT_COL:
				return new Constant(left).raiseTo(right.getValue());
			default:
				throw new UnknownTypeError("Unknown numeric function type: "+type);
		}
	}
	
	
/***************************************************************************************************************************************************************
 * Clears this entire node, setting {@link #type} to {@link Type#NONE NONE}, clearing the input, and setting all other
 * values to their default values. All nodes in the tree below this one will be lost. However, this object itself can
 * be set as the input to another node.
 */
	public void reset()
	{
		function = null;
		variable = null;
		bool = false;
		// NaN marks that no number is set.
		number = Double.NaN;
		type = Type.NONE;
		// Always a fresh array of three. computeInput checks bounds against its length, the
		// argument loop reads at most that many, and the traversal methods rely on it never being
		// null. Replacing the array detaches the old children instead of clearing them.
		input = new FunctionNode[3];
	}


/***************************************************************************************************************************************************************
 * Parses the given expression and sets the contained nodes, function, and all other fields accordingly. All
 * parentheses must be balanced for a parse operation to succeed. If a given expression cannot be parsed, a
 * {@link ParseException} is thrown.
 * <br><br>
 * This method parses boolean values, boolean, comparison and numeric operations, functions with up to three
 * arguments, parenthesized expressions, variables and numbers into a tree.
 * @param expression an expression containing 0, 1, or more other function expressions.
 * @throws ParseException if the expression cannot be parsed.
 */
	private void parse(String expression) throws ParseException
	{
		// Reset first: each parse step sets only the fields it uses, and a parenthesized
		// expression is reparsed into this node.
		reset();
		
		if (expression == null)
			throw new ParseException("Function expression was null.");
		expression = expression.strip();
		
		// The parsers run from loosest to tightest binding: boolean operators, then comparisons,
		// then arithmetic. The first one that finds an unenclosed operator splits there, and the
		// tighter pieces are parsed in the child nodes. Calls and parentheses are tried after the
		// operators, so "f(a)*g(b)" splits at the '*' instead of being matched as one call. An
		// empty expression leaves the node as NONE without an error.
		Message.log(Message.Type.VERBOSE, "Parsing expression \""+expression+"\"...");
		
		// If the expression is empty or we can parse any aspect, we're done here.
		if (!expression.isEmpty()
				&& !parseBooleanValue(expression)
				&& !parseBooleanOperation(expression)
				&& !parseComparisonOperation(expression)
				&& !parseNumericOperation(expression)
				&& !parseFunctionOrParentheses(expression)
				&& !parseVariable(expression)
				&& !parseNumber(expression))
			// If we couldn't parse anything...
			throw new ParseException("Function expression \""+expression+"\" could not be parsed.");
	}
	
	
/***************************************************************************************************************************************************************
 * Checks to see whether the given expression is just a boolean value and interprets it as such if so.
 * @param expression the expression we're testing.
 * @return true if this is a boolean value.
 */
	private boolean parseBooleanValue(String expression)
	{
		// Case is ignored. This runs before parseVariable, which would otherwise take "true" and
		// "false" as names.
		if (expression.equalsIgnoreCase("true"))
		{
			bool = true;
			type = Type.BOOLEAN_VAL;
			return true;
		}
		else if (expression.equalsIgnoreCase("false"))
		{
			bool = false;
			type = Type.BOOLEAN_VAL;
			return true;
		}
		else
			return false;
	}

	
/***************************************************************************************************************************************************************
 * Checks for any non-enclosed boolean-tree operation and recursively resolves it.
 * @param expression the expression we're testing.
 * @return true if there was a boolean operator we were able to handle.
 * @throws ParseException if the expression is incorrectly structured.
 */
	private boolean parseBooleanOperation(String expression) throws ParseException
	{
		// Determine if here is a boolean operator that we can pull apart
		String ops = "|&";
		// '|' is tried before '&', so OR binds looser: "a&b|c" splits into "a&b" and "c". The
		// leftmost unenclosed operator is used, so "a|b|c" becomes "a" and "b|c".
		for (int i = 0; i < ops.length(); i++)
		{
			char c = ops.charAt(i);

			// Find the operator ignoring parentheses.
			int idx = idxNotEnclosed(expression, c), end = idx + 1;
			// An operator at index 0 is not a binary split, and idx >= 1 keeps the charAt(idx - 1)
			// lookup in range. A leading '!' is handled after the loop.
			if (idx >= 1)
			{
				Message.log(Message.Type.VERBOSE, "Found "+c+" in expression \""+expression+"\".");
				type = Type.BOOLEAN_OP;

				// Determine which function type by which operator it uses.
				switch (c)
				{
					case '&':
						// If preceded by !, this is a NAND (not and).
						if (expression.charAt(idx - 1) == '!')
						{
							function = NAND;
							// Moving idx back drops the '!' from the left operand, while end still
							// points past the '&'. In "a!&b", idx goes from 2 to 1, giving "a" and
							// "b".
							idx--;
						}
						else
							function = AND;
						break;

					case '|':
						// If preceded by !, this is a NOR (not or).
						if (expression.charAt(idx - 1) == '!')
						{
							function = NOR;
							// As with NAND, the left operand ends before the '!'.
							idx--;
						}
						else
							function = OR;
						break;

					default:
						throw new UnknownTypeError("Unknown comparison operator: "+c);
				}

				// Capture the pieces
				input[0] = new FunctionNode(expression.substring(0, idx));
				input[1] = new FunctionNode(expression.substring(end));

				return true;
			}
		}

		// If we've reached the end of the above loop, check to see if the entire thing is negated.
		if (expression.charAt(0) == '!')
		{
			// Reached only when no unenclosed '|' or '&' sits after index 0. The expression cannot
			// be empty here, because parse checks that first. NOT is stored as a binary operation
			// whose first input is always a true value, so "!a" holds true and "a".
			type = Type.BOOLEAN_OP;
			function = NOT;
			input[0] = new FunctionNode(true);
			input[1] = new FunctionNode(expression.substring(1));
			return true;
		}

		// If we got here, there are no unenclosed boolean operators.
		return false;
	}

	
/***************************************************************************************************************************************************************
 * Checks for any non-enclosed comparison operation and recursively resolves it.
 * @param expression the expression we're searching.
 * @return true if there was a comparison operator we were able to handle.
 * @throws ParseException if the expression is incorrectly structured.
 */
	private boolean parseComparisonOperation(String expression) throws ParseException
	{
		// Determine if here is a comparison operator we can pull apart
		String ops = "<>=";
		// '<' and '>' are tried before '=', so "<=" and ">=" are caught by their first character
		// and never split at the '='.
		for (int i = 0; i < ops.length(); i++)
		{
			char c = ops.charAt(i);

			// Find the operator ignoring parentheses.
			int idx = idxNotEnclosed(expression, c), end = idx + 1;
			// These bounds keep at least one character on each side and keep the charAt(idx - 1)
			// and charAt(idx + 1) lookups in range.
			if (idx >= 1 && idx <= expression.length() - 2)
			{
				Message.log(Message.Type.VERBOSE, "Found "+c+" in expression \""+expression+"\".");
				type = Type.COMPARISON;

				// Determine which function type by which operator it uses.
				switch (c)
				{
					case '<':
						if (expression.charAt(idx + 1) == '=')
						{
							function = LESS_EQUALS;
							// end skips the '=' of the two-character operator, so the right
							// operand starts after it.
							end++;
						}
						else
							function = LESS_THAN;
						break;

					case '>':
						if (expression.charAt(idx + 1) == '=')
						{
							function = GREATER_EQUALS;
							end++;
						}
						else
							function = GREATER_THAN;
						break;

					case '=':
						if (expression.charAt(idx - 1) == '!')
						{
							function = NOT_EQUALS;
							// Moving idx back drops the '!' from the left operand: "a!=b" gives
							// "a" and "b".
							idx--;
						}
						else
						{
							function = EQUALS;
							// Both "=" and "==" mean EQUALS; the second '=' is skipped.
							if (expression.charAt(idx + 1) == '=')
								end++;
						}
						break;

					default:
						throw new UnknownTypeError("Unknown comparison operator: "+c);
				}

				// Capture the pieces
				input[0] = new FunctionNode(expression.substring(0, idx));
				input[1] = new FunctionNode(expression.substring(end));

				return true;
			}
		}

		// If we got here, there are no unenclosed comparison operators.
		return false;
	}

	
/***************************************************************************************************************************************************************
 * Checks for any non-enclosed numeric operation and recursively resolves it.
 * @param expression the expression we're searching.
 * @return true if there was an operator we were able to handle.
 * @throws ParseException if the expression is incorrectly structured.
 */
	private boolean parseNumericOperation(String expression) throws ParseException
	{
		Function[] operations = new Function[]{ADD_COL, SUBTRACT_COL, MULTIPLY_COL, DIVIDE_COL, EXPONENT_COL};
		
		// Determine if here is an operator we can pull apart
		String ops = "+-*/^";
		// Operators are tried from loosest to tightest, so "a+b*c" splits at '+'. The rightmost
		// unenclosed instance is used, so repeated operators group to the left: "a-b-c" is ("a-b")
		// - "c", and "a^b^c" is ("a^b") ^ "c".
		for (int i = 0; i < ops.length(); i++)
		{
			char c = ops.charAt(i);

			// Find the operator ignoring parentheses and E/e notation.
			int idx = idxNotEnclosedExponentialOrNegation(expression, c);
			if (idx != -1)
			{
				Message.log(Message.Type.VERBOSE, "Found "+c+" in expression \""+expression+"\".");
				type = Type.NUMERIC_OP;
				// operations is in the same order as ops, so the loop index picks the matching
				// function.
				function = operations[i];
				input[0] = new FunctionNode(expression.substring(0, idx));
				input[1] = new FunctionNode(expression.substring(idx + 1));
				return true;
			}
		}

		// If we got here, there are no unenclosed operators.
		return false;
	}

	
/***************************************************************************************************************************************************************
 * Checks for any unenclosed or leading-negation function or expression in parentheses, and calls {@link #parse}
 * recursively if one is found.
 * @param expression the expression we're searching.
 * @return true if there was a function or expression we were able to handle.
 * @throws ParseException if the expression is incorrectly structured.
 */
	private boolean parseFunctionOrParentheses(String expression) throws ParseException
	{
		// Check to see if the entire expression is a function by using matching parentheses.
		Pattern functionPattern = Pattern.compile("^(?<negate>-)?(?<function>[a-z\\d]+)?\\((?<argument>.*)\\)$");
		// The pattern is anchored at both ends and its argument group is greedy, so the expression
		// must end with ')'. Function names may hold only lowercase letters and digits.
		Matcher m = functionPattern.matcher(expression);

		// If the above statement isn't true, we don't know what this is and can't handle it. Return false.
		if (!m.find())
			return false;

		// If we're negating the entire thing, this is the same as multiplying by -1.
		if (m.group("negate") != null)
		{
			// A leading '-' on a call or group becomes -1 times the rest, reparsed without the
			// sign, so "-(a+b)" is -1 * "(a+b)". The sign is still present here because the
			// numeric split never takes an operator with nothing before it.
			type = Type.NUMERIC_OP;
			function = MULTIPLY_COL;
			Message.log(Message.Type.VERBOSE, "Expression \""+expression+"\" is a negated function or parentheses.");
			input[0] = new FunctionNode(-1.0);
			input[1] = new FunctionNode(expression.substring(1));
			return true;
		}

		// At this point, we know there is no leading negation. Look for a function name between 0 and its parentheses.
		String functionName = m.group("function"), argument = m.group("argument");

		// If there is no function name, this is just an expression in parentheses. Run it through the parser.
		if (functionName == null)
		{
			Message.log(Message.Type.VERBOSE, "Expression \""+expression+"\" is in parentheses.");
			// The inner text is parsed into this same node, so "(x)" yields the same node as "x".
			// parse resets the node first, which loses nothing because no field has been set yet.
			parse(argument);
			return true;
		}

		// If there was a function name, look for it within the static functions.
		function = Function.withAbbr(functionName);
		// An unknown name is an error; it does not fall through to the variable and number
		// parsers.
		if (function == null)
			throw new ParseException("Invalid function name: "+functionName);
		Message.log(Message.Type.VERBOSE, "Expression \""+expression+"\" is the function \""+functionName+"\".");
		type = Type.FUNCTION;

		// Loop through the arguments and parse each individually. Allow any number of arguments up to three.
		for (int i = 0; i < input.length; i++)
		{
			// Look for a comma that isn't enclosed.
			int commaIdx = idxNotEnclosed(argument, ',');

			// If there are no more commas, the entire argument is the final input value.
			if (commaIdx == -1)
			{
				// The last argument takes the rest of the text. "f()" yields one empty argument,
				// which becomes a NONE node.
				input[i] = new FunctionNode(argument);
				break;
			}

			// If there IS a comma, capture just the part up to that comma and pass that to the new object.
			else
			{
				// Split at the leftmost unenclosed comma, so commas inside nested calls or
				// parentheses stay with their argument.
				input[i] = new FunctionNode(argument.substring(0, commaIdx));
				argument = argument.substring(commaIdx+1);
			}
		}

		// Return true because this was a function.
		return true;
	}

	
/***************************************************************************************************************************************************************
 * Checks to see if the given expression is a single variable.
 * @param expression the expression we're searching.
 * @return true if the given expression was a variable name and was handled.
 */
	private boolean parseVariable(String expression)
	{
		// Check to see if the entire expression is a single variable.
		Pattern varPattern = Pattern.compile("^(?<negate>-)?\\s*(?<variable>[a-zA-Z][a-zA-Z0-9]*)$");
		// Names start with a letter and hold only letters and digits. Whitespace may sit between a
		// leading '-' and the name. Because "NaN" and "Infinity" match this pattern, they become
		// variables, not numbers.
		Matcher m = varPattern.matcher(expression);

		if (!m.find())
			return false;
		
		String var = m.group("variable");

		// If the above statement is true, check for a leading-negation. Set the appropriate values based on that check.
		if (m.group("negate") != null)
		{
			type = Type.NUMERIC_OP;
			function = MULTIPLY_COL;
			input[0] = new FunctionNode(-1.0);
			// The two-argument constructor builds the variable node directly, so the name is not
			// parsed again.
			input[1] = new FunctionNode(var, false);
			Message.log(Message.Type.VERBOSE, "Expression \""+expression+"\" is the negated variable \""+var+"\".");
		}
		else
		{
			type = Type.VARIABLE;
			variable = var;
			Message.log(Message.Type.VERBOSE, "Expression \""+expression+"\" is a variable.");
		}

		// A variable was handled. Return true.
		return true;
	}

	
/***************************************************************************************************************************************************************
 * Checks to see if the given expression is a single number.
 * @param expression the expression we're searching.
 * @return true if the given expression was a number.
 */
	private boolean parseNumber(String expression)
	{
		// At this point, if the entire expression can be parsed as a double, do so.
		try
		{
			// Reached only after every other parser declined, so a leading sign is still present:
			// "-5" and "1e-5" are each read whole.
			number = Double.parseDouble(expression);
			type = Type.NUMBER;
			Message.log(Message.Type.VERBOSE, "Expression \""+expression+"\" is the number "+number+".");
			return true;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	
/***************************************************************************************************************************************************************
 * Like {@link #idxNotEnclosed(String, char)}, but finds the rightmost instance and skips any instance of the given
 * character that follows a digit and "e/E" to avoid E/e notation. It also skips any instance that is not preceded
 * (ignoring whitespace) by a character other than {@code "+", "-", "*", "/", "^"}, such as a leading negation.
 * @param expression the expression we're searching.
 * @param c the character to search for.
 * @return the index of the instance of c that satisfies this method's criteria or -1.
 */
	private static int idxNotEnclosedExponentialOrNegation(String expression, char c) throws ParseException
	{
		// A match needs a character before it that is neither an operator nor whitespace, though
		// whitespace may come in between. So a sign right after another operator, or at the start,
		// is never split: in "a*-b" the '-' is skipped and the '*' is found, and "-x" gives -1.
		// The digit-and-e/E lookbehind skips exponent signs, so "1e-5" stays one number.
		return idxNotEnclosed(expression,
				"(?<!\\d[eE])(?:(?<=[^+\\-\\*\\/\\^\\s])\\s*)(?<char>\\"+c+")",
				true);
	}

	
/***************************************************************************************************************************************************************
 * Scans the given expression and finds the position of the given character ignoring anything inside parentheses.
 * @param expression the expression we're searching.
 * @param c the character to search for.
 * @return the index of the leftmost instance of c outside any parenthetical expression or -1.
 */
	private static int idxNotEnclosed(String expression, char c) throws ParseException
	{
		// The backslash makes the character a literal in the pattern; every character passed here
		// is punctuation, for which that escape is valid.
		return idxNotEnclosed(expression, "(?<char>\\"+c+")", false);
	}

	
/***************************************************************************************************************************************************************
 * Scans the given expression and finds the position of the given character ignoring anything inside parentheses.
 * @param expression the expression we're searching.
 * @param regex the regular expression used to match a character that will be treated normally.
 * @param last set to false to search for the leftmost instance of the character or true for the rightmost.
 * @return the index of the either the leftmost or rightmost instance of the character that is not enclosed or -1.
 */
	private static int idxNotEnclosed(String expression, String regex, boolean last) throws ParseException
	{
		// Loop through until there are no instances of this character.
		Matcher m = Pattern.compile(regex).matcher(expression);
		int idx, end;
		if (m.find())
		{
			// Only the position of the named group is kept, so whitespace the pattern consumes
			// before the operator is not counted.
			idx = m.start("char");
		}
		else
			return -1;
		
		if (last)
		{
			while (m.find())
				idx = m.start("char");
		}
		
		// Walk the top-level parenthesized groups from the start. Each step jumps past a whole
		// group, nested groups included, to the character after its matching ')'.
		end = 0;
		
		while (end != -1)
		{
			// Look for an opening parenthesis presuming we start outside of one.
			int open = expression.indexOf('(', end);
			if (open == -1 || open > idx)
				break;
			else
			{
				// From each open parenthesis, find the corresponding closing parenthesis and look for another open after that.
				end = Utils.getClosingParenthesis(expression, open, '(', ')');
				// Only an unmatched '(' before the match is reported; parentheses after the match
				// are not checked here.
				if (end == -1)
					throw new ParseException("Mismatched parentheses at position "+open+".");
				// end now points just past the ')'. If that is beyond the match, the match lies
				// inside this group.
				end++;
				
				// If the found character is enclosed, search again before the open or after the close.
				if (end > idx)
				{
					// For the rightmost search, any match to the right of this group would already
					// have been found, so only the text before '(' can still hold an unenclosed
					// match. For the leftmost search, only the text after ')' can, and the result
					// is shifted by end so it indexes the full expression.
					if (last)
						return idxNotEnclosed(expression.substring(0, open), regex, true);
					else
					{
						int found = idxNotEnclosed(expression.substring(end), regex, false);
						return found == -1 ? -1 : found + end;
					}
				}
			}
		}
		
		return idx;
	}
	
	
/***************************************************************************************************************************************************************
 * @return a new list containing every variable in all nodes below this one, including this one if this is a variable
 * node and excluding duplicates.
 */
	public ArrayList<String> getAllVariables()
	{
		return addAllVariables(new ArrayList<>());
	}


/***************************************************************************************************************************************************************
 * Adds any and all variable names belonging to this {@link FunctionNode} to the given {@link ArrayList} and all
 * others, mutating the input and returning it. This is done recursively for each node below this one as well.
 * @param vars the list of variables to add to.
 * @return a reference to the input object.
 */
	private ArrayList<String> addAllVariables(ArrayList<String> vars)
	{
		// Only VARIABLE nodes have a non-null name, since reset clears it. The list keeps
		// first-seen order: this node first, then its inputs left to right, depth first.
		if (variable != null && !vars.contains(variable))
			vars.add(variable);
		for (FunctionNode node : input)
			if (node != null)
				node.addAllVariables(vars);
		return vars;
	}
	
	
/***************************************************************************************************************************************************************
 * @return a new list containing every function with an abbreviation in all nodes below this one, including this one,
 * excluding duplicates.
 */
	public ArrayList<Function> getAllFunctions()
	{
		return addAllFunctions(new ArrayList<>());
	}


/***************************************************************************************************************************************************************
 * Adds a reference to any and all functions with an abbreviation belonging to this {@link FunctionNode} to the given
 * {@link ArrayList}, mutating the input and returning it. This is done recursively for each node below this one as
 * well.
 * @param funcs the list of functions to add to.
 * @return a reference to the input object.
 */
	private ArrayList<Function> addAllFunctions(ArrayList<Function> funcs)
	{
		// Functions whose abbreviation is null are left out.
		if (function != null && !funcs.contains(function) && function.abbreviation != null)
			funcs.add(function);
		for (FunctionNode node : input)
			if (node != null)
				node.addAllFunctions(funcs);
		return funcs;
	}
	
	
/***************************************************************************************************************************************************************
 * @return the type of function that this node points to.
 */
	public Type getFunctionType()
	{
		return type;
	}
}
