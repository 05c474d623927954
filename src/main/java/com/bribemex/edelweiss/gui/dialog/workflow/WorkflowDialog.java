/*
 * Runs a modal SWT dialog that edits a workflow's details and ordered actions, then exports it,
 * applies it to the original or hands it back. The constructors keep the passed workflow as
 * original and edit a copy of it, or build a one-action workflow. Each list operation changes that
 * copy, through the ListEditor or Workflow calls, and then rebuilds the table with updateTable. A
 * static clipboard, shared by every dialog instance, carries actions between cut, copy and paste.
 * open builds the widgets, loops until the shell is disposed and returns result, which only
 * updateResult sets, from OK, Apply or Export.
 */
package com.bribemex.edelweiss.gui.dialog.workflow;

import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.UnknownTypeError;
import com.bribemex.edelweiss.exception.WorkflowException;
import com.bribemex.edelweiss.gui.GUIUtils;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.ListEditor;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;
import com.bribemex.edelweiss.workflow.automation.ForLoop;
import com.bribemex.edelweiss.workflow.automation.IfElse;
import com.bribemex.edelweiss.workflow.automation.PauseWorkflow;
import com.bribemex.edelweiss.workflow.automation.ShowMessage;
import com.bribemex.edelweiss.workflow.automation.StoreVariable;
import com.bribemex.edelweiss.workflow.automation.WhileLoop;
import com.bribemex.edelweiss.workflow.automation.WorkflowAction;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Workflow dialog.
 */
public class WorkflowDialog extends Dialog implements SelectionListener
{
	/** The workflow as it's being edited. */
	protected Workflow editing;
	
	/** The workflow returned to the caller. */
	protected Workflow result;
	
	/** The workflow originally passed in; if this is modified, the project
	 *  workflow is modified as well. */
	protected Workflow original;
	
	/** The shell. */
	protected Shell shell;
	
	/**
	 * True when the dialog edits the project workflow. It enables Open and Revert, and makes OK
	 * ask for confirmation before setting the result.
	 */
	private boolean isProjectWorkflow;
	
	/** The clipboard. */
	private static ArrayList<Action> clipboard;
	
	/**
	 * The three text fields mirror the editing workflow's title, description and usage.
	 * updateResult copies them back, and openWorkflow reloads them from an opened file.
	 */
	private Text txtTitle;
	private Text txtDescription;
	private Text txtUsageDetails;
	/**
	 * Shows the workflow icon. Its text holds the last chosen icon filename, which changeIcon
	 * passes back as the starting file and sets to a dash when loading fails. updateResult takes
	 * its image as the workflow icon.
	 */
	private Label lblIcon;
	/**
	 * Holds one row per action of editing and is rebuilt from scratch by updateTable. Row indices
	 * therefore equal indices in the action list, which is why selection indices are passed
	 * straight to Workflow and to the group constructors.
	 */
	private Table table;
	private Button btnChangeIcon;
	/**
	 * Checked by default. When checked, export writes a copy whose data loader filenames are
	 * cleared.
	 */
	private Button btnAlwaysChooseFilename;
	private Button btnGroup;
	private Button btnForLoop;
	private Button btnWhileLoop;
	private Button btnIfElse;
	private Button btnStoreVariable;
	private Button btnPauseWorkflow;
	private Button btnShowMessage;
	private Button btnRemoveActions;
	private Button btnEditAction;
	private Button btnCutActions;
	private Button btnCopyActions;
	private Button btnPasteActions;
	private Button btnEditInput;
	private Button btnRevert;
	private Button btnMoveUp;
	private Button btnMoveDown;
	private Button btnOk;
	private Button btnOpen;
	private Button btnExport;
	private Button btnApply;
	private Button btnCancel;
	
	/**
	 * Removes and moves the selected rows in editing's action list. It is bound to one list, so
	 * openWorkflow builds a new one after replacing editing.
	 */
	private ListEditor listEditor;
	
	/**
	 * Constructor.
	 * 
	 * @param parent
	 * @param workflow
	 * @param isProjectWorkflow
	 */
	public WorkflowDialog(
			Shell parent,
			Workflow workflow,
			boolean isProjectWorkflow)
	{
		// APPLICATION_MODAL blocks the parent shell while the dialog's own event loop in open
		// runs.
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		
		// Kept so that Apply can copy changes into it, and so that its actions can refresh their
		// output origins when the dialog ends without a result.
		this.original = workflow;
		this.editing = new Workflow(workflow); // Leave the original intact while editing.
		this.isProjectWorkflow = isProjectWorkflow;
		
		// The clipboard is static and is created once, by whichever dialog is built first. Actions
		// cut or copied in one dialog can therefore be pasted in a later one.
		if (clipboard == null)
		{
			clipboard = new ArrayList<Action>();
		}
		
		setText("Edit & export workflow");
	}
	
	/**
	 * Constructor.
	 * 
	 * @param parent
	 * @param action
	 */
	public WorkflowDialog(Shell parent, Action action)
	{
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		
		// With no original, every button whose enabled state is tied to original != null is greyed
		// out. Only edit action, edit input, change icon, export and cancel remain to work on the
		// single action.
		this.original = null;
		this.editing = new Workflow();
		// Builds a workflow around the given action so the same table and export code can handle
		// it.
		editing.addAction(action);
		
		isProjectWorkflow = false;
		
		if (clipboard == null)
		{
			clipboard = new ArrayList<Action>();
		}
		
		setText("Edit & export action");
	}
	
	/**
	 * Opens the workflow creation dialog and returns the resulting workflow.
	 * 
	 * @return
	 */
	public Workflow open()
	{
		// createContents must run first: it creates the shell and every widget that the handlers
		// use.
		createContents();
		
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Dispatches events until OK, Cancel, Export or the window's close box disposes the shell.
		// Every button handler runs inside this loop.
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
			{
				display.sleep();
			}
		}
		
		// Runs after the shell is gone and before returning. When no handler set result, the
		// original's actions refresh their output origins.
		updateOriginalOutputOrigins();
		
		// Null unless OK, Apply or Export called updateResult. The returned value is the editing
		// object itself, so after Apply followed by Cancel the edited workflow is still returned.
		return result;
	}
	
	/**
	 * Creates the contents of the dialog.
	 */
	private void createContents()
	{
		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		shell.setImage(Icons.get(Icons.ID.WORKFLOW));
		
		// Five equal columns. The details group spans all five; the actions group (4) and the
		// control group (1) share the middle row; the bottom row holds OK, Apply, Open, Export and
		// Cancel.
		final int numWorkflowButtons = 5;
		shell.setLayout(new GridLayout(numWorkflowButtons, true));
		
		Group grpTitle = new Group(shell, SWT.NONE);
		grpTitle.setText("Workflow details");
		grpTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, numWorkflowButtons, 1));
		// First row: label, text, icon and icon button. The icon and button span two rows, so the
		// second row's two free cells take a blank placeholder and the filename check box. The
		// description and usage rows each use a label plus a text spanning three cells.
		grpTitle.setLayout(new GridLayout(4, false));
		
		Label lblTitle = new Label(grpTitle, SWT.NONE);
		lblTitle.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblTitle.setText("Title:");
		
		txtTitle = new Text(grpTitle, SWT.BORDER);
		txtTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtTitle.setText(editing.getTitle());
		
		lblIcon = new Label(grpTitle, SWT.NONE);
		lblIcon.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 2));
		lblIcon.setImage(editing.getIcon());
		
		btnChangeIcon = new Button(grpTitle, SWT.NONE);
		btnChangeIcon.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 2));
		btnChangeIcon.setText("Change icon");
		btnChangeIcon.addSelectionListener(this);
		
		// Placeholder that fills the first free cell of the second row, so the check box lines up
		// under the title field.
		new Label(grpTitle, SWT.NONE);
		
		btnAlwaysChooseFilename = new Button(grpTitle, SWT.CHECK);
		btnAlwaysChooseFilename.setText("Always choose filename for loaded data");
		btnAlwaysChooseFilename.setSelection(true);
		
		Label lblDescription = new Label(grpTitle, SWT.NONE);
		lblDescription.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblDescription.setText("Description:");
		
		txtDescription = new Text(grpTitle, SWT.BORDER);
		txtDescription.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		txtDescription.setText(editing.getDescription());
		
		Label lblUsageDetails = new Label(grpTitle, SWT.NONE);
		lblUsageDetails.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblUsageDetails.setText("Usage details:");
		
		txtUsageDetails = new Text(grpTitle, SWT.BORDER);
		txtUsageDetails.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		txtUsageDetails.setText(editing.getUsage());
		
		// New group is starting.
		
		final int numActionsButtons = 9;
		
		Group groupActions = new Group(shell, SWT.NONE);
		// A doubled ampersand shows one literal ampersand; a single one would mark a mnemonic in
		// SWT.
		groupActions.setText("Actions && import options");
		groupActions.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
		// One grid column per toolbar button, nine in all, so the buttons share a single row and
		// the table below spans all nine.
		groupActions.setLayout(new GridLayout(numActionsButtons, false));
		
		btnCutActions = new Button(groupActions, SWT.NONE);
		btnCutActions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnCutActions.setToolTipText("Cut selected actions");
		btnCutActions.setImage(Icons.get(Icons.ID.CUT));
		btnCutActions.addSelectionListener(this);
		// Cut, copy, paste, remove and move change the action list. Like the control buttons and
		// OK and Apply, they are enabled only when an original workflow exists.
		btnCutActions.setEnabled(original != null);
		
		btnCopyActions = new Button(groupActions, SWT.NONE);
		btnCopyActions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnCopyActions.setToolTipText("Copy selected actions");
		btnCopyActions.setImage(Icons.get(Icons.ID.COPY));
		btnCopyActions.addSelectionListener(this);
		btnCopyActions.setEnabled(original != null);
		
		btnPasteActions = new Button(groupActions, SWT.NONE);
		btnPasteActions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnPasteActions.setToolTipText("Paste actions");
		btnPasteActions.setImage(Icons.get(Icons.ID.PASTE));
		btnPasteActions.addSelectionListener(this);
		btnPasteActions.setEnabled(original != null);
		
		btnRemoveActions = new Button(groupActions, SWT.NONE);
		btnRemoveActions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnRemoveActions.setToolTipText("Remove selected actions");
		btnRemoveActions.setImage(Icons.get(Icons.ID.DELETE));
		btnRemoveActions.addSelectionListener(this);
		btnRemoveActions.setEnabled(original != null);
		
		btnEditAction = new Button(groupActions, SWT.NONE);
		btnEditAction.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnEditAction.setToolTipText("Edit selected action");
		btnEditAction.setImage(Icons.get(Icons.ID.EDIT));
		btnEditAction.addSelectionListener(this);
		
		btnEditInput = new Button(groupActions, SWT.NONE);
		btnEditInput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnEditInput.setToolTipText("Edit input for selected action");
		btnEditInput.setImage(Icons.get(Icons.ID.EDIT_INPUT));
		btnEditInput.addSelectionListener(this);
		
		btnRevert = new Button(groupActions, SWT.NONE);
		btnRevert.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnRevert.setToolTipText("Revert to selected action");
		btnRevert.setImage(Icons.get(Icons.ID.REWIND));
		btnRevert.addSelectionListener(this);
		btnRevert.setEnabled(isProjectWorkflow); // Only show for project workflow, since this is the only one to update.
		
		btnMoveUp = new Button(groupActions, SWT.NONE);
		btnMoveUp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnMoveUp.setToolTipText("Move selected actions up");
		btnMoveUp.setImage(Icons.get(Icons.ID.UP));
		btnMoveUp.addSelectionListener(this);
		btnMoveUp.setEnabled(original != null);
		
		btnMoveDown = new Button(groupActions, SWT.NONE);
		btnMoveDown.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnMoveDown.setToolTipText("Move selected actions down");
		btnMoveDown.setImage(Icons.get(Icons.ID.DOWN));
		btnMoveDown.addSelectionListener(this);
		btnMoveDown.setEnabled(original != null);
		
		// MULTI lets several actions be selected for cut, copy, group and move. FULL_SELECTION
		// highlights whole rows.
		table = new Table(
				groupActions,
				SWT.BORDER
				| SWT.MULTI
				| SWT.FULL_SELECTION);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, numActionsButtons, 1));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		// Column order matters. updateTable puts the action text in column 0 and the four check
		// boxes in columns 1 to 4, in this order.
		new TableColumn(table, SWT.LEFT).setText("Action");
		new TableColumn(table, SWT.CENTER).setText("Item selection");
		new TableColumn(table, SWT.CENTER).setText("Greedy input");
		new TableColumn(table, SWT.CENTER).setText("Data series selection");
		new TableColumn(table, SWT.CENTER).setText("Edit");
		
		// Built before the first updateTable. removeActions and moveActions call it, and
		// openWorkflow replaces it together with editing.
		listEditor = new ListEditor(editing.getActionList(), table);
		updateTable();
		
		// Double-clicking a row edits the selected action. Errors are shown in a dialog instead of
		// escaping the SWT listener.
		table.addMouseListener(new MouseAdapter()
		{
			@Override public void mouseDoubleClick(MouseEvent event)
			{
				try
				{
					editAction();
				}
				catch (Exception e)
				{
					Message.showAndLogError(
							shell,
							e,
							"Error editing action in workflow.");
				}
			}
		});
		table.addKeyListener(new KeyAdapter()
		{
			@Override public void keyPressed(KeyEvent event)
			{
				try
				{
					// Delete works with or without modifiers and removes the selected rows.
					if (event.keyCode == SWT.DEL)
					{
						removeActions();
						return;
					}
					
					// Requires exactly the primary modifier (Ctrl, or Command on macOS). With
					// Ctrl+Shift held, the mask differs from MOD1, so the shortcut is ignored.
					if (event.stateMask != SWT.MOD1)
					{
						// Control key is not pressed. Abort.
						return;
					}
					
					switch (event.keyCode)
					{	
						case 'a':
						case 'A':
							table.selectAll();
							return;
							
						case 'c':
						case 'C':
							copyActions();
							return;
							
						case 'v':
						case 'V':
							pasteActions();
							return;
							
						case 'x':
						case 'X':
							cutActions();
							return;
						
						default:
							// Other shortcuts are ignored.
							return;
					}
				}
				catch (Exception e)
				{
					Message.showAndLogError(
							shell,
							e,
							"An error occurred while processing the key press.");
				}
			}
		});
		
		// New group is starting.
		
		Group grpControlActions = new Group(shell, SWT.NONE);
		grpControlActions.setText("Control actions");
		// Takes the one grid column left beside the four-column actions group.
		grpControlActions.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpControlActions.setLayout(new GridLayout(1, false));
		
		btnGroup = new Button(grpControlActions, SWT.NONE);
		btnGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnGroup.setText("Group");
		btnGroup.setToolTipText("Group selected actions");
		btnGroup.setImage(Icons.get(Icons.ID.GROUP));
		btnGroup.addSelectionListener(this);
		// Grouping, loops, branching and the three new-action buttons follow the same original !=
		// null rule.
		btnGroup.setEnabled(original != null);
		
		btnForLoop = new Button(grpControlActions, SWT.NONE);
		btnForLoop.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnForLoop.setText("For loop");
		btnForLoop.setToolTipText("Repeat selected actions");
		btnForLoop.setImage(Icons.get(Icons.ID.FOR_LOOP));
		btnForLoop.addSelectionListener(this);
		btnForLoop.setEnabled(original != null);
		
		btnWhileLoop = new Button(grpControlActions, SWT.NONE);
		btnWhileLoop.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnWhileLoop.setText("While loop");
		btnWhileLoop.setToolTipText("Repeat selected actions");
		btnWhileLoop.setImage(Icons.get(Icons.ID.WHILE_LOOP));
		btnWhileLoop.addSelectionListener(this);
		btnWhileLoop.setEnabled(original != null);
		
		btnIfElse = new Button(grpControlActions, SWT.NONE);
		btnIfElse.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnIfElse.setText("If/else");
		btnIfElse.setToolTipText("Perform selected actions conditionally");
		btnIfElse.setImage(Icons.get(Icons.ID.BRANCH));
		btnIfElse.addSelectionListener(this);
		btnIfElse.setEnabled(original != null);
		
		btnStoreVariable = new Button(grpControlActions, SWT.NONE);
		btnStoreVariable.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnStoreVariable.setText("Store variable");
		btnStoreVariable.setToolTipText("Store a new variable");
		btnStoreVariable.setImage(Icons.get(Icons.ID.STORE_VARIABLE));
		btnStoreVariable.addSelectionListener(this);
		btnStoreVariable.setEnabled(original != null);
		
		btnPauseWorkflow = new Button(grpControlActions, SWT.NONE);
		btnPauseWorkflow.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnPauseWorkflow.setText("Pause");
		btnPauseWorkflow.setToolTipText("Insert a pause in the workflow");
		btnPauseWorkflow.setImage(Icons.get(Icons.ID.PAUSE));
		btnPauseWorkflow.addSelectionListener(this);
		btnPauseWorkflow.setEnabled(original != null);
		
		btnShowMessage = new Button(grpControlActions, SWT.NONE);
		btnShowMessage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnShowMessage.setText("Show message");
		btnShowMessage.setToolTipText("Display a message when the workflow is updated");
		btnShowMessage.setImage(Icons.get(Icons.ID.INFO));
		btnShowMessage.addSelectionListener(this);
		btnShowMessage.setEnabled(original != null);
		
		// Back to previous group.
		
		btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnOk.setText("OK");
		btnOk.setToolTipText("Close the dialog, apply the changes to the workflow, and reload");
		btnOk.setImage(Icons.get(Icons.ID.OK));
		btnOk.addSelectionListener(this);
		// OK and Apply write back to the caller or the original, so they are off in the
		// single-action mode, where Export is the way out.
		btnOk.setEnabled(original != null);
		
		btnApply = new Button(shell, SWT.NONE);
		btnApply.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnApply.setText("Apply");
		btnApply.setToolTipText("Apply the changes to the workflow without closing the dialog or reloading");
		btnApply.setImage(Icons.get(Icons.ID.REFRESH));
		btnApply.addSelectionListener(this);
		btnApply.setEnabled(original != null);
		
		btnOpen = new Button(shell, SWT.NONE);
		btnOpen.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnOpen.setText("Open");
		btnOpen.setToolTipText("Open a workflow from a file");
		btnOpen.setImage(Icons.get(Icons.ID.OPEN_WORKFLOW));
		btnOpen.addSelectionListener(this);
		btnOpen.setEnabled(isProjectWorkflow); // Only allow opening when editing project workflow.
		
		btnExport = new Button(shell, SWT.NONE);
		btnExport.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnExport.setText("Export");
		btnExport.setToolTipText("Export the workflow to a file");
		btnExport.setImage(Icons.get(Icons.ID.EXPORT));
		btnExport.addSelectionListener(this);
	
		btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnCancel.setText("Cancel");
		btnCancel.setToolTipText("Close the dialog without applying the changes to the workflow");
		btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
		btnCancel.addSelectionListener(this);
		
		// Pressing Enter activates OK, which takes the same confirmation path as a click.
		shell.setDefaultButton(btnOk);
		shell.layout();
		// pack sizes the shell to its preferred size before the maximum is set.
		shell.pack();
		Rectangle screenSize = shell.getDisplay().getBounds();
		// Example: on a 1920 by 1080 screen the dialog can grow to at most 1820 by 980 pixels.
		shell.setMaximumSize(screenSize.width - 100, screenSize.height - 100); // Keep dialog smaller than the screen.
	}
	
	/**
	 * Updates the display table.
	 */
	private void updateTable()
	{
		// Redraw stays off while every row and its editors are rebuilt. It turns back on once the
		// columns are packed.
		table.setRedraw(false);
		// Removing the items fires each row's dispose listener, which disposes the check boxes and
		// editors made for that row.
		table.removeAll();
		
		for (final Action action : editing.getActionList())
		{
			// Every action gets a row even when building it fails, keeping row index equal to
			// action index.
			TableItem ti = new TableItem(table, SWT.NONE);
			
			try
			{	
				ti.setImage(action.getIcon());
				ti.setText(0, action.print());
				
				// Take node selection button.
				TableEditor teItems = new TableEditor(table);
				// Each check box writes straight to the action when toggled. These flags therefore
				// change the action in editing at once, without waiting for OK or Apply.
				final Button cbItems = new Button(table, SWT.CHECK);
				cbItems.setSelection(action.shouldTakeNodeSelection());
				cbItems.computeSize(SWT.DEFAULT, table.getItemHeight());
				teItems.grabHorizontal = true;
				// Attaches the check box to column 1 of this row; grabHorizontal stretches it to
				// the cell width.
				teItems.setEditor(cbItems, ti, 1);
				cbItems.addSelectionListener(new SelectionAdapter()
				{
					@Override public void widgetSelected(SelectionEvent event)
					{
						try
						{
							action.setTakeNodeSelection(cbItems.getSelection());
						}
						catch (Exception e)
						{
							Message.showAndLogError(
									shell,
									e,
									"Couldn't change take node selection.");
						}
					}
				});
				
				// Greedy input button.
				TableEditor teGreedy = new TableEditor(table);
				final Button cbGreedy = new Button(table, SWT.CHECK);
				cbGreedy.setSelection(action.isGreedyInput());
				teGreedy.grabHorizontal = true;
				teGreedy.setEditor(cbGreedy, ti, 2);
				cbGreedy.addSelectionListener(new SelectionAdapter()
				{
					@Override public void widgetSelected(SelectionEvent event)
					{
						try
						{
							action.setGreedyInput(cbGreedy.getSelection());
						}
						catch (Exception e)
						{
							Message.showAndLogError(
									shell,
									e,
									"Couldn't change greedy input.");
						}
					}
				});
				
				// Take data series selection button.
				TableEditor teColumns = new TableEditor(table);
				final Button cbColumns = new Button(table, SWT.CHECK);
				cbColumns.setSelection(action.shouldTakeColumnSelection());
				cbColumns.computeSize(SWT.DEFAULT, table.getItemHeight());
				teColumns.grabHorizontal = true;
				teColumns.setEditor(cbColumns, ti, 3);
				cbColumns.addSelectionListener(new SelectionAdapter()
				{
					@Override public void widgetSelected(SelectionEvent event)
					{
						try
						{
							action.setTakeColumnSelection(cbColumns.getSelection());
						}
						catch (Exception e)
						{
							Message.showAndLogError(
									shell,
									e,
									"Couldn't change take data series selection.");
						}
					}
				});
				
				// Edit on import button.
				TableEditor teEdit = new TableEditor(table);
				final Button cbEdit = new Button(table, SWT.CHECK);
				cbEdit.setSelection(action.shouldEditOnImport());
				cbEdit.computeSize(SWT.DEFAULT, table.getItemHeight());
				teEdit.grabHorizontal = true;
				teEdit.setEditor(cbEdit, ti, 4);
				cbEdit.addSelectionListener(new SelectionAdapter()
				{
					@Override public void widgetSelected(SelectionEvent event)
					{
						try
						{
							action.setEditOnImport(cbEdit.getSelection());
						}
						catch (Exception e)
						{
							Message.showAndLogError(
									shell,
									e,
									"Couldn't change edit on import.");
						}
					}
				});
				
				// Dispose handler.
				ti.addDisposeListener(new DisposeListener()
				{
					// Runs when removeAll destroys the row. The check boxes are children of the
					// table, not of the item, so without this they would stay on the table after
					// the rebuild.
					@Override public void widgetDisposed(DisposeEvent event)
					{
						try
						{
							teEdit.dispose();
							cbEdit.dispose();
							teGreedy.dispose();
							cbGreedy.dispose();
							teItems.dispose();
							cbItems.dispose();
							teColumns.dispose();
							cbColumns.dispose();
						}
						catch (Exception e)
						{
							Message.showAndLogError(
									shell,
									e,
									"Couldn't table widgets.");
						}
					}
				});
			}
			catch (Exception e)
			{
				// A failure in one row is logged, not shown, and the loop goes on with the next
				// action.
				Message.logError(e, "Error populating workflow table with action.");
				
				// Ensure that something is written to the table.
				ti.setText(0, "Action");
			}
		}
		
		// Pack columns to fit new actions.
		for (TableColumn col : table.getColumns())
		{
			// Packing after all rows exist sizes each column to its widest entry, including any
			// new action text.
			col.pack();
		}
		
		table.setRedraw(true);
		
		// GTK places the new rows only when it measures them: measure them, then lay the check boxes out on them again.
		table.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		table.notifyListeners(SWT.Resize, null);
	}
	
	/**
	 * Updates the workflow to be returned to the caller.
	 */
	private void updateResult()
	{
		// Copies the dialog fields into editing. Callers run this before anything is written or
		// returned, so typed changes reach the workflow.
		editing.setTitle(txtTitle.getText());
		editing.setDescription(txtDescription.getText());
		editing.setUsage(txtUsageDetails.getText());
		editing.setIcon(lblIcon.getImage());

		// result refers to the editing object itself, not a snapshot, so later edits in the same
		// dialog also show in it.
		result = editing;
	}
	
	@Override public void widgetSelected(SelectionEvent event)
	{
		try
		{
			// Every widget that registers this listener is a Button, so the cast holds. The
			// table's check boxes use their own adapters.
			Button button = (Button) event.widget;
			
			if (button == btnGroup)
			{
				// The integer selects the group kind in groupActions: 3 is a plain group, 0 a for
				// loop, 1 a while loop, 2 an if/else.
				groupActions(3);
			}
			else if (button == btnForLoop)
			{
				groupActions(0);
			}
			else if (button == btnWhileLoop)
			{
				groupActions(1);
			}
			else if (button == btnIfElse)
			{
				groupActions(2);
			}
			else if (button == btnStoreVariable)
			{
				// Each new control action is built against editing, then edited and inserted by
				// addNewAction.
				addNewAction(new StoreVariable(editing, null));
			}
			else if (button == btnPauseWorkflow)
			{
				addNewAction(new PauseWorkflow(editing));
			}
			else if (button == btnShowMessage)
			{
				addNewAction(new ShowMessage(editing));
			}
			else if (button == btnChangeIcon)
			{
				changeIcon();
			}
			else if (button == btnRemoveActions)
			{
				removeActions();
			}
			else if (button == btnEditAction)
			{
				editAction();
			}
			else if (button == btnCutActions)
			{
				cutActions();
			}
			else if (button == btnCopyActions)
			{
				copyActions();
			}
			else if (button == btnPasteActions)
			{
				pasteActions();
			}
			else if (button == btnEditInput)
			{
				editInput();
			}
			else if (button == btnRevert)
			{
				revertToAction();
			}
			else if (button == btnMoveUp)
			{
				moveActions(false);
			}
			else if (button == btnMoveDown)
			{
				moveActions(true);
			}
			else if (button == btnExport)
			{
				export();
			}
			else if (button == btnOpen)
			{
				openWorkflow();
			}
			else if (button == btnApply)
			{
				applyChanges();
			}
			else if (button == btnOk)
			{
				boolean proceed = true;
				// Only the project workflow asks for confirmation. Declining leaves the dialog
				// open and result unchanged.
				if (isProjectWorkflow)
				{
					proceed = Message.showWarningConfirmation(
							shell,
							"Update workflow",
							"Would you like to keep your changes and update the project workflow?");
				}
				if (proceed)
				{
					updateResult();
					shell.close();
				}
			}
			else if (button == btnCancel)
			{
				// Closes without calling updateResult, so typed text is discarded. result keeps
				// whatever an earlier Apply set.
				shell.close();
			}
			else if (button == null)
			{
				throw new NullPointerException("Null button selected!");
			}
			else
			{
				// Reached only for a button wired to this listener but missing from the chain
				// above.
				throw new UnknownTypeError("Unknown button selected: " + button.getText());
			}
		}
		catch (Exception exception)
		{
			// All handler errors end here and are shown over the dialog, so a failed operation
			// leaves the dialog open.
			Message.showAndLogError(shell, exception);
		}
	}
	
	/**
	 * Adds a new action to the workflow.
	 * 
	 * @param action
	 * 		New action to add.
	 * 
	 * @throws EdelweissException
	 */
	private void addNewAction(Action action) throws EdelweissException
	{
		// Runs before edit whether or not the user then keeps the action. A cancelled action is
		// simply not inserted.
		action.addCreateEvent();
		
		// Allow the action to be edited in the action dialog.
		if (!action.edit())
		{
			// User cancelled action addition and edit. Jump ship.
			return;
		}
		
		// Add the new action where the user wants it.
		int idx = table.getSelectionIndex();
		// Example: with five actions and no selection, idx becomes 5, the end of the list. With
		// row 2 selected, 2 is passed as the position.
		if (idx < 0)
		{
			// No selection. Append the action to the end of the list.
			idx = editing.getNumActions();
		}
		editing.addAction(action, idx);
		
		// Rebuilds the rows so the new action and its check boxes appear.
		updateTable();
		
		Message.log(Message.Type.INFO, "Added new action to workflow: " + action.print());
	}
	
	/**
	 * Groups selected actions.
	 * 
	 * @param type
	 * 	One of many possible workflow action types. When a new workflow action
	 * 	is created in the method, the group type is indicated.
	 * 
	 * @throws EdelweissException
	 */
	private void groupActions(int type) throws EdelweissException
	{
		WorkflowAction action;
		// Each group type receives editing and the selected row indices, which match action list
		// indices.
		switch (type)
		{
			case 3: // Plain group.
				action = new WorkflowAction(editing, table.getSelectionIndices());
				break;
				
			case 0: // For loop.
				action = new ForLoop(editing, table.getSelectionIndices());
				break;
				
			case 1: // While loop.
				action = new WhileLoop(editing, table.getSelectionIndices());
				break;
			
			case 2: // If/else.
				action = new IfElse(editing, table.getSelectionIndices());
				break;
				
			default:
				// widgetSelected uses only 0 to 3, so any other code is an error.
				throw new UnknownTypeError("Unknown workfow action type: " + type);
		}
		
		Message.log(Message.Type.INFO, "Grouped actions. Editing...");
		
		// The return value of edit is not checked: the table is rebuilt whether the user confirms
		// or cancels.
		action.edit();
		
		updateTable();
	}
	
	/** Reverts the workflow to the selected action. */
	private void revertToAction()
	{
		// Example: selecting row 2 gives position 3, just after it. With nothing selected the
		// index is -1, so idx is 0.
		int idx = table.getSelectionIndex() + 1; // One after the selected position.
		
		if (idx == 0)
		{
			// No revert position was selected.
			Message.showAndLog(
					shell,
					Message.Type.VERBOSE,
					"Please choose an action to revert to.");
		}
		else
		{
			// Only the editing copy's position changes; OK then returns that copy to the caller.
			editing.setCurrentPosition(idx);
			
			Message.showAndLog(
					shell,
					Message.Type.VERBOSE,
					"Workflow was reverted to position "
					+ idx
					+ ".\nChoose OK in the workflow dialog to update the project.");
		}
	}
	
	/** Updates the origin of the outputs of actions in the original workflow. */
	private void updateOriginalOutputOrigins()
	{
		// OK, Apply and Export all set result, so the loop below runs only after Cancel, or after
		// closing the window with none of them used.
		if (result != null)
		{
			// A result was produced; leave the original's outputs alone.
			return;
		}
		else if (original == null)
		{
			// There's no original workflow to update.
			return;
		}
		
		// The same refresh that export gives editing's actions after copying, applied here to the
		// original that the editing copy was made from.
		for (Action action : original.getActionList())
		{
			action.updateOutputOrigin();
		}
	}
	
	/** Changes the icon associated with the workflow. */
	private void changeIcon()
	{
		// The label text, holding the previous filename, is the starting file; the last argument
		// is the default folder under the working directory.
		String filename = GUIUtils.getImageFile(
				shell,
				"Choose workflow icon",
				lblIcon.getText(),
				System.getProperty("user.dir") + File.separator + "res" + File.separator + "office s" + File.separator);
		
		// Null means the user cancelled the chooser, and the icon stays as it was.
		if (filename == null)
		{
			return;
		}
		
		try
		{
			lblIcon.setText(filename);
			// ImageLoader returns one ImageData per frame and only the first is used, for example
			// the first image of an animated GIF.
			ImageData imageData = new ImageLoader().load(filename)[0];
			// Scaled to 30 by 30 pixels whatever the file's size.
			Image image = new Image(shell.getDisplay(), imageData.scaledTo(30,30));
			lblIcon.setImage(image);
			
			// Layout and pack run again because the label may change size with the new image.
			shell.layout();
			shell.pack();
		}
		catch (Exception e)
		{
			// A dash replaces the filename, so the next chooser does not start from the file that
			// failed; the previous image stays shown.
			lblIcon.setText("-");
			Message.logError(e, "Couldn't read icon image from file.");
		}
	}
	
	/** Applies changes to the project workflow. */
	private void applyChanges()
	{
		// updateResult runs first, so the typed title, description, usage and icon reach editing
		// before it is copied into original.
		updateResult();
		// Copies into the object the caller passed in, so the caller's workflow changes even if
		// the dialog is later cancelled. The dialog stays open.
		original.copyFrom(editing);
		
		Message.showAndLog(
				shell,
				Message.Type.INFO,
				"Changes were successfully applied to the project workflow. Update the workflow to see the effects.");
	}
	
	/** Exports the workflow to a file. */
	private void export() throws FileNotFoundException, IOException
	{
		// Fields are stored into editing first, so the written file has the current title,
		// description, usage and icon.
		updateResult();
		
		// The title is offered as the default file name. Null means the user cancelled and nothing
		// is written.
		String filename = GUIUtils.askForWorkflowFilename(
				shell,
				SWT.SAVE,
				"Export workflow",
				txtTitle.getText());
		
		if (filename == null)
		{
			return;
		}
		
		// With the check box cleared, editing itself is written, data loader filenames included.
		Workflow written = editing;
		if (btnAlwaysChooseFilename.getSelection())
		{
			written = new Workflow(editing); // The project's workflow keeps its files; they are cleared only in what is written.
			written.clearDataLoaderFilenames();
		}
		
		written.writeToFile(filename);
		
		for (Action action : editing.getActionList())
		{
			action.updateOutputOrigin(); // The copy took the origins of the outputs it shares; give them back to the project's actions.
		}
		
		Message.showAndLog(shell, Message.Type.INFO, "Successfully exported workflow!");
		
		// Export also closes the dialog. Since result was set, open returns editing.
		shell.close();
	}
	
	/** Opens a workflow for editing. */
	private void openWorkflow() throws IOException, WorkflowException
	{
		// Reachable only for the project workflow, since Open is enabled only then.
		String filename = GUIUtils.askForWorkflowFilename(
				shell,
				SWT.OPEN,
				"Open workflow",
				"");
		
		if (filename == null)
		{
			return;
		}
		
		Workflow imported = new Workflow();
		// The read happens before any dialog state changes, so a failing read leaves the current
		// editing copy in place.
		Workflow.readFromFile(imported, filename, false);
		// Attaches the loaded workflow to the project of the workflow being edited.
		imported.initAfterRead(editing.getProject());
		
		// Update editing object and refresh GUI.
		editing = imported;
		// The old ListEditor is bound to the previous list, so a new one is built before the table
		// is rebuilt.
		listEditor = new ListEditor(editing.getActionList(), table);
		updateTable();
		// Fields are refreshed from the opened workflow. The original is changed only by Apply.
		txtTitle.setText(editing.getTitle());
		txtDescription.setText(editing.getDescription());
		txtUsageDetails.setText(editing.getUsage());
		lblIcon.setImage(editing.getIcon());
		// pack resizes the dialog to the opened workflow's rows and texts.
		shell.pack();
		
		Message.log(Message.Type.INFO, "Opened workflow " + editing.getTitle() + " for editing.");
	}
	
	/** Moves selected actions into the clipboard and removes them from the workflow. */
	private void cutActions()
	{
		// Nothing is removed when the selection is empty, since putSelectedActionsInClipboard then
		// returns false.
		if (putSelectedActionsInClipboard())
		{
			// Don't remove the actions until we know they were successfully copied into the clipboard.
			removeActions();
		}
	}
	
	/** Copies the selected actions into the clipboard. */
	private void copyActions()
	{
		if (!putSelectedActionsInClipboard())
		{
			return;
		}
		
		// Moves editing's position to the end after copying, as removeActions also does.
		editing.setPositionToEnd();
		
		Message.log(Message.Type.INFO, "Copied " + clipboard.size() + " actions.");
	}
	
	/** Pastes the actions in the clipboard to the workflow. */
	private void pasteActions()
	{
		// The clipboard can be empty only before any cut or copy, because a copy with no selection
		// does not clear it.
		if (clipboard.isEmpty())
		{
			Message.show(
					shell,
					Message.Type.WARNING,
					"There are no actions in the clipboard!");
			return;
		}
		
		// Example: with row 1 selected, the clipboard actions are passed for position 1. With no
		// selection and four actions, position 4 appends them.
		int idx = table.getSelectionIndex();
		if (idx < 0)
		{
			// No selection. Append the actions to the end of the list.
			idx = editing.getNumActions();
		}
		// The clipboard is not emptied, so the same actions can be pasted again.
		editing.addActions(clipboard, idx);

		updateTable();
		
		Message.log(Message.Type.INFO, "Pasted " + clipboard.size() + " actions.");
	}
	
	/** Replaces the clipboard contents with the selected actions; returns false if nothing is selected. */
	private boolean putSelectedActionsInClipboard()
	{
		int[] indices = table.getSelectionIndices();
		
		// An empty selection returns early and keeps the earlier clipboard contents.
		if (indices.length == 0)
		{
			return false;
		}
		
		// Cleared only once a selection is known, then filled in the order the table reports the
		// selected indices.
		clipboard.clear();
		for (int i : indices)
		{
			// Stores what getAction returns for each selected row. Row indices match action
			// indices because updateTable builds one row per action.
			clipboard.add(editing.getAction(i));
		}
		
		return true;
	}
	
	/** Removes selected actions. */
	private void removeActions()
	{
		// The ListEditor works on the table's current selection. Its returned indices serve only
		// for the count logged below.
		int[] indices = listEditor.remove();
		
		updateTable();
		
		// The position moves to the end, as after a copy.
		editing.setPositionToEnd();

		Message.log(Message.Type.INFO, "Removed " + indices.length + " actions from workflow.");
	}
	
	/** Edits the selected action. */
	private void editAction() throws EdelweissException
	{
		// With no selection the index is -1; the null check below ends the method whenever
		// getAction yields null.
		int idx = table.getSelectionIndex();
		Action action = editing.getAction(idx);
		
		if (action == null)
		{
			return;
		}
		
		// edit returns false when the user cancels, and the table is then left as it is.
		if (!action.edit())
		{
			return;
		}
		
		updateTable();
		
		Message.log(Message.Type.INFO, "Edited action " + action.print() + " in workflow.");
	}
	
	/** Edits the input for the selected action. */
	private void editInput()
	{
		int idx = table.getSelectionIndex();
		Action action = editing.getAction(idx);
		
		if (action == null)
		{
			return;
		}
		
		// The input dialog returns an edited action, or null on cancel. Only its input and column
		// settings are copied into the existing action, which keeps its place in the list.
		Action edited = ActionInputDialog.editInput(shell, action);
		
		if (edited == null)
		{
			return;
		}
		
		action.setInputAndColumnsFrom(edited);
		
		Message.log(Message.Type.VERBOSE, "Edited input for action in workflow.");
	}
	
	/** Moves the selected actions up or down. */
	private void moveActions(boolean down)
	{
		// move returns the indices where the selected actions now sit.
		int[] indices = listEditor.move(down);
		
		updateTable();
		
		// updateTable removed all rows and with them the selection. Selecting the new indices lets
		// repeated clicks keep moving the same block.
		table.select(indices);
		
		Message.log(Message.Type.INFO, "Moved " + indices.length + " actions in workflow.");
	}
	
	@Override public void widgetDefaultSelected(SelectionEvent event)
	{
		// Necessary override; do nothing here.
	}
	
	/**
	 * Creates a workflow dialog and shows workflow export option and the import options.
	 * 
	 * @param parent
	 * @param workflow
	 * 
	 * @return
	 * 		The workflow exported from the dialog, or <code>null</code> if nothing was exported.
	 */
	public static Workflow getProjectWorkflow(Shell parent, Workflow workflow)
	{
		// Project mode: Open and Revert are enabled, and OK asks for confirmation before returning
		// the edited workflow.
		return new WorkflowDialog(parent, workflow, true).open();
	}
	
	/**
	 * Creates a workflow dialog and shows workflow export functionality.
	 * 
	 * @param parent
	 * @param workflow
	 * 
	 * @return
	 * 		Workflow exported from the dialog, or <code>null</code> if nothing was exported.
	 */
	public static Workflow getWorkflow(Shell parent, Workflow workflow)
	{
		// The same dialog without project mode: Open and Revert are disabled, and OK returns
		// without confirmation.
		return new WorkflowDialog(parent, workflow, false).open();
	}
	
	/**
	 * Creates a workflow dialog, displays it, and closes it. Should be used to
	 * export an individual action.
	 * 
	 * @param parent
	 * @param action
	 */
	public static void exportAction(Shell parent, Action action)
	{
		// Single-action mode; the returned workflow is discarded.
		new WorkflowDialog(parent, action).open();
	}
}
