package com.bribemex.edelweiss.core;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A content for a data tree node holding the editable plotly HTML code of a plot.
 *
 */
public class EditablePlotCode extends EditableText {
	private static final long serialVersionUID = 4208696059306094809L;
	
	/** List of data blocks that were encoded in an EditableText via tokens. */
	private ArrayList<String> dataBlocks;
	
	/** Pattern of the data blocks in the code, the token replacing them and the pattern matching that token. */
	private final static String dataBlockPattern = "([xyz]|lat|lon|color): \\[.*\\]";
	private final static String dataBlockToken = "{ % Data block % }";
	/**
	 * The braces are escaped because "{" starts a quantifier in a regular expression.
	 */
	private final static String dataBlockTokenPattern = "\\{ \\% Data block \\% \\}";
	
	/**
	 * Creates an empty editable plot code entity.
	 */
	public EditablePlotCode() {
		title = "New plot code";
		text = "";
		dataBlocks = new ArrayList<>();
	}
	
	/**
	 * Create an editable plot source code from a given plot.
	 * @param plot The plot to take the code from
	 */
	public EditablePlotCode(Plot plot) {
		title = plot.getTitle();
		// The div name is built from this content's id, e.g. id 5 gives "plot5".
		text = plot.getPlotlyDiv("plot" + id, false, false, false);
		dataBlocks = new ArrayList<>(); 
		encodeDataBlocks();
	}
	
	/**
	 * Copies an editable code instance.
	 * @param other The instance to copy
	 */
	public EditablePlotCode(EditablePlotCode other) {
		title = other.title;
		text = other.text;
		dataBlocks = new ArrayList<>();
		// The copy gets a fresh list, so changes to one copy's blocks do not reach the other.
		for (String block : other.dataBlocks) dataBlocks.add(block);
	}
	
	/**
	 * Replaces data blocks in the HTML by tokens so they are hidden, but the
	 * original HTML can still be obtained with {@link #decodedText()}.
	 */
	private void encodeDataBlocks() {
		// '.' does not match line breaks, so each block ends at the last ']' on its own line: "x:
		// [1, 2, 3]," becomes "{ % Data block % },".
		Pattern pattern = Pattern.compile(dataBlockPattern);
		Matcher matcher = pattern.matcher(text);
		StringBuilder builder = new StringBuilder();
		
		int lastIdx = 0;
		dataBlocks.clear();
		while (matcher.find()) {
			builder.append(text, lastIdx, matcher.start());
			builder.append(dataBlockToken);
			dataBlocks.add(text.substring(matcher.start(), matcher.end()));
			lastIdx = matcher.end();
		}
		if (lastIdx < text.length()) {
			builder.append(text, lastIdx, text.length());
		}
		
		text = builder.toString();
	}
	
	/**
	 * Decodes hidden data blocks in the text of an editable code instance.
	 * This returns the data encoded into the text via tokens.
	 *  
	 * @return decoded instance text
	 */
	private String decodedText() {
		Pattern pattern = Pattern.compile(dataBlockTokenPattern);
		Matcher matcher = pattern.matcher(text);
		StringBuilder builder = new StringBuilder();
		
		int lastIdx = 0;
		int blockNumber = 0;
		while (matcher.find()) {
			builder.append(text, lastIdx, matcher.start());
			// Tokens are filled in the order the blocks were stored, so the number and order of
			// tokens in text must match dataBlocks.
			builder.append(dataBlocks.get(blockNumber));
			lastIdx = matcher.end();
			blockNumber++;
		}
		if (lastIdx < text.length()) {
			builder.append(text, lastIdx, text.length());
		}
		
		return builder.toString();
	}
	
	/**
	 * The HTML that shows the plot of the decoded plot code.
	 * 
	 * @param localJSVersion Whether to use a local plotly script
	 * @return HTML
	 */
	public String getPlotlyHTML(boolean localJSVersion) {
		return Plot.getPlotlyHTML(title, decodedText(), localJSVersion, false);
	}

	
	/**
	 * Returns the title and content of the current plot code instance as string
	 * in a human readable, i.e., HTML, format.
	 * 
	 * @return The plot code as HTML
	 */
	@Override
	public String createHTMLBody() {
		return "<h3>" + title + "</h3>\r\n" + decodedText();
	}
	
	/**
	 * Gets the plotly plot ID (actually div name) from the html code.
	 * @return The div name for the plotly div
	 */
	public String getPlotlyDivName() {
		// The lazy group stops at the first '>' and keeps any quotes: <div id="plot5"> gives
		// "plot5" with its quotes.
		Pattern pattern = Pattern.compile("<div id=(.*?)>");
		Matcher matcher = pattern.matcher(text);
		
		if (matcher.find()) return matcher.group(1);
		
		return null;
	}
}
