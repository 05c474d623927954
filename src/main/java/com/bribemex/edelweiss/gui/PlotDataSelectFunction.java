package com.bribemex.edelweiss.gui;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Plot;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.IncompatibleItemException;
import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.workflow.data.CreateStatistics;
import com.bribemex.edelweiss.workflow.data.CurveFitter;
import com.bribemex.edelweiss.workflow.data.PeakAnalyzer;

import java.util.ArrayList;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.Table;

/**
 * A {@link BrowserFunction} implementation embedded in data selection JS functions defined in 
 * {@link #getDataSelectionJSFunction(String)}, allowing data selection within {@link Plot}s.
 * <br><br>
 * Registered function is {@code dataSelected} that can be called from JavaScript, storing the selected
 * data points from all traces to temporary Java lists of doubles retrievable as new {@link DataFrame}s.
 * This may be in a combined structure (one table per plot trace and both X and Y values per sheet)
 * or for storing statistics of the whole selection using {@link #getStatistics()}.
 *
 */
public class PlotDataSelectFunction extends BrowserFunction {

	/**
	 * Parallel lists: position i in traceIndices, traceNames, dataX and dataY describes the same
	 * trace. Traces are ordered by their first point in the selection.
	 */
	private ArrayList<Integer> traceIndices = new ArrayList<Integer>();
	private ArrayList<ArrayList<Double>> dataX = new ArrayList<ArrayList<Double>>();
	private ArrayList<ArrayList<Double>> dataY = new ArrayList<ArrayList<Double>>();
	private ArrayList<String> traceNames = new ArrayList<String>();
	/**
	 * Set by resetPlot; createNewDataFrames reads its title, so resetPlot must run before any
	 * frames are created.
	 */
	private Plot plot = null;
	
	private static final String functionName = "dataSelected";
	
	/**
	 * Adds a new data selection {@link BrowserFunction} to the given {@link Browser}.
	 * @param browser The browser showing the plot.
	 */
	public PlotDataSelectFunction(Browser browser) {
		super(browser, functionName);
	}

	/**
	 * Stores the data arrays calling {@code dataSelected(int, double[], double[], double[], String[])},
	 * thus storing both trace indices as well as XY data values to temporary arrays.
	 * <br><br>
	 * If called, all previously selected data (arrays) {@link #resetSelection() is reset}.
	 * <br><br>
	 * An {@link ArrayList} of names is also stored so that when a selection is created in the same way
	 * as described in {@link #createNewDataFrames(boolean)}, the trace names are used as table names.
	 */
	@Override public Object function(Object[] arguments) {
		try {
			// Missing arguments are logged in the catch, and the selection is cleared.
			if(arguments == null || arguments.length < 5) throw new ParseException("Not enough arguments for plot data selection function!");
			// JavaScript numbers arrive as Double and JavaScript arrays as Object[].
			int n = ((Double)arguments[0]).intValue();
			Message.log(Message.Type.VERBOSE, n + " data points selected.");
			Object[] traceIndicesJS = (Object[])arguments[1];
			Object[] dataXJS = (Object[])arguments[2];
			Object[] dataYJS = (Object[])arguments[3];
			Object[] traceNamesJS = (Object[])arguments[4];
			// Reset before the loop, so each selection event replaces the previous selection
			// instead of merging with it.
			resetSelection();
			// n is taken as the array length. If n is larger, the index error is caught and the
			// whole selection is cleared.
			for(int i=0; i < n; i++) {
				int traceIdx = ((Double)traceIndicesJS[i]).intValue();
				// find or add trace index
				int index = traceIndices.indexOf(traceIdx);
				if(index < 0) {
					// add new trace/arrays
					traceIndices.add(traceIdx);
					// The trace name is taken from the first selected point of that trace.
					traceNames.add(traceNamesJS[i].toString());
					index = traceIndices.size() - 1;
					dataX.add(new ArrayList<Double>());
					dataY.add(new ArrayList<Double>());
				}
				// add x and y values
				dataX.get(index).add((Double)dataXJS[i]);
				dataY.get(index).add((Double)dataYJS[i]);
			}
			return null;
		} catch(Exception e) {
			Message.logError(e, "Error selecting data points in plot!");
			// Clears partly filled lists, so the parallel lists never hold a half-read selection.
			resetSelection();
		}
		return null;
	}
	
	/**
	 * Creates string with JS script passing data points selected in a Plotly plot to the {@code dataSelected}
	 * function, see {@link #function(Object[])} and {@link #createNewDataFrames(boolean)}.
	 * <br><br>
	 * If the user clicks on a data point, the data point's value and respective plot point index in the 
	 * whole trace is copied to the system's clipboard.
	 * @param divName Division name ID for the given Plotly plot.
	 * @return The data selection JS function template.
	 */
	public static String getDataSelectionJSFunction(String divName) {
		// divName is inserted verbatim as a JavaScript expression, so it must name the plot
		// element's variable.
		return "<script>\r\n"
				+ "\t" + divName + ".on('plotly_selected', function(eventData) {\r\n"
				+ "\t\tconst numDataPoints = eventData.points.length;\r\n"
				+ "\t\tconst traceIndices = [];\r\n"
				+ "\t\tconst x = [];\r\n"
				+ "\t\tconst y = [];\r\n"
				+ "\t\tconst traceNames = [];\r\n"
				+ "\t\t\r\n"
				+ "\t\teventData.points.forEach(function(point) {\r\n"
				+ "\t\t\ttraceIndices.push(point.curveNumber);\r\n"
				+ "\t\t\tx.push(point.x);\r\n"
				+ "\t\t\ty.push(point.y);\r\n"
				+ "\t\t\ttraceNames.push(point.fullData.name);\r\n"
				+ "\t\t});\r\n"
				+ "\t\t\r\n"
				+ "\tdataSelected(numDataPoints, traceIndices, x, y, traceNames);\r\n"
				+ "\t});\r\n"
				+ "</script><script>\r\n"
				+ divName + ".on('plotly_click', function(eventData){\r\n"
				+ "\t\tvar message = '';\r\n"
				+ "\t\teventData.points.forEach(function(point) {\r\n"
				+ "\t\t\tmessage = message + 'x = ' + point.x + '\\ny = ' + point.y + '\\nindex = ' + point.pointNumber + '\\n';\r\n"
				+ "\t\t});\r\n"
				+ "\t\tnavigator.clipboard.writeText(message);\r\n"
				+ "\t});\r\n"
				+ "</script>\r\n";
	}
	
	/**
	 * Creates a new {@link DataFrame} from the selected points in the
	 * following format:
	 * 
	 * <b>[tracename] - Selected data in [title of plot]</b>		<i>(Table name)</i>
	 * |<b>x</b>				|<b>y</b>				|			<i>(Column header)</i>
	 * |(double)				|(double)				|
	 * 
	 * [...]
	 * 
	 * |(double)				|(double)				|
	 * 
	 * @param dummy True if the new {@link DataFrame} isn't used as result. See {@link #getStatistics()}.
	 * @return A list of {@link DataTreeNode}s containing the respective raw data that was selected.
	 * @throws IncompatibleItemException If no data is selected.
	 */
	public ArrayList<DataTreeNode> createNewDataFrames(boolean dummy) throws IncompatibleItemException {
		// Also thrown after a failed or reset selection, since both leave the lists empty.
		if(getNumTraces() == 0) throw new IncompatibleItemException("Please select data in the plot first (not available for line plots).");
		ArrayList<DataTreeNode> dataframes = new ArrayList<DataTreeNode>();
		for(int i=0; i < getNumTraces(); i++) {
			DoubleColumn xData = DoubleColumn.create("x", dataX.get(i));
			DoubleColumn yData = DoubleColumn.create("y", dataY.get(i));
			// E.g. trace "Trace 1" in plot "Scan" gives the table name "Trace 1 - Selected data in
			// Scan".
			Table table = Table.create(traceNames.get(i) + " - Selected data in " + plot.getTitle(), xData, yData);
			// Dummy tables get Type.NONE instead of RAW.
			DataFrame df = new DataFrame(table, dummy ? DataFrame.Type.NONE : DataFrame.Type.RAW);
			// Each node is created without a parent.
			dataframes.add(new DataTreeNode(null, df, null));
		}
		return dataframes;
	}
	
	/**
	 * Gets selected data's statistics as a new {@link DataFrame} containing all possible statistics values as
	 * explained in {@link CreateStatistics}.
	 * <br><br>
	 * Calls {@link #createNewDataFrames(boolean)} to extract the XY data, then {@link CreateStatistics#perform()}
	 * to calculate statistics and return the resulting {@link DataFrame}.
	 * 
	 * @return {@link DataFrame} calculated with {@link CreateStatistics}.
	 * @throws EdelweissException
	 */
	public DataFrame getStatistics() throws EdelweissException {
		ArrayList<DataTreeNode> dataframes = createNewDataFrames(true);
		return new CreateStatistics(dataframes).perform();
	}
	
	/**
	 * Calls the {@link PeakAnalyzer} workflow for the selected data.
	 * @return Peak analysis results DataFrame, or null.
	 * @throws EdelweissException
	 */
	public DataFrame getPeakAnalysis() throws EdelweissException {
		ArrayList<DataTreeNode> dataframes = createNewDataFrames(true);
		// Only the first trace is the main node; all traces are passed in through storeInput.
		DataTreeNode node = dataframes.get(0);
		PeakAnalyzer analyzer = new PeakAnalyzer(null, node, new int[] {0, 1});
		analyzer.storeInput(dataframes);
		// If edit() returns false, no analysis runs and null is returned.
		if(analyzer.edit()) {
			return analyzer.perform();
		}
		return null;
	}
	
	/**
	 * Calls the {@link CurveFitter} workflow for the selected data.
	 * @return Fitting results DataFrame, or null.
	 * @throws EdelweissException
	 */
	public DataFrame fit() throws EdelweissException {
		ArrayList<DataTreeNode> dataframes = createNewDataFrames(true);
		DataTreeNode node = dataframes.get(0);
		CurveFitter fitter = new CurveFitter(null, node, new int[] {0, 1});
		// Only the fitting result is wanted here, so no plot is created.
		fitter.setCreatePlot(false);
		fitter.storeInput(dataframes);
		if(fitter.editFunction()) {
			return fitter.perform();
		}
		return null;
	}

	public void resetSelection() {
		traceIndices.clear();
		traceNames.clear();
		dataX.clear();
		dataY.clear();
	}

	public int getNumTraces() {
		return traceIndices.size();
	}
	
	/**
	 * Resets the currently selected data points, e.g. after a new plot was opened.
	 * @param plot The newly shown plot.
	 */
	public void resetPlot(Plot plot) {
		// The plot and the selection change together, so points from an old plot never get the new
		// plot's title.
		this.plot = plot;
		resetSelection();
	}
}
