/*
 * A text item whose HTML body is its title as an h3 heading followed by its text in one paragraph.
 * The title and text fields come from EditableText.
 */
package com.bribemex.edelweiss.core;

public class Note extends EditableText {
	private static final long serialVersionUID = -7722810719474521491L;

	
	////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	
	public Note() {
		super();
		title = "New note";
		text = "";
	}

	public Note(String title) {
		super();
		this.title = title;
		text = "";
	}
	
	public Note(Note n) {
		super(n);
	}
	
	
	////////////////////////////////////////////////////////////////////////////////////////////
	// Methods
	
	@Override
	public String createHTMLBody() {
		StringBuilder sb = new StringBuilder("<h3>");
		sb.append(title);
		sb.append("</h3>\r\n<p>");
		// Each "\n" is kept and gets a "<br>" after it, so "a\nb" becomes "a\n<br>b". A CRLF
		// becomes "\r\n<br>".
		sb.append(text.replaceAll("\n", "\n<br>"));
		sb.append("</p>\r\n");
		return sb.toString();
	}
}
