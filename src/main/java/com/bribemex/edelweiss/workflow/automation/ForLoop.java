package com.bribemex.edelweiss.workflow.automation;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Expression;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.workflow.ForLoopDialog;
import com.bribemex.edelweiss.workflow.Workflow;

import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;

/**
 * A class that contains a workflow and repeats that workflow a number of times,
 * storing the loop index as a variable with a certain name.
 *
 */
public class ForLoop extends WorkflowAction {

	private static final long serialVersionUID = -7014203849081352753L;

	/** The condition that determines the number of loop repetitions. */
	private String condition;
	/** The name of the variable to be stored with the loop index */
	private String idxVariable;
	/** If true, all output except for that from the last iteration will be removed from the project. */
	private boolean keepOnlyLastLoopOutput;
	/** If true, a table with loop variables created in each iteration will be filled in and saved. */
	private boolean createVariableTable;
	/** A limit on the number of loop iterations. */
	public static int iterationLimit;

	/** Create an empty loop. */
	public ForLoop(Workflow workflow) {
		// An empty index array means no actions are moved, so the loop starts with an empty body.
		this(workflow, new int[0]);
	}

	/** Move all selected actions into a loop. */
	public ForLoop(Workflow workflow, int[] indices) {
		// The index variable defaults to "loop" and the condition starts blank.
		this(workflow, indices, "", "loop");
	}

	/** Move all selected actions into a loop and specify a condition. */
	public ForLoop(Workflow workflow, int[] indices, String repetitions, String idxVariable) {
		super(workflow, indices);

		condition = repetitions;
		this.idxVariable = idxVariable;
		keepOnlyLastLoopOutput = true;
		createVariableTable = true;

		setIcon(Icons.ID.FOR_LOOP);
		// Titles are set only here. The constructor that takes a ready workflow keeps that
		// workflow's title and description.
		actions.setTitle("For loop");
		actions.setDescription(("Actions will be repeated a number of times"));
	}

	/** Replace the contained actions with some new actions and specify a condition. */
	public ForLoop(Workflow workflow, Workflow actions, String repetitions, String idxVariable) {
		super(workflow, actions);

		condition = repetitions;
		this.idxVariable = idxVariable;
		keepOnlyLastLoopOutput = true;
		createVariableTable = true;

		setIcon(Icons.ID.FOR_LOOP);
	}

	/** Copy another loop. */
	public ForLoop(ForLoop other) {
		super(other);
		// copyFrom(ForLoop) is an overload, not an override of copyFrom(WorkflowAction), so this
		// call is what copies the loop settings.
		copyFrom(other);
	}

	@Override
	public ForLoop copy() {
		return new ForLoop(this);
	}

	/** Copy another loop. */
	protected void copyFrom(ForLoop other) {
		super.copyFrom(other);

		this.condition = other.condition;
		this.idxVariable = other.idxVariable;
		this.keepOnlyLastLoopOutput = other.keepOnlyLastLoopOutput;
		this.createVariableTable = other.createVariableTable;
	}

	@Override
	public boolean edit() throws EdelweissException {
		// The dialog works on a copy and returns null on cancel. Copying the result into this
		// object keeps existing references to this action valid.
		ForLoop edited = ForLoopDialog.getLoop(shell, this);
		if (edited == null) {
			return false;
		}

		copyFrom(edited);
		addEditEvent();

		return true;
	}

	@Override
	public void performAll() throws EdelweissException {
		// Create a table for the variables
		Table varTable = Table.create("Variables per loop iteration");

		// Run the loop actions a certain number of times
		int numRepeatitions = parseRepeat();
		// i is declared outside the loop so that afterwards it holds the number of iterations run.
		// A break from performOneLoop leaves it unincremented.
		int i;
		// A negative count runs no iteration and reports 0.
		for (i = 0; i < numRepeatitions; i++) {
			// Check for iteration limit
			if (i >= iterationLimit) {
				// iterationLimit is static and shared by every loop. Left at its default of 0, no
				// iteration runs.
				break;
			}

			Message.log(Message.Type.VERBOSE, "Running loop " + i + "...");
			// Store index as loop variable
			storeLoopVariable(i);
			// Run the actions
			boolean success = performOneLoop(varTable);
			if (!success) {
				break;
			}
		}

		// This is also true when the requested count equals the limit exactly.
		if (i == iterationLimit) {
			Message.logWarning("Iteration limit reached in loop!");
		}

		// Create the variable table
		if (shouldCreateVariableTable()) {
			// The table is still created after zero iterations, then with no rows or columns.
			createTable(varTable);
		}

		Message.log(Message.Type.INFO, "Performed loop " + i + " times.");
	}

	/** Perform all inner actions once and collect variables in a table. */
	protected boolean performOneLoop(Table varTable) throws EdelweissException {
		if (shouldKeepOnlyLastLoopOutput()) {
			// This runs before each iteration, so only the output of the latest run survives.
			actions.removeAllOutputFromProject();
		}

		actions.performFromStart();
		actions.setPositionToEnd();

		if (shouldCreateVariableTable()) {
			addVariablesToTable(varTable);
		}

		// A plain loop never stops early. Subclasses return false to break performAll.
		return true;
	}

	/** Store the index number as a variable. */
	protected void storeLoopVariable(int i) {
		// A blank name, as used by IfElse, stores no index.
		if (!idxVariable.isBlank()) {
			workflow.getProject().storeVariable(idxVariable, i);
		}
	}

	/** Add the current values of all project variables as one row of the table. */
	private void addVariablesToTable(Table table) {
		String[][] variables = workflow.getProject().getVariables();
		// Row 0 holds the names and row 1 the values, in matching order.
		String[] names = variables[0];
		String[] values = variables[1];

		// The index is read before appendRow, so it names the new row. With 2 rows, row = 2 and
		// the table then has 3.
		int row = table.rowCount();
		table.appendRow();

		for (int i = 0; i < names.length; i++) {
			StringColumn col;

			if (table.containsColumn(names[i])) {
				col = table.stringColumn(names[i]);
			} else {
				// A variable first seen in a later iteration gets a column sized to the current
				// row count. First seen at row 2, it gets a column of size 3 with rows 0 and 1
				// left empty.
				col = StringColumn.create(names[i], row + 1);
				table.addColumns(col);
			}

			col.set(row, values[i]);
		}
	}

	protected void createTable(Table table) {
		Project project = workflow.getProject();

		// Find the location
		DataTreeNode location = getFirstInput();
		if (location == null) {
			// Without an input, the table goes under the first child of the data tree.
			location = project.getDataTree().getChildNode(0);
		}
		// Add the table to the project as an output
		storeOutput(project.addDataFrame(new DataFrame(table, DataFrame.Type.RAW), location));
	}

	/** Parse the number-of-repetitions condition. */
	public int parseRepeat() throws ParseException {
		// Variables and the first input's magic string are substituted before the text is read as
		// an integer. This is evaluated once per performAll.
		String substitutedString = workflow.getProject().evaluateAndParse(condition, getFirstInput());
		int reps = Expression.toInteger(substitutedString);
		// A negative value is only logged. performAll then runs no iteration.
		if (reps < 0) {
			Message.logWarning("Negative number of repetitions in for loop: " + reps);
		}
		return reps;
	}

	/** Print the workflow actions in the loop and the number of repetitions. */
	public String printParsed() {
		try {
			return "Repeat " + actions.getNumActions() + " actions " + parseRepeat() + " times";
		} catch (ParseException e) {
			// If the condition cannot be parsed, just print the unparsed condition
			return print();
		}
	}

	@Override
	public String print() {
		return "Repeat " + actions.getNumActions() + " actions " + condition + " times";
	}

	@Override
	public String inputDescription() {
		return "Table for magic string and location for variable table";
	}

	@Override
	public void setIcon(Icons.ID id) {
		iconID = id;

		// Guards calls made while actions is still unassigned.
		if (actions != null) {
			actions.setIcon(iconID);
		}
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getIdxVariable() {
		return idxVariable;
	}

	public void setIdxVariable(String idxVariable) {
		this.idxVariable = idxVariable;
	}

	public boolean shouldKeepOnlyLastLoopOutput() {
		return keepOnlyLastLoopOutput;
	}

	public void setKeepOnlyLastLoopOutput(boolean keepOnlyLastLoopOutput) {
		this.keepOnlyLastLoopOutput = keepOnlyLastLoopOutput;
	}

	public boolean shouldCreateVariableTable() {
		return createVariableTable;
	}

	public void setCreateVariableTable(boolean createVariableTable) {
		this.createVariableTable = createVariableTable;
	}
}
