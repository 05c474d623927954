package com.bribemex.edelweiss.workflow.data.fitting;

import java.util.Collection;

import org.apache.commons.math3.analysis.function.HarmonicOscillator;
import org.apache.commons.math3.fitting.WeightedObservedPoint;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresProblem;

/**
 * Fits a harmonic a * cos(b*x + c); parameters (amplitude, angular frequency, phase).
 */
public class HarmonicCurveFitter extends AbstractCurveFitter
{
	/**
	 * Creates a harmonic fitter, starting from the guess of commons-math.
	 * 
	 * @return Fitter
	 */
	public static HarmonicCurveFitter create() { return new HarmonicCurveFitter(); }
	
	@Override
	protected LeastSquaresProblem getProblem(Collection<WeightedObservedPoint> points)
	{
		return createProblem(points, new HarmonicOscillator.Parametric(),
				new org.apache.commons.math3.fitting.HarmonicCurveFitter.ParameterGuesser(points).guess());
	}
}
