/*
 * Turns parts of a table's source file name into table metadata columns. edit asks for a separator
 * and a format string; performOne splits both the stripped file name and the format on that
 * separator and pairs the pieces by position, so each non-empty format piece becomes a one-row
 * string column named after that piece and holding the matching file name piece. Example with
 * separator "_", format "sample__run" and file name "A3_x_7": the columns sample = "A3" and run =
 * "7" are added, while the empty format piece between the two separators drops "x".
 */
package com.bribemex.edelweiss.workflow.table;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.NonCriticalException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.dialog.StringDialog;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

import tech.tablesaw.api.StringColumn;
import tech.tablesaw.columns.Column;

public class GetTableMetaDataFromFilename extends Action {

	private static final long serialVersionUID = 5923897650494806237L;

	private String separator;
	
	private String format;
	
	public GetTableMetaDataFromFilename(Workflow workflow, DataTreeNode node)
	{
		// With the default empty format no columns are added until the user supplies one.
		this(workflow, toList(node), "_", "");
	}
	
	public GetTableMetaDataFromFilename(GetTableMetaDataFromFilename action)
	{
		super(action);
		this.separator = action.separator;
		this.format = action.format;
	}
	
	public GetTableMetaDataFromFilename(Workflow workflow, ArrayList<DataTreeNode> dfNode, String separator, String format)
	{
		super(workflow, Icons.ID.ADD_META, Show.TABLE_META);
		storeInput(dfNode);
		this.separator = separator;
		this.format = format;
	}
	
	@Override
	public GetTableMetaDataFromFilename copy()
	{
		return new GetTableMetaDataFromFilename(this);
	}

	@Override
	public boolean edit() throws EdelweissException {
		if(input.isEmpty())
			throw new ActionException("Please choose at least one table.");
		
		String newSeparator = StringDialog.getString(shell, "Separator", "Specify separator used in file name:", this.separator);
		// An empty separator is refused, since indexOf would then return the current position and
		// the pointers in performOne would never move forward.
		if(newSeparator == null || newSeparator.isEmpty())
			return false;
		else
		{
			// The separator is kept even if the following format prompt is cancelled.
			this.separator = newSeparator;
			String newFormat = StringDialog.getString(shell, "Format", "Specify format used in file name:", this.format);
			if(newFormat == null || newFormat.isEmpty())
				return false;
			else
			{
				this.format = newFormat;
				return super.edit();
			}	
		}
	}
	
	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws NonCriticalException {
		if(!waitForDataFrameBuffer(inputNode))
			return null;
		DataFrame df = inputNode.getDataFrame();
		
		DataFrame metaData = df.getTableMetaData();
		// Columns are appended to any existing metadata; a new META frame is created and attached
		// only when the table has none.
		if(metaData == null)
		{
			metaData = new DataFrame(DataFrame.Type.META);
			df.setTableMetaData(metaData);
		}
		
		String filename = Utils.stripFilename(df.getSource());
		
		// walk format and file name in parallel, adding one meta data column per named format element
		int formatPtr = 0;
		int filenamePtr = 0;
		int formatPtrNew = -1;
		int filenamePtrNew = -1;
		String formatElement = "";
		String filenameElement = "";
		while(true)
		{
			formatPtrNew = this.format.indexOf(this.separator, formatPtr);
			filenamePtrNew = filename.indexOf(this.separator, filenamePtr);
		
			// The loop stops as soon as either string runs out of separators, so extra pieces in
			// the longer one are not paired inside the loop.
			if(formatPtrNew < 0 || filenamePtrNew < 0)
				break;
			
			formatElement = this.format.substring(formatPtr, formatPtrNew);
			filenameElement = filename.substring(filenamePtr, filenamePtrNew);
			formatPtr = formatPtrNew + this.separator.length();
			filenamePtr = filenamePtrNew + this.separator.length();
			
			if(!formatElement.isEmpty())
			{
				Column<?> col =  StringColumn.create(formatElement, new String[] {filenameElement});
				metaData.addColumn(col);
			}
		}
		
		// The last piece runs to the end of a string that has no further separator, or up to the
		// next separator of the string that still has one.
		if(formatPtrNew < 0)
			formatElement = this.format.substring(formatPtr);
		else
			formatElement = this.format.substring(formatPtr, formatPtrNew);
		if(filenamePtrNew < 0)
			filenameElement = filename.substring(filenamePtr);
		else
			filenameElement = filename.substring(filenamePtr, filenamePtrNew);
		if(!formatElement.isEmpty())
		{
			Column<?> col =  StringColumn.create(formatElement, new String[] {filenameElement});
			metaData.addColumn(col);
		}
		
		return null;
	}

	@Override
	public String print()
	{
		return "Get meta data from filename";
	}
	
	@Override
	public String verb() {
		return "meta data creation";
	}
	
	@Override
	public String inputDescription()
	{
		return "Get meta data for all input tables.";
	}

}
