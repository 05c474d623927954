/*
 * Static helpers that smooth a numeric Tablesaw column and return a new named column. They do this
 * either by a centred rolling mean, by handing the data to modified-sinc, weighted Savitzky-Golay
 * or Whittaker-Henderson smoother objects, or by convolving with fixed integer tables to get first
 * and second derivatives. The smoother objects live in static fields and are rebuilt only when the
 * requested settings differ from the cached ones, so repeated calls with the same settings reuse
 * one object. The derivative path checks the window, measures a uniform X spacing, and scales the
 * table's normalisation by that spacing before convolving.
 */
package com.bribemex.edelweiss.workflow.data.smoothing;

import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.MathsException;

import java.io.Serializable;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.NumericColumn;
import tech.tablesaw.columns.numbers.NumberRollingColumn;

public class Smoother implements Serializable
  {

	private static final long serialVersionUID = 1260082891517306703L;
		
	/**
	 * The block assigns the final static fields declared below it; Java allows assignment to a
	 * static field before its textual declaration.
	 */
	static
		{
		coeffDerivative = Utils.createIntArray ( 13, 1 , true);
		// normDerivative and normDerivative2 each hold 11 entries, one per odd window from 5 to
		// 25, picked by index (window - 5) / 2.
		normDerivative = new int[] { 10, 28, 60, 110, 182, 280, 408, 570, 770, 1012, 1300 };
		// Row k has k + 3 entries: one centre weight plus (window - 1) / 2 side weights for window
		// 5 + 2k. For example, window 7 uses the four-entry row, and the private savitzkyGolay
		// reads coeff[0..max] from it.
		coeffDerivative2 = new int[][] { { -2, -1, 2 }, 
	    							 { -4, -3, 0, 5 },
	    							 { -20, -17, -8, 7, 28 },
	    							 { -10, -9, -6, -1, 6, 15 },
	    							 { -14, -13, -10, -5, 2, 11, 22 },
	    							 { -56, -53, -44, -29, -8, 19, 52, 91 },
	    							 { -24, -23, -20, -15, -8, 1, 12, 25, 40 },
	    							 { -30, -29, -26, -21, -14, -5, 6, 19, 34, 51 },
	    							 { -110, -107, -98, -83, -62, -35, -2, 37, 82, 133, 190 },
	    							 { -44, -43, -40, -35, -28, -19, -8, 5, 20, 37, 56, 77 },
	    							 { -52, -51, -48, -43, -36, -27, -16, -3, 12, 29, 48, 69, 92 } };
		normDerivative2 = new int[] { 7, 42, 462, 429, 1001, 6188, 3876, 6783, 33649, 17710, 26910 };		
		}		
		
	private final static int[] coeffDerivative;
	private final static int[] normDerivative;
	private final static int[][] coeffDerivative2;
	private final static int[] normDerivative2;
	
	// Data series settings for which we have already computed the smoothing coefficients.	
	
	private static ModifiedSincSmoother ms = null;
	private static WeightedSavitzkyGolaySmoother sgw = null;
	private static WhittakerHendersonSmoother wh = null;
	
	/**
	 * Tablesaw's rolling mean is trailing, so it is shifted forward to centre it on each row;
	 * windows below 2 are rejected.
	 */
	public static NumericColumn<?> rollingAverage ( NumericColumn<?> data, final int window ) throws MathsException
	  {
		  if ( window < 2 )
			  throw new MathsException ( "Rolling average window size must be at least 2.");
		  
		  NumberRollingColumn rollingcol = data.rolling(window);
		  // The shift is -floorDiv(-window, 2) - 1. Window 5 gives 3 - 1 = 2, so row i gets the
		  // mean of rows i-2..i+2; window 4 gives 2 - 1 = 1, so row i gets rows i-2..i+1.
		  NumericColumn<?> smoothed =  ((NumericColumn<?>) rollingcol.mean() ).lead(-Math.floorDiv(-window,2)-1);
		  smoothed.setName(data.name() + " smoothed (RA " + window + ")");
		  return smoothed; 
	  }	
	
	public static DoubleColumn modifiedSinc ( NumericColumn<?> data, final int window ) throws MathsException
	  {
		  return modifiedSinc ( data, window, 4);
	  }
	
	public static DoubleColumn modifiedSinc ( NumericColumn<?> data, final int window, final int degree ) throws MathsException
	  {
		  // Java's % keeps the sign, so negative odd sizes also fail this test; window 9 passes
		  // and gives half-width m = 4.
		  if ( window % 2 != 1 )
			  throw new MathsException ( "Modified sinc window size must be an odd number.");  		  
		  
		  final int m = (window - 1) / 2;
		  
		  // A new smoother is built when none is cached, when the cached one has isMS1 set, or
		  // when degree or half-width differ from the request.
		  if ( ms == null || ms.isMS1 || ms.degree != degree || ms.m != m )
			 ms = new ModifiedSincSmoother(false,degree,m);	  
		  
		  double[] smoothed = ms.smooth(data.asDoubleArray(), null );
		  return DoubleColumn.create(data.name() + " smoothed (MS " + window + ", " + degree + ")", smoothed);
	  }
	
	public static DoubleColumn whittakerHenderson ( NumericColumn<?> data, final double lambda ) throws MathsException
	  {
		  return whittakerHenderson ( data, lambda, 3 );
	  }
	
	public static DoubleColumn whittakerHenderson ( NumericColumn<?> data, final double lambda, final int order ) throws MathsException
	  {
		  // Missing values are rejected before the cache is consulted, so a failing call leaves
		  // the cached smoother unchanged.
		  if ( data.countMissing() > 0 )
			  throw new MathsException ( "Cannot perform Whittaker-Henderson smoothing on data series with missing data points.");
		  
		  // The series length is part of the cache key, and lambda is compared with exact double
		  // equality, so any different value forces a rebuild.
		  if ( wh == null || wh.length != data.size() || wh.order != order || wh.lambda != lambda )
			  wh = new WhittakerHendersonSmoother(data.size(), order, lambda);
		  
		  double[] smoothed = wh.smooth(data.asDoubleArray(), null );
		  return DoubleColumn.create(data.name() + " smoothed (WH " + lambda + ", " + order + ")", smoothed);
	  }

	public static DoubleColumn savitzkyGolay ( NumericColumn<?> data, final int window ) throws MathsException
	  {
		// Plain Savitzky-Golay is the weighted variant with weightType 0 and degree 3, while
		// weightedSavitzkyGolay uses weightType 3; both results are labelled SG.
		return weightedsavitzkyGolay( data, window, 3, 0);
	  }
	
	public static DoubleColumn weightedSavitzkyGolay ( NumericColumn<?> data, final int window ) throws MathsException
	  {
		return weightedsavitzkyGolay( data, window, 3, 3);
	  }
	
	public static DoubleColumn weightedsavitzkyGolay ( NumericColumn<?> data, final int window, final int degree, final int weightType ) throws MathsException
	  {
		  if ( window % 2 != 1 )
			  throw new MathsException ( "Savitzky-Golay window size must be an odd number.");
		  
		  final int m = (window - 1) / 2;
		  
		  if ( sgw == null || sgw.weightType != weightType || sgw.degree != degree || sgw.m != m )
			 sgw = new WeightedSavitzkyGolaySmoother(weightType,degree,m);	  
		  
		  double[] smoothed = sgw.smooth(data.asDoubleArray(), null );
		  return DoubleColumn.create(data.name() + " smoothed (SG " + window + ", " + degree + ")", smoothed);
	  }
	
	public static DoubleColumn dYdXSavitzkyGolay ( NumericColumn<?> dataX, NumericColumn<?> dataY, final int window ) throws MathsException
	  {
		checkSGWindow ( window );
		// The index maps windows 5, 7, ..., 25 to 0..10, the positions in the normalisation
		// tables; checkSGWindow keeps it in that range.
		int index = (window - 5) / 2;
	    double deltaX = getSampleSpacing(dataX);		  		  		  
		final String name = "Derivative of " + dataY.name() + " wrt " + dataX.name() + ",";
		// Reflection -1 makes each pair add coeff[j] * (y[i+j] - y[i-j]), an antisymmetric sum for
		// the slope, and the spacing divides the result once.
		return savitzkyGolay( dataY, window, coeffDerivative, normDerivative[index]*deltaX, -1, name );
	  }
	
	public static DoubleColumn d2YdX2SavitzkyGolay ( NumericColumn<?> dataX, NumericColumn<?> dataY, final int window ) throws MathsException
	  {
		checkSGWindow ( window );
		int index = (window - 5) / 2;
	    double deltaX = getSampleSpacing(dataX);		  		  		  
		final String name = "Second derivative of " + dataY.name() + " wrt " + dataX.name() + ",";
		// Reflection +1 adds y[i-j] and y[i+j] symmetrically, and the spacing appears squared in
		// the divisor.
		return savitzkyGolay( dataY, window, coeffDerivative2[index], normDerivative2[index]*deltaX*deltaX, +1, name );
	  }		

	/**
	 * Only rows max..length-max-1 are computed; the loop never sets the edge rows, and a series
	 * shorter than the window gets no row set. For example, window 7 with length 100 gives max 3
	 * and rows 3 to 96.
	 */
	private static DoubleColumn savitzkyGolay ( NumericColumn<?> data, final int window, int[] coeff, final double normalization, int reflection, final String name )
	  { 		  		  
		int length = data.size();
		int max = (window - 1) / 2;  // number of points in each direction
		DoubleColumn smoothed = DoubleColumn.create(name + " smoothed (SG " + window + ")", length);
		double sg;
		int j;
		
		for ( int i = max; i < length - max; i++ ) 
		    {
		      sg = coeff[0] * data.getDouble(i);
		      for ( j = 1; j <= max; j++) 
		    	sg += coeff[j]*data.getDouble(i-j)*reflection + coeff[j]*data.getDouble(i+j);
		      sg  /= normalization;
		      smoothed.set(i, sg);
		    }		  		  
		return smoothed;
	  }
 
	private static void checkSGWindow ( final int window ) throws MathsException 
	  {
	   	  // The bounds match the 11 entries of each normalisation table.
	   	  if ( window < 5 || window > 25 || window % 2 != 1 )
			  throw new MathsException ( "Savitzky-Golay window size must be an odd number (5-25).");  
	  }
	
	/**
	 * The mean of consecutive differences is used as the spacing, and the data is rejected when
	 * their spread exceeds 10% of its magnitude. For example, x = 0, 1, 2, 3.5 gives differences
	 * 1, 1, 1.5 with mean about 1.17; the range 0.5 exceeds 0.117, so it throws.
	 */
	private static double getSampleSpacing ( NumericColumn<?> data ) throws MathsException
	  {
		DoubleColumn dX = data.difference();
	    double deltaX = dX.mean();
        double dXThreshold = 0.1; 	    
        if ( dX.range() > Math.abs(deltaX)*dXThreshold )
        	throw new MathsException ( "Cannot perform Savitzky-Golay derivative due to uneven sample spacing!"); 
        return deltaX;
	  }
	
   }
