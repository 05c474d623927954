/*
 * Parses an instrument's binary result file into one or more data tables plus a single metadata
 * row. read() must run its steps in a fixed order because each step starts where the previous one
 * left the shared input stream: the header check, then the header floats, then the independent
 * variables. The independent variables decide how many tables exist and how many rows each has.
 * Then come the procedure info and the dependent values that fill those tables, and finally the
 * derived series impedance columns. The tables list is rebuilt while the independent variables are
 * read, and later steps rely on its order and on each table's first column holding the first
 * independent variable.
 */
package com.bribemex.edelweiss.workflow.table.loading;

import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.gui.Message;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.math3.complex.Complex;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.FloatColumn;
import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;

public class NovocontrolFileReader extends FileReader {
	/**
	 * Compared against the very start of the stream; a mismatch aborts parsing before anything is
	 * added to metaDataTable.
	 */
	private static final String fileMagic = "NOVOCONTROL DC-RESULTS";

	// flags
	private static final int infoFlag = 385;
	/**
	 * Two-byte markers read with readInt(2). infoFlag precedes each info string, and dataInfoFlag
	 * ends the procedure info. dataFlag starts the value block, and continueFlag precedes each
	 * independent variable block and also follows the data.
	 */
	private static final int dataInfoFlag = 386;
	private static final int dataFlag = 397;
	private static final int continueFlag = 400;

	// parameter IDs
	private static final int idFreq = 1;
	/**
	 * IDs used to rebuild generated column names: frequency, parallel capacitance and parallel
	 * resistance by calculateImpedance, and the free variable by readProcedureInfo.
	 */
	private static final int idCp = 6;
	private static final int idRp = 7;
	private static final int idFV = 8;  // free variable

	public NovocontrolFileReader(String filename, Table metaDataTable) {
		super(filename, metaDataTable);
	}

	@Override
	protected void read() throws ParseException, IOException {
		Message.log(Message.Type.VERBOSE, "Reading Novocontrol raw data file...");

		readFileMagic();
		readMetaData();
		readIndependentVariables();
		readData();
		calculateImpedance();
	}

	private void readFileMagic() throws ParseException, IOException {
		if (!compareToString(fileMagic))
			throw new ParseException("Novocontrol file does not have the right magic.");
		else
			Message.log(Message.Type.VERBOSE, "Verified Novocontrol file magic: " + fileMagic);
	}

	private void readMetaData() throws ParseException, IOException {
		// TODO work out meaning of other numbers in file header

		// nominal DC control current
		is.skipNBytes(12);
		// Each header field is a 4-byte float; the skipped byte counts around the fields are fixed
		// offsets, so changing any of them shifts every later read in the file.
		addMetaDataUnlessInfinity("DC current (A)");

		// nominal AC control current
		addMetaDataUnlessInfinity("AC current (A)");
		is.skipNBytes(8);

		// nominal AC control voltage
		addMetaDataUnlessInfinity("AC voltage (V)");
		is.skipNBytes(16);

		// electrode thickness
		addMetaDataUnlessInfinity("Electrode thickness (m)");
		is.skipNBytes(14);

		// stray and spacer capacitance
		addMetaDataUnlessInfinity("Stray and spacer capacitance (F)");

		// spacer area
		addMetaDataUnlessInfinity("Spacer area (m2)");
		is.skipNBytes(20);

		// sample diameter (if circular) or width (if rectangular)
		addMetaDataUnlessInfinity("Sample diameter (m)");

		// sample thickness
		addMetaDataUnlessInfinity("Sample thickness (m)");
		is.skipNBytes(8);

		// nominal DC control voltage
		addMetaDataUnlessInfinity("DC voltage (V)");
		is.skipNBytes(20);

		Message.log(Message.Type.VERBOSE, "Read meta data");
	}

	private void readIndependentVariables() throws ParseException, IOException {
		// Six 2-byte IDs are always read, even if fewer variable blocks follow; slot i names the
		// i-th block.
		int maxNumIndependentVariables = 6;
		int[] independentVariableIDs = new int[maxNumIndependentVariables];
		int flag;

		// get IDs of independent variables
		for (int i = 0; i < maxNumIndependentVariables; i++)
			independentVariableIDs[i] = readInt(2);

		// get comment
		if ((flag = readInt(2)) != infoFlag)
			throw new ParseException("Missing info flag before comment. (" + flag + ")");

		// A 2-byte comment length, then 4 skipped bytes, then the text, stored as a one-row
		// 'Comment' column.
		int commentLength = readInt(2);
		is.skipNBytes(4);
		metaDataTable.addColumns(StringColumn.create("Comment", readString(commentLength)));

		// read independent variable(s) and data table(s)
		int numDataPoints = 0;

		for (int i = 0; i < maxNumIndependentVariables; i++) {
			// Each block begins with continueFlag; any other value ends the list, and those 2
			// bytes are already consumed when the 32-byte skip below runs.
			if (readInt(2) != continueFlag)
				break;

			int numIndependentVariableValues = readInt(4);
			String name = getIndependentVariableName(independentVariableIDs[i], i);

			Message.log(Message.Type.VERBOSE, "Reading independent variable " + name + " with " + numIndependentVariableValues + " values...");

			is.skipNBytes(4);

			// set up data tables if they don't exist yet
			if (tables.isEmpty()) {
				// Only the first variable sets the row count; every later copy reuses it, and
				// readData reads that many rows per table.
				numDataPoints = numIndependentVariableValues;
				// the first independent variable becomes the first column of a single table
				FloatColumn column = FloatColumn.create(name, numIndependentVariableValues);

				for (int j = 0; j < numIndependentVariableValues; j++)
					column.set(j, readFloat(4));

				Table dataTable = Table.create(Utils.stripFilename(filename));
				dataTable.addColumns(column);
				tables.add(dataTable);
			} else {
				// if data table(s) already exist, make a copy of each of them for every value of this variable
				ArrayList<Table> oldTables = tables;
				// Example: 10 frequencies followed by 3 temperature values first give one table of
				// 10 rows, then 3 copies of it, each with a constant temperature column. With
				// several old tables the outer loop runs over values, so the new list is ordered
				// value by value.
				tables = new ArrayList<>();

				for (int fv = 0; fv < numIndependentVariableValues; fv++) {
					float value = readFloat(4);

					for (Table oldTable : oldTables) {
						FloatColumn column = FloatColumn.create(name, numDataPoints);

						// fill the column with the current independent variable value
						for (int j = 0; j < numDataPoints; j++)
							column.set(j, value);

						Table dataTable = oldTable.copy();
						// Name example: 'sample - Temperature (°C) = 25.0'; each further variable
						// appends another such suffix.
						dataTable.setName(oldTable.name() + " - " + name + " = " + value);
						dataTable.addColumns(column);
						tables.add(dataTable);
					}
				}
			}
		}

		is.skipNBytes(32);

		Message.log(Message.Type.VERBOSE, "Read independent variables and created " + tables.size() + " table(s) with " + numDataPoints + " data points (each).");
	}

	private void readData() throws IOException, ParseException {
		ArrayList<Integer> variableIDs = readDependentVariableIDs();

		readProcedureInfo();

		// These counts are checked below against the number of IDs and the value count.
		int totalNumDataPoints = readInt(4);
		int numDependentVariables = readInt(4);

		if (numDependentVariables != variableIDs.size())
			throw new ParseException("Number of dependent variables (" + numDependentVariables + ") differs from number of variable IDs (" + variableIDs.size() + ").");

		int flag;

		if ((flag = readInt(2)) != dataFlag)
			throw new ParseException("Missing data flag. (" + flag + ")");

		int totalNumValues = readInt(4);

		// Only a warning; reading continues and is capped at totalNumValues.
		if (totalNumValues != totalNumDataPoints*numDependentVariables)
			Message.logWarning("Total number of values (" + totalNumValues + ") inconsistent with number of data points (" + totalNumDataPoints + ") and number of dependent variables (" + numDependentVariables + ").");

		is.skipNBytes(2);
		Message.log(Message.Type.VERBOSE, "Reading data table with " + numDependentVariables + " dependent variables and " + totalNumDataPoints + " data points...");

		// Counts values across all tables, so reading stops at totalNumValues even if the tables
		// together have more cells; unfilled cells keep their initial content.
		int totalIdx = 0;

		// Values are assigned to tables in list order, all of one table's rows before the next
		// table, following the value-major order built in readIndependentVariables.
		for (Table dataTable : tables) {
			int numDataPoints = dataTable.rowCount();
			FloatColumn[] data = new FloatColumn[numDependentVariables];

			for (int j = 0; j < numDependentVariables; j++)
				data[j] = FloatColumn.create(getDependentVariableName(variableIDs.get(j), j), numDataPoints);

			// read data row-wise
			for (int i = 0; i < numDataPoints; i++)
				for (int j = 0; j < numDependentVariables && totalIdx < totalNumValues; j++, totalIdx++) {
					float value = readFloat(4);

					// Positive infinity, which the header also uses for absent values, is stored
					// as NaN.
					if (value == Float.POSITIVE_INFINITY)
						value = Float.NaN;

					data[j].set(i, value);
				}

			dataTable.addColumns(data);
		}

		// Only a warning; the tables already filled are kept.
		if (readInt(2) != continueFlag)
			Message.logWarning("Missing continue flag after data.");

		Message.log(Message.Type.VERBOSE, "Data table reading complete.");
	}

	/**
	 * The list ends at the first 0, which is consumed and not added; the list order sets the
	 * column order in readData.
	 */
	private ArrayList<Integer> readDependentVariableIDs() throws IOException {
		ArrayList<Integer> variableIDs = new ArrayList<>();

		// get IDs of dependent variables
		for (int id = readInt(2); id != 0; id = readInt(2))
			variableIDs.add(id);

		Message.log(Message.Type.VERBOSE, "Read " + variableIDs.size() + " dependent variable IDs.");

		return variableIDs;
	}

	private void readProcedureInfo() throws IOException, ParseException {
		int flag;

		// Any 2-byte words before the first infoFlag are skipped.
		for (flag = readInt(2); flag != infoFlag; flag = readInt(2));

		// The first info string is always stored as 'Started on'.
		metaDataTable.addColumns(StringColumn.create("Started on", readInfoString()));
		flag = readInt(2);

		// A second info string is taken as the free variable's name and an optional third as its
		// unit, e.g. 'Pressure' and 'bar' give 'Pressure (bar)'; a blank unit leaves the name
		// unchanged.
		if (flag == infoFlag) {
			String freeVariableName = readInfoString();
			flag = readInt(2);

			if (flag == infoFlag) {
				String unit = readInfoString();
				if (!unit.isBlank())
					freeVariableName += " (" + unit + ")";

				flag = readInt(2);
			}

			// FIXME this is not a perfect solution - we need to give priority to either the independent or the dependent variable
			String defaultName = getIndependentVariableName(NovocontrolFileReader.idFV, 0);
			for (Table table : tables)
				if (table.containsColumn(defaultName))
					table.column(defaultName).setName(freeVariableName);
		}

		// The remaining info strings are numbered from 1; the loop stops at the first other flag,
		// which must be dataInfoFlag.
		for (int i = 1; flag == infoFlag; flag = readInt(2), i++)
			metaDataTable.addColumns(StringColumn.create("Procedure info " + i, readInfoString()));

		if (flag != dataInfoFlag)
			throw new ParseException("Missing data info flag. (" + flag + ")");
	}

	private String readInfoString() throws IOException, ParseException {
		// The stored length counts one byte more than the text that is read. That extra byte is
		// skipped after the string, and 2 bytes are skipped between the length and the text.
		// Example: a stored 6 reads 5 characters and consumes 4 + 2 + 5 + 1 = 12 bytes.
		int length = readInt(4) - 1;
		is.skipNBytes(2);
		String str = readString(length);
		is.skipNBytes(1);
		return str;
	}

	private void addMetaDataUnlessInfinity(String name) throws ParseException, IOException {
		// The 4 bytes are consumed whether or not a column is added, so the stream position never
		// depends on the value.
		float value = readFloat(4);

		if (value != Float.POSITIVE_INFINITY)
			metaDataTable.addColumns(FloatColumn.create(name, value));
	}

	/**
	 * Adds series impedance columns to each table from its frequency, parallel capacitance and
	 * parallel resistance columns, using admittance Y = 1/Rp + j·2πf·Cp and Z = 1/Y. Example: Rp =
	 * 1000 Ω and Cp = 0 give Z' = 1000, -Z'' = 0, |Z| = 1000 and a phase of 0°.
	 */
	private void calculateImpedance() {
		final double f2w = Math.TAU;  // conversion from frequency to angular frequency
		final double rad2deg = 180./Math.PI;  // conversion from radians to degrees

		for (Table dataTable : tables)
			try {
				int n = dataTable.rowCount();

				// Columns are looked up by their generated names; a table missing any of them
				// throws here, is logged by the catch and left unchanged, and the remaining tables
				// are still processed.
				FloatColumn f = dataTable.floatColumn(getIndependentVariableName(NovocontrolFileReader.idFreq, 0));
				FloatColumn Cp = dataTable.floatColumn(getDependentVariableName(NovocontrolFileReader.idCp, 0));
				FloatColumn Rp = dataTable.floatColumn(getDependentVariableName(NovocontrolFileReader.idRp, 0));
				DoubleColumn Zre = DoubleColumn.create("Z' (Ω)", n);
				DoubleColumn Zim = DoubleColumn.create("-Z'' (Ω)", n);
				DoubleColumn Zabs = DoubleColumn.create("|Z| (Ω)", n);
				DoubleColumn phi = DoubleColumn.create("Phase angle (°)", n);

				for (int i = 0; i < n; i++) {
					Complex Zs = new Complex(1/Rp.getDouble(i), f2w*f.getDouble(i)*Cp.getDouble(i));
					Zs = Zs.reciprocal();  // convert to series impedance

					Zre.set(i, Zs.getReal());
					Zim.set(i, -Zs.getImaginary());  // conventional minus sign
					Zabs.set(i, Zs.abs());
					phi.set(i, Zs.getArgument()*rad2deg);
				}

				// Inserted right after the first column, which holds the first independent
				// variable, in the order Z', -Z'', |Z|, phase.
				dataTable.insertColumn(1, Zre);
				dataTable.insertColumn(2, Zim);
				dataTable.insertColumn(3, Zabs);
				dataTable.insertColumn(4, phi);

				Message.log(Message.Type.VERBOSE, "Calculated series impedance values for table " + dataTable.name() + ".");
			} catch (Exception e) {
				Message.logError(Message.Type.INFO, e, "Could not calculate series impedance values for table " + dataTable.name() + ".");
			}
	}

	/**
	 * Get the name of an independent variable
	 *
	 * @param id The ID of the independent variable
	 * @param idx An index for the case that an unknown ID is encountered
	 * @return The variable name
	 */
	private String getIndependentVariableName(int id, int idx) {
		switch (id) {
			case 0: return "Temperature (°C)";
			case 1: return "Frequency (Hz)";
			case 2: return "DC voltage (V)";
			case 3: return "Start time (s)";  // TODO check if unit is correct
			case 4: return "AC voltage (V)";
			case 5: return "Harmonic";
			case 6: return "DC current (A)";
			case 7: return "AC current (A)";
			case 8: return "Free variable";  // actual name is likely stored in procedure info flags
			case 9:
			case 10:
				return "Time (s)";
			// Example: ID 12 in slot 2 gives 'Independent variable 2 [ID=12]'.
			default: return "Independent variable " + idx + " [ID=" + id + "]";
		}
	}

	/**
	 * Get the name of a dependent variable
	 *
	 * @param id The ID of the dependent variable
	 * @param idx An index for the case that an unknown ID is encountered
	 * @return The variable name
	 */
	private String getDependentVariableName(int id, int idx) {
		// the variable names are straight from the manual and contain some inconsistencies (e.g. forward slashes between variables instead of parentheses)
		switch (id) {
			case 0:  return "Re(Permittance) (F)";
			case 1:  return "Im(Permittance) (F)";
			case 2:  return "Re(Conductivity) (S/cm)";
			case 3:  return "Im(Conductivity) (S/cm)";
			case 4:  return "Re(Series impedance) (Ω)";
			case 5:  return "Im(Series impedance) (Ω)";
			case 6:  return "Parallel capacitance (F)";
			case 7:  return "Parallel resistance (Ω)";
			case 8:  return "Tan(delta)";
			case 9:  return "Temperature measured (°C)";
			case 10: return "Experiment time (s)";
			case 11: return "Resistivity (Ωcm)";
			case 12: return "BDC reference capacitance (F)";
			case 13: return "Fundamental AC voltage measured (V)";
			case 14: return "DC voltage measured (V)";
			case 15: return "Re(AC voltage measured) (V)";
			case 16: return "Im(AC voltage measured) (V)";
			case 17: return "Re(AC current measured) (A)";
			case 18: return "Im(AC current measured) (A)";
			case 19: return "Harmonic number";
			case 20: return "DC current measured (A)";
			case 21: return "Counter electrode DC voltage measured (V)";
			case 22: return "V high (V)";
			case 23: return "V low (V)";
			case 24: return "Working electrode current (A)";
			case 25: return "Re(1/eps*) (1/F)";
			case 26: return "-Im(1/eps*) (1/F)";
			case 27: return "|1/eps*| (1/F)";
			case 28: return "Loss angle [delta]";
			case 29: return "Tan(phi) (°)";
			case 30: return "Phase angle [phi] (°)";
			case 31: return "Im(Parallel capacitance) (F)";
			case 32: return "Re(Series capacitance) (F)";
			case 33: return "Im(Series capacitance) (F)";
			case 34: return "Im(Parallel impedance) (Ω)";
			case 35: return "Re(Parallel admittance) (S)";
			case 36: return "Im(Parallel admittance) (S)";
			case 37: return "Re(Series admittance) (S)";
			case 38: return "Im(Series admittance) (S)";
			case 39: return "Re(Parallel inductance) (H)";
			case 40: return "Im(Parallel inductance) (H)";
			case 41: return "Re(Series inductance) (H)";
			case 42: return "Im(Series inductance) (H)";
			case 43: return "|eps| (F)";
			case 44: return "|Conductivity| (S/cm)";
			case 45: return "Impedance magnitude (Ω)";
			case 46: return "|C| (F)";
			case 47: return "|L| (H)";
			case 48: return "|AC voltage| (V)";
			case 49: return "AC current| (A)";
			case 50: return "V diff (V)";
			case 51: return "V diff / A we (V/A)";
			case 52: return "|Y| (S)";
			case 53: return "Re(Magnetic permeability) (H)";
			case 54: return "Im(Magnetic permeability) (H)";
			case 55: return "|Magnetic permeability| (H)";
			case 56: return "Re(AC voltage) [Channel 1] (V)";
			case 57: return "Im(AC voltage) [Channel 1] (V)";
			case 58: return "|AC voltage| [Channel 1] (V)";
			case 59: return "Re(AC voltage) [Channel 2] (V)";
			case 60: return "Im(AC voltage) [Channel 2] (V)";
			case 61: return "|AC voltage| [Channel 2] (V)";
			case 62: return "Re(AC voltage) [V2/V1] (V)";
			case 63: return "Im(AC voltage) [V2/V1] (V)";
			case 64: return "|AC voltage| [V2/V1] (V)";
			case 65: return "Re(AC voltage) [V1/V2] (V)";
			case 66: return "Im(AC voltage) [V1/V2] (V)";
			case 67: return "|AC voltage| [V1/V2] (V)";
			case 68: return "Im(V1)/Re(V1)";
			case 69: return "Phase angle [V1]";
			case 70: return "Im(V2)/Re(V2)";
			case 71: return "Phase angle [V2]";
			case 72: return "DC voltage [Channel 1] (V)";
			case 73: return "DC voltage [Channel 2] (V)";
			case 82: return "Measurement flags";
			case 83: return "Defined voltage or current (V or A)";
			case 84: return "Voltage measured (V)";
			case 85: return "Current measured (A)";
			case 86: return "DC resistance (Ω)";
			case 87: return "DC conductance (S)";
			case 88: return "Conductivity (S/cm)";
			case 89: return "Charge (C)";
			// IDs 74 to 81 and any above 89 land here, e.g. ID 75 as the fourth dependent variable
			// gives 'Data 3 [ID=75]'.
			default: return "Data " + idx + " [ID=" + id + "]";
		}
	}
}
