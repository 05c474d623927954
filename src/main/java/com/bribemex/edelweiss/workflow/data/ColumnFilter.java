/*
 * Builds a filtered copy of a table from a condition on a single column. performOne points the
 * column selection at the input frame and asks getFilterSelection for a tablesaw Selection. That
 * choice is made by mode and, for comparing modes, by the column's data type. The rows kept become
 * a new RAW DataFrame, which is added to the project under the input's parent node. Its metadata
 * table copies the original metadata and adds a one-row string column that records the filter.
 * edit takes its settings from a filter returned by FilterDialog.
 */
package com.bribemex.edelweiss.workflow.data;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.Constant;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.core.Unit;
import com.bribemex.edelweiss.exception.ColumnException;
import com.bribemex.edelweiss.exception.DataTypeException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.IncompatibleItemException;
import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.exception.UnknownTypeError;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.dialog.data.FilterDialog;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

import tech.tablesaw.api.BooleanColumn;
import tech.tablesaw.api.NumericColumn;
import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;
import tech.tablesaw.selection.Selection;

/**
 * Only the mode, the value string and the column selection describe a filter; copyFrom moves all
 * three between instances.
 */
public class ColumnFilter extends SingleColumnAction {

	/** Serialization version ID */
	private static final long serialVersionUID = 304246961938170081L;

	/**
	 * Filter modes
	 */
	public static enum Mode {
		/** No filter is applied, all rows are returned */
		NONE("No filter", " (No filter)", false),
		/** Value of the filter column is equal to the filter value */
		EQUAL("=", " = ", true),
		/** Value of the filter column is not equal to the filter value */
		NOT_EQUAL("\u2260", " \u2260 ", true),
		/** Value of the filter column is less than the filter value */
		LESS_THAN("<", " < ", true),
		/** Value of the filter column is greater than the filter value */
		GREATER_THAN(">", " > ", true),
		/** Value of the filter column is at most the filter value */
		LESS_EQUAL("\u2264", " \u2264 ", true),
		/** Value of the filter column is at least the filter value */
		GREATER_EQUAL("\u2265", " \u2265 ", true),
		/** Value of the filter column is between the two given filter values */
		BETWEEN("Between (a,b)", " between ", true),
		/** Value of the filter column is an element of the given filter list */
		IN_LIST("In list (a,b,c,...)", " in list: ", true),
		/** (Ignoring the filter value) Filter out values that are missing, null or NaN */
		NON_MISSING("Non-missing", " is not missing", false),
		/** (Ignoring the filter value) Filter out values that are not missing, null or NaN */
		MISSING("Missing", " is missing", false);
		
		/**
		 * The label used for the mode in lists.
		 */
		public String name;
		/**
		 * Text placed after the column name in result titles, in metadata column names and in
		 * print.
		 */
		public String description;
		/**
		 * When false, print leaves out valueStr, and the numeric, string and boolean paths are
		 * never reached.
		 */
		public boolean valueEnabled;
		
		private Mode(String name, String description, boolean valueEnabled) {
			this.name = name;
			this.description = description;
			this.valueEnabled = valueEnabled;
		}
	}

	/** Value to compare each row to, when applying a filter */
	private String valueStr;
	
	/** Filter mode */
	private Mode mode;
	
	/**
	 * Workflow, tree node and column selection are all null here; the column stays null until
	 * setColumn supplies one.
	 */
	public ColumnFilter() {
		super(null, true, Icons.ID.FILTER, null, null);
		initDefault();
	}
	
	public ColumnFilter(DataTreeNode dfNode, int colIdx) {
		this(null, dfNode, colIdx);
	}
	
	public ColumnFilter(Workflow workflow, DataTreeNode dfNode, int colIdx) {
		super(workflow, true, Icons.ID.FILTER, dfNode, colIdx);
		initDefault();
	}
	
	public ColumnFilter(ColumnFilter other) {
		super(other);
		copyFrom(other);
	}

	/**
	 * Serves the copy constructor and edit alike; a null source clears the column and restores the
	 * defaults instead of copying.
	 */
	private void copyFrom(ColumnFilter other) {
		super.copyFrom(other);
		if (other == null) {
			this.column = null;
			initDefault();
		} else {
			this.column = ColumnSelection.copy(other.column);
			this.valueStr = other.valueStr;
			this.mode = other.mode;
		}
	}
	
	@Override
	public ColumnFilter copy() {
		return new ColumnFilter(this);
	}
	
	/**
	 * The default is an EQUAL filter with an empty value, which the numeric path rejects until a
	 * value is entered.
	 */
	@Override
	public void initDefault() {
		valueStr = "";
		mode = Mode.EQUAL;
		updateGUI = true;
	}

	@Override
	public ColumnSelection getColumn() {
		return column;
	}

	@Override
	public void setColumn(ColumnSelection column) {
		this.column = column;
	}
	
	public String getValue() {
		return valueStr;
	}
	
	public void setValue(String value) {
		this.valueStr = value;
	}

	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}
	
	public int getModeIdx() {
		return mode.ordinal();
	}
	
	/**
	 * An index outside 0..values().length-1 is ignored, so -1 leaves the current mode unchanged.
	 */
	public void setModeIdx(int idx) {
		if (idx >= 0 && idx < Mode.values().length) this.mode = Mode.values()[idx];
	}
	
	/**
	 * Sets the data frame which the internal filter data series column should observe.
	 * 
	 * @param df Data frame
	 * @return This object (ColumnFilter)
	 */
	public ColumnFilter setColumnDataFrame(DataFrame df) {
		if (column != null) column.setDataFrame(df);
		return this;
	}
	
	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws EdelweissException {
		// Input that is not a data frame produces no result node.
		if (!isDataFrame(inputNode)) return null;
		
		DataFrame originalDF = inputNode.getDataFrame();
		DataFrame originalMeta = originalDF.getTableMetaData();
		// The selection resolves its column against the frame passed in, so it must be bound
		// before getFilterSelection runs.
		column.setDataFrame(originalDF);
		
		Selection filterSelection = getFilterSelection();
		Table filteredTable = originalDF.getTable().where(filterSelection);
		DataFrame filteredDF = new DataFrame(filteredTable, DataFrame.Type.RAW, originalDF);
		
		DataFrame filteredMeta = new DataFrame(DataFrame.Type.META);
		// With column "I", GREATER_THAN and value "5", filterName is "I > ", the title becomes
		// "<table> (I > 5)", and the metadata gains a column "I > " holding "5".
		String filterName = column.getColumn().getName() + mode.description;
		filteredDF.setTitle(filteredTable.name() + " (" + filterName + valueStr + ")");
		filteredDF.setTableMetaData(filteredMeta);
		// Metadata is copied only when the original frame has any; the filter record is added
		// after the copy.
		if (originalMeta != null) filteredMeta.copyFrom(originalMeta);
		filteredMeta.addColumn(StringColumn.create(filterName, new String[] {valueStr}));
		
		Project project = workflow.getProject();
		// The new frame is placed under the input's parent, so it appears beside the input table.
		DataTreeNode node = project.addDataFrame(filteredDF, inputNode.getParentNode());
		return toList(node);
	}

	/**
	 * NONE, NON_MISSING and MISSING act the same on every column type. Every other mode is
	 * dispatched by type, and anything that is not numeric, temporal, string or boolean raises
	 * DataTypeException.
	 */
	public Selection getFilterSelection() throws ParseException, IncompatibleItemException, DataTypeException, ColumnException {
		ColumnMetaData columnMetaData = column.getColumn();
		if (columnMetaData == null) throw new ColumnException("Filter data series could not be found.");
		
		switch (mode) {
		case NONE:
			// The end of the range is exclusive, so rows 0 to size-1 are kept, which is every row.
			return Selection.withRange(0, columnMetaData.size());
		case NON_MISSING:
			return columnMetaData.getColumn().isNotMissing();
		case MISSING:
			return columnMetaData.getColumn().isMissing();
		default:
			// Temporal columns go through getNumColumn as well, so their values are compared as
			// numbers.
			if (columnMetaData.isNumeric() || columnMetaData.isTemporal()) {
				return getNumericFilter(columnMetaData);
			} else if (columnMetaData.isString()) {
				return getStringFilter(columnMetaData);
			} else if (columnMetaData.isBoolean()) {
				return getBooleanFilter(columnMetaData);
			} else {
				throw new DataTypeException("Unsupported data type for filter!");
			}
		}
	}
	
	/**
	 * Single-value comparisons use only the first parsed value and ignore any others; BETWEEN uses
	 * the first two and IN_LIST uses all.
	 */
	private Selection getNumericFilter(ColumnMetaData columnMetaData) throws ParseException {
		NumericColumn<?> numCol = columnMetaData.getNumColumn();
		ArrayList<Number> values = parseNumberValues(columnMetaData);
		
		// An empty or null valueStr parses to an empty list and lands here.
		if (values.isEmpty()) throw new ParseException("Please specify a value to compare to.");
		double value = values.get(0).doubleValue();
		switch (mode) {
		case EQUAL:
			return numCol.isEqualTo(value);
		case NOT_EQUAL:
			return numCol.isNotEqualTo(value);
		case LESS_THAN:
			return numCol.isLessThan(value);
		case GREATER_THAN:
			return numCol.isGreaterThan(value);
		case LESS_EQUAL:
			return numCol.isLessThanOrEqualTo(value);
		case GREATER_EQUAL:
			return numCol.isGreaterThanOrEqualTo(value);
		case BETWEEN:
			if (values.size() < 2) throw new ParseException("Please specify two values separated by a comma to filter out values between those two values.");
			// Both bounds are inclusive, so "1,3" keeps every value x with 1 ≤ x ≤ 3.
			return numCol.isBetweenInclusive(value, values.get(1).doubleValue());
		case IN_LIST:
			return numCol.isIn(values);
		default:
			// NONE, NON_MISSING and MISSING never get here, because getFilterSelection returns for
			// them first.
			throw new UnknownTypeError("Unexpected numeric filter mode: " + mode);
		}
	}
	
	private Selection getStringFilter(ColumnMetaData columnMetaData) throws IncompatibleItemException {
		StringColumn strCol = columnMetaData.getStringColumn();
		// Unlike the numeric path, the whole string is evaluated once before IN_LIST splits it.
		String evaluatedValue = workflow.getProject().evaluateAndParse(valueStr, columnMetaData);

		switch (mode) {
		case EQUAL:
			return strCol.isEqualTo(evaluatedValue);
		case NOT_EQUAL:
			return strCol.isNotEqualTo(evaluatedValue);
		case LESS_THAN:
		case GREATER_THAN:
		case LESS_EQUAL:
		case GREATER_EQUAL:
		case BETWEEN:
			throw new IncompatibleItemException("Less/greater than and between filters are not allowed for string data series.");
		case IN_LIST:
			// The parts are not trimmed, so "a, b" matches "a" and " b" with its leading space.
			return strCol.isIn(evaluatedValue.split(","));
		default:
			throw new UnknownTypeError("Unexpected string filter mode: " + mode);
		}
	}
	
	private Selection getBooleanFilter(ColumnMetaData columnMetaData) throws IncompatibleItemException {
		BooleanColumn boolCol = columnMetaData.getBooleanColumn();
		// Every input except "false", ignoring case and surrounding spaces, counts as true,
		// including null, empty and "no".
		boolean value = valueStr == null || !valueStr.trim().equalsIgnoreCase("false");
		switch (mode) {
		case EQUAL:
			return value ? boolCol.isTrue() : boolCol.isFalse();
		case NOT_EQUAL:
			return value ? boolCol.isFalse() : boolCol.isTrue();
		case LESS_THAN:
		case GREATER_THAN:
		case LESS_EQUAL:
		case GREATER_EQUAL:
		case BETWEEN:
		case IN_LIST:
			throw new IncompatibleItemException("Less/greater than, between, and in list filters are not allowed for boolean data series.");
		default:
			throw new UnknownTypeError("Unexpected boolean filter mode: " + mode);
		}
	}
	
	/**
	 * Each comma-separated part is evaluated through the project, parsed as a Constant and
	 * converted to the column's unit. When the conversion returns null, the value is kept as
	 * parsed.
	 */
	private ArrayList<Number> parseNumberValues(ColumnMetaData columnMetaData) throws ParseException {
		ArrayList<Number> values = new ArrayList<>();
		if (valueStr == null || valueStr.isEmpty()) return values;
		
		Unit unit = columnMetaData.getUnit();
		String[] valueSplitStr = valueStr.split(",");
		// The loop variable shadows the field, so reassigning it never changes the stored filter
		// value.
		for (String valueStr : valueSplitStr) {
			valueStr = workflow.getProject().evaluateAndParse(valueStr, columnMetaData);
			Constant value = new Constant(valueStr);
			Constant converted = value.converted(unit);
			if (converted == null) {
				values.add(value.getValue());
			} else {
				values.add(converted.getValue());
			}
		}
		return values;
	}
	
	@Override
	public boolean edit() throws EdelweissException {
		// A null result means the dialog was cancelled, and the action stays as it was.
		ColumnFilter filter = FilterDialog.getFilter(shell, workflow.getProject(), this, true);
		if (filter == null) return false;

		// The dialog's settings are taken over before super.edit, so whatever super.edit does sees
		// the new filter.
		copyFrom(filter);
		return super.edit();
	}
	
	@Override
	public String print() {
		StringBuilder string = new StringBuilder("Filter data");
		string.append(mode.description);
		if (mode.valueEnabled) string.append(valueStr);
		return string.toString();
	}

	@Override
	protected String verb() {
		return "filter";
	}
	
	@Override
	public String inputDescription() {
		return "Perform filter for all input tables.";
	}
	
}
