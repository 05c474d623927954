package com.ck.digitaizer.core;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.opencv.core.CvException;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.dnn.Dnn;
import org.opencv.dnn.Net;

/**
 * Neural network object used when digitizing data points.
 */
public class NeuralNetwork
{
	
  /**
   * Set by readNN; -1 and null mean no file was read yet.
   */
  public double scaleFactor = -1.0;
  public Scalar mean = null;
  public Size inputSize = null;
  
  
  private int n = -1;
  private ArrayList<String> labels = null;
  private Net net = null;
  

	/**
	 * Creates a default neural network object, which is not initialized with any
	 * parameters.
	 */
	public NeuralNetwork()
	{
	}
	
	
	/**
	 * Reads a neural network description file containing the model filename,
	 * scale factor, mean, input size and labels, and loads the model.
	 * 
	 * @param pathname Directory where the neural network file is located.
	 * @param filename Name of the neural network file to read.
	 * @return True if a new neural network was read from file, otherwise false.
	 */
	public boolean readNN(String pathname, String filename)
	{
		String tfname = "";
		
		try {
			// Read file
			BufferedReader br = new BufferedReader(new FileReader(pathname + filename));

			// Expected layout, one value per line: model filename relative to the same directory,
			// scale factor, mean, square input size, label count n, then n labels.
			tfname = br.readLine();
			scaleFactor = Double.parseDouble(br.readLine());
			double m = Double.parseDouble(br.readLine());
			// A single mean value, held in the first component of the Scalar.
			mean = new Scalar(m);
			double s = Double.parseDouble(br.readLine());
			inputSize = new Size(s, s);

			n = Integer.parseInt(br.readLine());
			labels = new ArrayList<String>();
			for (int i = 0; i < n; i++) {
				labels.add(br.readLine());
			}

			br.close();
			
			// net is assigned last, so isInitialized() turns true only after the file and the
			// model both loaded.
			net = Dnn.readNetFromTensorflow(pathname + tfname);
			return true;
		}
		catch (FileNotFoundException e) {
			System.out.println("Could not open neural network file \"" + filename + "\"!");
			e.printStackTrace();
			return false;
		}
		catch (IOException e) {
			System.out.println("Could not read neural network file \"" + filename + "\"!");
			e.printStackTrace();
			return false;
		}
		catch (CvException e) {
			System.out.println("Could not open Tensorflow model \"" + tfname + "\"!");
			e.printStackTrace();
			return false;
		}
	}
	
	
	/**
	 * Run classification on the input matrix. 
	 * @param image Image to classify.
	 * @return Network output.
	 */
	public Mat run(Mat image)
	{
		// Resizes to inputSize without cropping or channel swap, subtracts mean and multiplies by
		// scaleFactor; requires a successful readNN.
		Mat blob = Dnn.blobFromImage(image, scaleFactor, inputSize, mean, false, false);
		net.setInput(blob);
		return net.forward();
	}
	
	
	public int getInputSizeInt()
	{
		return (int)inputSize.width;
	}
	
	
	public int getNumLabels()
	{
		// -1 until a file is read.
		return n;
	}
	
	
	/**
	 * Returns null for an index outside the label list or before a file is read.
	 */
	public String getLabel(int n)
	{
		if (labels != null && n >= 0 && n < labels.size()) {
			return labels.get(n);
		}
		
		return null;
	}


	public boolean isInitialized()
	{
		if (net != null) {
			return true;
		}
		
		return false;
	}

	
} // NeuralNetwork
