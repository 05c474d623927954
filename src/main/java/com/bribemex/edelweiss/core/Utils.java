package com.bribemex.edelweiss.core;

import com.bribemex.edelweiss.exception.IncompatibleItemException;
import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.gui.Settings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This abstract class provides a number of utility functions for use throughout Edelweiss.
 */
public abstract class Utils {

	/**
	 * Checks whether any string of an array of strings (searchTerms) exists anywhere in
	 * a single string (str).
	 * @param str String to search within
	 * @param searchTerms Array of strings to search for.
	 * @param startIdx Index to begin searching from.
	 * @return true if any of the searchTerms are contained within str, false if not.
	 */
	public static boolean existsInString(String str, String[] searchTerms, int startIdx) {
		// An empty array always gives false, and an empty search term matches whenever startIdx is
		// no greater than the length of str. A negative startIdx searches from 0.
		for (String searchTerm : searchTerms) {
			if (str.indexOf(searchTerm, startIdx) != -1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the matched text, not a parsed value. Example: "-3.5kg" gives "-3.5" and "3.x" gives
	 * "3", while ".5", "+5" or " 5" throw.
	 */
	public static String findInitialNumberInString(String str) throws ParseException {
		// Matches numbers at the beginning of the string including those with
		// decimal points or a negative number symbol before them.
		Pattern decimalNumPattern = Pattern.compile("^-?\\d+(\\.\\d+)?");

		Matcher m = decimalNumPattern.matcher(str);
		if (m.find()) {
			return m.group();
		}

		throw new ParseException("String does not start with a number.");
	}

	/**
	 * Only File.separatorChar is treated as a delimiter. Without one, idx is -1 and the whole
	 * string is returned.
	 */
	public static String removePath(String fullFilename) {

		// Search for last occurence of a path delimiter.
		int idx = fullFilename.lastIndexOf(File.separatorChar);

		// Return only the part of the filename after the path delimiter.
		return fullFilename.substring(idx + 1);

	}

	public static String getPath(String fullFilename) {

		// Search for last occurence of a path delimiter.
		int idx = fullFilename.lastIndexOf(File.separatorChar);

		// If no path delimiter then just return an empty string, otherwise
		// return only the part of the filename before the path delimiter.
		if (idx == -1) {
			return "";
		} else {
			// The trailing separator is kept, so getPath(f) + removePath(f) rebuilds f.
			return fullFilename.substring(0, idx + 1);
		}

	}

	public static String getExtension(String fullFilename) {

		// Search for last occurence of a filename extension delimiter.
		int idx = fullFilename.lastIndexOf('.');

		// If no extension character then just return an empty string, otherwise
		// return only the part of the filename after (and including) '.'.
		if (idx == -1) {
			return "";
		} else {
			// The result includes the dot. Example: "data.tar.gz" gives ".gz".
			return fullFilename.substring(idx);
		}

	}

	public static String removeExtension(String fullFilename) {

		// Search for last occurence of a filename extension delimiter.
		int idx = fullFilename.lastIndexOf('.');

		// If no extension character then just return the original string.
		if (idx == -1) {
			return fullFilename;
		} else {
			return fullFilename.substring(0, idx);
		}

	}

	/**
	 * Extensions may be file-filter patterns such as "*.csv", so '*' is removed before comparing
	 * and before appending. Example: "data" with {"*.csv", "*.txt"} gives "data.csv", and
	 * "notes.txt" is returned unchanged. The match is case-sensitive.
	 */
	public static String ensureExtension(String fullFilename, String[] extensions) {
		if (fullFilename == null || extensions == null || extensions.length == 0) {
			return fullFilename; // return original (possibly null) string.
		}

		// Check if the filename already ends with the right extension.
		for (String allowedExt : extensions) {
			if (fullFilename.endsWith(allowedExt.replace("*", ""))) {
				return fullFilename; // return original string.
			}
		}

		// If not then append the first extension to the end of the filename.
		return fullFilename + extensions[0].replace("*", "");

	}

	/**
	 * Returns a filename (borrowed from a fullpath or filename +extension)
	 * @param fullFilename - the full path or filename with extension.
	 * @return The filename.
	 */
	public static String stripFilename(String fullFilename) {

		// Look for the last path delimiter and the last extension delimeter.
		int idxPath = fullFilename.lastIndexOf(File.separatorChar);
		// A dot counts only when it comes after the last path separator. Example: "/x/data.csv"
		// gives "data" and "/a.b/c" gives "c".
		int idxExt = fullFilename.lastIndexOf('.');

		// If there is no extension following the path delimiter, then either
		// return the original string (no path delimiter either) or set the
		// index to the end of the string.
		if (idxExt < 0 || idxPath >= idxExt) {
			if (idxPath < 0) {
				return fullFilename;
			}
			idxExt = fullFilename.length();
		}

		// Return the string from the start of the filename to the the
		// beginning of the extension (or end of the string).
		return fullFilename.substring(idxPath + 1, idxExt);
	}

	/**
	 * Returns a list of filenames of files contained within a directory.
	 * @param path - the path to the directory.
	 * @return The names of the files in the directory, without path and extension.
	 * @throws IncompatibleItemException if the directory is invalid or does not exist.
	 */
	public static String[] getDirContent(String path) throws IncompatibleItemException {
		
		// Directories inside path are listed as well as files. Each name goes through
		// stripFilename, so the path and the last extension are removed.
		File dir = new File(path);
		if (!dir.isDirectory()) {
			throw new IncompatibleItemException("Invalid directory \"" + path + "\".");
		}
		
		// Add each file to an array.
		String[] content = new String[dir.listFiles().length];
		int idx = 0;
		for (File file : dir.listFiles()) {
			content[idx++] = stripFilename(file.getPath());
		}
		
		return content;
	}

	/**
	 * Searches and replaces all occurrences of a string in a String Builder object 
	 * in place.
	 * @param builder String Builder object.
	 * @param from String substring to replace.
	 * @param to String to replace substring with.
	 */
	public static void replaceAll(StringBuilder builder, String from, String to) {
	    // The search moves past each inserted replacement, so a replacement that contains from is
	    // not matched again. Example: replacing "a" with "aa" in "aba" gives "aabaa". An empty
	    // from returns with the builder unchanged, because it would otherwise match forever at the
	    // same place.
	    int fromLength = from.length();
	    int toLength = to.length();
	    int index = builder.indexOf(from);
	    if (fromLength == 0) return;
	    while (index != -1) {
	        builder.replace(index, index + fromLength, to);
	        index += toLength;
	        index = builder.indexOf(from, index);
	    }
	}
	
	/**
	 * Replaces the first instance of a particular substring within a string.
	 * @param mainString String to search in.
	 * @param from Substring to search for.
	 * @param to Substring to replace first instance of from with.
	 * @param fromIndex Index to start the search from.
	 * @return The resulting string, or the original one if from is not found.
	 */
	public static String replaceFirst(String mainString, String from, String to, int fromIndex) {
	    // A negative fromIndex searches from the start of the string.
	    int idx = mainString.indexOf(from, fromIndex);
	    if (idx < 0) return mainString;
	    return mainString.substring(0, idx) + to + mainString.substring(idx + from.length());
	}

	/**
	 * Shortens a super-long string by replacing middle characters with '...'.
	 * @param string String to operate on.
	 * @param shorten indicates whether shortening will be applied.
	 * @return Shortened version of input string.
	 */
	public static String shortenString(String string, boolean shorten) {
		// Each end keeps (limit - 2) / 2 characters, with integer division. Example: a limit of 21
		// keeps 9 + "..." + 9, 21 characters in all.
		int len = string.length();
		if (shorten && len > Settings.magicStringCharacterLimit) {
			int limit = (Settings.magicStringCharacterLimit - 2) / 2;
			return string.substring(0, limit) + "..." + string.substring(len - limit);
		} else {
			return string;
		}
	}

	/**
	 * Counts the number of times a particular character occurs within a string.
	 * @param string String to search through.
	 * @param c Character to search for.
	 * @return Number of occurrences of the character within the string.
	 */
	public static long countOccurrences(String string, char c) {
		// Counts are taken per code point, so a character outside the BMP is one element and never
		// equals c.
		return string.codePoints().filter(ch -> ch == c).count();
	}

	/**
	 * Reads a line from a binary input stream. Lines must end with the newline char (10).
	 * @param is The input stream.
	 * @return The line without the newline character.
	 * @throws IOException if input stream can't be read.
	 */
	public static String readLine(InputStream is) throws IOException {
		// Ends at byte 10 or at the end of the stream. At the end of the stream an empty line and
		// no line both give "".
		return readUntilChar(is, (byte) 10);
	}

	/**
	 * Reads multiple lines from a binary input stream. Lines must end with the newline char (10).
	 * @param is The input stream.
	 * @param nLines Number of lines to read.
	 * @return The last line read, without the newline character.
	 * @throws IOException if input stream can't be read.
	 */
	public static String readLines(InputStream is, int nLines) throws IOException {
		// Discards nLines - 1 lines and returns the next one. An nLines of 1 or less reads exactly
		// one line.
		for (int i=0; i<nLines-1; i++) {
			readLine(is);
		}
		return readLine(is);
	}

	/**
	 * Reads text from a binary input stream until a character (e.g. newline) is found
	 * or the stream ends.
	 * @param is The input stream.
	 * @param endChar The terminating character.
	 * @return The text without the terminating character.
	 * @throws IOException if input stream can't be read.
	 */
	public static String readUntilChar(InputStream is, byte endChar) throws IOException {
		// Bytes are gathered before decoding so that multi-byte UTF-8 sequences decode whole. Byte
		// 10 never occurs inside such a sequence, so splitting on it cannot cut a character.
		ArrayList<Byte> bytes = new ArrayList<Byte>();
		int b = is.read();
		while (b != -1 && (byte)b != endChar) {
			bytes.add((byte)b);
			b = is.read();
		}
		byte[] bytearray = new byte[bytes.size()];
		for (int i=0; i<bytes.size(); i++) {
			bytearray[i] = bytes.get(i);
		}
		return new String(bytearray, StandardCharsets.UTF_8);
	}

	/**
	 * Reads a single character from an input stream.
	 * @param is The input stream.
	 * @return The character read.
	 * @throws IOException if input stream can't be read.
	 */
	public static char readChar(InputStream is) throws IOException {
		return (char)is.read();
	}

	/**
	 * Reads a 16-bit integer from an input stream.
	 * @param is The input stream.
	 * @return short.
	 * @throws IOException if input stream can't be read.
	 */
	public static short readShort(InputStream is) throws IOException {
		// Big-endian: the first byte is the high one, which matches writeShort. Example: bytes 1
		// then 2 give 258.
		return (short)((is.read() << 8) | (is.read()));
	}

	/**
	 * Reads a 32-bit integer from an input stream.
	 * @param is The input stream.
	 * @return int.
	 * @throws IOException if input stream can't be read.
	 */
	public static int readInt(InputStream is) throws IOException {
		// The high bit of the first byte becomes the int sign bit when the long is narrowed.
		return (int)readInt(is, 4);
	}

	/**
	 * Reads a 64-bit integer from an input stream.
	 * @param is The input stream.
	 * @return long.
	 * @throws IOException if input stream can't be read.
	 */
	public static long readLong(InputStream is) throws IOException {
		return readInt(is, 8);
	}

	/**
	 * Reads an integer internally recursively from an input stream.
	 * @param is The input stream.
	 * @param length Indicate size of number (in bytes).
	 * @return long.
	 * @throws IOException if input stream can't be read.
	 */
	private static long readInt(InputStream is, int length) throws IOException {
		if (length > 1) {
			// The recursion reads the earlier bytes first and shifts them up, so the first byte
			// ends up most significant (big-endian). Example: bytes 0, 0, 1, 2 give 258.
			return (readInt(is, length-1) << 8) | (is.read());
		} else {
			return is.read(); 
		}
	}

	/**
	 * Reads a boolean from an input stream.
	 * @param is The input stream.
	 * @return boolean.
	 * @throws IOException if input stream can't be read.
	 */
	public static boolean readBoolean(InputStream is) throws IOException {
		// Any byte other than 1, including the -1 at the end of the stream, reads as false.
		return (is.read() == 1 ? true : false);
	}

	/**
	 * Writes an integer in two bytes to an output stream.
	 * @param os The output stream.
	 * @param s The integer.
	 * @throws IOException if output stream can't be written.
	 */
	public static void writeShort(OutputStream os, int s) throws IOException {
		// OutputStream.write keeps only the low 8 bits, so this writes the high byte and then the
		// low byte, the order readShort expects.
		os.write(s >> 8);
		os.write(s);
	}

	/**
	 * Writes an integer in four bytes to an output stream.
	 * @param os The output stream.
	 * @param i The integer.
	 * @throws IOException if output stream can't be written.
	 */
	public static void writeInt(OutputStream os, int i) throws IOException {
		// The high half is written first, which keeps the big-endian order readInt expects.
		writeShort(os, i >> 16);
		writeShort(os, i);
	}

	/**
	 * Writes an integer in eight bytes to an output stream.
	 * @param os The output stream.
	 * @param l The integer.
	 * @throws IOException if output stream can't be written.
	 */
	public static void writeLong(OutputStream os, long l) throws IOException {
		// The high 32 bits go first, which matches readLong.
		writeInt(os, (int)(l >> 32));
		writeInt(os, (int)l);
	}

	/**
	 * Writes a boolean to an output stream (as a single byte)
	 * @param os The output stream.
	 * @param bool The boolean.
	 * @throws IOException if output stream can't be written.
	 */
	public static void writeBoolean(OutputStream os, boolean bool) throws IOException {
		os.write(bool ? 1 : 0);
	}

	/**
	 * Writes a string to an output stream.
	 * @param os The output stream.
	 * @param str The string.
	 * @throws IOException if output stream can't be written.
	 */
	public static void writeString(OutputStream os, String str) throws IOException {
		// No length or terminator is written. A reader needs a separator, such as the one
		// writeLine adds, to find the end.
		os.write(str.getBytes("UTF-8"));
	}

	/**
	 * Writes a newline character (10) to an output stream.
	 * @param os The output stream.
	 * @throws IOException if output stream can't be written.
	 */
	public static void writeLineBreak(OutputStream os) throws IOException {
		os.write(10);
	}

	/**
	 * Writes a string followed by a newline character to an output stream.
	 * @param os The output stream.
	 * @param str The string.
	 * @throws IOException if output stream can't be written.
	 */
	public static void writeLine(OutputStream os, String str) throws IOException {
		writeString(os, str);
		writeLineBreak(os);
	}

	/**
	 * Generic method to convert an object array to a string array.
	 * @param list Array of objects
	 * @return Array of strings
	 */
	public static String[] toStringArray(Object[] list) {
		String[] names = new String[list.length];
		for (int i=0; i<list.length; i++) {
			// A null element throws NullPointerException.
			names[i] = list[i].toString(); 
		}
		return names;
	}
	
	/**
	 * Generic method to find the index of an item in an object array.
	 * @param list Array of objects.
	 * @param item The object to find.
	 * @return Index in array.
	 */
	public static int indexOf(Object[] list, Object item) {
		if (list != null) {
			for (int i=0; i<list.length; i++) {
				// Calls equals on the element, so a null element throws, while a null item only
				// matches nothing.
				if (list[i].equals(item)) {
					return i;
				}
			}
			return -1;
		} else {
			return -1;
		}
	}
	
	/**
	 * Generic method to find the index of an item in an int array.
	 * @param list Array of integers.
	 * @param item The integer to find.
	 * @return Index in array.
	 */
	public static int indexOf(int[] list, int item) {
		if (list != null) {
			for (int i=0; i<list.length; i++) {
				if (list[i] == item) {
					return i;
				}
			}
			return -1;
		} else {
			return -1;
		}
	}
	
	/**
	 * Generique method that generates double arrays specifying the same entry.
	 * @param nElements Number of elements in the array.
	 * @param value The single value to insert into the array.
	 * @return The double array.
	 */
	public static double[] createDoubleArray(int nElements, double value) {
		double[] values = new double[nElements];
		for (int i=0; i<nElements; i++) {
			values[i] = value;
		}
		return values;
	}

	/**
	 * Generique method that generates arithmetic double arrays.
	 * @param nElements Number of elements in the array.
	 * @param start Starting value.
	 * @param increment Step value.
	 * @return The double array.
	 */
	public static double[] createDoubleArray(int nElements, double start, double increment) {
		double[] values = new double[nElements];
		double value = start;
		for (int i=0; i<nElements; i++) {
			values[i] = value;
			value += increment;
		}
		return values;
	}

	/**
	 * Creates an integer array of integer values, either constant for all entries
	 * or incremental (multiples of the value, starting at zero). 
	 * @param nElements Number of elements in the array.
	 * @param value The value to insert into the array, or amount to
	 *  increment successive entries by.
	 * @param increment Entries in the array will be incremented IF this boolean
	 *  is set to true.
	 * @return The integer array.
	 */
	public static int[] createIntArray(int nElements, int value, boolean increment) {
		int[] values = new int[nElements];
		for (int i=0; i<nElements; i++) {
			if (increment) {
				// Example: nElements 4 and value 3 give [0, 3, 6, 9].
				values[i] = value*i;
			} else {
				values[i] = value;
			}
		}
		return values;
	}

	/**
	 * This function will create an array that divides a larger array up into 
	 * groups of a pre-determined size. For example if the size of the larger 
	 * array is 12 and the group size is 3, this function would create an array 
	 * as follows:
	 * 
	 * [0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3]
	 * 
	 * @param nElements Size of array.
	 * @param groupSize Size of each group.
	 * @return Array of integer values arranged in groups of the same number.
	 */
	public static int[] createGroupIntArray(int nElements, int groupSize) {
		int nGroupsFloor = Math.floorDiv(nElements, groupSize);
		int[] values = new int[nElements];
		for (int group=0; group<nGroupsFloor; group++) {
			for (int i=0; i<groupSize; i++) {
				values[group*groupSize + i] = group;
			}
		}
		// A partial last group takes the next group number. Example: 7 elements with groupSize 3
		// give [0,0,0,1,1,1,2]. A groupSize of 0 throws ArithmeticException from floorDiv.
		for (int i=nGroupsFloor*groupSize; i<nElements; i++) {
			values[i] = nGroupsFloor;
		}
		return values;
	}
	
	/**
	 * Utility method to pad out a shorter double array with a specific value.
	 * @param nElements - size of new padded array.
	 * @param input - array to pad out.
	 * @param value - value to add.
	 * @return The padded array.
	 */
	public static double[] padDoubleArray(int nElements, double value, double[] input) {
		double[] values = new double[nElements];
		// If input is longer than nElements it is cut short. The fill loop then runs zero times.
		for (int i=0; i<input.length && i<nElements; i++) {
			values[i] = input[i];
		}
		for (int i=input.length; i<nElements; i++) {
			values[i] = value;
		}
		return values;
	}

	/**
	 * Utility method to find the largest value in an int array.
	 * @param array - array to search.
	 * @return The largest value (Integer.MIN_VALUE for an empty array).
	 */
	public static int max(int[] array) {
		int maximum = Integer.MIN_VALUE;
		for (int i=0; i<array.length; i++) {
			if (array[i] > maximum) {
				maximum = array[i];
			}
		}
		return maximum;
	}

	/**
	 * Formats a number for printing with a given precision, choosing between
	 * a fixed-point and an exponential format depending on its magnitude.
	 * @param value - value to format.
	 * @param decimals - number of decimals (precision).
	 * @return The formatted string.
	 */
	public static String formatValue(double value, int decimals) {

		// Default (exponential) format string.
		char conversion = 'e';

		// If number is in range of 10^-1 to 10^3 then switch to "float" format.
		double absValue = Math.abs(value);
		// Both bounds are inclusive. Zero, NaN and values outside [0.1, 1000] use exponent form.
		// Example: (5, 2) gives "5.00" and (12345, 2) gives "1.23e+04".
		if (absValue >= 0.1 && absValue <= 1000) {
			conversion = 'f';
		}

		// go ahead and assemble the format string similar to a C-style printf.
		String format ="." + decimals + conversion;
		// The format string has no leading '%'; the other overload adds it.
		return formatValue(value, format);

	}

	/**
	 * Formats a number for printing into a more reasonable format than a raw double.
	 * @param value - value to format.
	 * @param format - format string without the leading '%', which is added here.
	 * @return The formatted string.
	 */
	public static String formatValue(double value, String format) {

		// Calls String.format to (finally!) actually output the number.
		// The US Locale is used to ensure English format.
		return String.format(Locale.US, "%" + format, value);

	}	

	/**
	 * Finds the closing parenthesis for an opening one whose location is specified.
	 * Note that any of the following can be used: (), {}, []
	 * @param text - String object that contains the parenthesis.
	 * @param pos - position of the opening parenthesis.
	 * @return Position of the corresponding closing parenthesis in the String.
	 */
	public static int getClosingParenthesis(String text, int pos) throws ParseException {

		// This covers the most common types of parenthesis, including curly
		// braces.
		String opening = "([{";
		// Each closing bracket sits at the same index as its opening one in the opening string, so
		// the index maps one to the other.
		String closing = ")]}";

		// Get the parenthesis character, and determine what type of parenthesis
		// it is.
		char open = text.charAt(pos);
		// An invalid pos throws StringIndexOutOfBoundsException from charAt before any
		// ParseException.
		int type = opening.indexOf(open);
		if (type >= 0) {
			// This can still return -1 when the bracket is never closed.
			return getClosingParenthesis(text, pos, open, closing.charAt(type));
		} else {
			throw new ParseException("No opening parenthesis found at position " + pos + ".");
		}

	}

	/**
	 * Finds the closing parenthesis for an opening one whose location is specified.
	 * Note that you can specify which to look for using open or close. Returns either
	 * the position of the corresponding closing parenthesis in the String, or -1 if
	 * not able to find it.
	 * @param text - String object that contains the parenthesis.
	 * @param pos - position of the opening parenthesis.
	 * @param open - opening parenthesis it is looking for.
	 * @param close - closing parenthesis it is looking for.
	 * @return Position of the corresponding closing parenthesis in the String.
	 */
	public static int getClosingParenthesis(String text, int pos, char open, char close) {

		// Work out length of string and set iteration parameters.
		int diff = 1;
		// Only the chosen open and close characters are counted. Other bracket types and quoted
		// text are ignored. Example: in "(a[)]" the ')' at index 3 is returned.
		int len = text.length();

		// The differential ("diff") is either incremented or decremented
		// depending on the type of parenthesis found. The loop only terminates 
		// when the right type has been found such that the differential has
		// returned to zero.
		while (diff != 0) {

			// Increment the 'pos' position and check it hasn't exceeded the 
			// end of the string. If it has, then the closing parenthesis is not
			// found and so a -1 is returned.
			if (++pos >= len) {
				return -1;
			}

			// Get the parenthesis at the current position.
			char c = text.charAt(pos);

			// If it is of the opening type that has been searched for, then
			// add to the count for this type. If it is of the corresponding
			// closing type then subtract from this count, i.e. go "outwards".
			if (c == open) {
				diff++;
			} else if (c == close) {
				diff--;
			}

		}

		// Return position of closing parenthesis, 
		return pos;

	}

}
