package com.bribemex.edelweiss.workflow.data.smoothing;

import com.bribemex.edelweiss.exception.MathsException;

/**
 * Savitzky-Golay smoother with fitting weights (Schmid, Rath and Diebold, ACS Meas. Sci. Au 2022): each point is
 * replaced by the value of a polynomial fitted by weighted least squares to the 2m+1 points around it. Near the ends,
 * the polynomial is fitted to the first (last) 2m+1 points, with the weights centred on the point to smooth.
 */
class WeightedSavitzkyGolaySmoother {

	/** Fitting weights, as in SmoothData.sgWeightNames: 0 none, 1 Gaussian, 2 Hann, 3 Hann square, 4 Hann cube */
	final int weightType;
	/** Degree of the fitted polynomial */
	final int degree;
	/** Half width of the kernel, which has 2m+1 points */
	final int m;
	/** Kernel for the points at least m points away from the ends */
	private final double[] kernel;

	/**
	 * Creates the smoother and computes its kernel.
	 * @param weightType - fitting weights (0 to 4, see above).
	 * @param degree - degree of the fitted polynomial (at most 2m).
	 * @param m - half width of the kernel.
	 * @throws MathsException if the parameters are invalid.
	 */
	WeightedSavitzkyGolaySmoother(int weightType, int degree, int m) throws MathsException {
		if (weightType < 0 || weightType > 4) {
			throw new MathsException("Invalid Savitzky-Golay weighting: " + weightType);
		}
		if (degree < 0 || degree > 2 * m) {
			throw new MathsException("Savitzky-Golay window size must be larger than the degree.");
		}
		this.weightType = weightType;
		this.degree = degree;
		this.m = m;
		kernel = coefficients(m);
	}

	/**
	 * Smooths the data.
	 * @param data - data to smooth (at least one window long).
	 * @param out - array for the result (as long as the data), or null for a new one.
	 * @return the smoothed data.
	 * @throws MathsException if the data are shorter than the window.
	 */
	double[] smooth(double[] data, double[] out) throws MathsException {
		int length = data.length;
		if (length < 2 * m + 1) {
			throw new MathsException("The data series is shorter than the Savitzky-Golay window.");
		}
		if (out == null) {
			out = new double[length];
		}
		for (int i = m; i < length - m; i++) {
			double sum = 0;
			for (int j = 0; j <= 2 * m; j++) {
				sum += kernel[j] * data[i - m + j];
			}
			out[i] = sum;
		}
		for (int i = 0; i < m; i++) {
			double[] c = coefficients(i);
			double start = 0, end = 0;
			for (int j = 0; j <= 2 * m; j++) {
				start += c[j] * data[j];
				end += c[j] * data[length - 1 - j];
			}
			out[i] = start;
			out[length - 1 - i] = end;
		}
		return out;
	}

	/**
	 * Returns the coefficients c for which the sum of c[j] y[j] is the polynomial fitted to 2m+1 values y[j],
	 * evaluated at j = i. The weights are centred at i and reach zero at j = 2m+1; for i = m, this is the kernel.
	 * The fit uses polynomials orthogonal on these points and weights (three-term recurrence).
	 */
	private double[] coefficients(int i) {
		int length = 2 * m + 1;
		double[] x = new double[length], w = new double[length], c = new double[length];
		double[] p = new double[length], pPrevious = new double[length];
		for (int j = 0; j < length; j++) {
			x[j] = (j - i) / (double) (length - i);
			w[j] = weightType == 0 ? 1 : weightType == 1 ? Math.exp(-4 * x[j] * x[j])
					: Math.pow(Math.cos(0.5 * Math.PI * x[j]), 2 * (weightType - 1));
			p[j] = 1;
		}
		double p0 = 1, p0Previous = 0, normPrevious = 1;	// p0: the orthogonal polynomial at x = 0
		for (int k = 0; ; k++) {
			double norm = 0, xNorm = 0;
			for (int j = 0; j < length; j++) {
				norm += w[j] * p[j] * p[j];
				xNorm += w[j] * x[j] * p[j] * p[j];
			}
			for (int j = 0; j < length; j++) {
				c[j] += w[j] * p[j] * p0 / norm;
			}
			if (k == degree) {
				return c;
			}
			double alpha = xNorm / norm, beta = norm / normPrevious;
			for (int j = 0; j < length; j++) {
				double next = (x[j] - alpha) * p[j] - beta * pPrevious[j];
				pPrevious[j] = p[j];
				p[j] = next;
			}
			double next0 = -alpha * p0 - beta * p0Previous;
			p0Previous = p0;
			p0 = next0;
			normPrevious = norm;
		}
	}

}
