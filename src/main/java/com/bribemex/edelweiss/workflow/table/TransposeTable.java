/*
 * Transposes each input table and adds the result as a new table under the same parent node. edit
 * only checks that some input is chosen before deferring to the base class.
 */
package com.bribemex.edelweiss.workflow.table;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.NonCriticalException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

/**
 * Transposes the selected table(s).
 *
 */
public class TransposeTable extends Action {
	private static final long serialVersionUID = -4360718556446615756L;

	/**
	 * Stores dfNode as the initial input; more tables may be added later through the base class.
	 */
	public TransposeTable(Workflow workflow, DataTreeNode dfNode) {
		super(workflow, Icons.ID.TRANSPOSE);
		storeInput(dfNode);
	}

	/**
	 * Copy constructor behind copy(); all state is carried over by the base class.
	 */
	public TransposeTable(TransposeTable other) {
		super(other);
	}

	@SuppressWarnings("unchecked")
	@Override
	public TransposeTable copy() {
		return new TransposeTable(this);
	}

	/**
	 * An empty input list is reported as an ActionException before any dialog opens.
	 */
	@Override
	public boolean edit() throws EdelweissException {
		if (input.isEmpty()) { throw new ActionException("Please choose at least one table to transpose."); }
		return super.edit();
	}

	/**
	 * Nodes that do not hold a DataFrame are skipped by returning null. Otherwise the transposed
	 * copy is added next to the source, and the source stays unchanged.
	 */
	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws NonCriticalException {
		if (!isDataFrame(inputNode)) { return null; }
		@SuppressWarnings("rawtypes") DataFrame df = inputNode.getDataFrame().transposed();
		@SuppressWarnings("rawtypes") DataTreeNode node = workflow.getProject().addDataFrame(df, inputNode.getParentNode());
		return toList(node);
	}

	@Override
	public String print() {
		return "Transpose table";
	}

	@Override
	public String verb() { return "table transposition"; }

	@Override
	public String inputDescription() { return "Transpose all input tables."; }
}
