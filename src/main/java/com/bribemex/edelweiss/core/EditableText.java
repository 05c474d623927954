package com.bribemex.edelweiss.core;

import com.bribemex.edelweiss.gui.Message;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public abstract class EditableText extends WindowContent {
	private static final long serialVersionUID = -7855159363478829030L;
	
	/** Title to show for the content in the data tree. */
	String title;
	
	/** Text contents of the pane. */
	String text;
	
	public EditableText() {
		title = "";
		text = "";
	}
	
	public EditableText(EditableText other) {
		title = other.title;
		text = other.text;
	}
	
	/**
	 * Return the text entered or loaded into the notepad component.
	 * @return the notepad content
	 */
	public String getText() {
		return text;
	}
	
	/**
	 * Sets the text content of the note. Only updates if it changed.
	 * 
	 * @param text The new text
	 * @return true if content changed
	 */
	public boolean setText(String text) {
		// This relies on this.text being non-null; both constructors here start it as "".
		if (this.text.equals(text)) return false;
		this.text = text;
		return true;
	}
	
	@Override
	public String getTitle() {
		return title;
	}
	
	@Override
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * Whether the content is a note.
	 * 
	 * @return Whether the instance is a note
	 */
	public boolean isNote() {
		return this instanceof Note;
	}
	
	/**
	 * Whether the content is a plot code
	 * 
	 * @return Whether the instance is a plot code
	 */
	public boolean isPlotCode() {
		return this instanceof EditablePlotCode;
	}
	
	/**
	 * Return the notepad contents.
	 * @return the notepad content
	 */
	@Override
	public String print() {
		return text;
	}
	
	/**
	 * Returns a new note with title based on the filename 
	 * from the given file.
	 * 
	 * Returns null if an IOException occurred.
	 */
	public static Note loadFromFile(String filename) {
        try (BufferedReader br = new BufferedReader(new FileReader(filename, StandardCharsets.UTF_8))) {
            StringBuilder content = new StringBuilder();

        	for (String line = br.readLine(); line != null; line = br.readLine()) {
                // Every line gets "\r\n", so line endings become CRLF and a last line without a
                // break gains one: "a\nb" loads as "a\r\nb\r\n".
                content.append(line).append("\r\n");
            }

            br.close();
                        
            Note note = new Note(Utils.stripFilename(filename));
            note.setText(content.toString());
            return note;
        } catch (IOException e) {
        	Message.logError(e, "Couldn't load note from text file \"" + filename + "\".");
        	return null;
        }
	}
	
	/**
	 * Saves the current notepad content to the given filename in text format.
	 * @param filename The file to write to
	 * @return true if successful
	 */
	public boolean saveToFile(String filename) {
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(filename, StandardCharsets.UTF_8))) {
            // The text is written as stored; for plot code that is the text with data-block
            // tokens, not the decoded HTML.
            bw.write(text);
            return true;
        } catch (IOException e) {
        	Message.logError(e, "Couldn't save note to text file\"" + filename + "\".");
        	return false;
        }
	}
}
