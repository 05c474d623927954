/*
 * Represents one axis tick as an OCR text label plus the numeric value parsed from it and the
 * tick's pixel position along its axis. tickPos holds x for a horizontal axis and y for a vertical
 * one, and getPosition combines it with an axis line to give a 2-D point. value is NaN whenever
 * the text does not parse as a number.
 */
package com.ck.digitaizer.core;

import org.opencv.core.Point;
import org.opencv.core.Rect;

public class AxisTick extends TextLabel {
    public double value; // tick value magnitude;
    public double tickPos; // position of the tick on the axis
    public boolean horizontalAxis; // whether the axis is horizontal or vertical

    public AxisTick() {
        super();
        this.value = Double.NaN;
        this.tickPos = Double.NaN;
        this.horizontalAxis = true; // defaults to true
    }

    public AxisTick(Rect textBox, String text, boolean horizontalText, double tickPosition, boolean horizontalAxis) {
        super(textBox, text, horizontalText);
        // Must run after super has stored the text, since parsing reads this.text.
        parseText();
        this.tickPos = tickPosition;
        this.horizontalAxis  = horizontalAxis;
    }

    public AxisTick(Rect textBox, boolean horizontalText, double tickValue, double tickPosition, boolean horizontalAxis) {
        // The text is generated from the value, so 5 becomes "5.0".
        super(textBox, Double.toString(tickValue), horizontalText);
        this.value = tickValue;
        this.tickPos = tickPosition;
        this.horizontalAxis = horizontalAxis;
    }

    public AxisTick(TextLabel label) {
        this(label, Double.NaN, true);
    }

    public AxisTick(TextLabel label, boolean horizontalAxis) {
        this(label, Double.NaN, horizontalAxis);
    }

    public AxisTick(TextLabel label, double tickPosition, boolean horizontalAxis) {
        super(label.textBox, label.text, label.horizontal);
        parseText();
        this.tickPos = tickPosition;
        this.horizontalAxis = horizontalAxis;
    }

    public double getMaxDist() {
        if (this.horizontalAxis) {
            // For a horizontal axis this is the integer mean of box height and width: 10 and 25
            // give 17. For a vertical axis it is just the box height.
            return (this.textBox.height + this.textBox.width) / 2;
        } else {
            return this.textBox.height;
        }
    }

    public double getLabelPos() {
        return (this.horizontalAxis) ? this.getTextPosX() : this.getTextPosY();
    }

    public boolean setTextAndValue(String t) {
        this.text = t;
        return this.parseText();
    }

    public boolean parseText() {
        try {
            // Accepts forms like "1e3" and surrounding spaces, but "1,000" fails and leaves value
            // NaN.
            this.value = Double.parseDouble(this.text);
        } catch (NumberFormatException e) {
            this.value = Double.NaN;
            return false;
        }
        return true;
    }

    public boolean valueIsParsed() {
        return !Double.isNaN(this.value);
    }

    public Point getPosition(Line axis) {
        if (this.horizontalAxis) {
            return new Point(this.tickPos, axis.y1);
        } else {
            return new Point(axis.x1, this.tickPos);
        }
    }

    public boolean tickCloseTo(Line axis, int x, int y, int margin) {
        Point tickPos = this.getPosition(axis);
        // The bounds are strict, so a point exactly margin pixels away in x or y does not count.
        // For example, a tick at (100, 50) with margin 5 matches x from 96 to 104.
        if ((x > tickPos.x - margin) && (x < tickPos.x + margin)
         && (y > tickPos.y - margin) && (y < tickPos.y + margin)) {
            return true;
        }
        return false;
    }
}
