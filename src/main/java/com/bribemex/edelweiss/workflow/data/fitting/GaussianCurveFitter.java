package com.bribemex.edelweiss.workflow.data.fitting;

import java.util.Collection;

import org.apache.commons.math3.analysis.function.Gaussian;
import org.apache.commons.math3.fitting.WeightedObservedPoint;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresProblem;

/**
 * Fits a Gaussian a * exp(-(x-b)^2/(2c^2)); parameters (norm, mean, sigma).
 */
public class GaussianCurveFitter extends AbstractCurveFitter
{
	/**
	 * Creates a Gaussian fitter, starting from the guess of commons-math.
	 * 
	 * @return Fitter
	 */
	public static GaussianCurveFitter create() { return new GaussianCurveFitter(); }
	
	@Override
	protected LeastSquaresProblem getProblem(Collection<WeightedObservedPoint> points)
	{
		return createProblem(points, new Gaussian.Parametric(),
				new org.apache.commons.math3.fitting.GaussianCurveFitter.ParameterGuesser(points).guess());
	}
}
