package com.ck.digitaizer.core;

import java.util.ArrayList;

import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.highgui.HighGui;
import org.opencv.imgproc.Imgproc;

/**
 * Class to hold a list of lines and functions for sorting these.
 */
public class LineList extends ArrayList<Line>
{

	/**
   * Default serial version UID.
   */
  private static final long serialVersionUID = 4279099385894973170L;


	public LineList()
	{
	}
  
	
	/**
	 * Each row holds x1, y1, x2, y2 as the channels of column 0; null gives an empty list.
	 */
	public LineList(Mat lines)
	{
		if (lines == null) return;

		for (int x = 0; x < lines.rows(); x++) {
			double[] l = lines.get(x, 0);
			add(new Line(l[0], l[1], l[2], l[3]));
		}
	}


	/**
	 * Creates a line list object with a list of detected lines in the input image.
	 * 
	 * @param lines Matrix with lines coordinates as output from detection function.
	 * @return Line list with detected lines.
	 */
	public static LineList convertLineObject(Mat lines)
	{
		return new LineList(lines);
	}


	/**
	 * Filters input line list by orientation (vertically or horizontally).
	 * 
	 * @param isHorizontal Whether to return horizontal or vertical lines.
	 * @param deviation Maximum deviation, tan theta for horizontal lines and
	 * 	tan theta inverse for vertical lines.
	 * @return Lines with the specified orientation and maximum deviation.
	 */
	public LineList filterLinesByOrientation(boolean isHorizontal, double deviation)
	{
		LineList lines = new LineList();
		double tan;

		for (Line line : this) {
			// Uses the absolute slope, so lines tilting either way are treated alike.
			tan = Math.abs(isHorizontal? line.tan() : line.tanInv());

			if (tan < deviation) {
				lines.add(line);
			}
		}

		return lines;
	}


	/**
	 * Returns the lines whose coordinate is below or not below a certain
	 * pixel level.
	 * 
	 * @param isPoint1 Whether to use the coordinate of point 1 or point 2.
	 * @param isXPos Whether to use the X or the Y coordinate.
	 * @param isLessThan If true, lines with a coordinate less than {@code level}
	 * 	are returned, otherwise lines with a coordinate greater than or equal to it.
	 * @param level Pixel level to split the line list on.
	 * @return Subset of the line list.
	 */
	public LineList filterLinesByPosition(boolean isPoint1, boolean isXPos, 
			boolean isLessThan, double level)
	{
		LineList lines = new LineList();
		double dist;

		for (Line line : this) {
			dist = isXPos? (isPoint1? line.x1 : line.x2) :
				(isPoint1? line.y1 : line.y2);

			// Lines exactly at level go to the not-less-than side.
			boolean lessThan = dist < level;
			
			if (isLessThan == lessThan) {
				lines.add(line);
			}
		}

		return lines;
	}


	/**
	 * Filters redundant lines from the input list. Two lines are considered
	 * redundant if their X or Y coordinate is closer than {@code limit} pixels
	 * value to another line's X or Y coordinate, depending on whether we are
	 * processing horizontal or vertical lines.
	 * 
	 * @param isHorizontal Whether the distance measure is horizontal or vertical.
	 * @param limit Limit distance for filtering where lines are considered redundant.
	 * @return All lines from input array list in which no line is redundant.
	 */
	public LineList filterRedundantLines(boolean isHorizontal, double limit)
	{
		LineList lines = new LineList();
		double dist;

		// Earlier lines win, so input order decides which of two close lines is kept, and only x1
		// or y1 is compared. With limit 5 and y1 values 100, 103, 106, 103 is dropped but 106 is
		// kept, since it is compared only with kept lines.
		for (Line line : this) {
			boolean add = true;

			// If it is too close to one of the already kept lines, don't add it
			for (Line line2 : lines) {
				dist = isHorizontal? Math.abs(line.y1 - line2.y1) :
					Math.abs(line.x1 - line2.x1);

				if (dist < limit) {
					add = false;
					break;
				}
			}

			if (add) {
				lines.add(line);
			}
		}

		return lines;
	}


	/**
	 * Changes the lines in place.
	 */
	public void makeUpRight()
	{
		for (Line line : this) {
			line.makeUpRight();
		}
	}


	/**
	 * Show individual detected lines in the image.
	 * 
	 * @param image Image to show detected lines in.
	 * @param color Color to draw lines in.
	 * @return Output image with drawn lines. For debugging only.
	 */
	public Mat showLines(Mat image, Scalar color)
	{
		// Draws on a copy; the input image is not changed.
		Mat img = image.clone();

		for (Line line : this) {
			Imgproc.line(img, line.getPoint1(), line.getPoint2(), color, 1, Imgproc.LINE_AA, 0);

			// Show start and end point
			Imgproc.circle(img, line.getPoint1(), 5, color, 1);
			Imgproc.circle(img, line.getPoint2(), 5, color, 1);
		}

		HighGui.imshow("Lines", img);

		return img;
	}
	
	
	public Mat showMarkers(Mat image, Scalar color)
	{
		Mat img = image.clone();

		for (Line line : this) {
			Imgproc.drawMarker(img, line.getPoint1(), color);
		}

		HighGui.imshow("Markers", img);

		return img;
	}


	/**
	 * The fallback line is returned but not added to the list.
	 */
	public Line getFirstOrNewLine(double x1, double y1, double x2, double y2)
	{
		if (size() == 0) {
			return new Line(x1, y1, x2, y2);
		}
		
		return get(0);
	}


} // LineList
