/*
 * Shows a modal dialog that edits a PeakAnalyzer: choice of x and y columns from one table,
 * maximum versus minimum, and a baseline type, with a spark-line preview of the selected columns.
 * When dataframes is null the column controls are disabled and the analyzer's own x and y columns
 * are used for the preview and kept on OK. Any change in the five column combos redraws the
 * preview into one off-screen image, which is reused for every redraw and disposed when open()
 * returns. The baseline combo is filled in Baseline.values() order, so its selection index doubles
 * as an ordinal, both when the description label updates and when updateResult writes the choice
 * back. OK runs updateResult, then closes; Cancel closes with result left null.
 */
package com.bribemex.edelweiss.gui.dialog.data;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.gui.ColumnPicker;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.SparkLine;
import com.bribemex.edelweiss.workflow.data.PeakAnalyzer;
import com.bribemex.edelweiss.workflow.data.PeakAnalyzer.Baseline;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Peak analysis dialog.
 * 
 * @see PeakAnalyzer
 */
public class PeakAnalyzerDialog extends Dialog
{
	
	// ****************************************************************************** //
	// ************************************ MEMBERS ***************************** //
	// ****************************************************************************** //
	
	/*********************************** preview **********************************/
	
	private ArrayList< DataTreeNode > dataframes;   // dataframes available for peak picking
	
	/**
	 * Allocated in the constructor on the parent's display, redrawn by updatePreview and shown by
	 * lblPreview; disposed at the end of open().
	 */
	private Image preview;							// preview image of data
	/**
	 * Side length in pixels of both the square preview image and the label's size hints.
	 */
	private static final int previewSize = 200;		// preview size
	
	/********************* results returned after dialog exits ********************/
	
	protected PeakAnalyzer editing;                 // peak evaluator object following editing
	/**
	 * Stays null unless updateResult completes, which happens only from the OK button.
	 */
	protected PeakAnalyzer result;                  // peak evaluator object to be returned to the parent dialog
	
	/************************ dialog and related controls *************************/
	
	protected Shell shell;							// the dialog window
	
	/********************* reference variables for repainting *********************/
	
	// data controls
	
	private Combo comboTable;
	private Combo comboXColType;
	private Combo comboXCol;
	private Combo comboYColType;
	private Combo comboYCol;
	/**
	 * Only the Maximum radio is kept as a field; Minimum is its radio partner, so its state
	 * follows from this button's selection.
	 */
	private Button btnMaximum;
	/**
	 * Item index equals the Baseline ordinal because items are added in Baseline.values() order.
	 */
	private Combo comboBaseline;
	/**
	 * Shows the description of the currently selected Baseline; rewritten by updateBaselineLabel.
	 */
	private Label lblBaselineDescription;
	
	// preview
	
	private Label lblPreview; 
	
	// ****************************************************************************** //
	// ********************************* CONSTRUCTION ***************************** //
	// ****************************************************************************** //
	
	/**
	 * Create the dialog.
	 * 
	 * @param parent
	 */
	public PeakAnalyzerDialog( Shell parent, ArrayList< DataTreeNode > dataframes, PeakAnalyzer analyzer )
	{
		super( parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL );
		setText( "Peak analysis" );
		editing = new PeakAnalyzer( analyzer );			// copy
		// May be null; createContents, updateResult and updatePreview each check for this case.
		this.dataframes = dataframes;
		// Square image of previewSize by previewSize pixels; released in open() after the event
		// loop ends.
		preview = new Image( getParent().getDisplay(), previewSize, previewSize );
	}
	
	// ****************************************************************************** //
	// ********************************* OPEN/CALL DIALOG ************************* //
	// ****************************************************************************** //		
	
	/**
	 * Open the dialog.
	 * 
	 * @return a PeakAnalyzer object
	 */
	public PeakAnalyzer open()
	{
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
			{
				display.sleep();
			}
		}
		
		// dispose of preview image after close
		
		preview.dispose();
		
		// Null if the dialog was cancelled or closed from the title bar.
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
		shell = new Shell( getParent(), getStyle() );	
		shell.setText( getText() );
		shell.setImage( Icons.get(Icons.ID.PEAK ));
		shell.setLayout( new GridLayout( 2, false ) );
		
		// DATA
		
		Group grpData = new Group( shell, SWT.NONE );
		// Children fill this grid in creation order, so the label, combo and spacer order below
		// decides each cell.
		grpData.setLayout( new GridLayout( 3, false ) );
		grpData.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, false, false, 2, 1 ) );
		grpData.setText( "Data" );
		
		// TABLE
		
		Label lblTable = new Label( grpData, SWT.NONE );
		lblTable.setText( "Table" );
		
		comboTable = new Combo( grpData, SWT.READ_ONLY );
		
		// Two empty labels pad grid cells so that "Select by..." and the x and y rows land in
		// their intended columns.
		new Label( grpData, SWT.NONE );
		new Label( grpData, SWT.NONE );
		
		Label lblSelectBy = new Label( grpData, SWT.NONE );
		lblSelectBy.setText( "Select by..." );
		
		// X-DATA
		
		Label lblXColData = new Label( grpData, SWT.NONE );
		lblXColData.setLayoutData( new GridData( SWT.RIGHT, SWT.CENTER, false, false, 1, 1 ) );
		lblXColData.setText( "X data:" );
		
		comboXCol = new Combo( grpData, SWT.READ_ONLY );
		comboXColType = new Combo( grpData, SWT.READ_ONLY );
		
		// Y-DATA
		
		Label lblYColData = new Label( grpData, SWT.NONE );
		lblYColData.setLayoutData( new GridData( SWT.RIGHT, SWT.CENTER, false, false, 1, 1 ) );
		lblYColData.setText( "Y data:" );
		
		comboYCol = new Combo( grpData, SWT.READ_ONLY );
		comboYColType = new Combo( grpData, SWT.READ_ONLY );
		
		// INITIALIZE ON NON-NULL DATAFRAME
		
		if( dataframes != null )
		{
			// x and y selections share comboTable; the calls differ in their numeric arguments (2
			// for x, 0 for y) and in the last flag.
			ColumnPicker.initializeCombosAndSelect(
					shell, editing.getxCol(), dataframes, // inputs
					comboTable, comboXColType, comboXCol, 2, 1, true ); // outputs and defaults
			
			ColumnPicker.initializeCombosAndSelect(
					shell, editing.getyCol(), dataframes, // inputs
					comboTable, comboYColType, comboYCol, 0, 1, false ); // outputs and defaults
		}
		
		else
		{
			// With no dataframes the combos are never filled; comboTable is widened over two cells
			// to show "Plot selection" and the whole group is disabled, so the analyzer's existing
			// columns stay in effect.
			comboTable.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false, 2, 1 ) );
			comboTable.setText( "Plot selection" );
			grpData.setEnabled( false );
		}
		
		// One listener serves all five column combos, so any change to table, type or column
		// redraws the preview; failures are reported without closing the dialog.
		SelectionAdapter columnSelectionListener = new SelectionAdapter()
		{
			@Override
			public void widgetSelected( SelectionEvent event )
			{
				try
				{
					updatePreview();
				}
				catch( Exception e )
				{
					Message.showAndLogError( shell, e, "Couldn't update the peak analyzer preview." );
				}
			}
		};
		
		comboTable.addSelectionListener( columnSelectionListener );
		comboXColType.addSelectionListener( columnSelectionListener );
		comboXCol.addSelectionListener( columnSelectionListener );
		comboYColType.addSelectionListener( columnSelectionListener );
		comboYCol.addSelectionListener( columnSelectionListener );
		
		// OPTIONS
		
		Group grpOptions = new Group( shell, SWT.NONE );
		grpOptions.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, false, false, 2, 1 ) );
		grpOptions.setText( "Peak analysis options" );
		grpOptions.setLayout( new GridLayout( 3, false ) );
		
		// SWT radio buttons in one parent are mutually exclusive, so setting Maximum from
		// isMaximum and Minimum from its negation gives exactly one selected.
		btnMaximum = new Button( grpOptions, SWT.RADIO );
		// Spans two columns so Minimum falls into the third cell of the same row.
		btnMaximum.setLayoutData( new GridData( SWT.LEFT, SWT.CENTER, false, false, 2, 1 ) );
		btnMaximum.setSelection( editing.isMaximum() );
		btnMaximum.setText( "Maximum" );
		
		Button btnMinimum = new Button( grpOptions, SWT.RADIO );
		btnMinimum.setSelection( !editing.isMaximum() );
		btnMinimum.setText( "Minimum" );
		
		Label lblBaseline = new Label( grpOptions, SWT.NONE );
		lblBaseline.setLayoutData( new GridData( SWT.RIGHT, SWT.CENTER, false, false, 1, 1 ) );
		lblBaseline.setText( "Baseline:" );
		
		comboBaseline = new Combo( grpOptions, SWT.READ_ONLY );
		comboBaseline.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, false, false, 1, 1 ) );
		// Keeps the description label in step with the chosen baseline after user changes.
		comboBaseline.addSelectionListener( new SelectionAdapter()
		{
			@Override
			public void widgetSelected( SelectionEvent event )
			{
				try
				{
					updateBaselineLabel();
				}
				catch( Exception e )
				{
					Message.showAndLogError( shell, e, "Couldn't update the baseline." );
				}
			}
		});
		
		// Added in enum order so that selection index i maps back to Baseline.values()[i] in
		// updateBaselineLabel and updateResult.
		for( Baseline b : Baseline.values() )
			comboBaseline.add( b.name );
		// Selecting by ordinal guarantees a valid selection index before any read of
		// comboBaseline.
		comboBaseline.select( editing.getBaseline().ordinal() );
		
		lblBaselineDescription = new Label( grpOptions, SWT.NONE );
		lblBaselineDescription.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false, 1, 1 ) );
		// Called only after lblBaselineDescription is assigned and the combo has a selection;
		// earlier, the label field would still be null.
		updateBaselineLabel();
		
		// PREVIEW
		
		Group grpPreview = new Group( shell, SWT.NONE );
		grpPreview.setLayout( new GridLayout( 1, false ) );
		grpPreview.setLayoutData( new GridData( SWT.FILL, SWT.FILL, false, true, 2, 1 ) );
		grpPreview.setText( "Preview" );
		
		lblPreview = new Label( grpPreview, SWT.NONE );
		lblPreview.setAlignment( SWT.CENTER );
		// Width and height hints of previewSize reserve room for the full preview even when no
		// image is set, for example when a column selection has no metadata.
		GridData gd_lblPreview = new GridData( SWT.FILL, SWT.CENTER, true, false, 1, 1 );
		gd_lblPreview.widthHint = previewSize;
		gd_lblPreview.heightHint = previewSize;
		lblPreview.setLayoutData( gd_lblPreview ); // make the text label the desired size
		
		// OK AND CANCEL BUTTONS
		
		Button btnOk = new Button( shell, SWT.NONE );
		btnOk.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false, 1, 1 ) );
		btnOk.setText( "OK" );
		btnOk.setImage( Icons.get(Icons.ID.OK ) );
		btnOk.addSelectionListener( new SelectionAdapter()
		{
			@Override
			public void widgetSelected( SelectionEvent event )
			{
				try
				{
					// Result is written before the shell closes; on an exception the dialog stays
					// open for another try.
					updateResult();
					shell.close();
				}
				catch( Exception e )
				{
					Message.showAndLogError( shell, e, "Couldn't update the peak analyzer." );
				}
			}
		});
		
		Button btnCancel = new Button( shell, SWT.NONE );
		btnCancel.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false, 1, 1 ) );
		btnCancel.setText( "Cancel" );
		btnCancel.setImage( Icons.get(Icons.ID.CANCEL ) );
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
		
		// Draws the initial preview; it must come after lblPreview and all combos exist, since
		// updatePreview reads them.
		updatePreview();
		
		// Pressing Enter in the dialog triggers OK.
		shell.setDefaultButton( btnOk );
		shell.pack();
	}
	
	// ****************************************************************************** //
	// ********************************* MISC. ROUTINES *************************** //
	// ****************************************************************************** //		
	
	/**
	 * Pull together and package user selections.
	 */
	protected void updateResult()
	{
		// Without dataframes the analyzer's columns and first input are left as they were; only
		// the options below are applied.
		if( dataframes != null )
		{
			editing.setxCol( ColumnPicker.getColumnSelection( dataframes, comboTable, comboXColType, comboXCol ) );	
			editing.setyCol( ColumnPicker.getColumnSelection( dataframes, comboTable, comboYColType, comboYCol ) );
			// Passes the tree node of the table selected in comboTable.
			editing.updateFirstInput( ColumnPicker.getNode( dataframes, comboTable ) );
		}
		
		// parse and dispatch options
		
		editing.setMaximum( btnMaximum.getSelection() );
		// Valid index because the combo is read-only and was given a selection at creation; for
		// example, index 1 yields Baseline.values()[1].
		editing.setBaseline( Baseline.values()[comboBaseline.getSelectionIndex()] );		
		
		// deliver the final result
		
		result = editing;
	}
	
	/**
	 * Update the baseline description label.
	 */
	protected void updateBaselineLabel()
	{
		// Looks up the enum constant by selection index, relying on the combo holding
		// Baseline.values() in order.
		lblBaselineDescription.setText( Baseline.values()[comboBaseline.getSelectionIndex()].description );
	}
	
	/**
	 * Update the preview image
	 */
	protected void updatePreview()
	{
		// Column source depends on dataframes: with it, the current combo selections; without it,
		// the analyzer's stored columns.
		ColumnSelection xColSel;
		ColumnSelection yColSel;
		
		if( dataframes == null ) // no dataframes: use the analyzer's own columns
		{
			xColSel = editing.getxCol();
			yColSel = editing.getyCol();
		}
		
		else
		{
			xColSel = ColumnPicker.getColumnSelection( dataframes, comboTable, comboXColType, comboXCol );
			yColSel = ColumnPicker.getColumnSelection( dataframes, comboTable, comboYColType, comboYCol );
		}
		
		// getColumn may return null, such as when the combos don't resolve to a column.
		ColumnMetaData xColMeta = xColSel.getColumn();
		ColumnMetaData yColMeta = yColSel.getColumn();
		
		// In that case the previous preview image, or none, stays on the label.
		if( xColMeta == null || yColMeta == null )
			return;
		
		// create spark line graphic
		
		GC gc = new GC( preview );
		// Clears the whole image with the GC's background color before the new line is drawn over
		// it.
		gc.fillRectangle( 0, 0, previewSize, previewSize );
		// Draws the numeric x column against the numeric y column, scaled to the full square.
		SparkLine.drawSparkLine( gc, previewSize, previewSize, xColMeta.getNumColumn(), yColMeta.getNumColumn() );
		// The GC is released before the image is handed to the label; the same Image object is
		// reused for every redraw.
		gc.dispose();
		
		// apply graphic to label
		
		lblPreview.setImage( preview );
	}
	
	// ****************************************************************************** //
	// ********************************* STATIC CALL ****************************** //
	// ****************************************************************************** //		
	
	/**
	 * Call the dialog.
	 */
	public static PeakAnalyzer getPeakAnalyzer( Shell parent, ArrayList< DataTreeNode > dataframes, PeakAnalyzer analyzer )
	{
		// Convenience entry point: builds the dialog and blocks until it closes, returning null on
		// cancel.
		return new PeakAnalyzerDialog( parent, dataframes, analyzer ).open();
	}
}
