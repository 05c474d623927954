package com.bribemex.edelweiss.gui;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.UnknownTypeError;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;

//////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////
/**
 * Helper functions for GUI components to pick a column from a set of dataframes.
 */
public abstract class ColumnPicker
{
	/**
	 * Initializes a set of 3 dependent combos in a layout grid to pick a column (column name). The first combo is a
	 * list of available dataframes, the second combo is a list of column pick modes, and the third combo is a list
	 * with columns of the selected dataframe. The third combo will also be updated when changing the first and
	 * second combo.
	 * @param shell The parent shell.
	 * @param dataFrames List of dataframes to be available for picking a column from.
	 * @param comboTable Combo with dataframes.
	 * @param comboType Combo with pick modes.
	 * @param comboData 	Combo with columns corresponding to the selected dataframe.
	 * @param hspanTable 	Width of the combo with dataframes.
	 * @param hspan 	Width of the combos with pick modes and columns.
	 * @param initTable 	True to initialize the combo with dataframes with all available dataframes.
	 * @return A listener that was attached to the combo with dataframes.
	 */
	public static SelectionAdapter initializeCombos (Shell shell, ArrayList<DataTreeNode> dataFrames, Combo comboTable, Combo comboType, Combo comboData, int hspanTable, int hspan, boolean initTable)
	{
		// When initTable is false the caller fills comboTable itself. The listener is still
		// attached to it either way.
		if (initTable) initializeComboTable(shell, dataFrames, comboTable, hspanTable);

		// Modes are added in enum declaration order, so a combo index equals the mode's ordinal.
		// getColumnSelection and initializeCombosAndSelect both rely on this.
		for (ColumnSelection.SelectionMode mode : ColumnSelection.SelectionMode.values()) comboType.add(mode.name);
		comboType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, hspan, 1));

		GridData gridDataData = new GridData(SWT.FILL, SWT.CENTER, true, false, hspan, 1);
		gridDataData.widthHint = 200;
		comboData.setLayoutData(gridDataData);		
				
		// The listener goes on comboTable only. Callers that change other combos invoke it
		// directly to refill comboData.
		return addComboSelectionListeners(shell, dataFrames, comboTable, comboType, comboData);
	}
	// end initializeCombos
	//////////////////////////////////////////////////////////////

	public static void initializeComboTable(Shell shell, ArrayList<DataTreeNode> dataFrames, Combo comboTable, int horizontalSpan) 
	{
		addListToCombo(dataFrames, comboTable);

		GridData gridDataTable = new GridData(SWT.FILL, SWT.CENTER, true, false, horizontalSpan, 1);
		gridDataTable.widthHint = 200;
		comboTable.setLayoutData(gridDataTable);
	}
	// end initializeComboTable
	//////////////////////////////////////////////////////////////

	/**
	 * Initializes a set of 3 dependent combos in a layout grid as with initializeCombos, plus selects the combos 
	 * according to a given ColumnSelection. Ensures that the combo entries are properly updated.
	 * @param shell The parent shell.
	 * @param columnSelection The column selection to be shown in the combos, or null for the defaults.
	 * @param dataFrames List of dataframes to be available for picking a column from.
	 * @param comboTable Combo with dataframes.
	 * @param comboType Combo with pick modes.
	 * @param comboData Combo with columns corresponding to the selected dataframe.
	 * @param hspanTable Width of the combo with dataframes.
	 * @param hspan Width of the combos with pick modes and columns.
	 * @param initTable True to initialize the combo with dataframes with all available dataframes.
	 */
	public static void initializeCombosAndSelect (Shell shell, ColumnSelection columnSelection, ArrayList<DataTreeNode> dataFrames, Combo comboTable, Combo comboType, Combo comboData, int hspanTable, int hspan, boolean initTable)
	{
		SelectionAdapter listener = initializeCombos(shell, dataFrames, comboTable, comboType, comboData, hspanTable, hspan, initTable);
		
		// The table must be selected before the listener runs, because the listener reads
		// comboTable's selection to choose which columns to list.
		if (initTable) comboTable.select(0);
		if (columnSelection == null)
		{
			comboType.select(0);
			// The event is passed as null; the listener never reads it. The column combo must be
			// filled before select(0), or the selection would be lost.
			listener.widgetSelected(null);
			comboData.select(0);			
		}
		else
		{
			// Without initTable, comboTable keeps whatever selection the caller set.
			if (initTable) selectTable(columnSelection.getDataFrame(), dataFrames, comboTable);			
			comboType.select(columnSelection.getSelectionMode().ordinal());
			listener.widgetSelected(null);
			ColumnMetaData column = columnSelection.getColumn();
			// This works because fillComboWithColumnNames adds columns in index order 0..n-1, so
			// combo index equals the column's index in the dataframe.
			if (column == null) comboData.select(0); else comboData.select(column.getIndexInDataFrame());
		}
	}
	// end initializeCombosAndSelect
	//////////////////////////////////////////////////////////////

	public static void selectTable(DataFrame df, ArrayList<DataTreeNode> dataFrames, Combo comboTable)
	{
		// Matches by reference. Combo item i corresponds to list entry i because addListToCombo
		// adds in list order. With no match, the current selection stays.
		for (int i=0; i<dataFrames.size(); i++) if (df == dataFrames.get(i).getDataFrame())
		{
			comboTable.select(i);
			return;
		}
	}
	// end selectTable
	//////////////////////////////////////////////////////////////

	public static SelectionAdapter addComboSelectionListeners (Shell shell, ArrayList<DataTreeNode> dataFrames, Combo comboTable, Combo comboType, Combo comboData)
	{
		final Shell shellFinal = shell;
		final ArrayList<DataTreeNode> dataFramesFinal = dataFrames;
		final Combo comboTableFinal = comboTable;
		final Combo comboDataFinal = comboData;
		
		SelectionAdapter listener = new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				try
				{
					// Keeps the previous column position across the refill. SWT ignores
					// out-of-range indices, so after switching to a dataframe with fewer columns
					// (or from -1) nothing is selected.
					int temp = comboDataFinal.getSelectionIndex();
					fillComboWithColumnNames(dataFramesFinal, comboTableFinal, comboDataFinal);
					comboDataFinal.select(temp);
				}
				catch (Exception e)
				{
					Message.showAndLogError(shellFinal, e, "Couldn't add column names to the list.");
				}
			}
		};
		comboTable.addSelectionListener(listener);
		
		return listener;
	}
	// end addComboSelectionListeners
	//////////////////////////////////////////////////////////////
	
	public static void fillComboWithColumnNames (ArrayList<DataTreeNode> dataFrames, Combo comboTable, Combo comboCol)
	{
		DataFrame df = getSelectedDataFrame(dataFrames, comboTable);
		// With no selection, or a node that is not a dataframe, the combo keeps its old items.
		if (df == null) return;		
		
		comboCol.removeAll();
	
		for (int i=0; i<df.getNumColumns(); i++)
			comboCol.add(df.getColumn(i).getName());
	}
	// end fillComboWithColumnNames
	//////////////////////////////////////////////////////////////

	public static void fillComboWithColumnTags (ArrayList<DataTreeNode> dataFrames, Combo comboTable, Combo comboCol)
	{
		DataFrame df = getSelectedDataFrame(dataFrames, comboTable);
		// Same rule as fillComboWithColumnNames: the old items stay when no dataframe is selected.
		if (df == null) return;		
		
		comboCol.removeAll();
	
		for (int i=0; i<df.getNumColumns(); i++)
			comboCol.add(df.getColumn(i).printTag());
	}
	// end fillComboWithColumnTags
	//////////////////////////////////////////////////////////////

	/**
	 * Adds all objects of the list as item to the combo.
	 * @param list List to be parsed. Every item will be interpreted as toString()
	 * @param comboTable Target combo.
	 */
	public static void addListToCombo (List<?> list, Combo comboTable)
	{
		for (int i=0; i<list.size(); i++)
			comboTable.add(list.get(i).toString());
	}
	// end addListToCombo
	//////////////////////////////////////////////////////////////

	/**
	 * Adds all objects of the list as item to the combo. Capitalizes the first letter of every item.
	 * @param list List to be parsed. Every item will be interpreted as toString()
	 * @param comboTable Target combo.
	 */
	public static void addListToComboCapitalized (List<?> list, Combo comboTable)
	{
		for (int i=0; i<list.size(); i++)
		{
			String s = list.get(i).toString();
			// Guarded because substring(0,1) throws on an empty string.
			if (s.length() == 0)
				comboTable.add("");
			else
				comboTable.add(s.substring(0,1).toUpperCase() + s.substring(1));				
		}
	}
	// end addListToComboCapitalized
	//////////////////////////////////////////////////////////////
	
	/**
	 * Determines the dataframe selected in the given combo.
	 * @param dataFrameList List of available dataframes.
	 * @param comboTable The combo to be used to select a dataframe.
	 * @return The selected dataframe.
	 */
	public static DataFrame getSelectedDataFrame (ArrayList<DataTreeNode> dataFrameList, Combo comboTable)
	{
		int dfIdx = comboTable.getSelectionIndex();		
		// Rejects -1 (no selection), indices past the list, and tree nodes that hold no dataframe.
		if (dfIdx >= 0 && dfIdx < dataFrameList.size() && dataFrameList.get(dfIdx).isDataFrame())
			return dataFrameList.get(dfIdx).getDataFrame();
		else
			return null;
	}
	// end getSelectedDataFrame
	//////////////////////////////////////////////////////////////

	/**
	 * Determines the data tree node selected in the given combo.
	 * @param candidates List of available data tree node.
	 * @param comboTable The combo to be used to select a data tree node.
	 * @return The selected node.
	 */
	public static DataTreeNode getNode (ArrayList<DataTreeNode> candidates, Combo comboTable)
	{
		int idx = comboTable.getSelectionIndex();
		// Returns null when nothing is selected (-1) or the index lies outside the list.
		return (idx >= 0 && idx < candidates.size()) ? candidates.get(idx) : null;
	}
	// end getNode
	//////////////////////////////////////////////////////////////

	/**
	 * Determines the  ColumnSelection specified by the given combos.
	 * @param dataFramesList List of dataframes to be chosen from.
	 * @param comboTable Combo listing the dataframes.
	 * @param comboType Combo determining the selection mode.
	 * @param comboData Combo listing the columns to be selected.
	 * @return The column selection.
	 */
	public static ColumnSelection getColumnSelection (ArrayList<DataTreeNode> dataFramesList, Combo comboTable, Combo comboType, Combo comboData)
	{
		DataFrame df = getSelectedDataFrame(dataFramesList, comboTable);
		// With no dataframe selected, this returns a default ColumnSelection instead of null.
		if (df == null) return new ColumnSelection();

		ColumnSelection col = new ColumnSelection(df);
		// Combo index maps to the enum ordinal. With no mode selected the index is -1, and the
		// array access throws.
		ColumnSelection.SelectionMode mode = ColumnSelection.SelectionMode.values()[comboType.getSelectionIndex()];
		switch (mode)
		{
			case INDEX: col.selectByIndex(comboData.getSelectionIndex()); break;
			case NAME: col.selectByName(comboData.getText()); break;
			// These modes take the column at the picked position and let ColumnSelection switch to
			// that mode based on it.
			case QUANTITY: case TAG: case ELECTRODE:
				ColumnMetaData column = df.getColumn(comboData.getSelectionIndex());
				col.changeSelectionMode(mode, column);
				break;
			// Reached only if an enum constant has no case here.
			default: throw new UnknownTypeError("Unknown selection mode type: " + mode);
		}
		return col;
	}
	// end getColumnSelection
	//////////////////////////////////////////////////////////////

	public static void initializeSwitchColumnsButton (Shell shell, ArrayList<DataTreeNode> dataFrames, Button button, Combo comboColATable, Combo comboColAType, Combo comboColAData, Combo comboColBTable, Combo comboColBType, Combo comboColBData, Combo comboColCData)
	{
		button.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				try 
				{
					// A's indices are captured before A is overwritten with B's.
					int aTable = comboColATable.getSelectionIndex();
					int aType = comboColAType.getSelectionIndex();
					int aData = comboColAData.getSelectionIndex();
					// -1 stands for "no C combo"; it is only used when comboColCData exists.
					int cData = (comboColCData != null) ? comboColCData.getSelectionIndex() : -1;
					comboColATable.select(comboColBTable.getSelectionIndex());
					comboColAType.select(comboColBType.getSelectionIndex());
					// The refill clears A's items, so B's old column index can only be selected
					// afterwards.
					ColumnPicker.fillComboWithColumnNames(dataFrames, comboColATable, comboColAData);
					comboColAData.select(comboColBData.getSelectionIndex());
					comboColBTable.select(aTable);
					comboColBType.select(aType);
					ColumnPicker.fillComboWithColumnNames(dataFrames, comboColBTable, comboColBData);
					comboColBData.select(aData);
					if (comboColCData != null)
					{
						// C's column list follows A's table, which is now B's former table. C's
						// previous index is then restored.
						ColumnPicker.fillComboWithColumnNames(dataFrames, comboColATable, comboColCData);
						comboColCData.select(cData);
					}						
				}
				catch (Exception e)
				{
					Message.showAndLogError(shell, e, "Couldn't switch data series.");
				}
			}
		});
	}
	// end initializeSwitchColumnsButton
	//////////////////////////////////////////////////////////////

}
// end class ColumnPicker
//////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////
