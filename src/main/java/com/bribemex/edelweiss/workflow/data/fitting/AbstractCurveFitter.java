package com.bribemex.edelweiss.workflow.data.fitting;

import java.util.Collection;

import org.apache.commons.math3.analysis.ParametricUnivariateFunction;
import org.apache.commons.math3.fitting.WeightedObservedPoint;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresBuilder;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresOptimizer;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresProblem;
import org.apache.commons.math3.linear.DiagonalMatrix;

/**
 * Curve fitter that returns the whole optimum of the weighted least-squares fit
 * (parameters, residuals, RMS, sigma), not only the fitted parameters.
 */
public abstract class AbstractCurveFitter extends org.apache.commons.math3.fitting.AbstractCurveFitter
{
	/**
	 * Fits the curve to the points.
	 * 
	 * @param points Weighted observed points
	 * @return Optimum of the fit
	 */
	public LeastSquaresOptimizer.Optimum optimize(Collection<WeightedObservedPoint> points)
	{
		return getOptimizer().optimize(getProblem(points));
	}
	
	/**
	 * Creates the least-squares problem, weighted with the weights of the points.
	 * 
	 * @param points Weighted observed points
	 * @param function Model function
	 * @param start Initial guess of the parameters
	 * @return Least-squares problem
	 */
	protected static LeastSquaresProblem createProblem(Collection<WeightedObservedPoint> points,
			ParametricUnivariateFunction function, double[] start)
	{
		double[] target = new double[points.size()];
		double[] weights = new double[points.size()];
		int i = 0;
		for (WeightedObservedPoint point : points)
		{
			target[i] = point.getY();
			weights[i++] = point.getWeight();
		}
		
		TheoreticalValuesFunction model = new TheoreticalValuesFunction(function, points);
		return new LeastSquaresBuilder()
				.maxEvaluations(Integer.MAX_VALUE)
				.maxIterations(Integer.MAX_VALUE)
				.start(start)
				.target(target)
				.weight(new DiagonalMatrix(weights))
				.model(model.getModelFunction(), model.getModelFunctionJacobian())
				.build();
	}
}
