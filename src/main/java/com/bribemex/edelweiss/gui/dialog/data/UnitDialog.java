package com.bribemex.edelweiss.gui.dialog.data;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.Unit;
import com.bribemex.edelweiss.exception.NonCriticalException;
import com.bribemex.edelweiss.exception.UnitException;
import com.bribemex.edelweiss.exception.UnknownTypeError;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.data.ColumnFunction;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ExpandAdapter;
import org.eclipse.swt.events.ExpandEvent;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Modal dialog for editing a unit as text, or as a prefix plus a list of simple units. open()
 * returns the edited unit on OK, or null on cancel.
 */
public class UnitDialog extends Dialog implements SelectionListener{

	protected Unit editing;		//Internal working copy of edited unit
	protected Unit result;		//Result unit (only valid after user changes and closes dialog)

	protected Shell shell;

	Text txtUnitString;						//The unit string
	org.eclipse.swt.widgets.List listUnits;	//Simple unit list
	Button btnSimplifyUnit;					//Combine like units in string
	Button btnConvertToSI;					//Convert to SI units
	
	Button btnAddUnit;						//Add unit to end of units
	Button btnRemoveUnit;					//Remove selected unit
	Button btnEditUnit;						//Edit selected unit
	Button btnClearUnit;					//Clear all units
	Button btnMoveUp;						//Move selected unit up
	Button btnMoveDown;						//Move selected unit down
	
	Button btnOk;
	Button btnCancel;
	
	Combo comboPrefix;
	
	/**
	 * Create the dialog.
	 * @param parent
	 */
	public UnitDialog(Shell parent, Unit unit){
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		setText("Edit unit");
		
		// Edits go to this working unit; result is only set when OK is pressed.
		editing = new Unit(unit);
	}

	/**
	 * Opens the dialog and returns the result.
	 * @return Either the result unit or null if canceled
	 */
	public Unit open(){

		createContents();

		//Open dialog and wait for it to be disposed
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()){
			if (!display.readAndDispatch())
				display.sleep();
		}

		return result;
	}

	/**
	 * Creates contents of the dialog.
	 */
	private void createContents(){

		// The shell style is fixed here rather than taken from getStyle(), so the shell is
		// resizable even though the dialog style has no SWT.RESIZE.
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		shell.setText(getText());
		shell.setImage(Icons.get(Icons.ID.UNIT));
		shell.setLayout(new GridLayout(2, true));		

		//The unit string
		txtUnitString = new Text(shell, SWT.BORDER);
		txtUnitString.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		txtUnitString.setFont(SWTResourceManager.getFont("Arial", 18, SWT.NORMAL));
		// Typed text is only applied to editing when the field loses focus or on OK; until then
		// the list and prefix show the previous unit.
		txtUnitString.addFocusListener(new FocusAdapter(){
			@Override
			public void focusLost(FocusEvent event){
				parseUnitString();
			}
		});
		
		btnSimplifyUnit = new Button(shell, SWT.NONE);
		btnSimplifyUnit.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnSimplifyUnit.setText("&Simplify unit");
		btnSimplifyUnit.addSelectionListener(this);
		btnSimplifyUnit.setImage(Icons.get(Icons.ID.EINSTEIN));
		
		btnConvertToSI = new Button(shell, SWT.NONE);
		btnConvertToSI.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnConvertToSI.setText("&Convert to SI");
		btnConvertToSI.addSelectionListener(this);
		btnConvertToSI.setImage(Icons.get(Icons.ID.UNIT));

		//More options button
		ExpandBar exbrMore = new ExpandBar(shell, SWT.NONE);
		exbrMore.setBackground(SWTResourceManager.getColor(SWT.COLOR_TRANSPARENT));
		exbrMore.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		
		Composite cmpMore = new Composite(exbrMore, SWT.NONE);
		cmpMore.setLayout(new GridLayout(3, true));
		
		//The prefix combo box
		comboPrefix = new Combo(cmpMore, SWT.READ_ONLY);
		comboPrefix.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		for(Unit.Prefix p : Unit.Prefix.properValues())
			comboPrefix.add(p.name);
		comboPrefix.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent event){
				try{
					// The index is mapped through Prefix.values() and updateUnitGUI selects by
					// ordinal(), while the items come from properValues(); the two must agree
					// position for position for the chosen prefix to be the one shown.
					editing.setPrefix(Unit.Prefix.values()[comboPrefix.getSelectionIndex()]);
					updateUnitGUI();
				}catch(Exception e){
					Message.showAndLogError(shell, e, "Couldn't select unit prefix.");
				}
			}
		});
		
		//Add unit
		btnAddUnit = new Button(cmpMore, SWT.NONE);
		btnAddUnit.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));
		btnAddUnit.setText("&Add unit");
		btnAddUnit.addSelectionListener(this);
		btnAddUnit.setImage(Icons.get(Icons.ID.ADD));
		
		//Remove unit
		btnRemoveUnit = new Button(cmpMore, SWT.NONE);
		btnRemoveUnit.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));
		btnRemoveUnit.setText("&Remove unit");
		btnRemoveUnit.addSelectionListener(this);
		btnRemoveUnit.setImage(Icons.get(Icons.ID.DELETE));
		
		//The unit list
		listUnits = new org.eclipse.swt.widgets.List(cmpMore, SWT.BORDER);
		listUnits.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 3));
		
		//Edit unit
		btnEditUnit = new Button(cmpMore, SWT.NONE);
		btnEditUnit.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		btnEditUnit.setText("&Edit unit");
		btnEditUnit.addSelectionListener(this);
		btnEditUnit.setImage(Icons.get(Icons.ID.EDIT));
		
		//Clear all
		btnClearUnit = new Button(cmpMore, SWT.NONE);
		btnClearUnit.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		btnClearUnit.setText("C&lear all");
		btnClearUnit.addSelectionListener(this);
		btnClearUnit.setImage(Icons.get(Icons.ID.CANCEL));
		
		//Move up
		btnMoveUp = new Button(cmpMore, SWT.NONE);
		btnMoveUp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		btnMoveUp.setText("Move &up");
		btnMoveUp.addSelectionListener(this);
		btnMoveUp.setImage(Icons.get(Icons.ID.UP));
		
		//Move down
		btnMoveDown = new Button(cmpMore, SWT.NONE);
		btnMoveDown.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		btnMoveDown.setText("Move &down");
		btnMoveDown.addSelectionListener(this);
		btnMoveDown.setImage(Icons.get(Icons.ID.DOWN));
		
		//More items
		ExpandItem extmMore = new ExpandItem(exbrMore, SWT.NONE);
		extmMore.setExpanded(false);
		extmMore.setText("More options");
		extmMore.setControl(cmpMore);
		
		exbrMore.addExpandListener(new ExpandAdapter(){
			public void itemExpanded(ExpandEvent e){setExpandItemHeight();}
			public void itemCollapsed(ExpandEvent e){setExpandItemHeight();}
			
			private void setExpandItemHeight(){
				
				try{//Defer resizing the expand item until after the expand event has been handled
					Display display = Display.getDefault();
					display.timerExec(1, new Runnable(){
						@Override
						public void run(){
							try{
								// Height is the panel's preferred height; collapsing runs the same
								// code, and pack() then shrinks the shell to match.
								extmMore.setHeight(cmpMore.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
								shell.layout();
								shell.pack();
							}catch(Exception e){
								// This runs later from the timer, outside the expand event, so the
								// error is reported through the async variant.
								Message.showAndLogErrorAsync(display, shell, e, "An error occurred while resizing the unit dialog.");
							}
						}
					});
				}catch(Exception e){
					Message.showAndLogError(shell, e, "An error occurred while scheduling the unit dialog resizing.");
				}
			}
		});
		
		//OK button
		btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnOk.setText("&OK");
		btnOk.setImage(Icons.get(Icons.ID.OK));
		btnOk.addSelectionListener(this);
		
		//Cancel button
		btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnCancel.setText("Cancel");
		btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
		btnCancel.addSelectionListener(this);
		
		updateUnitGUI();
		
		txtUnitString.selectAll();
		
		shell.setDefaultButton(btnOk);
		shell.pack();
		// Minimum width is the options panel's width plus a 40 px margin, e.g. 300 px gives 340;
		// minimum height is the packed height with the panel collapsed.
		shell.setMinimumSize(cmpMore.computeSize(SWT.DEFAULT,SWT.DEFAULT).x+40, shell.getSize().y);
	}

	@Override
	public void widgetSelected(SelectionEvent event){
		try{
			// Only buttons register this listener; the prefix combo uses its own adapter, so the
			// cast holds.
			Button button = (Button)event.widget;
			if(button == btnConvertToSI)
				convertToSI();
			else if(button == btnSimplifyUnit)
				simplifyUnit();
			else if(button == btnAddUnit)
				addUnit();
			else if(button == btnRemoveUnit)
				removeUnit();
			else if(button == btnEditUnit)
				editUnit();
			else if(button == btnClearUnit)
				clearUnit();
			else if(button == btnMoveUp)
				moveUnit(false);
			else if(button == btnMoveDown)
				moveUnit(true);
			else if(button == btnOk){
				// Parses first so text typed without leaving the field is included.
				// parseUnitString handles its own errors, so the dialog then closes with the last
				// parsed unit even if the text was invalid.
				parseUnitString();
				result = editing;
				shell.close();
			}else if(button == btnCancel){
				result = null;
				shell.close();
			}else if(button == null)
				throw new NullPointerException("Null button selected!");
			else
				throw new UnknownTypeError("Unknown button selected: " + button.getText());
		}catch(Exception e){
			Message.showAndLogError(shell, e);
		}
	}
	@Override
	public void widgetDefaultSelected(SelectionEvent e){}
	
	/**
	 * Parses the unit string in the text field into {@link #editing}.
	 */
	private void parseUnitString(){
		try{
			String unitString = txtUnitString.getText();
			// Blank text gives an empty unit; the GUI is not refreshed on this path.
			if(unitString.isBlank())
				editing = new Unit();
			else if(editing.setFromString(unitString))
				updateUnitGUI();
			else
				Message.showAndLog(shell, Message.Type.WARNING, "Invalid unit: " + txtUnitString.getText());
		}catch(Exception e){
			Message.showAndLogError(shell, e, "Couldn't parse unit in text field!");
		}
	}
	
	/**
	 * Converts the unit to SI units.
	 * @throws UnitException if there's a problem with converting to SI
	 */
	private void convertToSI() throws UnitException{
		// editing is replaced by the converted unit rather than modified.
		editing = editing.toSI().getUnit();
		updateUnitGUI();
	}
	
	/**
	 * Simplifies the unit.
	 * @throws UnitException if there's a problem with simplifying
	 */
	private void simplifyUnit() throws UnitException{
		editing = editing.simplified();
		updateUnitGUI();
	}
	
	/**
	 * Opens a simple editing dialog that lets the user add another simple unit to the unit.
	 */
	private void addUnit(){
		Unit unit = SimpleUnitDialog.getUnit(shell);
		// Null means the simple unit dialog was cancelled. Otherwise multipliedBy yields a unit
		// that replaces editing, so the new simple unit is combined with the existing ones.
		if(unit == null) return;
		
		//Add unit to current unit
		editing = editing.multipliedBy(unit);
		updateUnitGUI();
	}
	
	/**
	 * Removes the selected unit element from the list.
	 */
	private void removeUnit(){
		int idx = listUnits.getSelectionIndex();
		// -1 means nothing is selected.
		if(idx < 0) return;
		editing.removeUnit(idx);
		updateUnitGUI();
	}
	
	/**
	 * Edits the selected unit in the unit list.
	 */
	private void editUnit(){
		int idx = listUnits.getSelectionIndex();
		// With no selection idx is -1; a null simple unit ends the edit with no change.
		Unit.SimpleUnit simple = editing.getSimpleUnit(idx);
		if(simple == null) return;
		
		// The dialog starts from the selected unit's current exponent.
		Unit unit = SimpleUnitDialog.getUnit(shell, simple, editing.getExponent(simple));
		// Cancelling leaves editing untouched, since the old simple unit is only removed after
		// this point. Removing it before multiplying keeps it from being combined with its
		// replacement.
		if(unit == null) return;
		
		//Replace simple unit with new one and add it to the unit
		editing.removeUnit(idx);
		editing = editing.multipliedBy(unit);
		updateUnitGUI();
	}
	
	/**
	 * Clears the unit.
	 */
	private void clearUnit(){
		editing = new Unit();
		updateUnitGUI();
	}
	
	/**
	 * Moves the selected simple unit up or down one spot.
	 * @param down If {@code true}, move down. Otherwise move up.
	 */
	private void moveUnit(boolean down){
		
		//Get indices of units to move and swap
		int idx1 = listUnits.getSelectionIndex();
		// idx2 can be out of range, e.g. Move up with the first unit selected gives -1; swapOrder
		// then returns false and the list and selection stay as they are.
		int idx2 = down ? idx1+1 : idx1-1;
		if(editing.swapOrder(idx1, idx2)){
			updateUnitGUI();
			// updateUnitGUI rebuilt the list and cleared the selection, so the moved unit is
			// reselected at its new position for repeated moves.
			listUnits.select(idx2);
		}
	}
	
	/**
	 * Updates the unit information displayed in the GUI based on the data in {@link #editing}.
	 */
	private void updateUnitGUI(){

		if(editing == null) return;
		
		//The basic string field
		txtUnitString.setText(editing.print());
		
		//The prefix to the units
		comboPrefix.select(editing.getPrefix().ordinal());
		
		//The unit list
		listUnits.removeAll();
		// The list is rebuilt in editing's order so list index i is simple unit i, which
		// removeUnit, editUnit and moveUnit rely on.
		for(int i=0;i<editing.getNumUnits();i++)
			listUnits.add(editing.printUnit(i));
		
		shell.layout();
		shell.pack();
	}
	
	/**
	 * Pulls up the unit editing dialog, returning the resulting unit or {@code null} if canceled.
	 * @param parent The parent shell
	 * @return The user-entered {@link #result}
	 */
	public static Unit getUnit(Shell parent){

		//Open dialog and return the user-entered value
		return new UnitDialog(parent, Unit.DIMENSIONLESS).open();
	}
	
	/**
	 * Pulls up the unit editing dialog with the given initial unit, returning the resulting unit or
	 * {@code null} if canceled.
	 * @param parent The parent shell
	 * @return The user-entered {@link #result}
	 */
	public static Unit getUnit(Shell parent, Unit unit){

		//Open dialog and return the user-entered value
		return new UnitDialog(parent, unit).open();
	}
	
	/**
	 * Displays a dialog for selecting a new unit for the column.
	 * @param parent The parent shell
	 * @param column The column to change the unit of
	 * @return The column's new unit or {@code null} if not changed due to cancellation.
	 * @throws NonCriticalException if the user chooses not to proceed with changing the unit
	 */
	public static Unit changeColumnUnit(Shell parent, ColumnMetaData column) throws NonCriticalException{

		Unit oldUnit = column.getUnit();
		Unit newUnit = UnitDialog.getUnit(parent,oldUnit);
		// Null means the unit dialog was cancelled; the column is left unchanged.
		if(newUnit == null) return null;
		
		//Set unit, with rescaling data if necessary
		column = UnitDialog.changeColumnUnit(parent, column, newUnit, false);
		// A NonCriticalException from the recalculation question propagates to the caller before
		// this point; otherwise this is the unit of the column returned above, which may be a new
		// one.
		return column.getUnit();
	}
	
	/**
	 * Changes the unit for the column, recalculating the data values if necessary and possible using the {@link #askToRecalculateUnit}
	 * method.
	 * @param parent The parent shell. Can't be {@code null}.
	 * @param column The column to change the unit in
	 * @param newUnit The desired unit of the new column
	 * @param keepName {@code true} to explicitly maintain the column name
	 * @return The new column with the changed unit
	 * @throws NonCriticalException if the operation is canceled by the user
	 */
	public static ColumnMetaData changeColumnUnit(Shell parent, ColumnMetaData column, Unit newUnit, boolean keepName) throws NonCriticalException{

		//Check if the data should also be recalculated
		boolean recalculate = UnitDialog.askToRecalculateUnit(parent, column.getUnit(), newUnit);
		// With recalculation a new column is returned; otherwise the given column is changed in
		// place and returned.
		if(recalculate){	//Change unit with recalculation
			ColumnMetaData result = ColumnFunction.convertColumnUnitWithRecalculation(column,newUnit,true);
			// Without keepName the recalculated column keeps whatever name the conversion gave it.
			if(keepName && result != null)
				result.setName(column.getName());
			return result;
		}else				//Just change the unit (no recalculation)
			column.setUnit(newUnit);
		return column;
	}
	
	/**
	 * Checks if the old unit can be converted to the new unit and displays an appropriate dialog to the
	 * user for advice on whether to recalculate. The dialog only returns an answer; no change is made to
	 * the unit field of the column. If the old unit and the new unit are already identical, or are equal
	 * and not temperature units, the method issues no warning.
	 * @param parent The parent shell
	 * @param oldUnit The original unit of the column
	 * @param newUnit The proposed new unit of the column
	 * @return {@code true} if data values should be recalculated, or {@code false} if the unit should be switched only
	 * 		without the data being recalculated
	 * @throws NonCriticalException If the user cancels the unit conversion question, or it is not possible
	 * 		to convert and the user chooses not to proceed.
	 */
	public static boolean askToRecalculateUnit(Shell parent, Unit oldUnit, Unit newUnit) throws NonCriticalException{

		//For identical units or equal non-temperature units, there's nothing to do
		if(newUnit.isIdenticalTo(oldUnit))
			return false;
		else if(newUnit.isEqualTo(oldUnit) && oldUnit.getQuantity() != Unit.Quantity.TEMPERATURE)
			return false;

		//Ask if the data should be recalculated to match the new unit
		if(oldUnit.possibleToConvert(newUnit)){
			// Yes recalculates, No switches only the unit, Cancel aborts with
			// NonCriticalException; any other response counts as Yes.
			int response = Message.showQuestion(parent, "Recalculate values", "The unit will be changed from \"" + oldUnit.print() + "\" to \"" + newUnit.print() + "\".\nWould you like to recalculate the values to match the unit? (Choose No to only change the unit and leave the numerical values unchanged.)", SWT.YES | SWT.NO | SWT.CANCEL);
			if(response == SWT.CANCEL)
				throw new NonCriticalException("User choose not to proceed with changing unit (possible to convert).");
			else if(response == SWT.NO)
				return false;
			else
				return true;
		}else{
			// When no conversion is possible, the only choices are to switch the unit alone or to
			// abort.
			if(Message.showWarningConfirmation(parent, "Not possible to convert unit", "It is not possible to convert from \"" + oldUnit.print() + "\" to \"" + newUnit.print() + "\".\nWould you like to change the unit anyway, without changing the numerical values?"))
				return false;
			else
				throw new NonCriticalException("User choose not to proceed with changing unit (not possible to convert).");
		}
	}
}
