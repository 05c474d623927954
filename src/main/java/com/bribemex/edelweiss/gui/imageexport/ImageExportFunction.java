package com.bribemex.edelweiss.gui.imageexport;

import com.bribemex.edelweiss.exception.IncompatibleItemException;
import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.gui.Message;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;

/**
 * Browser function used for export plots as images.
 */
public class ImageExportFunction extends BrowserFunction
{
	/** Current image exporter used for this function. */
	public static ImageExporter exporter = null;
	
	/** Current image data being exported, if png or jpg. */
	public static byte[] imageData = null;
	
	
	/**
	 * Class enabling an image (in byte array format) to be copied to the
	 * clipboard.
	 */
	private class TransferableImage implements Transferable
	{
	    /** Image being copied to the clipboard. */
	    BufferedImage image;
	    
	    /**
	     * Constructor for clipboard-copyable image with the given image
	     * data (in byte array format).
	     * 
	     * @param byte[] data
	     * @throws IOException if the image data cannot be turned into an image.
	     */
	    public TransferableImage(byte[] data) throws IOException
	    {
	        // Decodes eagerly, so a read failure is thrown from the constructor before anything
	        // reaches the clipboard.
	        storeImageData(data);
	    }
	    
	    /**
	     * Copies this image to the clipboard.
	     */
	    public void copyToClipboard()
	    {
	        // The owner is null, so nothing is told when other contents later replace this image.
	        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(this, null);
	    }
	    
	    @Override
        public DataFlavor[] getTransferDataFlavors()
        {
            // Only the image flavor is offered, so clipboard readers must accept a java.awt.Image.
            DataFlavor[] flavors = { DataFlavor.imageFlavor };
            return flavors;
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor)
        {
            return DataFlavor.imageFlavor.equals(flavor);
        }

        @Override
        public BufferedImage getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
        {
            if (!isDataFlavorSupported(flavor))
            {
                throw new UnsupportedFlavorException(flavor);
            }
            
            return image;
        }
        
        /**
         * Reads the specified image data and stores it in the image buffered
         * image attribute.
         * 
         * @param data
         * @throws IOException if the image data cannot be turned into an image.
         */
        private void storeImageData(byte[] data) throws IOException
        {
            image = ImageIO.read(new ByteArrayInputStream(data));
        }
	}
	
	
	/**
	 * Browser function to export an image. Saves image file to
	 * the filename specified by the current image exporter.
	 * 
	 * @param browser Browser.
	 */
	public ImageExportFunction(Browser browser)
	{
		// The name must match the success callback in the script built by
		// ImageExporter.exportPlotAsImage.
		super(browser, "imageExport");
	}
	
	@Override
	public Object function(Object[] arguments)
	{
		// Every failure, including a missing comma, invalid Base64, a missing exporter or a write
		// error, is logged and null is returned to the browser.
		try
		{
			Message.log(Message.Type.VERBOSE, "Exporting plot image...");
			
			if (arguments == null || arguments.length == 0 || arguments[0] == null)
			{
				throw new ParseException("Not enough arguments!");
			}
			
			// Interpret argument string
			String imgData = arguments[0].toString();
			// The header is the data URL prefix before the first comma, e.g.
			// "data:image/png;base64". With no comma, indexOf gives -1 and substring throws.
			int headerPos = imgData.indexOf(',');
			String header = imgData.substring(0, headerPos);
			imgData = imgData.substring(headerPos + 1);
			Message.log(Message.Type.VERBOSE, "Image data header: " + header);
			
			// Check for filename
			if (exporter == null)
			{
				// The static exporter is set by ImageExporter.exportPlotAsImage just before the
				// script runs.
				throw new IncompatibleItemException("No image exporter specified for browser function.");
			}
			String filename = exporter.getFilename();
			
			// Write vector image file
			if (header.equals("data:image/svg+xml"))
			{
				Message.log(Message.Type.VERBOSE, "Writing SVG file...");
				// The SVG payload is percent-encoded text rather than Base64, so it is URL-decoded
				// and written as UTF-8.
				imgData = URLDecoder.decode(imgData, StandardCharsets.UTF_8);
				try (BufferedWriter bw = new BufferedWriter(new FileWriter(filename, StandardCharsets.UTF_8)))
				{
					bw.write(imgData);
				}
			}
			
			// Write or copy raster image file
			else
			{
				Message.log(Message.Type.VERBOSE, "Writing or copying PNG/JPG...");
				byte[] decodedData = Base64.getDecoder().decode(imgData.getBytes(StandardCharsets.UTF_8));
				
				// Copy to clipboard if it's on.
				if (exporter.isClipboard())
				{
					// Returns early, so no file is written, imageData is left unchanged and the
					// preview is not refreshed.
					new TransferableImage(decodedData).copyToClipboard();
					Message.log(Message.Type.VERBOSE, "Copied image to clipboard!");
					return null;
				}
				
				// Save image data
				try (OutputStream stream = new FileOutputStream(filename))
				{
					// Holds the bytes of the most recent raster file export. SVG and clipboard
					// exports leave it unchanged.
					imageData = decodedData;
					stream.write(decodedData);
				}
			}
			
			Message.log(Message.Type.VERBOSE, "Exported image to " + filename);
			
			// Update if possible
			if (exporter.previewDialog != null)
			{
				exporter.previewDialog.updateImagePreview(filename);
			}
		}
		catch (Exception e)
		{
			Message.logError(e, "Error performing image export function.");
		}
		
		return null;
	}
}
