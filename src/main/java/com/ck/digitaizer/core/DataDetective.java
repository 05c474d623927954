/*
 * Turns a chart image into data points. The plot area comes from the axis detective's rectangle. A
 * neural network votes on the plot type over overlapping square tiles. A type-specific OpenCV
 * pipeline then turns the area into a binary mask or into blobs, and their pixel positions become
 * points in a DataSeriesList, shifted back into source-image coordinates by the area's offset. The
 * points are converted into tablesaw tables through the scale detective's axis scales.
 * detectPlotType or setPlotType must run before detectData. The axis and scale detectives must be
 * set before detection and table export, because their fields are read without null checks.
 */
package com.ck.digitaizer.core;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.KeyPoint;
import org.opencv.core.Mat;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.features2d.SimpleBlobDetector;
import org.opencv.features2d.SimpleBlobDetector_Params;
import org.opencv.highgui.HighGui;
import org.opencv.imgproc.Imgproc;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;
import tech.tablesaw.columns.Column;

public class DataDetective
{
	/**
	 * The ids 0 to 4 double as output indices of the plot-type network: detectPlotType maps each
	 * winning index back through withID.
	 */
	public enum PlotType
	{
		UNKNOWN	("Unknown", -1),
		SCATTER	("Scatter", 0),
		LINE	("Line", 1),
		BAR		("Bar", 2),
		H_BAR	("Horizontal bar", 3),
		FILLED	("Filled area", 4);
		
		public String name;
		public int id;
		
		private PlotType(String name, int id)
		{
			this.name = name;
			this.id = id;
		}
		
		/**
		 * Any id with no matching constant, including those beyond the network's labels, falls
		 * back to UNKNOWN.
		 */
		public static PlotType withID(int id)
		{
			for (PlotType type : PlotType.values())
				if (type.id == id)
					return type;
			return UNKNOWN;
		}
		
		/**
		 * UNKNOWN is left out, so this gives only the types that can actually be chosen.
		 */
		public static PlotType[] types()
		{
			return new PlotType[] {SCATTER, LINE, BAR, H_BAR, FILLED};
		}
	}
	
	/**
	 * Shared by every detection step; the pipelines work on clones, so this image is never
	 * modified.
	 */
	private Mat src;
	private PlotType plotType;
	private NeuralNetwork plotTypeModel;
	private AxisDetective ad;
	private ScaleDetective sd;
	/**
	 * Persists across detectData calls unless it is cleared, so several series can be collected.
	 */
	private DataSeriesList data;
	
	public DataDetective()
	{
		this(new Mat());
	}
	
	public DataDetective(Mat source)
	{
		this(source, null, null);
	}
	
	public DataDetective(Mat source, AxisDetective axisDetective, ScaleDetective scaleDetective)
	{
		setSourceImage(source);
		initializePlotTypeModel();
		setDetectives(axisDetective, scaleDetective);
		data = new DataSeriesList();
	}
	
	public void setSourceImage(Mat source)
	{
		src = source;
	}
	
	/**
	 * Clones first, so that the in-place thresholding in the pipelines cannot alter src; the
	 * submatrix still knows its position inside that same-sized clone.
	 */
	public Mat getSubmatrix(Rect roi)
	{
		return src.clone().submat(roi);
	}
	
	/**
	 * Without an axis detective the whole image is used, and the offset later found is (0, 0).
	 */
	public Mat getSubmatrix(int axisMargin)
	{
		if (ad == null)
		{
			System.err.println("DataDetective.getSubmatrix: ad == null!");
			return src.clone();
		}
		return getSubmatrix(ad.getRect(axisMargin));
	}
	
	/**
	 * locateROI writes both the parent size and the ROI's top-left corner into its arguments; only
	 * the corner is kept, and it becomes the shift that DataSeries adds to each point.
	 */
	private Point getOffset(Mat img)
	{
		Point offset = new Point();
		img.locateROI(src.size(), offset);
		return offset;
	}
	
	public Mat getSourceImage()
	{
		return src;
	}
	
	public void setDetectives(AxisDetective axisDetective, ScaleDetective scaleDetective)
	{
		this.ad = axisDetective;
		this.sd = scaleDetective;
	}
	
	public DataSeriesList getData()
	{
		return data;
	}
	
	public PlotType getPlotType()
	{
		return plotType;
	}
	
	public void setPlotType(PlotType plotType)
	{
		this.plotType = plotType;
	}
	
	/**
	 * Resets the type to UNKNOWN; the constructor ignores the load result, so the object is built
	 * even if reading plotType.nn fails.
	 */
	private boolean initializePlotTypeModel()
	{
		plotType = PlotType.UNKNOWN;
		plotTypeModel = new NeuralNetwork();
		return plotTypeModel.readNN("", "plotType.nn");
	}
	
	public PlotType detectPlotType()
	{
		System.out.println("Detecting plot type...");
		Mat img0 = getSubmatrix(-5);
		double w0 = 192;
		// The area is scaled to a width of 192 while keeping its aspect ratio; for example, 300
		// rows by 400 columns gives a height of 144.
		double h0 = (double) img0.rows() / img0.cols() * w0;
		Size size0 = new Size(w0, h0);
		
		final int step = 8;
		final int sectionSize = plotTypeModel.getInputSizeInt();
		
		// Pads the bottom so the height becomes a multiple of step; an already divisible height
		// such as 144 still gets a full 8 extra rows.
		final int padHeight = step - ((int) Math.floor(h0)) % step;

		// The size check uses the area before resizing, so an area whose resized height is below
		// sectionSize yields no tile rows.
		if (img0.rows() >= sectionSize && img0.cols() >= sectionSize)
		{
			Imgproc.resize(img0, img0, size0);
			Core.copyMakeBorder(img0, img0, 0, padHeight, 0, 0, Core.BORDER_CONSTANT, Color.white());
		}
		else
		{
			System.out.println("Too small input image for plot type determination...");
			return PlotType.UNKNOWN;
		}
	
		// Index i of this array colors the tiles that the network assigns to class i in the result
		// map.
		Color[] colors = {Color.red(), Color.blue(), Color.green(), Color.yellow(), Color.purple(), Color.turqouise()};
		Mat result = new Mat(img0.size(), CvType.CV_8UC3);
		int[] nHits = new int[6];
		
		double probCutoff = 0.7;
		// Tiles of sectionSize overlap, moving 8 pixels at a time; for example, 192 columns with
		// 32-pixel tiles give x = 0, 8, ..., 160, which is 21 positions.
		for (int x = 0; x + sectionSize <= img0.cols(); x += step)
			for (int y = 0; y + sectionSize <= img0.rows(); y += step)
			{
				// Check the area that starts with (x, y)
				Mat img = img0.submat(y, y + sectionSize, x, x + sectionSize).clone();
				Mat prob = getPlotTypeProbabilities(img);
				int maxP = getMaxProb(prob, probCutoff);
				// Uniform tiles (empty probabilities) and tiles whose top class is below 0.7 count
				// as no vote.
				if (prob.empty() || maxP < 0)
					fillSquare(result, x, y, sectionSize, Color.white());
				else
				{
					fillSquare(result, x, y, sectionSize, colors[maxP]);
					nHits[maxP]++;
				}
			}
		
		// Let's do a poor man's unification
		int maxHits = 0;
		PlotType maxPlotType = PlotType.UNKNOWN;
		for (int i = 0; i < plotTypeModel.getNumLabels(); i++)
			if (nHits[i] > maxHits)
			{
				maxHits = nHits[i];
				maxPlotType = PlotType.withID(i);
			}
		if (maxPlotType == PlotType.UNKNOWN)
			System.out.println("Could not find enough data in image for plot type determination...");
		else
		{
			plotType = maxPlotType;
			System.out.println("DataDetective thinks the plot type is " + plotType.name);
		}
		return maxPlotType;
	}
	
	public DataSeries detectData()
	{
		return detectData(true);
	}
	
	public DataSeries detectData(boolean clearCurrentData)
	{
		if (clearCurrentData)
			data.clear();
		// The offset is set before the pipeline runs, because every addPoint call adds it to the
		// point's coordinates.
		Mat img = getSubmatrix(-5);
		Point offset = getOffset(img);
		data.setOffset((int) offset.x, (int) offset.y);
		DataSeries dataSeries = null;
		switch (plotType)
		{
		case UNKNOWN:
			System.out.println("Plot type has not yet been determined.");
			return null;
		case SCATTER:
			dataSeries = detectScatterData(img);
			break;
		case LINE:
			dataSeries = detectLineData(img);
			break;
		case BAR:
			dataSeries = detectBarData(img, true);
			break;
		case H_BAR:
			dataSeries = detectHBarData(img);
			break;
		case FILLED:
			dataSeries = detectFilledAreaData(img);
			break;
		default:
			System.out.println("Unknown plot type!");
			return null;
		}
		System.out.println("Found " + dataSeries.size() + " data points.");
		return dataSeries;
	}
	
	private DataSeries detectScatterData(Mat img)
	{
		System.out.println("Detecing scatter plot data...");
		// Otsu thresholding followed by inversion makes the dark symbols white on black, as the
		// blob detector is used here.
		Imgproc.cvtColor(img, img, Imgproc.COLOR_BGR2GRAY);
		Imgproc.threshold(img, img, 0, 255, Imgproc.THRESH_OTSU);
		Core.bitwise_not(img, img);
		// 1. Erode with a vertical line 3 pixels in length.
		// 2. Erode with a horizontal line 3 pixels in length.
		// 3. Blob detection.
		// 4. Repeat the blob detection after each erosion with a square mask (3 pixels).

		Mat kernel1 = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(1, 3));
		Imgproc.erode(img, img, kernel1);
		Mat kernel2 = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3, 1));
		Imgproc.erode(img, img, kernel2);
		SimpleBlobDetector_Params params = new SimpleBlobDetector_Params();
		params.set_filterByArea(false);
		params.set_filterByCircularity(false);
		params.set_filterByColor(false);
		params.set_filterByConvexity(false);
		params.set_filterByInertia(false);
		SimpleBlobDetector detector = SimpleBlobDetector.create(params);
		// Get all keypoints together
		MatOfKeyPoint keypoints = new MatOfKeyPoint();
		ArrayList<KeyPoint> allKeypoints = new ArrayList<KeyPoint>();
		// Keep track of the erosion stage where most blobs vanish to estimate the symbol size
		int lastNBlobs = 0, currNBlobs = 0, nBlobsLost = 0, maxBlobsLost = 0;
		int currStage = 0, maxBlobsLostStage = 0;
		// Each pass detects blobs, then erodes with a 3x3 square. The stage where the blob count
		// drops most suggests the symbol size. Keypoints from all stages are pooled, and
		// duplicates are removed afterwards.
		do
		{
			detector.detect(img, keypoints);
			List<KeyPoint> list = keypoints.toList();
			allKeypoints.addAll(list);
			currNBlobs = list.size();
			nBlobsLost = lastNBlobs - currNBlobs;
			if (nBlobsLost > maxBlobsLost)
			{
				maxBlobsLost = nBlobsLost;
				maxBlobsLostStage = currStage;
			}
			lastNBlobs = currNBlobs;
			currStage++;
			Size size = new Size(3, 3);
			Mat kernel3 = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, size);
			Imgproc.erode(img, img, kernel3);
		} while (!keypoints.empty());
		// For example, the biggest loss at stage 2 gives 4 * 2 - 2 = 6; the value is only printed.
		int symbolSize = 4 * maxBlobsLostStage - 2;
		System.out.println("Symbol size: " + symbolSize);
		DataSeries dataSeries = data.add("Data series");
		dataSeries.addPoints(allKeypoints);
		// Replaces the series in data with a deduplicated copy, matching points on exact pixels or
		// shared categories.
		data.removeDataDuplicates(dataSeries, sd.bXscale, sd.lYscale);
		return dataSeries;
	}
	
	private DataSeries detectLineData(Mat img)
	{
		System.out.println("Detecing line plot data...");
		Color bgColor = ImageProcessing.getBackgroundColor(img);
		final int channels = img.channels();
		System.out.println("Background color: " + bgColor);
		// Dark backgrounds are inverted, so the threshold below always treats the background as
		// the bright side.
		if (bgColor.getAverage(channels) < 128) // Convert into bright background
		{
			Core.bitwise_not(img, img);
			bgColor.invert(channels);
		}
		// With a white background the cutoff is 205, so per channel only values above 205 become
		// 255 and everything darker becomes 0.
		Imgproc.threshold(img, img, bgColor.getMinComponent(channels)-50, 255, Imgproc.THRESH_BINARY);
		Mat lineData = ImageProcessing.thinning(img, bgColor);
		// The filled-area path arrives already single-channel, so the grey conversion is skipped
		// there.
		if (channels == 3)
			Imgproc.cvtColor(lineData, lineData, Imgproc.COLOR_BGR2GRAY);
		// The inverted threshold turns the dark thinned line into the 255 pixels that
		// addMaskedData collects.
		Imgproc.threshold(lineData, lineData, 128, 255, Imgproc.THRESH_BINARY_INV);
		DataSeries dataSeries = data.add("Data series");
		addMaskedData(dataSeries, lineData);
		data.removeDataDuplicates(dataSeries, sd.bXscale, sd.lYscale);
		return dataSeries;
	}
	
	private DataSeries detectBarData(Mat img, boolean removeDuplicates)
	{
		System.out.println("Detecing bar plot data...");
		Imgproc.cvtColor(img, img, Imgproc.COLOR_BGR2GRAY);
		Core.bitwise_not(img, img);
		// With a negative C, only pixels at least 2 above their 3x3 Gaussian-weighted mean stay
		// white, which keeps edges and thin lines.
		Imgproc.adaptiveThreshold(img, img, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, 3, -2);
		// Eroding with a horizontal bar keeps only runs at least this wide, such as bar tops; an
		// 800-column source gives a width of 16.
		final int structureWidth = Math.max(src.cols() / 50, 2);
		Size size1 = new Size(structureWidth, 1);
		Mat kernel1 = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, size1);
		Imgproc.erode(img, img, kernel1);
		DataSeries dataSeries = data.add("Data series");
		addMaskedData(dataSeries, img);
		if (removeDuplicates)
			data.removeDataDuplicates(dataSeries, sd.bXscale, sd.lYscale);
		return dataSeries;
	}
	
	private DataSeries detectHBarData(Mat img)
	{
		System.out.println("Detecing horizontal bar plot data - transposing...");
		// The image and the offset are both transposed, so horizontal bars become vertical ones.
		// Swapping the stored points back then yields source coordinates. The offset stays
		// transposed until the next detectData call resets it.
		Core.transpose(img, img);
		data.transposeOffset();
		DataSeries dataSeries = detectBarData(img, false);
		dataSeries.transpose();
		data.removeDataDuplicates(dataSeries, sd.bXscale, sd.lYscale);
		return dataSeries;
	}
	
	private DataSeries detectFilledAreaData(Mat img)
	{
		System.out.println("Detecing filled area plot data - applying adaptive threshold...");
		// The inverted adaptive threshold leaves a single-channel outline of the filled region,
		// which the line pipeline then thins.
		Imgproc.cvtColor(img, img, Imgproc.COLOR_BGR2GRAY);
		Core.bitwise_not(img, img);
		Imgproc.adaptiveThreshold(img, img, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C,
				Imgproc.THRESH_BINARY_INV, 3, -2);
		return detectLineData(img);
	}
	
	public boolean hasData()
	{
		for (DataSeries series : data)
			if (series.size() > 0)
				return true;
		return false;
	}
	
	public ArrayList<Table> getDataTables()
	{
		ArrayList<Table> tables = new ArrayList<Table>();
		for (DataSeries series : data)
			tables.add(getDataTable(series));
		return tables;
	}
	
	public Table getDataTable(DataSeries series)
	{
		// One column is built per axis, and an axis without a scale gives null, which is skipped
		// when the table is assembled.
		Column<?> bXcol = getColumnData(series, ad.bXaxis, sd.bXscale, true, false);
		Column<?> lYcol = getColumnData(series, ad.lYaxis, sd.lYscale, false, false);
		Column<?> tXcol = getColumnData(series, ad.tXaxis, sd.tXscale, true, true);
		Column<?> rYcol = getColumnData(series, ad.rYaxis, sd.rYscale, false, true);
		
		Table table = Table.create(series.name);
		safeAddColumnToTable(table, bXcol);
		safeAddColumnToTable(table, lYcol);
		safeAddColumnToTable(table, tXcol);
		safeAddColumnToTable(table, rYcol);
		return table;
	}
	
	protected static Column<?> getColumnData(DataSeries series, Axis axis, AxisScale scale,
			boolean isXAxis, boolean isSecAxis)
	{
		if (!scale.hasScale())
			return null;
		// A blank axis title becomes "X" or "Y", with "2" appended for the top and right axes.
		String title = axis.title;
		if (title.isBlank())
		{
			title = isXAxis ? "X" : "Y";
			if (isSecAxis)
				title += "2";
		}
		// Categorical scales give string categories at each point's position; other scales give
		// numeric values converted from the pixel position.
		if (scale.getScaleType() == AxisScale.ScaleType.CATEGORICAL)
		{
			StringColumn catCol = StringColumn.create(title);
			for (java.awt.Point point : series)
				if (isXAxis)
					catCol.append(scale.getCategoryAtPos(point.x));
				else
					catCol.append(scale.getCategoryAtPos(point.y));
			return catCol;
		}
		else
		{
			DoubleColumn numCol = DoubleColumn.create(title);
			
			for (java.awt.Point point : series)
				if (isXAxis)
					numCol.append(scale.getValueAtPos(point.x));
				else
					numCol.append(scale.getValueAtPos(point.y));
			return numCol;
		}
	}
	
	private boolean safeAddColumnToTable(Table table, Column<?> col)
	{
		if (col == null)
			return false;
			
		// Check for name duplicates...
		while (table.containsColumn(col.name()))
			col.setName(col.name() + "_");
		table.addColumns(col);
		return true;
	}
	
	/**
	 * Scans column by column, so points are added ordered by x and then by y; only pixels whose
	 * first channel is exactly 255 count.
	 */
	public static void addMaskedData(DataSeries series, Mat img)
	{
		double[] point = new double[1];
		for (int i = 0; i < img.cols(); i++)
			for (int j = 0; j < img.rows(); j++)
			{
				point = img.get(j, i); // Remember y goes first!
				if (point[0] == 255)
					series.addPoint(i, j);
			}
	}
	
	private static void fillSquare(Mat img, int x, int y, int size, Scalar color)
	{
		Imgproc.rectangle(img, new Point(x, y), new Point(x + size, y + size), color, -1);
	}
	
	private Mat getPlotTypeProbabilities(Mat section)
	{
		Mat img = new Mat();
		Imgproc.cvtColor(section, img, Imgproc.COLOR_BGR2GRAY);
		if (isUnicolored(img))
			return new Mat();
		return plotTypeModel.run(img);
	}
	
	private static boolean isUnicolored(Mat img)
	{
		Core.MinMaxLocResult minmax = Core.minMaxLoc(img);
		if (minmax.maxVal - minmax.minVal < 1.0)
			return true;
		else
			return false;
	}
	
	/**
	 * prob is read as one row of class probabilities, so the column of the maximum is the class
	 * index.
	 */
	private static int getMaxProb(Mat prob, double cutoff)
	{
		Core.MinMaxLocResult minmax = Core.minMaxLoc(prob);
		if (minmax.maxVal < cutoff)
			return -1;
		else
			return (int) minmax.maxLoc.x;
	}
	
	public Mat showData()
	{
		// The points already carry the offset, so they line up with the full source image.
		Mat img = src.clone();
		for (DataSeries series : data)
			for (java.awt.Point point : series)
				Imgproc.drawMarker(img, new Point(point.x, point.y), Color.red(),
						Imgproc.MARKER_DIAMOND, 10);
		HighGui.imshow("Data points", img);
		return img;
	}
}
