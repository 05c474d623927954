package com.bribemex.edelweiss.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.junit.jupiter.api.Test;

/** Utils.readLine on a stream whose bytes come in two parts, as a server's reply may (the update check reads one). */
class UtilsTest {

	@Test
	void readLineWaitsForTheRestOfTheLine() throws IOException {
		// The first part ends in the middle of the line, so readLine must keep reading into the
		// second part: "1060", not "10".
		InputStream reply = new SequenceInputStream(new ByteArrayInputStream("10".getBytes()), new ByteArrayInputStream("60\n1.0.6.0".getBytes()));
		assertEquals("1060", Utils.readLine(reply));
		// The last line has no newline, so the end of the stream ends it.
		assertEquals("1.0.6.0", Utils.readLine(reply));
	}
}
