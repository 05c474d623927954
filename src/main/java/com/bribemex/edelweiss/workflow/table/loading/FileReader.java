package com.bribemex.edelweiss.workflow.table.loading;

import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.gui.Message;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;

import tech.tablesaw.api.Table;

/**
 * Abstract class to read table data from files.
 *
 */
public abstract class FileReader {
	
	/** Buffered input stream for a data file. */
	protected BufferedInputStream is;
	
	/** Name of the file to read. */
	protected String filename;
	
	/** Tables containing the data files data. */
	protected ArrayList<Table> tables;
	
	/** Table with meta data of all data files. */
	protected Table metaDataTable;
	
	/**
	 * Creates a new FileReader and initialize it.
	 * 
	 * @param filename Name of the data file to read.
	 * @param metaDataTable Table to store the meta data.
	 */
	protected FileReader(String filename, Table metaDataTable) {
		is = null;
		this.filename = filename;
		this.metaDataTable = metaDataTable;
		tables = new ArrayList<Table>();
	}
	
	/**
	 * Read in the file.
	 * 
	 * @return A list of {@link tech.tablesaw.api.Table} containing the data only (without meta data).
	 * @throws IOException If error reading file.
	 * @throws EdelweissException If a more specific {@link EdelweissException} occurred reading the data.
	 */
	public ArrayList<Table> readFile() throws IOException, EdelweissException{
		try (
				FileInputStream fis = new FileInputStream(filename);
		) {
			// initialize buffered input stream with file input stream
			is = new BufferedInputStream(fis);
			
			// read file
			read();
			
		} finally {
			
			// close the buffered input stream
			if(is != null) {
				// tables is not cleared, so each call appends to the same list returned earlier.
				is.close();
			}
		}

		return tables;
	}
	
	/** Reads all data into the table. */
	protected abstract void read() throws IOException, EdelweissException;
	
	/** Steps through the file stream until a specified string match was found or the end of the file is reached.  */
	protected boolean readUntilNextOccurrence(String search) throws IOException {
		// The first character is matched as a single byte value, and the rest as default-charset
		// bytes. On success the stream sits just past the match. An empty search string throws.
		int firstValue = search.codePointAt(0);
		int readValue;
		do {
			do {
				readValue = is.read();
				if(readValue == -1) {
					Message.log(Message.Type.VERBOSE, search + " not found. Reached the end of the file.");
					return false;
				}
			} while(readValue != firstValue);	// skip to the next occurrence of the first character
		} while(!compareOrReset(search.substring(1).getBytes()));	// compare the rest of the search string
		return true;
	}
	
	/**
	 * Also consumes the first non-zero byte. It stops at the end of the stream because read
	 * returns -1 there, not 0.
	 */
	protected void skipUntilNonZero() throws IOException {
		while(is.read() == 0);
	}
	
	/** Compare the file stream position against a string. */
	protected boolean compareToString(String string) throws IOException {
		return compare(string.getBytes());
	}
	
	/** Find byte sequence representing a string in the file stream. */
	protected boolean findString(String string) throws IOException {
		return find(string.getBytes());
	}
	
	/** Compare the file stream position against a byte sequence. */
	protected boolean compare(byte[] bytes) throws IOException {
		for(int i = 0; i < bytes.length; i++) {
			// Bytes are consumed up to and including the first mismatch, with no rewind.
			if(is.read() != bytes[i]) {
				return false;
			}
		}
		return true;
	}
	
	/** Compare the file stream position against a byte sequence and return to that position if it does not match. */
	private boolean compareOrReset(byte[] bytes) throws IOException {
		// The mark limit equals the compare length, so reset stays valid after reading exactly
		// that many bytes.
		is.mark(bytes.length);
		if(compare(bytes)) {
			return true;
		}
		is.reset();
		return false;
	}
	
	/** Find a byte sequence in the file stream. */
	protected boolean find(byte[] bytes) throws IOException {
		// On a mismatch, advance one byte and retry. Returns false once available() reports 0; on
		// success the stream sits past the match.
		while(!compareOrReset(bytes)) {
			is.read();	// step one byte forward
			if(is.available() == 0) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Reads a bytes representing a {@link String} until a NUL character (00) was read.
	 * 
	 * @return Read {@link String}.
	 * @throws IOException If error.
	 */
	protected String readString() throws IOException {
		return Utils.readUntilChar(is, (byte)0);
	}
	
	/**
	 * Reads the given number of bytes and converts them to a new {@link String}.
	 * 
	 * @param bytes Number of bytes to read.
	 * @return The next bytes as a {@link String}.
	 * @throws IOException If error.
	 */
	protected String readString(int bytes) throws IOException, ParseException {
		return new String(readByteBuffer(bytes).array(), StandardCharsets.UTF_8);
	}
	
	/**
	 * Reads bytes and converts them to an {@link Integer}.
	 * 
	 * @param bytes Number of bytes to read.
	 * @return The next bytes as a {@link Integer}.
	 * @throws IOException If error.
	 */
	protected int readInt(int bytes) throws IOException {
		if(bytes > 1) {
			// Little-endian: the first byte is the lowest. Example: 0x34 0x12 gives 0x1234.
			// Meaningful for 1 to 4 bytes.
			return is.read() | (readInt(bytes - 1) << 8);
		} else {
			return is.read();
		}
	}
	
	/**
	 * Reads bytes and converts them to a {@link Double}.
	 * 
	 * @param bytes Number of bytes to read.
	 * @return The next bytes as a {@link Double}.
	 * @throws IOException If error.
	 */
	protected double readDouble(int bytes) throws IOException, ParseException {
		// Needs at least 8 bytes, of which only the first 8 are used; readFloat needs at least 4.
		return readByteBuffer(bytes).getDouble();
	}
	
	/**
	 * Reads bytes and converts them to a {@link Float}.
	 * @param bytes Number of bytes to read.
	 * @return The next bytes as a {@link Float}.
	 * @throws IOException If error.
	 */
	protected float readFloat(int bytes) throws IOException, ParseException {
		return readByteBuffer(bytes).getFloat();
	}
	
	/**
	 * Create a {@link ByteBuffer} for the next bytes where the byte order is set to LITTLE_ENDIAN.
	 * 
	 * @param bytes Number of bytes to put in the buffer.
	 * @return The {@link ByteBuffer} for the next bytes.
	 * @throws IOException If error.
	 * @throws ParseException If couldn't return a {@link ByteBuffer} with the specified size since the file ended before that.
	 */
	protected ByteBuffer readByteBuffer(int bytes) throws IOException, ParseException {
		// readNBytes returns fewer bytes only when the stream ends first; the length check below
		// detects this.
		byte[] byteArray = is.readNBytes(bytes);
		ByteBuffer bb = ByteBuffer.wrap(byteArray).order(ByteOrder.LITTLE_ENDIAN);
		
		if(bb == null || byteArray.length < bytes) {
			throw new ParseException("Couldn't read data from file.");
		}
		
		return bb;
	}
	
	/**
	 * Reads an OLE date and time value (days since 1899-12-30) stored as bytes.
	 * 
	 * @param bytes Number of bytes to read.
	 * @return The next bytes as a {@link LocalDateTime}.
	 * @throws IOException If error.
	 */
	protected  LocalDateTime readOLEDateTime(int bytes) throws ParseException, IOException {
		LocalDateTime time = LocalDateTime.parse("1899-12-30T00:00:00");
		double part = readDouble(bytes);
		
		long days = (long)part;
		time = time.plusDays(days);
		// Example: 1.5 gives 1 day plus 43200 s, i.e. 1899-12-31T12:00.
		part = (part - days) * 24 * 60 * 60;
		
		long seconds = (long)part;
		time = time.plusSeconds(seconds);
		part = (part - seconds) * 1e3;
		
		long milliseconds = (long)part;
		// Anything below one millisecond is dropped.
		time = time.plusNanos(milliseconds * 1000 * 1000);
		
		return time;
	}
}
