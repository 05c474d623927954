package com.bribemex.edelweiss.workflow.table.loading;

import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.gui.Message;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;
import tech.tablesaw.columns.Column;

/**
 * Class to read CompreDriveControl Data (*.cdd) files.
 *
 */
public class CompreDriveFileReader extends FileReader {
	
	/** Table containing the data temporarily. */
	Table table = null;
	
	/**
	 * Constructor of the class. It uses the super class constructor.
	 * 
	 * @param filename Name of the data file to read.
	 * @param metaDataTable Table to store the meta data.
	 */
	public CompreDriveFileReader(String filename, Table metaDataTable) {
		super(filename, metaDataTable);
	}
	
	@Override
	public ArrayList<Table> readFile() throws IOException, EdelweissException {
		// A .cdd file is a zip archive, and only the entry named data.txt (any case) is parsed.
		// When the loop ends, zis is positioned at the start of that entry, so later reads return
		// only its bytes.
		try (
			FileInputStream fis = new FileInputStream(filename);
			ZipInputStream zis = new ZipInputStream(fis);
		) {
			// find the data.txt file inside the zip archive
			for(ZipEntry e = zis.getNextEntry(); e == null || !e.getName().equalsIgnoreCase("data.txt"); e = zis.getNextEntry()) {
				// getNextEntry returns null once no entries remain. The loop condition lets null
				// through so it reaches this check instead of calling getName on null.
				if(e == null) {
					throw new ParseException("This CompreDriveControl file does not contain any data.");
				}
			}
			
			// Initialize buffered input stream with zip input stream and read the data
			is = new BufferedInputStream(zis);
			// read() parses through is, which wraps the zip entry, and fills tables.
			read();
			
		} finally {
			
			// close the buffered input stream
			if(is != null) {
				// Closing the buffered stream also closes zis and fis beneath it.
				is.close();
			}
		}

		return tables;
	}

	/**
	 * Reads the file directly (not as a zip archive) using the super class implementation.
	 *
	 * @return the list of {@link tech.tablesaw.api.Table}
	 */
	public ArrayList<Table> readTempDataFile() throws IOException, EdelweissException{
		// Skips zip unpacking. The superclass wraps the plain file and then calls this class's
		// read(), so the file must already hold data.txt content.
		return super.readFile();
	}

	/** Reads CDD file data block by block. */
	@Override
	protected void read() throws IOException {
		Message.log(Message.Type.VERBOSE, "Reading CompreDriveControl data file...");

		// A new table is created for each read, named by Utils.stripFilename(filename).
		table = Table.create(Utils.stripFilename(filename));
		
		// Blocks are handled in file order. After an unknown block, its remaining lines are
		// skipped by the next search for "BEGIN".
		String name = readUntilBlockBegin();
		
		while(name != null) {
			if(name.equals("DEFINITIONS")) {
				readDefinitions();
			} else if(name.equals("STABILITYCONDITIONSFORCE")) {
				readInfo("Force stabilization");
			} else if(name.equals("STABILITYCONDITIONSTEMPERATURE")) {
				readInfo("Temperature stabilization");
			} else if(name.equals("SENSORINFORMATION")) {
				readInfo("Sensor");
			} else if(name.equals("EXPERIMENTINFORMATION")) {
				readInfo("Experiment info");
			} else if(name.equals("DP")) {
				// Each DP block adds at most one row.
				readDataPoint();
			} else {
				Message.logWarning("Unknown CDD block: " + name);
			}
			
			name = readUntilBlockBegin();
		}
		
		// This must run after all data points are read. readDataPoint looks up columns by their
		// raw "NAME (unit)" names, so renaming earlier would make later rows create duplicate raw
		// columns.
		makeHeadersReadable();
		
		// This relies on the renamed "Force (kN)" and "Area (m2)" headers, so it must follow
		// makeHeadersReadable.
		calculatePressure();
		
		tables.add(table);
	}

	/**
	 * Reads until a new block begin is found and returns the block name.
	 * Returns null if the file has reached its end.
	 */
	private String readUntilBlockBegin() throws IOException {
		Matcher m;
		
		String readString;
		// Returns null once available() reports 0; read() treats that as the end of the data.
		while(is.available() != 0) {
			readString = Utils.readLine(is);
			// '.' does not match line terminators, so the name stops before a trailing \r. The
			// pattern is unanchored, so "BEGIN " may appear anywhere in the line.
			m = Pattern.compile("BEGIN (?<name>.*)").matcher(readString);
			if(m.find()) {
				return m.group("name");
			}
		}
		return null;
	}

	/** Reads data definition:names and units. */
	private void readDefinitions() throws IOException {
		Matcher m;
		
		String readString;
		while(is.available() > 0) {
			readString = Utils.readLine(is);
			// Definition lines look like "name:<TAB>value". The name is everything before the
			// first colon, and the value stops before any \r.
			m = Pattern.compile("(?<name>[^\\:]*):\\t(?<value>.*)\\s*").matcher(readString);
			
			// the first line that is no definition should end the definitions block
			if(!m.find()) {
				// The block ends at the first non-matching line even if it is not the expected end
				// marker, which only logs a warning.
				verifyString(readString, "END DEFINITIONS\r", "definitions end");
				return;
			}
			// Each definition becomes a one-cell string column in the shared meta data table.
			metaDataTable.addColumns(StringColumn.create(m.group("name"), m.group("value")));
		}
	}

	/** Reads a line with meta information: "Name":"Value", ... */
	private void readInfo(String type) throws IOException{
		Matcher m;
		String readString;
		
		// read line
		readString = Utils.readLine(is);
		
		// extract "name":value pairs and add them as meta data columns
		m = Pattern.compile("\"(?<name>[^\"]*)\":\"?(?<value>[^\",]*)").matcher(readString);
		while(m.find()) {
			metaDataTable.addColumns(StringColumn.create(type + " " + m.group("name"), m.group("value")));
		}
		
		// read closing line
		readString = Utils.readLine(is);
	}

	/** Reads a data point (synchronous data row). */
	private void readDataPoint() throws IOException {
		Matcher m;
		String readString;
		String names = null;
		String units = null;
		String values = null;
		
		// read the line with names, units and values
		readString = Utils.readLine(is);
		// Expected line: "names":["FRC","TR"],"units":["kN","C"],"values":["1.5",""]. Only the
		// first letter of each key selects the list.
		m = Pattern.compile("\"(?<name>[^\"]+)\":\\[(?<value>\"[^\"]*\"(?:,\"[^\"]*\")*)]").matcher(readString);
		
		while(m.find()) {
			switch (m.group("name").charAt(0)){
				case 'n':
					names = m.group("value");
					break;
				case 'u':
					units = m.group("value");
					break;
				case 'v':
					values = m.group("value");
					break;
				default:
					Message.logWarning("Unknown data point header: " + m.group("name"));
			}
		}
		
		// the next line should close the data point block
		verifyString(Utils.readLine(is), "END DP\r", "data point end");
		
		// If any of the three lists is missing, the whole data point is dropped and no row is
		// added.
		if(names == null || units == null || values == null) {
			Message.logWarning("Invalid data point line: " + readString);
			return;
		}
		
		// get the next row to write into
		int row = table.rowCount();
		// appendRow extends every existing column, so all columns keep equal length.
		table.appendRow();
		
		// create matches for quoted values, an optional "P_" prefix is dropped
		m = Pattern.compile("\"(P_)?(?<value>[^\"]*)\",?").matcher(names);
		Matcher mUnit = m.pattern().matcher(units);
		Matcher mValue = m.pattern().matcher(values);
		String name;
		String unit;
		String valString;
		double value;
		
		while(m.find() && mUnit.find() && mValue.find()) {
			// get name, unit and value from matches
			name = m.group("value");
			unit = mUnit.group("value");
			valString = mValue.group("value");
			// Example: name FRC with unit kN gives column "FRC (kN)"; a blank unit gives "FRC
			// (-)".
			if(unit.isBlank()) {
				unit = "-";
			} else if(unit.equals("C")) {	// C stands for degrees Celsius
				unit = "\u00B0C";
			}
			name += " (" + unit + ")";
			
			// create column if it doesn't exist
			if(!table.containsColumn(name)) {
				// Cells before this row stay missing.
				table.addColumns(DoubleColumn.create(name, row + 1));	// row + 1 cells so the current row exists
			}
			
			// get double value from string
			if(valString.isBlank()) {
				// Tablesaw treats NaN as missing in a DoubleColumn. A non-numeric value throws
				// NumberFormatException and aborts the whole read.
				value = Double.NaN;
			} else {
				value = Double.parseDouble(valString);
			}
			
			// write the value to the cell
			table.row(row).setDouble(name, value);
		}	
	}

	/**
	 * Replaces the abbreviated column names of the data table with more readable ones.
	 */
	private void makeHeadersReadable() {
		final Map<String, String> SENSOR_NAMES = Map.ofEntries(
				new AbstractMap.SimpleEntry<>("CMR", "Force sampled"),
				new AbstractMap.SimpleEntry<>("FRC", "Force"),
				new AbstractMap.SimpleEntry<>("FRCSP", "Force setpoint"),
				new AbstractMap.SimpleEntry<>("POS", "Motor position"),
				new AbstractMap.SimpleEntry<>("AREA", "Area"),
				new AbstractMap.SimpleEntry<>("STAT", "State"),
				new AbstractMap.SimpleEntry<>("FSTAB", "Force stable"),
				new AbstractMap.SimpleEntry<>("TR", "Temperature sampled"),
				new AbstractMap.SimpleEntry<>("TEMP", "Temperature"),
				new AbstractMap.SimpleEntry<>("TSP", "Temperature setpoint"),
				new AbstractMap.SimpleEntry<>("TACT", "Temperature control active"),
				new AbstractMap.SimpleEntry<>("TSTAB", "Temperature stable")
		);
		
		String name;
		for(Column<?> c : table.columns()) {
			for(String s : SENSOR_NAMES.keySet()) {
				name = c.name();
				// The pattern requires the exact key, optionally followed by " (unit)", so FRC
				// does not match "FRCSP (kN)". $1 keeps the unit, e.g. "FRC (kN)" becomes "Force
				// (kN)".
				Matcher m = Pattern.compile("^" + s + "( \\(.*\\))?$").matcher(name);
				if(m.find()) {
					c.setName(m.replaceFirst(SENSOR_NAMES.get(s) + "$1"));
					break;
				}
			}
		}
	}
	
	/** Calculates pressure from force and area. */
	private void calculatePressure() {
		try {
			String colName1 = "Force (kN)";
			String colName2 = "Area (m2)";
			// kN divided by m2 gives kPa, and dividing by 1000 gives MPa. Example: 10 kN / 0.01 m2
			// = 1000, divided by 1000 = 1 MPa. If either column is missing, the exception is
			// logged and the table is kept without pressure.
			DoubleColumn pressure = table.numberColumn(colName1).divide(table.numberColumn(colName2)).divide(1000);
			pressure.setName("Pressure (MPa)");
			// Inserting at the force column's index places pressure just before it.
			table.insertColumn(table.columnIndex(colName1), pressure);
		} catch(Exception e) {
			Message.logError(e, "Couldn't calculate pressure for CompreDrive file.");
		}
	}
	
	/** Tests if the string read from the file is the expected due to CDD file format. */
	private static void verifyString(String string, String shouldBe, String errorMsg) {
		// The comparison is exact, including the trailing \r. A mismatch only logs a warning and
		// reading continues.
		if (string.equals(shouldBe)) {
			return;
		} else {
			Message.logWarning("Invalid " + errorMsg + ": " + string);
		}
	}
}
