package com.bribemex.edelweiss.core;

import com.bribemex.edelweiss.core.Unit.Quantity;
import com.bribemex.edelweiss.core.Unit.SimpleUnit;
import com.bribemex.edelweiss.exception.DataTypeException;
import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.exception.UnitException;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.Settings;
import com.bribemex.edelweiss.gui.SparkLine;
import com.bribemex.edelweiss.workflow.data.ColumnFunction;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tech.tablesaw.api.BooleanColumn;
import tech.tablesaw.api.CategoricalColumn;
import tech.tablesaw.api.ColumnType;
import tech.tablesaw.api.DateColumn;
import tech.tablesaw.api.DateTimeColumn;
import tech.tablesaw.api.InstantColumn;
import tech.tablesaw.api.IntColumn;
import tech.tablesaw.api.NumericColumn;
import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.TimeColumn;
import tech.tablesaw.columns.Column;
import tech.tablesaw.columns.booleans.BooleanColumnType;
import tech.tablesaw.columns.dates.DateColumnType;
import tech.tablesaw.columns.datetimes.DateTimeColumnType;
import tech.tablesaw.columns.numbers.DoubleColumnType;
import tech.tablesaw.columns.numbers.FloatColumnType;
import tech.tablesaw.columns.numbers.IntColumnType;
import tech.tablesaw.columns.numbers.LongColumnType;
import tech.tablesaw.columns.numbers.ShortColumnType;
import tech.tablesaw.columns.strings.StringColumnType;
import tech.tablesaw.columns.times.TimeColumnType;
import tech.tablesaw.selection.BitmapBackedSelection;
import tech.tablesaw.selection.Selection;

/** Data and meta data for a column in a data frame.
 * 
 * This class uses the column from Tablesaw (tech.tablesaw.columns.Column)
 * and adds unit and meta information (quantity, electrode). All data is 
 * stored in the internal column, while the meta data is stored for each
 * Tablesaw column in a data frame.
 */
public class ColumnMetaData implements Serializable, FunctionResult {
	
	/**
	 * column is transient, so it is null after deserialization. getName, getDataType, size and
	 * getNumNonMissingElements return null or 0 in that case; most other methods dereference it.
	 */
	private static final long serialVersionUID = -2721571658942700962L;

	// static variables
	/** Electrode type for data curve. */
	public enum Electrode {
		/**
		 * NA has no keywords, so fromText never matches it; it is only the fallback.
		 */
		NA      (""       , ""), 
		WE      ("Working electrode", "WE", "we", "working", "positive", "cathode"), 
		WE2     ("Working electrode 2", "WE2", "working electrode 2", "we2", "we 2"), 
		CE      ("Counter electrode", "CE", "ce", "counter", "negative", "anode"), 
		CELL    ("Full cell", "Cell", "full", "cell", "we-ce", "ewe-ece");
		
		// variables
		public String name, shortName;
		public String[] keywords;
		
		/** Constructor. */
		Electrode(String name, String shortName, String... keywords) {
			this.name = name;
			this.shortName = shortName;
			this.keywords = keywords;
		}
		
		/** The string-representation of the enum. */
		@Override
		public String toString() {
			return name;
		}
		
		/** Test if the text is matching the electrode.
		 * @param text: Text to check.
		 */
		public boolean hasKeyword(String text) {
			return Utils.existsInString(text, keywords, 0);
		}
	
		/** Create enum from text. The text may contain keywords to determine the closest type. 
		 * If no keywords are found, NA will be returned. This is the case for the default 
		 * type y data series.
		 * @param text: Text to search for electrode keywords.
		 */
		public static Electrode fromText(String text) {
			// text must not be null.
			text = text.toLowerCase();
			
			// iterate the electrodes in priority order and determine if the input string contains related keywords
			for (Electrode electrode : new Electrode[]{CELL, WE2, WE, CE}) {
				if (electrode.hasKeyword(text)) {
					return electrode;
				}
			}
			
			// if we are here, we could not determine the electrode and default to NA
			return NA;
		}
	}
	
	/** Standard data types that are possible when reading input data files. */
	public final static ColumnType[] standardDataTypes = new ColumnType[] {ColumnType.INTEGER, ColumnType.FLOAT, ColumnType.DOUBLE, ColumnType.STRING, ColumnType.BOOLEAN, ColumnType.LOCAL_DATE, ColumnType.LOCAL_TIME, ColumnType.LOCAL_DATE_TIME};
	
	// member variables
	/** Data column. */
	private transient Column<?> column;
	/* Data frame reference. */
	private DataFrame dataframe;
	/** Index in data frame column collection. */
	private int dfIdx;
	/** Quantity of data series. */
	private Quantity quantity;
	/** Electrode related to data series. */
	private Electrode electrode;
	/** Unit of column data series. */
	private Unit unit;
	
	
	// constructors
	/** Constructor from empty values. */
	public ColumnMetaData() {
		// This delegates to the six-argument constructor, which never dereferences the column. A
		// null column is accepted there, but not in the (column, dataFrame, idx) constructor.
		this(null, null, -1, Quantity.NA, Electrode.NA, Unit.DIMENSIONLESS);
	}
	
	/** Constructor to set explicit parameters. 
	 * @param quantity: Quantity of the data series.
	 * @param electrode: Data related to a specific electrode of a battery cell.
	 * @param unit: Physical unit of the data series.
	 */
	public ColumnMetaData(Quantity quantity, Electrode electrode, Unit unit) {
		this(null, null, -1, quantity, electrode, unit);
	}
	
	/** Constructor.
	 * @param column: Tablesaw column.
	 */
	public ColumnMetaData(Column<?> column) {
		this(column, Quantity.NA, Electrode.NA, Unit.DIMENSIONLESS);
		// This runs after delegation so that this.unit exists. Quantity stays NA here, unlike the
		// (column, dataFrame, idx) constructor, which derives it from the unit.
		this.unit.setFromColumnName(getName());
	}
	
	/** Constructor to set explicit parameters.
	 * @param column: Tablesaw column.
	 * @param quantity: Quantity of the data series.
	 * @param electrode: Data related to a specific electrode of a battery cell.
	 * @param unit: Physical unit of the data series.
	 */
	public ColumnMetaData(Column<?> column, Quantity quantity, Electrode electrode, Unit unit) {
		this(column, null, -1, quantity, electrode, unit);
	}
	
	/** Constructor.
	 * @param column: Tablesaw column.
	 * @param dataFrame: Reference to parent data frame.
	 * @param idx: Table column index.
	 */
	public ColumnMetaData(Column<?> column, DataFrame dataFrame, int idx) {
		this.column = column;
		this.dataframe = dataFrame;
		this.dfIdx = idx;
		// column must not be null here. Quantity is read from the name before the Unit is built,
		// because the Unit is created from it.
		this.quantity = Quantity.fromText(this.column.name());
		this.electrode = Electrode.fromText(this.column.name());
		this.unit = new Unit(this, this.quantity);
		
		// if quantity is not given already (e.g. by name) set it from the unit
		if (this.quantity == Quantity.NA) {
			// Only when the name gives no quantity does the unit's default quantity apply; a
			// quantity found in the name wins.
			setQuantityFromUnit();
		}
	}

	/** Constructor with unit definitions to copy.
	 * @param column: Tablesaw column.
	 * @param dataFrame: Reference to parent data frame.
	 * @param idx: Table column index.
	 * @param template: Column meta data template that is used for column meta data.
	 */
	public ColumnMetaData(Column<?> column, DataFrame dataFrame, int idx, ColumnMetaData template) {
		this(column, dataFrame, idx, template.quantity, template.electrode, template.unit);
	}
	
	/** Constructor.
	 * @param column: Tablesaw column.
	 * @param dataFrame: Reference to parent data frame.
	 * @param idx: Table column index.
	 * @param quantity: Quantity of the data series.
	 * @param electrode: Data related to a specific electrode of a battery cell.
	 * @param unit: Physical unit of the data series.
	 */
	public ColumnMetaData(Column<?> column, DataFrame dataFrame, int idx, Quantity quantity, Electrode electrode, Unit unit) {
		this.column = column;
		this.dataframe = dataFrame;
		this.dfIdx = idx;
		this.quantity = quantity;
		this.electrode = electrode;
		// A new Unit is built from the argument, so the caller's instance is never held by this
		// column.
		this.unit = new Unit(unit);
	}
	
	/** Copy constructor. 
	 * @param other: Other column to copy.
	 */
	public ColumnMetaData(ColumnMetaData other) {
		// The unit must exist before copyFrom, because setUnit copies into the existing Unit
		// instance and never assigns a new one.
		this.unit = new Unit();
		copyFrom(other);
	}
	
	
	/** Copy data and meta data from other column.
	 * @param other: Column to copy.
	 */
	public void copyFrom(ColumnMetaData other) {
		// Column and data frame are shared by reference with other. The unit goes through setUnit
		// into this object's own Unit instance.
		this.column = other.column;
		this.dataframe = other.dataframe;
		copyMetaDataFrom(other);
		setUnit(other.unit);
	}
	
	/** Copy only the meta data from other column. The name will not be affected.
	 * @param other: Column to copy meta data from; if null, default settings will be applied.
	 */
	public void copyMetaDataFrom(ColumnMetaData other) {
		if (other == null) {
			// The unit is left as it is; only index, quantity and electrode get defaults.
			initDefault();
		} else {
			this.dfIdx = other.dfIdx;
			this.quantity = other.quantity;
			this.electrode = other.electrode;
		}
	}

	/** Initialize with default parameters. */
	private void initDefault() {
		// -1 marks a column with no position in a data frame.
		this.dfIdx = -1;
		this.quantity = Quantity.NA;
		this.electrode = Electrode.NA;
	}
	
	/** Update unit quantity based on the unit. 
	 * @return Updated unit quantity.
	 */
	public Quantity setQuantityFromUnit() {
		SimpleUnit simpleUnit = this.unit.asSimple();
		// When the unit has no simple form, the quantity becomes NA.
		if (simpleUnit == null) {
			this.quantity = Quantity.NA;
		} else {
			this.quantity = simpleUnit.defaultQuantity;
		}
		
		return this.quantity;
	}
	
	
	/** Column contains numerical data. */
	public boolean isNumeric() {
		return column instanceof NumericColumn<?>;
	}
	
	/** Column contains time-related data (dates, time, date-time). */
	public boolean isTemporal() {
		return column instanceof DateColumn || column instanceof DateTimeColumn || column instanceof TimeColumn;
	}
	
	/** Column contains string data. */
	public boolean isString() {
		return column instanceof StringColumn;
	}
	
	/** Column contains boolean data. */
	public boolean isBoolean() {
		return column instanceof BooleanColumn;
	}
	
	/** Column contains discrete data (i.e. mainly qualitative data). A discrete data series 
	 * typically does not have a trend but groups of various (unsorted) values, especially 
	 * boolean and string values. Numeric data series may also be discrete but only if the 
	 * set of numbers is quite small (e.g. like 0, 1, 2, 3, ...). A numeric data series with 
	 * the full floating point range (e.g. 0.23846, 123.68248, ...) is always continuous.
	 * Discrete data series are especially useful for defining the data structure, e.g. to 
	 * assign data points to individual groups for a group-sequence plot.
	 */
	public boolean isDiscrete() {
		// Among numeric and temporal columns, only int and date columns count as discrete. Long,
		// short, float, double, time and date-time columns are treated as continuous.
		return isBoolean() || isString() || column instanceof IntColumn || column instanceof DateColumn;
	}
	
	/** Return the internal Tablesaw column containing the data and meta data. */
	public Column<?> getColumn() {
		return this.column;
	}
	
	/** Return the internal column containing the column data as numeric column.
	 * String, boolean and temporal columns are converted to a numeric column.
	 */
	public NumericColumn<?> getNumColumn() {
		return getNumColumn(this.column);
	}
	
	/** Return the given column containing the column data as numeric column.
	 * String, boolean and temporal columns are converted to a numeric column.
	 * @param column: Column to return as numerical column.
	 */
	public static NumericColumn<?> getNumColumn(Column<?> column) {
		// Any type not listed is cast as it is and must already be numeric, or the cast throws
		// ClassCastException.
		if (column instanceof StringColumn) {
			return ((StringColumn)column).parseDouble().setName(column.name());
		}
		else if (column instanceof BooleanColumn) {
			return ((BooleanColumn)column).asDoubleColumn();
		}
		else if (column instanceof DateColumn) {
			return ((DateColumn)column).atStartOfDay().asDoubleColumn().setName(column.name()); // epoch seconds
		}
		else if (column instanceof DateTimeColumn) {
			return ((DateTimeColumn)column).asDoubleColumn();
		}
		else if (column instanceof InstantColumn) {
			return ((InstantColumn)column).asDoubleColumn();
		}
		else if (column instanceof TimeColumn) {
			// Times become seconds since midnight: 01:30:00 gives 5400.
			return ((TimeColumn)column).secondOfDay().setName(column.name());
		}
		else 
			return (NumericColumn<?>)column; 
	}
	
	/** Return the internal column containing the column data as string. 
	 * Any column data is implicitly convertable to string, even numeric column data 
	 * (this saves specific examination of the column type).
	 */
	public StringColumn getStringColumn() {
		return getStringColumn(this.column);
	}
	
	/** Return the internal column (given as reference) containing the column data as string. 
	 * Any column data is implicitly convertable to string, even numeric column data 
	 * (this saves specific examination of the column type).
	 * @param column: Column to return as string column.
	 */
	public static StringColumn getStringColumn(Column<?> column) {
		return column.asStringColumn();
	}
	
	/** Return the internal column containing the column data as boolean.
	 * Returns null if the data is no boolean data.
	 */
	public BooleanColumn getBooleanColumn() {
		if (isBoolean()) {
			return (BooleanColumn) this.column;
		} else {
			return null;
		}
	}
 
	/** Return the internal column as categorical column (int, boolean or string column). */
	public CategoricalColumn<?> getCategoricalColumn() {
		if (isNumeric()) {
			// Numeric values become ints for grouping. Temporal columns fall through to the string
			// branch.
			return getNumColumn().asIntColumn();
		} else if (isBoolean()) {
			return getBooleanColumn();
		} else {
			return column.asStringColumn();
		}
	}
	
	/** Set/replace internal column. 
	 * @param column: Tablesaw data column.
	 * @param idx: Index of the column in the tablesaw collection.
	 */
	public void setColumn(Column<?> column, int idx) {
		this.column = column;
		this.setIndexInDataFrame(idx);
	}
	
	/** Replace data column with a new data column but keep all meta data 
	 * @param newColumn: Data column to replace old column.
	 */
	public ColumnMetaData replaceColumn(Column<?> newColumn) {
		this.column = newColumn;
		// A parent data frame is required. The result comes from the frame, so callers should
		// continue with the returned object.
		return this.dataframe.replaceColumn(this);
	}
	
	/** Return the name of the column data series. */
	public String getName() {
		if (column == null) {
			return null;
		} else {
			return column.name();
		}
	}
	
	/** Set the name of the column data series. */
	public void setName(String newName) {
		// The column must be set. Renaming marks the frame unsaved, while setQuantity,
		// setElectrode and setUnit do not.
		this.column.setName(newName);
		markDataFrameUnsavedChanges();
	}
	
	/** Return reference to parent data frame. */
	public DataFrame getDataFrame() {
		return this.dataframe;
	}
	
	/** Return the current column index of the data series. */
	public int getIndexInDataFrame() {
		return dfIdx;
	}
	
	
	/** Set the index for this column in the data frame. This index may be changed 
	 * frequently when e.g. columns are added left or in between this column.
	 * @param idx: Index in the data frame.
	 */
	public void setIndexInDataFrame(int idx) {
		this.dfIdx = idx;
		markDataFrameUnsavedChanges();
	}
	
	
	/** Print formatted title of column (combination of quantity, electrode, unit).
	 * A separate name of the column is not printed. If the quantity is NA (not available), then 
	 * only the column name will be printed. This is generally the case if only standard 
	 * columns y and y2 are defined and no labels or units have been assigned.
	 * @param includeElectrode: Include electrode name in string if true. 
	 */
	public String printTitle(boolean includeElectrode) {
		if (this.quantity == Quantity.NA) {
			// With quantity NA only the name is shown, even if a unit or electrode is set.
			return column.name();
		}
		
		String title = printQuantity();
		if (includeElectrode && this.electrode != Electrode.NA) {
			title += " [" + printElectrode() + "]";
		}
		if (!unit.isUnity()) {
			title += " (" + unit.print() + ")";
		}
		return title;
	}
	
	/** Return compact textual description of object (combination of quantity and electrode). */
	public String printTag() {
		String text = printQuantity();
		if (this.electrode != Electrode.NA) {
			text += " [" + printElectrode() + "]";
		}
		return text;
	}
	
	/** Print quantity name. */
	public String printQuantity() {
		return this.quantity.name;
	}
	
	/** Print electrode name. */
	public String printElectrode() {
		return this.electrode.name;
	}
	
	/** Print unit name. */
	public String printUnit() {
		return unit.print();
	}
	
	/** Return quantity of the data. */
	public Quantity getQuantity() {
		return quantity;
	}
	
	/** Return electrode of the data. */
	public Electrode getElectrode() {
		return electrode;
	}
	
	/** Data series has a defined quantity that is not N/A. The quantity is important 
	 * to determine if a data series can be edited or calculations can be performed 
	 * with other data series that share the same quantity.
	 */
	public boolean hasQuantity() {
		if (this.quantity != Quantity.NA) {
			return true;
		} else {
			return false;
		}
	}
	
	/** Return physical unit of the data series. */
	public Unit getUnit() {
		return unit;
	}
	
	
	/** Set quantity of the data series. 
	 * @param quantity: Quantity of the data series.
	 */
	public void setQuantity(Quantity quantity) {
		this.quantity = quantity;
	}
	
	/** Set data electrode. 
	 * @param electrode: Corresponding battery system electrode.
	 */
	public void setElectrode(Electrode electrode) {
		this.electrode = electrode;
	}
	
	/** Set physical unit of the data series. This method copies the properties 
	 * of the given unit into the existing unit instance.
	 * @param unit: Physical unit of the column data series.
	 */
	public void setUnit(Unit unit) {
		this.unit.copyFrom(unit);
	}
	
	
	// functions related to data 
	/** Return the element (or cell) of the specified index. The underlying unit will be preserved 
	 * in the unit of column. Units will not be checked here but only when a calculation is 
	 * performed with another constant or data series.
	 * @param idx: Element (cell/value) index.
	 */
	public Constant getElement(int idx) {
		return new Constant(getElementValue(idx), unit.copy());
	}
	
	/** Return the element (or cell) value of the specified index. 
	 * This method returns the value as primitive double. All column data can be 
	 * represented as double (including booleans and strings). 
	 * @param idx: Element (cell/value) index.
	 */
	public double getElementValue(int idx) {
		// String cells are parsed one at a time; a non-numeric cell throws NumberFormatException.
		// Other non-numeric types go through getNumColumn, which converts the whole column on each
		// call.
		if (column instanceof StringColumn) return Double.parseDouble(column.getString(idx));
		return getNumColumn().getDouble(idx);
	}
	
	/** Return element (or cell) as date-time object. The result is derived from the raw column 
	 * data by automatic conversion. If the current column unit is a time unit, the 
	 * unit will be automatically converted to seconds.
	 * @throws DataTypeException, UnitException
	 */
	public LocalDateTime getElementDateTime(int idx) throws DataTypeException, UnitException {
		if (column instanceof DateTimeColumn) {
			return ((DateTimeColumn)column).get(idx);
		} else if (column instanceof DateColumn) {
			return ((DateColumn)column).get(idx).atStartOfDay();
		} else if (column instanceof TimeColumn) {
			// Time-only values are placed on the epoch day, so a converted time column has the
			// same date in every row.
			return ((TimeColumn)column).get(idx).atDate(LocalDate.EPOCH);
		} else if (isNumeric()) {
			// The element is converted to seconds first. A null result means the unit cannot
			// become a time unit and is reported as UnitException.
			Constant seconds = this.getElement(idx).converted(Unit.SimpleUnit.SEC.asUnit());
			if (seconds == null) {
				throw new UnitException("Cannot convert data series unit to time.");
			}
			// The value is read as seconds since the epoch in UTC, and the cast drops fractional
			// seconds. For example, 90.5 min becomes 5430 s, i.e. 01:30:30 on the epoch day.
			return LocalDateTime.ofEpochSecond((long)seconds.getValue(), 0, ZoneOffset.UTC);
		} else if (this.isString()) {
			// Strings must be in ISO local date-time form; anything else throws
			// DateTimeParseException.
			return LocalDateTime.parse(column.getString(idx));
		} else if (this.isBoolean()) {
			throw new DataTypeException("Cannot convert boolean data series to date/time.");
		} else {
			throw new DataTypeException("Cannot convert unknown data series type to date/time.");
		}
	}
	
	/** Return element (or cell) as date object. The result is derived from the raw column 
	 * data by automatic conversion.
	 * @throws DataTypeException, UnitException
	 */
	public LocalDate getElementDate(int idx) throws DataTypeException, UnitException {
		if (column instanceof DateColumn) {
			return ((DateColumn)column).get(idx);
		} else if (column instanceof TimeColumn) {
			throw new DataTypeException("Cannot convert time data series to date.");
		} else if (this.isString()) {
			// Strings must be ISO dates; anything else throws DateTimeParseException.
			return LocalDate.parse(column.getString(idx));
		} else {
			// Numeric and date-time columns go through getElementDateTime. Numbers are therefore
			// taken as epoch seconds in UTC and cut to the day.
			return getElementDateTime(idx).toLocalDate();
		}
	}
	
	/** Return element (or cell) as time object. The result is derived from the raw column 
	 * data by automatic conversion.
	 * @throws DataTypeException, UnitException
	 */
	public LocalTime getElementTime(int idx) throws DataTypeException, UnitException {
		if (column instanceof TimeColumn) {
			return ((TimeColumn)column).get(idx);
		} else if (column instanceof DateColumn) {
			throw new DataTypeException("Cannot convert date data series to time.");
		} else if (this.isString()) {
			// Strings must be ISO times; anything else throws DateTimeParseException.
			return LocalTime.parse(column.getString(idx));
		} else {
			return getElementDateTime(idx).toLocalTime();
		}
	}
	
	/** Return element (or cell) as string. This string typically consists of the numerical 
	 * value plus the unit of this column. */
	public String getElementString(int idx) {
		if (unit.isUnity()) {
			return getElementValueString(idx);
		} else {
			return getElementValueString(idx) + " " + printUnit();
		}
	}
	
	/** Return element (or cell) value as string. The value is directly derived 
	 * from the internal column without calculations or unit conversion.
	 */
	public String getElementValueString(int idx) {
		// Commas become dots, so "1,5" is returned as "1.5". This also changes commas inside
		// ordinary text.
		return column.getString(idx).replace(',', '.');
	}
	
	/** Return element (or cell) value as string. The value is directly derived 
	 * from the internal column without calculations or unit conversion. 
	 * Numeric values are converted to a string with given format specifier.
	 * @param format: Format specifier (c.f. String.format).
	 */
	public String getElementValueString(int idx, String format) {
		if (this.isNumeric()) {
			return Utils.formatValue(getNumColumn().getDouble(idx), format);
		} else {
			return getElementValueString(idx);
		}
	}
	
	/** Return data type of column data. */
	public ColumnType getDataType() {
		if (column == null) {
			return null;
		}
		return column.type();
	}
	
	/** Check if the column type is a numeric type. */
	public static boolean isNumeric(ColumnType type) {
		return type instanceof IntColumnType || type instanceof LongColumnType || type instanceof ShortColumnType
				|| type instanceof FloatColumnType || type instanceof DoubleColumnType;
	}
	 
	/** Change the data type of the internal data column.
	 * The data will be converted into the new data type.
	 * @param newDataType: Common data type to change into.
	 * @throws DataTypeException
	 * @throws UnitException 
	 */
	public ColumnMetaData changeDataType(ColumnType newDataType) throws DataTypeException, UnitException {
		ColumnType oldDataType = this.getDataType();
		// Returns this unchanged when either type is null or the type already matches.
		if (oldDataType == null || newDataType == null || oldDataType == newDataType) {
			return this;
		}
		
		Message.log(Message.Type.VERBOSE, "Editing data type to " + newDataType.name());
		
		// call conversion methods depending on the specific type
		if (newDataType instanceof StringColumnType) {
			return replaceColumn(column.asStringColumn());
		} else if (isNumeric(newDataType)) {
			return replaceColumnWithNumeric(newDataType);
		} else if (newDataType instanceof BooleanColumnType) {
			return replaceColumnWithBoolean();
		} else if (newDataType instanceof DateTimeColumnType) {
			return replaceColumnWithDateTime();
		} else if (newDataType instanceof DateColumnType) {
			return replaceColumnWithDate();
		} else if (newDataType instanceof TimeColumnType) {
			return replaceColumnWithTime();
		} else {
			throw new DataTypeException("Cannot convert to " + newDataType.name());
		}
	}
	
	/** Replace internal column with a new boolean column.
	 * Underlying numerical data will be converted to boolean type.
	 * @return Converted column.
	 */
	private ColumnMetaData replaceColumnWithBoolean() {
		Selection truthy;
		try {
			truthy = this.getNumColumn().isNotEqualTo(0.);
		} catch (Exception e) {
			// If the column cannot be read as numbers, every row index is selected. Only the
			// string check below can then make a row false.
			truthy = Selection.with(this.size()).flip(0, this.size());
		}
		
		if (this.isString()) {
			// For strings, "false" in any letter case is also false, on top of the numeric test.
			truthy = truthy.and(column.asStringColumn().lowerCase().isNotEqualTo("false"));
		}
		
		return replaceColumn(BooleanColumn.create(this.getName(), truthy, this.size()));
	}
	
	/** Replace internal column with a new date-time column.
	 * Underlying numerical and date data will be converted to date-time type.
	 * @return Converted column.
	 * @throws DataTypeException  
	 * @throws UnitException 
	 */
	private ColumnMetaData replaceColumnWithDateTime() throws DataTypeException, UnitException {
		LocalDateTime[] dateTimes = new LocalDateTime[this.size()];
		// One unconvertible element throws before replaceColumn is reached, so the column stays
		// unchanged. The date and time conversions below behave the same way.
		for (int i=0; i<this.size(); i++) {
			dateTimes[i] = this.getElementDateTime(i);
		}
		return replaceColumn(DateTimeColumn.create(this.getName(), dateTimes));
	}
	
	/** Replace internal column with a new date column.
	 * Underlying numerical and date-time data will be converted to date type.
	 * @return Converted column.
	 * @throws DataTypeException  
	 * @throws UnitException 
	 */
	private ColumnMetaData replaceColumnWithDate() throws DataTypeException, UnitException {
		LocalDate[] dates = new LocalDate[this.size()];
		for (int i=0; i<this.size(); i++) {
			dates[i] = this.getElementDate(i);
		}
		return replaceColumn(DateColumn.create(this.getName(), dates));
	}
	
	/** Replace internal column with a new time column.
	 * Underlying numerical and date-time data will be converted to time type.
	 * @return Converted column.
	 * @throws DataTypeException  
	 * @throws UnitException 
	 */
	private ColumnMetaData replaceColumnWithTime() throws DataTypeException, UnitException {
		LocalTime[] times = new LocalTime[this.size()];
		for (int i=0; i<this.size(); i++) {
			times[i] = this.getElementTime(i);
		}
		return replaceColumn(TimeColumn.create(this.getName(), times));
	}
	
	/** Replace internal column with a new numeric column (integer, long, short, float, double).
	 * Underlying numerical will be converted to selected numeric type. 
	 * @return Converted column.
	 * @throws DataTypeException  
	 */
	private ColumnMetaData replaceColumnWithNumeric(ColumnType numericDataType) throws DataTypeException {
		// getNumColumn parses strings and turns booleans and temporal values into numbers first. A
		// date column, for example, becomes epoch seconds before the cast to the chosen type.
		NumericColumn<?> numCol = getNumColumn();
		
		if (numericDataType instanceof IntColumnType) {
			return replaceColumn(numCol.asIntColumn());
		} else if (numericDataType instanceof LongColumnType) {
			return replaceColumn(numCol.asLongColumn());
		} else if (numericDataType instanceof ShortColumnType) {
			return replaceColumn(numCol.asShortColumn());
		} else if (numericDataType instanceof FloatColumnType) {
			return replaceColumn(numCol.asFloatColumn());
		} else if (numericDataType instanceof DoubleColumnType) {
			return replaceColumn(numCol.asDoubleColumn());
		} else {
			throw new DataTypeException("Unknown numeric data type: " + numericDataType.name());
		}
	}
	
	/** Return number of elements (i.e. data points) in the data series. 
	 * This method calls the size method of the internal tablesaw column.
	 */
	public int size() {
		if (column == null) {
			return 0;
		} else {
			return column.size();
		}
	}
	
	/** Return number of elements (i.e. data points) in the data series which are NOT MISSING. 
	 * This method counts all data points which are non-missing.
	 */
	public int getNumNonMissingElements() {
		if (column == null) {
			return 0;
		} else {
			return column.size() - column.countMissing();
		}
	}
	
	/** Tag data frame to have unsaved changes. */
	public void markDataFrameUnsavedChanges() {
		if (dataframe != null) {
			dataframe.setUnsavedChanges(true);
		}
	}
	
	
	/** Set cell in internal column.
	 * @param idx: Element (cell/value) index.
	 * @param valueStr: Value to set for element in the column.
	 */
	public void set(int idx, String valueStr) {
		// The text is parsed with the column's own parser, so it must fit the column's type.
		this.column.set(idx, valueStr, this.column.parser());
	}
	
	
	/** Create and return sparkline. */
	protected SparkLine createSparkline() {
		// String columns get no sparkline, so callers must handle null.
		if (this.isNumeric() || this.isTemporal() || this.isBoolean()) {
			return new SparkLine(this);
		} else {
			return null;
		}
	}
	
	
	/** Update index of current column in data frame and return updated index.
	 * This method can be used if e.g. columns are added/deleted somewhere in between in the data frame 
	 * and then the index is required for this specific column.
	 */
	public int updateIndexInDataFrame() {
		// A parent data frame is required. Unlike setIndexInDataFrame, this does not mark unsaved
		// changes.
		return dfIdx = dataframe.getTable().columnIndex(column);
	}
	
	/** Substitute magic strings in name to insert meta data from data frame or data series.
	 * @param str: String to process.
	 */
	public String getSubstitutedString(String str) {
		// The index group is greedy, so in "%VL[1] / %VL[2]" it captures "1] / %VL[2". The V case
		// trims it back to the matching bracket.
		final Pattern pattern = Pattern.compile("%" + 
				"(?<type>NM|NS|QY|QS|UT|US|EL|ES|VL|AVG|SUM|CNT|DEV|MAX|MIN|RNG|FST|LST|CHG)" + // type of information
				"(?:\\[(?<idx>.*)\\])?");  // optional index string for VL type
		
		// The data frame's codes are substituted before this column's, so the loop below only sees
		// what remains. A null data frame throws here, and the input comes back unchanged via the
		// catch.
		try {
			// call data frame portion first
			str = dataframe.getSubstitutedString(str);
			
			// interpret string per magic string
			Matcher matcher = pattern.matcher(str);
			int pos = 0;
			while (matcher.find(pos)) {
				String substituteString = matcher.group();
				int start = matcher.start();
				String type = matcher.group("type");
				
				// specify mapping between meta data and replacement text
				char substituteChar = type.charAt(0);
				// A second letter 'S' selects the short form (NS, QS, US, ES). The switch goes by
				// the first letter only, so a new code needs a free first letter or its own check
				// inside a case, as CNT/CHG and MAX/MIN have.
				boolean shortVersion = (type.charAt(1) == 'S');
				String substituteWith;
				switch (substituteChar) {
				case 'N':  // name of the data series
					substituteWith = Utils.shortenString(this.getName(), shortVersion); break;
				case 'Q':  // quantity of the data series
					if (shortVersion) {
						substituteWith = this.getQuantity().symbol;
					} else {
						substituteWith = this.getQuantity().toString();
					} break;
				case 'U':  // unit of the data series
					substituteWith = this.getUnit().print(shortVersion); break;  
				case 'E':  // electrode of the data series
					if (shortVersion) {
						substituteWith = this.getElectrode().shortName;
					} else {
						substituteWith = this.getElectrode().toString();
					} break;
				case 'V':  // (current or specific) value of the data series
					String idxStr = matcher.group("idx");
					int idx = 0;
					if (idxStr != null) {
						// search enclosing parenthesis
						int end = Utils.getClosingParenthesis(idxStr, -1, '[', ']');
						// When a matching bracket is found, only its content is kept. The text to
						// replace is rebuilt as exactly that "%VL[...]" span, and later codes are
						// left for the next iterations.
						if (end != -1) {
							idxStr = idxStr.substring(0, end);
							substituteString = "%VL[" + idxStr + "]";
						}
						
						// interpret nested content
						idxStr = getSubstitutedString(idxStr);
						
						// convert interpreted core as integer using the expression engine
						idx = Expression.toInteger(idxStr);
					}
					// Negative indices count from the end, once only. With 10 rows, "%VL[-1]"
					// reads row 9, while -11 stays out of range and ends in the catch below.
					if (idx < 0) {
						idx += this.size();
					}
					substituteWith = this.getElementValueString(idx, Settings.magicStringNumberFormat); break;
				case 'A':  // (current) average of the data series
					substituteWith = Utils.formatValue(this.getNumColumn().mean(), Settings.magicStringNumberFormat); break;
				case 'S':  // sum of the data series
					substituteWith = Utils.formatValue(this.getNumColumn().sum(), Settings.magicStringNumberFormat); break;
				case 'C':  // number of non-missing data points (CNT) or change between first and last value (CHG)
					if (type.equals("CNT")) {
						substituteWith = String.valueOf(this.getNumNonMissingElements());
					} else {
						NumericColumn<?> numCol = this.getNumColumn();
						// CHG is last minus first: values 3.2 … 4.0 give 0.8. An empty column
						// reads index -1 here and ends in the catch.
						substituteWith = Utils.formatValue(numCol.getDouble(this.size()-1) - numCol.getDouble(0), Settings.magicStringNumberFormat); 
					} break;
				case 'D':  // standard deviation of the data series
					substituteWith = Utils.formatValue(this.getNumColumn().standardDeviation(), Settings.magicStringNumberFormat); break;
				case 'M':  // maximum or minimum of the data series 
					if (type.equals("MAX")) {
						substituteWith = Utils.formatValue(this.getNumColumn().max(), Settings.magicStringNumberFormat); 
					} else {
						substituteWith = Utils.formatValue(this.getNumColumn().min(), Settings.magicStringNumberFormat); 
					} break;
				case 'R':  // range (difference between minimum and maximum) of the data series
					substituteWith = Utils.formatValue(this.getNumColumn().range(), Settings.magicStringNumberFormat); break;
				case 'F':  // first data value in data series
					substituteWith = this.getElementValueString(0, Settings.magicStringNumberFormat); break;
				case 'L':  // last data value in data series
					substituteWith = this.getElementValueString(this.size()-1, Settings.magicStringNumberFormat); break;
				default:
					throw new ParseException("Mismatched magic string type: " + type);
				}
				Message.log(Message.Type.VERBOSE, "Interpret name - Substitute: \"" + substituteString + "\" with: \"" + substituteWith + "\"");
				
				// substitute string
				str = Utils.replaceFirst(str, substituteString, substituteWith, start);
				// Searching resumes after the inserted text. A replacement that itself contains a
				// '%' code is not expanded again, and the loop cannot keep re-matching the same
				// spot.
				pos = start + substituteWith.length();
				// The matcher must be reset because str was replaced. find(pos) then searches the
				// new string from pos.
				matcher.reset(str);
			}
		} 
		catch (Exception ex) {
			Message.logError(ex, "Not possible to create substituted name.");
			// str already holds every substitution made before the failure, so the caller gets a
			// partially substituted string rather than the input.
			return str;
		} 
		
		return str;
	}
	
	
	// conversion method
	/** Convert current column to new unit. If the units only differ by name (and the quantity 
	 * is not temperature), only the unit is replaced. Otherwise the data is recalculated 
	 * by the column function.
	 * @param requestedUnit: Requested unit.
	 * @param inPlace: Data modification is carried out in-place if possible.
	 * @param unchangedIfIncompatible: If requested unit is incompatible with current unit, 
	 *                                 original data and unit will be preserved.
	 */
	public ColumnMetaData convertUnit(Unit requestedUnit, boolean inPlace, boolean unchangedIfIncompatible) {
		// conditions to abort immediately
		if (requestedUnit == null || this.unit.isIdenticalTo(requestedUnit)) {
			return this;
		}
		
		// check if only names are different (units are not strictly identical)
		if (this.unit.isEqualTo(requestedUnit) && 
				this.unit.getQuantity() != Unit.Quantity.TEMPERATURE) {
			// Equal units that differ only in naming are relabelled without touching the data.
			// Temperature always goes through recalculation, because temperature scales can differ
			// by an offset that a relabel would lose.
			this.setUnit(requestedUnit);
			return this;
		}
		
		// convert data unit (create new column)
		ColumnMetaData converted = ColumnFunction.convertColumnUnitWithRecalculation(this, requestedUnit, inPlace);
		
		// With unchangedIfIncompatible false, a failed conversion returns null, so callers must
		// check the result.
		if (converted == null && unchangedIfIncompatible) {
			Message.logWarning("Cannot convert data series \"" + this.getName() + 
					"\" from \"" + this.unit.print() + "\" to \"" + requestedUnit.print() + 
					"\"! Unit will not be converted.");
			return this;
		} else {
			return converted;
		}
	}

	
	// comparison methods
	/** Check if current column and other column are equal w.r.t. data type and all values
	 * @param other: Column to compare.
	 * @return Column data as boolean.
	 * @throws DataTypeException
	 */
	public BooleanColumn equals(ColumnMetaData other) throws DataTypeException {
		// This overloads rather than overrides Object.equals and returns one boolean per row,
		// named "a = b".
		ColumnType thisType = this.getDataType();
		ColumnType otherType = other.getDataType();
		Selection sel;
		
		// Types are compared first, so a numeric and a string column holding the same numbers are
		// unequal in every row.
		if (thisType == otherType) {
			if (this.isNumeric()) {
				sel = this.getNumColumn().isEqualTo(other.getNumColumn());
			} else if (this.isBoolean()) {
				sel = this.getBooleanColumn().isEqualTo(other.getBooleanColumn());
			} else if (this.isString()) {
				sel = this.getStringColumn().isEqualTo(other.getStringColumn());
			} else if (column instanceof DateColumn) {
				sel = ((DateColumn)column).isEqualTo((DateColumn)other.column);
			} else if (column instanceof TimeColumn) {
				sel = ((TimeColumn)column).isEqualTo((TimeColumn)other.column);
			} else if (column instanceof DateTimeColumn) {
				sel = ((DateTimeColumn)column).isEqualTo((DateTimeColumn)other.column);
			} else {
				// should not happen
				throw new DataTypeException("Cannot compare data series with type " + thisType);
			}
		} else {
			// different data types; return empty selection (all false)
			sel = new BitmapBackedSelection();
		}
		
		// create boolean column from selection (selected rows are true, all others false)
		return BooleanColumn.create(this.getName() + " = " + other.getName(), sel, this.size());
	}
	
	
	/** Check if current column and other column are not equal w.r.t. data type and all values
	 * @param other: Column to compare.
	 * @return Column data as boolean.
	 * @throws DataTypeException
	 */
	public BooleanColumn notEquals(ColumnMetaData other) throws DataTypeException {
		// Because equals gives all false on a type mismatch, notEquals gives all true in that
		// case.
		return BooleanColumn.create(this.getName() + " != " + other.getName(), equals(other).isFalse(), this.size());
	}
		
	
	@Override
	public String print() {
		return getName();
	}
}
