package com.bribemex.edelweiss.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.function.DoubleBinaryOperator;

import org.junit.jupiter.api.Test;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Unit;
import com.bribemex.edelweiss.workflow.data.ColumnFunction;
import com.bribemex.edelweiss.workflow.data.ColumnFunction.Function;
import com.bribemex.edelweiss.workflow.data.EditColumnMetaData;
import com.bribemex.edelweiss.workflow.data.FunctionExpression;

import tech.tablesaw.api.ColumnType;

/**
 * The rules mended for the served Tablesaw 0.44.4 that Data › Perform function and Edit meta data rest
 * on: boolean operators and constants, trigonometry, and the numeric view of text, date and time data series.
 */
class FunctionRulesTest extends JobTestBase {

	/** Performs an expression on a table as Data › Perform function does, the result last in the table. */
	private ColumnMetaData function(DataTreeNode node, String expression, int... columns) throws Exception {
		// The columns given become the expression's variables: a and b for the boolean cases, x
		// and y for the trigonometric ones.
		FunctionExpression function = new FunctionExpression(gui.project().getWorkflow(), node, columns);
		function.setExpression(expression);
		function.updateVariables();
		function.updateColumns();
		function.setOutputTarget(ColumnFunction.Target.LAST_IN_TABLE);
		perform(function);
		DataFrame df = node.getDataFrame();
		// The result is appended as the last column, so every call grows the table by one and the
		// inputs keep their indices.
		return df.getColumn(df.getNumColumns() - 1);
	}

	private static String bools(ColumnMetaData column) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < column.size(); i++) {
			Boolean b = column.getBooleanColumn().get(i);
			// A missing result prints as '-', so the expected strings can show where a missing
			// value passes through unchanged.
			text.append(b == null ? '-' : b ? 'T' : 'F');
		}
		return text.toString();
	}

	/** A missing value counts as false; a constant true or false gives a constant column or (the negated) input. */
	@Test
	void booleanOperatorsAndConstants() throws Exception {
		// Row 5 has no value for a, so the fifth character of every case shows how a missing input
		// is treated.
		load(write("b.csv", "a,b,i\ntrue,true,1\ntrue,false,2\nfalse,true,3\nfalse,false,4\n,true,5\n"));
		DataTreeNode node = gui.current();
		// With a true constant, "a & true" passes a through and keeps the missing value ('-'),
		// while "a & false" gives F. "a | b" gives T in row 5 because b is true there.
		String[][] cases = {
				{ "a & b", "TFFFF" }, { "a | b", "TTTFT" }, { "a !& b", "FTTTT" }, { "a !| b", "FFFTF" },
				{ "xor(a, b)", "FTTFT" }, { "xnor(a, b)", "TFFTF" }, { "not(a)", "FFTTT" }, { "!a", "FFTTT" },
				{ "a = b", "TFFTF" }, { "a != b", "FTTFT" },
				{ "a & true", "TTFF-" }, { "a & false", "FFFFF" }, { "a | true", "TTTTT" }, { "a | false", "TTFF-" },
				{ "a !& true", "FFTTT" }, { "a !& false", "TTTTT" }, { "a !| true", "FFFFF" }, { "a !| false", "FFTTT" },
				{ "a = true", "TTFF-" }, { "a = false", "FFTTT" }, { "a != true", "FFTTT" },
				{ "a | b & false", "TTFFF" } }; // & binds closer than |
		// Only a and b are passed; column i is data that no expression uses.
		for (String[] c : cases)
			assertEquals(c[1], bools(function(node, c[0], 0, 1)), c[0]);
	}

	/** Angles in radians; atan2(x, y) is the angle of the vector (x, y); results named after function and input. */
	@Test
	void trigonometricFunctions() throws Exception {
		// The x header carries the unit rad. y stays within [-1, 1], so acos and asin give numbers
		// and not NaN.
		DataFrame df = load(write("t.csv", "x [rad],y\n0,1\n0.5,-1\n1,0.5\n"));
		DataTreeNode node = gui.current();
		// Read before the cases run: appended result columns don't change these arrays.
		double[] x = values(df.getColumn(0)), y = values(df.getColumn(1));
		// The third entry is the input column: 0 for x, 1 for y, -1 for both. Each operator gets
		// (x, y) and uses what it needs. Math.atan2 takes y first, so atan2(x, y) is checked
		// against Math.atan2(y, x).
		Object[][] cases = {
				{ "cos(x)", Function.COSINE, 0, (DoubleBinaryOperator) (a, b) -> Math.cos(a) },
				{ "sin(x)", Function.SINE, 0, (DoubleBinaryOperator) (a, b) -> Math.sin(a) },
				{ "tan(x)", Function.TANGENT, 0, (DoubleBinaryOperator) (a, b) -> Math.tan(a) },
				{ "acos(y)", Function.ARCCOSINE, 1, (DoubleBinaryOperator) (a, b) -> Math.acos(b) },
				{ "asin(y)", Function.ARCSINE, 1, (DoubleBinaryOperator) (a, b) -> Math.asin(b) },
				{ "atan(y)", Function.ARCTANGENT, 1, (DoubleBinaryOperator) (a, b) -> Math.atan(b) },
				{ "atan2(x, y)", Function.ARCTANGENT2, -1, (DoubleBinaryOperator) (a, b) -> Math.atan2(b, a) } };
		ColumnMetaData xCol = df.getColumn(0), yCol = df.getColumn(1);
		for (Object[] c : cases) {
			String expression = (String) c[0];
			int column = (Integer) c[2];
			ColumnMetaData result = column < 0 ? function(node, expression, 0, 1) : function(node, expression, column);
			double[] expected = new double[x.length];
			for (int i = 0; i < x.length; i++) expected[i] = ((DoubleBinaryOperator) c[3]).applyAsDouble(x[i], y[i]);
			// Results must match Math within 1e-12.
			assertArrayEquals(expected, values(result), 1e-12, expression);

			// named as the function nodes of an expression name them
			ColumnMetaData a = column == 1 ? yCol : xCol, b = column < 0 ? yCol : null;
			String name = expression.substring(0, expression.indexOf('(') + 1) + a.getName()
					+ (b == null ? "" : ", " + b.getName()) + ")";
			// Calls the function directly, so naming is checked apart from the expression parser.
			assertEquals(name, new ColumnFunction((Function) c[1]).perform(a, b, null).getName());
		}
		// The lookup by name rests on the naming checked above. The acos of a unitless series is
		// in rad.
		assertEquals("rad", df.getColumn("acos(y)").getUnit().print());
	}

	/** Changes a data series' type as Edit meta data does; with a unit, as set there without recalculation. */
	private void changeType(DataTreeNode node, int column, ColumnType type, Unit unit) {
		EditColumnMetaData edit = new EditColumnMetaData(gui.project().getWorkflow(), node, column);
		edit.dataType = type.name();
		if (unit != null) {
			edit.metaData.setUnit(unit);
			// Without recalculation the values are kept as they are and only labelled with the
			// unit.
			edit.recalculateUnit = false;
		}
		perform(edit);
	}

	private void changeType(DataTreeNode node, int column, ColumnType type) { changeType(node, column, type, null); }

	/** Dates become epoch seconds, times seconds of the day and text its numbers, and back again. */
	@Test
	void numericViewOfTextDateAndTime() throws Exception {
		DataFrame df = load(write("d.csv", "d,h,n\n2024-01-02,06:30:00,1\n2024-03-04,12:00:15,2\n"));
		DataTreeNode node = gui.current();
		changeType(node, 0, ColumnType.DOUBLE, Unit.SimpleUnit.SEC.asUnit());
		changeType(node, 1, ColumnType.DOUBLE, Unit.SimpleUnit.SEC.asUnit());
		// n goes to text and back to numbers, which must come back unchanged.
		changeType(node, 2, ColumnType.STRING);
		assertArrayEquals(new String[] { "1", "2" }, strings(df.getColumn(2)));
		changeType(node, 2, ColumnType.DOUBLE);
		// Both values are whole multiples of 86400, i.e. midnight UTC, and they lie 62 days apart.
		assertArrayEquals(new double[] { 1704153600, 1709510400 }, values(df.getColumn(0)));
		// 06:30:00 gives 6·3600 + 30·60 = 23400; 12:00:15 gives 12·3600 + 15 = 43215.
		assertArrayEquals(new double[] { 23400, 43215 }, values(df.getColumn(1)));
		assertArrayEquals(new double[] { 1, 2 }, values(df.getColumn(2)));

		// These change back from seconds with no unit given.
		changeType(node, 0, ColumnType.LOCAL_DATE);
		changeType(node, 1, ColumnType.LOCAL_TIME);
		assertEquals(LocalDate.of(2024, 3, 4), df.getColumn(0).getElementDate(1));
		assertEquals(LocalTime.of(12, 0, 15), df.getColumn(1).getElementTime(1));
		// Changing the type keeps the name.
		assertEquals("d", df.getColumn(0).getName());
	}
}
