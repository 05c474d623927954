package com.bribemex.edelweiss.gui.dialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.widgets.Table;

/**
 * Removes or moves the elements of a list that are selected in the table showing it,
 * one table row per list element.
 * <p>
 * Only the list is changed: the caller updates the table afterwards.
 */
public class ListEditor {

	private List<?> list;
	private Table table;

	/**
	 * Create the editor.
	 * @param list the list to edit
	 * @param table the table showing the list
	 */
	public ListEditor(List<?> list, Table table) {
		this.list = list;
		this.table = table;
	}

	/**
	 * Remove the selected elements from the list.
	 * @return the indices of the removed elements, ascending
	 */
	public int[] remove() {
		int[] indices = getSelectionIndices();
		for (int i = indices.length - 1; i >= 0; i--)
			list.remove(indices[i]);
		return indices;
	}

	/**
	 * Move the selected elements one place up or down. Nothing is moved if a selected element is
	 * already at that end of the list.
	 * @param down true to move down, false to move up
	 * @return the indices of the selected elements after the move, ascending
	 */
	public int[] move(boolean down) {
		int[] indices = getSelectionIndices();
		int n = indices.length;
		if (n == 0 || (down ? indices[n - 1] == list.size() - 1 : indices[0] == 0))
			return indices;
		int step = down ? 1 : -1;
		for (int k = 0; k < n; k++) {
			int i = down ? n - 1 - k : k; // move the element nearest the end first
			Collections.swap(list, indices[i], indices[i] + step);
			indices[i] += step;
		}
		return indices;
	}

	// The table's selection indices, ascending
	private int[] getSelectionIndices() {
		int[] indices = table.getSelectionIndices();
		Arrays.sort(indices);
		return indices;
	}
}
