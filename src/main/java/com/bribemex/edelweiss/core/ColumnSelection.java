/*
 * Describes which column of a DataFrame to pick, by position, name, quantity, electrode or both
 * tags, and finds that column on demand against the current frame. The selectBy methods set the
 * mode along with that mode's own fields, and getColumn dispatches on the mode to the matching
 * DataFrame lookup. The frame is held both as a reference and as an integer ID. setDataFrame keeps
 * the two in step, and updateDataframeFromID rebuilds the reference from a list of frames. Fields
 * that belong to other modes keep their values when the mode changes.
 */
package com.bribemex.edelweiss.core;

import com.bribemex.edelweiss.core.ColumnMetaData.Electrode;
import com.bribemex.edelweiss.core.Unit.Quantity;
import com.bribemex.edelweiss.exception.UnknownTypeError;

import java.io.Serializable;
import java.util.ArrayList;

public class ColumnSelection implements Serializable {

	private static final long serialVersionUID = -1117414085076415672L;

	/**
	 * Each mode carries a display label, which toString uses as the prefix of its text.
	 */
	public enum SelectionMode {
		INDEX("Index"),
		NAME("Name"),
		QUANTITY("Quantity"),
		ELECTRODE("Electrode"),
		TAG("Quantity & Electrode");

		public String name;

		SelectionMode(String name) {
			this.name = name;
		}
	}

	private DataFrame dataframe;
	/**
	 * -1 means no frame is attached.
	 */
	private int dataframeID;
	private SelectionMode mode;

	private int index;
	private String name;

	/**
	 * Quantity.NA and Electrode.NA stand for an unset tag, and TAG lookup treats null the same
	 * way.
	 */
	private Quantity quantity;
	private Electrode electrode;

	public ColumnSelection() {
		initDefault();
	}

	public ColumnSelection(DataFrame df) {
		initDefault();
		setDataFrame(df);
	}

	public ColumnSelection(ColumnSelection other) {
		copyFrom(other);
	}

	public ColumnSelection(DataFrame df, ColumnSelection other) {
		copyFrom(other);
		setDataFrame(df);
	}

	/**
	 * Selects the column by its position within the frame it belongs to.
	 */
	public ColumnSelection(ColumnMetaData column) {
		this(column.getDataFrame(), column.getIndexInDataFrame());
	}

	public ColumnSelection(DataFrame df, int idx) {
		this(df);
		selectByIndex(idx);
	}

	public ColumnSelection(DataFrame df, String name) {
		this(df);
		selectByName(name);
	}

	public ColumnSelection(DataFrame df, Quantity q, Electrode e) {
		this(df);
		selectByTag(q, e);
	}

	public ColumnSelection(DataFrame df, Quantity q) {
		this(df);
		selectByQuantity(q);
	}

	public ColumnSelection(DataFrame df, Electrode e) {
		this(df);
		selectByElectrode(e);
	}

	/**
	 * Defaults are index mode at position 0, with no frame and both tags NA.
	 */
	private void initDefault() {
		dataframe = null;
		dataframeID = -1;
		mode = SelectionMode.INDEX;
		index = 0;
		name = null;
		quantity = Quantity.NA;
		electrode = Electrode.NA;
	}

	/**
	 * A null source resets to the defaults. Otherwise the ID is recomputed from the source's frame
	 * rather than copied, so a source whose frame reference is null yields -1.
	 */
	public void copyFrom(ColumnSelection other) {
		if (other == null) {
			initDefault();

		} else {
			setDataFrame(other.dataframe);
			mode = other.mode;
			index = other.index;
			name = other.name;
			quantity = other.quantity;
			electrode = other.electrode;
		}
	}

	public static ColumnSelection copy(ColumnSelection other) {
		if (other == null) {
			return null;

		} else {
			return new ColumnSelection(other);
		}
	}

	/**
	 * Re-links the frame reference by looking up the stored ID in the given list of frames.
	 */
	public void updateDataframeFromID(ArrayList<DataFrame> dataframes) {
		dataframe = Project.findDataFrameByID(dataframes, dataframeID);
	}

	public void updateIDFromDataframe() {
		if (dataframe == null) {
			dataframeID = -1;

		} else {
			dataframeID = dataframe.getID();
		}
	}

	public void setDataFrame(DataFrame df) {
		dataframe = df;
		updateIDFromDataframe();
	}

	public DataFrame getDataFrame() {
		return dataframe;
	}

	public SelectionMode getSelectionMode() {
		return mode;
	}

	public String getName() {
		return name;
	}

	/**
	 * Each selector overwrites only its own mode's fields and returns this, so calls can be
	 * chained.
	 */
	public ColumnSelection selectByIndex(int idx) {
		mode = SelectionMode.INDEX;
		index = idx;
		return this;
	}

	public ColumnSelection selectByName(String n) {
		mode = SelectionMode.NAME;
		name = n;
		return this;
	}

	public ColumnSelection selectByQuantity(Quantity q) {
		mode = SelectionMode.QUANTITY;
		quantity = q;
		return this;
	}

	public ColumnSelection selectByElectrode(Electrode e) {
		mode = SelectionMode.ELECTRODE;
		electrode = e;
		return this;
	}

	public ColumnSelection selectByTag(Quantity q, Electrode e) {
		mode = SelectionMode.TAG;
		quantity = q;
		electrode = e;
		return this;
	}

	/**
	 * Returns null when no frame is attached; otherwise the result comes from whichever
	 * DataFrame.getColumn overload the mode picks.
	 */
	public ColumnMetaData getColumn() {
		if (dataframe == null)
			return null;

		switch (mode) {
			case INDEX: {
				return dataframe.getColumn(index);
			}

			case NAME: {
				return dataframe.getColumn(name);
			}

			case QUANTITY: {
				return dataframe.getColumn(quantity);
			}

			case ELECTRODE: {
				return dataframe.getColumn(electrode);
			}

			// When one tag is unset, only the other is used. For example, a quantity of NA with
			// electrode E looks up by E alone.
			case TAG: {
				if (quantity == null || quantity == Quantity.NA)
					return dataframe.getColumn(electrode);

				if (electrode == null || electrode == Electrode.NA)
					return dataframe.getColumn(quantity);

				return dataframe.getColumn(quantity, electrode);
			}

			default: {
				throw new UnknownTypeError("Unknown column selection mode: " + mode.toString());
			}
		}
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Re-expresses the column currently selected under the new mode. For example, going from INDEX
	 * 2 to NAME stores the name of column 2. Returns false and keeps the old mode if that column
	 * can't be found.
	 */
	public boolean changeSelectionMode(SelectionMode mode) {
		return changeSelectionMode(mode, getColumn());
	}

	public boolean changeSelectionMode(SelectionMode mode, ColumnMetaData column) {
		if (column == null)
			return false;

		// The mode must be assigned first, because setToColumn dispatches on it.
		this.mode = mode;
		setToColumn(column);
		return true;
	}
	
	/**
	 * Only a name-mode selection follows a rename, since the other modes identify the column by
	 * other means.
	 */
	public void updateColumnName(String oldColumnName, String newColumnName){
		if(mode == SelectionMode.NAME && name.equals(oldColumnName)){
			name = newColumnName;
		}else{
			return;
		}
	}

	/**
	 * Copies from the column just the fields the current mode needs.
	 */
	private void setToColumn(ColumnMetaData column) {
		switch (mode) {
			case INDEX: {
				selectByIndex(column.getIndexInDataFrame());
				break;
			}

			case NAME: {
				selectByName(column.getName());
				break;
			}

			case QUANTITY: {
				selectByQuantity(column.getQuantity());
				break;
			}

			case ELECTRODE: {
				selectByElectrode(column.getElectrode());
				break;
			}

			case TAG: {
				selectByTag(column.getQuantity(), column.getElectrode());
				break;
			}

			default: {
				throw new UnknownTypeError("Unknown column selection mode: " + mode.toString());
			}
		}
	}

	/**
	 * Gives the mode label and then the active criterion, for example "Quantity & Electrode: "
	 * followed by both tag names.
	 */
	public String toString() {
		StringBuilder string = new StringBuilder(mode.name);
		string.append(": ");

		switch (mode) {
			case INDEX: {
				return string.append(index).toString();
			}
			case NAME: {
				return string.append(name).toString();
			}
			case QUANTITY: {
				return string.append(quantity.name).toString();
			}
			case ELECTRODE: {
				return string.append(electrode.name).toString();
			}
			case TAG: {
				return string.append(quantity.name).append(", ").append(electrode.name).toString();
			}
			default: {
				return string.append("Unknown mode").toString();
			}
		}
	}

}
