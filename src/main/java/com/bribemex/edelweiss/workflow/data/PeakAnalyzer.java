/*
 * Finds a peak in an X/Y pair of columns for each input table and reports each result as one
 * summary row. perform walks the input nodes, points the shared x and y column selections at each
 * table in turn and calls performOne. performOne subtracts the chosen baseline from y, picks the
 * extreme point, integrates the corrected curve and builds a one-row DataFrame. The rows are
 * appended into one output table that takes its table metadata from the first input, and
 * performAll stores it under the parent of the first input. The isMaximum and baseline fields
 * steer both steps and are set through the dialog in edit or by copyFrom.
 */
package com.bribemex.edelweiss.workflow.data;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Unit;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.UnknownTypeError;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.data.PeakAnalyzerDialog;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.IntColumn;
import tech.tablesaw.api.NumericColumn;
import tech.tablesaw.api.StringColumn;

public class PeakAnalyzer extends MultiColumnAction
{
	private static final long serialVersionUID = 4420149795028929388L;

	/**
	 * Selects what is subtracted from y before the peak and the integral are taken; name is what
	 * toString returns.
	 */
	public enum Baseline
	{
		NONE("None", "No baseline, data is used as is"),
		CONSTANT("Constant", "Constant baseline, equal to the first data point"),
		LINEAR("Linear", "Linear baseline drawn between the first and last data points");

		public String name;
		public String description;

		Baseline(String name, String description)
		{
			this.name = name;
			this.description = description;
		}

		public String toString()
		{
			return name;
		}
	}

	private boolean isMaximum;
	private Baseline baseline;


	public PeakAnalyzer()
	{
		super(null, Icons.ID.PEAK, null);
		initDefault();
	}

	/**
	 * With two or more indices, the first is used as x and the second as y, because getxCol and
	 * getyCol read positions 0 and 1.
	 */
	public PeakAnalyzer(Workflow workflow, DataTreeNode dfNode, int[] colIndices)
	{
		super(workflow, Icons.ID.PEAK, dfNode, colIndices);

		// With a single column given, it is taken as y and the first column of the table is inserted as x
		if (colIndices.length == 1 && dfNode.isDataFrame())
			columns.add(0, new ColumnSelection(dfNode.getDataFrame(), 0));

		initDefault();
	}

	/**
	 * Copy constructor.
	 */
	public PeakAnalyzer(PeakAnalyzer other)
	{
		// No column indices are passed here; copyFrom then takes the superclass state and the peak
		// settings from other.
		super(other.workflow, other.iconID, null);
		copyFrom(other);
	}

	@Override
	public PeakAnalyzer copy()
	{
		return new PeakAnalyzer(this);
	}

	private void copyFrom(PeakAnalyzer other)
	{
		super.copyFrom(other);

		// A null source resets the peak settings to their defaults instead of copying them.
		if (other == null)
			initDefault();
		else
		{
			setMaximum(other.isMaximum);
			setBaseline(other.baseline);
		}
	}

	@Override
	public void initDefault()
	{
		// By default the result is shown as table data, and the maximum is searched with no
		// baseline.
		setShowMode(Action.Show.TABLE_DATA);
		setMaximum(true);
		setBaseline(Baseline.NONE);
	}

	/**
	 * Perform all the calculations and return the result in a DataFrame of size one row.
	 */
	public DataFrame performOne() throws EdelweissException
	{
		// Get X and Y
		ColumnMetaData xMeta = getxCol().getColumn();
		// Only y is corrected, so the peak height and the integral are measured from the baseline
		// while x stays as read; for example, a CONSTANT baseline turns y = [2, 5, 3] into [0, 3,
		// 1], giving index 1 and height 3.
		ColumnMetaData yMeta = subtractBaseline();
		NumericColumn<?> x = xMeta.getNumColumn();
		NumericColumn<?> y = yMeta.getNumColumn();

		// Find Y extreme point and its X position
		int index = extremePointIndex(y, isMaximum);

		// Calculate area under curve
		ColumnMetaData integral = new ColumnFunction(ColumnFunction.Function.INTEGRATE).perform(xMeta, yMeta, null);

		// Create series name and baseline columns
		ColumnMetaData nameCol = new ColumnMetaData(StringColumn.create("Data series", getyCol().getDataFrame().getTitle()),
			Unit.Quantity.NA, ColumnMetaData.Electrode.NA, Unit.DIMENSIONLESS);
		// Every column built here holds exactly one value, so the result is a single row that
		// perform can append to the rows of other inputs.
		ColumnMetaData baselineCol = new ColumnMetaData(StringColumn.create("Baseline", baseline.name), Unit.Quantity.NA, ColumnMetaData.Electrode.NA, Unit.DIMENSIONLESS);

		// Generate columns
		ColumnMetaData peakIdxCol = new ColumnMetaData(IntColumn.create("Peak index", new int[] {index}), Unit.Quantity.INDEX, yMeta.getElectrode(),
			new Unit());
		ColumnMetaData peakXCol = new ColumnMetaData(DoubleColumn.create("Peak position (x)", x.getDouble(index)), xMeta.getQuantity(),
			xMeta.getElectrode(), xMeta.getUnit());
		ColumnMetaData peakYCol = new ColumnMetaData(DoubleColumn.create("Peak height (y)", y.getDouble(index)), yMeta.getQuantity(),
			yMeta.getElectrode(), yMeta.getUnit());
		// The value at the last position of the integral column is stored as the area under the
		// curve.
		ColumnMetaData peakAreaCol = new ColumnMetaData(DoubleColumn.create("Integral (area under curve)", integral.getElementValue(integral.size() - 1)),
			integral.getQuantity(), integral.getElectrode(), integral.getUnit());

		// Generate output DataFrame
		DataFrame result = new DataFrame("Peak analysis", DataFrame.Type.RAW, nameCol, baselineCol, peakIdxCol, peakXCol, peakYCol, peakAreaCol);

		return result;
	}

	/**
	 * Scans once from the first point and moves only on a strictly larger (or smaller) value, so
	 * ties keep the earliest index: [1, 4, 4, 2] gives 1 for maximum and 0 for minimum. A column
	 * with zero or one value returns 0.
	 */
	private static int extremePointIndex(NumericColumn<?> data, boolean maximum)
	{
		// Start from the first point, the loop compares the remaining ones against it
		double extreme = data.size() > 0 ? data.getDouble(0) : 0;
		int index = 0;

		for (int i = 1; i < data.size(); i++)
		{
			if (maximum)
			{
				if (data.getDouble(i) > extreme)
				{
					extreme = data.getDouble(i);
					index = i;
				}
			}
			else
			{
				if (data.getDouble(i) < extreme)
				{
					extreme = data.getDouble(i);
					index = i;
				}
			}
		}

		return index;
	}

	/**
	 * Returns the y column with the selected baseline removed, or the original y column for NONE.
	 * LINEAR uses the line through the first and last points: x from 0 to 10 with y from 2 to 7
	 * gives slope 0.5 and offset 2, so 2 + 0.5x is subtracted from each y.
	 */
	private ColumnMetaData subtractBaseline() throws EdelweissException
	{
		switch(baseline)
		{
			case NONE:
				return getyCol().getColumn();

			case CONSTANT:
				// The first y value is printed to text and handed to the SUBTRACT_CONST function
				// as its constant.
				String constant = getyCol().getColumn().getElement(0).print();
				ColumnFunction constantBaselineFunction = new ColumnFunction(ColumnFunction.Function.SUBTRACT_CONST, ColumnFunction.Target.NONE, getyCol(), null, constant);
				return constantBaselineFunction.perform();

			case LINEAR:
				ColumnMetaData xMeta = getxCol().getColumn();
				ColumnMetaData yMeta = getyCol().getColumn();
				double x1 = xMeta.getElement(0).getValue();
				double x2 = xMeta.getElement(xMeta.size() - 1).getValue();
				double y1 = yMeta.getElement(0).getValue();
				double y2 = yMeta.getElement(yMeta.size() - 1).getValue();
				double slope = (y2 - y1) / (x2 - x1);
				double offset = y1 - slope * x1;
				double[] baselineParams = { offset, slope };
				// The baseline is evaluated at every x value with y's unit, so SUBTRACT_COL can
				// subtract it point by point.
				ColumnMetaData baselineData = CurveFitter.equation(CurveFitter.FunctionType.LINEAR, baselineParams, xMeta, yMeta.getUnit());
				ColumnFunction linearBaselineFunction = new ColumnFunction(ColumnFunction.Function.SUBTRACT_COL);
				return linearBaselineFunction.perform(yMeta, baselineData, null);

			default:
				throw new UnknownTypeError("Unknown baseline mode: " + baseline);
		}
	}

	public ColumnSelection getxCol()
	{
		return getColumn(0);
	}

	public void setxCol(ColumnSelection xCol)
	{
		// Stores a new ColumnSelection built from xCol rather than the caller's object; setyCol
		// does the same at position 1.
		setColumn(0, new ColumnSelection(xCol));
	}

	public ColumnSelection getyCol()
	{
		return getColumn(1);
	}

	public void setyCol(ColumnSelection yCol)
	{
		setColumn(1, new ColumnSelection(yCol));
	}

	public boolean isMaximum()
	{
		return isMaximum;
	}

	public void setMaximum(boolean isMaximum)
	{
		this.isMaximum = isMaximum;
	}

	public Baseline getBaseline()
	{
		return baseline;
	}

	public void setBaseline(Baseline baseline)
	{
		this.baseline = baseline;
	}

	@Override
	public boolean edit() throws EdelweissException
	{
		// The dialog returns an edited action or null when cancelled; without a workflow it is
		// given no DataFrame nodes to choose from.
		PeakAnalyzer edited = PeakAnalyzerDialog.getPeakAnalyzer(shell,
			(workflow == null) ? null : workflow.getProject().getAllDataFrameNodes(), this);

		if (edited == null)
			return false;

		copyFrom(edited);

		return super.edit();
	}

	/**
	 * Inputs that are not DataFrames are skipped. The x and y selections are re-pointed for each
	 * table, so after the loop they refer to the last table processed.
	 */
	public DataFrame perform() throws EdelweissException
	{
		DataFrame combinedFitParameters = null;

		// For all input nodes
		for (DataTreeNode node : input)
		{
			if (!isDataFrame(node))
				continue;

			DataFrame df = node.getDataFrame();
			getxCol().setDataFrame(df);
			getyCol().setDataFrame(df);
			DataFrame fit = performOne();

			// Results of all inputs are collected as rows of one DataFrame
			if (combinedFitParameters == null)
				combinedFitParameters = fit;
			else
				combinedFitParameters.appendDataFrameAsRows(fit);
		}

		// Copy table metadata from the first input to output
		DataFrame firstInput = reloadDataFrame(getFirstInput());
		// The first input's table metadata is wrapped in a new DataFrame before being set on the
		// output.
		DataFrame firstInputMeta = firstInput.getTableMetaData();
		if (firstInputMeta != null)
			combinedFitParameters.setTableMetaData(new DataFrame(firstInputMeta));

		combinedFitParameters.updateSparkLines();

		return combinedFitParameters;
	}

	@Override
	public void performAll() throws EdelweissException
	{
		// Earlier output is reset before the new table is added to the project and stored as this
		// action's output.
		resetOutput();
		storeOutput(workflow.getProject().addDataFrame(perform(), getFirstInput().getParentNode()));
		Message.log(Message.Type.INFO, print());
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode)
	{
		return null;
	}

	@Override
	public String print()
	{
		return "Peak analysis";
	}

	@Override
	protected String verb()
	{
		return "peak analysis";
	}

	@Override
	public String inputDescription()
	{
		return "Perform peak analysis for all input tables.";
	}

	@Override
	public String columnDescription()
	{
		return "The X and Y data series.";
	}
}
