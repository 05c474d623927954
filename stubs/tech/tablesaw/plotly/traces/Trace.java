package tech.tablesaw.plotly.traces;

import tech.tablesaw.api.NumericColumn;
import tech.tablesaw.columns.Column;
import tech.tablesaw.plotly.components.Component;

/**
 * Stands in for the Tablesaw fork's Trace: one data series of a figure.
 */
public abstract class Trace extends Component {

	/**
	 * Gets the values of a column as plotly data: numbers for numeric columns, text for the others, null
	 * where missing.
	 *
	 * @param column the column
	 * @return its values
	 */
	protected static Object[] values(Column<?> column) {
		Object[] values = new Object[column.size()];
		for (int i = 0; i < values.length; i++)
			if (!column.isMissing(i))
				values[i] = (column instanceof NumericColumn<?> numbers) ? numbers.getDouble(i) : column.getString(i);
		return values;
	}
}
