/*
 * Reader that turns every occurrence of a chosen decimal separator into a period in all three read
 * methods, so text written with, for example, a comma decimal can be parsed as standard numbers.
 * Each occurrence is replaced, wherever it appears in the text.
 */
package com.bribemex.edelweiss.workflow.table;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

class DecimalInputStreamReader extends InputStreamReader {
	private final char PERIOD = '.';
	private char decimal;

	public DecimalInputStreamReader(InputStream in, Charset cs, char decimal) {
		super(in, cs);
		this.decimal = decimal;
	}

	@Override
	public int read(CharBuffer target) throws IOException {
		int start = target.position();
		int n = super.read(target);
		// Only the characters just read, from the old buffer position on, are checked; at end of
		// stream n is -1 and none are.
		for (int i = start; i < start + n; ++i) {
			if (target.get(i) == decimal) {
				target.put(i, PERIOD);
			}
		}
		return n;
	}

	@Override
	public int read() throws IOException {
		int c = super.read();
		if (c == decimal) {
			return PERIOD;
		}
		return c;
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		int n = super.read(cbuf, off, len);
		for (int i = off; i < cbuf.length && i < off + n; ++i) {
			if (cbuf[i] == decimal) {
				cbuf[i] = PERIOD;
			}
		}
		return n;
	}

}
