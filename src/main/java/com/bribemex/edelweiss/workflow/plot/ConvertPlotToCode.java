/*
 * Workflow action that turns a plot node into a plot-code node. edit requires the first input to
 * be a plot, and performOne asks the project to create the code node under the plot's parent,
 * returning it as the action's output.
 */
package com.bribemex.edelweiss.workflow.plot;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

public class ConvertPlotToCode extends Action
  {

	private static final long serialVersionUID = -7881226391833255037L;

	public ConvertPlotToCode ( Workflow workflow, DataTreeNode plotNode )
	  {
		super ( workflow, Icons.ID.CODE );
		storeInput(plotNode);
	  }
	
	public ConvertPlotToCode ( ConvertPlotToCode other )
	  {
		super(other);
	  }

	@Override
	public ConvertPlotToCode copy()
	  {
		return new ConvertPlotToCode ( this );
	  }

	@Override
	public boolean edit() throws EdelweissException
	  {
		// Only the first input's type is checked here.
		if ( input.isEmpty() || ! getFirstInput().isPlot() )
			throw new ActionException ( "Please choose at least one plot to convert.");

		return super.edit();
	  }

	@Override
	protected ArrayList<DataTreeNode> performOne ( DataTreeNode inputNode ) throws EdelweissException
	  {
		// The new code node is attached to the plot's parent, so it sits beside the plot in the
		// data tree.
		return toList(workflow.getProject().addNewPlotCode(inputNode.getPlot(),inputNode.getParentNode()));
	  }

	@Override
	public String print()
	  {
		return "Convert plot to code";
	  }

	@Override
	public String inputDescription()
	  {
		return "Convert all input plots to code.";
	  }

  }
