package com.bribemex.edelweiss.workflow.data;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.function.DoubleUnaryOperator;

import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.gui.Gui;
import com.bribemex.edelweiss.workflow.plot.PlotData;

/**
 * Data › Fit data (CurveFitterDialog → CurveFitter) and Plot › Plot selection › Fit data: the
 * fitters of workflow.data.fitting recover the parameters of data made with them, and CurveFitter adds the fitted
 * curve to the table and a table of the parameters (and a plot) to the project.
 */
class CurveFitterTest {

	@TempDir
	Path dir;
	Gui gui;
	TreeItem dataItem;

	@AfterEach
	void close() {
		// gui is still null if the test failed before anything was loaded.
		if (gui != null) gui.close();
	}

	/**
	 * Starts the program, writes t and U = f(t) to a text file (with the Windows line ends the loader expects)
	 * and loads it as a dropped file is.
	 */
	DataFrame load(DoubleUnaryOperator f, double dx, int n) throws Exception {
		// The units in brackets become the parameter units, V for a and s for the width c.
		StringBuilder text = new StringBuilder("t [s]\tU [V]\r\n");
		for (int i = 0; i < n; i++)
			text.append(i * dx).append('\t').append(f.applyAsDouble(i * dx)).append("\r\n");
		return load(text.toString());
	}

	DataFrame load(String text) throws Exception {
		gui = Gui.start();
		dataItem = gui.load(dir.resolve("data.txt"), text);
		return node(dataItem).getDataFrame();
	}

	static DataTreeNode node(TreeItem item) { return (DataTreeNode) item.getData(); }

	/** Runs the fitter as the program does once its dialog has set it up. */
	DataFrame fit(CurveFitter.FunctionType function, int... columns) throws Exception {
		// Columns are x then y, with an optional weight column third. A single column is taken as
		// y, with x the first column.
		CurveFitter fitter = new CurveFitter(gui.project().getWorkflow(), node(dataItem), columns);
		// The index is the function's position in the function list, which follows the enum order.
		fitter.setFunctionIdx(function.ordinal());
		// Without a plot, the last output is the parameter table.
		fitter.setCreatePlot(false);
		gui.call("performNewAction", fitter, dataItem);
		return fitter.getLastOutput().getDataFrame();
	}

	static double value(DataFrame df, String column) {
		return df.getColumn(column).getElementValue(0);
	}

	static void assertParameters(DataFrame parameters, double... expected) {
		// Parameters are named a, b, c, ... in order. The letter after the last expected one must
		// be absent, so at most four values can be given.
		String names = "abcde";
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], value(parameters, names.substring(i, i + 1)), 1e-6, names.charAt(i) + "");
		// A fit with one parameter more than expected fails here.
		assertNull(parameters.getColumn(names.substring(expected.length, expected.length + 1)), "one parameter too many");
	}

	/** The fitted curve CurveFitter added to the data table equals the data. */
	static void assertCurveFits(DataFrame data, String name) {
		double[] y = data.getColumn("U [V]").getNumColumn().asDoubleArray();
		double[] curve = data.getColumn(name).getNumColumn().asDoubleArray();
		assertArrayEquals(y, curve, 1e-6);
	}

	@Test
	void gaussianThroughMenuAndDialog() throws Exception {
		// 101 points from t = 0 to 10, with amplitude 3, centre 5 and width 1.5.
		DataFrame data = load(x -> 3 * Math.exp(-(x - 5) * (x - 5) / (2 * 1.5 * 1.5)), 0.1, 101);
		((Table) gui.get("table")).setSelection(new int[] { 0, 1 });
		gui.answer(dialog -> {
			Gui.choose(dialog, "Gaussian");
			Gui.press(dialog, "OK");
		});
		gui.menu("Data", "Fit data");

		CurveFitter fitter = (CurveFitter) gui.project().getWorkflow().getLatestAction();
		assertEquals("Gaussian fit", fitter.print());
		DataFrame parameters = fitter.getLastOutput().getDataFrame();
		assertParameters(parameters, 3, 5, 1.5);
		assertEquals(1, value(parameters, "r2"), 1e-9);
		assertEquals(101, value(parameters, "Number of data points"));
		assertEquals("y = a * exp(-((x-b)^2)/(2c^2))", parameters.getColumn("Function definition").getColumn().getString(0));
		assertCurveFits(data, "Gaussian fit - U [V] vs t [s]");
		assertEquals("V", parameters.getColumn("a").getUnit().toString());
		assertEquals("s", parameters.getColumn("c std. dev.").getUnit().toString());
		// the plot of the data and the fitted curve, put beside the parameters
		assertTrue(fitter.getFirstOutput().isPlot());
		assertEquals(2, fitter.getFirstOutput().getPlot().getNumDataSeries());
	}

	@Test
	void harmonic() throws Exception {
		// t runs 0 to 19.95, about 26 rad of phase at 1.3 rad/s.
		DataFrame data = load(x -> 2 * Math.cos(1.3 * x + 0.4), 0.05, 400);
		assertParameters(fit(CurveFitter.FunctionType.HARMONIC, 0, 1), 2, 1.3, 0.4);
		assertCurveFits(data, "Harmonic fit - U [V] vs t [s]");
	}

	@Test
	void polynomialOfTheChosenDegree() throws Exception {
		DataFrame data = load(x -> 1 - 2 * x + 0.5 * x * x + 0.1 * x * x * x, 0.1, 50);
		assertParameters(fit(CurveFitter.FunctionType.CUBIC, 0, 1), 1, -2, 0.5, 0.1);
		assertCurveFits(data, "Cubic fit - U [V] vs t [s]");
		// a lower degree leaves a misfit: only the y column selected, x is the first column
		DataFrame linear = fit(CurveFitter.FunctionType.LINEAR, 1);
		assertNull(linear.getColumn("c"));
		// The cubic data fitted with a line leaves a clear misfit.
		assertTrue(value(linear, "r2") < 0.99);
		assertTrue(value(linear, "RMS error") > 0.01);
	}

	@Test
	void weightsAndMissingValues() throws Exception {
		// a line, with an outlier of weight 0 and a row without a value: both are left out of the fit
		StringBuilder text = new StringBuilder("t [s]\tU [V]\tw\r\n");
		// These are 21 rows. Only the empty row 15 is left out of the count of 20, so the
		// zero-weight row 10 counts as a point but does not pull the fit.
		for (int i = 0; i <= 20; i++)
			text.append(i).append('\t').append(i == 10 ? "100" : i == 15 ? "" : 2 + 0.5 * i)
					.append('\t').append(i == 10 ? 0 : 1).append("\r\n");
		load(text.toString());
		DataFrame parameters = fit(CurveFitter.FunctionType.LINEAR, 0, 1, 2);
		assertParameters(parameters, 2, 0.5);
		assertEquals(20, value(parameters, "Number of data points"));
	}

	@Test
	void plotSelection() throws Exception {
		// points selected in a plot of a parabola, fitted with the function chosen in the list
		load(x -> 1 + 0.5 * x * x, 0.1, 50);
		gui.call("performNewAction", new PlotData(gui.project().getWorkflow(), node(dataItem), new int[] { 0, 1 }),
				dataItem);
		// The selection can only be sent once plotly has drawn the plot, within 20 s.
		gui.waitFor(() -> ((Number) gui.evaluate("return document.querySelectorAll('.main-svg').length;")).intValue() > 0,
				20000);
		// the plot's own handler passes the selection on to the program
		gui.evaluate("var gd = document.querySelector('.js-plotly-plot'); var points = [];"
				+ "for (var i = 10; i < 30; i++) points.push({curveNumber: 0, x: gd.data[0].x[i], y: gd.data[0].y[i],"
				+ " fullData: gd._fullData[0]});"
				+ "gd.emit('plotly_selected', {points: points}); return points.length;");
		gui.answer(dialog -> {	// the ListDialog of the functions
			Gui.find(dialog, List.class, l -> true).select(CurveFitter.FunctionType.QUADRATIC.ordinal());
			Gui.press(dialog, "OK");
		});
		gui.menu("Plot", "Plot selection", "Fit data");

		// For the parabola 1 + 0.5 t², a is the constant, b the linear and c the quadratic
		// coefficient, read as the dialog shows them.
		assertEquals(1, Double.parseDouble(gui.shown("a")), 1e-6);
		assertEquals(0, Double.parseDouble(gui.shown("b")), 1e-6);
		assertEquals(0.5, Double.parseDouble(gui.shown("c")), 1e-6);
		assertEquals("20", gui.shown("Number of data points"));
	}
}
