/*
 * Turns a plot image into tables through the DigitAIzer library. edit() first checks for the
 * library's model file, then opens the wizard in a blocking dialog and keeps the wizard's
 * PlotProcessor in pp. performAll must run after a successful edit() because it reads pp. It
 * builds one meta-data table holding the image source and the plot type. It then adds every table
 * DigitAIzer produced as a raw table under a location derived from the first input, each one
 * carrying meta data built from that table.
 */
package com.bribemex.edelweiss.workflow.data;

import com.ck.digitaizer.core.PlotProcessor;
import com.ck.digitaizer.gui.DigitAIzerDialog;
import com.ck.digitaizer.gui.DigitAIzerWizard;
import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.io.File;
import java.util.ArrayList;

import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;

public class ImageDigitizer extends Action {

	/**
	 * Needed for serialization
	 */
	private static final long serialVersionUID = 5054053417402426642L;

	/**
	 * The underlying DigitAIzer PlotProcessor
	 */
	private PlotProcessor pp;

	/**
	 * Constructor
	 * 
	 * @param workflow:
	 *            The associated workflow instance.
	 * @param location:
	 *            The data tree node selected at the time of creating this action.
	 */
	public ImageDigitizer(Workflow workflow, DataTreeNode location) {
		super(workflow, Icons.ID.AI, Show.NODE_DEFAULT);
		// Only one location is used for the output, so asking for several selected inputs is
		// turned off.
		setAskMultiSelect(false);
		storeInput(location);
	}

	/**
	 * Copy constructor.
	 * 
	 * @param other
	 */
	public ImageDigitizer(ImageDigitizer other) {
		super(other);
		// The copy refers to the same PlotProcessor as the original.
		pp = other.pp;
	}

	@Override
	public ImageDigitizer copy() {
		return new ImageDigitizer(this);
	}

	@Override
	public boolean edit() throws EdelweissException {
		// Without the model file the wizard is never opened and the action is not edited.
		if (!checkDigitAIzerInstalled()) {
			Message.showAndLog(shell, Message.Type.WARNING, "DigitAIzer is not installed! "
					+ "Please download the necessary file package to access the image digitization feature.");
			return false;
		}
		Message.log(Message.Type.INFO, "Opening DigitAIzer wizard...");
		// start DigitAIzer dialog here and return false if the user cancels
		DigitAIzerWizard wizard = new DigitAIzerWizard();
		DigitAIzerDialog dialog = new DigitAIzerDialog(shell, wizard);
		// Blocking makes open() return only after the user closes the wizard. Cancelling returns
		// false and keeps any earlier pp.
		dialog.setBlockOnOpen(true);
		int returnCode = dialog.open();
		if (returnCode == DigitAIzerDialog.CANCEL)
			return false;
		pp = wizard.getPlotProcessor();
		return super.edit();
	}

	@Override
	public void performAll() throws ActionException {
		resetOutput();
		Project project = workflow.getProject();
		DataTreeNode locationNode = DataTreeNode.getLocation(getFirstInput());

		String source = pp.getSourceFilename();
		// An empty source filename is shown as "(Clipboard)" in both the meta data and the success
		// message.
		if (source.isEmpty())
			source = "(Clipboard)";
		ArrayList<Table> tables = pp.getDataTables();
		// fail if no data tables received from DigitAIzer
		if (tables == null || tables.isEmpty())
			throw new ActionException("DigitAIzer did not create any data tables.");

		// create table meta data
		ColumnMetaData imageFilename = new ColumnMetaData(
				StringColumn.create("Digitized image file", new String[] { source }));
		ColumnMetaData plotType = new ColumnMetaData(
				StringColumn.create("Plot type", new String[] { pp.dd.getPlotType().name }));
		// Each meta column holds exactly one row: the image source and the plot type name.
		DataFrame meta = new DataFrame("Meta data", DataFrame.Type.META, imageFilename, plotType);

		// copy all tables from DigitAIzer into new data frames
		for (Table table : tables) {
			DataFrame df = new DataFrame(table, DataFrame.Type.RAW);
			// Each output table is given a new DataFrame built from meta rather than the shared
			// meta object.
			df.setTableMetaData(new DataFrame(meta));
			// The node returned by the project for the added table is recorded as an output of
			// this action.
			addOutput(project.addDataFrame(df, locationNode));
		}
		// Runs once all output tables have been added.
		updateOutputOrigin();

		Message.showAndLog(shell, Message.Type.INFO, "Plot image " + source + " successfully digitized!");
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) {
		return null;
	}

	@Override
	public String print() {
		return "Digitize plot image";
	}

	public static boolean checkDigitAIzerInstalled() {
		// The relative path is resolved against the process working directory, so the check
		// depends on where the program was started.
		return new File("plotType.nn").isFile();
	}

	@Override
	public String inputDescription() {
		return "Only one input allowed: Location for digitized data.";
	}

}
