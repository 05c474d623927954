/*
 * Exports tables either to the system clipboard as delimited text or to a file as delimited text
 * or an Excel spreadsheet. The four options (metadata, clipboard, Excel, separator) are filled in
 * by a dialog in edit, copied over via copyFrom, and then read by performOne for each input node.
 * setExcel keeps the base class's extension and its description in step with the chosen format,
 * and setClipboard replaces filename with a display label because no file is written in that mode.
 */
package com.bribemex.edelweiss.workflow.table;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.dialog.table.ExportTableDialog;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.ExportAction;
import com.bribemex.edelweiss.workflow.Workflow;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class ExportTable extends ExportAction
{	
	/** automatically generated serial version UID */
	private static final long serialVersionUID = 5495359865037955495L;

	/** a boolean indicating that meta data should be included */
	private boolean writeMetaData;
	
	/** a boolean indicating that data should be stored on clipboard */
	private boolean clipboard;
	
	/** a boolean indicating that the table should be exported as Excel spreadsheet */
	private boolean excel;
	
	/** the csv separator used to export tables */
	private char separator; 
	
	/** the default constructor */
	public ExportTable(Workflow workflow, DataTreeNode dfNode)
	{
		super(workflow, Icons.ID.EXPORT_CSV, Action.Show.NODE_DEFAULT, dfNode, null, "table", ".csv", "Comma separated values file");
		setEditOnImport(true);
		
		// The default output name is the node's title, or an empty string when no node is given.
		if(dfNode == null)
			this.filename = "";
		else
			this.filename = dfNode.getTitle();
		
		// Defaults are metadata on, file output, CSV format, and a tab as separator even though
		// the base class is set up with the comma separated values description.
		initDefault();
	}
	
	/** constructor for clipboard usage */
	public ExportTable(Workflow workflow, DataTreeNode dfNode, boolean clipboard)
	{
		this(workflow, dfNode);
		
		// Only a true flag changes anything; setClipboard also overwrites the filename set by the
		// default constructor with a label.
		if(clipboard)
			setClipboard(true);
	}
	
	/** copy constructor */
	public ExportTable(ExportTable exportTable)
	{
		super(exportTable);
		
		copyFrom(exportTable);
	}
	
	@Override
	public ExportTable copy()
	{
		return new ExportTable(this);
	}
	
	protected void copyFrom(ExportTable exportTable)
	{
		super.copyFrom(exportTable);

		// A null source resets the options to their defaults instead of failing.
		if(exportTable == null)
			initDefault();
		else
		{		
			this.writeMetaData = exportTable.writeMetaData;
			this.clipboard = exportTable.clipboard;
			this.excel = exportTable.excel;
			this.separator = exportTable.separator;
		}
	}
	
	@Override
	public void initDefault()
	{
		this.writeMetaData = true;
		this.clipboard = false;
		this.excel = false;
		this.separator = '\t';
	}
	
	@Override
	public boolean edit() throws EdelweissException
	{
		// Only the first input is checked to be a table; other inputs that are not tables are
		// skipped later in performOne.
		if(input.isEmpty() || !getFirstInput().isDataFrame())
			throw new ActionException("Please choose at least one table to export.");
		
		// The dialog returns an edited copy, or null when the user cancels, in which case nothing
		// here changes.
		ExportTable newExportTable = ExportTableDialog.getExportTable(shell, this);
		
		if(newExportTable == null)
			return false;
		else
		{
			copyFrom(newExportTable);
			// Multi-selection is asked for only in file mode; clipboard mode records the edit and
			// returns without calling super.edit.
			setAskMultiSelect(!clipboard);
			
			if(clipboard)
			{
				addEditEvent();
				return true;
			}
			else
				return super.edit();
		}
	}
	
	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws ActionException
	{
		if(!isDataFrame(inputNode))
			return null;
		
		DataFrame df = inputNode.getDataFrame();
		if(clipboard)
		{
			try(ByteArrayOutputStream os = new ByteArrayOutputStream())
			{	
				// write table as CSV
				writeTableAsCsv(df, os);
				
				// copy CSV file to clipboard
				String csv = os.toString();
				StringSelection stringSelection = new StringSelection(csv);
				// This local Clipboard hides the boolean field of the same name inside this block.
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				clipboard.setContents(stringSelection, null);
			}
			catch(IOException e)
			{
				throw new ActionException("Could not copy table to clipboard. " + e.getMessage());
			}
		}
		else
		{
		    // The file is created or overwritten at filename; the separator is used only for CSV,
		    // while Excel output takes just the metadata flag.
		    try(FileOutputStream os = new FileOutputStream(filename))
		    {
		    	// write table as Excel
		    	if(this.excel)
		    	{
		    		writeTableAsExcel(df, os);
		    	}
		    	else
		    	{
			    	// write table as CSV
			    	writeTableAsCsv(df, os);
		    	}
		    }
		    catch(IOException e)
		    {
		    	throw new ActionException("Could not export table. " + e.getMessage());
		    }
		}
		// No new tree nodes result from an export, so the output list is null in both modes.
		return null;
	}

	private void writeTableAsCsv(DataFrame df, OutputStream os) throws IOException
	{
		df.writeCsv(os, this.writeMetaData, separator);
	}
	
	private void writeTableAsExcel(DataFrame df, FileOutputStream os) throws IOException
	{
		df.writeExcel(os, this.writeMetaData);
	}
	
    public boolean isWriteMetaData() {
		return writeMetaData;
	}

	public void setWriteMetaData(boolean writeMetaData) {
		this.writeMetaData = writeMetaData;
	}

	public boolean isClipboard() {
		return clipboard;
	}

	public void setClipboard(boolean clipboard) {
		this.clipboard = clipboard;
		// Turning clipboard off leaves the label in filename unchanged.
		if(clipboard)
			this.filename = "Copy to clipboard";
	}

	public char getSeparator() {
		return separator;
	}

	public void setSeparator(char separator) {
		this.separator = separator;
	}

	public boolean isExcel() {
		return excel;
	}

	public void setExcel(boolean excel) {
		this.excel = excel;
		if(excel)
		{
			this.extension = ".xlsx";
			this.extensionName = "Excel spreadsheet";
		}
		else
		{
			this.extension = ".csv";
			this.extensionName = "Comma separated values file";
		}
	}
	
	public boolean isCSV()
	{
		// Clipboard text is also CSV, but this reports true only for CSV written to a file.
		return !this.excel && !this.clipboard;
	}
}
