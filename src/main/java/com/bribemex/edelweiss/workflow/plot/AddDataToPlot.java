/*
 * Workflow action that appends data series to an existing plot, with the plot as first input and
 * one or more tables as further inputs. The first selected column serves as X and every later
 * column as a Y series, each series getting its own copy of the X selection. Columns come from the
 * constructor (copied from the plot's last series, given as indices, or passed as a list), and
 * edit only checks that enough inputs and columns exist before deferring to the superclass.
 * performOne changes the plot in place and creates no tree nodes.
 */
package com.bribemex.edelweiss.workflow.plot;

import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Plot;
import com.bribemex.edelweiss.core.PlotDataSeries;
import com.bribemex.edelweiss.core.Unit;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.workflow.Workflow;
import com.bribemex.edelweiss.workflow.data.MultiColumnAction;

import java.util.ArrayList;

import tech.tablesaw.plotly.traces.ScatterTrace;

public class AddDataToPlot extends MultiColumnAction
  {

	private static final long serialVersionUID = 3697269320786345676L;

	public AddDataToPlot ( Workflow workflow, DataTreeNode plotNode, ArrayList<DataTreeNode> dfNodes )
	  {
		super ( workflow, Icons.ID.ADD_TO_PLOT, plotNode ); // no columns selected yet
		addInput(dfNodes);
		askMultiSelect = false;
		// X and Y are prefilled from the plot's most recent series; a plot without series leaves
		// the selection empty.
		PlotDataSeries template = plotNode.getPlot().getLastDataSeries();
		if ( template != null )
		  {
			addColumn ( new ColumnSelection(template.getXColumnSelection() ));
			addColumn ( new ColumnSelection(template.getYColumnSelection() ));
		  }
		selectColumnsByName();
	  }

	public AddDataToPlot ( Workflow workflow, DataTreeNode plotNode, DataTreeNode dfNode, int[] colIndices )
	  {
		super ( workflow, Icons.ID.ADD_TO_PLOT, plotNode );
		addInput(dfNode);
		askMultiSelect = false;
		setColumns(dfNode,colIndices);
		selectColumnsByName();
	  }

	public AddDataToPlot ( Workflow workflow, DataTreeNode plotNode, DataTreeNode dfNode, ArrayList<ColumnSelection> columns )
	  {
		super ( workflow, Icons.ID.ADD_TO_PLOT, plotNode, columns );
		addInput(dfNode);
		askMultiSelect = false;
	  }

	public AddDataToPlot ( AddDataToPlot other )
	  {
		super(other);
	  }

	@Override
	public AddDataToPlot copy()
	  {
		return new AddDataToPlot ( this );
	  }

	@Override
	public boolean edit() throws EdelweissException
	  {
		// Two inputs means the plot plus one table, and two columns means one X plus at least one
		// Y.
		if ( input.size() < 2 || columns.size() < 2 )
				throw new ActionException ( "Please choose at least one plot and two data series to add." );

		return super.edit();
	  }
		
	@Override
	protected ArrayList<DataTreeNode> performOne ( DataTreeNode inputNode )
	  {
	    DataTreeNode plotNode = getFirstInput();

	    if ( plotNode.isPlot() && inputNode.isDataFrame() )
		  {
			Plot plot = plotNode.getPlot();
			reloadDataFrame ( inputNode );
			// This is the unit of the first left-axis series; Y columns with a different unit go
			// to the second axis, and a null unit keeps every series on the left axis.
			Unit leftUnit = plot.getFirstYUnit(ScatterTrace.YAxis.Y);
			PlotDataSeries data = plot.getLastDataSeries();
			ColumnSelection xCol = columns.getFirst();
			ColumnSelection yCol;
			for ( int i = 1; i < columns.size(); i ++ )
			  {
				yCol = columns.get(i);
			    // Each new series receives the previous one as its third argument, starting with
			    // the plot's last series, and gets fresh copies of both column selections.
			    data = new PlotDataSeries ( new ColumnSelection(xCol), new ColumnSelection(yCol), data );
			    if ( leftUnit != null && ! leftUnit.isIdenticalTo(yCol.getColumn().getUnit()) )
			      data.setyAxisType(ScatterTrace.YAxis.Y2);
			    plot.addDataSeries(data);
			  }
		  }
	    // Returns null because the plot is modified in place rather than producing output nodes.
	    return null;
	  }

	@Override
	public String print()
	  {
		return "Add data to plot";
	  }

	@Override
	public String inputDescription()
	  {
		return "Add data from a table (second input) to a plot (first input).";
	  }

	@Override
	public String columnDescription()
	  {
		return "The data series to add to the plot (first the X data series, then all Y data series).";
	  }

  }
