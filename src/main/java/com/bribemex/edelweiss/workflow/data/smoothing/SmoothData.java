/*
 * Smooths one numeric, boolean or temporal data series and hands the result to the inherited
 * output-target logic. The chosen Function picks rolling average, Savitzky-Golay with or without
 * weighting, Whittaker-Henderson or modified sinc from Smoother. These use the window, degree and
 * weighting fields, plus lambda, which is held as the inherited constant C. Settings start from
 * the constructor defaults and are replaced by edit, which copies back the instance returned by
 * SmoothDialog.
 */
package com.bribemex.edelweiss.workflow.data.smoothing;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.Constant;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.IncompatibleItemException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.dialog.data.SmoothDialog;
import com.bribemex.edelweiss.workflow.Workflow;
import com.bribemex.edelweiss.workflow.data.ColumnFunction;

import tech.tablesaw.api.NumericColumn;

public class SmoothData extends ColumnFunction {
	
	private static final long serialVersionUID = 9032009773719340053L;
	private int degree;
	private int window;
	/**
	 * Used by the smoother only for SMOOTH_SGW; its setter accepts any value.
	 */
	private int sgWeighting;
	
	public static final String[] sgWeightNames = {"None", "Gaussian", 
			"Hann", "Hann square", "Hann cube"};

	public SmoothData(Workflow workflow, DataTreeNode dfNode, int colIdx) throws ActionException {
		// The default is Whittaker-Henderson smoothing with output placed after column A.
		this(workflow, Function.SMOOTH_WH, Target.AFTER_A, dfNode, colIdx);
	}
	
	public SmoothData(Workflow workflow, Function function, Target target, 
			DataTreeNode dfNode, int colIdx) throws ActionException {
		super(workflow, function, target, dfNode, getDataFrame(dfNode), colIdx, -1);
		setIcon(Icons.ID.SMOOTH);
		// Defaults are lambda 1000, degree 2, window 25 and weighting 3; lambda goes through the
		// same check as user input.
		setLambda("1000");
		degree = 2;
		window = 25;
		sgWeighting = 3;
	}
	
	public SmoothData(SmoothData other) {
		super(other);
		degree = other.degree;
		window = other.window;
		sgWeighting = other.sgWeighting;
	}
	
	@Override
	public SmoothData copy() {
		return new SmoothData(this);
	}
	
	@Override
	public boolean edit() throws EdelweissException {
		SmoothData edited = SmoothDialog.getSmoothData(shell, workflow.getProject(), this);
		if (edited == null) {
			return false;
		}
		// The inherited copyFrom is declared in a superclass and cannot reach these private
		// fields, so degree, window and weighting are copied here by hand.
		copyFrom(edited);
		degree = edited.degree;
		window = edited.window;
		sgWeighting = edited.sgWeighting;
		addEditEvent();
		return true;
	}
	
	@Override
	public ColumnMetaData perform(ColumnMetaData colAMeta, ColumnMetaData colBMeta,
			Constant constantC) throws EdelweissException {
		if (function == null) {
			throw new ActionException("No function specified.");
		}
		// A null or string column A is rejected before any smoothing starts.
		if (colAMeta == null || colAMeta.isString()) {
			throw new IncompatibleItemException("Data series to smooth must be numeric, "+
					"boolean, or temporal.");
		}
		ColumnMetaData resultMeta = 
				new ColumnMetaData(colAMeta.getQuantity(), colAMeta.getElectrode(), colAMeta.getUnit());
		NumericColumn<?> colAData = colAMeta.getNumColumn();
		NumericColumn<?> resultData = null;
		switch (function) {
			case SMOOTH_RA:
				resultData = Smoother.rollingAverage(colAData, window);
				break;
			case SMOOTH_SG:
				// Plain Savitzky-Golay is the weighted call with weighting 0.
				resultData = Smoother.weightedsavitzkyGolay(colAData, window, degree, 0);
				break;
			case SMOOTH_SGW:
				resultData = Smoother.weightedsavitzkyGolay(colAData, window, degree, sgWeighting);
				break;
			case SMOOTH_WH:
				// Only this case reads constant C, as the lambda.
				resultData = Smoother.whittakerHenderson(colAData, constantC.getValue(), degree);
				break;
			case SMOOTH_MS:
				resultData = Smoother.modifiedSinc(colAData, window, degree);
				break;
			default:
				throw new ActionException("Invalid smoothing function: " + function.name);
		}
		return outputToTarget(resultMeta, resultData, colAMeta, colBMeta);
	}
	
	@Override
	protected String verb() {
		return "smooth data series";
	}
	
	@Override
	public String print() {
		return "Smooth data (" + super.print() + ")";
	}
	
	public int getDegree() {
		return degree;
	}

	public void setDegree(int degree) throws ActionException {
		// A degree below 1 is rejected and the old value is kept.
		if (degree < 1) {
			throw new ActionException("The degree must be at least 1.");
		}
		this.degree = degree;
	}

	public int getWindow() {
		return window;
	}

	public void setWindow(int window) throws ActionException {
		// A window below 2 is rejected and the old value is kept.
		if (window < 2) {
			throw new ActionException("The window size must be at least 2.");
		}
		this.window = window;
	}

	public int getSGWeighting() {
		return sgWeighting;
	}

	public void setSGWeighting(int sgWeighting) {
		this.sgWeighting = sgWeighting;
	}
	
	public String getLambda() {
		return getConstantC();
	}
	
	public void setLambda(String lambda) throws ActionException {
		// parseDouble throws NumberFormatException for text that is not a number; zero passes, and
		// only negative values are rejected.
		if (Double.parseDouble(lambda) < 0) {
			throw new ActionException("Lambda must be positive.");
		}
		setConstantC(lambda);
	}

}
