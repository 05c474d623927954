package com.ck.digitaizer.core;

import java.util.ArrayList;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.highgui.HighGui;
import org.opencv.imgproc.Imgproc;

/**
 * Class for matching the detected text labels with the axis ticks and
 * building the axis scales from them.
 *
 */
public class ScaleDetective
{
	/**
	 * Source image from which the ticks and scales are found.
	 */
	private Mat src;

	/**
	 * Ticks on the bottom x-axis.
	 */
	public AxisTickList bXticks;

	/**
	 * Ticks on the top x-axis.
	 */
	public AxisTickList tXticks;

	/**
	 * Ticks on the right y-axis.
	 */
	public AxisTickList rYticks;

	/**
	 * Ticks on the left y-axis.
	 */
	public AxisTickList lYticks;

	/**
	 * Scale of the bottom x-axis.
	 */
	public AxisScale bXscale;

	/**
	 * Scale of the top x-axis.
	 */
	public AxisScale tXscale;

	/**
	 * Scale of the right y-axis.
	 */
	public AxisScale rYscale;

	/**
	 * Scale of the left y-axis.
	 */
	public AxisScale lYscale;

	/**
	 * Reference to the AxisDetective instance used to detect the axes.
	 */
	private AxisDetective ad;

	/**
	 * Reference to the TextDetective instance used to detect text.
	 */
	private TextDetective td;

	/**
	 * Default constructor. Initializes object with an empty image.
	 */
	public ScaleDetective()
	{
		this(new Mat());
	}

	/**
	 * Constructs a ScaleDetective object associated with the given source
	 * image. The other detectives need to be set manually through the
	 * {@link setDetectives()} method.
	 *
	 * @param source The graph image to be used.
	 */
	public ScaleDetective(Mat source)
	{
		this(source, null, null);
	}

	/**
	 * Constructs a ScaleDetective object associated with the given source
	 * image, and connected to the given AxisDetective and TextDetective
	 * objects.
	 *
	 * @param source   The graph image to be used.
	 * @param axisDetective Reference to the AxisDetective instance used to detect
	 *                      the axes.
	 * @param textDetective Reference to the TextDetective instance used to detect
	 *                      text.
	 */
	public ScaleDetective(Mat source, AxisDetective axisDetective, TextDetective textDetective)
	{
		// setSourceImage also resets every tick list and scale, so changing the image discards
		// earlier results.
		setSourceImage(source);
		setDetectives(axisDetective, textDetective);
	}

	/**
	 * Sets the source image to which the tick marks and axis scales are found.
	 *
	 * @param source The source plot image.
	 */
	public void setSourceImage(Mat source)
	{
		src = source;
		bXticks	= new AxisTickList();
		tXticks	= new AxisTickList();
		rYticks	= new AxisTickList();
		lYticks	= new AxisTickList();
		bXscale	= new AxisScale();
		tXscale	= new AxisScale();
		lYscale	= new AxisScale();
		rYscale	= new AxisScale();
	}

	/**
	 * Get the Mat object containing the source image.
	 *
	 * @return The whole source (original) image, not just the ROI.
	 */
	public Mat getSourceImage()
	{
		return src;
	}

	/**
	 * If the AxisDetective and TextDetective instances were not passed directly
	 * to the constructor or the user wants to change them later, this is the
	 * method to use.
	 *
	 * @param axisDetective Reference to the AxisDetective instance used to detect
	 *                      the axes.
	 * @param textDetective Reference to the TextDetective instance used to detect
	 *                      text.
	 */
	public void setDetectives(AxisDetective axisDetective, TextDetective textDetective)
	{
		ad = axisDetective;
		td = textDetective;
	}

	/**
	 * Get the tick list for the given axis.
	 *
	 * @param axis Which axis is desired.
	 *
	 * @return The corresponding AxisTickList, or {@code null} for an invalid
	 *         axis type.
	 */
	public AxisTickList getTicks(AxisDetective.AxisType axis)
	{
		switch (axis)
		{
		case BOTTOM_X:
			return bXticks;

		case TOP_X:
			return tXticks;

		case LEFT_Y:
			return lYticks;

		case RIGHT_Y:
			return rYticks;

		default:
			return null;
		}
	}

	/**
	 * Gets the scale corresponding to the given axis.
	 * In case of an invalid axis type, returns {@code null}.
	 *
	 * @param axis Which axis is desired.
	 *
	 * @return The corresponding AxisScale.
	 */
	public AxisScale getScale(AxisDetective.AxisType axis)
	{
		switch (axis)
		{
		case BOTTOM_X:
			return bXscale;

		case TOP_X:
			return tXscale;

		case LEFT_Y:
			return lYscale;

		case RIGHT_Y:
			return rYscale;

		default:
			return null;
		}
	}

	/**
	 * Assigns the detected text labels to the enabled axes, matches them with
	 * the tick positions and recreates each axis scale from the ticks.
	 */
	public void detectAxisScales()
	{
		// Each list is cleared in place before labels are reassigned; this relies on axes()
		// yielding only the four axis types, since getTicks returns null for anything else.
		for (AxisDetective.AxisType axis : AxisDetective.AxisType.axes())
		{
			getTicks(axis).clear();
		}

		// A label can join at most one y-axis list and one x-axis list. The left axis is tested
		// before the right and the top before the bottom, and a label lying between the axes on
		// both sides joins no list.
		for (TextLabel label : td.textLabels)
		{
			// The box's left edge is compared with the axis line's first x-coordinate. For the
			// right axis, that same left edge must lie beyond the line.
			if (ad.lYaxis.enabled && label.textBox.x < ad.lYaxis.line.x1)
			{
				lYticks.add(new AxisTick(label, false));
			}
			else if (ad.rYaxis.enabled && label.textBox.x > ad.rYaxis.line.x1)
			{
				rYticks.add(new AxisTick(label, false));
			}
			if (ad.tXaxis.enabled && label.textBox.y < ad.tXaxis.line.y1)
			{
				tXticks.add(new AxisTick(label, true));
			}
			else if (ad.bXaxis.enabled && label.textBox.y > ad.bXaxis.line.y1)
			{
				bXticks.add(new AxisTick(label, true));
			}
		}

		// Matching must run first, because the scales are built from the lists that matching
		// returns, which hold only ticks with a tick position.
		matchAxesWithLabels();
		updateScalesFromTicks();
	}

	/**
	 * Try to fit the given axis tick list to the specified axis scale.
	 *
	 * @param axis  Which axis to fit.
	 * @param scale Which type of scale to use for fitting (linear,
	 *              logarithmic, etc).
	 *
	 * @return The list of used ticks.
	 */
	public AxisTickList fitAxisScale(AxisDetective.AxisType axis, AxisScale.ScaleType scale)
	{
		// This fits into the existing scale object, whereas updateScaleFromTicks replaces the
		// object.
		return getScale(axis).fitAxisTicks(getTicks(axis), scale);
	}

	/**
	 * Matches all axis tick label boxes with the corresponding tick
	 * coordinates.
	 *
	 * @note Replaces the original tick label lists!
	 */
	public void matchAxesWithLabels()
	{
		// The four fields are replaced by new lists, so references taken earlier through getTicks
		// no longer see the current ticks.
		bXticks = matchOneAxisWithLabels(bXticks, ad.bXaxis.tickPos);
		tXticks = matchOneAxisWithLabels(tXticks, ad.tXaxis.tickPos);
		lYticks = matchOneAxisWithLabels(lYticks, ad.lYaxis.tickPos);
		rYticks = matchOneAxisWithLabels(rYticks, ad.rYaxis.tickPos);
	}

	/**
	 * Attempts to create a scale for each axis, which can be used to
	 * associate any point on the plot with its (x, y) coordinates in the
	 * axis scale.
	 * Falls back to a categorical scale when no numeric scale can be fitted.
	 */
	public void updateScalesFromTicks()
	{
		System.out.println("-- Bottom x-axis --");
		bXscale = createAxisScale(bXticks);
		
		System.out.println("-- Top x-axis --");
		tXscale = createAxisScale(tXticks);
		
		System.out.println("-- Left y-axis --");
		lYscale = createAxisScale(lYticks);
		
		System.out.println("-- Right y-axis --");
		rYscale = createAxisScale(rYticks);
	}

	/**
	 * Updates the given axis scale from the current ticks.
	 *
	 * @param axis One of the AxisType axes.
	 */
	public void updateScaleFromTicks(AxisDetective.AxisType axis)
	{
		switch (axis)
		{
		case BOTTOM_X:
			bXscale = createAxisScale(bXticks);
			break;

		case TOP_X:
			tXscale = createAxisScale(tXticks);
			break;

		case LEFT_Y:
			lYscale	= createAxisScale(lYticks);
			break;

		case RIGHT_Y:
			rYscale = createAxisScale(rYticks);
			break;

		default:
			break;
		}
	}

	/**
	 * Matches the tick labels on the given axis to the corresponding tick
	 * positions.
	 *
	 * @param ticks An AxisTickList object, generated from the TextLabels on
	 *              one side of the axis.
	 * @param tickPos ArrayList of tick coordinates on one side of the axis.
	 *
	 * @return The ticks that could be matched with a tick position.
	 */
	private static AxisTickList matchOneAxisWithLabels(AxisTickList ticks, ArrayList<Double> tickPos)
	{
		AxisTickList list = new AxisTickList();

		for (AxisTick tick : ticks)
		{
			double tickMinDist = Double.POSITIVE_INFINITY;
			double nearestTick = Double.NaN;
			double labelPos = tick.getLabelPos();
			double maxDist = tick.getMaxDist();

			// The early break assumes tickPos is sorted ascending. A position is a candidate only
			// if it lies in (labelPos - maxDist, labelPos + maxDist]; for example, with labelPos
			// 100 and maxDist 10, 95 and 110 qualify, 90 does not, and 111 ends the loop.
			for (double pos : tickPos)
			{
				if (pos > labelPos + maxDist) break;
				else if (pos > labelPos - maxDist)
				{
					double distance = Math.abs(pos - labelPos);
					// The strict comparison means that on a tie the lower position, which is met
					// first, is kept.
					if (distance < tickMinDist)
					{
						nearestTick = pos;
						tickMinDist = distance;
					}
				}
			}
			
			// A tick whose tickPos is already set is dropped rather than rematched. Two labels may
			// still end up sharing the same position.
			if (!Double.isNaN(nearestTick) && Double.isNaN(tick.tickPos))
			{
				tick.tickPos = nearestTick;
				list.add(tick);
			}
		}

		return list;
	}

	/**
	 * Creates a scale from the tick marks and their labels.
	 * A numeric scale is fitted if enough labels are numeric; otherwise the
	 * scale is set as categorical, or the ticks are cleared if there are
	 * fewer than two of them.
	 *
	 * @param ticks Tick marks and their labels on the axis.
	 *
	 * @return The created AxisScale, whose validity can be checked by its
	 *         {@link hasScale()} member.
	 */
	private static AxisScale createAxisScale(AxisTickList ticks)
	{
		AxisScale scale = new AxisScale();
		
		int nTicks = ticks.size();

		// This uses integer division, so with 2 or 3 ticks one numeric label is enough, while 6
		// ticks need at least 2.
		if (nTicks > 1 && ticks.getNumNumeric() > nTicks / 4)
		{
			AxisTickList numericTicks = ticks.filterNumeric();

			// With exactly two numeric ticks, an averaged tick is added before fitting.
			if (numericTicks.size() == 2)
			{
				numericTicks.addAverageTick();
			}
			
			AxisTickList usedTicks = scale.fitAxisTicks(numericTicks);
			
			// Only a successful fit trims the caller's list, in place, to the ticks the fit used.
			if (scale.hasScale())
			{
				ticks.setList(usedTicks);
			}
		}

		if (!scale.hasScale())
		{
			// A categorical scale needs at least two ticks. A single label is cleared so it is
			// neither drawn nor used.
			if (nTicks > 1)
			{
				scale.setAsCategorical(ticks);
			}
			else
			{
				ticks.clear();
			}
		}
		
		System.out.println(scale.getInfo());
		
		return scale;
	}

	/**
	 * Displays the ticks and labels on the original source image with
	 * controlled colors.
	 *
	 * @return The image with ticks and scale values marked, useful for checking
	 *         result.
	 */
	public Mat showLabelledAxes()
	{
		// Drawing happens on a copy so the source image is left unmarked.
		final Mat img = src.clone();

		drawAxisWithTicks(img, ad.bXaxis.line, bXticks, Color.red());
		drawAxisWithTicks(img, ad.tXaxis.line, tXticks, Color.yellow());
		drawAxisWithTicks(img, ad.lYaxis.line, lYticks, Color.blue());
		drawAxisWithTicks(img, ad.rYaxis.line, rYticks, Color.green());

		HighGui.imshow("Labelled axes", img);

		return img;
	}

	/**
	 * Draws the ticks and interpreted scale values from the OCR on an axis.
	 * To be used with the showLabelledAxes() method.
	 *
	 * @param img Image on which the ticks and values are drawn.
	 * @param axis Line object corresponding to the axis to be marked.
	 * @param ticks AxisTickList object describing the axis tick marks and
	 *              their text labels.
	 * @param color The color used for marking the axis.
	 */
	private static void drawAxisWithTicks(Mat img, Line axis, AxisTickList ticks, Scalar color)
	{
		Imgproc.line(img, axis.getPoint1(), axis.getPoint2(), color, 2, Imgproc.LINE_AA, 0);

		for (AxisTick tick : ticks)
		{
			Point point = tick.getPosition(axis);
			Imgproc.drawMarker(img, point, color);
			Imgproc.putText(img, tick.text, point, Imgproc.FONT_HERSHEY_PLAIN, 1.0, color);
		}
	}
}
