/*
 * Base for aggregate functions that read a numeric column and produce a Double. isCompatibleColumn
 * accepts only the five numeric column types listed. returnType reports DOUBLE whatever the input
 * column type is.
 */
package tech.tablesaw.aggregate;

import tech.tablesaw.api.ColumnType;
import tech.tablesaw.api.NumericColumn;

/**
 * A numeric function to be performed on a column
 */
public abstract class NumericAggregateFunction extends AggregateFunction<NumericColumn<?>, Double> {

    /**
     * Constructs a new NumericAggregateFunction
     */
    public NumericAggregateFunction(String name) {
        super(name);
    }

    @Override
    public boolean isCompatibleColumn(ColumnType type) {
        // For example, a SHORT column passes this check, while a BOOLEAN column fails it.
        return type.equals(ColumnType.DOUBLE)
                || type.equals(ColumnType.FLOAT)
                || type.equals(ColumnType.INTEGER)
                || type.equals(ColumnType.SHORT)
                || type.equals(ColumnType.LONG);
    }

    @Override
    public ColumnType returnType() {
        return ColumnType.DOUBLE;
    }
}
