/*
 * Shows a modal dialog where the user picks three data series for an InterpolateData: input x and
 * input y, which share one table combo, and output x, which has its own table combo. The
 * constructor builds the object under edit and fetches the project's dataframes. open() builds the
 * widgets, runs the event loop until the shell is disposed, and returns result. OK runs
 * updateResult, which writes the combo selections into the edited object's columns 1, 2 and 0 and
 * only then assigns result. Cancel or closing the window leaves result null.
 */
package com.bribemex.edelweiss.gui.dialog.data;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.gui.ColumnPicker;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.data.InterpolateData;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class InterpolateDataDialog extends Dialog
{
	
	// ****************************************************************************** //
	// ************************************ MEMBERS ***************************** //
	// ****************************************************************************** //
	
	/********************* results returned after dialog exits ********************/
	
	protected InterpolateData editing;              // interpolate data object following editing
	/**
	 * Stays null until updateResult finishes, so open() returns null when the dialog is cancelled
	 * or closed from the title bar.
	 */
	protected InterpolateData result;               // interpolate data object to be returned to the parent dialog

	/************************ dialog and related controls *************************/
	
	protected Shell shell;							// the dialog window
	
	/************************************* lists ************************************/
	
	private ArrayList<DataTreeNode> dataframes;     // dataframes available for interpolation
	
	/********************* reference variables for repainting *********************/
	
	// data controls
	
	private Combo cmbInputXTable;
	private Combo cmbInputXType;
	private Combo cmbInputXData;
	/**
	 * Input y has no table combo of its own; its combos are filled and read against
	 * cmbInputXTable.
	 */
	private Combo cmbInputYType;
	private Combo cmbInputYData;
	private Combo cmbOutputXTable;
	private Combo cmbOutputXType;
	private Combo cmbOutputXData;
	
	// ****************************************************************************** //
	// ********************************* CONSTRUCTORS ***************************** //
	// ****************************************************************************** //

	/**
	 * Create the dialog.
	 *
	 * @param parent 
	 */
	public InterpolateDataDialog( Shell parent, Project project, InterpolateData interpolator )
	{
		// APPLICATION_MODAL blocks input to the application's other windows while the event loop
		// in open() runs.
		super( parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL );
		setText( "Interpolate data" );
		// Edits go into this new object built from the argument; it becomes the result only when
		// OK succeeds.
		editing = new InterpolateData( interpolator );
		// The dataframe list is fetched once here; every combo initialization and read in this
		// dialog uses the same list.
		dataframes = project.getAllDataFrameNodes();				// get available dataframes
	}

	// ****************************************************************************** //
	// ********************************* OPEN/CALL DIALOG ************************* //
	// ****************************************************************************** //	
	
	/**
	 * Open the dialog.
	 *
	 * @return the interpolate data object
	 */
	public InterpolateData open()
	{
		// shell is created inside createContents, so it must run before any shell call below.
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Blocks the caller until the shell is disposed by OK, Cancel or the window's close box.
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
			{
				display.sleep();
			}
		}

		return result;
	}

	// ****************************************************************************** //
	// ********************************* GUI COMPONENTS *************************** //
	// ****************************************************************************** //		
	
	/**
	 * Create the dialog window
	 */
	private void createContents()
	{
		// Shell style comes from the constructor's SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL.
		shell = new Shell( getParent(), getStyle() );	
		shell.setImage( Icons.get(Icons.ID.INTERPOLATE ));
		shell.setText( getText() );
		// Two columns: the Data group spans both, and OK and Cancel share the bottom row.
		shell.setLayout( new GridLayout( 2, false ) );
		
		// DATA
		
		Group grpData = new Group( shell, SWT.NONE );
		// Four columns: row label, data combo, "select by" combo, table combo; the header row
		// below follows the same order.
		grpData.setLayout( new GridLayout( 4, false ) );
		grpData.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, false, false, 2, 1 ) );
		grpData.setText( "Data" );
		
		// Empty cell above the row labels keeps the headers aligned with their combos.
		new Label( grpData, SWT.NONE );
		
		Label lblData = new Label( grpData, SWT.NONE );
		lblData.setText( "Data" );
		
		Label lblSelectBy = new Label( grpData, SWT.NONE );
		lblSelectBy.setText( "Select by..." );
		
		Label lblTable = new Label( grpData, SWT.NONE );
		lblTable.setText( "Table" );
		
		// INPUT X DATA
		
		Label lblInputXData = new Label( grpData, SWT.NONE );
		lblInputXData.setLayoutData( new GridData( SWT.RIGHT, SWT.CENTER, false, false, 1, 1 ) );
		lblInputXData.setText( "Input x data series:" );
		
		// Created in the header order (Data, Select by, Table), because GridLayout places children
		// in creation order.
		cmbInputXData = new Combo( grpData, SWT.READ_ONLY );
		cmbInputXType = new Combo( grpData, SWT.READ_ONLY );
		cmbInputXTable = new Combo( grpData, SWT.READ_ONLY );
		
		// INPUT Y DATA
		
		Label lblInputYData = new Label( grpData, SWT.NONE );
		lblInputYData.setLayoutData( new GridData( SWT.RIGHT, SWT.CENTER, false, false, 1, 1 ) );
		lblInputYData.setText( "Input y data series:" );
		
		// Only two combos here; the Switch button takes the fourth cell where a table combo would
		// go.
		cmbInputYData = new Combo( grpData, SWT.READ_ONLY );
		cmbInputYType = new Combo( grpData, SWT.READ_ONLY );
		
		// Its action is wired below by ColumnPicker.initializeSwitchColumnsButton, which receives
		// the input x and output x combo triplets and cmbInputYData.
		Button btnSwitchDataSeries = new Button( grpData, SWT.NONE );
		btnSwitchDataSeries.setLayoutData( new GridData( SWT.CENTER, SWT.CENTER, false, false, 1, 1 ) );
		btnSwitchDataSeries.setText( "Switch" );
		btnSwitchDataSeries.setImage( Icons.get(Icons.ID.RESIZE_VER ) );
		
		// OUTPUT X DATA
		
		Label lblOutputXData = new Label( grpData, SWT.NONE );
		lblOutputXData.setLayoutData( new GridData( SWT.RIGHT, SWT.CENTER, false, false, 1, 1 ) );
		lblOutputXData.setText( "Output x data series:" );
		
		cmbOutputXData = new Combo( grpData, SWT.READ_ONLY );
		cmbOutputXType = new Combo( grpData, SWT.READ_ONLY );
		cmbOutputXTable = new Combo( grpData, SWT.READ_ONLY );
		
		// INITIALIZE COMBOS AND "SWITCH" BUTTONS
			
		ColumnPicker.initializeCombosAndSelect(
				shell, editing.getColumn(1), dataframes, // inputs
				cmbInputXTable, cmbInputXType, cmbInputXData, 1, 1, true ); // outputs and defaults

		// Column 2 of the edited object goes to the y combos and reuses cmbInputXTable, passing
		// false as the last argument where the two other calls pass true.
		ColumnPicker.initializeCombosAndSelect(
				shell, editing.getColumn(2), dataframes, // inputs
				cmbInputXTable, cmbInputYType, cmbInputYData, 1, 1, false ); // outputs and defaults

		// Column 0 of the edited object goes to the output x combos, which have their own table
		// combo.
		ColumnPicker.initializeCombosAndSelect(
				shell, editing.getColumn(0), dataframes, // inputs
				cmbOutputXTable, cmbOutputXType, cmbOutputXData, 1, 1, true ); // outputs and defaults
		
		// SWITCH BUTTONS
		
		ColumnPicker.initializeSwitchColumnsButton(
				shell, dataframes, btnSwitchDataSeries, // inputs
				cmbInputXTable, cmbInputXType, cmbInputXData, // 1st column outputs
				cmbOutputXTable, cmbOutputXType, cmbOutputXData, // 2nd column outputs
				cmbInputYData ); // callback to repaint

		// OK

		Button btnOk = new Button( shell, SWT.NONE );
		btnOk.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false, 1, 1 ) );
		btnOk.setText( "OK" );
		btnOk.setImage( Icons.get(Icons.ID.OK ) );
		// Runs updateResult first, so result is set before the shell closes and open() returns it.
		btnOk.addSelectionListener( new SelectionAdapter()
		{
			@Override
			public void widgetSelected( SelectionEvent event )
			{
				// On an exception the shell stays open; result is not assigned because its
				// assignment is the last step of updateResult.
				try
				{
					updateResult();
					shell.close();
				}
				catch( Exception e )
				{
					Message.showAndLogError( shell, e, "Couldn't update the column filter." );
				}
			}
		});

		// CANCEL

		Button btnCancel = new Button( shell, SWT.NONE );
		btnCancel.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false, 1, 1 ) );
		btnCancel.setText( "Cancel" );
		btnCancel.setImage( Icons.get(Icons.ID.CANCEL ) );
		// Cancel only closes the shell and leaves result untouched.
		btnCancel.addSelectionListener( new SelectionAdapter()
		{
			@Override
			public void widgetSelected( SelectionEvent event )
			{
				try
				{
					shell.close();
				}
				catch( Exception e )
				{
					Message.showAndLogError( shell, e, "An error occurred while closing the window." );
				}
			}
		});

		// Pressing Enter in the dialog triggers OK.
		shell.setDefaultButton( btnOk );
		// Sizes the shell to the preferred size of its contents.
		shell.pack();
	}
	
	// ****************************************************************************** //
	// ********************************* MISC. ROUTINES *************************** //
	// ****************************************************************************** //
	
	/**
	 * Pull together the data and condition specification
	 */
	protected void updateResult()
	{
		// update source data
		
		editing.setColumn( 1,
				ColumnPicker.getColumnSelection( dataframes, cmbInputXTable, cmbInputXType, cmbInputXData ),
				ColumnPicker.getNode( dataframes, cmbInputXTable ) );
		// Unlike columns 1 and 0, no node argument is passed here; the table is read from
		// cmbInputXTable.
		editing.setColumn( 2, ColumnPicker.getColumnSelection( dataframes, cmbInputXTable, cmbInputYType, cmbInputYData ) );
		
		// update export column
			
		editing.setColumn( 0,
				ColumnPicker.getColumnSelection( dataframes, cmbOutputXTable, cmbOutputXType, cmbOutputXData ),
				ColumnPicker.getNode( dataframes, cmbOutputXTable ) );
		// Assigned after all three columns are set, so an exception above leaves result
		// unassigned.
		result = editing;
	}
	
	// ****************************************************************************** //
	// *********************************** STATIC CALL **************************** //
	// ****************************************************************************** //		
	
	/**
	 * Call the dialog.
	 */
	public static InterpolateData getInterpolateData( Shell parent, Project project, InterpolateData interpolator )
	{
		// Convenience entry point: builds the dialog and blocks until it closes, returning null on
		// cancel.
		return new InterpolateDataDialog( parent, project, interpolator ).open();
	}
}
