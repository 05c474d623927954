package com.bribemex.edelweiss.gui.dialog.data;

import com.bribemex.edelweiss.core.Unit;
import com.bribemex.edelweiss.core.Unit.SimpleUnit;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Simple unit dialog: allows editing of a unit and its exponent.
 */
public class SimpleUnitDialog extends Dialog
{
	
	// ****************************************************************************** //
	// ************************************ MEMBERS ***************************** //
	// ****************************************************************************** //
	
	/*************************** results of dialog on return **********************/
	
	protected Unit result;			// if the simple unit and exponent is accepted, this will return a unit object
	
	/************************** members of the dialog itself **********************/	
	
	protected Shell shell;			// the dialog shell
	/**
	 * Items follow SimpleUnit enum order, so the selection index is the enum ordinal.
	 */
	protected Combo comboUnit;		// combo box of units of measurement
	protected Text textExponent;	// text box for "exponent"
	
	/******************************* initialization *******************************/
	
	private SimpleUnit simple;		// simple unit
	private float exponent;			// exponent of the simple unit
	
	// ****************************************************************************** //
	// ********************************* CONSTRUCTION ***************************** //
	// ****************************************************************************** //
	
	/**
	 * Construct the dialog
	 * 
	 * @param parent shell of calling dialog
	 * @param simple simple unit for box initialization
	 * @param exponent initial exponent
	 */
	public SimpleUnitDialog( Shell parent, SimpleUnit simple, float exponent )
	{
		super( parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL );
		setText( "Edit unit" );
		// Closing with the window close box leaves this null, so open() returns null.
		result = null;
		this.simple = simple;
		this.exponent = exponent;
	}
	
	// ****************************************************************************** //
	// ********************************* OPEN/CALL DIALOG ************************* //
	// ****************************************************************************** //	
	
	/**
	 * Open the dialog.
	 * 
	 * @return the added unit, if valid, otherwise null.
	 */
	public Unit open()
	{
		createContents();
		shell.open();
		shell.layout();
		
		Display display = getParent().getDisplay();
		while( !shell.isDisposed() )
		{
			if( !display.readAndDispatch() )
				display.sleep();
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
		shell = new Shell( getParent(), getStyle() );
		shell.setText( getText() );
		shell.setImage( Icons.get(Icons.ID.UNIT ));
		// Two equal-width columns: labels on the left, inputs on the right, OK and Cancel sharing
		// the last row.
		shell.setLayout( new GridLayout( 2, true ) );
		
		// UNIT
		
		Label lblUnit = new Label( shell, SWT.NONE );
		lblUnit.setLayoutData( new GridData( SWT.RIGHT, SWT.CENTER, false, false, 1, 1 ) );
		lblUnit.setText( "Unit:" );
		
		comboUnit = new Combo( shell, SWT.READ_ONLY );
		comboUnit.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false, 1, 1 ) );
		for( SimpleUnit unit : SimpleUnit.values() )
			comboUnit.add( unit.name );
		// simple must be non-null; its ordinal is a valid index because the items were added from
		// values() in order.
		comboUnit.select( simple.ordinal() );
		
		// EXPONENT
		
		Label lblExponent = new Label( shell, SWT.NONE );
		lblExponent.setLayoutData( new GridData( SWT.RIGHT, SWT.CENTER, false, false, 1, 1 ) );
		lblExponent.setText( "Exponent:" );
		
		textExponent = new Text( shell, SWT.BORDER );
		textExponent.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, false, false, 1, 1 ) );
		// Shows the float form, for example 1.0f becomes "1.0" and 2.5f becomes "2.5".
		textExponent.setText( Float.toString( exponent ) );
		
		// OK
		
		Button btnOk = new Button( shell, SWT.NONE );
		btnOk.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, false, false, 1, 1 ) );
		btnOk.setText( "OK" );
		btnOk.setImage( Icons.get(Icons.ID.OK ) );
		btnOk.addSelectionListener( new SelectionAdapter()
		{
			@Override
			public void widgetSelected( SelectionEvent event )
			{
				try
				{
					updateResult();
					shell.close();
				}
				catch( Exception e )
				{
					Message.showAndLogError( shell, e, "Couldn't update the unit." );
				}
			}
		});
		
		// CANCEL
		
		Button btnCancel = new Button( shell, SWT.NONE );
		btnCancel.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, false, false, 1, 1 ) );
		btnCancel.setText( "Cancel" );
		btnCancel.setImage( Icons.get(Icons.ID.CANCEL ) );
		btnCancel.addSelectionListener( new SelectionAdapter()
		{
			@Override
			public void widgetSelected( SelectionEvent event )
			{
				try
				{
					// Set explicitly so Cancel returns null even if the value was changed earlier.
					result = null;
					shell.close();
				}
				catch( Exception e )
				{
					Message.showAndLogError( shell, e, "An error occurred while closing the window." );
				}
			}
		});
		
		shell.setDefaultButton( btnOk );
		shell.pack();
	}
	
	// ****************************************************************************** //
	// ********************************* MISC. ROUTINES *************************** //
	// ****************************************************************************** //		
	
	/**
	 * Parse and update the result.
	 */
	protected void updateResult()
	{
		// Fallback exponent: "2" gives 2.0 and "1e3" gives 1000.0, but an empty or non-numeric
		// entry gives 1.0 after a warning, and the dialog still closes with that unit.
		float exp = 1.0f;
		
		// try to parse the exponent
		
		try { exp = Float.parseFloat( textExponent.getText() ); }
		catch( NumberFormatException e ) { Message.showAndLog( shell, Message.Type.WARNING,
				"Could not parse exponent! Using exponent = 1." ); }
		
		// update the final unit
		
		result = new Unit( SimpleUnit.values()[comboUnit.getSelectionIndex()], exp );
	}
	
	// ****************************************************************************** //
	// *********************************** DIALOG CALL **************************** //
	// ****************************************************************************** //			
	
	/**
	 * Call the dialog: get a default unit
	 * 
	 * @return the new unit
	 */
	public static Unit getUnit( Shell parent )
	{
		// Starts with no unit and an exponent of 1.
		return new SimpleUnitDialog( parent, SimpleUnit.NONE, 1.0f ).open();
	}
	
	/**
	 * Call the dialog: get a unit or edit an existing unit
	 * 
	 * @return the new unit
	 */
	public static Unit getUnit( Shell parent, SimpleUnit simple, float exponent )
	{
		return new SimpleUnitDialog( parent, simple, exponent ).open();
	}
}
