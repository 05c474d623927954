/*
 * Parses a binary module-based measurement file. After checking the file magic, read scans for
 * each module marker, reads its header into the module fields and dispatches on the header's short
 * name. Data modules become one Tablesaw table each, appended to tables; log modules add
 * single-value string columns to metaDataTable; any other module is skipped by its stated length.
 * Column layouts come from a static ID map, loaded from a tab-separated definition file by the
 * first reader built while the map is null and shared by all later instances. The header fields
 * and column IDs are overwritten by each module, so a module's header must be read before its
 * body.
 */
package com.bribemex.edelweiss.workflow.table.loading;

import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.DataTypeException;
import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.gui.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.HashMap;

import tech.tablesaw.api.BooleanColumn;
import tech.tablesaw.api.ColumnType;
import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.FloatColumn;
import tech.tablesaw.api.IntColumn;
import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;
import tech.tablesaw.columns.Column;
import tech.tablesaw.columns.SkipColumnType;
import tech.tablesaw.columns.numbers.DoubleColumnType;
import tech.tablesaw.columns.numbers.FloatColumnType;
import tech.tablesaw.columns.numbers.IntColumnType;

/**
 * FileReader for loading data from ".mpr" (Biologic Modular Record) files.
 * Data modules are read into tables, log modules into the metadata table.
 *
 */
public class BiologicFileReader extends FileReader {
	private static final String fileMagic = "BIO-LOGIC MODULAR FILE";
	private static final String moduleMagic = "MODULE";
	/**
	 * The short-name magics are padded with spaces to the full ten bytes read by readModuleHeader,
	 * because equals compares them exactly.
	 */
	private static final String dataMagic = "VMP data  ";
	private static final String logMagic = "VMP LOG   ";
	private static final String dataTypeDefinitionFile = "mprids";
	
	/**
	 * Module header state is reset by every readModuleHeader call and read by the module body
	 * readers that follow.
	 */
	private String moduleShortName = "";
	private String moduleLongName = "";
	private String moduleDate = "";
	private int moduleLength = 0;
	private int moduleVersion = 0;
	
	/**
	 * These hold the values of the last data module read, which is why the final log line speaks
	 * of the last table.
	 */
	private int numDataPoints = 0;
	private int numColumns = 0;
	private int[] columnID = new int[0];
	
	/**
	 * Shared by all instances and filled lazily on first construction; maps a column ID to its
	 * length, type and name.
	 */
	private static HashMap<Integer, DataType> dataTypes = null;
	
	/**
	 * One column definition. The constructor registers the instance in dataTypes, so a later line
	 * with the same ID replaces an earlier one. For flag types, dataLength is used as a bit mask,
	 * not as a byte count.
	 */
	private class DataType {
		private String name;
		private int id;
		private int dataLength;
		private ColumnType type;
		
		private DataType(int id, int dataLength, ColumnType type, String name) {
			this.name = name;
			this.dataLength = dataLength;
			this.type = type;
			this.id = id;
			dataTypes.put(id, this);
		}
	}
	
	public BiologicFileReader(String filename, Table metaDataTable) throws IOException {
		super(filename, metaDataTable);
		if (dataTypes == null) { readDataTypesFromFile(); }
	}
	
	/**
	 * Modules are handled strictly in file order until readUntilNextOccurrence reports no further
	 * marker.
	 */
	@Override
	protected void read() throws ParseException, IOException, DataTypeException {
		Message.log(Message.Type.VERBOSE, "Reading Biologic raw data file...");
		readFileMagic();
		while(readUntilNextOccurrence(moduleMagic)) {
			readModuleHeader();
			if (moduleShortName.equals(dataMagic)) {
				readDataModule();
			}
			else if (moduleShortName.equals(logMagic)) {
				readLogModule();
			}
			else {
				// The module is a "technique module" which describes the settings of the measurement, prescribed by the user.
				// Also, any other unknown module (might exist) is skipped.
				skipModule();
			}
		}
		Message.log(Message.Type.INFO, "Done reading Biologic raw data file. " + tables.size() + " data module(s) found. The "
				+ "last table has " + numColumns + " data series and " + numDataPoints + " rows.");
	}
	
	private void readFileMagic() throws IOException, ParseException {
		if (compareToString(fileMagic)) {
	    	Message.log(Message.Type.VERBOSE, "Verified Biologic file magic: " + fileMagic);
	    }
	    else {
	    	throw new ParseException("Biologic file does not have the right magic.");
	    }
	}
	
	/**
	 * Reads 10 bytes of short name, 25 of long name and a 4-byte length field. A field of -1 means
	 * an 8-byte length and a 4-byte version follow. Otherwise no version is present, and -1 is
	 * stored in moduleVersion to mark this older layout for the module readers. Both layouts end
	 * with an 8-byte date.
	 */
	private void readModuleHeader() throws IOException {
		moduleShortName = new String(is.readNBytes(10));
		moduleLongName = new String(is.readNBytes(25));
		int lengthField = readInt(4);
		if (lengthField == -1) {
			moduleLength = readInt(8);
			moduleVersion = readInt(4);
		}
		else {
			moduleLength = lengthField | (readInt(4) << 32);
			moduleVersion = -1;
		}
		moduleDate = new String(is.readNBytes(8));
		
		Message.log(Message.Type.VERBOSE, "-- Module header --");
		Message.log(Message.Type.VERBOSE, "Short name: " + moduleShortName);
		Message.log(Message.Type.VERBOSE, "Long name: " + moduleLongName);
		Message.log(Message.Type.VERBOSE, "Length: " + moduleLength);
		Message.log(Message.Type.VERBOSE, "Version: " + moduleVersion);
		Message.log(Message.Type.VERBOSE, "Date: " + moduleDate);
	}
	
	/**
	 * Builds one table from the column ID list and row data that follow the header, checking the
	 * declared size first. The column count is one byte wide in the older header layout and two
	 * bytes wide otherwise.
	 */
	private void readDataModule() throws IOException, DataTypeException, ParseException {
		Message.log(Message.Type.VERBOSE, "[[ Data module ]]");
		if (moduleVersion != 11) {
			Message.logWarning("Unsupported data module version (" + moduleVersion + "), data might not load correctly.");
		}
		
		numDataPoints = readInt(4);
		if (moduleVersion == -1) {
			numColumns = readInt(1);
		}
		else {
			numColumns = readInt(2);
		}
		Message.log(Message.Type.VERBOSE, "Number of data points: " + numDataPoints);
		Message.log(Message.Type.VERBOSE, "Number of data series: " + numColumns);
		
		columnID = new int[numColumns];
		Column[] columns = new Column[numColumns];
		String[] columnNames = new String[numColumns];
		
		// Construct Tablesaw columns from the data types encountered.
		// The flags are dynamically assigned to boolean columns, with separate type "Skip".
		for (int i = 0; i < numColumns; i++) {
			columnID[i] = readInt(2);
		}
		
		// The data points of all known columns have to fit into the module.
		long rowBytes = 0;
		boolean rowHasFlagByte = false;
		for (int i = 0; i < numColumns; i++) {
			DataType type = dataTypes.get(columnID[i]);
			if (type == null) { continue; }
			if (type.type instanceof SkipColumnType) {
				rowHasFlagByte = true;
			}
			else {
				rowBytes += type.dataLength;
			}
		}
		if (rowHasFlagByte) { rowBytes++; }
		// The check runs before any column is allocated, so a corrupt or negative point count
		// cannot make the reader allocate oversized columns. The multiplication is done in long to
		// avoid int overflow.
		if (numDataPoints < 0 || (long) numDataPoints * rowBytes > moduleLength) {
			throw new ParseException("Invalid number of data points in data module: " + numDataPoints);
		}
		
		boolean flagBytePresent = false;
		int flag = 0;
		// Unknown IDs were passed over in the size check but stop the load here, after all of them
		// have been logged.
		for (int i = 0; i < numColumns; i++) {
			DataType type = dataTypes.get(columnID[i]);
			if (type == null) {
				logAllUnknownColumnIDs();
				throw new ParseException("Unknown column IDs encountered (see message log). Please add them to \"" + dataTypeDefinitionFile + "\".");
			}
			columnNames[i] = type.name;
			Message.log(Message.Type.VERBOSE, String.format("Column %d (ID=0x%04X, length=%d): %s", i, columnID[i], type.dataLength, type.name));
			// Flag columns take their values from the shared flag byte. The column with ID 1 keeps
			// the masked integer, and every other flag column becomes a boolean.
			if (type.type instanceof SkipColumnType) {
				flagBytePresent = true;
				if (type.id == 1) {
					columns[i] = IntColumn.create(type.name, numDataPoints);
				}
				else {
					columns[i] = BooleanColumn.create(type.name, numDataPoints);
				}
			}
			else if (type.type instanceof IntColumnType) {
				columns[i] = IntColumn.create(type.name, numDataPoints);
			}
			else if (type.type instanceof FloatColumnType) {
				columns[i] = FloatColumn.create(type.name, numDataPoints);
			}
			else if (type.type instanceof DoubleColumnType) {
				columns[i] = DoubleColumn.create(type.name, numDataPoints);
			}
			else {
				throw new DataTypeException("Unsupported data type for column " + type.name + ": " + type.type.name());
			}
		}
		
		skipUntilNonZero();
		int dataIdx;
		// Rows are stored column after column in ID-list order. Each read uses the column's byte
		// width, so the row layout must match the definition file exactly.
		for (dataIdx = 0; dataIdx < numDataPoints; dataIdx++) {
			// One flag byte per row is read before the other values of that row and used by all of
			// its flag columns.
			if (flagBytePresent) {
				flag = is.read();
			}
			for (int colIdx = 0; colIdx < numColumns; colIdx++) {
				DataType type = dataTypes.get(columnID[colIdx]);
				if (type.type instanceof SkipColumnType) {
					// The flag byte is ANDed with the column's mask without shifting. With a flag
					// of 0x25 and a mask of 0x03 the value is 1, and with a mask of 0x04 it is 4,
					// which a boolean column stores as true.
					int value = flag & type.dataLength;
					if (type.id == 1) {
						((IntColumn) columns[colIdx]).set(dataIdx, value);
					}
					else {
						((BooleanColumn) columns[colIdx]).set(dataIdx, value != 0);
					}
				}
				else if (type.type instanceof IntColumnType) {
					int value = readInt(type.dataLength);
					((IntColumn) columns[colIdx]).set(dataIdx, value);
				}
				else if (type.type instanceof FloatColumnType) {
					float value = readFloat(type.dataLength);
					((FloatColumn) columns[colIdx]).set(dataIdx, value);
				}
				else if (type.type instanceof DoubleColumnType) {
					double value = readDouble(type.dataLength);
					((DoubleColumn) columns[colIdx]).set(dataIdx, value);
				}
				else {
					throw new DataTypeException("Unexpected data type for column " + type.name + ": " + type.type.name());
				}
			}
		}
		// Every data module produces its own table named after the file, so a file with several
		// data modules yields several tables with the same name.
		tables.add(Table.create(Utils.stripFilename(filename), columns));
		Message.log(Message.Type.VERBOSE, "Finished reading data module!");
	}
	
	/**
	 * Pulls selected fields from fixed byte offsets into single-row string columns of
	 * metaDataTable. Each skipNBytes count is part of that layout, so changing or reordering any
	 * read shifts every field after it.
	 */
	private void readLogModule() throws IOException, ParseException {
		if (moduleVersion != 10) {
			if (moduleVersion == -1) {
				Message.logWarning("Unknown log module version, meta data might not load correctly.");
			}
			else {
				Message.logWarning("Unsupported log module version (" + moduleVersion + "), meta data might not load correctly.");
			}
		}
		is.skipNBytes(10);
		int channelNo = readInt(1);
		is.skipNBytes(160);
		int channelSN = readInt(2);
		// channelNo and channelSN are combined into one text cell, in the form "3 (SN 42)".
		metaDataTable.addColumns(StringColumn.create("Run on channel", new String[] { channelNo + " (SN " + channelSN + ")" }));
		is.skipNBytes(331);
		float eweRangeMin = readFloat(4);
		float eweRangeMax = readFloat(4);
		metaDataTable.addColumns(StringColumn.create("Ewe ctrl range", new String[] { "min = " + eweRangeMin + " V, max = " + eweRangeMax + " V" }));
		is.skipNBytes(73);
		LocalDateTime startedOn = readOLEDateTime(8);
		metaDataTable.addColumns(StringColumn.create("Acquisition started on", new String[] { startedOn.toString() }));
		is.read(); // Escape character(?)
		// The text fields from here on are read in a fixed order, with skipUntilNonZero run after
		// each readString, so the reads stay in step with the byte layout.
		metaDataTable.addColumns(StringColumn.create("File", new String[] { readString() }));
		skipUntilNonZero();
		metaDataTable.addColumns(StringColumn.create("Host", new String[] { readString() }));
		skipUntilNonZero();
		metaDataTable.addColumns(StringColumn.create("Address", new String[] { readString() }));
		skipUntilNonZero();
		metaDataTable.addColumns(StringColumn.create("EC-lab version", new String[] { readString() }));
		skipUntilNonZero();
		metaDataTable.addColumns(StringColumn.create("Server firmware version", new String[] { readString() }));
		skipUntilNonZero();
		metaDataTable.addColumns(StringColumn.create("Interpreter firmware version", new String[] { readString() }));
		skipUntilNonZero();
		is.skipNBytes(3); // Unknown field
		metaDataTable.addColumns(StringColumn.create("Device SN", new String[] { readString() }));
		skipUntilNonZero();
		is.skipNBytes(9); // Unknown field
		metaDataTable.addColumns(StringColumn.create("Loaded settings file", new String[] { readString() }));
		skipUntilNonZero();
		is.skipNBytes(6590); // Skip the bytes following the loaded settings file.
		Message.log(Message.Type.VERBOSE, "Finished reading log module!");
	}
	
	private void skipModule() throws IOException {
		Message.log(Message.Type.VERBOSE, "Skipping module...");
		// Relies on moduleLength from the header just read, so the stream lands at the end of this
		// module before the next marker search.
		is.skipNBytes(moduleLength);
	}
	
	/**
	 * Read the Biologic data format IDs from a text file.
	 * @throws IOException
	 */
	private void readDataTypesFromFile() throws IOException {
		// The map is created before the file is opened, so it is no longer null even if reading
		// fails.
		dataTypes = new HashMap<Integer, DataType>();
		// The relative name is resolved by java.io.FileReader against the process working
		// directory.
		try (BufferedReader br = new BufferedReader(new java.io.FileReader(dataTypeDefinitionFile))) {
		    String line = br.readLine();
		    // Reading stops at end of file or at the first blank line, so lines after a blank line
		    // are ignored.
		    while (line != null && !line.isBlank()) {
		        String[] word = line.split("\t");
		        // Each line holds a hex ID, a hex length, a Tablesaw ColumnType name and a column
		        // name, separated by tabs. For example, "1F", "4", FLOAT gives ID 31 with length
		        // 4. The DataType constructor stores the entry in the map.
		        new DataType(Integer.parseInt(word[0], 16), Integer.parseInt(word[1], 16), ColumnType.valueOf(word[2]), word[3]);
		        line = br.readLine();
		    }
		    Message.log(Message.Type.VERBOSE, "Read " + dataTypes.size() + " data types from file.");
	    }
	}
	
	/**
	 * Logs every column ID of the current module that has no definition, as four hex digits, so
	 * all missing entries can be added to the definition file in one go.
	 */
	private void logAllUnknownColumnIDs() {
		for (int i = 0; i < numColumns; i++) {
			if (dataTypes.get(columnID[i]) == null) {
				Message.log(Message.Type.ALWAYS_LOG, String.format("Unknown data type ID: 0x%04X", columnID[i]));
			}
		}
	}
}
