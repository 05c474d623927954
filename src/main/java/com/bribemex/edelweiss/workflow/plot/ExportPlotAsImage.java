/*
 * Action that exports a plot or plot-code node to an image file or the clipboard through an
 * ImageExporter held in the action. The exporter starts null and is set by the clipboard
 * constructor, the copy constructor or the dialog opened in edit. performOne does nothing unless
 * an exporter is set and the node is a plot or plot code, and it reports success with a popup.
 */
package com.bribemex.edelweiss.workflow.plot;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.plot.ImageExporterDialog;
import com.bribemex.edelweiss.gui.imageexport.ImageExporter;
import com.bribemex.edelweiss.gui.imageexport.ImageSize;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

public class ExportPlotAsImage extends Action
  {

	private static final long serialVersionUID = -1231945514125347955L;
	
	private ImageExporter exporter;

	public ExportPlotAsImage ( Workflow workflow, DataTreeNode plotNode )
	  {
		super ( workflow, Icons.ID.EXPORT_IMAGE, Action.Show.NONE );
		setAskMultiSelect(false);
		storeInput(plotNode);
		setImageExporter(null);
	  }
	
	public ExportPlotAsImage ( Workflow workflow, DataTreeNode plotNode, boolean clipboard )
	  {
		this ( workflow, plotNode );
		if ( clipboard )
			setImageExporter(new ImageExporter(ImageExporter.Format.PNG,true,new ImageSize(ImageSize.Size.WINDOW))); // only fixed options used		
	  }
	
	public ExportPlotAsImage ( ExportPlotAsImage other )
	  {
		super(other);
		setImageExporter(new ImageExporter(other.getImageExporter())); 
	  }

	@Override
	public ExportPlotAsImage copy()
	  {
		return new ExportPlotAsImage ( this );
	  }

	@Override
	public boolean edit() throws EdelweissException
	  {
		if ( input.isEmpty() || ! ( getFirstInput().isPlot() || getFirstInput().isPlotCode() ) )
			throw new ActionException ( "Please choose a plot to export." );

		// A null dialog result ends edit with false without calling super.edit.
		ExportPlotAsImage edited = ImageExporterDialog.getImageExporter(shell,this);
		if ( edited == null )
			return false;

		return super.edit();
	  }

	@Override
	protected ArrayList<DataTreeNode> performOne ( DataTreeNode inputNode ) throws EdelweissException
	  {
		if ( inputNode == null || ! ( inputNode.isPlot() || inputNode.isPlotCode() ) )
			return null;
		
		// A popup appears only when the exporter reports success; a false result is silent.
		if  ( exporter != null && exporter.exportPlotAsImage(inputNode) )
		  {
			// Clipboard exports show a fixed message, while file exports also show the file name.
			if ( exporter.isClipboard() )
				Message.showPopupAndLog(shell,Message.Type.INFO, "Plot copied to clipboard!", "");
			else
				Message.showPopupAndLog(shell,Message.Type.INFO, "Plot exported!", exporter.getFilename());
		  }
		return null;
	  }

	@Override
	public String print()
	  {
		return "Export plot as image";
	  }

	@Override
	public String inputDescription()
	  {
		// This matches setAskMultiSelect(false) in the constructor.
		return "Only one input allowed.";
	  }

	public ImageExporter getImageExporter()
	  {
		return exporter;
	  }

	public void setImageExporter ( ImageExporter exporter )
	  {
		this.exporter = exporter;
	  }

  }
