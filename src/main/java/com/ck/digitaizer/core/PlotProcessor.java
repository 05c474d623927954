package com.ck.digitaizer.core;

import java.util.ArrayList;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

import tech.tablesaw.api.Table;

/**
 * DigitAIzer object used to analyze a plot image.
 */
public class PlotProcessor
{

  // Load OpenCV binaries
  static
  {
    // Runs when the class is first used, before any Mat is created in the constructors.
    System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
  }


  private String sourceFilename;
  private Mat src;

  public AxisDetective ad;
  public TextDetective td;
  public ScaleDetective sd;
  public DataDetective dd;


  /**
   * Creates a new plot processor object with all its subcomponents initialized
   * to their default values and an image not loaded.
   */
  public PlotProcessor()
  {
    // Starts with an empty Mat, so hasSourceImage() is false until an image is loaded.
    this(new Mat());
  } // PlotProcessor()


  /**
   * Creates a new plot processor object from a source image file.
   * 
   * @param filename Source image filename.
   */
  public PlotProcessor(String filename)
  {
    // The detectives do not exist yet, so setSourceImage only stores the image;
    // createNewDetectives then builds them with it.
    loadSourceImage(filename);
    createNewDetectives();
  } // PlotProcessor()


  /**
   * Creates a new plot processor object from a source image.
   * 
   * @param source Source image.
   */
  public PlotProcessor(Mat source)
  {
    sourceFilename = "";
    setSourceImage(source);
    createNewDetectives();
  } // PlotProcessor()


  /**
   * Loads a source image from file.
   * 
   * @param filename The filename of the image to be loaded.
   * @return True if an image was loaded, otherwise false.
   */
  public boolean loadSourceImage(String filename)
  {
    if (filename == null) return false;

    System.out.print("Loading image file \"" + filename + "\"... ");
    Mat img = Imgcodecs.imread(filename);

    // imread returns an empty Mat when the file is missing or unreadable; the previous image and
    // filename are kept.
    if (img.empty()) {
      System.out.println("Failed!");
      return false;
    }

    sourceFilename = filename;
    setSourceImage(img);

    System.out.println("Success!");

    return true;
  } // loadSourceImage()


  /**
   * Creates new detective objects, used to analyze the image.
   */
  private void createNewDetectives()
  {
    // Order matters: ScaleDetective needs ad and td, DataDetective needs ad and sd.
    ad = new AxisDetective(src);
    td = new TextDetective(src);
    sd = new ScaleDetective(src, ad, td);
    dd = new DataDetective(src, ad, sd);
  } // createNewDetectives()


  /**
   * Sets image processing object image.
   * 
   * @param source New source image.
   */
  public void setSourceImage(Mat source)
  {
    this.src = source;

    // Existing detectives are kept and only given the new image.
    if (ad != null) ad.setSourceImage(source);
    if (td != null) td.setSourceImage(source);
    if (sd != null) sd.setSourceImage(source);
    if (dd != null) dd.setSourceImage(source);
  } // setSourceImage()


  /**
   * Gets a reference to the source image.
   * 
   * @return Source image matrix, an empty matrix if none is loaded.
   */
  public Mat getSourceImage()
  {
    return src;
  } // getSourceImage()


  /**
   * Gets the filename of the source image, an empty string if the
   * processor was created from an image matrix.
   * 
   * @return Source image filename.
   */
  public String getSourceFilename()
  {
    return sourceFilename;
  } // getSourceFilename()


  /**
   * Determines whether an image is loaded and not empty.
   *
   * @return True if an image is loaded, otherwise false.
   */
  public boolean hasSourceImage()
  {
    if (src == null || src.empty()) {
      return false;
    }

    return true;
  } // hasSourceImage()


  /**
   * Automatically process a plot image. The following steps are performed in sequence:
   * <ol>
   *    <li>Detect text</li>
   *    <li>Recognize the detected text</li>
   *    <li>Detect lines representing axes</li>
   *    <li>Map pixels of axes to calibrated axis scales based on the text detected</li>
   *    <li>Detect plot type and data</li>
   * </ol>
   * 
   * @return List of data tables representing detected data.
   */
  public ArrayList<Table> autoProcess()
  {
    // Text detective (text area boxes, text reading)
    td.detectText();
    // Text is read and axes found before scales are detected, since sd was built with ad and td.
    td.recognizeText();
    
    // Axis detective
    ad.detectAxes();
    sd.detectAxisScales();

  	// Data detective
  	dd.detectPlotType();
  	dd.detectData();

    return getDataTables();
  } // autoProcess()


  public ArrayList<Table> getDataTables()
  {
    return dd.getDataTables();
  } // getDataTables()


} // PlotProcessor
