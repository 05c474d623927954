package com.bribemex.edelweiss.workflow.plot;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Plot;
import com.bribemex.edelweiss.core.PlotDataSeries;
import com.bribemex.edelweiss.core.Unit;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.plot.PlotDialog;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

import org.eclipse.swt.SWT;

import tech.tablesaw.plotly.traces.ScatterTrace;

@SuppressWarnings({"serial", "preview"})
public class PlotData extends PlotAction {
	
	private static final long serialVersionUID = 3825115096194103589L;

	public PlotData(Workflow workflow) {
		super(workflow, Icons.ID.PLOT, Action.Show.NODE_DEFAULT);
		setAskMultiSelect(false);
		resetInput();
	}
	
	public PlotData(Workflow workflow, ArrayList<DataTreeNode> nodes,
			DataTreeNode dfNode, int[] colIndices) {
		this(workflow);
		plot = new Plot("%TI"); // by default name plots by table name
		// Without a table or any columns, the action keeps an empty plot.
		if (!isDataFrame(dfNode) || colIndices.length == 0) {
			return;
		}
		PlotDataSeries previous = addDataSeriesToPlot(dfNode, colIndices, null);
		plot.getxAxis().tryToSetTitleFromColumn(previous.getXColumn());
		plot.getyAxis().tryToSetTitleFromColumn(previous.getYColumn());
		if (nodes != null && nodes.size() > 1) {
			int response = Message.showQuestion(shell, "Plot data from multiple tables",
					"Would you like to plot data from all the selected tables?", SWT.YES | SWT.NO);
			if (response == SWT.YES) {
				for (DataTreeNode node : nodes) {
					// The same column indices are applied to each other table. dfNode was already
					// plotted above and is skipped.
					if (node != null && node.isDataFrame() && !node.equals(dfNode)) {
						previous = addDataSeriesToPlot(node, colIndices, previous);
					}
				}
			}
		}
		selectByName();
		findUniqueTraceNames();
		// This runs after all tables are added, so the point count covers every series.
		checkForLargeDataSet(true);
	}
	
	public PlotData(Workflow workflow, ArrayList<DataTreeNode> nodes,
			DataTreeNode dfNode, int[] colIndices, boolean map) {
		this(workflow, nodes, dfNode, colIndices);
		if (map) {
			setIcon(Icons.ID.MAP);
			plot.setIsMap(true);
			for (PlotDataSeries series : plot.getAllDataSeries()) {
				series.setStyleIdx(PlotDataSeries.StyleElement.PLOT_TYPE, 0);
			}
		}
	}
	
	public PlotData(Workflow workflow, DataTreeNode dfNode, int[] colIndices) {
		this(workflow, null, dfNode, colIndices);
	}
	
	public PlotData(PlotData copyFrom) {
		super(copyFrom);
	}
	
	public PlotData copy() {
		return new PlotData(this);
	}
	
	/**
	 * Edits this {@link Action} according to user specifications.
	 * 
	 */
	public boolean edit() throws EdelweissException {
		PlotAction newPlot = PlotDialog.getNewPlot(shell, workflow.getProject(), this);
		if (newPlot == null) {
			return false;
		}
		copyFrom(newPlot);
		updateInputFromPlot();
		// False, so a style chosen in the dialog is not overridden.
		checkForLargeDataSet(false);
		return super.edit();
	}
	
	public void performAll() {
		// Output is reset first, so a run with no input leaves no earlier output behind.
		resetOutput();
		updatePlotDataSeriesFromInput();
		DataTreeNode node = getFirstInput();
		if (node == null) {
			Message.logWarning("No input to plot.");
			return;
		}
		storeOutput(workflow.getProject().addPlot(new Plot(this.plot), node.getParentNode()));
		Message.log(Message.Type.INFO, "Created plot " + print());
	}
	
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) { return null; }
	
	public String print() {
		String title = plot.getTitle();
		if (title.isBlank()) {
			return "Plot data";
		}
		return title;
	}
	
	private PlotDataSeries addDataSeriesToPlot(DataTreeNode dfNode,
			int[] columnIndices, PlotDataSeries previous) {
		DataFrame df = dfNode.getDataFrame();
		
		ColumnSelection xCol = new ColumnSelection(df);
		ColumnSelection yCol = new ColumnSelection(df);
		
		int nColumns = columnIndices.length;
		// With one index, column 0 is x. Otherwise the first two indices are x and y, and each
		// further index adds a trace on the same x. Example: {2, 4, 7} gives x 2 with y 4, then y
		// 7.
		if (nColumns == 1) {
			xCol.selectByIndex(0);
			yCol.selectByIndex(columnIndices[0]);
		} else {
			xCol.selectByIndex(columnIndices[0]);
			yCol.selectByIndex(columnIndices[1]);
		}
		
		Unit leftUnit = plot.getFirstYUnit(ScatterTrace.YAxis.Y);
		PlotDataSeries data = previous == null ?
				new PlotDataSeries(xCol, yCol) :
				new PlotDataSeries(xCol, yCol, previous);
		addOneTraceToPlot(dfNode, data, yCol.getColumn(), leftUnit);
		// The unit is read again after the first trace, so that trace sets the left axis unit that
		// later columns are compared with.
		if (leftUnit == null) leftUnit = plot.getFirstYUnit(ScatterTrace.YAxis.Y);
		
		for (int i = 2; i < nColumns; i++) {
			ColumnSelection yColi = new ColumnSelection(df, columnIndices[i]);
			data = new PlotDataSeries(xCol, yColi, data);
			addOneTraceToPlot(dfNode, data, yColi.getColumn(), leftUnit);
		}

		return data;
	}
	
	/**
	 * Adds one {@link Trace} to the workflow {@link Plot}.
	 * If the provided {@link Column} has a {@link Unit}
	 * different from the y1 column already added to the
	 * plot (if any), the trace is put on the y2 axis and its title
	 * is set to that of the {@link Column}.
	 * 
	 * @param dfNode			the {@code DataFrame} node the y column belongs to
	 * @param trace				the trace to add
	 * @param yCol				the column to use for the y-series
	 * @param leftUnit			the current unit on the left axis
	 *
	 * @return					{@code true} if the trace was added successfully
	 */
	protected boolean addOneTraceToPlot(DataTreeNode dfNode, PlotDataSeries trace, ColumnMetaData yCol, Unit leftUnit) {
		try {
			// A null leftUnit means the left axis has no unit yet, so the trace stays on y1.
			if (leftUnit != null && !leftUnit.isIdenticalTo(yCol.getUnit())) {
				trace.setyAxisType(ScatterTrace.YAxis.Y2);
				plot.getyAxis2().tryToSetTitleFromColumn(yCol);
			}
			plot.addDataSeries(trace);
			// One input per trace keeps input index equal to series index, as inputStart() of 0
			// requires.
			addInput(dfNode);
			return true;
		} catch (Exception e) {
			Message.logError(e, "Couldn't add trace to plot.");
			return false;
		}
	}
	
	@Override
	protected void storeInputForAutomation(ArrayList<DataTreeNode> nodeSelection) {
		// If every series uses one table, the series are repeated for each selected node.
		// Otherwise the nodes become the input directly.
		if (allDataSeriesFromSameDataFrame()) {
			addDataSeriesForEveryNode(nodeSelection);
		} else {
			if (greedyInput) {
				super.storeGreedyInput();
			} else {
				storeInput(nodeSelection);
			}
		}
	}
	
	// Greedy input is handled in storeInputForAutomation instead:
	@Override
	protected void storeGreedyInput() { }
	
	@Override
	protected void setColumnsForAutomation(DataTreeNode dfNode, int[] colIndices) {
		ArrayList<DataTreeNode> originalInput = input;
		resetInput();
		// Fewer than two indices give no x/y pair, so the input stays empty and the series are
		// left unchanged.
		if (colIndices.length < 2) {
			return;
		}
		PlotDataSeries data = null;
		int seriesIdx = 0;
		if (originalInput == null) {
			originalInput = new ArrayList<DataTreeNode>();
		}
		// The chosen table is put first so it supplies the first x column.
		if (!originalInput.contains(dfNode)) {
			originalInput.add(0, dfNode);
		}
		// nodeIdx is advanced by the inner loop, once per column
		for (int nodeIdx = 0; nodeIdx < originalInput.size(); ) {
			DataTreeNode node = originalInput.get(nodeIdx);
			if (!node.isDataFrame()) {
				nodeIdx++;
				continue;
			}
			DataFrame df;
			ColumnSelection xCol = new ColumnSelection(node.getDataFrame(), colIndices[0]);
			// Each inner pass uses one input node and one existing series per y column. When a
			// series has a z column, the next index is used for it without using a node. Example:
			// colIndices {0, 3, 5} and inputs [A, B] give series 0 with x A:0 and y A:3, then
			// series 1 with x A:0 and y B:5. A node that is not a table still uses up a series
			// index.
			for (int colIdx = 1; colIdx < colIndices.length; colIdx++, nodeIdx++, seriesIdx++) {
				if (seriesIdx < this.plot.getNumDataSeries() && nodeIdx < originalInput.size()) {
					node = originalInput.get(nodeIdx);
					if (node.isDataFrame()) {
						df = node.getDataFrame();
						data = this.plot.getDataSeries(seriesIdx);
						data.setXColumnSelection(new ColumnSelection(xCol));
						data.setYColumnSelection(new ColumnSelection(df, colIndices[colIdx]));
						if (data.getZColumnSelection() != null && colIdx + 1 < colIndices.length) {
							data.setZColumnSelection(new ColumnSelection(df, colIndices[++colIdx]));
						}
						addInput(node);
					}
				}
			}
		}
		// Series past the last index reached are removed, so no series is left without a matching
		// input.
		while (this.plot.getNumDataSeries() > seriesIdx) {
			this.plot.removeDataSeries(seriesIdx);
		}
	}
	
	/**
	 * Adds the current {@link PlotDataSeries} to this action's
	 * plot for every node in the provided {@link ArrayList}.
	 * 
	 * @param nodeSelection		the nodes to add to the workflow plot
	 */
	private void addDataSeriesForEveryNode(ArrayList<DataTreeNode> nodeSelection) {
		try {
			resetInput();
			if (nodeSelection.isEmpty()) {
				return;
			}
			if (greedyInput) {
				nodeSelection = getGreedy(nodeSelection);
			}
			// Don't process any items added by this method:
			int numDataSeries = plot.getNumDataSeries();
			DataTreeNode node;
			for (int j = 0; j < nodeSelection.size(); j++) {
				node = nodeSelection.get(j);
				// Each node adds one input per series. Example: 2 series and 3 nodes give 6 inputs
				// and 4 new series.
				for (int i = 0; i < numDataSeries; i++) {
					// The first node reuses the existing data series
					if (j != 0) {
						plot.addDataSeries(new PlotDataSeries(plot.getDataSeries(i)));
					}
					addInput(node);
				}
			}
		} catch (Exception e) {
			Message.logError(e, "Couldn't add data series for every node.");
		}
	}
	
	/**
	 * Checks whether all {@link PlotDataSeries} in this
	 * {@link Plot} represent columns belonging to the same
	 * {@link DataFrame}.
	 * 
	 * @return					{@code true} if all {@link PlotDataSeries}
	 * 							represent columns from the same {@link DataFrame}
	 */
	private boolean allDataSeriesFromSameDataFrame() {
		try {
			// An empty plot throws here, and that is reported as false.
			DataFrame df = plot.getDataSeries(0).getXColumnSelection().getDataFrame();
			for (PlotDataSeries series : plot.getAllDataSeries()) {
				if (series.getXColumnSelection().getDataFrame() != df) {
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			Message.logError(e, "PlotData couldn't check all data series.");
		}
		return false;
	}
	
	protected void updateInputFromPlot() throws ActionException {
		resetInput();
		addInputFromPlot();
	}
	
	private boolean findUniqueTraceNames() {
		Message.log(Message.Type.VERBOSE, "Trying to find unique names for all plot traces...");
		// The patterns are tried in order and the first one giving unique names is kept. If none
		// does, the last pattern stays applied, which is why "%NS" closes the list.
		for (String name : new String[]{"%QY", "%QY (%ES)", "%TN", "%QY (%TN)", "%QY (%ES - %TN)",
				"%TI", "%QY (%TI)", "%QY (%ES - %TI)", "%NS", "%NM", "%NS (%TN)", "%NM (%TI)", "%NS"}) {
			for (PlotDataSeries trace : plot.getAllDataSeries()) {
				trace.setName(name);
			}
			if (plot.traceNamesUnique()) {
				Message.log(Message.Type.VERBOSE, "Found unique trace name: " + name);
				return true;
			} else {
				Message.log(Message.Type.VERBOSE, name + " is not unique...");
			}
		}
		Message.log(Message.Type.VERBOSE, "No unique trace names found. Defaulting to %NS.");
		return false;
	}
	
	@Override
	protected int inputStart() { return 0; }
	
	/**
	 * Returns the {@link #input} description.
	 * 
	 */
	public String inputDescription() {
		return "Plot one data series for each input table.";
	}
}
