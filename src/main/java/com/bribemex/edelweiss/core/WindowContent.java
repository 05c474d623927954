package com.bribemex.edelweiss.core;

import java.io.Serializable;

/**
 * This is the abstract class that all data containers inherit.
 */
public abstract class WindowContent implements Serializable {

	/**
	 * Default serial version UID so that this object can be serialised,
	 */
	private static final long serialVersionUID = -4143748511437004332L;
	
	/**
	 * Variables that give each instance of the class an unique number.
	 */
	protected int id;
	/**
	 * Being static, the counter is shared by every subclass and is not written by serialisation.
	 * Loaded objects need their ids passed through setID to keep new ids above them.
	 */
	protected static int nextUnusedID = 0;

	/**
	 * Default constructor that simply calls assignNextID().
	 */
	public WindowContent() {
		this.assignNextID();
	}

	/**
	 * Method to get the ID for this object.
	 * @return The ID assigned to this object.
	 */
	public int getID() {
		return id;
	}
	
	/**
	 * Method to set a new ID for this object.
	 * @param newID The ID to assign to this object.
	 */
	public void setID(int newID) {
		this.id = newID;
		// The counter only ever rises. Example: setting id 10 while the counter is 3 moves the
		// counter to 11.
		this.updateNextID();
	}
	
	/**
	 * Object is assigned a unique id using a sequential numbering scheme.
	 */
	protected void assignNextID() {
		id = createNewID();
	}
	
	/**
	 * Returns the next unused id and advances the sequential numbering scheme.
	 */
	protected static int createNewID() {
		return nextUnusedID++;
	}
	
	/**
	 * Object is checks to see the ID and ensures that the new "nextUnusedID" will
	 * be one more than this (if higher in value).
	 */
	protected void updateNextID() {
		if (id >= nextUnusedID) {
			nextUnusedID = id+1; // This ensures that it will continue to be unique.
		}
	}
	
	/**
	 * Utility method that resets ID numbering to thet initial value.
	 */
	public static void resetID() {
		// Objects that already exist keep their ids, so ids handed out after this can repeat
		// theirs.
		nextUnusedID = 0;
	}

	/**
	 * Assigns the given ID to this object so that a consecutive range of
	 * numbering can be kept between datasets.
	 * @param newID The ID to assign to this object.
	 * @return The next ID in the sequence.
	 */
	protected int repackIDs(int newID) {
		// Leaves nextUnusedID untouched. Callers chain the returned value to number a series, for
		// example 5, then 6, then 7.
		this.id = newID;
		return newID+1;
	}

	/**
	 * Generic setter and getter methods for the caption of the object -
	 * this will be whatever the title of the containing window is, which
	 * is why these methods are defined.
	 */
	public abstract String getTitle();

	public abstract void setTitle(String newTitle);

	/**
	 * Abstract method to ensure that all inheriting classes define a way
	 * to create HTML from the body of the WindowContent.
	 * @return HTML string.
	 */
	public abstract String createHTMLBody();
	
	/**
	 * This method facilitates printing of the datatable or chart in some form.
	 * @return Something to print
	 */
	public abstract String print();
	
}
