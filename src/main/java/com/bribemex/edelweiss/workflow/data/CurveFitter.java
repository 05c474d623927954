/*
 * Fits one chosen function to x/y data, with optional weights, in each input table by least
 * squares. It collects one row of fit results per table into a single output data frame and
 * appends the fitted curve to each input table as a new column. perform walks the inputs and calls
 * performOneFit for each one. performOneFit picks a Gaussian, harmonic or polynomial fitter,
 * builds points from the non-missing rows, then labels the parameters, their standard deviations
 * and their units. equation rebuilds the curve from the parameters, and addFitToPlot reads that
 * curve back as the input's last column, so it must run after performOneFit.
 */
package com.bribemex.edelweiss.workflow.data;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.Constant;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Plot;
import com.bribemex.edelweiss.core.PlotDataSeries;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.core.Unit;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.MathsException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.ListDialog;
import com.bribemex.edelweiss.gui.dialog.data.CurveFitterDialog;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;
import com.bribemex.edelweiss.workflow.data.fitting.AbstractCurveFitter;
import com.bribemex.edelweiss.workflow.data.fitting.GaussianCurveFitter;
import com.bribemex.edelweiss.workflow.data.fitting.HarmonicCurveFitter;
import com.bribemex.edelweiss.workflow.data.fitting.PolynomialCurveFitter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.fitting.WeightedObservedPoint;
import org.apache.commons.math3.fitting.WeightedObservedPoints;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresOptimizer;
import org.apache.commons.math3.linear.RealVector;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.IntColumn;
import tech.tablesaw.api.NumericColumn;
import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;
import tech.tablesaw.plotly.traces.ScatterTrace;
import tech.tablesaw.selection.Selection;

public class CurveFitter extends MultiColumnAction
{
	private static final long serialVersionUID = -4889523788296335241L;
	
	/**
	 * Fit functions offered to the user; numParameters sets how many values each fit yields and,
	 * for polynomials, the degree, so CONSTANT with 1 parameter fits degree 0 and QUARTIC with 5
	 * fits degree 4.
	 */
	public static enum FunctionType
	{
		CONSTANT("Constant", "y = a", "a: Average value (0th degree polynomial)", 1),
		LINEAR("Linear", "y = a + bx", "a: Offset, b: Slope (1st degree polynomial)", 2),
		QUADRATIC("Quadratic", "y = a + bx + cx^2", "2nd degree polynomial", 3),
		CUBIC("Cubic", "y = a + bx + cx^2 + dx^3", "3rd degree polynomial", 4),
		QUARTIC("Quartic", "y = a + bx + cx^2 + dx^3 + ex^4", "4th degree polynomial", 5),
		GAUSSIAN("Gaussian", "y = a * exp(-((x-b)^2)/(2c^2))", "a: Peak height, b: Peak center position, c: Standard deviation", 3),
		HARMONIC("Harmonic", "y = a * cos(bx + c)", "a: Amplitude, b: Angular frequency, c: Phase angle", 3);
		
		public String name;
		public String definition;
		public String description;
		public int numParameters;
		
		private FunctionType(String name, String definition, String description, int numParameters)
		{
			this.name = name;
			this.definition = definition;
			this.description = description;
			this.numParameters = numParameters;
		}
		
		/**
		 * Used only for the polynomial fits in performOneFit; CUBIC with 4 parameters gives degree
		 * 3.
		 */
		public int getDegree() { return numParameters - 1; }
		
		@Override
		public String toString() { return name; }
	}
	
	/**
	 * Chosen fit function, LINEAR by default.
	 */
	private FunctionType function;
	/**
	 * When true, perform adds each data series and its fit curve to the given plot, and performAll
	 * creates that plot.
	 */
	private boolean createPlot;
	
	public CurveFitter(Workflow workflow, DataTreeNode dfNode, int[] colIndices)
	{
		super(workflow, Icons.ID.FIT, dfNode, colIndices);
		
		// Columns are kept in the order x, y, then the optional weight; a single selected column
		// therefore ends up as y at index 1.
		if (colIndices.length == 1 && dfNode.isDataFrame())               // only selected y col specified
			columns.add(0, new ColumnSelection(dfNode.getDataFrame(), 0));  // so use first column as x col
		
		setShowMode(Action.Show.TABLE_DATA);
		initDefault();
	}
	
	public CurveFitter(CurveFitter other)
	{
		super(other);
		copyFrom(other);
	}
	
	@Override
	public CurveFitter copy() { return new CurveFitter(this); }
	private void copyFrom(CurveFitter other)
	{
		super.copyFrom(other);
		
		// A null source resets the function and plot flag to their defaults instead of copying.
		if (other == null)
			initDefault();
		else
		{
			this.function = other.function;
			this.createPlot = other.createPlot;
		}
	}
	
	@Override
	public void initDefault()
	{
		function = FunctionType.LINEAR;
		createPlot = true;
	}
	
	// output
	public DataFrame performOneFit(DataTreeNode inputDF) throws EdelweissException
	{
		// get fitter & optimize
		reloadDataFrame(inputDF);
		// Gaussian and harmonic fits have their own fitters; every other type is a polynomial of
		// degree numParameters - 1.
		AbstractCurveFitter fitter;
		if (function == FunctionType.GAUSSIAN)
			fitter = GaussianCurveFitter.create();
		else if (function == FunctionType.HARMONIC)
			fitter = HarmonicCurveFitter.create();
		else
			fitter = PolynomialCurveFitter.create(function.getDegree());
		
		// Rows with a missing x, y or weight are dropped, so n below counts only the points
		// actually fitted.
		List<WeightedObservedPoint> dataPoints = createDataPoints().toList();
		LeastSquaresOptimizer.Optimum optimum = fitter.optimize(dataPoints);
		
		// answer
		int n = dataPoints.size();
		double[] parameters = optimum.getPoint().toArray();
		RealVector residuals = optimum.getResiduals();
		
		// create fit parameters data frame
		String title = print() + " - " + inputDF.getTitle();
		// Transposing the one-column table turns the parameter vector into a single row with one
		// column per parameter, so columns 0 to p-1 are the parameters renamed in the loop below;
		// perform appends later inputs' rows to this frame.
		Table table = Table.create(title,
				                   DoubleColumn.create("Parameters", parameters)
				                   ).transpose();
		DataFrame df = new DataFrame(table, DataFrame.Type.RAW);
		
		// additional fit quality parameters
		ColumnMetaData xColumn = getxCol().getColumn();
		ColumnMetaData yColumn = getyCol().getColumn();
		Unit xUnit = xColumn.getUnit();
		Unit yUnit = yColumn.getUnit();
		
		// r^2 and adjusted r^2
		double[] r2 = calculateR2(dataPoints, residuals, parameters.length);
		df.addColumn(DoubleColumn.create("r2",          new double[] {r2[0]}));
		df.addColumn(DoubleColumn.create("Adjusted r2", new double[] {r2[1]}));
		
		// rms error, mean absolute error, number of data points
		double rmse = optimum.getRMS();
		df.addColumn(DoubleColumn.create("RMS error",            new double[] {rmse}))
		  .setUnit(yUnit);
		// Mean absolute error is the L1 norm of the residuals divided by n, e.g. residuals 1, -2
		// and 3 give 6 / 3 = 2.
		df.addColumn(DoubleColumn.create("Mean absolute error", new double[] {residuals.getL1Norm() / n}))
		  .setUnit(yUnit);
		df.addColumn(IntColumn.create("Number of data points", new int[] {n}));
		
		// label & set units for parameters and standard deviation columns
		double[] sigma = optimum.getSigma(0).toArray();
		// Five names cover the largest function, QUARTIC, which has five parameters.
		String[] parameterNames = { "a", "b", "c", "d", "e" };
		for (int i = 0; i < parameters.length; i++)
		{
			ColumnMetaData column = df.getColumn(i);
			column.setName(parameterNames[i]);

			// Each standard deviation is the optimizer's sigma for that parameter times the RMS
			// error; it is appended after the existing columns, so df.getColumn(i) still points at
			// parameter i.
			ColumnMetaData stdDevCol = df.addColumn(
					DoubleColumn.create(parameterNames[i] + " std. dev.", new double[] {sigma[i] * rmse}));
			
			// get parameter unit for this column
			Unit unit;
			// Parameter a always carries the y unit; Gaussian b and c carry the x unit; harmonic b
			// is per x unit and c is in radians. Polynomial coefficient i is the y unit over the x
			// unit to the power i, so y in m and x in s give a cubic's d in m/s^3.
			if (i == 0)
				unit = yUnit;
			else if (function == FunctionType.GAUSSIAN)
				unit = xUnit;
			else if (function == FunctionType.HARMONIC)
				unit = i == 1 ? xUnit.toThePowerOf(-1.0f) : Unit.SimpleUnit.RAD.asUnit();
			else // polynomial
				unit = yUnit.dividedBy(xUnit.toThePowerOf(i));
			
			// set units
			column.setUnit(unit);
			stdDevCol.setUnit(unit);
		}
		
		// info on input data frames
		df.addColumn(StringColumn.create("Data series", new String[] {getyCol().getDataFrame().getTitle()}), 0);
		df.addColumn(StringColumn.create("Function definition", new String[] {function.definition}), 1);

		// calculate fit curve and add to input data frame
		ColumnMetaData fitCurve = equation(function, parameters, getxCol().getColumn(), yUnit);
		fitCurve.setName(function.name + " fit - " + yColumn.getName() + " vs " + xColumn.getName());
		inputDF.getDataFrame().addColumn(fitCurve);
		
		return df;
	}
	
	/**
	 * Returns r2 = 1 - SSres/SStot and adjusted r2 = 1 - (SSres/SStot)(n-1)/(n-p). SSres is the
	 * squared Euclidean norm of the residuals and SStot the squared deviation of y from its
	 * unweighted mean. Example: n = 10, p = 2, SSres = 2, SStot = 20 gives 0.9 and 1 - 0.1 * 9 / 8
	 * = 0.8875.
	 */
	private static double[] calculateR2(List<WeightedObservedPoint> dataPoints, RealVector residuals, int p)
	{
		int n = dataPoints.size();
		double total = 0;
		for (WeightedObservedPoint point : dataPoints)
			total += point.getY();
		double mean = total / n;
		
		double SStot = 0;
		for (WeightedObservedPoint point : dataPoints)
			SStot += Math.pow(point.getY() - mean, 2);
		double SSres = Math.pow(residuals.getNorm(), 2);
		
		return new double[] {1 - SSres / SStot,
				             1 - (SSres / SStot) * (n - 1)/(n - p)};
	}
	
	/**
	 * Adds two series on the selected x column: the measured y as a scatter series, then the
	 * fitted curve as a line. Each is chained to the one before through previous, and the last one
	 * is returned so the next input table continues the style sequence.
	 */
	private PlotDataSeries addFitToPlot(Plot plot, PlotDataSeries previous, DataFrame df)
	{
		// add y series to plot
		previous = plot.addDataSeries(new PlotDataSeries(
				new ColumnSelection(getxCol()), new ColumnSelection(getyCol()), getyCol().getColumn().getName(),
				ScatterTrace.YAxis.Y, PlotDataSeries.PlotType.SCATTER, 0, 1, 0, 0, 0, 0, previous,
				PlotDataSeries.StyleMode.SPECIFIED, PlotDataSeries.StyleMode.INCREMENT_PREVIOUS, // Series is new
				PlotDataSeries.StyleMode.SPECIFIED, PlotDataSeries.StyleMode.SAME_AS_PREVIOUS,
				PlotDataSeries.StyleMode.SAME_AS_PREVIOUS, PlotDataSeries.StyleMode.SAME_AS_PREVIOUS, PlotDataSeries.StyleMode.SPECIFIED));
		
		// add fitted curve column to plot
		ColumnSelection yFit = new ColumnSelection(df, df.getNumColumns() - 1);
		previous = plot.addDataSeries(new PlotDataSeries(
				new ColumnSelection(getxCol()), yFit, print(),
				ScatterTrace.YAxis.Y, PlotDataSeries.PlotType.LINE, 0, 0, 0, 0, 0, 1, previous,
				PlotDataSeries.StyleMode.SPECIFIED, PlotDataSeries.StyleMode.SAME_AS_PREVIOUS,          // same series, new trace
				PlotDataSeries.StyleMode.INCREMENT_PREVIOUS, PlotDataSeries.StyleMode.SAME_AS_PREVIOUS,
				PlotDataSeries.StyleMode.SAME_AS_PREVIOUS, PlotDataSeries.StyleMode.SAME_AS_PREVIOUS, PlotDataSeries.StyleMode.SPECIFIED));

		return previous;
	}
	
	/**
	 * Builds the fitted curve as a new column from x and the parameters, with the given unit. Too
	 * few parameters raise MathsException; every branch reads only the first numParameters values,
	 * so extra ones are ignored.
	 */
	public static ColumnMetaData equation(FunctionType function, double[] parameters, ColumnMetaData x, Unit unit) throws EdelweissException
	{
		if (parameters.length < function.numParameters)
			throw new MathsException("Not enough parameters to perform function! (" +
					function.name + " requires " + function.numParameters + " parameters, but received " +
					"only " + parameters.length + ".)");
		
		if      (function == FunctionType.GAUSSIAN) return gaussianEquation(parameters, x, unit);
		else if (function == FunctionType.HARMONIC) return harmonicEquation(parameters, x, unit);
		else                                        return polynomialEquation(function, parameters, x, unit);
	}
	
	private static ColumnMetaData gaussianEquation(double[] parameters, ColumnMetaData x, Unit unit) throws EdelweissException
	{
		ColumnFunction
			subtractFunction = new ColumnFunction(ColumnFunction.Function.SUBTRACT_CONST),
			squareFunction = new ColumnFunction(ColumnFunction.Function.SQUARE),
			divideFunction = new ColumnFunction(ColumnFunction.Function.DIVIDE_CONST),
			expFunction = new ColumnFunction(ColumnFunction.Function.POWER),
			multiplyFunction = new ColumnFunction(ColumnFunction.Function.MULTIPLY_CONST);
		
		// Follows the Gaussian definition step by step: subtract b, square, divide by -2c^2, take
		// the exponential with E, multiply by a. Example with a = 10, b = 2, c = 1 and x = 3: 1,
		// then 1, then -0.5, then about 0.607, then about 6.07.
		ColumnMetaData result;
		result = subtractFunction.perform(x, null, new Constant(parameters[1]));
		result = squareFunction.perform(result, null, null);
		result = divideFunction.perform(result, null, new Constant(-2 * parameters[2] * parameters[2]));
		result = expFunction.perform(result, null, Constant.PhysicalConstant.E.c);
		result = multiplyFunction.perform(result, null, new Constant(parameters[0]));
		result.setUnit(unit);

		return result;
	}
	
	private static ColumnMetaData harmonicEquation(double[] parameters, ColumnMetaData x, Unit unit) throws EdelweissException
	{
		// Parameters are substituted into the expression as decimal text, and x is bound to the
		// whole column.
		FunctionExpression expression = new FunctionExpression("a * cos(b*x + c)");
		expression.addValueVariable("a", Double.toString(parameters[0]));
		expression.addValueVariable("b", Double.toString(parameters[1]));
		expression.addValueVariable("c", Double.toString(parameters[2]));
		expression.addColumnVariable("x", new ColumnSelection(x));
		
		ColumnMetaData y = expression.perform();
		y.setUnit(unit);
		return y;
	}
	
	private static ColumnMetaData polynomialEquation(FunctionType function, double[] parameters, ColumnMetaData x, Unit unit) throws EdelweissException
	{
		ColumnFunction
			constantFunction = new ColumnFunction(ColumnFunction.Function.CONSTANT),
			powerFunction = new ColumnFunction(ColumnFunction.Function.EXPONENT_CONST),
			multiplyFunction = new ColumnFunction(ColumnFunction.Function.MULTIPLY_CONST),
			addFunction = new ColumnFunction(ColumnFunction.Function.ADD_COL);
		
		// Starts from a column holding a in the target unit, then adds each term parameters[k] *
		// x^k. Each term gets the target unit before it is added, so the units of the sum match.
		// Example: quadratic with a = 1, b = 2, c = 3 at x = 2 gives 1 + 4 + 12 = 17.
		ColumnMetaData result = constantFunction.perform(x, null, new Constant(parameters[0], unit));
		for (int exponent = 1; exponent < function.numParameters; exponent++)
		{
			ColumnMetaData powered = powerFunction.perform(x, null, new Constant(exponent));
			ColumnMetaData multiplied = multiplyFunction.perform(powered, null, new Constant(parameters[exponent]));
			multiplied.setUnit(unit);
			result = addFunction.perform(result, multiplied, null);
		}
		
		return result;
	}
	
	/**
	 * Builds fit points from the rows where x, y and, if set, the weight are all present. The same
	 * selection filters every column, so row i lines up across them; without a weight column, each
	 * point gets the library's default weight of 1.
	 */
	private WeightedObservedPoints createDataPoints()
	{
		WeightedObservedPoints points = new WeightedObservedPoints();
		
		NumericColumn<?> x = (NumericColumn<?>) getxCol().getColumn().getColumn();
		NumericColumn<?> y = (NumericColumn<?>) getyCol().getColumn().getColumn();
		NumericColumn<?> weights = null;
		
		Selection nonMissing = x.isNotMissing().and(y.isNotMissing());
		if (getWeightCol() != null)
		{
			weights = getWeightCol().getColumn().getNumColumn();
			nonMissing = nonMissing.and(weights.isNotMissing());
			weights = weights.where(nonMissing);
		}
		
		x = x.where(nonMissing);
		y = y.where(nonMissing);
		
		// The selection's size is the number of kept rows, which is the length of each filtered
		// column.
		int numPoints = nonMissing.size();
		for (int i = 0; i < numPoints; i++)
		{
			if (weights == null)
				points.add(x.getDouble(i), y.getDouble(i));
			else
				points.add(weights.getDouble(i), x.getDouble(i), y.getDouble(i));
		}
		
		return points;
	}
	
	// modifiers
	// x column selection
	public ColumnSelection getxCol() { return getColumn(0); }
	public void setxCol(ColumnSelection xCol) { setColumn(0, new ColumnSelection(xCol)); }

	// y column selection
	public ColumnSelection getyCol() { return getColumn(1); }
	public void setyCol(ColumnSelection yCol) { setColumn(1, new ColumnSelection(yCol)); }

	// weight column selection
	public ColumnSelection getWeightCol()
	{
		// The weight column is optional and sits at index 2; with only x and y selected there is
		// none.
		if (columns.size() <= 2) return null;
		return columns.get(2);
	}
	public void setWeightCol(ColumnSelection weightCol)
	{ 
		// Passing null removes the weight column instead of storing it.
		if (weightCol == null)
			removeWeightCol();
		else
			setColumn(2, new ColumnSelection(weightCol));
	}
	public void removeWeightCol() { removeColumn(2); }

	// function type
	public int getFunctionIdx() { return function.ordinal(); }
	/**
	 * The index follows FunctionType's declaration order, matching getFunctionIdx; an index out of
	 * range throws ArrayIndexOutOfBoundsException.
	 */
	public void setFunctionIdx(int idx) { function = FunctionType.values()[idx]; }
	
	// plot creation
	public boolean isCreatePlot() { return createPlot; }
	public void setCreatePlot(boolean createPlot) { this.createPlot = createPlot; }
	
	// edit
	@Override
	public boolean edit() throws EdelweissException
	{
		// The dialog returns an edited copy of this action, or null, in which case this action
		// stays unchanged.
		CurveFitter fitter = CurveFitterDialog.getCurveFitter(shell, workflow.getProject(), this);
		if (fitter == null) return false;
		
		copyFrom(fitter);
		return super.edit();
	}
	
	public boolean editFunction()
	{
		int functionIdx = ListDialog.getListItem(Action.shell, "Fit function",
				"Choose the function to fit to the selected data", FunctionType.values(), function);
		// A negative index means no item was chosen, so the current function is kept.
		if (functionIdx < 0) return false;
		
		setFunctionIdx(functionIdx);
		return true;
	}
	
	// perform
	public DataFrame perform() throws EdelweissException { return perform(null); }
	/**
	 * Fits each input whose data buffer is ready and skips the rest. The first fit becomes the
	 * result frame and each later fit is appended to it as rows, giving one row per fitted table.
	 */
	public DataFrame perform(Plot plot) throws EdelweissException
	{
		DataFrame combinedFitParameters = null;
		
		PlotDataSeries previous = new PlotDataSeries();
		previous.colorIdx = -1; // start at 0
		for (DataTreeNode node : input)
		{
			if (!waitForDataFrameBuffer(node))
				continue;
			
			DataFrame fit = performOneFit(node);
			if (combinedFitParameters == null)
				combinedFitParameters = fit;
			else
				combinedFitParameters.appendDataFrameAsRows(fit);

			if (createPlot && plot != null)
				previous = addFitToPlot(plot, previous, node.getDataFrame());
		}
		
		// try retrieving table metadata
		DataFrame firstInput = reloadDataFrame(getFirstInput());
		DataFrame firstInputMeta = firstInput.getTableMetaData();
		if (firstInputMeta != null)
			combinedFitParameters.setTableMetaData(new DataFrame(firstInputMeta));
		
		// get sparklines
		combinedFitParameters.updateSparkLines();
		return combinedFitParameters;
	}
	
	@Override
	public void performAll() throws EdelweissException
	{
		resetOutput();
		
		Plot plot = createPlot ? new Plot(print()) : null;
		Project project = workflow.getProject();
		// Both outputs go under the parent node of the first input; the plot is filled during
		// perform and only then added to the project.
		DataTreeNode location = getFirstInput().getParentNode();
		
		DataFrame df = perform(plot);
		if (createPlot) addOutput(project.addPlot(plot, location));
		addOutput(project.addDataFrame(df, location));
		
		updateOutputOrigin();
		Message.log(Message.Type.INFO, print());
	}
	
	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) { return null; }
	
	@Override
	public String print()
	{
		// This label also titles the plot, prefixes each fit table's title and the curve's plot
		// series, and is logged after performAll.
		return function.name + " fit";
	}
	
	@Override
	protected String verb()
	{
		return "curve fitting";
	}
	
	@Override
	public String inputDescription()
	{
		return "Perform curve fitting for all input tables.";
	}
	
	@Override
	public String columnDescription()
	{
		return "X, Y, and optionally weight data series.";
	}
}
