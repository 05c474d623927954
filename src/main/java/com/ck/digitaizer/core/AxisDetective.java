/*
 * Finds a chart's four plot borders and their tick marks in an OpenCV image, and exposes them as
 * Axis objects for the rest of the pipeline. detectAxes is the entry point: it runs edge and line
 * detection, keeps near-horizontal and near-vertical segments, and picks one segment per side of
 * the image. If a side has no segment, its axis falls back to the image border and is marked
 * disabled. detectAxes then calls detectTicks, which scans a thin band around each axis line for
 * short perpendicular marks. The source Mat must be set and must be a 3-channel BGR image before
 * detectAxes runs, because tick detection converts from BGR to grey.
 */
package com.ck.digitaizer.core;

import java.util.ArrayList;
import java.util.Collections;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.highgui.HighGui;
import org.opencv.imgproc.Imgproc;

public class AxisDetective {

    public enum AxisType {
        NONE     ("none"),
        BOTTOM_X ("bottom x"),
        TOP_X    ("top x"),
        LEFT_Y   ("left y"),
        RIGHT_Y  ("right y");

        public String name;
        AxisType(String name) {
            this.name = name;
        }

        /**
         * Lists only the four real sides, leaving out NONE, so callers can loop over the axes that
         * getAxis can resolve.
         */
        public static AxisType[] axes() {
            return new AxisType[] { BOTTOM_X, TOP_X, LEFT_Y, RIGHT_Y };
        }
    }

    private Mat  src;  // source image
    public Axis bXaxis, tXaxis, rYaxis, lYaxis;

    public AxisDetective() {
        this(new Mat());
    }

    public AxisDetective(Mat source) {
        this.setSourceImage(source);
        this.bXaxis = new Axis();
        this.tXaxis = new Axis();
        this.rYaxis = new Axis();
        this.lYaxis = new Axis();
    }

    public void setSourceImage(Mat source) {
        this.src = source;
    }

    public Mat getSourceImage() {
        return this.src;
    }

    /**
     * Gives the plot area bounded by the enabled axes; each disabled side uses the image edge
     * instead. For example, with only the bottom axis enabled at y=450 on a 600x800 image and
     * margin 0, the rectangle spans rows 0 to 450 and all columns, after getSafeRect clamps it.
     */
    public Rect getRect(int margin) {
        int t = (tXaxis.enabled) ? (int)tXaxis.line.y1 : 0;
        int b = (bXaxis.enabled) ? (int)bXaxis.line.y1 : src.height();
        int l = (lYaxis.enabled) ? (int)lYaxis.line.x1 : 0;
        int r = (rYaxis.enabled) ? (int)rYaxis.line.x1 : src.width();

        return getSafeRect(t, b, l, r, this.src, margin);
    }

    /**
     * Uses the line's own endpoints, so a horizontal axis gives a band about 2*margin tall and a
     * vertical axis gives a band about 2*margin wide.
     */
    public Rect getAxisRect(Line axis, int margin) {
        return getSafeRect((int)axis.y1, (int)axis.y2, (int)axis.x1, (int)axis.x2, this.src, margin);
    }

    public Axis getbXaxis(){ return bXaxis; }
    public Axis gettXaxis(){ return tXaxis; }
    public Axis getrYaxis(){ return rYaxis; }
    public Axis getlYaxis(){ return lYaxis; }


    /**
     * Returns null for NONE.
     */
    public Axis getAxis(AxisType axis) {
        switch (axis) {
            case BOTTOM_X:
                return bXaxis;
            case TOP_X:
                return tXaxis;
            case LEFT_Y:
                return lYaxis;
            case RIGHT_Y:
                return rYaxis;
            default:
                return null;
        }
    }

    public void detectAxes() {
        System.out.println("Detecting axes...");

        Mat img = new Mat();

        // Edge detection
        Imgproc.Canny(this.src, img, 50, 200, 3, false);

        // Probabilistic Line Transform
        Mat linesP = new Mat(); // will hold the results of the detection
        // Parameters: 1-pixel distance step, 1-degree angle step, 50 accumulator votes, segments
        // at least 50 px long, and gaps up to 20 px bridged.
        Imgproc.HoughLinesP(img, linesP, 1.0,
                Math.PI / 180.0,
                50,
                50.0,
                20.0); // runs the actual detection

        LineList lines = new LineList(linesP);

        // filter to include only horizontal or vertical lines
        LineList hor = lines.filterLinesByOrientation(true, 0.5);
        LineList ver = lines.filterLinesByOrientation(false, 0.5);

        // remove redundant lines
        hor = hor.filterRedundantLines(true, 10.0);
        ver = ver.filterRedundantLines(false, 10.0);

        // filter to include only upper and bottom horizontal lines, left and right vertical lines
        LineList upperHor  = hor.filterLinesByPosition(true, false, true, src.rows() / 3);
        LineList bottomHor = hor.filterLinesByPosition(true, false, false, (src.rows() * 2) / 3);
        LineList leftVer   = ver.filterLinesByPosition(true, true, true, src.cols() / 3);
        LineList rightVer  = ver.filterLinesByPosition(true, true, false, (src.cols() * 2) / 3);

        // sort each line list
        Collections.sort(upperHor);
        Collections.sort(bottomHor);
        Collections.sort(leftVer);
        Collections.sort(rightVer);

        // pick upper/lower horizontal and left/right vertical lines and save them as the detected plot boundaries
        this.tXaxis.setFirstLineOrDefault(upperHor, 0, 0, src.cols(), 0);   // top X axis
        this.bXaxis.setFirstLineOrDefault(bottomHor, 0, src.rows(), src.cols(), src.rows());    // bottom X axis
        this.lYaxis.setFirstLineOrDefault(leftVer, 0, 0, 0, src.rows());    // left Y axis
        this.rYaxis.setFirstLineOrDefault(rightVer, src.cols(), 0, src.cols(), src.rows()); // right Y axis

        // make all axes "up right"
        this.tXaxis.line.makeUpRight();
        this.bXaxis.line.makeUpRight();
        this.lYaxis.line.makeUpRight();
        this.rYaxis.line.makeUpRight();

        detectTicks();
    }

    private void detectTicks() {
        System.out.println("Detecting ticks...");

        this.bXaxis.tickPos = detectAxisTicks(this.bXaxis, true);
        this.tXaxis.tickPos = detectAxisTicks(this.tXaxis, true);
        this.lYaxis.tickPos = detectAxisTicks(this.lYaxis, false);
        this.rYaxis.tickPos = detectAxisTicks(this.rYaxis, false);
    }

    /**
     * Tick positions are returned in full-image coordinates along the axis: x for horizontal axes,
     * y for vertical ones.
     */
    private ArrayList<Double> detectAxisTicks(Axis axis, boolean horizontal) {
        ArrayList<Double> ticks = new ArrayList<>();
        if (axis.line.isEmpty()) {
            return ticks;
        }

        // The band half-width is 1/50 of the image size across the axis, with a floor of 8 px; for
        // example, 600 rows gives 12, while 300 rows gives 6, which is raised to 8.
        int margin  = (horizontal) ? src.rows() / 50 : src.cols() / 50;
        if (margin < 8) {
            margin = 8;
        }

        Rect roi = getAxisRect(axis.line, margin);
        // roi.x or roi.y is added back later so positions measured inside the band map to image
        // coordinates.
        int offset = (horizontal) ? roi.x : roi.y;

        Mat img = new Mat(this.src, roi);
        Imgproc.cvtColor(img, img, Imgproc.COLOR_BGR2GRAY);
        if (horizontal) {
            // Transposing a horizontal axis turns its vertical tick marks into horizontal runs, so
            // the same horizontal structuring element and row profile work for both orientations.
            Core.transpose(img, img);
        }
        // Inverting makes dark ink bright. The threshold with C=-2 then keeps pixels brighter than
        // their 3x3 Gaussian-weighted mean plus 2.
        Core.bitwise_not(img, img);
        Imgproc.adaptiveThreshold(img, img, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, 3, -2.0);

        // A rect of width margin/2 (integer division, so 4 for margin 8) and height 1 erodes away
        // everything except horizontal runs at least that long. This removes the thin axis line
        // that runs across the band.
        Size tickSize = new Size(margin / 2, 1);
        Mat  structure = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, tickSize);
        Imgproc.erode(img, img, structure);
        // Averages each row into one column, giving a 1-D profile along the axis where tick rows
        // stand out.
        Core.reduce(img, img, 1, Core.REDUCE_AVG);

        double thresh = 1 / margin;
        double accumulator = 0;
        double total = 0;

        // each run of rows above the threshold is averaged into one tick position
        boolean averaging = false;
        // Each tick is the value-weighted centroid of its run. For example, rows 10, 11 and 12
        // with values 20, 40 and 20 give 880/80 = 11, plus offset.
        for (int i = 0; i < img.rows(); i++) {
            double value = img.get(i, 0)[0];

            if (value > thresh) {
                averaging = true;
                accumulator += i * value;
                total += value;
            } else {
                if (averaging) {
                    ticks.add(offset + (accumulator / total));
                    averaging   = false;
                    accumulator = 0;
                    total       = 0;
                }
            }
        }
        return ticks;
    }

    public Mat showAxes() {
        // Draws on a clone so the source image kept for later detection stays unmarked.
        Mat img = this.src.clone();

        drawAxis(img, this.bXaxis, true, Color.red());
        drawAxis(img, this.tXaxis, true, Color.yellow());
        drawAxis(img, this.lYaxis, false, Color.blue());
        drawAxis(img, this.rYaxis, false, Color.green());

        HighGui.imshow("Axes & ticks", img);
        return img;
    }

    private static void drawAxis(Mat img, Axis axis, boolean horizontal, Color color) {
        final int THICKNESS = 2;
        Imgproc.line(img, axis.line.getPoint1(), axis.line.getPoint2(), color, THICKNESS, Imgproc.LINE_AA, 0);
        for (double tick : axis.tickPos) {
            Point point;
            if (horizontal) {
                // Ticks are drawn on the axis line at y1 for a horizontal axis or x1 for a
                // vertical one, matching how positions were measured.
                point = new Point(tick, axis.line.y1);
            } else {
                point = new Point(axis.line.x1, tick);
            }
            Imgproc.drawMarker(img, point, color);
        }
    }

    /**
     * Grows the box by margin on every side, then clamps it inside the image. The width and height
     * are kept at least 1, and the box always ends at least one pixel short of the far edge. For
     * example, top=bottom=100, left=50, right=550 and margin=12 on a 600x600 image give x=38,
     * y=88, w=524, h=24.
     */
    private static Rect getSafeRect(int top, int bottom, int left, int right, Mat image, int margin) {
        int x = left - margin;
        int y = top - margin;
        int w = right - left + 2 * margin;
        int h = bottom - top + 2 * margin;
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        if (w < 1){
            w = 1;
        }
        if (h < 1){
            h = 1;
        }
        if (x > image.cols() - 2) { x = image.cols() - 2; }
        if (y > image.rows() - 2) { y = image.rows() - 2; }

        if (x + w >= image.cols()) {
            w = image.cols() - x - 1;
        }
        if (y + h >= image.rows()) {
            h = image.rows() - y - 1;
        }

        return new Rect(x, y, w, h);
    }

}
