package com.bribemex.edelweiss.workflow;

import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.UnknownTypeError;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.Settings;

import java.io.Serializable;
import java.util.Date;

// This shows what was done to this workflow action
// and who did it.

public class Event implements Serializable {

	/**
	 * Changing this value makes events serialized under the old value unreadable.
	 */
	private static final long serialVersionUID = 324497984974200098L;

	// This is the action that the event belongs to.
	private Action action;
	
	// The time this was generated.
	private Date timestamp;
	
	// The user that made the edit.
	private String user;
	
	// The text of the event, generated when the event is
	// created since the printed action may change later.
	private String text;
	
	// An event can be of different types depending on what is going on.
	public static enum Type {
		CREATE,  // Creating something new.
		EDIT,    // Edits after creation.
		COMMENT, // User added a comment.
	}
	
	private Type type;
	
	public Event(Type type, Action action) {
		this.action = action;
		this.timestamp = new Date();
		// The user name is taken from the settings when the event is made, so later changes to the
		// setting do not alter past events.
		this.user = Settings.userName;
		this.type = type;
		try {
			this.text = action.print();
		} 
		catch (EdelweissException e) {
			Message.logError(e, "Couldn't print action for event.");
			// If printing fails, the event is still recorded, with "-" as its text.
			this.text = "-";
		}
	}
	
	// Used for comments.
	public Event(String comment, Action action) {
		this.action = action;
		this.timestamp = new Date();
		this.user = Settings.userName;
		this.type = Type.COMMENT;
		// The comment text is stored as given, and the action is not printed.
		this.text = comment;
	}
	
	public Action getAction() {
		return action;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public String getUser() {
		return user;
	}

	public String getText() {
		return text;
	}

	public Type getType() {
		return type;
	}

	// Returns an icon based on the type of the event.
	public Icons.ID getIcon() {
		// A null type throws NullPointerException from the switch, before the UnknownTypeError
		// below is reached.
		switch (type) {
		case CREATE:
			return Icons.ID.ADD;
		case EDIT:
			return Icons.ID.EDIT;
		case COMMENT:
			return Icons.ID.DOCUMENT;
		}
		// If we get here, we didn't cover a type.
		throw new UnknownTypeError("Unknown event type: " + type);
	}
}
