/*
 * Shifts a chosen data series in several tables by offsets so that every table lines up with the
 * first one. The constructors and reloadDataFrame bind series 1 to the first input table and
 * series 2 to the second. performAll then computes a base offset from series 1 and applies an
 * offset to series 1 of the first table. It then applies a series-2 offset to each later table,
 * both through ColumnFunction. Offsets come from expressions evaluated by the project, can be
 * measured from the start or end of the data, and can be re-based on the first value of series 1
 * or 2; baseOffset carries the shared value between these steps during one run.
 */
package com.bribemex.edelweiss.workflow.table;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.Constant;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Unit;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.UnitException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.table.ColumnSyncDialog;
import com.bribemex.edelweiss.workflow.Workflow;
import com.bribemex.edelweiss.workflow.data.ColumnFunction;
import com.bribemex.edelweiss.workflow.data.MultiColumnAction;

import java.util.ArrayList;

public class ColumnSync extends MultiColumnAction {

	private static final long serialVersionUID = -2462860363824120332L;
	private CalculationMode recalculation;
	private String column1Offset;
	private String column2Offset;
	private OutputMode column1Output;
	private OutputMode column2Output;
	private OffsetMode offsetMode1;
	private OffsetMode offsetMode2;
	/**
	 * Transient, so it is neither serialized nor copied by copyFrom; it is rebuilt at the start of
	 * every calculateBaseOffsetAndPerformColumn1 call and read by calculateOffset.
	 */
	private transient Constant baseOffset;
	public enum OutputMode {
		NONE("Don't create"),
		REPLACE("Replace"),
		AFTER("After data series"),
		LAST("Last in table");
		public final String text;
		private OutputMode(String t) {
			text = t;
		}
	}
	public enum OffsetMode {
		ZERO("Zero"),
		START("Start of data"),
		END("End of data");
		public final String text;
		private OffsetMode(String t) {
			text = t;
		}
	}
	public enum CalculationMode {
		NONE("Don't recalculate"),
		COL_1("Start of data series 1"),
		COL_2("Start of data series 2");
		public final String recalculationText;
		private CalculationMode(String r) {
			recalculationText = r;
		}
	}

	/**
	 * Create an empty synchronization.
	 */
	public ColumnSync(Workflow flow) {
		super(flow, Icons.ID.SYNC, null);
		initDefault();
	}

	/**
	 * Create a synchronization from an list of data frame nodes and column index.
	 */
	public ColumnSync(Workflow workflow, ArrayList<DataTreeNode> dfNodes, int colIndex) {
		this(workflow);
		storeInput(dfNodes);
		if (input.isEmpty()) return;
		DataTreeNode firstInput = getFirstInput();
		if (!firstInput.isDataFrame()) return;
		// A colIndex of -1 means no index was given, so the series is picked by the TIME quantity
		// instead.
		ColumnSelection col1 = colIndex != -1 ? new ColumnSelection(firstInput.getDataFrame(), colIndex) : new ColumnSelection(firstInput.getDataFrame(), Unit.Quantity.TIME);
		addColumn(col1);
		if (input.size() > 1 && input.get(1).isDataFrame()) {
			ColumnSelection col2 = colIndex != -1 ? new ColumnSelection(input.get(1).getDataFrame(), colIndex) : new ColumnSelection(input.get(1).getDataFrame(), Unit.Quantity.TIME);
			addColumn(col2);
		}
		selectColumnsByName();
		// If there are only one or two input tables, there is no benefit from multi selection.
		if (input.size() == 1) {
			// With a single table the same node is added again as input 1, so series 2 comes from
			// the same table and performAll's check for at least two inputs passes.
			input.add(firstInput);
		}
		if (input.size() < 3) {
			askMultiSelect = false;
		}
	}

	public ColumnSync(ColumnSync other) {
		super(other);
		copyFrom(other);
	}

	@Override
	public ColumnSync copy() {
		return new ColumnSync(this);
	}

	/**
	 * A null source resets all settings to their defaults; otherwise each setting is copied
	 * through its setter, while baseOffset is left to be recomputed at the next run.
	 */
	private void copyFrom(ColumnSync other) {
		super.copyFrom(other);
		if (other == null) {
			initDefault();
		} else {
			setRecalculation(other.recalculation);
			setColumn1Offset(other.column1Offset);
			setColumn2Offset(other.column2Offset);
			setColumn1Output(other.column1Output);
			setColumn2Output(other.column2Output);
			setOffsetMode1(other.offsetMode1);
			setOffsetMode2(other.offsetMode2);
		}
	}

	@Override
	public void initDefault() {
		initColumns();
		recalculation = CalculationMode.COL_1;
		column1Offset = "";
		column2Offset = "";
		column1Output = OutputMode.AFTER;
		column2Output = OutputMode.AFTER;
		offsetMode1 = OffsetMode.ZERO;
		offsetMode2 = OffsetMode.ZERO;
		baseOffset = null;
	}

	public ColumnSelection getColumn1() {
		return getColumn(0);
	}

	public ColumnSelection getColumn2() {
		return getColumn(1);
	}

	public CalculationMode getRecalculation() {
		return recalculation;
	}

	public void setRecalculation(CalculationMode recalculation) {
		this.recalculation = recalculation;
	}

	/**
	 * Indexes follow declaration order, so 2 selects COL_2; an out-of-range index is ignored and
	 * the current mode is kept.
	 */
	public void setRecalculationIdx(int idx) {
		if (idx < 0 || idx >= CalculationMode.values().length) return;
		recalculation = CalculationMode.values()[idx];
	}

	public String getColumn1Offset() {
		return column1Offset;
	}

	public void setColumn1Offset(String column1Offset) {
		this.column1Offset = column1Offset;
	}

	public String getColumn2Offset() {
		return column2Offset;
	}

	public void setColumn2Offset(String column2Offset) {
		this.column2Offset = column2Offset;
	}

	public OutputMode getColumn1Output() {
		return column1Output;
	}

	public void setColumn1Output(OutputMode column1Output) {
		this.column1Output = column1Output;
	}

	/**
	 * Index 2 maps to AFTER, because NONE, REPLACE, AFTER and LAST are numbered 0 to 3.
	 */
	public void setColumn1OutputIdx(int idx) {
		if (idx < 0 || idx >= OutputMode.values().length) return;
		column1Output = OutputMode.values()[idx];
	}

	public OutputMode getColumn2Output() {
		return column2Output;
	}

	public void setColumn2Output(OutputMode column2Output) {
		this.column2Output = column2Output;
	}

	public void setColumn2OutputIdx(int idx) {
		if (idx < 0 || idx >= OutputMode.values().length) return;
		column2Output = OutputMode.values()[idx];
	}

	public OffsetMode getOffsetMode1() {
		return offsetMode1;
	}

	public void setOffsetMode1(OffsetMode offsetMode1) {
		this.offsetMode1 = offsetMode1;
	}

	public void setOffsetMode1Idx(int idx) {
		if (idx < 0 || idx >= OffsetMode.values().length) return;
		offsetMode1 = OffsetMode.values()[idx];
	}

	public OffsetMode getOffsetMode2() {
		return offsetMode2;
	}

	public void setOffsetMode2(OffsetMode offsetMode2) {
		this.offsetMode2 = offsetMode2;
	}

	public void setOffsetMode2Idx(int idx) {
		if (idx < 0 || idx >= OffsetMode.values().length) return;
		offsetMode2 = OffsetMode.values()[idx];
	}

	private void calculateBaseOffsetAndPerformColumn1() throws EdelweissException {
		ColumnSelection colSel = getColumn1();
		ColumnMetaData col = colSel.getColumn();
		// calculateOffset subtracts baseOffset whenever recalculation is active, so it must hold
		// zero in the column's unit before the first calculateOffset call, not null or a value
		// from an earlier run.
		baseOffset = new Constant(0.0, col.getUnit());
		baseOffset = calculateOffset(col, offsetMode1, column1Offset);
		if (recalculation != CalculationMode.NONE) {
			// Example with COL_1, ZERO mode, expression 5 and first value 100: baseOffset is 5 - 0
			// = 5, start is 100, baseOffset becomes 105 and series 1 receives -100.
			ColumnMetaData startCol = recalculation == CalculationMode.COL_1 ? col : getColumn2().getColumn();
			Constant start = startCol.getElement(0);
			// The series-2 offset is computed while baseOffset is still the series-1 result, so it
			// is taken relative to that value.
			if (recalculation == CalculationMode.COL_2) // the start of data series 2 as a value of data series 1
				start.add(calculateOffset(startCol, offsetMode2, column2Offset), true);
			baseOffset.add(start, true);
			performOffsetFunction(colSel, start.multiply(-1.0), column1Output, false);
		} else {
			performOffsetFunction(colSel, baseOffset, column1Output, false);
		}
	}

	/**
	 * The expression is evaluated in the context of the column, and a unitless result takes the
	 * column's unit. The start or end value is subtracted next, then baseOffset if recalculation
	 * is active. For example, 2 with ZERO mode and baseOffset 105 gives -103.
	 */
	private Constant calculateOffset(ColumnMetaData column, OffsetMode offsetMode, String offsetString) throws EdelweissException {
		Constant columnOffset = new Constant(workflow.getProject().evaluate(offsetString, column));
		if (columnOffset.getUnit().isUnity()) {
			columnOffset.setUnit(column.getUnit());
		}
		applyOffsetToConstant(offsetMode, column, columnOffset);
		if (recalculation != CalculationMode.NONE) {
			columnOffset.subtract(baseOffset, true);
		}
		return columnOffset;
	}

	private void perform(DataFrame df) throws EdelweissException {
		// The series-2 selection is matched onto each table's own data frame, so each later table
		// gets an offset computed from its own data.
		ColumnSelection col = new ColumnSelection(df, getColumn2());
		Constant columnOffset = calculateOffset(col.getColumn(), offsetMode2, column2Offset);
		performOffsetFunction(col, columnOffset, column2Output, false);
	}

	private static void applyOffsetToConstant(OffsetMode mode, ColumnMetaData column, Constant offsetConstant) throws UnitException {
		if (mode == OffsetMode.ZERO) return;
		Constant offset;
		if (mode == OffsetMode.START) {
			offset = column.getElement(0);
		} else {
			offset = column.getElement(column.size() - 1);
		}
		offsetConstant.subtract(offset, true);
	}

	private static ColumnMetaData performOffsetFunction(ColumnSelection column, Constant offset,
			OutputMode output, boolean forcePerform) throws EdelweissException {
		// No column is created for NONE unless forcePerform is set, and null is returned instead
		// of a column.
		if (!forcePerform && output == OutputMode.NONE) return null;
		ColumnFunction function = new ColumnFunction();
		function.setColumnA(column);
		function.setConstantC(offset);
		// REPLACE sets no target, so a new ColumnFunction keeps whatever target it starts with.
		if (output == OutputMode.AFTER) {
			function.setOutputTarget(ColumnFunction.Target.AFTER_A);
		} else if (output == OutputMode.NONE) {
			function.setOutputTarget(ColumnFunction.Target.NONE);
		} else if (output == OutputMode.LAST) {
			function.setOutputTarget(ColumnFunction.Target.LAST_IN_TABLE);
		}
		return function.perform();
	}

	@Override
	protected void storeInputForAutomation(ArrayList<DataTreeNode> nodeSelection) {
		storeInput(nodeSelection);
		reloadDataFrame(null);
	}

	@Override
	public DataFrame reloadDataFrame(DataTreeNode inputNode) {
		// Only inputs 0 and 1 are bound, to series 1 and 2; an input that is not a data frame is
		// logged and its column keeps its previous frame.
		for (int i = 0; i < 2; ++i) {
			DataTreeNode node = getInput(i);
			if (isDataFrame(node)) {
				getColumn(i).setDataFrame(node.getDataFrame());
			} else {
				Message.logWarning("Invalid input (" + i + ") for sync, skipping...");
			}
		}
		return null;
	}

	@Override
	public boolean edit() throws EdelweissException {
		// The dialog returns an edited sync, or null when nothing is to be applied, in which case
		// this object stays unchanged.
		ColumnSync sync = ColumnSyncDialog.getSync(shell, workflow.getProject(), this);
		if (sync == null) return false;
		copyFrom(sync);
		return super.edit();
	}

	@Override
	public void performAll() throws EdelweissException {
		// Nothing runs with fewer than two inputs or when the input buffers are not ready; columns
		// are rebound first so that the offsets read current data.
		if (input == null || input.size() < 2 || !waitForInputDataFrameBuffers()) return;
		reloadDataFrame(null);
		calculateBaseOffsetAndPerformColumn1();
		// Starts at 1 because input 0 is handled by calculateBaseOffsetAndPerformColumn1.
		for (int i = 1; i < input.size(); ++i) {
			perform(getInput(i).getDataFrame());
		}
		Message.log(Message.Type.INFO, print());
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) {
		return null;
	}

	@Override
	public String print() {
		return "Synchronization";
	}

	@Override
	public String inputDescription() {
		return "Synchronize all tables to the first one.";
	}

	@Override
	public String columnDescription() {
		return "Data series 1 and 2.";
	}

}
