/*
 * Scans a binary file for repeated data blocks and turns each block into a table of double
 * columns. read() calls readTable until the stream runs out. readTable uses findDataStart to skip
 * ahead to the next block; that method locates marker bytes, stores the point count in
 * numDataPoints and checks a leading 1..n index sequence. readTable then reads columns of 8-byte
 * doubles for as long as a dataFlag marker follows each one.
 */
package com.bribemex.edelweiss.workflow.table.loading;

import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.gui.Message;

import java.io.IOException;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.Table;

public class NovaFileReader extends FileReader {
	private static final String idxFlag = "Dataset.YAxisIndex";
	/**
	 * Byte markers matched by find and compare; idxFlag is searched for as text.
	 */
	private static final byte[] dataFlag = {8, 6};
	private static final byte[] numFlag = {10, 15};
	private static final String dataNames[] = new String[] {"Frequency (Hz)", "Z' (Ω)", "-Z'' (Ω)", "|Z| (Ω)", "-Phase angle (°)", "Time (s)"};

	/**
	 * Set by findDataStart and used as the row count of every column in the table being read.
	 */
	private int numDataPoints;

	public NovaFileReader(String filename, Table metaDataTable) {
		super(filename, metaDataTable);
	}

	@Override
	protected void read() throws IOException, EdelweissException {
		Message.log(Message.Type.VERBOSE, "Reading Nova NOX file...");

		while (readTable());

		Message.log(Message.Type.INFO, "Done reading NOX file. " + tables.size() + " tables created.");
	}

	private boolean readTable() throws IOException, ParseException {
		do {
			// A failed search is retried from the current position until one succeeds, or until no
			// bytes remain, in which case no table is added and read stops.
			if (findDataStart())
				break;
			else
				if (is.available() == 0)
					return false; // file is done
		} while (true);

		Message.log(Message.Type.VERBOSE, "Reading table data...");

		Table dataTable = Table.create(Utils.stripFilename(filename));

		for (int i = 0; true; i++) {
			// Columns beyond the six known names are called 'Data 6', 'Data 7' and so on.
			String name = (i < dataNames.length ? dataNames[i] : "Data "+i);
			
			Message.log(Message.Type.VERBOSE, "Reading " + name + "...");

			DoubleColumn column = DoubleColumn.create(name, numDataPoints);

			for (int j = 0; j < numDataPoints; j++) {
				column.set(j, readDouble(8));
				// Each 8-byte value is followed by 2 bytes that are skipped.
				is.skip(2);
			}

			dataTable.addColumns(column);

			is.skip(7);

			// Another column follows only if dataFlag matches at one of up to three successive
			// compare calls; otherwise the table ends with this column.
			if (!compare(dataFlag) && !compare(dataFlag) && !compare(dataFlag))
				break;
		}

		tables.add(dataTable);

		Message.log(Message.Type.VERBOSE, "Done reading table with " + dataTable.columnCount() + " data series and " + dataTable.rowCount() + " data points.");

		return true;
	}

	private boolean findDataStart() throws IOException, ParseException {
		if (!findString(idxFlag))
			return false;

		if (!find(numFlag))
			return false;

		is.skip(4);
		// Four-byte point count, read after skipping 4 bytes past numFlag.
		numDataPoints = readInt(4);

		// A zero count rejects this position, and readTable searches again.
		if (numDataPoints == 0)
			return false;

		// After one more skipped byte, the block must begin with the values 1, 2, …, numDataPoints
		// as 8-byte doubles, e.g. 1.0, 2.0, 3.0 for a count of 3; any other value rejects the
		// match.
		is.skip(1);

		// check that we're really on the number table first
		for (int i = 1; i <= numDataPoints; i++)
			if (readDouble(8) != i)
				return false;

		// The first data column starts right after the next dataFlag.
		return find(dataFlag);
	}
}
