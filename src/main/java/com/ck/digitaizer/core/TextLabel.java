package com.ck.digitaizer.core;

import org.opencv.core.Point;
import org.opencv.core.Rect;

/**
 * A detected text label on the plot image.
 * Contains the bounding box (or area) of the text and the text itself.
 *
 */
public class TextLabel
{
	/**
	 * The rectangular area of the text relative to the top left corner of the
	 * plot image.
	 */
	public Rect textBox;

	/**
	 * The text on the label.
	 */
	public String text;

	/**
	 * Whether the text is horizontal or vertical.
	 */
	public boolean horizontal;

	/**
	 * Default constructor, initializes a dummy label with an empty Rect.
	 */
	public TextLabel()
	{
		// The default label carries "-" as placeholder text.
		this(new Rect(), "-", true);
	}

	/**
	 * Master constructor.
	 *
	 * @param boundingBox The OpenCV Rect object containing the text box.
	 * @param text The OCR-recognized text.
	 * @param horizontal True if text is horizontal, false otherwise.
	 */
	public TextLabel(Rect boundingBox, String text, boolean horizontal)
	{
		// The box and text are copied, so later changes to the caller's Rect do not alter the
		// label.
		textBox = new Rect(boundingBox.tl(), boundingBox.br());
		this.text = new String(text);
		this.horizontal = horizontal;
	}

	/**
	 * Get the x-coordinate of the text label.
	 *
	 * @return The x-coordinate of the center of the text box.
	 */
	public double getTextPosX()
	{
		// The half-width uses integer division, so a width of 7 adds 3 and the centre is rounded
		// down.
		return textBox.x + textBox.width/2;
	}

	/**
	 * Get the y-coordinate of the text label.
	 *
	 * @return The y-coordinate of the center of the text box.
	 */
	public double getTextPosY()
	{
		return textBox.y + textBox.height/2;
	}

	/**
	 *
	 * Helper function to get the (x, y) coordinate of the text.
	 */
	public Point getTextPos()
	{
		return new Point(getTextPosX(), getTextPosY());
	}

	/**
	 * Check if an image pixel is "close" to the bounding box of the
	 * TextLabel, using a given margin.
	 *
	 * @param x Image pixel column.
	 * @param y Image pixel row.
	 * @param margin Margin of tolerance, in pixels.
	 *
	 * @return True if the pixel is inside the label's bounding box, assuming a
	 * margin given by the distance, or false if not.
	 */
	public boolean closeTo(int x, int y, int margin)
	{
		// The comparisons are strict and br() is exclusive. For a box at x = 10 with width 20 and
		// margin 2, columns 9 to 31 count as close.
		if (x > textBox.x - margin && x < textBox.br().x + margin &&
			y > textBox.y - margin && y < textBox.br().y + margin)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
