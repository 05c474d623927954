/*
 * Shows a Mat in a Swing window and turns each mouse press into plot values by passing the pixel
 * position through the four axis scales of the PlotProcessor's ScaleDetective. Non-empty values go
 * to stdout, and a tab-separated row in X1, X2, Y1, Y2 order is appended to the output file when
 * one is set, matching the header line. Every write opens the file in append mode and closes it
 * again, so headers and rows from repeated runs pile up. printPoint and printSeriesToFile read
 * pp.sd, so a PlotProcessor must be set first.
 */
package com.ck.digitaizer.core;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.WindowConstants;

import org.opencv.core.Mat;

/**
 * Auxiliary class, which prints the requested values to stdout and optionally
 * to a text file.
 *
 */
public class TestGUI implements MouseListener
{
	private PlotProcessor pp;
	private String outputFile;

	public TestGUI()
	{
		this(null, null);
	}

	public TestGUI(PlotProcessor p, String of)
	{
		pp = p;
		// The header is written here only if pp already holds a source image, so with the default
		// constructor nothing is written yet.
		setOutputFile(of);
	}

	public void setPlotProcessor(PlotProcessor p)
	{
		pp = p;
	}

	public void setOutputFile(String of)
	{
		outputFile = of;
		printHeaderToFile();
	}

	public void updateImage()
	{
		if (pp == null || !pp.hasSourceImage())
		{
			System.out.println("No loaded image!");
			return;
		}

		// Appends a fresh header for the new image after any rows already in the file.
		printHeaderToFile();
	}

	public void showImage(String title, Mat src)
	{
		JFrame frame = new JFrame(title);
		JLabel imageLabel = createImageLabel(src);
		// After pack the label is sized to the icon, so the mouse coordinates it reports match
		// image pixels.
		imageLabel.addMouseListener(this);
		frame.add(imageLabel);
		frame.pack();
		frame.setVisible(true);
		frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
	}

	private static JLabel createImageLabel(Mat img)
	{
		return new JLabel(new ImageIcon(bufferedImage(img)));
	}

	private static BufferedImage bufferedImage(Mat img)
	{
		// The raster buffer holds cols*rows*channels bytes for these types, and img.get copies the
		// Mat bytes straight into it; for example, a 640x480 BGR image fills 921600 bytes.
		final int type = (img.channels() > 1) ? BufferedImage.TYPE_3BYTE_BGR : BufferedImage.TYPE_BYTE_GRAY;

		BufferedImage image = new BufferedImage(img.cols(), img.rows(), type);
		final byte[] buffer = ((DataBufferByte) (image.getRaster().getDataBuffer())).getData();
		img.get(0, 0, buffer);

		return image;
	}

	private void printScaleValue(String axisTitle, AxisScale as, int pos)
	{
		final String value = as.getValueStringAtPos(pos);
		// An empty string means the scale gave no value, so stdout skips that axis, while the file
		// still writes an empty column.
		if (!value.isEmpty())
		{
			System.out.print(axisTitle + "=" + value + '\t');
		}
	}

	private void printPointToFile(int posX, int posY)
	{
		if (outputFile == null) return;

		try
		{
			BufferedWriter bw = new BufferedWriter(new FileWriter(outputFile, true));
			bw.write(pp.sd.bXscale.getValueStringAtPos(posX));	bw.write('\t');
			bw.write(pp.sd.tXscale.getValueStringAtPos(posX));	bw.write('\t');
			bw.write(pp.sd.lYscale.getValueStringAtPos(posY));	bw.write('\t');
			bw.write(pp.sd.rYscale.getValueStringAtPos(posY));	bw.write('\n');
			bw.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private void printHeaderToFile()
	{
		if (outputFile == null || pp == null || !pp.hasSourceImage()) return;

		try
		{
			BufferedWriter bw = new BufferedWriter(new FileWriter(outputFile, true));
			bw.write(pp.getSourceFilename());
			bw.write("\nX1\tX2\tY1\tY2\n");
			bw.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public void printPoint(int x, int y)
	{
		printScaleValue("X1", pp.sd.bXscale, x);
		printScaleValue("X2", pp.sd.tXscale, x);
		printScaleValue("Y1", pp.sd.lYscale, y);
		printScaleValue("Y2", pp.sd.rYscale, y);
		System.out.println();

		printPointToFile(x, y);
	}

	public void printSeriesToFile(DataSeries data)
	{
		if (outputFile == null) return;

		try
		{
			BufferedWriter bw = new BufferedWriter(new FileWriter(outputFile, true));
			for (Point p : data)
			{
				bw.write(pp.sd.bXscale.getValueStringAtPos(p.x));	bw.write('\t');
				bw.write(pp.sd.tXscale.getValueStringAtPos(p.x));	bw.write('\t');
				bw.write(pp.sd.lYscale.getValueStringAtPos(p.y));	bw.write('\t');
				bw.write(pp.sd.rYscale.getValueStringAtPos(p.y));	bw.write('\n');
			}
			bw.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {}

	@Override
	public void mouseEntered(MouseEvent e) {}

	@Override
	public void mouseExited(MouseEvent e) {}

	@Override
	public void mousePressed(MouseEvent e)
	{
		// The x position feeds both x scales and the y position feeds both y scales.
		printPoint(e.getX(), e.getY());
	}

	@Override
	public void mouseReleased(MouseEvent e) {}
}
