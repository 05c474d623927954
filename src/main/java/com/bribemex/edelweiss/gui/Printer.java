package com.bribemex.edelweiss.gui;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.IncompatibleItemException;
import com.bribemex.edelweiss.gui.imageexport.ImageExportFunction;
import com.bribemex.edelweiss.gui.imageexport.ImageExporter;
import com.bribemex.edelweiss.gui.imageexport.ImageSize;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/** Prints an item to a physical printer.
 */
public class Printer implements Printable {
	/** The tree node representing the item to print.
	 */
	private DataTreeNode node;
	
	/** True if the item to print is a plot.
	 */
	private boolean plot;
	
	/** The size of the page margins.
	 */
	private static final int margin = 42;
	
	/** The width of a tab in the printing text.
	 */
	private static final int tabWidth = 28;
	
	/** The space between columns in the printing table.
	 */
	private static final int colSpacing = 28;
	
	/** The space between rows in the printing table.
	 */
	private static final int rowSpacing = 5;
	
	/** The space between the horizontal lines in the tables and their cell texts.
	 */
	private static final int cellMargin = 2;
	
	/** The horizontal drawing point.
	 */
	private int x;
	
	/** The vertical drawing point.
	 */
	private int y;
	
	/** The page number.
	 */
	private int page;
	
	/** The page number to print.
	 */
	private int currentPage;
	
	/** The height of the current font.
	 */
	private int fontHeight;
	
	/** The size of one page inside the margins, not to be confused with the image size or the maximum image size.
	 */
	private int pageWidth, pageHeight;
	
	/** The temporary image file to which a plot is exported before printing.
	 */
    private static final String imageTempFile = new File(System.getProperty("java.io.tmpdir"), "plot.png").getPath();

	/** Create a Printer for the specified node.
	 * @param node   this node must be an item, not a folder.
	 * @param plot   true if the item to print is a plot; it will be exported as a PNG image.
	 */
	public Printer(DataTreeNode node, boolean plot) throws IncompatibleItemException {
		if (node == null || node.isFolder())
			throw new IncompatibleItemException("Open an item to print.");
		this.node = node;
		this.plot = plot;
		
		if (plot) {
			ImageExporter exporter = new ImageExporter(ImageExporter.Format.PNG, false, ImageSize.Size.WINDOW, 0, 0);
			exporter.setFilename(imageTempFile);
			exporter.exportPlotAsImage(node);
		}
	}
	
 /** Prints a specific page of a PrinterJob.
  */
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
		Message.log(Message.Type.VERBOSE, "Printing page " + pageIndex + "...");
		currentPage = pageIndex;
		Graphics2D g2d = (Graphics2D) graphics;
		g2d.translate(pageFormat.getImageableX() + margin, pageFormat.getImageableY() + margin);
		
		pageWidth = (int) Math.floor(pageFormat.getImageableWidth()) - 2 * margin;
		pageHeight = (int) Math.floor(pageFormat.getImageableHeight()) - 2 * margin;
		FontMetrics fm = g2d.getFontMetrics();
		fontHeight = fm.getHeight();
		
		// Header.
		x = pageWidth / 2;
		y = -margin / 2;
		drawString(g2d, fm, node.getTitle(), 1, 1);
		
		// Footer.
		y = pageHeight + margin / 2;
		drawString(g2d, fm, "Page " + (currentPage + 1), 1, 1);
		
		// Print the contents.
		page = 0;
		if (plot)
			printPlot(g2d);
		else if (node.isDataFrame())
			printTable(g2d, fm);
		else if (node.isEditableText())
			printText(g2d, fm);
		else
			throw new PrinterException("Cannot print that item.");
		
		if (page < currentPage) {
			Message.log(Message.Type.INFO, "Printer done! (Reached the end of the print area.)");
			return Printable.NO_SUCH_PAGE;
		}
		Message.log(Message.Type.VERBOSE, "Done printing page.");
		return Printable.PAGE_EXISTS;
	}
	
	/** Draw a string with specified alignment at the current drawing point.
	 * The fields x and y are used as the left vertical axis and baseline, respectively, when aligning left (0) and top (0).
	 * @param vAlign   vertical alignment: 0=left, 1=center, 2=right.
	 * @param hAlign   horizontal alignment: 0=top, 1=middle, 2=bottom.
	 */
	private void drawString(Graphics2D g2d, FontMetrics fm, String text, int vAlign, int hAlign) {
		int xLeft;
		switch (vAlign) {
		case 0: xLeft = x; break;
		case 1: xLeft = x - fm.stringWidth(text) / 2; break;
		default: xLeft = x - fm.stringWidth(text);
		}
		
		int yBottom;
		switch (hAlign) {
		case 0: yBottom = y; break;
		case 1: yBottom = y + fm.getHeight() / 2; break;
		default: yBottom = y + fm.getHeight();
		}
		
		g2d.drawString(text, xLeft, yBottom);
	}
	
	/** Print a plot.
	 * Page 1 has the picture and the rest are empty.
	 */
	private void printPlot(Graphics2D g2d) throws PrinterException {
		try {
			if (currentPage > 0)
				return;
			
			// Translate to the page center and rotate a quarter turn.
			g2d.translate(pageWidth / 2, pageHeight / 2);
			g2d.rotate(-0.5 * Math.PI);
			
			// Wait until the exported image data is available.
			while (ImageExportFunction.imageData == null)
				Thread.sleep(500);
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(ImageExportFunction.imageData));
			ImageExportFunction.imageData = null;
			
			// Zoom to fit the image to the page.
			int imageWidth = image.getWidth();
			int imageHeight = image.getHeight();
			float scale = Math.min(Math.min((float) pageWidth / imageHeight, (float) pageHeight / imageWidth), 1);
			g2d.drawImage(image,
					(int) (-scale * imageWidth / 2), (int) (-scale * imageHeight / 2),
					(int) (scale * imageWidth / 2), (int) (scale * imageHeight / 2),
					0, 0, imageWidth, imageHeight, null);
		} catch (IOException | InterruptedException e) {
			throw new PrinterException("Error exporting plot image: " + e.getMessage());
		}
	}
	
	/** Print a table.
	 */
	private void printTable(Graphics2D g2d, FontMetrics fm) {
		DataFrame df = node.getDataFrame();
		if (df.getNumColumns() == 0)
			return;
		
		int minColWidth = fm.charWidth('0') * 10, maxColWidth = pageWidth;
		int rowHeight = fm.getHeight() + rowSpacing;
		int numRowsPerPage = pageHeight / rowHeight - 1;

		// Here's the layout... notice the x-axis is horizontal.
		//
		// y       0           1       n-1       n  ────────────pageWidth───────────▶ x
		// 0
		// 1       ▢ Column 1           ▢ Column n        ▲
		// 2       ┼────────▶           ┼───────▶        
		// 3       ▢ Datum              ▢ Datum           
		// 4       ▢ Datum              ▢ Datum         pageHeight
		// 5       ▢ Datum              ▢ Datum           
		// 6       ▢ Datum              ▢ Datum           ▼
		// 7     
		
		// First: compute the page layout.
		// The values pageIncrementColIdx and colLeftX are each one bigger than the number of pages wide and columns, respectively.
		ArrayList<Integer> pageIncrementColIdx = new ArrayList<>();
		ArrayList<Integer> colLeftX = new ArrayList<>();
		pageIncrementColIdx.add(0);
		x = 0;
		for (int c = 0; c < df.getNumColumns(); ++c) {
			int titleWidth = Math.max(Math.min(fm.stringWidth(df.getColumn(c).getName()), maxColWidth), minColWidth);
			if (x + titleWidth > pageWidth) {
				pageIncrementColIdx.add(c);
				x = 0;
			}
			colLeftX.add(x);
			x += titleWidth + colSpacing;
		}
		int numPagesWide = pageIncrementColIdx.size();
		int numPagesTall = Math.ceilDiv(df.getNumRows(), numRowsPerPage);
		
		// Second: draw the current page of the table.
		int currentPageX = currentPage % numPagesWide;
		int currentPageY = currentPage / numPagesWide;
		
		if (currentPageY < numPagesTall) {  // Ignore request to print page past the end.
			page = currentPage;
			colLeftX.add(x);  // So we use a number to quit drawing columns the last time.
			pageIncrementColIdx.add(df.getNumColumns());
			int rightX = 0;
			int fromCol = pageIncrementColIdx.get(currentPageX);
			int toCol = pageIncrementColIdx.get(currentPageX + 1);
			int fromRow = currentPageY * numRowsPerPage;
			int toRow = Math.min((currentPageY + 1) * numRowsPerPage, df.getNumRows());
			
			for (int c = fromCol; c < toCol; ++c) {
				ColumnMetaData col = df.getColumn(c);
				x = colLeftX.get(c);
				y = rowHeight;
				rightX = printTableCell(g2d, fm, col.getName(), colLeftX.get(c + 1));
				g2d.drawLine(x, 0, rightX, 0);  // Line over the title.
				g2d.drawLine(x, y + cellMargin, rightX, y + cellMargin);  // Line under the title.
				
				for (int r = fromRow; r < toRow; ++r) {
					y += rowHeight;
					printTableCell(g2d, fm, col.getElementValueString(r), rightX);
				}
				g2d.drawLine(x, 0, x, y);  // Line to the left of each cell.
			}
			g2d.drawLine(rightX, 0, rightX, y);  // Line to the right of the last cell.
			
			// Footer.
			x = 0;
			y = pageHeight + margin / 2;
			drawString(g2d, fm, "Columns " + (fromCol + 1) + "-" + toCol, 0, 1);
			x = pageWidth;
			drawString(g2d, fm, "Rows " + (fromRow + 1) + "-" + toRow, 2, 1);
		}
	}
	
	/** Print the text in a table cell.
	 */
	private int printTableCell(Graphics2D g2d, FontMetrics fm, String text, int rightX) {
		if (rightX == 0 || rightX > pageWidth)
			rightX = pageWidth;
		int width = rightX - x - 2 * cellMargin;
		while (fm.stringWidth(text) > width && text.length() > 1)
			text = text.substring(0, text.length() - 1);
		g2d.drawString(text, x + cellMargin, y - cellMargin);
		g2d.drawLine(x, y, rightX, y);
		return rightX;
	}
	
	/** Print text.
	 */
	private void printText(Graphics2D g2d, FontMetrics fm) {
		x = 0;
		y = fontHeight;
		String text = node.getEditableText().getText();
		String[] rows = text.split("\\n");
		for (String row : rows) {
			String[] words = row.splitWithDelimiters("\\s", 0);
			printText(g2d, fm, words);
			if (newLine())
				return;
		}
	}
	
	/** Print words from a string array.
	 */
	private void printText(Graphics2D g2d, FontMetrics fm, String[] words) {
		for (String word : words) {
			int wordWidth = fm.stringWidth(word);
			
			// If a "word" is wider than the page, we have to break it down to characters!
			if (wordWidth > pageWidth) {
				String[] letters = word.splitWithDelimiters(".", 0);
				printText(g2d, fm, letters);
				continue;
			}
			
			// Drawing a word, no need to use a space. Note a tab is not written but just takes up space.
			if (x + wordWidth > pageWidth && newLine())
				return;
			if (page == currentPage)
				g2d.drawString(word, x, y);  // Only draw if our current page is in print range.
			if (!word.isEmpty() && word.charAt(word.length() - 1) == '\t')
				x += tabWidth;
			x += wordWidth;
		}
	}
	
	/** Move to the next line.
	 * @return true if we are past the end.
	 */
	private boolean newLine() {
		x = 0;
		y += fontHeight;
		if (y > pageHeight) {
			if (++page > currentPage)
				return true;
			y = fontHeight;
		}
		return false;
	}
}
