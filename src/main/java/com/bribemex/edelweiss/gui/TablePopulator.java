package com.bribemex.edelweiss.gui;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.DataFrame;

import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import tech.tablesaw.api.NumericColumn;

/**
 * Static helper around one shared SWT Table; setTable must be called before any other method here,
 * since they all use guiTable directly.
 */
public abstract class TablePopulator {

	protected static Table guiTable = null;

	/**
	 * Index i of this array is the index passed to Settings.getShowTableHeader(i);
	 * populateTableWithInfo tests the same indices in the same order, so each cell lines up under
	 * its header.
	 */
	public static final String[] tableHeaderNames = {"Data type", "Unit", "Quantity",
	                                                 "Electrode", "Size",
	                                                 "First", "Last",
	                                                 "Minimum", "Maximum"};

	public static void setTable(Table t) {
		guiTable = t;
	}

	public static Table getTable() {
		return guiTable;
	}

	/**
	 * @param colStyle is the style for the table headers
	 */
	public static void createInfoTableHeaders(int colStyle) {

		// The Name column is always created first and is not covered by the show/hide settings;
		// row cell 0 holds the name, and the sparkline image is drawn there too.
		new TableColumn(guiTable, colStyle).setText("Name");

		// Create table headers for regular non-debug info for column; some of these we
		// don't usually want to show, so there's an option to show/hide certain attributes.
		for (int i = 0; i < tableHeaderNames.length; i++) {
			if (Settings.getShowTableHeader(i)) {
				new TableColumn(guiTable, colStyle).setText(tableHeaderNames[i]);
			}
		}
	}

	/**
	 * @param itemStyle is the general style for a table item (0 for default)
	 * @param colStyle is the style for the table headers (e.g.,
	 * SWT.RIGHT)
	 */
	public static void populateTableWithInfo(int itemStyle, int colStyle, DataFrame df) {

		// Redraw stays off while columns and rows are rebuilt and is turned back on only after
		// packing, so intermediate states are not painted.
		guiTable.setRedraw(false);
		// Old columns are disposed first so that repeated calls do not stack duplicate headers.
		removeColumns();
		TablePopulator.createInfoTableHeaders(colStyle);

		guiTable.removeAll();
		// Populate table with meta data for each column
		for (int i = 0; i < df.getNumColumns(); i++) {
			// The item is created outside the try, so a column that fails still shows a row with
			// whatever cells were set before the failure.
			TableItem ti = new TableItem(guiTable, itemStyle);
			try {
				ColumnMetaData col = df.getColumn(i);
				if (col == null) {
					// Thrown so the catch below logs a message for this column and moves on to the
					// next one.
					throw new NullPointerException("Column meta data for column " + i + " is null!");
				}

				TablePopulator.setSparkLine(ti, df.getSparkLine(col));

				// Counts only visible columns, not header indices: with Data type shown and Unit
				// hidden, Quantity goes to cell 2 rather than 3.
				int headerColIdx = 0;
				int colSize = col.size();

				ti.setText(headerColIdx++, col.getName());

				if (Settings.getShowTableHeader(0)) {
					ti.setText(headerColIdx++, col.getDataType().getPrinterFriendlyName());
				}

				if (Settings.getShowTableHeader(1)) {
					ti.setText(headerColIdx++, col.printUnit());
				}

				if (Settings.getShowTableHeader(2)) {
					ti.setText(headerColIdx++, col.printQuantity());
				}

				if (Settings.getShowTableHeader(3)) {
					ti.setText(headerColIdx++, col.printElectrode());
				}

				if (Settings.getShowTableHeader(4)) {
					ti.setText(headerColIdx++, String.format("%d", col.getNumNonMissingElements()));
				}

				if (Settings.getShowTableHeader(5)) {
					// An empty column shows "-", and the index still advances, so later cells stay
					// under their headers.
					if (colSize > 0) {
						ti.setText(headerColIdx++, col.getElementValueString(0));
					} else {
						ti.setText(headerColIdx++, "-");
					}
				}

				if (Settings.getShowTableHeader(6)) {
					if (colSize > 0) {
						ti.setText(headerColIdx++, col.getElementValueString(colSize - 1));
					} else {
						ti.setText(headerColIdx++, "-");
					}
				}

				// Non-numeric columns leave Minimum and Maximum blank; these are the last headers,
				// so no later cell shifts.
				if (col.isNumeric()) {
					NumericColumn<?> numCol = col.getNumColumn();

					if (Settings.getShowTableHeader(7)) {
						// %.3g keeps three significant digits, e.g. 1234.5 prints as "1.23e+03"
						// and 0.012345 as "0.0123".
						ti.setText(headerColIdx++, String.format("%.3g", numCol.min()));
					}

					if (Settings.getShowTableHeader(8)) {
						ti.setText(headerColIdx++, String.format("%.3g", numCol.max()));
					}
				}

			} catch (Exception e) {
				Message.log(Message.Type.ERROR, "Error while populating table: " + e.getMessage());
			}
		} // end of populating table with info for each column

		// Pack columns to get them in the right size
		for (TableColumn tc : guiTable.getColumns()) {
			// Packing after all rows exist sizes each column to its widest cell or header.
			tc.pack();
		}

		guiTable.setRedraw(true);
	}

	/**
	 * @param colStyle is the style for the table headers (e.g.,
	 * SWT.RIGHT)
	 */
	public static void createDataTableHeaders(int colStyle, int numCols, boolean showUnit) {
		// Layout is Name, then Unit if showUnit is set, then one column per row index from 0 to
		// numCols-1.
		new TableColumn(guiTable, colStyle).setText("Name");

		if (showUnit) {
			new TableColumn(guiTable, colStyle).setText("Unit");
		}

		// Create table headers for row index
		for (int i = 0; i < numCols; i++) {
			new TableColumn(guiTable, colStyle).setText(Integer.toString(i));
		}
	}

	/**
	 * Removes all columns from the current table.
	 */
	public static void removeColumns() {
		// Always disposes index 0, because each disposal shifts the remaining columns down.
		while (guiTable.getColumnCount() > 0) {
			guiTable.getColumn(0).dispose();
		}
	}

	/**
	 * @param itemStyle is the general style for a table item (0 for default)
	 * @param colStyle is the style for the table headers (e.g.,
	 * SWT.RIGHT)
	 * @param maxCols is the maximum number of data points (table columns) to show
	 * @param showUnit adds a column showing the unit of each data column
	 */
	public static void populateTableWithData(int itemStyle, int colStyle, int maxCols, DataFrame df, boolean showUnit) {

		guiTable.setRedraw(false);
		removeColumns();

		// Populate table with selected data
		guiTable.removeAll();

		// The header count is the frame's row count capped at maxCols; e.g. maxCols 100 with 40
		// rows gives 40 index columns.
		int numPoints = Math.min(maxCols, df.getNumRows());
		// By default we only show the maximum number of points that were specified
		createDataTableHeaders(colStyle, numPoints, showUnit);

		for (int i = 0; i < df.getNumColumns(); i++) {
			try {
				TableItem ti = new TableItem(guiTable, itemStyle);
				ColumnMetaData col = df.getColumn(i);

				// Each row is capped by its own column's size, so a shorter column leaves its
				// trailing cells blank.
				numPoints = Math.min(maxCols, col.size());
				// Skips Name and, if shown, Unit: value j goes to cell j+1, or to cell j+2 when
				// units are shown.
				int offset = showUnit ? 2 : 1;

				String[] text = new String[numPoints + offset];
				text[0] = col.getName();

				if (showUnit) {
					text[1] = col.printUnit();
				}

				for (int j = 0; j < numPoints; j++) {
					text[j + offset] = col.getElementValueString(j);
				}

				ti.setText(text);

				TablePopulator.setSparkLine(ti, df.getSparkLine(col));

			} catch (Exception e) {
				Message.log(Message.Type.ERROR, "Error while populating table: " + e.getMessage());
			}
		} // end of populating table with data for each column

		// Pack columns to get them in the right size
		for (TableColumn tc : guiTable.getColumns()) {
			tc.pack();
		}

		guiTable.setRedraw(true);
	}

	/**
	 * A null sparkline leaves the row without an image.
	 */
	private static void setSparkLine(TableItem ti, SparkLine sl) {
		if (sl != null) {
			ti.setImage(0, sl.getImage());
		}
	}
}
