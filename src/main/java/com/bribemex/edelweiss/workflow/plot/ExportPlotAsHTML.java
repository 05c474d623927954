/*
 * Export action that writes a plot or plot-code node to an HTML file, using an image size and
 * fill-width choice held in the action. One constructor derives the file name from the node title
 * for the dialog, and a headless one takes a file name with no workflow; exportPlotAsHTML runs the
 * export directly without edit. performOne swaps the global Plot size for the export size and
 * restores it in a finally block. The on-screen size therefore comes back after write errors and
 * skipped nodes.
 */
package com.bribemex.edelweiss.workflow.plot;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Plot;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.dialog.plot.HTMLExporterDialog;
import com.bribemex.edelweiss.gui.imageexport.ImageSize;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.ExportAction;
import com.bribemex.edelweiss.workflow.Workflow;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class ExportPlotAsHTML extends ExportAction
  {

	private static final long serialVersionUID = -2527643689700492331L;
	
	private ImageSize size;	
	private boolean fillWidth;

	public ExportPlotAsHTML ( Workflow workflow, DataTreeNode plotNode )
	  {
		// A null node gives an empty default file name.
		this ( workflow, plotNode, plotNode == null ? "" : plotNode.getTitle(), true );
	  }
	
	public ExportPlotAsHTML ( DataTreeNode plotNode, String filename )
	  {
		// Headless use: no workflow and showGUI false.
		this ( null, plotNode, filename, false );
	  }
	
	public ExportPlotAsHTML ( Workflow workflow, DataTreeNode plotNode, String filename, boolean showGUI )
	  {
		super ( workflow, Icons.ID.CLOUD_EXPORT, Action.Show.NONE, plotNode, filename, "plot", ".html", "HTML file" );
		storeInput(plotNode);
		this.showGUI = showGUI;
		// New exports default to the LARGE size and fill the page width.
		size = new ImageSize(ImageSize.Size.LARGE);
		fillWidth = true;
	  }
	
	public ExportPlotAsHTML ( ExportPlotAsHTML other )
	  {
		super(other);
		// The size is copied, so editing the copy's size object leaves the original unchanged.
		size = new ImageSize(other.size);
		fillWidth = other.fillWidth;
	  }

	@Override
	public ExportPlotAsHTML copy()
	  {
		return new ExportPlotAsHTML ( this );
	  }

	@Override
	public boolean edit() throws EdelweissException
	  {
		// Both a plot and plot code are accepted as the first input.
		if ( input.isEmpty() || ! ( getFirstInput().isPlot() || getFirstInput().isPlotCode() ) )
			throw new ActionException ( "Please choose at least one plot to export." );

		ExportPlotAsHTML edited = HTMLExporterDialog.getHTMLExporter(shell,this);
		// A null dialog result ends edit with false without calling super.edit.
		if ( edited == null )
			return false;

		return super.edit();
	  }
	
	@Override
	protected ArrayList<DataTreeNode> performOne ( DataTreeNode inputNode ) throws ActionException
	  {
		// Plot's size is static and shared with on-screen plots, so the current values are saved
		// before being overwritten.
		int windowPlotWidth = Plot.plotWidth;
		int windowPlotHeight = Plot.plotHeight;
		Plot.setPlotSize(size.getWidth(),size.getHeight());
		try
		  {
			String html;

			if ( inputNode.isPlot() )
				html =  inputNode.getPlot().getPlotlyHTML(false,true,false,fillWidth);
			else if ( inputNode.isPlotCode() )
				html = inputNode.getPlotCode().getPlotlyHTML(false);
			else
				return null;
			
		    // The file is written in UTF-8 regardless of the platform default, and write failures
		    // surface as an ActionException carrying the I/O message.
		    try ( BufferedWriter bw = new BufferedWriter(new FileWriter(filename,Charset.forName("UTF-8"))) )
		      { 
		    	bw.write(html);
		      } 
		    catch ( IOException ex )
		      {
		    	throw new ActionException("Error writing plot to html: " + ex.getMessage() ); 
		      }
		  }
		finally
		  {
		    // restore the on-screen plot size
		    Plot.setPlotSize(windowPlotWidth,windowPlotHeight);
		  }
	    return null;
	  }	
	
	public void exportPlotAsHTML ( DataTreeNode inputNode ) throws ActionException
	  {
		// This skips edit's checks; a node that is neither plot nor plot code writes no file.
		performOne(inputNode);
	  }

	public ImageSize getSize()
	  {
		return size;
	  }

	public void setSize ( ImageSize size )
	  {
		this.size = size;
	  }

	public boolean isFillWidth()
	  {
	    return fillWidth;
	  }

	public void setFillWidth ( boolean fillWidth )
	  {
	    this.fillWidth = fillWidth;
	  }

  }
