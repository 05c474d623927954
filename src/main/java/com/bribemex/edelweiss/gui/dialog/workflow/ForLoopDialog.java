package com.bribemex.edelweiss.gui.dialog.workflow;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.UnknownTypeError;
import com.bribemex.edelweiss.gui.ColumnPicker;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Icons.ID;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.Workflow;
import com.bribemex.edelweiss.workflow.automation.ForLoop;
import com.bribemex.edelweiss.workflow.automation.IfElse;
import com.bribemex.edelweiss.workflow.automation.WhileLoop;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Display the loop repeat event window.  Allows for defining the number of timed the loop
 * should repeat.
 * 
 *
 */
public class ForLoopDialog extends Dialog implements SelectionListener {

	protected ForLoop editing;
	protected ForLoop result;
	
	protected Shell shell;
	
	/**
	 * The number of repeats.
	 */
	private Text txtRepetitions;
	/**
	 * Name of the variable to store the index in.
	 */
	private Text txtIdxVariable;
	/**
	 * Only keep output from the last loop iteration.
	 */
	private Button btnKeepOutputFrom;
	/**
	 * Check if creating per-cycle loop variable tables.
	 */
	private Button btnCreateVariableTable;
	/**
	 * Initiate a dialog for editing loop actions.
	 */
	private Button btnEditActions;
	/**
	 * Initiate a dialog for editing the alternative loop actions
	 */
	private Button btnEditElseActions;
	/**
	 * Button to save and exit.
	 */
	private Button btnOk;
	/**
	 * Button to exit without saving.
	 */
	private Button btnCancel;
	
	/**
	 * Dropdown to select the table for the For Loop.
	 */
	private Combo cmbTable;
	
	/**
	 * Data frames available.
	 */
	private ArrayList<DataTreeNode> dataframes;
	
	
	/**
	 * The type of for loop (For, While, or If).  These are the indices of the description and repeat labels.
	 */
	private int type;
	/** For loop type. */
	protected static final int FOR = 0;
	/** While loop type. */
	protected static final int WHILE = 1;
	/** If statement type. (It's like a loop of one.) */
	protected static final int IF = 2;
	/** Loop container type. (Also like a loop of one.) */
	protected static final int GROUP = 3;
	/** Dialog window titles for each loop type. */
	private final String[] title = { "For loop", "While loop", "If/else" };
	/** Description labels for each loop type. */
	private final String[] descriptions = { "Repeat actions a number of times", "Repeat actions while a condition is true", "Perform different actions depending on a condition" };
	/** Descriptions for the repeat condition for each loop type. */
	private final String[] repeatLabels = { "Number of repetitions:", "Condition:", "Condition:" };
	
	
	// Simple constructors and low level GUI stuff.
	
	/**
	 * Create the dialog.
	 * @param parent The parent shell, the window from which the dialog is opened.  
	 * @param action The action node that we are editing.
	 */
	public ForLoopDialog(Shell parent, ForLoop action) {
		// Modal to the application, so other windows of the program take no input until this
		// dialog closes.
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		// Type must stay 0 to 2 because it indexes the three-entry title, description and label
		// arrays. Any ForLoop that is neither IfElse nor WhileLoop is shown as a plain for loop.
		if (action instanceof IfElse) {
			type = IF;
		} else if (action instanceof WhileLoop) {
			type = WHILE;
		} else {
			type = FOR;
		}
		// Set before createContents, which copies this text into the shell title.
		setText(title[type]);
		editing = action;
		// Get all DataFrames in the project.
		dataframes = editing.getWorkflow().getProject().getAllDataFrameNodes();
	}
	
	/**
	 * Opens the dialog and returns the result. 
	 * @return The action after editing (result).  If the action is returned, then updates were made.  If  
	 * a different action (or null) is updated, used that as the modified action.
	 */
	public ForLoop open() {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// Null unless OK was pressed; Cancel or closing the window leaves result unset. Action
		// lists edited through the edit buttons are already stored on the loop by then, whichever
		// way the dialog closes.
		return result;
	}
	
	/**
	 * Creates the contents of the shell for display to the GUI. 
	 */
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setImage(editing.getIcon());
		shell.setText(getText());
		// Two columns: groups and edit buttons span both, while OK and Cancel take one each and
		// sit side by side.
		shell.setLayout(new GridLayout(2, false));
		
		// Group for loop description.
		Group grpLoopDescription = new Group(shell, SWT.NONE);
		grpLoopDescription.setText("Description");
			grpLoopDescription.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
			grpLoopDescription.setLayout(new GridLayout(1, false));
			Label lblRepeatActions = new Label(grpLoopDescription, SWT.NONE);
				lblRepeatActions.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
				lblRepeatActions.setText(descriptions[type]);
				
			
		// Group for defining the number of repetitions and variable to store result in.
		Group grpCondition = new Group(shell, SWT.NONE);
		grpCondition.setText("Condition");
			grpCondition.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
			grpCondition.setLayout(new GridLayout(2, false));
			Label lblNumberOfRepetitions = new Label(grpCondition, SWT.NONE);
				lblNumberOfRepetitions.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
				lblNumberOfRepetitions.setText(repeatLabels[type]);
			txtRepetitions = new Text(grpCondition, SWT.BORDER);
				txtRepetitions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
				txtRepetitions.setText(editing.getCondition());
			Label lblTable = new Label(grpCondition, SWT.NONE);
				lblTable.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
				lblTable.setText("Table referenced for magic string:");
			cmbTable = new Combo(grpCondition, SWT.READ_ONLY);
				cmbTable.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
				ColumnPicker.initializeComboTable(shell, dataframes, cmbTable, 1);
			// Select the current data frame, if present.
			int inputIdx = dataframes.indexOf(editing.getFirstInput());
			// indexOf gives -1 when the loop's first input is not among the project's data frames;
			// the combo is then left with no selection. Combo positions are used as indices into
			// dataframes, so both must list the tables in the same order.
			if (inputIdx != -1) {
				cmbTable.select(inputIdx);
			}
			
		// Set up the loop group.
		if (type != IF) {
			Group grpLoop = new Group(shell, SWT.NONE);
			grpLoop.setText("Loop");
				grpLoop.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
				grpLoop.setLayout(new GridLayout(2, false));
				Label lblIdxVariable = new Label(grpLoop, SWT.NONE);
					lblIdxVariable.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
					lblIdxVariable.setText("Store loop number in variable:");
				txtIdxVariable = new Text(grpLoop, SWT.BORDER);
					txtIdxVariable.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
					txtIdxVariable.setText(editing.getIdxVariable());
				btnKeepOutputFrom = new Button(grpLoop, SWT.CHECK);
					btnKeepOutputFrom.setText("Keep output from last loop only");
					btnKeepOutputFrom.setSelection(editing.shouldKeepOnlyLastLoopOutput());
				btnCreateVariableTable = new Button(grpLoop, SWT.CHECK);
					btnCreateVariableTable.setText("Create variable table");
					btnCreateVariableTable.setSelection(editing.shouldCreateVariableTable());
			
		}
		// Edit actions button.
		btnEditActions = new Button(shell, SWT.NONE);
			btnEditActions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
			btnEditActions.setImage(Icons.get(ID.EDIT_ACTION));
			btnEditActions.addSelectionListener(this);
		if (type != IF) {
			btnEditActions.setText("Edit actions");
		} else {
			btnEditActions.setText("Edit actions to perform when true");
			// Create the "Else" action button, too.
			btnEditElseActions = new Button(shell, SWT.NONE);
			btnEditElseActions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
			btnEditElseActions.setText("Edit actions to perform when false");
			btnEditElseActions.setImage(Icons.get(ID.EDIT_ACTION));
			btnEditElseActions.addSelectionListener(this);
		}
		
		// OK and cancel buttons.
		btnOk = new Button(shell, SWT.NONE);
			btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			btnOk.setText("OK");
			btnOk.setImage(Icons.get(ID.OK));
			btnOk.addSelectionListener(this);
		btnCancel = new Button(shell, SWT.NONE);
			btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			btnCancel.setText("Cancel");
			btnCancel.setImage(Icons.get(ID.CANCEL));
			btnCancel.addSelectionListener(this);
		// Set the default button.
		shell.setDefaultButton(btnOk);
		
		// Layout and pack the window.
		shell.layout();
		shell.pack();
	}
	
	@Override
	/*
	 * Handles button presses.
	 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public void widgetSelected(SelectionEvent event) {
		try {
			// Every listener registered on this object is a Button, so the cast holds.
			Button button = (Button) event.widget;
			if (button == btnEditActions) {
				editActions();
			} else if (button == btnEditElseActions) {
				editElseActions();
			} else if (button == btnOk) {
				updateResult();
				shell.close();
			} else if (button == btnCancel) {
				shell.close();
			} else {  // Something has gone very wrong if this matters!
				if (button == null) {
					throw new NullPointerException("Null button selected!");
				} else {
					throw new UnknownTypeError("Unknown button selected: " + button.getText());
				}
			}
		} catch (Exception exception) {
			// Errors are shown and logged, and the dialog stays open.
			Message.showAndLogError(shell, exception);
		}
	}
	
	
	// Action logic.
	private void editActions() {
		Workflow edited = WorkflowDialog.getWorkflow(shell, editing.getActions());
		// Null means the workflow editor was cancelled; the existing actions are kept.
		if (edited == null) {
			return;
		}
		editing.setActions(edited);
		Message.log(Message.Type.INFO, "Edited loop actions");
	}
	
	private void editElseActions() {
		// This button exists only when type is IF, which is set only for IfElse actions, so the
		// cast holds.
		IfElse action = (IfElse) editing;
		Workflow edited = WorkflowDialog.getWorkflow(shell, action.getElseActions());
		if (edited == null) {
			return;
		}
		action.setElseActions(edited);
		Message.log(Message.Type.INFO, "Edited else actions");
	}
	
	
	/**
	 * Update the ForLoop object after pressing the OK button.
	 */
	private void updateResult() {
		editing.setCondition(txtRepetitions.getText());
		// Input table.
		int tableIdx = cmbTable.getSelectionIndex();
		// With no table chosen, the loop's stored input is left unchanged.
		if (tableIdx != -1) {
			editing.storeInput(dataframes.get(tableIdx));
		}
		// For loop only attributes.
		if (type != IF) {
			editing.setIdxVariable(txtIdxVariable.getText());
			editing.setKeepOnlyLastLoopOutput(btnKeepOutputFrom.getSelection());
			editing.setCreateVariableTable(btnCreateVariableTable.getSelection());
		}
		// Set the result.
		result = editing;
	}
	
	
	@Override
	public void widgetDefaultSelected(SelectionEvent event) {}
	
	
	// Static methods.
	public static ForLoop getLoop(Shell parent, ForLoop forLoop) {
		return new ForLoopDialog(parent, forLoop).open();
	}
	
}
