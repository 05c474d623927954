package com.ck.digitaizer.core;

import java.awt.FileDialog;
import java.awt.Frame;
import java.util.ArrayList;

import org.opencv.highgui.HighGui;

import tech.tablesaw.api.Table;

/**
 * DigitAIzer main class. Shows a dialog for selecting a plot image and
 * processes it.
 */
public class DigitAIzerMain
{

	/**
	 * Shows a dialog for opening an image file. When an image file is selected,
	 * it is processed automatically and the detected data tables are printed
	 * to the console.
	 *
	 * @param args Not used.
	 */
	public static void main(String[] args) 
	{
		System.out.println("--- DigitAIzer ---");

		// Show dialog popup for opening file
		Frame frame = null;
		FileDialog fd = new FileDialog(frame, "Open plot image file", FileDialog.LOAD);
		fd.setDirectory("");
		fd.setFile("*.png;*.jpg;*.jpeg;*.bmp;*.tiff;*.tif;*.webp");
		fd.setVisible(true);

		// getFile() is null when the dialog is cancelled, and processing is skipped.
		String filename = fd.getFile();
		String pathname = fd.getDirectory();

		// Process the image and extract the data
		PlotProcessor pp = new PlotProcessor();
		ArrayList<Table> tables = null;

		if (filename != null) {
			if (pp.loadSourceImage(pathname + filename)) {
				tables = pp.autoProcess();
				for (Table table : tables) {
					System.out.println(table.print());
				}
			}
		}

		// Blocks until a key is pressed so any OpenCV windows stay visible.
		HighGui.waitKey();
		System.out.println("Exiting...");
		// Exits explicitly because the AWT dialog leaves threads running.
		System.exit(0);
  } // main()

}
