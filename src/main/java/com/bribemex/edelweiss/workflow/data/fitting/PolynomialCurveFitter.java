package com.bribemex.edelweiss.workflow.data.fitting;

import java.util.Collection;

import org.apache.commons.math3.analysis.polynomials.PolynomialFunction;
import org.apache.commons.math3.fitting.WeightedObservedPoint;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresProblem;

/**
 * Fits a polynomial a + bx + cx^2 + ...; parameters are the coefficients in ascending powers.
 */
public class PolynomialCurveFitter extends AbstractCurveFitter
{
	/** Degree of the polynomial */
	private final int degree;
	
	private PolynomialCurveFitter(int degree) { this.degree = degree; }
	
	/**
	 * Creates a polynomial fitter, starting from all coefficients zero.
	 * 
	 * @param degree Degree of the polynomial
	 * @return Fitter
	 */
	public static PolynomialCurveFitter create(int degree) { return new PolynomialCurveFitter(degree); }
	
	@Override
	protected LeastSquaresProblem getProblem(Collection<WeightedObservedPoint> points)
	{
		return createProblem(points, new PolynomialFunction.Parametric(), new double[degree + 1]);
	}
}
