package com.bribemex.edelweiss.workflow.data.smoothing;

import com.bribemex.edelweiss.exception.MathsException;

import java.util.Arrays;

/**
 * Whittaker-Henderson smoother: the smoothed data z minimise the sum of (y - z)² plus lambda times the sum of the
 * squared differences of z of the given order, i.e. they solve (1 + lambda D'D) z = y with the difference matrix D.
 * Polynomials of a degree below the order are kept. The band matrix is Cholesky-factorised once.
 */
class WhittakerHendersonSmoother {

	/** Number of data points */
	final int length;
	/** Order of the differences */
	final int order;
	/** Smoothing parameter (larger values smooth more) */
	final double lambda;
	/** Coefficients of the differences of the given order (binomial coefficients with alternating sign) */
	private final double[] difference;
	/** Band of the Cholesky factor L of 1 + lambda D'D: band[t][i] = L(i, i - t) */
	private final double[][] band;

	/**
	 * Creates the smoother and factorises its matrix.
	 * @param length - number of data points.
	 * @param order - order of the differences (1 to 5).
	 * @param lambda - smoothing parameter (at least 0).
	 * @throws MathsException if the parameters are invalid.
	 */
	WhittakerHendersonSmoother(int length, int order, double lambda) throws MathsException {
		if (order < 1 || order > 5) {
			throw new MathsException("Whittaker-Henderson order must be 1 to 5.");
		}
		if (!(lambda >= 0) || Double.isInfinite(lambda)) {
			throw new MathsException("Whittaker-Henderson lambda must be a positive number.");
		}
		this.length = length;
		this.order = order;
		this.lambda = lambda;
		difference = new double[order + 1];
		difference[0] = 1;
		for (int r = 1; r <= order; r++) {
			difference[r] = -difference[r - 1] * (order - r + 1) / r;
		}
		band = new double[order + 1][length];
		Arrays.fill(band[0], 1);
		for (int k = 0; k + order < length; k++) {
			for (int r = 0; r <= order; r++) {
				for (int s = 0; s <= r; s++) {
					band[r - s][k + r] += lambda * difference[r] * difference[s];
				}
			}
		}
		for (int i = 0; i < length; i++) {
			for (int j = Math.max(0, i - order); j <= i; j++) {
				double sum = band[i - j][i];
				for (int k = Math.max(0, i - order); k < j; k++) {
					sum -= band[i - k][i] * band[j - k][j];
				}
				band[i - j][i] = i == j ? Math.sqrt(sum) : sum / band[0][j];
			}
		}
	}

	/**
	 * Smooths the data. For accuracy, it solves for the change r = y - z, i.e. (1 + lambda D'D) r = lambda D'D y,
	 * which is zero for polynomials of a degree below the order.
	 * @param data - data to smooth (as many as the length given to the constructor).
	 * @param out - array for the result (as long as the data), or null for a new one.
	 * @return the smoothed data.
	 */
	double[] smooth(double[] data, double[] out) {
		if (out == null) {
			out = new double[length];
		}
		double[] r = new double[length];
		for (int k = 0; k + order < length; k++) {
			double d = 0;
			for (int s = 0; s <= order; s++) {
				d += difference[s] * data[k + s];
			}
			for (int s = 0; s <= order; s++) {
				r[k + s] += lambda * difference[s] * d;
			}
		}
		for (int i = 0; i < length; i++) {
			for (int k = Math.max(0, i - order); k < i; k++) {
				r[i] -= band[i - k][i] * r[k];
			}
			r[i] /= band[0][i];
		}
		for (int i = length - 1; i >= 0; i--) {
			for (int k = i + 1; k <= Math.min(length - 1, i + order); k++) {
				r[i] -= band[k - i][k] * r[k];
			}
			r[i] /= band[0][i];
		}
		for (int i = 0; i < length; i++) {
			out[i] = data[i] - r[i];
		}
		return out;
	}

}
