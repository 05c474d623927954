/*
 * Merges plots by copying every data series from the other plot inputs into the first input's
 * plot, which is changed in place. The edit step checks the input before the base edit runs, and
 * each per-node step adds that node's series to the first input.
 */
package com.bribemex.edelweiss.workflow.plot;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

@SuppressWarnings("serial")
public class MergePlots extends Action {

	private static final long serialVersionUID = -2462189587310135820L;

	/**
	 * The first node in the list becomes the target plot.
	 */
	public MergePlots(Workflow workflow,
			ArrayList<DataTreeNode> plotNodes) {
		super(workflow, Icons.ID.MERGE, Action.Show.NODE_DEFAULT);
		setAskMultiSelect(false);
		this.storeInput(plotNodes);
	}

	/**
	 * The target is stored before the sources, so it becomes the first input.
	 */
	public MergePlots(Workflow workflow, DataTreeNode targetPlotNode,
			ArrayList<DataTreeNode> sourcePlotNodes) {
		super(workflow, Icons.ID.MERGE, Action.Show.NODE_DEFAULT);
		setAskMultiSelect(false);
		this.storeInput(targetPlotNode);
		this.addInput(sourcePlotNodes);
	}

	public MergePlots(MergePlots copyFrom) {
		super(copyFrom);
	}

	@Override
	public MergePlots copy() {
		return new MergePlots(this);
	}

	@Override
	public boolean edit() throws EdelweissException {
		// Rejects fewer than two inputs, or two inputs that are the same node: [A, A] fails, while
		// [A, A, B] passes.
		boolean error = input.size() < 2 ||
				(input.size() == 2 && input.get(0) == input.get(1));
		if (!error) {
			// Only the first input must be a plot; non-plot sources are skipped later.
			error = !getFirstInput().isPlot();
		}
		if (error) {
			throw new ActionException("Please choose at least two plots to merge.");
		}
		return super.edit();
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws EdelweissException {
		DataTreeNode targetPlotNode = getFirstInput();
		// Skipping the target keeps its own series from being added to it twice.
		if (inputNode != targetPlotNode && inputNode.isPlot()) {
			targetPlotNode.getPlot().addDataSeries(inputNode.getPlot().getAllDataSeries());
		}
		// No new nodes are produced; the result lives in the target's plot.
		return null;
	}
	
	@Override
	public String print() throws EdelweissException {
		return "Merge plots";
	}

	@Override
	public String inputDescription() {
		return "Merge all input plots with the first.";
	}

}
