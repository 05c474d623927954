package com.bribemex.edelweiss.workflow.data.smoothing;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;
import java.util.function.IntFunction;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.MathsException;
import com.bribemex.edelweiss.gui.Gui;
import com.bribemex.edelweiss.workflow.data.ColumnFunction.Function;
import com.bribemex.edelweiss.workflow.data.ColumnFunction.Target;
import com.bribemex.edelweiss.workflow.data.FunctionExpression;

/**
 * Data › Smooth data (SmoothDialog → SmoothData) and Data › Perform function with wsg3, wh3, ms4:
 * each smoother Smoother creates leaves a line as it is, keeps the polynomials it should, smooths up to both ends,
 * and lowers the noise of a noisy sine.
 */
class SmoothDataTest {

	static final int N = 201, LINE = 1, P2 = 2, P3 = 3, P4 = 4, NOISY = 5;
	static final double[][] DATA = new double[6][N];
	static final double[] SINE = new double[N];
	static {
		// A fixed seed keeps the noise, and so the RMS check, the same on every run.
		Random random = new Random(7);
		for (int i = 0; i < N; i++) {
			// u runs from -1 to 1 in steps of 0.01, centred on row 100.
			double u = (i - 100) / 100.0;
			DATA[0][i] = i * 0.05;
			DATA[LINE][i] = 2 + 3 * u;
			DATA[P2][i] = u * u - u;
			DATA[P3][i] = u * u * u - u * u;
			DATA[P4][i] = u * u * u * u - u;
			// The period is 100 samples, so 201 points hold two periods and end on the same value.
			SINE[i] = Math.cos(2 * Math.PI * i / 100);	// a sine wave that is 1 at both ends
			// Noise with a standard deviation of 0.1. Its RMS against the sine is about 0.1, and
			// the smoothed one must be under half of it.
			DATA[NOISY][i] = SINE[i] + 0.1 * random.nextGaussian();
		}
	}

	@TempDir
	Path dir;
	Gui gui;
	TreeItem dataItem;

	/** Starts the program and loads the data as a dropped file (with the Windows line ends the loader expects). */
	@BeforeEach
	void load() throws Exception {
		StringBuilder text = new StringBuilder("t [s]\tline\tp2\tp3\tp4\tnoisy\r\n");
		for (int i = 0; i < N; i++) {
			for (int c = 0; c < DATA.length; c++)
				text.append(DATA[c][i]).append(c < DATA.length - 1 ? "\t" : "\r\n");
		}
		gui = Gui.start();
		dataItem = gui.load(dir.resolve("data.txt"), text.toString());
	}

	@AfterEach
	void close() {
		gui.close();
	}

	DataFrame data() { return ((DataTreeNode) dataItem.getData()).getDataFrame(); }

	double[] last() {
		// Outputs are placed last in the table, so the last column is the newest result.
		return data().getColumn(data().getNumColumns() - 1).getNumColumn().asDoubleArray();
	}

	/** Runs SmoothData on a column, set up as SmoothDialog does, with the output last in the table. */
	double[] smoothData(int column, Function algorithm, int window, int degree, String lambda) throws Exception {
		SmoothData smoother = new SmoothData(gui.project().getWorkflow(), (DataTreeNode) dataItem.getData(), column);
		smoother.setFunction(algorithm);
		smoother.setOutputTarget(Target.LAST_IN_TABLE);
		smoother.setWindow(window);
		smoother.setDegree(degree);
		smoother.setLambda(lambda);
		gui.call("performNewAction", smoother, dataItem);
		return last();
	}

	/**
	 * Performs a function expression on a column, set up as FunctionDialog does; # in the expression stands for the
	 * column's name (the result is named after the expression, and names in a table must differ).
	 */
	double[] expression(int column, String expression) throws Exception {
		String name = data().getColumn(column).getName();
		FunctionExpression function = new FunctionExpression(gui.project().getWorkflow(), (DataTreeNode) dataItem.getData(), new int[] { column });
		function.setExpression(expression.replace("#", name));
		function.updateVariables();
		function.addColumnVariable(name, new ColumnSelection(data(), column));
		function.updateColumns();
		function.setOutputTarget(Target.LAST_IN_TABLE);
		gui.call("performNewAction", function, dataItem);
		return last();
	}

	/** Selects the column in the table widget and answers the next dialog with the setup given, then OK. */
	void selectAndAnswer(int column, Consumer<Shell> setup) {
		// The item's table must be shown so that the selection applies to its columns.
		gui.call("showTableData", dataItem);
		((Table) gui.get("table")).setSelection(column);
		gui.answer(dialog -> {
			setup.accept(dialog);
			Gui.press(dialog, "OK");
		});
	}

	/**
	 * Smooths the line, a polynomial and the noisy sine. The line and the polynomial must come out as they are, to the
	 * tolerance given (from `edge` points off the ends on; up to the ends to 1e-3), every value a number, and the
	 * sine's noise at most half.
	 */
	static void assertSmooths(IntFunction<double[]> smooth, int polynomial, double tolerance, int edge) {
		// A line must pass every smoother unchanged to 1e-9, ends included.
		assertKept(smooth.apply(LINE), DATA[LINE], 1e-9, 0);
		assertKept(smooth.apply(polynomial), DATA[polynomial], tolerance, edge);
		double[] smoothed = smooth.apply(NOISY);
		assertEquals(N, smoothed.length);
		// Every smoothed point must lie within 0.2 of the clean sine, not just the average.
		for (int i = 0; i < N; i++) assertEquals(SINE[i], smoothed[i], 0.2, "at " + i);
		assertTrue(rms(smoothed, SINE) < 0.5 * rms(DATA[NOISY], SINE), rms(smoothed, SINE) + "");
	}

	static void assertKept(double[] smoothed, double[] data, double tolerance, int edge) {
		assertEquals(N, smoothed.length);
		for (int i = 0; i < N; i++)
			assertEquals(data[i], smoothed[i], i < edge || i >= N - edge ? 1e-3 : tolerance, "at " + i);
	}

	static double rms(double[] a, double[] b) {
		double sum = 0;
		for (int i = 0; i < a.length; i++) sum += (a[i] - b[i]) * (a[i] - b[i]);
		return Math.sqrt(sum / a.length);
	}

	static IntFunction<double[]> unchecked(ThrowingIntFunction f) {
		return c -> {
			try {
				return f.apply(c);
			} catch (Exception e) {
				// This turns checked exceptions into test failures so the lambda fits IntFunction.
				throw new AssertionError(e);
			}
		};
	}

	interface ThrowingIntFunction { double[] apply(int column) throws Exception; }

	@Test
	void weightedSavitzkyGolay() throws Exception {
		// through the menu and SmoothDialog: Hann-cube weights, degree 4 keeps a quartic, up to the ends
		assertSmooths(unchecked(c -> {
			selectAndAnswer(c, dialog -> {
				Gui.choose(dialog, "Weighted Savitzky-Golay");
				Gui.choose(dialog, "Last");
				Gui.choose(dialog, "Hann cube");
				List<Spinner> spinners = Gui.findAll(dialog, Spinner.class);
				// The window of 25 and degree of 4 also appear in the output name, "SG 25, 4".
				spinners.get(0).setSelection(25);	// window
				spinners.get(1).setSelection(4);	// degree
			});
			gui.menu("Data", "Smooth data");
			assertTrue(data().getColumn(data().getNumColumns() - 1).getName().endsWith("smoothed (SG 25, 4)"));
			return last();
		}), P4, 1e-9, 0);
		// wsg3(x, n): cubic with Hann-square weights
		assertSmooths(unchecked(c -> expression(c, "wsg3(#, 25)")), P3, 1e-9, 0);
	}

	@Test
	void whittakerHenderson() throws Exception {
		// differences of order 4 keep a cubic, also at the ends
		assertSmooths(unchecked(c -> smoothData(c, Function.SMOOTH_WH, 25, 4, "1000")), P3, 1e-9, 0);
		// wh3(x, lambda): order 3 keeps a quadratic
		assertSmooths(unchecked(c -> expression(c, "wh3(#, 1000)")), P2, 1e-9, 0);
	}

	@Test
	void modifiedSinc() throws Exception {
		// The modified sinc kernels keep polynomials only approximately (Schmid et al. 2022): where a moving average
		// of the same width shifts u^4 (41 points) by up to 0.08 and u^2 (31 points) by 8e-3, the kernel of degree 6
		// shifts u^4 by 4e-7 and that of degree 4 shifts u^2 by 2e-5. Within half a window of the ends the data are
		// extended by a line, so only a line stays exact there (the polynomials to 1e-3).
		assertSmooths(unchecked(c -> smoothData(c, Function.SMOOTH_MS, 41, 6, "0")), P4, 1e-6, 20);
		// ms4(x, n) through Data › Perform function and FunctionDialog (the selected column becomes the variable)
		assertSmooths(unchecked(c -> {
			String expression = "ms4(" + data().getColumn(c).getName() + ", 31)";
			selectAndAnswer(c, dialog -> {
				Gui.find(dialog, Text.class, t -> true).setText(expression);
				Gui.choose(dialog, "Last in table");
			});
			gui.menu("Data", "Perform function");
			assertEquals(expression, data().getColumn(data().getNumColumns() - 1).getName());
			return last();
		}), P2, 1e-4, 15);
	}

	/** The messages of the errors, which the program shows as they are when an action fails. */
	@Test
	void invalidParameters() throws Exception {
		assertError("Savitzky-Golay window size must be an odd number.", () -> smoothData(P2, Function.SMOOTH_SGW, 10, 2, "0"));
		assertError("Savitzky-Golay window size must be larger than the degree.", () -> smoothData(P2, Function.SMOOTH_SGW, 5, 5, "0"));
		// A window of 203 is longer than the 201 points.
		assertError("The data series is shorter than the Savitzky-Golay window.", () -> expression(P2, "wsg3(#, 203)"));
		assertError("Modified sinc window size must be an odd number.", () -> expression(P2, "ms4(#, 24)"));
		assertError("Modified sinc degree must be 2, 4, 6, 8 or 10.", () -> smoothData(P2, Function.SMOOTH_MS, 25, 3, "0"));
		assertError("Modified sinc window size must be at least 11 for degree 6.", () -> smoothData(P2, Function.SMOOTH_MS, 9, 6, "0"));
		assertError("Whittaker-Henderson lambda must be a positive number.", () -> expression(P2, "wh3(#, -5)"));
		assertError("Whittaker-Henderson order must be 1 to 5.", () -> smoothData(P2, Function.SMOOTH_WH, 25, 6, "10"));
		// SmoothDialog refuses a negative lambda before the action runs
		ActionException e = assertThrows(ActionException.class, () -> smoothData(P2, Function.SMOOTH_WH, 25, 2, "-5"));
		assertEquals("Lambda must be positive.", e.getMessage());
	}

	static void assertError(String message, ThrowingRunnable run) {
		// A failing action reaches the test as an IllegalStateException, and the smoother's
		// MathsException is its cause.
		IllegalStateException e = assertThrows(IllegalStateException.class, run::run);
		assertInstanceOf(MathsException.class, e.getCause());
		assertEquals(message, e.getCause().getMessage());
	}

	interface ThrowingRunnable { void run() throws Exception; }
}
