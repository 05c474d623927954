package com.ck.digitaizer.core;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.dnn.TextDetectionModel_DB;
import org.opencv.dnn.TextRecognitionModel;
import org.opencv.highgui.HighGui;
import org.opencv.imgproc.Imgproc;

/**
 * Object which detects and extracts the text in the plot image.
 *
 */
public class TextDetective
{
	/**
	 * Source image, from which the text is detected.
	 */
	private Mat src;

	/**
	 * All detected bounding boxes of text areas in the src image.
	 */
	public TextLabelList textLabels;

	/**
	 * Text detection DB model.
	 *
	 * @see TextDetectionModel_DB
	 */
	private TextDetectionModel_DB detectionModel;

	/**
	 * CRNN holistic text recognition model.
	 *
	 * @see TextRecognitionModel
	 */
	private TextRecognitionModel recognitionModel;

	/**
	 * Default constructor, uses empty image.
	 */
	public TextDetective()
	{
		this(new Mat());
	}

	/**
	 * Constructor which sets the source image.
	 *
	 * @param source The plot image from which the text is detected.
	 * 				 An empty (NULL) image can be set initially, but needs to
	 * 				 be changed to a valid one when the processing is done.
	 */
	public TextDetective(Mat source)
	{
		setSourceImage(source);
		textLabels	= new TextLabelList();
		initializeTextDetectionModel();
		initializeTextRecognitionModel();
	}

	/**
	 * Method used to change the source image of the object.
	 */
	public void setSourceImage(Mat source)
	{
		src	= source;
	}

	/**
	 * Get the source image, i.e. the plot from which the detection is
	 * performed.
	 *
	 * @return A Mat object containing the source image.
	 */
	public Mat getSourceImage()
	{
		return src;
	}

	/**
	 * Initialize and set up the text detection part of the object.
	 * Always called by the constructor.
	 */
	private void initializeTextDetectionModel()
	{
		// The model file is resolved relative to the working directory.
		detectionModel = new TextDetectionModel_DB("DB_IC15_resnet50.onnx");

		float binaryThreshold 	  = 0.3f;
		float polygonThreshold	  = 0.5f;
		int maxCandidates		  = 200;
		double unclipRatio		  = 2.0;
		detectionModel.setBinaryThreshold(binaryThreshold)
					  .setPolygonThreshold(polygonThreshold)
					  .setMaxCandidates(maxCandidates)
					  .setUnclipRatio(unclipRatio);

		// OpenCV computes (pixel - mean) * scale, which maps 0..255 onto -1..1.
		double scale = 1.0/127.5;
		Scalar mean  = new Scalar(127.5, 127.5, 127.5);
		// Every input image is resized to 1280x736 (width, height) for the network.
		Size size    = new Size(1280, 736);
		detectionModel.setInputParams(scale, size, mean);
	}

	/**
	 * Initialize and set up the text recognition part of the object.
	 * This has to be called only once, already in the constructor.
	 */
	public void initializeTextRecognitionModel()
	{
		recognitionModel = new TextRecognitionModel("crnn_cs.onnx");
		// The vocabulary holds one symbol per line. Its order must match the model's output
		// classes for CTC decoding to yield the right characters.
		recognitionModel.setDecodeType("CTC-greedy");

		ArrayList<String> vocabulary = new ArrayList<>();
		try
		{
			BufferedReader br = new BufferedReader(new FileReader("alphabet_94.txt"));
			String line = br.readLine();

			while (line != null)
			{
				vocabulary.add(line);
				line = br.readLine();
			}
			br.close();
		}
		catch (Exception e)
		{
			System.out.println("Couldn't read text recognition vocabulary file!");
			e.printStackTrace();
			// Rethrowing makes construction fail, so no detective exists without a vocabulary.
			throw new IllegalStateException("Couldn't read text recognition vocabulary file!", e);
		}

		recognitionModel.setVocabulary(vocabulary);

		double scale = 1.0/127.5;
		Scalar mean  = new Scalar(127.5, 127.5, 127.5);
		// Each text crop is resized to 100x32 before recognition.
		Size size    = new Size(100, 32);
		recognitionModel.setInputParams(scale, size, mean);
	}

	/**
	 * Detects all text areas in the given image.
	 * Uses the DB_IC15_resnet50 dnn.
	 *
	 * @see TextDetectionModel_DB
	 */
	public void detectText()
	{
		System.out.println("Detecting text...");
		ArrayList<MatOfPoint> textMOPs = new ArrayList<>();
		detectionModel.detect(src, textMOPs);
		// The label list is replaced, so any recognized text is lost; recognizeText must be run
		// again afterwards.
		textLabels = convertTextRegions(textMOPs);
	}

	/**
	 * Uses the CRNN "holistic" recognition model to decode the text in the
	 * previously detected text regions.
	 */
	public void recognizeText()
	{
		System.out.println("Recognizing text...");
		for (TextLabel label : textLabels)
		{
			// The sub-matrix shares data with src. Its box must lie inside the image, which the
			// clamping in getMOPExtreme guarantees.
			Mat img = new Mat(src, label.textBox);
			String text = recognitionModel.recognize(img);
			label.text = text;
		}

		// This opens a display window on every call.
		showText();
		System.out.println("Done!");
	}

	/**
	 * Shows the text regions detected in the TextDetective::detectText()
	 * method, as a red box (without the actual text).
	 *
	 * @return The Mat object containing the text bounding boxes, for
	 * easier debugging.
	 */
	public Mat showTextRegions()
	{
		final Mat img = src.clone();

		for (TextLabel label : textLabels)
		{
			Imgproc.rectangle(img, label.textBox, new Scalar(0.0, 0.0, 255.0), 2);
		}
		HighGui.imshow("Text Detection", img);

		return img;
	}

	/**
	 * Shows the text regions and the recognized text, the regions as red
	 * bounding boxes and the text in blue.
	 *
	 * @return The Mat object containing the text bounding boxes, for
	 * easier debugging.
	 */
	public Mat showText()
	{
		final Mat img = src.clone();

		for (TextLabel label: textLabels)
		{
			Imgproc.rectangle(img, label.textBox, new Scalar(0.0, 0.0, 255.0), 2);
			Imgproc.putText(img, label.text, label.textBox.tl(), Imgproc.FONT_HERSHEY_PLAIN, 1.0, new Scalar(255.0, 0.0, 0.0));
		}
		HighGui.imshow("Text Recognition", img);

		return img;
	}

	/**
	 * Helper function to convert the MatOfPoints extracted from the DB text
	 * detection to a list of simple bounding boxes (Rects).
	 *
	 * @param mops The list of MatOfPoints.
	 *
	 * @return The bounding boxes as a list of TextLabels with empty text.
	 */
	private TextLabelList convertTextRegions(ArrayList<MatOfPoint> mops)
	{
		TextLabelList list = new TextLabelList();

		for (MatOfPoint mop : mops)
		{
			// Each detected polygon becomes its axis-aligned bounding box clamped to the image,
			// with text always marked horizontal. Corners whose x spans 10..50 give x = 10 and
			// width 40.
			list.add(new TextLabel(new Rect(new Point(getMOPExtreme(mop, false, 0, src),
																				getMOPExtreme(mop, false, 1, src)),
																				new Point(getMOPExtreme(mop, true,  0, src),
																				getMOPExtreme(mop, true,  1, src))),
				"", true));
		}
		return list;
	}

	/**
	 * Helper function to extract the minimum and maximum x and y coordinates
	 * from a given MOP.
	 *
	 * @param mop Source MOP.
	 * @param maximum True if the maximum extreme is desired, false otherwise.
	 * @param dim 0 if x-coordinate is desired, 1 for y coordinate.
	 * @param img The image in question, used to determine the max-limits of
	 *            the coordinate.
	 */
	private static double getMOPExtreme(MatOfPoint mop, boolean maximum, int dim, Mat img)
	{
		// Only the first four points of the polygon are read. Maxima are clamped to the last row
		// or column, and minima to 0.
		if (maximum)
		{
			int imgMax = (dim == 1) ? img.rows()-1 : img.cols()-1;
			
			return Math.min(
					Math.max
						(
							Math.max
							(
								Math.max
								(
									mop.get(0,0)[dim],
									mop.get(1,0)[dim]
								),
								mop.get(2,0)[dim]
							),
							mop.get(3,0)[dim]
						), imgMax
					);
		}
		
		return Math.max
				(
					Math.min
					(
						Math.min
						( 
							Math.min
							(
								mop.get(0,0)[dim],
								mop.get(1,0)[dim]
							),
							mop.get(2,0)[dim]
						),
						mop.get(3,0)[dim]
					), 0
				);
	}
}
