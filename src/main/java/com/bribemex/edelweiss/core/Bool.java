/*
 * Holds one boolean constant and combines it with a second operand under a logical operator, where
 * that operand is either another constant or a column. Against a column, the result never needs a
 * row-by-row loop: the constant decides whether each operator gives a copy of the column, its
 * negation, or a column that is all true or all false. Unknown operators throw, and an operand
 * that is neither a column nor a boolean is rejected.
 */
package com.bribemex.edelweiss.core;

import com.bribemex.edelweiss.exception.IncompatibleItemException;
import com.bribemex.edelweiss.exception.UnknownTypeError;
import com.bribemex.edelweiss.workflow.data.ColumnFunction.Function;

import java.io.Serializable;

import tech.tablesaw.api.BooleanColumn;
import tech.tablesaw.selection.Selection;

public class Bool implements FunctionResult, Serializable {
	
	private static final long serialVersionUID = -5483676902603962005L;
	private boolean value;
	
	public Bool(boolean b) {
		this.value = b;
	}
	
	public boolean value() {
		return this.value;
	}
	
	public boolean not() {
		return !this.value;
	}
	
	/** Negates a boolean column; a missing value counts as false. */
	public static BooleanColumn not(BooleanColumn x) {
		return BooleanColumn.create("!" + x.name(), x.isFalse().or(x.isMissing()), x.size());
	}
	
	@Override
	public String print() {
		return Boolean.toString(this.value);
	}

	/**
	 * The column check runs before the boolean check, so an operand that reports both takes the
	 * column path.
	 */
	public FunctionResult function(Function f, FunctionResult arg) throws IncompatibleItemException {
		if (arg.isColumn()) {
			return function(f, arg.asColumn());
		}
		if (arg.isBool()) {
			return function(f, arg.asBool());
		}
		throw new IncompatibleItemException("Cannot perform boolean operation with constant value.");
	}
	
	protected ColumnMetaData function(Function f, ColumnMetaData x) {
		return new ColumnMetaData(function(f, x.getBooleanColumn()));
	}
	
	/**
	 * Each case picks a whole-column outcome from the constant alone. For example, with value
	 * false, AND gives an all-false column named "x & false" whatever x holds, while OR gives a
	 * copy of x.
	 */
	protected BooleanColumn function(Function f, BooleanColumn x) {
		switch(f) {
		case EQUALS: case XNOR:
			if (this.value) {
				return x.copy();
			}
			return not(x);
		case NOT_EQUALS: case XOR:
			if (this.value) {
				return not(x);
			}
			return x.copy();
		case AND:
			if (this.value) {
				return x.copy();
			}
			// An empty selection marks no rows, so every row is false, and the size matches x so
			// the result lines up row for row.
			return BooleanColumn.create(x.name() + " & " + false, Selection.with(), x.size());
		case NAND:
			if (this.value) {
				return not(x);
			}
			return BooleanColumn.create(x.name() + " !& " + false, Selection.withRange(0, x.size()), x.size());
		case OR:
			if (this.value) {
				return BooleanColumn.create(x.name() + " | " + true, Selection.withRange(0, x.size()), x.size());
			}
			return x.copy();
		case NOR:
			if (this.value) {
				return BooleanColumn.create(x.name() + " !| " + true, Selection.with(), x.size());
			}
			return not(x);
		// NOT ignores the constant and negates only the argument.
		case NOT:
			return not(x);
		default:
			throw new UnknownTypeError("Unknown boolean operator: " + f);
		}
	}
	
	protected Bool function(Function f, Bool b) {
		return new Bool(function(f, b.value));
	}
	
	protected boolean function(Function f, boolean b) {
		switch(f) {
		case EQUALS: case XNOR:
			return !(this.value ^ b); // NOT XOR
		case NOT_EQUALS: case XOR:
			return this.value ^ b;
		case AND:
			if (this.value && b) {
				return true;
			}
			return false;
		case NAND:
			return !this.value || !b; // NOT AND
		case OR:
			if (!this.value && !b) {
				return false;
			}
			return true;
		case NOR:
			 // NOT OR
			return !this.value && !b;
		case NOT:
			return !b;
		default:
			throw new UnknownTypeError("Unknown boolean operator: " + f);
		}
	}

}
