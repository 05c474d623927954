package com.bribemex.edelweiss.workflow.data.smoothing;

import com.bribemex.edelweiss.exception.MathsException;

/**
 * Modified sinc (MS) smoother (Schmid, Rath and Diebold, ACS Meas. Sci. Au 2022): convolution with a sinc kernel
 * under a window made of Gaussians, with correction terms from degree 6 on that flatten the passband. At each end,
 * the data are extended by a weighted linear fit to the data near that end.
 */
class ModifiedSincSmoother {

	/** Whether the MS1 kernel variant is meant (only the MS kernels are provided) */
	final boolean isMS1;
	/** Degree (2, 4, ... 10): the passband is about as flat as for a Savitzky-Golay filter of this degree */
	final int degree;
	/** Half width of the kernel, which has 2m+1 points */
	final int m;
	/** Kernel values for the offsets 0 to m (the kernel is symmetric) */
	private final double[] kernel;
	/** Length of the linear fit that extends the data at each end (cos² weights, zero at this distance; at least 2 points) */
	private final double fitLength;

	/**
	 * Creates the smoother and computes its kernel.
	 * @param isMS1 - whether the MS1 variant is meant (not provided).
	 * @param degree - degree (even, 2 to 10).
	 * @param m - half width of the kernel (at least degree/2 + 2).
	 * @throws MathsException if the parameters are invalid.
	 */
	ModifiedSincSmoother(boolean isMS1, int degree, int m) throws MathsException {
		if (isMS1) {
			throw new MathsException("MS1 kernels are not available.");
		}
		if (degree < 2 || degree > 10 || degree % 2 != 0) {
			throw new MathsException("Modified sinc degree must be 2, 4, 6, 8 or 10.");
		}
		if (m < degree / 2 + 2) {
			throw new MathsException("Modified sinc window size must be at least " + (degree + 5)
					+ " for degree " + degree + ".");
		}
		this.isMS1 = isMS1;
		this.degree = degree;
		this.m = m;
		fitLength = Math.max(2, (0.70 + 0.14 * Math.exp(-0.6 * (degree - 4))) * (m + 1) / (1.5 + 0.5 * degree));
		// Correction terms x sin(nu pi x) and x sin((nu+2) pi x): none for degree 2 and 4, one for 6 and 8,
		// two for 10. Their amplitudes make the 2nd (and 4th) moment of the kernel vanish (flat passband).
		int nCorr = (degree - 2) / 4, nu = degree % 4 == 2 ? 1 : 2;
		double[] window = new double[m + 1];
		double[][] a = new double[2][3];
		for (int p = nCorr; p < 2; p++) {
			a[p][p] = 1;
		}
		kernel = new double[m + 1];
		for (int i = 0; i <= m; i++) {
			double x = i / (m + 1.0), arg = 0.5 * (degree + 4) * Math.PI * x;
			window[i] = Math.exp(-4 * x * x) + Math.exp(-4 * (x - 2) * (x - 2)) + Math.exp(-4 * (x + 2) * (x + 2))
					- 2 * Math.exp(-4) - Math.exp(-36);
			kernel[i] = i == 0 ? 1 : Math.sin(arg) / arg;
			for (int p = 0; p < nCorr; p++) {
				double wx = window[i] * Math.pow(x, 2 * p + 2);
				a[p][0] += wx * x * Math.sin(nu * Math.PI * x);
				a[p][1] += wx * x * Math.sin((nu + 2) * Math.PI * x);
				a[p][2] -= wx * kernel[i];
			}
		}
		double det = a[0][0] * a[1][1] - a[0][1] * a[1][0];
		double kappa0 = (a[0][2] * a[1][1] - a[0][1] * a[1][2]) / det;
		double kappa1 = (a[0][0] * a[1][2] - a[0][2] * a[1][0]) / det;
		double sum = 0;
		for (int i = 0; i <= m; i++) {
			double x = i / (m + 1.0);
			kernel[i] = window[i] * (kernel[i] + kappa0 * x * Math.sin(nu * Math.PI * x)
					+ kappa1 * x * Math.sin((nu + 2) * Math.PI * x));
			sum += i == 0 ? kernel[i] : 2 * kernel[i];
		}
		for (int i = 0; i <= m; i++) {
			kernel[i] /= sum;
		}
	}

	/**
	 * Smooths the data.
	 * @param data - data to smooth.
	 * @param out - array for the result (as long as the data), or null for a new one.
	 * @return the smoothed data.
	 */
	double[] smooth(double[] data, double[] out) {
		int length = data.length;
		if (out == null) {
			out = new double[length];
		}
		double[] extended = new double[length + 2 * m];
		System.arraycopy(data, 0, extended, m, length);
		extend(data, extended, false);
		extend(data, extended, true);
		for (int i = 0; i < length; i++) {
			double sum = kernel[0] * extended[i + m];
			for (int j = 1; j <= m; j++) {
				sum += kernel[j] * (extended[i + m - j] + extended[i + m + j]);
			}
			out[i] = sum;
		}
		return out;
	}

	/**
	 * Fills the m points before the start (or after the end) of the extended data with a linear fit to the data near
	 * that end, weighted with cos² of the distance from the end.
	 */
	private void extend(double[] data, double[] extended, boolean atEnd) {
		int length = data.length;
		LinearRegression fit = new LinearRegression();
		for (int i = 0; i < length && i < fitLength; i++) {
			double c = Math.cos(0.5 * Math.PI * i / fitLength);
			fit.addPointW(i, data[atEnd ? length - 1 - i : i], c * c);
		}
		for (int i = 1; i <= m; i++) {
			extended[atEnd ? m + length - 1 + i : m - i] = fit.getOffset() - i * fit.getSlope();
		}
	}

}
