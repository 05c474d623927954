package com.ck.digitaizer.core;

import java.util.HashMap;
import java.util.Map;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.TermCriteria;
import org.opencv.highgui.HighGui;

public class ImageProcessing
{
	
  /**
   * Finds the most common color in the input image, which can be assumed to be
   * the image background color.
   * 
   * @param source Image to process.
   * @return Background color.
   */
  public static Color getBackgroundColor(Mat source)
  {
    HashMap<Color, Integer> colorCounts = getColorCounts(source);

    // Find the most common color (= image background color)
    Map.Entry<Color, Integer> maxColor = null;

    for (Map.Entry<Color, Integer> entry : colorCounts.entrySet()) {
      if (maxColor == null || entry.getValue() > maxColor.getValue()) {
        maxColor = entry;
      }
    }

    return maxColor.getKey();
  } // getBackgroundColor()


  /**
   * Calculates the number of times each distinct color occurs in the input image.
   * 
   * @param source Image to count colors in.
   * @return Hash map (aka dictionary) containing all colors in the input image, each
   * mapped to an integer describing how many times the color occurred in the image.
   */
  public static HashMap<Color, Integer> getColorCounts(Mat source)
  {
    HashMap<Color, Integer> colorCounts = new HashMap<Color, Integer>();
    
    for (int x = 0; x < source.cols(); x++) {
      for (int y = 0; y < source.rows(); y++) {
        Color color = new Color(source.get(y, x));
        
        if (colorCounts.containsKey(color)) {
          int count = colorCounts.get(color) + 1;
          colorCounts.put(color, count);
        }
        else {
          colorCounts.put(color, 1);
        }
      }
    }
    
    return colorCounts;
  } // getColorCounts()


  /**
   * Masks the bits in each byte of the input image so that only the most
   * significant bit of each color channel is kept (values become 0 or 128).
   * 
   * @param source Image to mask.
   * @return Masked image.
   */
  public static Mat maskLastBits(Mat source) 
  {
    Mat img = source.clone();
    img.convertTo(img, CvType.CV_8UC3);
    Mat mat = new Mat(img.rows(), img.cols(), CvType.CV_8UC3, new Scalar(128.0, 128.0, 128.0));
    Core.bitwise_and(img, mat, img);
    return img;
  } // maskLastBits()
  

  
  /**
   * Attempts to reduce the number of colors in the input image using the K-means clustering algorithm.
   * 
   * @param source Image to reduce colors for.
   * @return Image with reduced number of colors.
   */
  public static Mat reduceColorsKMeans(Mat source)
  {
  	Mat img = source.clone();
  	HighGui.imshow("Input for K-means color reduction", source);

    img.convertTo(img, CvType.CV_32F);
    Mat data = img.reshape(1, (int) img.total()); // convert to Nx3 Matrix
    
    // Define criteria of K-means clustering algorithm
  	TermCriteria criteria = new TermCriteria();
  	int attempts = 10; // Attempts of each value of K
  	int maxNGroups = 10; // Maximum value of K tested
  	int flags = Core.KMEANS_PP_CENTERS;
  	Mat centers = new Mat();
    Mat bestLabels = new Mat();
    Scalar bgColor = Color.white();
    Mat reduced = img;

    for (int K = maxNGroups; K > 1; K--) {
    	System.out.println("K-means K=" + K + "...");
    	
    	double compactness = Core.kmeans(data, K, bestLabels, criteria, attempts, flags, centers);
    	System.out.println("   Compactness=" + compactness);

    	int bgColorCount = -1;
    	Mat draw = new Mat((int) img.total(), 1, CvType.CV_32FC3);
    	Mat colors = centers.reshape(3, K); // 3 channel matrix with K rows (K=number of clusters)

    	for (int i = 0; i < K; i++) {
    		Mat mask = new Mat();
    		Core.compare(bestLabels, new Scalar(i), mask, Core.CMP_EQ);
    		Mat col = colors.row(i);

    		// Get the color components of the cluster center
    		double[] d = col.get(0, 0);
    		Scalar color = new Scalar(d[0], d[1], d[2]);
      
    		// Fill image part covered by mask with this color
    		draw.setTo(color, mask);

    		// Find the most occurring color
    		Scalar sum = Core.sumElems(mask);

    		if (sum.val[0] > bgColorCount) {
    			bgColorCount = (int) sum.val[0];
    			bgColor = color;
    		}
    	}
      
    	draw = draw.reshape(3, img.rows());
    	draw.convertTo(draw, CvType.CV_8UC3);
    	reduced = draw;

    	draw = thinning(draw, bgColor);

    	HighGui.imshow("Output", draw);
    	HighGui.waitKey();
    }

  	return reduced;
  } // reduceColorsKMeans()



  
  /**
   * Thins the non-background structures in the image using the Zhang-Suen
   * thinning algorithm.
   * 
   * @param img Image to thin.
   * @param bkgdColor Background color.
   * @return Thinned image.
   */
  public static Mat thinning(Mat img, Scalar bkgdColor)
  {
  	int w = img.cols();
  	int h = img.rows();
  	int c = img.channels();
    byte[] step1 = new byte[w*h*c];
    byte[] step2 = new byte[w*h*c];
    img.get(0, 0, step1);
    img.get(0, 0, step2);
    byte[] pxColor = new byte[c];
    byte[] bgColor = new byte[c];
    for (int i = 0; i < c; i++) {
    	bgColor[i] = (byte)Math.round(bkgdColor.val[i]);
    }

    boolean pixelsChanged = true;
    int maxIter = 5000;
    int iter = 0;

    // Until no pixels have changed
    while (pixelsChanged && iter < maxIter) {
    	pixelsChanged = false;

    	// Step 1 and Step 2
    	for (int s = 0; s < 2; s++) {
    		for (int x = 1; x < w-1; x++) {
    			for (int y = 1; y < h-1; y++) {
    				for (int cc = 0; cc < c; cc++) {
    					pxColor[cc] = step2[(x + y*w)*c + cc];
    				}

    				boolean edge = stepIteration(step2, bgColor, pxColor, x, y, w, h, c, s);

    				if (edge) {
    					for (int cc = 0; cc < c; cc++) {
    						step1[(x + y*w)*c + cc] = bgColor[cc];
    					}
    					pixelsChanged = true;
    				}
    			}
    		}
    		System.arraycopy(step1, 0, step2, 0, step1.length);
    	}

    	iter++;
    }

    if (pixelsChanged) {
    	System.out.println("Warning! Maxmimum number of thinning algorithm iterations reached!");
    }

    Mat output = new Mat(h, w, img.type());
    output.put(0, 0, step2);

    return output;
  } // thinning()


  private static boolean stepIteration(byte[] image, byte[] bg, byte[] pxColor, int x, int y, int w, int h, int c, int step)
  {
  	// Check if the center pixel color is the same as the background color
    if (sameColors(pxColor, bg, c)) {
    	return false;
    }

    int a = 0;  // Number of transitions to a neighbor with the center color
    int b = 0;  // Number of neighbors with the center color

    boolean p2 = true;  // True if the previous neighbor pixel has the same color as the center pixel

    // For each neighbor pixel, compare the color
    for (int n = 0; n < 9; n++) {

    	// Whether this neighbor has the same color as the center pixel
    	boolean isBG = neighborColorIsSame(image, pxColor, x, y, w, h, c, n);

    	if (!p2 && isBG) {
    		a++;
    	}
    	if (isBG && n < 8) {  // index 8 is neighbor 0 again: count it once
    		b++;
    	}
    	p2 = isBG;

    }

    // Continue only if b is between 2 and 6 and a is 1
    if (b < 2 || b > 6 || a != 1) {
    	return false;
    }

    int[][] ns = {{2,4,0,6}, {0,6,2,4}};
    int[] indices = ns[step];
    // Keep the pixel if these neighbors have the center color
    if (neighborColorIsSame(image,  pxColor, x, y, w, h, c, indices[0]) &&
    		neighborColorIsSame(image,  pxColor, x, y, w, h, c, indices[1]) &&
    		(neighborColorIsSame(image,  pxColor, x, y, w, h, c, indices[2]) ||
    				neighborColorIsSame(image,  pxColor, x, y, w, h, c, indices[3]))) {
    	return false;
    }

    return true;
  }  // stepIteration()


  /**
   * Neighbors are indexed in the following way (index 8 is the same as 0):
   * <pre>
   * 7   0   1
   * 6       2
   * 5   4   3
   * </pre>
   * 
   * @param image Source image.
   * @param pxColor Color of the center pixel.
   * @param x X position of center pixel.
   * @param y Y position of center pixel.
   * @param w Image width.
   * @param h Image height.
   * @param c Number of color channels.
   * @param idx Index of neighbor to compare.
   * @return True if neighbor color is the same as the center color.
   */
  private static boolean neighborColorIsSame(byte[] image, byte[] pxColor, int x, int y, int w, int h, int c, int idx)
  {
    int[] xd = new int[9];
    xd[1] = 1;
    xd[2] = 1;
    xd[3] = 1;
    xd[5] = -1;
    xd[6] = -1;
    xd[7] = -1;
    int[] yd = new int[9];
    yd[0] = -1;
    yd[1] = -1;
    yd[3] = 1;
    yd[4] = 1;
    yd[5] = 1;
    yd[7] = -1;
    yd[8] = -1;

    for (int i = 0; i < c; i++) {
      if (pxColor[i] != image[(x + xd[idx] + (y + yd[idx])*w)*c + i]) {
        return false;
      }
    }
    
    return true;
  } // neighborColorIsSame()


  private static boolean sameColors(byte[] pxColor, byte[] bg, int c)
  {
    for (int i = 0; i < c; i++) {
      if (pxColor[i] != bg[i]) {
        return false;
      }
    }
    
    return true;
  } // sameColors()


} // ImageProcessing
