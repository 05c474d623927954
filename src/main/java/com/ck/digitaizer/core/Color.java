/*
 * Wraps an OpenCV Scalar as a color stored in blue, green, red order, with preset colors,
 * per-channel statistics, inversion and an approximate ordering. The statistics and inversion read
 * only the first `channels` components, so the caller must pass a count no larger than the
 * scalar's length. They treat 0..255 as the component range: the minimum starts at 255, and
 * inversion maps v to 255 - v. compareTo orders colors by channel count first, then by the summed
 * signed difference of their components.
 */
package com.ck.digitaizer.core;

import java.util.ArrayList;

import org.opencv.core.Scalar;

public class Color extends Scalar implements Comparable<Object>
{
	/**
	 * Arguments follow OpenCV's BGR layout, so red() is (0, 0, 255) and blue() is (255, 0, 0).
	 */
	public Color(double b, double g, double r)
	{
		super(b, g, r);
	}
	
	public Color(double[] vals)
	{
		super(vals);
	}
	
	public static Color black() {return new Color(0.0, 0.0, 0.0);}
	public static Color white() {return new Color(255.0, 255.0, 255.0);}
	public static Color red() {return new Color(0.0, 0.0, 255.0);}
	public static Color green() {return new Color(0.0, 127.0, 0.0);}
	public static Color blue() {return new Color(255.0, 0.0, 0.0);}
	public static Color yellow() {return new Color(0.0, 255.0, 255.0);}
	public static Color purple() {return new Color(255.0, 0.0, 255.0);}
	public static Color turqouise() {return new Color(255.0, 255.0, 0.0);}
	public static Color orange() {return new Color(0.0, 127.0, 255.0);}
	public static Color brown() {return new Color(0.0, 127.0, 64.0);}
	public static Color grey() {return new Color(127.0, 127.0, 127.0);}
	
	/**
	 * The list holds num null placeholders that callers must replace; a num of zero or less gives
	 * an empty list.
	 */
	public static ArrayList<Color> getColorList(int num)
	{
		ArrayList<Color> colors = new ArrayList<Color>();
		for (int i = 0; i < num; i++)
			colors.add(null);
		return colors;
	}
	
	public double getMaxComponent(int channels)
	{
		// The running maximum starts at 0, so components that are all negative yield 0.
		double max = 0;
		for (int i = 0; i < channels; i++)
			if (val[i] > max)
				max = val[i];
		return max;
	}
	
	public double getMinComponent(int channels)
	{
		// The running minimum starts at 255, so the result never exceeds 255.
		double min = 255.0;
		for (int i = 0; i < channels; i++)
			if (val[i] < min)
				min = val[i];
		return min;
	}
	
	public double getAverage(int channels)
	{
		double sum = 0;
		for (int i = 0; i < channels; i++)
			sum += val[i];
		// A channels value of 0 gives 0.0 / 0, which is NaN.
		return sum / channels;
	}
	
	public void invert(int channels)
	{
		for (int i = 0; i < channels; i++)
			val[i] = 255.0 - val[i];
	}
	
	@Override
	public int compareTo(Object object)
	{
		// Components within 0.5 of each other count as equal, so (10,10,10) and (10,10,10.4)
		// compare as 0; with (20,10,10) against (10,10,10) the difference is +10, so the brighter
		// color sorts first.
		final double epsilon = 0.5;
		// Comparing with a non-Color throws ClassCastException.
		Color c = (Color) object;
		// A color with more channels sorts before one with fewer, whatever the values.
		if (val.length > c.val.length)
			return -1;
		if (val.length < c.val.length)
			return 1;
		// The same number of channels, sum up the differing components
		double difference = 0;
		boolean identical = true;
		for (int i = 0; i < val.length; i++)
			if (Math.abs(val[i] - c.val[i]) > epsilon)
			{
				identical = false;
				difference += val[i] - c.val[i];
			}
		if (identical)
			return 0;
		if (difference > 0)
			return -1;
		else
			return 1;
	}
	
	@Override
	public String toString()
	{
		if (val.length == 0)
			return "()";
		String string = new String("(");
		for (int i = 0; i < val.length-1; i++)
			string += (int) val[i] + ",";
		string += (int) val[val.length-1] + ")";
		return string;
	}
}
