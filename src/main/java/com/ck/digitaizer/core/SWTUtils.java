package com.ck.digitaizer.core;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.IOException;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * Auxiliary class, which converts images between AWT, SWT and OpenCV.
 *
 */
public class SWTUtils
{
	/**
	 * Returns the given image as a buffered image, drawing it into a new one if it isn't one.
	 */
	public static BufferedImage convertAWTImageToBufferedImage(Image img)
	{
		if (img instanceof BufferedImage) return (BufferedImage) img;
		return redraw(img, img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
	}

	/**
	 * Converts the image to an OpenCV image with 8-bit BGR pixels, like <code>Imgcodecs.imread</code> gives.
	 */
	public static Mat bufferedImage2Mat(BufferedImage bi)
	{
		Mat mat = new Mat(bi.getHeight(), bi.getWidth(), CvType.CV_8UC3);
		mat.put(0, 0, bgrBytes(bi));
		return mat;
	}

	/**
	 * Converts the image to SWT image data.
	 */
	public static ImageData convertToSWT(BufferedImage bi)
	{
		return bgrImageData(bi.getWidth(), bi.getHeight(), bgrBytes(bi));
	}

	/**
	 * Scales the image down, keeping its aspect ratio, if it is wider or higher than allowed.
	 * Otherwise returns it as it is.
	 */
	public static ImageData shrinkOversizedImage(ImageData img, int maxWidth, int maxHeight)
	{
		if (img.width <= maxWidth && img.height <= maxHeight) return img;
		double scale = Math.min((double) maxWidth / img.width, (double) maxHeight / img.height);
		return img.scaledTo(Math.max(1, (int) Math.round(img.width * scale)), Math.max(1, (int) Math.round(img.height * scale)));
	}

	/**
	 * Reads an image file with OpenCV, shrunk to fit the given size if needed.
	 * 
	 * @throws IOException if the file can't be read as an image
	 */
	public static ImageData getImageData(String filename, int maxWidth, int maxHeight) throws IOException
	{
		Mat mat = Imgcodecs.imread(filename);
		if (mat.empty()) throw new IOException("Couldn't read image file \"" + filename + "\".");
		byte[] data = new byte[(int) (mat.total() * mat.channels())];
		mat.get(0, 0, data);
		return shrinkOversizedImage(bgrImageData(mat.cols(), mat.rows(), data), maxWidth, maxHeight);
	}

	// The pixels of the image as bytes in B, G, R order, row by row
	private static byte[] bgrBytes(BufferedImage bi)
	{
		if (bi.getType() != BufferedImage.TYPE_3BYTE_BGR)
			bi = redraw(bi, bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
		return ((DataBufferByte) bi.getRaster().getDataBuffer()).getData();
	}

	// A new buffered image of the given type with the image drawn into it
	private static BufferedImage redraw(Image img, int width, int height, int type)
	{
		BufferedImage bi = new BufferedImage(width, height, type);
		Graphics2D g = bi.createGraphics();
		g.drawImage(img, 0, 0, null);
		g.dispose();
		return bi;
	}

	// SWT image data for pixels given as bytes in B, G, R order, row by row
	private static ImageData bgrImageData(int width, int height, byte[] data)
	{
		return new ImageData(width, height, 24, new PaletteData(0xFF, 0xFF00, 0xFF0000), 1, data);
	}
}
