/*
 * Renders a small line chart of a column's values into a fixed 100 by 75 SWT image and caches it.
 * getImage draws on first request and keeps a device-independent copy of the pixels. After
 * disposeImage it rebuilds the image from that copy, so the column is drawn again only after
 * resetImage discards it. The shared drawing routine scales values into the image inside a border,
 * skips missing values, and centres constant series vertically. A public overload lets callers
 * draw onto their own GC with an explicit x column and size.
 */
package com.bribemex.edelweiss.gui;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.exception.IncompatibleItemException;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

import tech.tablesaw.api.BooleanColumn;
import tech.tablesaw.api.NumericColumn;

public class SparkLine {
	public static final int width  = 100;
	public static final int height =  75;

	/**
	 * image is the live SWT resource that needs disposing; imageData is a plain pixel copy that
	 * survives disposeImage.
	 */
	private Image image = null;
	private ImageData imageData = null;
	
	private ColumnMetaData column;

	public SparkLine(ColumnMetaData col) {
		column = col;
	}

	private void initImage() {
		disposeImage();
		image = new Image(Display.getDefault(), width, height);
	}
	
	public void resetImage() {
		disposeImage();
		imageData = null;
	}
	
	public void disposeImage() {
		if (image != null) {
			image.dispose();
			image = null;
		}
	}

	/**
	 * At least two values are needed because the index-based x step divides by length minus one.
	 */
	private boolean verifyColumn(ColumnMetaData col) {
		if (col != null && col.size() > 1) {
			return true;
		}
		return false;
	}

	public static void drawSparkLine(GC gc, int w, int h, NumericColumn<?> xCol, NumericColumn<?> yCol) {
		drawSparkLine(gc, w, h, xCol, yCol, yCol.min(), yCol.max());
	}

	private static void drawSparkLine(GC gc, NumericColumn<?> yCol) {
		drawSparkLine(gc, width, height, null, yCol, yCol.min(), yCol.max());
	}
	
	private static void drawSparkLine(GC gc, BooleanColumn yCol) {
		// Booleans are drawn as 0 and 1 against the fixed range 0 to 1, so true always maps to the
		// top edge.
		drawSparkLine(gc, width, height, null, yCol.asDoubleColumn(), 0, 1);
	}
	
	private static void drawSparkLine(GC gc, int w, int h, NumericColumn<?> xCol, NumericColumn<?> yCol, double yMin, double yMax) {
		try {
			int border = 5;
			// MIN_VALUE marks that no previous point exists, so the first drawn point starts a
			// line without drawing one.
			int x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
			int x2, y2;
			int length = yCol.size();
			double xMin = 0, xMax = 0;
			double ySpan = yMax - yMin;
			// Worked example: h 75, border 5 and span 10 give offset 5 and yScale 6.5, so yMax
			// maps to y 5 and yMin to y 70.
			int yOffset = getOffset(h, border, ySpan);
			double xScale, yScale = getScale(h, yOffset, ySpan);
			
			if (xCol == null) {
				// Points are spaced evenly by index; width 100 and 11 values give xScale 9, so
				// point i lands at x = 9i + 5.
				xScale = (double)(w - 2 * border) / (length - 1);
			} else {
				xMin = xCol.min();
				xMax = xCol.max();
				xScale = getScale(w, border, xMax - xMin);
			}
			
			for (int i = 0; i < length; i++) {
				if (yCol.isMissing(i)) continue;
				
				if (xCol == null) {
					x2 = (int)(xScale * i) + border;
				} else {
					if (xCol.isMissing(i)) continue;
					x2 = getCoordinate(xCol.getDouble(i) - xMin, xScale, border);
				}
				// Measured down from yMax because image y grows downward.
				y2 = getCoordinate(yMax - yCol.getDouble(i), yScale, yOffset);
				
				// Points falling on the same pixel as the previous one are skipped, which cuts
				// draw calls on dense data. Missing values are bridged by a line from the last
				// drawn point.
				if (x1 != x2 || y1 != y2) {
					if (x1 >= 0 && y1 >= 0) {
						gc.drawLine(x1, y1, x2, y2);
					}
					x1 = x2;
					y1 = y2;
				}
			}
		} catch (Exception e) {
			Message.logError(e, "Error drawing spark line.");
		}
	}

	/**
	 * With span 0 the offset is half the height and getScale returns 1. Every value then maps to y
	 * = 0 * 1 + 37 = 37 when h is 75.
	 */
	private static int getOffset(int dimension, int border, double span) {
		// In a constant series, we want any y-coordinate.
		// Just choose the middle of the image as one possibility.
		if (span == 0) {
			return dimension/2;
		} else {
			return border;
		}
	}
	
	private static double getScale(int dimension, int border, double span) {
		// In a constant series, we want any y-coordinate.
		// The base scale number does not matter, so we just set it to 1.
		if (span == 0) {
			return 1;
		} else {
			return (double)(dimension - 2 * border) / span;
		}
	}

	private static int getCoordinate(double value, double scale, int border) {
		return (int)(value * scale) + border;
	}

	/**
	 * Returns null when the column is null or has fewer than two values. The returned image
	 * belongs to this object and is freed by disposeImage or resetImage.
	 */
	public Image getImage() {
		if (image == null) {
			if (imageData == null) {
				if(verifyColumn(column)) {
					drawSparkLine();
					// Errors inside the drawing are only logged, so a blank or partly drawn image
					// can still be cached here.
					imageData = image.getImageData();
				} else {
					return null;
				}
			} else {
				image = new Image(Display.getDefault(), imageData);
			}
		}
		return image;
	}

	private void drawSparkLine() {
		initImage();
		GC gc = new GC(image);

		try {
			if (column.isNumeric()) {
				drawSparkLine(gc, column.getNumColumn());
			} else if (column.isBoolean()) {
				drawSparkLine(gc, column.getBooleanColumn());
			} else {
				throw new IncompatibleItemException("Can only create spark lines for numeric or boolean data series.");
			}
		} catch (Exception e) {
			Message.logError(e, "Error drawing spark line.");
		} finally {
			// Freed in finally so the GC is released even when the column type is rejected.
			gc.dispose();
		}
	}
}
