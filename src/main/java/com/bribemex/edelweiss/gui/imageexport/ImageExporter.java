package com.bribemex.edelweiss.gui.imageexport;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.IncompatibleItemException;
import com.bribemex.edelweiss.gui.GUIUtils;
import com.bribemex.edelweiss.gui.MainWindow;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.plot.ImageExporterDialog;

import java.io.Serializable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;

/**
 * Class containing image export options for plots.
 * Also has functionality for saving and exporting plot
 * images, but the exported images is based on the parameters
 * and filename given in this object.
 */
public class ImageExporter implements Serializable
{
    /** Serialization ID number. */
    private static final long serialVersionUID = -3415553747677875669L;
    
    
    /**
     * Export image format to use for plots.
     */
    public enum Format
    {
        /**
         * The extension is used as the save dialog filter, and plotlyFormat is passed to
         * Plotly.toImage. JPG maps to "jpeg".
         */
        SVG("Vector graphics (.svg)", "*.svg", "svg"),
        PNG("PNG (.png)", "*.png", "png"),
        JPG("JPEG (.jpg)", "*.jpg", "jpeg");
        
        /** Short name of format. */
        public String name;
        
        /** Extension to use for filenames with this format (includes '*'). */
        public String extension;
        
        /** Plotly-compatible image format. */
        public String plotlyFormat;
        
        /**
         * Creates an image format enum item.
         * 
         * @param name Short name of format.
         * @param extension Extension to use for filenames with this format
         *     (including '*').
         * @param plotlyFormat Plotly-compatible image format.
         */
        Format(String name, String extension, String plotlyFormat)
        {
            this.name = name;
            this.extension = extension;
            this.plotlyFormat = plotlyFormat;
        }
    }
    
    /** Export image format. */
    private Format format;
    
    /** Image size. */
    private ImageSize size;
    
    /** Filename for image export. */
    private String filename;
    
    /** Flag for whether to copy the image to the clipboard
     * (instead of to a file). */
    private boolean clipboard;
    
    /** Main window. */
    private transient static MainWindow window;
    
    /** Dialog used to specify the image exporter parameters. Used for updating the preview. */
    public transient ImageExporterDialog previewDialog;
    
    
    /**
     * Creates an image exporter with default settings:
     * PNG format, file export, and medium image size.
     */
    public ImageExporter()
    {
        // Defaults to PNG, file output and MEDIUM size, which is 600 x 450.
        this(Format.PNG, false, new ImageSize());
    }
    
    /**
     * Creates an image exporter with the given parameters.
     * 
     * @param format Image format.
     * @param clipboard Flag for whether to export the image to the clipboard
     *     (instead of a file).
     * @param imageSize Image size setting.
     * @param customWidth Custom width, if using custom size.
     * @param customHeight Custom height, if using custom size.
     */
    public ImageExporter(Format format, boolean clipboard,
            ImageSize.Size imageSize, int customWidth, int customHeight)
    {
        this(format, clipboard, new ImageSize(imageSize, customWidth, customHeight));
    }
    
    /**
     * Create an image export with the given parameters.
     * 
     * @param format Image format.
     * @param clipboard Flag for whether to export the image to the clipboard
     *     (instead of a file).
     * @param imageSize Image size parameters.
     */
    public ImageExporter(Format format, boolean clipboard, ImageSize imageSize)
    {
        this.format = format;
        this.clipboard = clipboard;
        this.size = imageSize;
        this.filename = null;
        this.previewDialog = null;
    }
    
    /**
     * Copy constructor.
     * 
     * @param other
     */
    public ImageExporter(ImageExporter other)
    {
        this.format = other.format;
        this.clipboard = other.clipboard;
        // The size is copied so that edits to the copy leave the original alone. The preview
        // dialog reference is shared.
        this.size = new ImageSize(other.size);
        this.filename = other.filename;
        this.previewDialog = other.previewDialog;
    }
    
    /**
     * Exports the plot in the specified data tree node
     * to an image file. Relies on the browser plot function.
     * 
     * @param plotNode Data tree node containing plot or plot code.
     * @return true if image was successfully saved or copied, otherwise false.
     * @throws IncompatibleItemException if the node is not a plot or plot code.
     */
    public boolean exportPlotAsImage(DataTreeNode plotNode) throws IncompatibleItemException
    {
        // If clipboard, then use png
        if (clipboard) format = Format.PNG;
        
        // Set div name
        String divName;
        if (plotNode.isPlot())
        {
            divName = plotNode.getPlot().getPlotlyDivName();
        }
        else if (plotNode.isPlotCode())
        {
            divName = plotNode.getPlotCode().getPlotlyDivName();
        }
        else
        {
            throw new IncompatibleItemException("Image export node must be plot or plot code: " + plotNode.getTitle());
        }
        
        // Ask for filename, if it hasn't been set yet
        filename = askForFilename(plotNode.getTitle());
        // Null only when the save dialog was cancelled. In clipboard mode an empty string comes
        // back and export continues.
        if (filename == null) return false;
        
        // Execute the plot image export function on the browser.
        // An ImageExportFunction object will execute when necessary.
        // Specifically, this will call the Plotly.toImage function and then execute
        // the ImageExportFunction, which will save the file at the given filename.
        ImageExportFunction.exporter = this;
        // At this point format is already PNG in clipboard mode, and that change stays on this
        // object. divName is inserted unquoted, as a script expression. For PNG at MEDIUM size the
        // options are {format: 'png', width: 600, height: 450}.
        String js = "Plotly.toImage(" + divName
                + ", {format: '" + format.plotlyFormat
                + "', width: " + size.getWidth()
                + ", height: " + size.getHeight()
                + "}).then(imageExport, imageExportFailed);";
        // The static window must be set through setWindow first, or this throws
        // NullPointerException. The result only reports whether the script ran. The file is
        // written later in the imageExport callback, where errors are only logged.
        return window.getPlotBrowser().execute(js);
    }

    /**
     * Opens a dialog to ask for a filename for the export action.
     * 
     * @param itemName Name of item being exported.
     * @return Absolute path to the output image file, or null if a filename was not given.
     */
    private String askForFilename(String itemName)
    {
        if (clipboard)
        {
            // A non-null empty string lets export proceed without a dialog. It is also stored as
            // the filename.
            return "";
        }
        
        // The dialog appears only while no filename is stored. Later exports reuse it and
        // overwrite that file.
        if (filename == null)
        {
            String[] filter = { format.extension };
            String fn = GUIUtils.askForFilename(MainWindow.getShell(), SWT.SAVE,
                    "Save plot as image", itemName, "", filter, filter);
            // A cancel leaves filename null, so the next export asks again.
            if (fn != null) filename = fn;
            return fn;
        }
        else
        {
            return filename;
        }
    }
    
    /**
     * @return Filename for image file, or empty string if exporting to clipboard.
     */
    public String getFilename()
    {
        return filename;
    }
    
    /**
     * @param filename Filename for image file.
     */
    public void setFilename(String filename)
    {
        this.filename = filename;
    }
    
    /**
     * @return Flag for whether to export the image to the clipboard (instead of a file).
     */
    public boolean isClipboard()
    {
        return clipboard;
    }

    /**
     * @param clipboard Flag for whether to export the image to the clipboard (instead of a file).
     */
    public void setClipboard(boolean clipboard)
    {
        this.clipboard = clipboard;
    }

    /**
     * @return Image format.
     */
    public Format getFormat()
    {
        return format;
    }

    /**
     * @param format Image format.
     */
    public void setFormat(Format format)
    {
        this.format = format;
    }
    
    /**
     * @return Image size.
     */
    public ImageSize getSize()
    {
        return size;
    }
    
    /**
     * @param size Image size.
     */
    public void setSize(ImageSize size)
    {
        this.size = size;
    }

    /**
     * Sets the main window for purposes of exporting images.
     * 
     * @param mainWindow
     */
    public static void setWindow(MainWindow mainWindow)
    {
        window = mainWindow;
    }
    
    /**
     * Initializes the browser functions for image exporting.
     * 
     * @param browser
     */
    public static void initializeBrowserFunctions(Browser browser)
    {
        // Functions for image export result.
    	new ImageExportFunction(browser);
    	// The name must match the rejection handler passed to then() in the export script.
    	new BrowserFunction(browser, "imageExportFailed")
    	{
    	    @Override
    		public Object function(Object[] arguments)
    		{
    			Message.showAndLog(MainWindow.getShell(), Message.Type.ERROR, "Image export failed!");
    			// Arguments may be null, in which case only the error message is shown.
    			if (arguments != null)
    			{
    			    for (Object arg: arguments)
    				{
    				    Message.log(Message.Type.ERROR, "Function argument: " + arg.toString());
    				}
    			}
    			
    			return null;
    		}
    	};
    }
}
