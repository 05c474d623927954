/*
 * Lets the user edit a FunctionExpression: the expression text, one row per variable found in it,
 * the input table and the output target. Each variable row binds the variable either to a column
 * (table/type/data combos) or to a literal value. Rows are rebuilt by updateVariablesGUI whenever
 * the variables are refreshed or a variable's type is toggled. Listeners on those rows write into
 * editing at once, so editing gathers changes while the dialog is open. updateResult re-parses the
 * expression, rejects the input while variables remain unresolved, and only then sets result,
 * which open returns after its event loop ends.
 */
package com.bribemex.edelweiss.gui.dialog.data;

import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.Constant;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.gui.ColumnPicker;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.ButtonDialog;
import com.bribemex.edelweiss.gui.dialog.ListDialog;
import com.bribemex.edelweiss.workflow.data.ColumnFunction;
import com.bribemex.edelweiss.workflow.data.FunctionExpression;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class FunctionDialog extends Dialog
{
	
	/**
	 * editing gathers every change while the dialog is open. result stays null unless OK
	 * completes.
	 */
	protected FunctionExpression editing, result;
	protected Shell shell;
	private Text txtExpression;
	private ArrayList<DataTreeNode> dataframes;
	private Combo comboTable, comboOutputTarget;
	/**
	 * Its children are thrown away and recreated by each updateVariablesGUI call.
	 */
	private Group grpVariables;
	
	public FunctionDialog(Shell parent, Project project, FunctionExpression function)
	{
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		setText("Perform mathematical function");
		dataframes = project.getAllDataFrameNodes();
		editing = new FunctionExpression(function);
	}
	
	public FunctionExpression open()
	{
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed())
			if (!display.readAndDispatch())
				display.sleep();
		return result;
	}
	
	private void createContents()
	{
		shell = new Shell(getParent(), getStyle());
		shell.setImage(Icons.get(Icons.ID.MATH));
		shell.setText(getText());
		shell.setLayout(new GridLayout(2, false));
		
		Group grpExpression = new Group(shell, SWT.NONE);
		grpExpression.setText("Expression");
		grpExpression.setLayout(new GridLayout(3, false));
		grpExpression.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		
		txtExpression = new Text(grpExpression, SWT.BORDER);
		GridData txtExpLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		// Keeps the expression field at least 300 pixels wide when the shell is packed.
		txtExpLayoutData.minimumWidth = 300;
		txtExpression.setLayoutData(txtExpLayoutData);
		txtExpression.setText(editing.getExpression());
		txtExpression.setFont(SWTResourceManager.getFont("Arial", 18, SWT.NORMAL));
		
		Button btnFunctionHelp = new Button(grpExpression, SWT.NONE);
		btnFunctionHelp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnFunctionHelp.setToolTipText("Show help for all functions in expression");
		btnFunctionHelp.setImage(Icons.get(Icons.ID.HELP));
		btnFunctionHelp.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent event)
			{
				try
				{
					showFunctionHelp();
				}
				catch (Exception e)
				{
					Message.showAndLogError(shell, e, "Couldn't create function help.");
				}
			}
		});
		
		Button btnInsertFunction = new Button(grpExpression, SWT.NONE);
		btnInsertFunction.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnInsertFunction.setToolTipText("Insert function");
		btnInsertFunction.setImage(Icons.get(Icons.ID.MATH));
		btnInsertFunction.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent event)
			{
				try
				{
					insertFunction();
				}
				catch (Exception e)
				{
					Message.showAndLogError(shell, e, "Couldn't insert function.");
				}
			}
		});
		
		grpVariables = new Group(shell, SWT.NONE);
		grpVariables.setText("Variables");
		grpVariables.setLayout(new GridLayout(3, false));
		grpVariables.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 2, 1));
		
		Group grpData = new Group(shell, SWT.NONE);
		grpData.setText("Data");
		grpData.setLayout(new GridLayout(2, false));
		grpData.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		
		Label lblTable = new Label(grpData, SWT.NONE);
		lblTable.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblTable.setText("Table:");
		comboTable = new Combo(grpData, SWT.READ_ONLY);
		ColumnPicker.initializeComboTable(shell, dataframes, comboTable, 1);
		// If the expression's first input is not among the project's tables, the first table is
		// preselected.
		int idx = dataframes.indexOf(editing.getFirstInput());
		if (idx < 0)
			idx = 0;
		comboTable.select(idx);
		
		Label lblOutput = new Label(grpData, SWT.NONE);
		lblOutput.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblOutput.setText("Output:");
		comboOutputTarget = new Combo(grpData, SWT.READ_ONLY);
		comboOutputTarget.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		for (ColumnFunction.Target target : ColumnFunction.Target.choices)
			comboOutputTarget.add(target.name);
		// Falls back to the first target when the current output target is not among the offered
		// choices.
		idx = Utils.indexOf(ColumnFunction.Target.choices, editing.getOutputTarget());
		if (idx < 0)
			idx = 0;
		comboOutputTarget.select(idx);
		
		Button btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(Icons.ID.OK));
		btnOk.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent event)
			{
				try
				{
					updateResult();
					shell.close();
				}
				catch (Exception e)
				{
					Message.showAndLogError(shell, e);
				}
			}
		});
		
		Button btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnCancel.setText("Cancel");
		btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
		btnCancel.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent event)
			{
				try
				{
					shell.close();
				}
				catch (Exception e)
				{
					Message.showAndLogError(shell, e, "An error occurred while closing the window.");
				}
			}
		});
		shell.setDefaultButton(btnOk);
		// Must come last: it rebuilds grpVariables, attaches widgets tied to comboTable, and packs
		// the shell. That is why createContents has no pack of its own.
		updateVariables();
	}
	
	protected void insertFunction()
	{
		// The two lists are parallel: a header line maps to null. For example, groups of 3 and 2
		// functions give 7 entries, with headers at indices 0 and 4 and functions at 1–3 and 5–6.
		ArrayList<String> functionNames = new ArrayList<>();
		ArrayList<ColumnFunction.Function> functions = new ArrayList<>();
		for (int i = 0; i < ColumnFunction.Function.GROUPS.length; i++)
		{
			// group header entries map to null so they cannot be inserted
			functionNames.add("--- " + ColumnFunction.Function.GROUP_NAMES[i] + " ---");
			functions.add(null);
			for (Object o : ColumnFunction.Function.GROUPS[i])
			{
				ColumnFunction.Function f = (ColumnFunction.Function) o;
				functionNames.add(f.name);
				functions.add(f);
			}
		}
		
		int idx = ListDialog.getListItem(shell, "Insert function", "Choose function to insert:", functionNames, 1);
		// A negative index is taken as no choice.
		if (idx < 0)
			return;
		
		ColumnFunction.Function function = functions.get(idx);
		// Picking a group header inserts nothing.
		if (function == null)
			return;
		
		String abbreviation = function.abbreviation;
		// Only functions with an abbreviation can be written into the expression.
		if (abbreviation == null)
			return;
		
		// Inserts at the caret, replacing any selected text. An abbreviation "ab" becomes "ab()".
		txtExpression.insert(abbreviation + "()");
	}
	
	protected void showFunctionHelp() throws ParseException
	{
		// The text is stored first so the help describes what is typed now, not the last stored
		// expression.
		editing.setExpression(txtExpression.getText());
		Message.show(shell, Message.Type.INFO, editing.getFunctionHelp());
	}
	
	protected void updateVariables()
	{
		// First attempt uses the stored inputs. An ActionException leads to a second attempt after
		// the first input is taken from the table combo. If that also fails, the first exception
		// is shown.
		try
		{
			editing.setExpression(txtExpression.getText());
			editing.updateVariables();
			updateVariablesGUI();
		}
		catch (ActionException e)
		{
			try
			{
				editing.updateFirstInput(ColumnPicker.getNode(dataframes, comboTable));
				editing.updateVariables();
				updateVariablesGUI();
			}
			catch (Exception f)
			{
				Message.showAndLogError(shell, e, "Couldn't update input. Open a table and try again.");
			}
		}
		catch (Exception e)
		{
			Message.showAndLogError(shell, e, "Couldn't update function variables.");
		}
	}
	
	protected void updateVariablesGUI() throws ParseException
	{
		// Every selection listener on comboTable is dropped before the variable widgets are
		// disposed and rebuilt. This includes any added by earlier ColumnPicker calls for column
		// variables.
		for (Listener l : comboTable.getListeners(SWT.Selection))
			comboTable.removeListener(SWT.Selection, l);
		for (Control c : grpVariables.getChildren())
			c.dispose();
		// Four columns per row: the "name =" label, two combos or a text field plus a constant
		// button, and the toggle button. The header row is two 2-column cells.
		grpVariables.setLayout(new GridLayout(4, false));
		
		Button btnUpdateVariables = new Button(grpVariables, SWT.NONE);
		btnUpdateVariables.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		btnUpdateVariables.setText("Update variables");
		btnUpdateVariables.setImage(Icons.get(Icons.ID.REFRESH));
		btnUpdateVariables.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent event)
			{
				updateVariables();
			}
		});
		
		ArrayList<String> variables = editing.getAllVariables();
		LinkedHashMap<String, ColumnSelection> columnVariables = editing.getColumnVariables();
		LinkedHashMap<String, String> valueVariables = editing.getValueVariables();
		
		Label lblName = new Label(grpVariables, SWT.NONE);
		lblName.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, false, 2, 1));
		// With no variables the label stays empty but still holds its grid cells.
		if (!variables.isEmpty())
		{
			lblName.setText("Select by");
			for (final String var : variables)
			{
				Label lblSelectBy = new Label(grpVariables, SWT.NONE);
				lblSelectBy.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
				lblSelectBy.setText(var + " =");
				
				if (columnVariables.containsKey(var))
				{
					Combo comboColData = new Combo(grpVariables, SWT.READ_ONLY);
					Combo comboColType = new Combo(grpVariables, SWT.READ_ONLY);
					// Each column variable shares the dialog's table combo, so its type and data
					// combos are filled against the table chosen under "Data".
					ColumnPicker.initializeCombosAndSelect(shell, columnVariables.get(var), dataframes, comboTable, comboColType, comboColData, 1, 1, false);
					
					// One listener serves both combos. Changing either one stores a fresh column
					// selection for this variable in editing.
					SelectionAdapter columnListener = new SelectionAdapter()
					{
						@Override
						public void widgetSelected(SelectionEvent event)
						{
							try
							{
								editing.addColumnVariable(var, ColumnPicker.getColumnSelection(dataframes, comboTable, comboColType, comboColData));
							}
							catch (Exception e)
							{
								Message.logError(e, "Couldn't add function value variable \"" + var + "\".");
							}
						}
					};
					comboColData.addSelectionListener(columnListener);
					comboColType.addSelectionListener(columnListener);
					
					addToggleButton(var, "Switch to value");
				}
				else if (valueVariables.containsKey(var))
				{
					final Text txtValue = new Text(grpVariables, SWT.BORDER);
					txtValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
					txtValue.setText(valueVariables.get(var));
					// Each edit stores the current text as the variable's value, so no extra step
					// is needed before OK.
					txtValue.addModifyListener(new ModifyListener()
					{
						@Override
						public void modifyText(ModifyEvent event)
						{
							try
							{
								editing.addValueVariable(var, txtValue.getText());
							}
							catch (Exception e)
							{
								Message.logError(e, "Couldn't add function value variable \"" + var + "\".");
							}
						}
					});
					
					Button btnPhysicalConstant = new Button(grpVariables, SWT.NONE);
					btnPhysicalConstant.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
					btnPhysicalConstant.setText("Physical constant");
					btnPhysicalConstant.addSelectionListener(new SelectionAdapter()
					{
						@Override
						public void widgetSelected(SelectionEvent event)
						{
							try
							{
								// The printed value of the chosen constant replaces the text. That
								// fires the modify listener above, which stores it in editing.
								Constant.PhysicalConstant choice = ButtonDialog.<Constant.PhysicalConstant> getListItem(shell, "Physical constant", "Choose a physical constant", Constant.PhysicalConstant.values(), 1);
								if (choice != null)
									txtValue.setText(choice.c.print());
							}
							catch (Exception e)
							{
								Message.showAndLogError(shell, e, "Couldn't add a physical constant.");
							}
						}
					});
					
					addToggleButton(var, "Switch to data series");
				}
			}
		}
		
		// Rows may be added or removed, so the group is laid out again and the shell resized to
		// fit.
		grpVariables.layout();
		shell.pack();
	}
	
	private void addToggleButton(final String variable, String text)
	{
		Button btnToggle = new Button(grpVariables, SWT.NONE);
		btnToggle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnToggle.setText(text);
		btnToggle.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent event)
			{
				try
				{
					// Switches the variable between column and value in editing, then rebuilds all
					// rows. This also disposes the button that was clicked.
					editing.toggleVariableType(variable);
					updateVariablesGUI();
				}
				catch (Exception e)
				{
					Message.showAndLogError(shell, e, "Couldn't toggle variable type of " + variable);
				}
			}
		});
	}
	
	protected void updateResult() throws ParseException, ActionException
	{
		editing.setExpression(txtExpression.getText());
		// A true return is treated as variables still needing values. The rows are rebuilt so new
		// variables appear, and the exception keeps the dialog open with result unchanged.
		if (editing.updateVariables())
		{
			updateVariablesGUI();
			throw new ActionException("Please specify all variables first.");
		}
		editing.updateColumns();
		// The combo index maps straight into Target.choices, the array the combo was filled from.
		editing.setOutputTarget(ColumnFunction.Target.choices[comboOutputTarget.getSelectionIndex()]);
		editing.updateFirstInput(ColumnPicker.getNode(dataframes, comboTable));
		// Assigned only after every earlier step succeeds.
		result = editing;
	}
	
	/**
	 * Convenience entry point: shows the dialog modally and returns the edited expression or null.
	 */
	public static FunctionExpression getFunction(Shell parent, Project project, FunctionExpression function)
	{
		return new FunctionDialog(parent, project, function).open();
	}
	
}
