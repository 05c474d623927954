/*
 * Builds, for a folder chosen as the input location, a one-column raw data frame of evenly spaced
 * doubles and adds it to the project there. Start, end, step and point count are kept together,
 * and calculate() recomputes the one picked by the calculate field from the other three just
 * before the column is generated. Editing goes through a dialog whose result is copied back field
 * by field, and the copy constructor relies on the same copyFrom so all six values travel
 * together.
 */
package com.bribemex.edelweiss.workflow.data;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Unit;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.UnknownTypeError;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.dialog.table.CreateNewTableDialog;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

import tech.tablesaw.api.DoubleColumn;

/**
 * 
 * Create table from start point, end point, step size and number of points; the value
 * selected by calculate is derived from the others.
 * 
 * The idea is that when one changes one value, the other values automatically follow.
 * 
 */
public class CreateNewTable extends Action
{
	//-----------------------------------------------------
	private static final long serialVersionUID = 7936165173065096496L;
	//-----------------------------------------------------

	public enum CALCULATE
	{
		START, END, STEP, NUM
	};

	//-----------------------------------------------------

	public String name;	// name of new table 
	public double start; 
	public double end;
	public double step;
	public int numPoints;
	public CALCULATE calculate; // which value is derived from the others

	//-----------------------------------------------------

	public CreateNewTable(Workflow workflow, DataTreeNode location)
	{
		super(workflow, Icons.ID.ADD_DATA);
		askMultiSelect = false;
		storeInput(location);
		initDefault();
	}

	//-----------------------------------------------------	

	public CreateNewTable(CreateNewTable other)
	{
		super(other);
		copyFrom(other);
	}

	//-----------------------------------------------------	

	@Override
	public CreateNewTable copy() {return new CreateNewTable(this);}

	//-----------------------------------------------------	

	@Override
	public void initDefault()
	{
		name = "New data";
		calculate = CALCULATE.NUM;
		numPoints = 0;
		start = 0.;
		end = 0.;
		step = 0.;
	}

	//-----------------------------------------------------	

	private void copyFrom(CreateNewTable other)
	{
		super.copyFrom(other);
		// A null source resets the values to their defaults instead of copying.
		if (other == null) initDefault();
		else
		{		
			this.name = other.name;
			this.calculate = other.calculate;
			this.numPoints = other.numPoints;
			this.start = other.start;
			this.end = other.end;
			this.step = other.step;
		}
	}	

	//-----------------------------------------------------	

	@Override
	public boolean edit() throws EdelweissException
	{		
		CreateNewTable edited = CreateNewTableDialog.getCreateNewTable(shell, this);
		// A null dialog result leaves every field unchanged and reports that no edit happened.
		if (edited == null) return false;
		copyFrom(edited);
		return super.edit();
	}
	//-----------------------------------------------------	

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws EdelweissException
	{
		// Inputs that are not folders yield null, so the series is only ever created inside a
		// folder.
		if (!inputNode.isFolder()) return null;
		// The derived value is refreshed here because the array below is built from start, step
		// and count only; end is not passed on.
		calculate();
		DoubleColumn data = DoubleColumn.create(name, Utils.createDoubleArray(numPoints, start, step));
		ColumnMetaData column = new ColumnMetaData(data);
		// Both the quantity and the electrode are parsed from the table name.
		column.setQuantity(Unit.Quantity.fromText(name));
		column.setElectrode(ColumnMetaData.Electrode.fromText(name));
		DataFrame df = new DataFrame(name, DataFrame.Type.RAW, column);
		return toList(workflow.getProject().addDataFrame(df, inputNode));
	}

	//-----------------------------------------------------	

	public void calculate()
	{
		switch (calculate)
		{
		// Example: end 10, step 2, 6 points gives start 10 - 5*2 = 0.
		case START: start = end - ((numPoints - 1) * step); break;
		case END: end = start + ((numPoints - 1) * step); break;
		case STEP:
		{
			// A negative count is flipped; below two points there is no interval, so step becomes
			// 0 rather than dividing by zero.
			if (numPoints < 0) numPoints = -numPoints;					
			if (numPoints < 2)
			{								
				step = 0.;
			}
			else
			{
				// Example: start 0, end 10, 5 points gives step 10/4 = 2.5.
				step = (end-start)/(numPoints-1);
			}
		}
		break;
		case NUM:
		{
			// A zero step cannot span a range, so the count drops to 0 and the column is empty.
			if (step == 0.)
			{
				numPoints = 0;
			}
			else
			{
				// Counts whole intervals, rounded; start 0, end 10, step 3 gives round(3.33) = 3,
				// then 4 points (0, 3, 6, 9) while end stays 10.
				numPoints = (int) Math.round ((end - start)/step );				
				// If the step points away from end, count and step are both negated; start 10, end
				// 0, step 2 gives -5, so 5 and step -2.
				if (numPoints < 0)
				{
					numPoints = -numPoints;
					step = -step;
				}
				// Points are intervals plus one.
				numPoints++;		
			}
			
		}
		break;
		default:
			throw new UnknownTypeError("Unknown calculation type: " + calculate.name());
		}
	}

	//-----------------------------------------------------	

	@Override
	public String print() throws EdelweissException {return "Create data series ("+start+" to "+end+")";}

	@Override
	public String inputDescription() {return "Only one input allowed: Location";}

}
