package tech.tablesaw.aggregate;

import tech.tablesaw.api.BooleanColumn;
import tech.tablesaw.api.ColumnType;

/**
 * A boolean function to be performed on a column
 */
public abstract class BooleanAggregateFunction extends AggregateFunction<BooleanColumn, Boolean> {

    /**
     * Constructs a new BooleanAggregateFunction
     */
    public BooleanAggregateFunction(String name) {
        super(name);
    }

    @Override
    public abstract Boolean summarize(BooleanColumn column);

    @Override
    public boolean isCompatibleColumn(ColumnType type) {
        // Only BOOLEAN columns qualify, matching the BooleanColumn type parameter and the Boolean
        // result.
        return type == ColumnType.BOOLEAN;
    }

    @Override
    public ColumnType returnType() {
        return ColumnType.BOOLEAN;
    }
}
