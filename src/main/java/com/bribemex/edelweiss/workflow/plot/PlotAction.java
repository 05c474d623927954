package com.bribemex.edelweiss.workflow.plot;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Plot;
import com.bribemex.edelweiss.core.PlotDataSeries;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.Settings;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

@SuppressWarnings({"serial", "preview"})
/**
 * Class for workflow actions that use a {@link Plot}.
 */
public abstract class PlotAction extends Action {

	private static final long serialVersionUID = 5903114364777946126L;

	/**
	 * The plot used by this action.
	 */
	protected Plot plot;
	
	/**
	 * Constructor providing the {@link Workflow} this action belongs to,
	 * and the icon {@link Icons.ID}.
	 * 
	 * @param workflow			the {@code Workflow} this action belongs to
	 * @param iconID			the action icon {@code ID}
	 */
	protected PlotAction(Workflow workflow, Icons.ID iconID) {
		super(workflow, iconID);
	}
	
	/**
	 * Constructor providing the {@link Workflow} this action belongs to,
	 * the icon {@link Icons.ID}, and the {@link Action.Show} mode.
	 * 
	 * @param workflow			the {@code Workflow} this action belongs to
	 * @param iconID			the action icon {@code ID}
	 * @param mode				show mode specifying how input nodes
	 * 							should be highlighted in the
	 * 							{@code Project} tree
	 */
	protected PlotAction(Workflow workflow, Icons.ID iconID, Show mode) {
		super(workflow, iconID, mode);
	}
	
	/**
	 * Creates a plot action by copying the provided plot action.
	 * 
	 * @param copyFrom			plot action to copy
	 */
	protected PlotAction(PlotAction copyFrom) {
		super(copyFrom);
		this.copyFrom(copyFrom);
	}
	
	/**
	 * Copies the states of the instance data variables of an existing
	 * plot action to this plot action.
	 * 
	 * @param copyFrom			plot action to copy; if {@code null},
	 * 							a new empty plot is used
	 */
	protected void copyFrom(PlotAction copyFrom) {
		super.copyFrom(copyFrom);
		if (copyFrom == null) {
			this.plot = new Plot();
		} else {
			this.plot = new Plot(copyFrom.plot);
		}
	}
	
	/**
	 * Returns an integer specifying at what index in the input array
	 * this action's input nodes start. This is used to update the
	 * {@link PlotDataSeries} when a plot action is edited.
	 * 
	 * @return					the index in the input
	 * 							where this action's input starts
	 */
	protected abstract int inputStart();
	
	/**
	 * Updates the {@link PlotDataSeries} from this plot action with the
	 * updated {@link DataFrame}s from the workflow.
	 */
	protected void updatePlotDataSeriesFromInput() {
		for (int i = 0; i < plot.getNumDataSeries(); i++) {
			// Series i is paired with input inputStart() + i, so input order must follow series
			// order. A node that is not a table keeps that series' previous table and only logs a
			// warning.
			DataTreeNode node = getInput(inputStart() + i);
			if (isDataFrame(node)) {
				plot.getDataSeries(i).setDataFrame(node.getDataFrame());
			} else {
				Message.logWarning("Invalid node in plot action input: " + (node == null ? "Null" : node.getTitle()));
			}
		}
	}
	
	/**
	 * Attempts to determine the input for a plot action from
	 * the action's plot.
	 * 
	 * @throws ActionException	if a {@link DataFrame} is missing from a
	 * 							plot data series
	 */
	protected void addInputFromPlot() throws ActionException {
		// Only each series' x column table is looked up. Any failure while resolving it is logged
		// and reported as one ActionException.
		try {
			Project project = workflow.getProject();
			for (PlotDataSeries series : plot.getAllDataSeries()) {
				addInput(project.findNodeByID(series.getXColumnSelection().getDataFrame().getID()));
			}
		} catch (Exception e) {
			Message.logError(e, "Exception adding input from plot.");
			throw new ActionException("Table missing from plot trace.");
		}
	}
	
	/**
	 * Attempts to select all columns by name in the plot action's plot.
	 */
	protected void selectByName() {
		for (PlotDataSeries trace : plot.getAllDataSeries()) {
			trace.selectByName();
		}
	}
	

	/**
	 * Checks if the plot contains a large number of data points, and if
	 * true, possibly changes the plot style and asks the user whether to
	 * enable speed mode for this plot.
	 * 
	 * @param changeStyle		whether to possibly change the plot style, if
	 * 							speed mode is not already enabled for the plot
	 */
	protected void checkForLargeDataSet(boolean changeStyle) {
		// Once speed mode is on, neither the style change nor the prompt is applied again.
		if (plot.isSpeedMode()) {
			return;
		}
		int nDataPoints = plot.getNumDataPoints();
		if (nDataPoints > Settings.defaultToLinePlotLimit) {
			// With the limit at -1, any non-negative point count passes the check above, so this
			// explicit -1 test is what turns the style change off.
			if (changeStyle && Settings.defaultToLinePlotLimit != -1) { // -1 means never do this
				for (PlotDataSeries series : plot.getAllDataSeries()) {
					// Change default line style to "lines"
					series.setStyleIdx(PlotDataSeries.StyleElement.PLOT_TYPE, 1);
					// Change marker size to style index 1
					series.setStyleIdx(PlotDataSeries.StyleElement.SIZE, 1);
				}
			}
			if (Settings.enablePlotSpeedMode) {
				if (nDataPoints > Settings.suggestSpeedModeLimit &&
						Settings.suggestSpeedModeLimit != -1) {
					plot.setSpeedMode(Message.showWarningConfirmation(shell,
							"Speed mode", "This plot contains a lot of data points. "
									+ "Would you like to turn on speed mode for this plot?"));
				}
				
			}
		}
	}

	/**
	 * Returns the plot action's plot.
	 * 
	 * @return					the plot
	 */
	public Plot getPlot() {
		return plot;
	}
}
