package com.bribemex.edelweiss.workflow.data;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.Constant;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.FunctionResult;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.ColumnException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.exception.UnknownTypeError;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.data.FunctionDialog;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Action that parses an expression, binds each variable to a column selection or a constant
 * string, and writes the resulting column to the chosen target in every input table.
 */
public class FunctionExpression extends MultiColumnAction {

	/**
	 * Needed for serialization
	 */
	private static final long serialVersionUID = -1004629115964181330L;

	/**
	 * The function expression to parse
	 */
	private String expression;

	/**
	 * Map of variables pointing to columns
	 */
	private LinkedHashMap<String, ColumnSelection> columnVars;

	/**
	 * Map of variables pointing to constant values
	 */
	private LinkedHashMap<String, String> valueVars;

	/**
	 * Target option (replace A, replace B, A after B, B after A, last in table,
	 * new)
	 */
	private ColumnFunction.Target outputTarget;

	/**
	 * Constructor
	 * 
	 * @param workflow
	 * @param dfNode
	 */
	public FunctionExpression(Workflow workflow, DataTreeNode dfNode) {
		super(workflow, Icons.ID.MATH, dfNode);
		initDefault();
	}

	/**
	 * Constructor
	 * 
	 * @param workflow
	 * @param dfNode
	 * @param colIndices
	 */
	public FunctionExpression(Workflow workflow, DataTreeNode dfNode, int[] colIndices) {
		super(workflow, Icons.ID.MATH, dfNode, colIndices);
		initDefault();
	}

	/**
	 * Constructor
	 */
	public FunctionExpression(Workflow workflow, DataTreeNode dfNode, ArrayList<ColumnSelection> columns) {
		super(workflow, Icons.ID.MATH, dfNode, columns);
		initDefault();
	}

	/**
	 * Constructor without workflow for performing simple math expressions in
	 * parameter tables.
	 * 
	 * @param expression
	 */
	public FunctionExpression(String expression) {
		// With no workflow, constants are passed unevaluated and the NONE target returns the
		// result without inserting it into any frame. initDefault() has already run through
		// this(null, null), so the maps start empty.
		this(null, null);
		this.expression = expression;
		outputTarget = ColumnFunction.Target.NONE;
	}

	/**
	 * Copy constructor
	 */
	public FunctionExpression(FunctionExpression other) {
		super(other);
		copyFrom(other);
	}

	@Override
	public FunctionExpression copy() {
		return new FunctionExpression(this);
	}

	/**
	 * Copy all variables and properties from another instance of this class.
	 * 
	 * @param other
	 */
	protected void copyFrom(FunctionExpression other) {
		super.copyFrom(other);
		// A null source resets everything to defaults.
		if (other == null)
			initDefault();
		else {
			expression = other.expression;
			// The maps are assigned, not duplicated, so both instances share them until
			// updateVariables() replaces them.
			columnVars = other.columnVars;
			valueVars = other.valueVars;
			outputTarget = other.outputTarget;
		}
	}

	@Override
	public void initDefault() {
		expression = "";
		columnVars = new LinkedHashMap<>();
		valueVars = new LinkedHashMap<>();
		// By default the result is inserted after the last selected column.
		outputTarget = ColumnFunction.Target.AFTER_B;
	}

	@Override
	public boolean edit() throws EdelweissException {
		if (input.isEmpty())
			throw new ActionException("Please choose a table for the function.");
		FunctionExpression function = FunctionDialog.getFunction(shell, workflow.getProject(), this);
		if (function == null)
			return false;
		copyFrom(function);
		return super.edit();
	}

	/**
	 * Compute the function represented by this mathematical expression. This is a
	 * thin wrapper to perform(FunctionNode) that parses the internal string
	 * expression.
	 */
	public ColumnMetaData perform() throws EdelweissException {
		return perform(parseExpression(), null);
	}

	/**
	 * Compute the function represented by this mathematical expression. The
	 * expression, stored as a tree, must be parsed from the string expression
	 * before passing it to this method.
	 * 
	 * @param function
	 *            The expression tree representing the function
	 * @param df
	 *            The data frame from which to extract columns
	 * @return The resulting column
	 * @throws EdelweissException
	 */
	private ColumnMetaData perform(FunctionNode function, DataFrame df) throws EdelweissException {
		HashMap<String, FunctionResult> variables = new HashMap<>();

		for (String var : columnVars.keySet()) {
			ColumnSelection columnSelection = columnVars.get(var);
			// Without a frame, each selection keeps the frame it was last bound to.
			if (df != null)
				columnSelection.setDataFrame(df);
			variables.put(var, columnSelection.getColumn());
		}
		for (String var : valueVars.keySet()) {
			String valueStr = valueVars.get(var);
			// Constant strings go through project evaluation only when a workflow is present.
			if (workflow != null)
				valueStr = workflow.getProject().evaluate(valueStr, df);
			variables.put(var, new Constant(valueStr));
		}

		FunctionResult functionResult = function.compute(variables);
		// A scalar result is rejected because only a column can be written to a table.
		if (functionResult == null || !functionResult.isColumn()) {
			throw new ActionException(
					"Function expression must result in a data series. Use const(x,a) to create a data series with a constant value.");
		}
		ColumnMetaData result = functionResult.asColumn();
		// A bare variable yields the input column itself, so its data is copied to keep the output
		// from being the same column as the source.
		if (function.getFunctionType() == FunctionNode.Type.VARIABLE)
			result = new ColumnMetaData(result.getColumn().copy(), df, result.getIndexInDataFrame(), result);
		result.setQuantityFromUnit();
		// The output column is named after the expression text.
		result.setName(expression);

		return outputToTarget(result, df);
	}

	/**
	 * Output the given column {@code result} to the current output target.
	 * Will return the returned column of
	 * {@link DataFrame#addColumn(tech.tablesaw.api.Column, ColumnMetaData)} or
	 * {@link DataFrame#replaceColumn(ColumnMetaData)}, or {@code result} if no
	 * destination table was given.
	 * 
	 * @param result
	 *            The computed column
	 * @param df
	 *            The destination frame
	 * @return The column with new metadata saved in the output DataFrame
	 * @throws ColumnException
	 */
	private ColumnMetaData outputToTarget(ColumnMetaData result, DataFrame df) throws ColumnException {
		// "A" is the first selected column and "B" the last. With one selection both are the same
		// column.
		ColumnMetaData firstColumn = getColumn(0).getColumn();
		ColumnMetaData lastColumn = getColumn(columns.size() - 1).getColumn();
		// A missing column is an error only for targets that position relative to it.
		if ((firstColumn == null && (outputTarget == ColumnFunction.Target.AFTER_A
				|| outputTarget == ColumnFunction.Target.REPLACE_A))
				|| (lastColumn == null && (outputTarget == ColumnFunction.Target.AFTER_B
						|| outputTarget == ColumnFunction.Target.REPLACE_B)))
			throw new ColumnException("No data series input specified.");

		switch (outputTarget) {
		case AFTER_A:
			// +1 inserts directly after the reference column; REPLACE uses the same index to
			// overwrite it.
			result.setIndexInDataFrame(firstColumn.getIndexInDataFrame() + 1);
			return df.addColumn(result.getColumn(), result);
		case AFTER_B:
			result.setIndexInDataFrame(lastColumn.getIndexInDataFrame() + 1);
			return df.addColumn(result.getColumn(), result);
		case REPLACE_A:
			result.setIndexInDataFrame(firstColumn.getIndexInDataFrame());
			return df.replaceColumn(result);
		case REPLACE_B:
			result.setIndexInDataFrame(lastColumn.getIndexInDataFrame());
			return df.replaceColumn(result);
		case LAST_IN_TABLE:
			return df.addColumn(result.getColumn(), result);
		case NONE:
			// -1 marks a column that is not part of any frame. df may be null here.
			result.setIndexInDataFrame(-1);
			return result;
		default:
			throw new UnknownTypeError("Unknown output target option: " + outputTarget);
		}
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) {
		return null;
	}

	@Override
	public void performAll() throws EdelweissException {
		resetOutput();

		// Parsed once and reused for every input table. Nodes whose buffer wait fails, or that are
		// not tables, are skipped.
		FunctionNode function = parseExpression();
		// Each perform() rebinds the column selections to the frame being processed.
		for (DataTreeNode node : input)
			if (waitForDataFrameBuffer(node))
				if (node.isDataFrame())
					perform(function, reloadDataFrame(node));
		reloadDataFrame(getFirstInput());
		Message.log(Message.Type.INFO, "Performed mathematial function \"" + expression + "\".");
	}

	/**
	 * Overriden to update the variables and the columns.
	 */
	@Override
	protected void setColumnsForAutomation(DataTreeNode currentNode, int[] colIndices) throws EdelweissException {
		super.setColumnsForAutomation(currentNode, colIndices);
		// Clearing first makes updateVariables() hand out the new columns in order instead of
		// keeping old assignments.
		columnVars.clear();
		updateVariables();
	}

	/**
	 * Return an array list of all variables used in the current expression.
	 * 
	 * @throws ParseException
	 */
	public ArrayList<String> getAllVariables() throws ParseException {
		return parseExpression().getAllVariables();
	}

	/**
	 * Update the variable map to match the variables found in the expression.
	 * Preserves columns from old variables if possible.
	 * 
	 * @return true if at least one variable was added that is not yet assigned to
	 *         a column.
	 * @throws ParseException
	 * @throws ActionException
	 */
	public boolean updateVariables() throws ParseException, ActionException {
		boolean unassignedVariables = false;
		if (input == null || getFirstInput() == null || !getFirstInput().isDataFrame())
			throw new ActionException("No table specified for function.");
		DataFrame df = getFirstInput().getDataFrame();

		ArrayList<String> vars = getAllVariables();
		// Working copy, so handing out columns does not alter the selection list itself.
		ArrayList<ColumnSelection> unusedColumns = new ArrayList<>(columns);
		HashMap<String, ColumnSelection> oldColDict = columnVars;
		HashMap<String, String> oldValDict = valueVars;
		columnVars = new LinkedHashMap<>();
		valueVars = new LinkedHashMap<>();

		// Priority per variable: existing constant, then existing column, then the next unused
		// selected column, else a new empty selection. For "a+b" with columns [X, Y] and empty
		// maps, a gets X and b gets Y. A third variable c would get an empty selection and make
		// the method return true.
		for (String var : vars) {
			if (oldValDict.containsKey(var)) {
				valueVars.put(var, oldValDict.get(var));
			} else if (oldColDict.containsKey(var)) {
				ColumnSelection col = oldColDict.get(var);
				// Removed so the same selection is not given to a later variable.
				unusedColumns.remove(col);
				columnVars.put(var, col);
			} else {
				ColumnSelection col = null;
				if (unusedColumns.isEmpty()) {
					col = new ColumnSelection(df);
					unassignedVariables = true;
				} else {
					col = unusedColumns.remove(0);
				}
				columnVars.put(var, col);
			}
		}

		return unassignedVariables;
	}

	/**
	 * Sets the columns to match the current column variables list.
	 */
	public void updateColumns() {
		// Column order follows the insertion order of the variable map.
		setColumns(columnVars.values());
	}

	/**
	 * Toggles the type (column vs value) of the variable {@code name}
	 * 
	 * @param name
	 * @throws ActionException
	 */
	public void toggleVariableType(String name) throws ActionException {
		// Removing and re-adding moves the variable to the end of its new map, which changes its
		// position in updateColumns(). The old column or value is discarded.
		if (columnVars.containsKey(name)) {
			columnVars.remove(name);
			valueVars.put(name, "");
		} else if (valueVars.containsKey(name)) {
			valueVars.remove(name);
			columnVars.put(name, new ColumnSelection(null, 0));
		} else {
			throw new ActionException("Expression has no variable called " + name);
		}
	}

	/**
	 * Returns a String containing a description for all functions appearing in the
	 * expression. For being used as usage hints when editing expressions.
	 * 
	 * @return A String containing a description for all functions appearing in the
	 *         expression
	 * @throws ParseException
	 */
	public String getFunctionHelp() throws ParseException {
		StringBuilder text = new StringBuilder();
		for (ColumnFunction.Function f : parseExpression().getAllFunctions())
			text.append(f.description + "\r\n");
		// Fallback hint when the expression uses no functions.
		if (text.isEmpty())
			text.append(
					"Type an expression to see help for those functions, or visit the help pages to see all available functions.");
		return text.toString();
	}

	/**
	 * Parse the expression called to this method into a FunctionNode instance and
	 * return it.
	 * 
	 * @return
	 * @throws ParseException
	 */
	private FunctionNode parseExpression() throws ParseException {
		return new FunctionNode(expression);
	}

	/**
	 * Return the map containing all column variables and the respective associated
	 * column selection.
	 * 
	 * @return
	 */
	public LinkedHashMap<String, ColumnSelection> getColumnVariables() {
		return columnVars;
	}

	/**
	 * Map the variable {@code name} to the column {@code column}.
	 * 
	 * @param name
	 * @param column
	 */
	public void addColumnVariable(String name, ColumnSelection column) {
		columnVars.put(name, column);
	}

	/**
	 * Return the map containing all constant variables and the respective
	 * associated constant Strings.
	 * 
	 * @return
	 */
	public LinkedHashMap<String, String> getValueVariables() {
		return valueVars;
	}

	/**
	 * Map the variable {@code name} to the constant {@code value}.
	 * 
	 * @param name
	 * @param value
	 */
	public void addValueVariable(String name, String value) {
		valueVars.put(name, value);
	}

	/**
	 * Return the function expression handled by this action.
	 * 
	 * @return
	 */
	public String getExpression() {
		return expression;
	}

	/**
	 * Change the function expression of this action.
	 * 
	 * WARNING: This does not change any variables dictionaries or the list of
	 * columns. Use of {@link #updateVariables()} or {@link #updateColumns()}
	 * recommended, or edit the stored lists of variables and columns manually.
	 * 
	 * @param expression
	 */
	public void setExpression(String expression) {
		this.expression = expression;
	}

	/**
	 * Return the target option (replace A, replace B, A after B, B after A, last in
	 * table, new)
	 *
	 * @return
	 */
	public ColumnFunction.Target getOutputTarget() {
		return outputTarget;
	}

	public void setOutputTarget(ColumnFunction.Target outputTarget) {
		this.outputTarget = outputTarget;
	}

	@Override
	public String print() {
		return expression.isBlank() ? "Mathematical function" : expression;
	}

	@Override
	public String inputDescription() {
		return "All tables to perform the mathematical function on";
	}

	@Override
	public String columnDescription() {
		return "The data series used in the mathematical function";
	}

}
