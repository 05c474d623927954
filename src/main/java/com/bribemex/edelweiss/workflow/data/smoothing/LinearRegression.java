/*
 * Fits a weighted least-squares line from running sums. addPointW adds a weighted point and marks
 * the fit stale, and getOffset and getSlope recompute the fit lazily on their first call after a
 * change; clear empties the sums for reuse.
 */
package com.bribemex.edelweiss.workflow.data.smoothing;

class LinearRegression {
	
	protected double sumWeights = 0;
	protected double sumX = 0;
	protected double sumY = 0;
	protected double sumXY = 0;
	protected double sumX2 = 0;
	protected double sumY2 = 0;
	protected double offset = Double.NaN;
	protected double slope = Double.NaN;
	protected boolean calculated = false;
	
	public void clear() {
		sumWeights = 0;
		sumX = 0;
		sumY = 0;
		sumXY = 0;
		sumX2 = 0;
		sumY2 = 0;
		calculated = false;
	}
	
	public void addPointW(double x, double y, double weight) {
		sumWeights += (weight);
		sumX += (weight * x);
		sumY += (weight * y);
		sumXY += (weight * x * y);
		sumX2 += (weight * x * x);
		sumY2 += (weight * y * y);
		calculated = false;
	}
	
	public void calculate() {
		double stdX2TimesN = sumX2 - sumX * sumX * (1 / sumWeights);
		if (sumWeights > 0) {
			// The slope is (ΣwXY − ΣwX·ΣwY/W) / (ΣwX² − (ΣwX)²/W). For (0,1) and (1,3) with weight
			// 1, W=2 and the slope is (3−2)/(1−0.5)=2. A NaN, such as 0/0 when all x are equal,
			// becomes 0.
			slope = (sumXY - sumX * sumY * (1 / sumWeights)) / stdX2TimesN;
			if (Double.isNaN(slope)) {
				slope = 0;
			}
		} else {
			slope = Double.NaN;
		}
		// The offset is the weighted mean of y minus slope times the weighted mean of x; in the
		// example that is (4−2·1)/2=1.
		offset = (sumY - (slope * sumX)) / sumWeights;
		calculated = true;
	}
	
	public double getOffset() {
		if (!calculated) {
			calculate();
		}
		return offset;
	}
	
	public double getSlope() {
		if (!calculated) {
			calculate();
		}
		return slope;
	}

}
