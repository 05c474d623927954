/*
 * Workflow action that edits a plot through a dialog on a working copy and writes the result back
 * into the plot node when performed. The constructor copies the node's plot, or starts an empty
 * one, and builds the input list with the plot node first. edit syncs the series with the inputs,
 * opens the dialog, copies the accepted settings and rebuilds the inputs. performAll replaces the
 * per-node loop: it syncs again and copies the working plot onto the node's plot.
 */
package com.bribemex.edelweiss.workflow.plot;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Plot;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.plot.PlotDialog;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

public class EditPlot extends PlotAction
  {

	private static final long serialVersionUID = 7346722832410359305L;

	public EditPlot ( Workflow workflow, DataTreeNode plotNode ) throws ActionException
	  {
		super ( workflow, Icons.ID.EDIT_PLOT, Action.Show.NODE_DEFAULT );
		setAskMultiSelect(false);
		setUpdateGUI(true);
		if ( plotNode != null && plotNode.isPlot() )
		  {
			// Editing a copy leaves the node's plot untouched until performAll.
			plot = new Plot(plotNode.getPlot());
			updateInputFromPlot(plotNode);
		  }
		else 
		  {
			plot = new Plot();
			resetInput();
		  }
	  }
	
	public EditPlot ( EditPlot other )
	  {
		super(other);
	  }

	@Override
	public EditPlot copy()
	  {
		return new EditPlot ( this );
	  }
	
	protected void updateInputFromPlot ( DataTreeNode plotNode ) throws ActionException
	  {
		storeInput(plotNode);
		addInputFromPlot();
	  }

	@Override
	public boolean edit() throws EdelweissException
	  {
		if ( input.isEmpty() )
				throw new ActionException ( "Please choose a plot to edit." );
		else
		  {
			updatePlotDataSeriesFromInput();
			PlotAction edited = PlotDialog.getEditPlot(shell,workflow.getProject(),this);
			if ( edited == null )
				return false;
			// The GUI update flag is set only when the edited raw title differs from the current
			// one.
			updateGUI = ! plot.getRawTitle().equals(edited.plot.getRawTitle());
			copyFrom(edited);
			// The inputs are rebuilt from the plot node after the edited settings are copied in.
			updateInputFromPlot(getFirstInput());
			checkForLargeDataSet(false);
			return super.edit();
		  }
	  }

	@Override
	public void performAll ()
	  {
		updatePlotDataSeriesFromInput();
		getFirstInput().getPlot().copyFrom(plot);
		Message.log( Message.Type.INFO, "Edited plot " + print());
	  }

	@Override
	protected ArrayList<DataTreeNode> performOne ( DataTreeNode inputNode )
	  {			
	    // Returns null because all the work happens in performAll.
	    return null;
	  }

	@Override
	public String print()
	  {
		return plot.getTitle();
	  }
	
	@Override
	public String inputDescription()
	  {
		return "The first input is the plot to be edited, the rest are the tables for all data series.";
	  }
	
	@Override
	protected int inputStart()
	  {
		return 1;
	  }

  }
