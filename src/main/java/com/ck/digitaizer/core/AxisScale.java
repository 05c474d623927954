/*
 * Turns pixel positions along an axis into data values. fitAxisTicks tries each numeric scale by
 * transforming the tick values to a straight-line form, regressing them against tick positions,
 * and keeping the fit with the highest r². getValueAtPos predicts the transformed value from the
 * stored regression and undoes the transform, while a categorical scale instead returns the text
 * of the nearest labelled tick. scaleType selects which path getValueStringAtPos and getInfo take.
 * upToDate is a flag callers set through invalidate and read back to decide when a refit is due.
 */
package com.ck.digitaizer.core;

import org.apache.commons.math3.stat.regression.SimpleRegression;

public class AxisScale {

    public enum ScaleType {
        UNKNOWN ("Unknown"),
        CATEGORICAL ("Categorical"),
        LINEAR ("Linear"),
        LOG ("Logarithmic"),
        NEG_LOG ("Negative logarithmic"), 
        RECIPROCAL ("Reciprocal"),
        OFFSET_RECIPROCAL ("Offset reciprocal");

        public String name;
        ScaleType(String name) {
            this.name = name;
        }
    
        /**
         * Excludes UNKNOWN and CATEGORICAL; fitAxisTicks tries only these types, in this order.
         */
        public static ScaleType[] numeric() {
            return new ScaleType[] { LINEAR, LOG, NEG_LOG, RECIPROCAL, OFFSET_RECIPROCAL };
        }

        public static int numTypes() {
            return ScaleType.values().length;
        }

        public static int numNumericTypes() {
            return ScaleType.numeric().length;
        }
    }

    private ScaleType scaleType;  // numeric / categorical?
    private SimpleRegression numRegression;
    private AxisTickList catLabels;
    /**
     * Set by every successful fit and by setAsCategorical, cleared by invalidate and by a failed
     * fit with a forced type.
     */
    private boolean upToDate;

    public final static double r2AcceptCutoff  = 0.9; // minimum acceptable r^2
    public final static double r2WarningCutoff = 0.9999; // below which the scale should be viewed with a warning

    public AxisScale() {
        reset();
    }

    public void reset() {
        this.scaleType = ScaleType.UNKNOWN;
        this.numRegression = new SimpleRegression();
        this.catLabels = new AxisTickList();
        this.upToDate = true;
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    // returns true if the axis has a valid scale
    public boolean hasScale() {
        if (this.scaleType != ScaleType.UNKNOWN) {
            return true;
        }
        return false;
    }

    public void setAsCategorical(AxisTickList categories) {
        this.scaleType = ScaleType.CATEGORICAL;
        this.catLabels = categories;
        this.upToDate  = true;
    }

    /**
     * Only meaningful after a numeric fit; the regression maps position to the transformed value,
     * and getScaleValue maps that back.
     */
    public double getValueAtPos(double plotPosition) {
        return getScaleValue(numRegression.predict(plotPosition));
    }

    public String getCategoryAtPos(double plotPosition) {
        if ((this.scaleType != ScaleType.CATEGORICAL) || (this.catLabels.isEmpty())) {
            return "N/A"; 
        }

        // Ties keep the earlier list entry. For example, ticks "A" at 100 and "B" at 200 queried
        // at 150 return "A".
        AxisTick closestCategory = new AxisTick();
        double shortestDistance = Double.POSITIVE_INFINITY;

        for (AxisTick cat : this.catLabels) {
            double distance = Math.abs(plotPosition - cat.tickPos);
            if (distance < shortestDistance) {
                shortestDistance = distance;
                closestCategory = cat;
            }
        }
        return closestCategory.text;
    }

    public String getValueStringAtPos(double plotPosition) {
        switch (this.scaleType) {
            case UNKNOWN:
                return "";
            case CATEGORICAL:
                return getCategoryAtPos(plotPosition);
            default:
                // %g gives six significant digits, so 1234.5 prints as 1234.50.
                return String.format("%g", getValueAtPos(plotPosition));
        }
    }

    public String getInfo() {
        switch (this.scaleType)  {
            case UNKNOWN:
                return "Unknown scale";
            case CATEGORICAL:
                return "Categorical scale " + getCatInfo();
            case LINEAR:
                return "Linear scale " + getRegInfo();
            case LOG:
                return "Logarithmic scale " + getRegInfo();
            case NEG_LOG:
                return "Negative logarithmic scale " + getRegInfo();
            case RECIPROCAL:
                return "Reciprocal scale " + getRegInfo();
            case OFFSET_RECIPROCAL:
                return "Offset reciprocal scale " + getRegInfo();
            default:
                return "Undefined scale type (" + this.scaleType + ")";
        }
    }

    // Performs several scale regressions from 'ticks' and saves the best one.
    // Returns a trimmed set of points without any detected outliers
    // If unsuccessful, reverts to uninitialized state
    public AxisTickList fitAxisTicks(AxisTickList ticks) {
        // Too few ticks return an empty list and leave the previous scale state untouched.
        if (ticks.size() < 3) {
            System.out.println("Not enough data to fit axis data (N=" + ticks.size() + ").");
            return new AxisTickList();
        }
        // Sized for every ScaleType so it can be indexed by ordinal; only the numeric slots are
        // filled.
        SimpleRegression tryReg[] = new SimpleRegression[ScaleType.numTypes()];
        double bestR2 = 0;
        ScaleType bestFit = ScaleType.UNKNOWN;
        AxisTickList bestFitTicks = null;

        for (ScaleType tryScaleType : ScaleType.numeric()) {
            int idx = tryScaleType.ordinal();
            // Each attempt gets its own shallow copy because tryFit drops outliers from the list
            // it is given.
            AxisTickList ticksClone = new AxisTickList(ticks);
            tryReg[idx] = tryFit(ticksClone, tryScaleType);
            System.out.println(getRegInfo(tryReg[idx]));
            // Strict comparison means an earlier type in numeric() order wins ties, and a NaN r²
            // never wins.
            if (tryReg[idx].getRSquare() > bestR2) {  
                bestFit    = tryScaleType;
                bestR2     = tryReg[idx].getRSquare();
                bestFitTicks = ticksClone;
            }
        }
        this.upToDate = true;

        // The best fit must reach r² 0.9. Otherwise the axis becomes UNKNOWN and an empty list
        // signals failure.
        if (bestR2 < r2AcceptCutoff) {
            this.scaleType = ScaleType.UNKNOWN;
            this.numRegression.clear();
            return new AxisTickList();
        }
        this.scaleType = bestFit;
        this.numRegression = tryReg[this.scaleType.ordinal()];
        return bestFitTicks;
    }

    /**
     * Fits the given list in place, so outliers are removed from the caller's list. scaleType is
     * set even when the fit fails.
     */
    public AxisTickList fitAxisTicks(AxisTickList ticks, ScaleType type) {
        this.scaleType = type;
        numRegression = tryFit(ticks, this.scaleType);
        // N is 0 when fewer than 3 ticks were given or every value was invalid for this scale.
        if (numRegression.getN() == 0) {
            upToDate = false;
            return new AxisTickList();
        }
        else {
            upToDate = true;
            return ticks;
        }
    }    

    // tries to fit 'ticks' to a regression with 'tryScaleType' scaling
    // and returns the best regression found using this scaling
    private static SimpleRegression tryFit(AxisTickList ticks, ScaleType tryScaleType) {
        SimpleRegression reg = new SimpleRegression();

        if (ticks.size() < 3) {  // can't use regression with less than 3 points
            return reg;
        }

        // fit to regression
        for (AxisTick tick : ticks) {
            double linValue = getLinearizedValue(tick.value, tryScaleType);
            if (!Double.isNaN(linValue)) {
                reg.addData(tick.tickPos, linValue);
            }
        }
        
        // While r² is below 0.9999, this drops every tick whose squared residual exceeds three
        // times the mean squared error, then refits. For example, squared residuals of 0, 0, 0 and
        // 9 give SSE 9 and a limit of 9/4*3 = 6.75, so the last tick goes. Recursion stops once
        // nothing is removed, r² is reached, or fewer than 3 ticks remain.
        if (reg.getRSquare() < r2WarningCutoff) {
            double thresh = reg.getSumSquaredErrors() / (double)ticks.size() * 3 + 1e-12;
            // A tick whose transformed value is NaN has a NaN residual; the comparison is false,
            // so it is kept but was never part of the fit.
            if (ticks.removeIf(t -> Math.pow((getLinearizedValue(t.value, tryScaleType) - reg.predict(t.tickPos)),2) > thresh)) {
                return tryFit(ticks, tryScaleType);  // recurse only if any outliers removed
            }
        }
        else {
            return reg;  // r^2 accepted, return fitted regression
        }
        return reg;
    }

    /**
     * Maps a tick value onto the axis where the scale is a straight line. Negative values yield
     * NaN for LOG, and positive values yield NaN for NEG_LOG, so tryFit skips them. For example,
     * OFFSET_RECIPROCAL maps 0 to 1/273.15.
     */
    private static double getLinearizedValue(double value, ScaleType tryScaleType) {    
        switch (tryScaleType) {
            case LINEAR:
                return value;
            case LOG:
                return Math.log10(value);
            case NEG_LOG:
                return Math.log10(-value);
            case RECIPROCAL:
                return 1 / (value);
            case OFFSET_RECIPROCAL:
                return 1 / (273.15 + value);
            default:
                return Double.NaN;
        }        
    }

    // get the scale's transformation into real values
    private double getScaleValue(double linValue) {
        return getScaleValue(linValue, this.scaleType);
    }

    /**
     * Exact inverse of getLinearizedValue for each type. For example, LOG turns 2 back into 100,
     * and NEG_LOG turns 2 into -100.
     */
    private double getScaleValue(double linValue, ScaleType tryScaleType) {
        switch (tryScaleType) {
            case LINEAR:
                return linValue;
            case LOG:
                return Math.pow(10, linValue);
            case NEG_LOG:
                return -Math.pow(10, linValue);
            case RECIPROCAL:
                return 1 / (linValue);
            case OFFSET_RECIPROCAL:
                return 1 / (linValue) - 273.15;
                
            default:
                return Double.NaN;
        }
    }    

    private String getRegInfo() {
        return getRegInfo(this.numRegression);
    }

    private static String getRegInfo(SimpleRegression reg) {
        return String.format("[N=%d] [r2 = %.3f]", reg.getN(), reg.getRSquare());
    }

    public double getR2() {
        return this.numRegression.getRSquare();
    }

    private String getCatInfo() {
        return getCatInfo(this.catLabels);
    }

    /**
     * Overwrites the comma of the trailing ", " with '}'. For example, labels a and b give "[N=2]
     * {a, b} ".
     */
    private static String getCatInfo(AxisTickList cat) {
        StringBuilder sb = new StringBuilder();
        sb.append("[N=");
        sb.append(cat.size());
        sb.append("] {");
        for (AxisTick label : cat) {
            sb.append(label.text);
            sb.append(", ");
        }
        sb.setCharAt(sb.length() - 2, '}');
        return sb.toString();
    }

    public boolean isUpToDate() {
        return upToDate;
    }

    public void invalidate() {
        upToDate = false;
    }

    public boolean hasWarning() {
        // Offset-reciprocal scales are always flagged; other scales are flagged when unknown or
        // when r² falls below 0.9999.
        if ((this.scaleType == ScaleType.UNKNOWN) || (this.scaleType == ScaleType.OFFSET_RECIPROCAL) || (this.getR2() < r2WarningCutoff) ) {
            return true;
        }
        return false;
    }
}
