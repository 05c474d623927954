/*
 * Splits one character stream into blocks by making the reader report end of stream at given
 * positions, while the parent class still replaces decimal separators. A position counts the
 * characters delivered plus one for each break already reported. findBlankLines builds such a list
 * from the blank lines of a file. A consumer reads until -1, and the next read continues with the
 * following block, so breaks have to be in ascending order.
 */
package com.bribemex.edelweiss.workflow.table;

import com.bribemex.edelweiss.gui.Message;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Reader that reports the end of the stream at each break position,
 * so that consecutive blocks of the input can be read one after another.
 */
class BreakInputStreamReader extends DecimalInputStreamReader {
	/**
	 * Characters returned so far plus one for each break reported; this is the scale in which
	 * breaks are given.
	 */
	private int position;
	/**
	 * Index into breaks of the next break not yet reported.
	 */
	private int nextBreakIdx;
	private ArrayList<Integer> breaks;

	public BreakInputStreamReader(InputStream in, Charset cs, char decimal, ArrayList<Integer> breaks) {
		super(in, cs, decimal);
		this.breaks = breaks;
		position = 0;
		nextBreakIdx = 0;
	}

	private int getNextBreak() {
		// -1 means no breaks are left; the difference taken in the read methods is then negative,
		// so neither the zero check nor the length cap applies.
		if (nextBreakIdx < breaks.size()) return breaks.get(nextBreakIdx);
		else return -1;
	}

	@Override
	public int read(CharBuffer target) throws IOException {
		int nextBreak = getNextBreak();
		int maxLen = nextBreak - position;
		
		// At a break, end of stream is reported once and the break is stepped past, so the next
		// call reads on into the next block.
		if (maxLen == 0) {
			++position;
			++nextBreakIdx;
			return -1;
		}
		// Shrinking the buffer's limit makes the read stop exactly at the break and never deliver
		// characters of the next block.
		if (nextBreak != -1 && target.remaining() > maxLen) {
			target.limit(target.position() + maxLen);
		}
		int n = super.read(target);
		position += n;
		return n;
	}

	@Override
	public int read() throws IOException {
		// The post-increment counts the break position itself as consumed when -1 is returned.
		if (position++ == getNextBreak()) {
			++nextBreakIdx;
			return -1;
		}
		return super.read();
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		int nextBreak = getNextBreak();
		int maxLen = nextBreak - position;
		if (maxLen == 0) {
			Message.log(Message.Type.VERBOSE, "Reached a break point at position " + position);
			++position;
			++nextBreakIdx;
			return -1;
		}
		// Same cap as in the buffer variant, applied to the requested length.
		if (nextBreak != -1 && len > maxLen) {
			len = maxLen;
		}
		int n = super.read(cbuf, off, len);
		position += n;
		Message.log(Message.Type.VERBOSE, "Read " + n + " characters, now at position " + position);
		return n;
	}

    /**
     * Unlike readLine, this keeps the line separator, so lengths match the characters the reader
     * will count. A "\r\n" pair is kept as two characters, and a lone "\r" also ends a line.
     */
    private static String readRawLine(BufferedReader br) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = br.read()) != -1) {
            sb.append((char) c);
            if (c == '\n') break;
            if (c == '\r') {
                // Mark and reset look one character past '\r' without losing that character when
                // it is not '\n'.
                br.mark(1);
                if (br.read() == '\n') sb.append('\n');
                else br.reset();
                break;
            }
        }
        // Null signals end of file, because an empty line still holds its separator.
        return sb.length() == 0 ? null : sb.toString();
    }

    private static void skipLines(BufferedReader br, int n) throws IOException {
        for (int i = 0; i < n; i++) {
            br.readLine();
        }
    }

    /**
     * Finds the character positions of all blank lines in the file.
     *
     * Throws an exception if the file doesn't exist or if an I/O error occurs.
     */
    public static ArrayList<Integer> findBlankLines(String filename, int skipLines, int headerLines) throws IOException {
        ArrayList<Integer> indices = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new FileReader(filename))) {
        	// Positions count from the first character after these lines, so the breaks only line
        	// up if the reader's stream starts at that same character.
        	skipLines(br, skipLines + headerLines);
            String line = readRawLine(br);
            int pos = 0;
            while (line != null) {
                // Example with one header line and the lines "a\n", "b\n", "\n", "h\n", "c\n": the
                // blank line starts at 4, so 4 becomes a break. pos then moves to 5, to 7 after
                // the header, to 8 after the blank line and to 10 at the end. The reader yields
                // "a\nb\n", then -1, then the rest.
                if (line.isBlank()) {
                    indices.add(pos);
                    pos++; // the reader counts one position for each break it reports
                    // The header lines after a blank line are consumed here, so they are never
                    // tested as blank; they stay in the following block.
                    for (int i = 0; i < headerLines; i++) {
                        String header = readRawLine(br);
                        if (header != null) pos += header.length();
                    }
                    Message.log(Message.Type.VERBOSE, "New break position found: " + pos);
                }
                pos += line.length(); // includes the line separator
                line = readRawLine(br);
            }
        }
        return indices;
    }

}
