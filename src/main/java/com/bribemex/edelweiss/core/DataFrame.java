/*
 * Wraps a Tablesaw table with per-column metadata, an optional linked metadata table, cached spark
 * line images and save/source bookkeeping. It also provides copying, reshaping, export and
 * persistence. Column metadata lives in a map keyed by the table's own column objects. So every
 * operation that inserts, removes, replaces or reorders columns also updates that map, the spark
 * line map and each metadata's stored index. Persistence has two steps: Java serialization stores
 * only the column metadata behind placeholder columns, then readData reads column types, title and
 * tab-separated data and rebinds the saved metadata to the real columns by position. The metadata
 * table is itself a DataFrame, so writing, id repacking and list collection recurse into it.
 */
package com.bribemex.edelweiss.core;

import com.bribemex.edelweiss.exception.ColumnException;
import com.bribemex.edelweiss.exception.IncompatibleItemException;
import com.bribemex.edelweiss.exception.MathsException;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.Settings;
import com.bribemex.edelweiss.gui.SparkLine;
import com.bribemex.edelweiss.workflow.table.DataLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import tech.tablesaw.api.BooleanColumn;
import tech.tablesaw.api.ColumnType;
import tech.tablesaw.api.IntColumn;
import tech.tablesaw.api.NumericColumn;
import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;
import tech.tablesaw.columns.Column;
import tech.tablesaw.io.csv.CsvWriteOptions;
import tech.tablesaw.io.csv.CsvWriter;
import tech.tablesaw.io.html.HtmlWriteOptions;
import tech.tablesaw.io.html.HtmlWriter;

public class DataFrame extends WindowContent {

	/**
	 * Any value other than NONE makes the constructors build spark lines at once, and META stops
	 * writeTableAsNewEntry from recursing into a further metadata table.
	 */
	public static enum Type { NONE, RAW, META, SUMMARY }
	
	private static final long serialVersionUID = 2011947966264097493L;
	
	/**
	 * Transient, so after deserialization this holds only placeholder string columns until
	 * readData swaps in the real data.
	 */
	private transient Table table;
	/**
	 * Keyed by the column objects of the current table; getColumn(int) looks up through
	 * table.column(idx), so a column swapped in the table must be re-keyed here too.
	 */
	private transient HashMap<Column<?>, ColumnMetaData> columnMetaData;
	/**
	 * Companion table whose columns each describe this table with the value at element 0; may be
	 * null.
	 */
	private DataFrame tableMetaData;
	private DataLoader loader;
	/**
	 * Index passed to the loader in getSource; copyFrom sets the loader to null and this to -1, so
	 * a copy reports "N/A" as its source.
	 */
	private int loaderIdx;
	
	
	// not serialized
	private transient HashMap<ColumnMetaData, SparkLine> sparkLines;
	private Type type;
	
	
	/**
	 * Set by the constructors and every mutating method, cleared by writeTableAsNewEntry and when
	 * a table is read back.
	 */
	private boolean unsavedChanges;
	private boolean hasBuffer;	// indicates if there is buffer space for this table

	
	
	
	public DataFrame() {
		this(Table.create());
	}
	
	public DataFrame(Table table) {
		this(table, Type.NONE);
	}
	
	public DataFrame(Type type) {
		this(Table.create(), type);
	}
	
	
	public DataFrame(Table table, Type type) {
		// The cast selects the DataFrame-template overload instead of the varargs one, so a null
		// template means metadata derived from the column headers.
		this(table, type, (DataFrame) null);
	}
	
	public DataFrame(Table table, Type type, ColumnMetaData... templates) {
		this.table = table;
		// Templates are matched to columns by position, so there must be at least as many as the
		// table has columns; with none, a non-empty table fails on templates[0].
		updateColumnMetaDataBasedOnTemplate(templates);
		this.type = type;
		// The spark line map must exist before updateSparkLines, which also needs the column
		// metadata built just above.
		initSparkLines();
		if(type != Type.NONE) updateSparkLines();
		setTableMetaData(null);
		setUnsavedChanges(true);
		setDataLoader(new DataLoader(), 0);
		setHasBuffer(false);
	}
	
	
	public DataFrame(Table table, Type type, 
			DataFrame template) {
		this.table = table;
		// A null template gives default metadata per column; otherwise template column i supplies
		// the properties of column i.
		if(template == null) { updateColumnMetaDataBasedOnHeaders(); }
		else updateColumnMetaDataBasedOnTemplate(template);
		this.type = type;
		initSparkLines();
		if(type != Type.NONE) updateSparkLines();
		setTableMetaData(null);
		setUnsavedChanges(true);
		setDataLoader(new DataLoader(), 0);
		setHasBuffer(false);
	}
	
	
	public DataFrame(String tableName, Type type) {
		this(Table.create(tableName), type);
	}
	
	/**
	 * The type, spark line map and metadata map are set before the loop, because addColumn stores
	 * into both maps and renumbers indices.
	 */
	public DataFrame(String tableName, Type type, ColumnMetaData... columns) {
		this.type = type;
		initSparkLines();
		columnMetaData = new HashMap<>();
		
		table = Table.create(tableName);
		// Each column is copied through addColumn(ColumnMetaData), so the given columns stay
		// untouched and keep their quantity, electrode and unit.
		for(ColumnMetaData column : columns) addColumn(column);
		
		if(type != Type.NONE) updateSparkLines();
		setTableMetaData(null);
		setUnsavedChanges(true);
		setDataLoader(new DataLoader(), 0);
		setHasBuffer(false);
	}
	
	public DataFrame(DataFrame other) {
		copyFrom(other);
	}
	
	/**
	 * Deep copy: the table is copied, and each column's metadata is rebuilt with the same
	 * quantity, electrode and unit but bound to this frame and the copied column. The other
	 * frame's columns are read by position, so its metadata must cover every column. The metadata
	 * table is copied recursively. The result counts as unsaved, unbuffered and without a source.
	 */
	public void copyFrom(DataFrame other) {
		table = other.table.copy();
		columnMetaData = new HashMap<>();
		
		Column<?> col;
		ColumnMetaData cmd;
		
		for(int i=0; i<table.columnCount(); ++i) {
			col = table.column(i);
			cmd = other.getColumn(i);
			columnMetaData.put(col, 
					new ColumnMetaData(
							col, 
							this, 
							i, 
							cmd.getQuantity(), 
							cmd.getElectrode(), 
							cmd.getUnit()
					)
			);
		}
		
		type = other.type;
		initSparkLines();
		updateSparkLines();
		
		DataFrame meta = other.getTableMetaData();
		// Copies the whole chain of metadata tables recursively, since the constructor used calls
		// copyFrom again.
		setTableMetaData(meta == null ? null : new DataFrame(meta));
		setUnsavedChanges(true);			// table has unsaved changes
		setHasBuffer(false);				// table not in buffer
		setDataLoader(null, -1);			// table has no source
	}
	
	
	public void setType(Type t) {
		type = t;
	}
	
	public Type getType() {
		return type;
	}
	
	
	public Table getTable() {
		return table;
	}
	
	public String getSource() {
		// Without a loader the source reads "N/A"; otherwise the loader resolves it from
		// loaderIdx.
		if(loader == null) return "N/A";
		else return loader.getSource(loaderIdx);
	}
	
	
	public DataFrame getTableMetaData() {
		return tableMetaData;
	}
	
	public void setTableMetaData(DataFrame meta) {
		tableMetaData = meta;
	}
	
	
	
	
	/**
	 * Writes one zip entry named after the frame id: per column a type byte and a name line, then
	 * the title line, then the data as tab-separated CSV. readData reads back in exactly this
	 * order. The metadata table follows as its own entry, written only after this entry is closed,
	 * because a zip stream holds one open entry at a time.
	 */
	public void writeTableAsNewEntry(ZipOutputStream zos) throws IOException {
		
		Message.log(Message.Type.VERBOSE, "Writing DataFrame \"" + getTitle() + "\"...");
		
		// Writes the DataFrame to the ZipOutputStream with file title = DataFrame id
		zos.putNextEntry(new ZipEntry(Integer.toString(id)));
		
		// First: write column types and names
		writeColumnTypesToFile(zos);
		
		// Second: write title of table
		Utils.writeLine(zos, this.getTitle());
		
		// Third: write table data
		writeCsv(zos, '\t');
		
		zos.closeEntry();
		
		// A META table never writes a further metadata table, even if it has one.
		if(type != DataFrame.Type.META && tableMetaData != null) 
			tableMetaData.writeTableAsNewEntry(zos); 
		setUnsavedChanges(false);
	}
	
	
	/**
	 * For each column, writes one byte with the position Utils.indexOf gives for its data type in
	 * ColumnType.values(), then its name as a line. OutputStream.write(int) keeps only the low
	 * eight bits of that position.
	 */
	public void writeColumnTypesToFile(OutputStream os) throws IOException {
		int nCols = getNumColumns();
		ColumnMetaData column;
		for(int i=0; i<nCols; ++i) {
			column = getColumn(i);
			
			// Write column type
			os.write(Utils.indexOf(ColumnType.values(), column.getDataType()));
			
			// Write column name
			Utils.writeLine(os, getColumn(i).getName());
		}
	}
	
	
	/**
	 * Reads as many type/name pairs as the table currently has columns. After readObject that
	 * count is the number of placeholder columns, so it must agree with what
	 * writeColumnTypesToFile wrote. Columns sharing a name collapse into one map entry. An end of
	 * stream makes is.read() return -1, which fails as an array index.
	 */
	private HashMap<String, ColumnType> readColumnTypesFromFile(InputStream is) throws IOException {
		HashMap<String, ColumnType> dataTypes = new HashMap<>();
		int nCols = getNumColumns();
		ColumnType dataType;
		String name;
		for(int i=0; i<nCols; ++i) {
			// Read column type
			dataType = ColumnType.values()[is.read()];
			
			// Read column name
			name = Utils.readLine(is);
			
			dataTypes.put(name, dataType);
		}
		return dataTypes;
	}
	
	
	private void readTableFromFileRetainingColumnMetaData(InputStream is, HashMap<String, ColumnType> dataTypes) throws IOException {
		// The title line is applied to the current table first, because getTitle() is then handed
		// to readCsvTable for the new table.
		table.setName(Utils.readLine(is));
		setUnsavedChanges(false);
		
		DataLoader defaultLoader = new DataLoader();
		// A fixed date-time pattern is used for these streams instead of whatever a fresh loader
		// would use.
		defaultLoader.setDateTimeFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		
		Table realTable = defaultLoader.readCsvTable(is, getTitle(), null, dataTypes, true);
		// The parsed table replaces the placeholder one, and the deserialized metadata objects
		// move over to its columns by position.
		transferColumnMetaDataToNewTable(realTable);
		
	}
	
	
	public void addToArrayList(ArrayList<DataFrame> list, boolean includeMetaDataFrame) {
		addToArrayList(list, includeMetaDataFrame, false);
	}
	
	/**
	 * Appends this frame, then optionally walks the metadata chain. With dontAddDuplicates, a
	 * frame already in the list (by equals) stops the walk, so its metadata tables are skipped as
	 * well.
	 */
	public void addToArrayList(ArrayList<DataFrame> list, boolean includeMetaDataFrame, boolean dontAddDuplicates) {
		if(dontAddDuplicates && list.contains(this)) return;
		list.add(this);
		if(!includeMetaDataFrame || tableMetaData == null) return;
		tableMetaData.addToArrayList(list, includeMetaDataFrame, dontAddDuplicates);
	}
	
	
	
	
	/**
	 * Moves each column with exactly one non-missing value into the metadata table, creating a
	 * META table if there is none. Missing entries are dropped, so the moved column holds just
	 * that value. Nothing happens for a null table or one with at most one row.
	 */
	public void putSingleDataRowsInMetaData() {
		if(table == null || table.rowCount() <= 1) return;
		if(tableMetaData == null) tableMetaData = new DataFrame(DataFrame.Type.META);
		Column<?> column;
		ColumnMetaData colMetaData;
		for(int i=0; i<table.columnCount(); ++i) {
			column = table.column(i);
			if(column.size() - column.countMissing() == 1) {
				colMetaData = columnMetaData.get(column);
				// Removal disposes the column's spark line and shifts all later columns one place
				// left.
				removeColumn(i);
				
				// reset the index so that the column is appended at the end of the meta table
				colMetaData.setIndexInDataFrame(-1);
				
				// should preserve the order of the columns
				tableMetaData.addColumn(column.removeMissing(), colMetaData);
				// Revisits the same position, which now holds the next column. With A, B, C and B
				// single-valued, i=1 removes B, C moves to 1, and this step plus ++i checks
				// position 1 again.
				--i;
			}
		}
		// re-initialize the spark lines of the meta table
		tableMetaData.initSparkLines();
	}
	
	
	
	
	
	
	
	
	/* WRITE TABLE TO FILE OR STREAM *****************************************************************************/

	
	
	
	
	
	/**
	 * This writes both the data and the meta data csv to the output stream.
	 * @param os
	 * @param writeMeta
	 * @param separator
	 * @throws IOException
	 */
	public void writeCsv(OutputStream os, boolean writeMeta, char separator) throws IOException {
		// The metadata block, one "name: value" line per metadata column followed by a blank line,
		// comes before the data rows.
		if(writeMeta) writeMetaData(os);
		writeCsv(os, separator);
	}
	
	
	public void writeExcel(OutputStream os, boolean writeMeta) throws IOException {
		// With metadata, the workbook gets two sheets: the data, then the metadata table.
		if(writeMeta && tableMetaData != null) writeXlsx(os, table, tableMetaData.table);
		else writeXlsx(os, table);
	}
	
	
	/**
	 * Writes the tables as sheets of one Excel workbook: a header row with the column names, then the data.
	 * Numbers and booleans are written as such, everything else as text; missing values stay empty.
	 */
	private static void writeXlsx(OutputStream os, Table... tables) throws IOException {
		try(XSSFWorkbook workbook = new XSSFWorkbook()) {
			for(Table t : tables) {
				// WorkbookUtil replaces characters Excel forbids and shortens the name. Two tables
				// with the same name give the same sheet name, which createSheet rejects.
				Sheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(t.name()));
				Row header = sheet.createRow(0);
				for(int c=0; c<t.columnCount(); ++c) header.createCell(c).setCellValue(t.column(c).name());
				for(int r=0; r<t.rowCount(); ++r) {
					// Row 0 holds the header, so data row r goes to sheet row r+1.
					Row row = sheet.createRow(r+1);
					for(int c=0; c<t.columnCount(); ++c) {
						Column<?> col = t.column(c);
						// No cell is created for a missing value, leaving the spreadsheet cell
						// blank.
						if(col.isMissing(r)) continue;
						if(col instanceof NumericColumn) row.createCell(c).setCellValue(((NumericColumn<?>)col).getDouble(r));
						else if(col instanceof BooleanColumn) row.createCell(c).setCellValue(((BooleanColumn)col).get(r));
						else row.createCell(c).setCellValue(col.getString(r));
					}
				}
			}
			workbook.write(os);
		}
	}
	
	
	private void writeMetaData(OutputStream os) throws IOException {
		
		// Writes nothing at all without a metadata table, not even the blank separator line.
		if(tableMetaData == null) return;
		ColumnMetaData col;
		for(int i=0; i<tableMetaData.getNumColumns(); ++i) {
			col = tableMetaData.getColumn(i);
			Utils.writeString(os, col.getName());
			Utils.writeString(os, ": ");
			// Only element 0 of each metadata column is written, since those columns are expected
			// to hold a single value.
			Utils.writeString(os, col.getElementValueString(0));
			Utils.writeString(os, "\r\n");
		}
		Utils.writeString(os, "\r\n");
	}
	
	
	/**
	 * This only writes the data, NOT the meta data csv.
	 * @param os
	 * @param separator
	 */
	public void writeCsv(OutputStream os, char separator) {
		// A table without columns writes nothing, yet writeTableAsNewEntry still writes the title
		// before this.
		if(getNumColumns() == 0) return;
		Message.log(Message.Type.VERBOSE, "Writing CSV table data for DataFrame " + getTitle());
		CsvWriteOptions options = CsvWriteOptions.builder(os).separator(separator).build();
		CsvWriter writer = new CsvWriter();
		// Tablesaw writes a header row with the column names followed by one line per row.
		writer.write(table, options);
	}	
	
	
	
	
	/* COLUMN META DATA INITIALIZATION *****************************************************************************/
		
	
	public void updateColumnMetaDataBasedOnHeaders() {
		// Replaces all metadata with fresh entries that the ColumnMetaData constructor derives
		// from each column alone.
		columnMetaData = new HashMap<>();
		for(int i=0; i<table.columnCount(); ++i) 
			columnMetaData.put(table.column(i), 
					new ColumnMetaData(table.column(i), this, i));
	}
	
	/**
	 * Copies properties from template column i to column i. getColumn returns null past the
	 * template's last column, and that null is passed on to the constructor.
	 */
	protected void updateColumnMetaDataBasedOnTemplate(DataFrame template) {
		columnMetaData = new HashMap<>();
		for(int i=0; i<table.columnCount(); ++i) 
			columnMetaData.put(table.column(i), 
					new ColumnMetaData(table.column(i), this, i, template.getColumn(i)));
	}
	
	protected void updateColumnMetaDataBasedOnTemplate(ColumnMetaData... templates) {
		columnMetaData = new HashMap<>();
		for(int i=0; i<table.columnCount(); ++i) 
			columnMetaData.put(table.column(i), 
					new ColumnMetaData(table.column(i), this, i, templates[i]));
	}
	
	
	
	/**
	 * Rebinds metadata by position: the entry of old column i is moved to new column i and told
	 * its new index. The new table must not have more columns than the old one. The same metadata
	 * objects are reused, so spark lines keyed by them stay valid.
	 */
	private void transferColumnMetaDataToNewTable(Table newTable) {
		Table dummyTable = this.table;
		this.table = newTable;
		HashMap<Column<?>, ColumnMetaData> dummyColumnMetaData = this.columnMetaData;
		columnMetaData = new HashMap<>();
		
		Column<?> column;
		for(int i=0; i<table.columnCount(); ++i) {
			column = table.column(i);
			ColumnMetaData meta = dummyColumnMetaData.get(dummyTable.column(i));
			meta.setColumn(column, i);
			columnMetaData.put(column, meta);
		}
	}
	
	
	
	

	@Override
	public String toString() {
		return getTitle();
	}
	
	@Override
	public String getTitle() {
		// Returns the empty string rather than null when there is no table or no name.
		if(table == null || table.name() == null) return "";
		return table.name();
	}
	
	@Override
	public void setTitle(String title) {
		table.setName(title);
	}

	
	
	
	public int getNumColumns() {
		return table.columnCount();
	}
	
	
	private boolean columnIndexIsOutOfRange(int idx) {
		if(idx < 0 || idx >= table.columnCount()) return true;
		else return false;
	}
	
	
	
	public ColumnMetaData getColumn(int idx) {
		// Out of range gives null instead of an exception, which callers such as renameColumn
		// check for.
		if(columnIndexIsOutOfRange(idx)) return null;
		else return columnMetaData.get(table.column(idx));
	}
	
	
	public ColumnMetaData getColumn(String title) {
		try {
			// Table.column signals an unknown name with IllegalStateException, which is logged and
			// turned into null.
			return columnMetaData.get(table.column(title));
		}catch(IllegalStateException e) {
			Message.logError(e, "Invalid column name.");
			return null;
		}
	}
	
	
	public ColumnMetaData getColumn(Unit.Quantity quantity) {
		// HashMap order is unspecified, so when several columns share the quantity, which one is
		// returned is not tied to column order. The same holds for the two lookups below.
		for(Map.Entry<Column<?>, ColumnMetaData> entry : columnMetaData.entrySet()) 
			if(entry.getValue().getQuantity() == quantity) return entry.getValue();
		return null;
	}
	
	
	public ColumnMetaData getColumn(ColumnMetaData.Electrode electrode) {
		for(Map.Entry<Column<?>, ColumnMetaData> entry : columnMetaData.entrySet()) 
			if(entry.getValue().getElectrode() == electrode) return entry.getValue();
		return null;
	}
	
	
	public ColumnMetaData getColumn(Unit.Quantity quantity, ColumnMetaData.Electrode electrode) {
		for(Map.Entry<Column<?>, ColumnMetaData> entry : columnMetaData.entrySet()) 
			if(entry.getValue().getQuantity() == quantity && entry.getValue().getElectrode() == electrode) return entry.getValue();
		return null;
	}
	
	
	
	public ArrayList<String> getColumnNames() {
		ArrayList<String> columnNames = new ArrayList<>();
		// Names come from the metadata, in table column order.
		for(int i=0; i<getNumColumns(); ++i) 
			columnNames.add(getColumn(i).getName());
		return columnNames;
	}
	
	
	
	
	
	
	protected void initSparkLines() {
		// Replaces the map without disposing the images of the previous one.
		sparkLines = new HashMap<>();
	}
	
	
	/**
	 * Old images are disposed before the map is emptied, so no image outlives its entry. Every
	 * column needs metadata here, and columns whose createSparkline returns null get no entry.
	 */
	public void updateSparkLines() {
		disposeSparkLines();
		sparkLines.clear();
		SparkLine sparkLine;
		for(int i=0; i<getNumColumns(); ++i) {
			sparkLine = getColumn(i).createSparkline();
			if(sparkLine != null) sparkLines.put(getColumn(i), sparkLine);
		}
	}
	
	
	public SparkLine getSparkLine(ColumnMetaData col) {
		return sparkLines.get(col);
	}
	
	
	public void removeAndDisposeSparkLine(ColumnMetaData column) {
		SparkLine sparkLine = sparkLines.remove(column);
		// Removing a column without a spark line, or with null metadata, just removes nothing.
		if(sparkLine != null) sparkLine.disposeImage();
	}
	
	
	/**
	 * Releases the images but keeps the entries; updateSparkLines clears the map afterwards.
	 */
	public void disposeSparkLines() {
		for(SparkLine sparkLine : sparkLines.values()) {
			if(sparkLine != null) sparkLine.disposeImage();
			else Message.log(Message.Type.WARNING, "Null sparkline!");
		}
	}
	
	
	public void createSparkLines() {
		for(SparkLine sparkLine : sparkLines.values()) {
			// Calls getImage on each entry so the images are produced now, not on first display.
			if(sparkLine != null) sparkLine.getImage();
			else Message.log(Message.Type.WARNING, "Null sparkline!");
		}
	}
	
	
	
	
	
	
	
	
	
	
	
	/* TABLE MANIPULATION *****************************************************************************/
	
	
	
	/**
	 * Reduces data table by only including every i-th point, where i is defined by keepFraction.
	 * @param keepFraction A value between 0 (exclusive) and 1 (exclusive).
	 */
	public DataFrame reduced(float keepFraction) throws MathsException {
		// Both bounds are exclusive, so 0 and 1 are rejected.
		if(keepFraction <= 0 || keepFraction >= 1) 
			throw new MathsException("Cannot reduce table data below 0% or above 100%.");
		
		// Rows are taken at fractional steps truncated to int: keepFraction 0.3 gives a step of
		// about 3.33, so positions 0, 3.33, 6.67, 10 pick rows 0, 3, 6 and 10.
		float rowStep = 1/keepFraction;
		
		Table reducedTable = table.emptyCopy();
		for(float i=0f; i<getNumRows(); i+=rowStep) 
			reducedTable.addRow((int) i, table);
		
		// Column order is unchanged, so this frame serves as a positional template for the column
		// metadata; the metadata table is deep-copied below.
		DataFrame df = new DataFrame(reducedTable, DataFrame.Type.RAW, this);
		df.setTitle(getTitle() + " (reduced)");
		
		if(tableMetaData != null) 
			df.setTableMetaData(new DataFrame(tableMetaData));
		
		return df;
	}
	
	
	
	public ArrayList<DataFrame> splitByColumn(ColumnSelection splitCol) {
		
		ArrayList<DataFrame> result = new ArrayList<>();
		
		try {
			
			ColumnMetaData column = splitCol.getColumn();
			String splitName = column.getName();
			// splitOn groups rows by the values of the categorical column; each resulting table's
			// name is taken as its split value below.
			List<Table> tables = table.splitOn(column.getCategoricalColumn()).asTableList();
			
			if(tables.isEmpty()) throw new ColumnException("Empty table list after splitting.");
			
			String splitValue;
			DataFrame df, meta;
			for(Table t : tables) {
				splitValue = t.name();
				// A part whose split value is "x" is named "<table> (<column> = x)".
				t.setName(table.name() + " (" + splitName + " = " + splitValue + ")");
				
				// Built with NONE, so no spark lines are made for the parts.
				df = new DataFrame(t, Type.NONE, this);
				
				meta = new DataFrame(Type.META);
				df.setTableMetaData(meta);
				
				// copy the meta data table as extra copy
				if(tableMetaData != null) meta.copyFrom(tableMetaData);
				
				// Records the split value in the part's own metadata, appended after the copied
				// columns.
				meta.addColumn(StringColumn.create(splitName, splitValue));
				
				result.add(df);
			}
			
		}catch(Exception e) {
			// Any failure leaves the result holding only this frame, so callers always get at
			// least one table.
			Message.logError(e, "Table could not be split!");
			result.clear();
			result.add(this);		// at least contain the master table
		}
		
		return result;
	}
	
	
	
	
	/**
	 * Adds the given column to the end of the data table.
	 * @param column
	 */
	public ColumnMetaData addColumn(Column<?> column) {
		return addColumn(column, table.columnCount());
	}
	
	
	/**
	 * insertColumn shifts later columns right, and their stored indices are renumbered from idx+1.
	 * Inserting X at 1 into A, B, C gives A, X, B, C, with B renumbered to 2 and C to 3.
	 */
	public ColumnMetaData addColumn(Column<?> column, int idx) {
		table.insertColumn(idx, column);
		ColumnMetaData meta = new ColumnMetaData(column, this, idx);
		columnMetaData.put(column, meta);
		// The spark line is stored even when createSparkline returns null; disposeSparkLines logs
		// a warning for such entries.
		sparkLines.put(meta, meta.createSparkline());
		updateColumnMetaDataIndices(idx+1);
		setUnsavedChanges(true);
		return meta;
	}
	
	
	public ColumnMetaData addColumn(ColumnMetaData columnMetaData) {
		return addColumn(columnMetaData, table.columnCount());
	}
	
	
	public ColumnMetaData addColumn(ColumnMetaData columnMetaData, int idx) {
		// The template's column is copied, so this frame never shares column data with the
		// template's frame.
		return addColumn(columnMetaData.getColumn().copy(), idx, columnMetaData);
	}
	
	
	/**
	 * Inserts the column at the template's index and copies unit, quantity and electrode from the template.
	 * @param column
	 * @param template
	 * @return
	 */
	public ColumnMetaData addColumn(Column<?> column, ColumnMetaData template) {
		// Uses the template's own position. A stale or negative index such as -1 ends in an append
		// through the clamping below.
		int idx = template.getIndexInDataFrame();
		return addColumn(column, idx, template);
	}
	
	
	/**
	 * Copies properties from template (only unit, quantity and electrode, NOT the index).
	 * @param column
	 * @param idx
	 * @param template
	 * @return
	 */
	public ColumnMetaData addColumn(Column<?> column, int idx, ColumnMetaData template) {
		// Indices below 0 or past the end become an append.
		if(idx < 0 || idx>table.columnCount()) idx = table.columnCount();
		ColumnMetaData meta = addColumn(column, idx);
		
		// MUST NOT transfer the indices, since column number can 
		// be different in source table (i.e. table from which meta was created)
		
		meta.setQuantity(template.getQuantity());
		meta.setElectrode(template.getElectrode());
		meta.setUnit(template.getUnit());		
		
		updateColumnMetaDataIndices(idx+1);
		setUnsavedChanges(true);
		return meta;
	}
	
	
	
	public void appendDataFrameAsRows(DataFrame df) throws ColumnException {
		
		// IMPORTANT: read note below in appendedDataFramesAsRows.
		
		if(df.getNumColumns() < getNumColumns()) 
			throw new ColumnException("The table has too few data series to append.");
		else if(df.getNumColumns() > getNumColumns()) 
			Message.logWarning("Appending table row-wise to table with fewer data series.");
		
		appendRowsByIndex(table, df.table);
		setUnsavedChanges(true);
	}
	
	
	
	/**
	 * If the same table is included several times or if tables have different columns 
	 * order (i.e. columns with same name amount but not order), 
	 * the tables CANNOT be joined! The table append code just 
	 * merges by column order, NOT column names (and hence considers the data types).
	 * @param dfs
	 * @return
	 * @throws IncompatibleItemException
	 */
	public DataFrame appendedDataFramesAsRows(ArrayList<DataFrame> dfs) throws IncompatibleItemException {
		
		ArrayList<Table> tables = new ArrayList<>();
		for(DataFrame df : dfs) tables.add(df.getTable());

		try {
			// Works on a copy, so this frame is unchanged even if a later table fails partway.
			Table appended = table.copy();
			for(Table t : tables) appendRowsByIndex(appended, t);
			return new DataFrame(appended, 
					DataFrame.Type.RAW, this);
		}catch(IndexOutOfBoundsException | IllegalArgumentException e) {
			throw new IncompatibleItemException("All tables must have the same data series with identical data types.");
		}
	}
	
	
	/** Appends the rows of another table to a table, matching the columns by index, not by name. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void appendRowsByIndex(Table table, Table rows) {
		// The raw cast lets append accept a column whose element type the compiler cannot check.
		// Rows must have at least as many columns as the target.
		for(int i=0; i<table.columnCount(); ++i) ((Column) table.column(i)).append(rows.column(i));
	}
	
	
	public DataFrame appendedDataFramesAsColumns(ArrayList<DataFrame> dfs) {
		// Starts from a deep copy, and each frame's columns are copied onto its end with their
		// quantity, electrode and unit.
		DataFrame result = new DataFrame(this);
		for(DataFrame df : dfs) result.addColumns(df);
		return result;
	}
	
	
	
	
	public DataFrame transposed() {
		// No template is passed, because transposing changes the columns; metadata is derived from
		// the new headers.
		DataFrame df = new DataFrame(table.transpose(), DataFrame.Type.RAW);
		df.setTitle(getTitle() + " (transposed)");
		
		if(tableMetaData != null) 
			df.setTableMetaData(new DataFrame(tableMetaData));
		
		return df;
	}
	
	
	
	public void addColumns(DataFrame df) {
		// Columns are appended in the other frame's order.
		for(int i=0; i<df.getNumColumns(); ++i) addColumn(df.getColumn(i));
	}
	
	
	public void addColumns(DataFrame df, int[] columnIndices) {
		for(int i=0; i<columnIndices.length; ++i) 
			addColumn(df.getColumn(columnIndices[i]));
	}
	
	
	public void addColumns(DataFrame df, int[] columnIndices, int idx) {
		// Each column is inserted at the same idx in reverse, so they end up in the given order:
		// indices {2, 5} at 0 insert 5 first, then 2 in front of it.
		for(int i=columnIndices.length-1; i>=0; --i) 
			addColumn(df.getColumn(columnIndices[i]), idx);
	}
	
	
	
	
	/**
	 * Copies properties from template (index, name, unit, quantity, and electrode).
	 * @param template
	 */
	public ColumnMetaData replaceColumn(ColumnMetaData template) {
		// The template's index decides which column is replaced, and the old metadata and spark
		// line are dropped. Other indices stay valid, because the column count does not change.
		int idx = template.getIndexInDataFrame();
		
		ColumnMetaData old = columnMetaData.remove(table.column(idx));
		removeAndDisposeSparkLine(old);
		
		Column<?> column = template.getColumn();
		table.replaceColumn(idx, column);
		
		ColumnMetaData meta = new ColumnMetaData(column, 
				this, 
				idx, 
				template.getQuantity(), 
				template.getElectrode(), 
				template.getUnit());
		
		columnMetaData.put(column, meta);
		sparkLines.put(meta, meta.createSparkline());
		setUnsavedChanges(true);
		return meta;
	}
	
	
	/**
	 * Removes the column and disposes its SparkLine.
	 * @param idx
	 */
	public boolean removeColumn(int idx) {
		if(columnIndexIsOutOfRange(idx)) return false;
		
		Column<?> column = table.column(idx);
		ColumnMetaData meta = columnMetaData.remove(column);
		// Removing null metadata from the spark line map is harmless if the column had none.
		removeAndDisposeSparkLine(meta);
		
		table.removeColumns(idx);
		// Columns after idx moved one place left and are renumbered from idx.
		updateColumnMetaDataIndices(idx);
		setUnsavedChanges(true);
		return true;
	}



	
	public void removeColumns(int[] indices) {
		Column<?> column;
		ColumnMetaData meta;
		// All metadata is removed before the table changes, because the lookups go by positions
		// that shift once columns are gone.
		for(int i=0; i<indices.length; ++i) {
			column = table.column(indices[i]);
			meta = columnMetaData.remove(column);
			removeAndDisposeSparkLine(meta);
		}
		
		table.removeColumns(indices);
		// Several positions may have shifted, so every remaining column is renumbered.
		updateColumnMetaDataIndices();
		setUnsavedChanges(true);
	}
	
	
	
	/* COLUMN MANIPULATION *****************************************************************************/
	
	
	public boolean renameColumn(int idx, String name) {
		// The rename goes through the metadata; false means the index is out of range.
		ColumnMetaData column = getColumn(idx);
		if(column == null) return false;
		column.setName(name);
		return true;
	}
	

	
	private void updateColumnMetaDataIndices() {
		updateColumnMetaDataIndices(0);
	}
	
	

	private void updateColumnMetaDataIndices(int startIdx) {
		// Each column from startIdx onward must have a metadata entry.
		for(int i=startIdx; i<table.columnCount(); ++i) 
			columnMetaData.get(table.column(i)).setIndexInDataFrame(i);
	}
	
	
	
	
	
	/* HTML GENERATION *****************************************************************************/
	
	
	@Override
	public String createHTMLBody() {
		// Renders at most 50 rows through Tablesaw's HTML writer and notes the rest: 120 rows give
		// the first 50 and "+70 more rows omitted...".
		StringBuilder html = new StringBuilder();
		html.append("<h3>").append(getTitle()).append("</h3>\r\n");
		
		int maxNumRows = 50;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		HtmlWriteOptions options = HtmlWriteOptions.builder(baos).build();
		HtmlWriter writer = new HtmlWriter();
		writer.write(table.first(maxNumRows), options);
		
		html.append(baos.toString(Charset.forName("utf-8")));
		
		if(getNumRows() > maxNumRows) 
			html.append("<i>+").append(getNumRows() - maxNumRows).append(" more rows omitted...</i>\r\n");
	
		return html.toString();
	}
	
	
	
	
	
	
	
	
	
	

	public boolean hasUnsavedChanges() {
		return unsavedChanges;
	}

	
	public void  setUnsavedChanges(boolean unsavedChanges) {
		this.unsavedChanges = unsavedChanges;
	}

	
	public boolean hasBuffer() {
		return hasBuffer;
	}

	
	public void setHasBuffer(boolean hasBuffer) {
		this.hasBuffer = hasBuffer;
	}

	
	
	public DataLoader getDataLoader() {
		return loader;
	}

	
	public void setDataLoader(DataLoader loader, int idx) {
		this.loader = loader;
		loaderIdx = idx;
	}

	
	public int getDataLoaderIdx() {
		return loaderIdx;
	}





	public void setTable(Table t) {
		// Column metadata and spark lines are left as they are, while getColumn looks them up by
		// the new table's column objects.
		table = t;
		setUnsavedChanges(true);
	}
	
	
	public int getNumRows() {
		return table.rowCount();
	}


	@Override
	public String print() {
		return table.print();
	}


	public boolean isEmpty() {
		return table.isEmpty();
	}

	
	
	public ArrayList<ColumnSelection> getColumns(int[] columnIndices) {
		// A null index array selects every column.
		if(columnIndices == null) return getAllColumns();
		ArrayList<ColumnSelection> columns = new ArrayList<>();
		for(int i=0; i<columnIndices.length; ++i) 
			columns.add(new ColumnSelection(this, columnIndices[i]));
		return columns;
	}
	
	
	
	public ArrayList<ColumnSelection> getAllColumns() {
		ArrayList<ColumnSelection> columns = new ArrayList<>();
		for(int i=0; i<getNumColumns(); ++i) columns.add(new ColumnSelection(this, i));
		return columns;
	}


	
	@Override
	protected int repackIDs(int newID) {
		id = newID;
		if(tableMetaData != null) {
			Message.log(Message.Type.VERBOSE, "> New ID " + (newID+1) + " for meta data table " + tableMetaData.getTitle());
			return tableMetaData.repackIDs(newID + 1);
		}else return newID + 1;
	}
	
	
	
	
	
	
	
	
	/* SERIALIZATION OF TABLE *****************************************************************************/
	// The table itself is transient; only the column meta data is serialized,
	// and the table data is read separately via readData.
	
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Default fields go first, including the metadata table, which serializes through this
		// same method. Then come the column count through Utils.writeShort and each column's
		// metadata in table order; readObject reads them in this order.
		out.defaultWriteObject();
		
		Utils.writeShort(out, getNumColumns());
		for(int i=0; i<getNumColumns(); ++i) out.writeObject(getColumn(i));
	}
	
	
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		
		initSparkLines();
		// Builds one placeholder string column per stored metadata object, so column count, order
		// and metadata survive until readData brings the real columns.
		table = Table.create("Table");
		columnMetaData = new HashMap<>();
		
		StringColumn dummyColumn;
		ColumnMetaData cmd;
		int nCols = Utils.readShort(in);
		for(int i=0; i<nCols; ++i) {
			dummyColumn = StringColumn.create("Dummy column " + i);
			cmd = (ColumnMetaData) in.readObject();
			columnMetaData.put(dummyColumn, cmd);
			table.addColumns(dummyColumn);
		}
	}
	
	
	/**
	 * Must follow readObject on the same frame, reading an entry in the layout written by
	 * writeTableAsNewEntry. The placeholder column count decides how many type entries are read.
	 */
	public void readData(InputStream is) throws IOException {
		// First: read column types
		HashMap<String, ColumnType> dataTypes = readColumnTypesFromFile(is);
		
		// Second: read table from is
		readTableFromFileRetainingColumnMetaData(is, dataTypes);
		
		// Third: update spark lines and IDs
		updateSparkLines();
		updateNextID();
	}
	
	
	
	
	public void reorderColumns(String[] columnNames) {
		table = table.reorderColumns(columnNames);
		// Stored indices are renumbered from 0 to match the new order.
		updateColumnMetaDataIndices();
	}
	
	
	
	public DataFrame resized(int size) {
		Table resizedTable = table.emptyCopy();
		
		int start, end;
		// A positive size keeps the first rows and pads with empty rows at the end. A zero or
		// negative size keeps the last |size| rows and pads at the front.
		if(size > 0) {
			start = 0;
			end = Math.min(size, getNumRows());
		}else {
			start = getNumRows() + size;
			end = getNumRows();		
		}
		
		// Pads the front when more rows are requested than exist: 3 rows and size -5 give start
		// -2, so two empty rows come first and then rows 0 to 2, for 5 rows.
		for(;start<0;++start) resizedTable.appendRow();
		for(int i=start;i<end; ++i) resizedTable.addRow(i, table);
		// Pads the end for a positive size above the row count: 3 rows and size 5 append rows 3
		// and 4 empty. A negative size never enters this loop.
		for(int i=getNumRows();i<size; ++i) resizedTable.appendRow();
			
		
		DataFrame df = new DataFrame(resizedTable, DataFrame.Type.RAW, this);
		df.setTitle(getTitle() + " (resized)");
		
		if(tableMetaData != null) 
			df.setTableMetaData(new DataFrame(tableMetaData));
		
		return df;
	}
	
	
	
	
	public DataFrame createInfo() {
		// Each value becomes a one-row column, giving a one-row information table.
		ColumnMetaData name = new ColumnMetaData(StringColumn.create("Table name", getTitle()));
		ColumnMetaData source = new  ColumnMetaData(StringColumn.create("Source", getSource()));
		ColumnMetaData type = new  ColumnMetaData(StringColumn.create("Type", getType().toString()));
		ColumnMetaData numCols = new ColumnMetaData(IntColumn.create("Number of data series", new int[]{getNumColumns()}));
		ColumnMetaData numRows = new ColumnMetaData(IntColumn.create("Number of rows", new int[]{getNumRows()}));
		
		return new DataFrame(getTitle() + " - Information", 
				DataFrame.Type.RAW, 
				name, 
				source, 
				type,
				numCols, 
				numRows);
	}
	
	
	public String getSubstitutedString(String str) {
		try {
			
			Pattern pattern = Pattern.compile("%(?<type>T|MD|DS|SER|ROW)(?<by>[IN])(?:\\[(?<arg>.*)\\])?");
			Matcher matcher = pattern.matcher(str);
			
			
			String type, arg, by, substituteString, substituteWith;
			int idx, argEnd, paramStart, paramEnd;
			boolean byIdx;
			String[] names;
			ColumnMetaData mdCol;
			String param;
			int start, pos = 0;
			
			while (matcher.find(pos)) {
				substituteString = matcher.group();
				start = matcher.start();
				substituteWith = "";
				
				type = matcher.group("type");
				arg = matcher.group("arg");
				by = matcher.group("by");
				byIdx = by.equals("I");
				
				if(type.equals("T")) {
					// The I/N letter reaches Utils.shortenString as its flag, true for N.
					substituteWith = Utils.shortenString(getTitle(), !byIdx);
				}
				else if(type.equals("SER")) {
					substituteWith = String.valueOf(getNumColumns());
				}
				else if(type.equals("ROW")) {
					substituteWith = String.valueOf(getNumRows());
				}
				else {
					boolean md = type.equals("MD");		
					
					// Now find matching "]"
					argEnd = Utils.getClosingParenthesis(arg, -1, '[', ']');
					
					// Update start of parameter search
					paramStart = matcher.end("arg") + 1;
					
					/*
					 * Example:
					 * %DSN[_a(_b)]{Unit}
					 *         ^
					 *         matcher.end("arg")
					 *         
					 *          ^
					 *         matcher.start("arg") + 1
					 */
					
					if(argEnd != -1) {
						
						arg = arg.substring(0, argEnd);
						
						// The argument starts just after '[', so start("arg") + argEnd is the
						// closing ']' and the character after it is where a {parameter} may begin.
						paramStart = matcher.start("arg") + 1 + argEnd;
					}
					
					param = null;
					
					if(paramStart < str.length() && str.charAt(paramStart) == '{') {
						// Find matching "}"
						paramEnd = Utils.getClosingParenthesis(str, paramStart, '{', '}');
						// The parameter is kept only when its '{' has a matching '}'.
						if(paramEnd != -1) param = str.substring(paramStart + 1, paramEnd);
					}
										
					
					// The exact placeholder text is rebuilt, because the regex match may reach
					// past the real closing bracket and never includes the {parameter}. For
					// "%DSN[Voltage]{Unit}" this gives that same string, to be replaced by the
					// "Voltage" column's substitution for "Unit".
					substituteString = "%" + type + by + "[" + arg + "]";
					if(param != null) substituteString += "{" + param + "}";
					
					// Placeholders nested in the argument are resolved first, so "%MDN[%TN]" looks
					// up the metadata column named after the table's title.
					arg = getSubstitutedString(arg);
					
					if(byIdx) {
						// The substituted argument is evaluated as an integer index, into the
						// metadata table for MD and into this frame for DS.
						idx = Expression.toInteger(arg);
						if(md) substituteWith = tableMetaData.getColumn(idx).getElementValueString(0, Settings.magicStringNumberFormat);
						else substituteWith = getColumn(idx).getSubstitutedString(param);
					}else {
						if(md) {
							// Several ';'-separated candidate names may be given, and the first
							// one present in the metadata wins. If none is present, the
							// placeholder becomes empty.
							names = arg.split(";");
							for(String name : names) {
								mdCol = tableMetaData.getColumn(name);
								if(mdCol != null) {
									substituteWith = mdCol.getElementValueString(0, Settings.magicStringNumberFormat);
									break;
								}
							}
						}else substituteWith = getColumn(arg).getSubstitutedString(param);
					}
				}
								
				Message.log(Message.Type.VERBOSE, "Interpret meta data - Substitute: \"" + substituteString + "\" with: \"" + substituteWith + "\"");
				str = Utils.replaceFirst(str, substituteString, substituteWith, start);
				// Scanning resumes after the inserted text, so substituted text is not expanded
				// again. The matcher is reset because str has changed.
				pos = start + substituteWith.length();
				// MUST reset it, else just found it again...
				matcher.reset(str);
				Message.log(Message.Type.VERBOSE, "Output string: " + str);
			}
			
			return str;
		}catch(Exception e) {
			Message.logError(e, "Not possible to create substituted name for table.");
			// On any failure the string is returned as far as it had been substituted.
			return str;
		}
	}
	
	
	
	
	public void removeEmptyColumns() {
		ArrayList<Integer> emptyCols = new ArrayList<>();
		
		// Indices are collected first and removed in one call, because removing one at a time
		// would shift the rest.
		for(int i=0; i<getNumColumns(); ++i) 
			if(getColumn(i).getNumNonMissingElements() == 0) emptyCols.add(i);
		
		removeColumns(emptyCols.stream().mapToInt(i->i).toArray());
	}
	
	
	
	public void setColumnUnitsFromNames() {
		// Each column's unit object is updated in place from its column name.
		for(Column<?> col : table.columns()) 
			columnMetaData.get(col).getUnit().setFromColumnName(
					col.name());
	}
	
	
	public DataFrame sorted(String... columnNames) {
		Table sortedTable = table.sortOn(columnNames);
		sortedTable.setName(getTitle() + " (sorted)");
		
		// Sorting keeps the column order, so this frame serves as a positional template for the
		// column metadata.
		return new DataFrame(sortedTable, DataFrame.Type.RAW, this);
	}
	
}
