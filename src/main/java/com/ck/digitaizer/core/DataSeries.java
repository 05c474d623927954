/*
 * Holds points in source-image coordinates for one named series, tied to the DataSeriesList whose
 * current offset is added on insertion. transpose swaps x and y of every stored point in place.
 * removeDataDuplicates builds a new series that keeps the first of any points falling on the same
 * x and y. A categorical axis counts the same category as the same coordinate. The work is
 * quadratic in the number of points.
 */
package com.ck.digitaizer.core;

import java.awt.Point;
import java.util.ArrayList;

import org.opencv.core.KeyPoint;

public class DataSeries extends ArrayList<Point>
{
	private static final long serialVersionUID = 7562573248809240687L;
	
	private DataSeriesList list;
	public String name;
	
	public DataSeries(DataSeriesList list, String name)
	{
		this.list = list;
		this.name = name;
	}
	
	/**
	 * The copy shares the owning list and the name but is not added to that list.
	 */
	public DataSeries emptyCopy()
	{
		return new DataSeries(list, name);
	}

	public void addPoint(int x, int y)
	{
		// The offset is read at insertion time, so changing it later does not move points already
		// stored.
		add(new Point(x + list.offsetX, y + list.offsetY));
	}
	
	public void addPoints(ArrayList<KeyPoint> keypoints)
	{
		for (KeyPoint kp : keypoints)
			addPoint((int) kp.pt.x, (int) kp.pt.y);
	}
	
	public void transpose()
	{
		for (Point point : this)
		{
			int oldX = point.x;
			point.x = point.y;
			point.y = oldX;
		}
	}

	public DataSeries removeDataDuplicates(AxisScale xScale, AxisScale yScale)
	{
		boolean xCat = xScale.getScaleType() == AxisScale.ScaleType.CATEGORICAL;
		boolean yCat = yScale.getScaleType() == AxisScale.ScaleType.CATEGORICAL;
		boolean sameX = false, sameY = false, include = true;
		DataSeries filtered = emptyCopy();
		for (Point point : this)
		{
			include = true;
			for (Point filteredPoint : filtered)
			{
				if (xCat)
					sameX = xScale.getCategoryAtPos(point.getX()) == xScale.getCategoryAtPos(filteredPoint.getX());
				else
					sameX = point.x == filteredPoint.x;
				if (yCat)
					sameY = yScale.getCategoryAtPos(point.getY()) == yScale.getCategoryAtPos(filteredPoint.getY());
				else
					sameY = point.y == filteredPoint.y;
				if (sameX && sameY)
				{
					include = false;
					break;
				}
			}
			// Earlier points win: (3,4), (3,4), (3,5) filters to (3,4), (3,5).
			if (include)
				filtered.add(point);
		}
		return filtered;
	}
}
