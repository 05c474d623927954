/*
 * Holds the data series and the pixel offset they share. DataSeries adds that offset to every
 * point it stores. add(name) creates a series bound to this list and appends it. The removal,
 * transfer and proximity helpers walk the series in order and compare points by coordinates.
 * removeDataDuplicates swaps a series for its filtered copy at the end of the list.
 */
package com.ck.digitaizer.core;

import java.awt.Point;
import java.util.ArrayList;

public class DataSeriesList extends ArrayList<DataSeries>
{
	private static final long serialVersionUID = 7224596634486680593L;

	public int offsetX, offsetY;
	
	public DataSeriesList()
	{
		setOffset(0, 0);
	}
	
	public DataSeries add()
	{
		return add("New data series");
	}
	
	public DataSeries add(String dataSeriesName)
	{
		DataSeries series = new DataSeries(this, dataSeriesName);
		add(series);
		return series;
	}
	
	public void setOffset(int x, int y)
	{
		offsetX = x;
		offsetY = y;
	}
	
	public void transposeOffset()
	{
		int oldX = offsetX;
		offsetX = offsetY;
		offsetY = oldX;
	}
	
	/**
	 * Only the first series holding an equal point loses it; the result is that series, or null if
	 * none has it.
	 */
	public DataSeries removePoint(Point point)
	{
		for (DataSeries series : this)
			if (series.remove(point))
				return series;
		return null;
	}
	
	/**
	 * The point is added to newSeries before it is removed from its source; if no series contains
	 * it, newSeries stays unchanged and null is returned.
	 */
	public DataSeries transferPoint(Point point, DataSeries newSeries)
	{
		for (DataSeries series : this)
			if (series.contains(point))
			{
				newSeries.add(point);
				series.remove(point);
				return series;
			}
		return null;
	}
	
	/**
	 * The window is strict on both axes: with margin 5 around (10,10), points with x and y in
	 * 6..14 qualify. With onlyClosest the result holds at most one point, and among equal
	 * distances the first one found is kept.
	 */
	public ArrayList<Point> pointsCloseTo(int x, int y, int margin, boolean onlyClosest)
	{
		int squareDist, minSquareDist = Integer.MAX_VALUE;
		Point closestPoint = null;
		ArrayList<Point> closePoints = new ArrayList<Point>();
		
		for (DataSeries series : this)
			for (Point point : series)
				if (x > point.x - margin && x < point.x + margin &&
					y > point.y - margin && y < point.y + margin)
				{
					if (onlyClosest)
					{
						squareDist = (x - point.x) * (x - point.x) + (y - point.y) * (y - point.y);
						if (squareDist < minSquareDist)
						{
							closestPoint = point;
							minSquareDist = squareDist;
						}
					}
					else
						closePoints.add(point);
				}
		if (onlyClosest && closestPoint != null)
			closePoints.add(closestPoint);
		return closePoints;
	}
	
	public DataSeries removeDataDuplicates(DataSeries series, AxisScale xScale, AxisScale yScale)
	{
		DataSeries filtered = series.removeDataDuplicates(xScale, yScale);
		// The filtered copy is appended at the end, so the series' position in the list changes.
		remove(series);
		add(filtered);
		return filtered;
	}
}
