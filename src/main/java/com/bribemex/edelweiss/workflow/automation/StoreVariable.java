package com.bribemex.edelweiss.workflow.automation;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.StringDialog;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

/**
 * Store a global variable from the magic string of an input table. The variable 
 * can be used in other GUI dialogs and workflows.
 *
 */
public class StoreVariable extends Action {

	private static final long serialVersionUID = -4045925597276293755L;

	/** Name of the new variable. If the name of an existing variable is used, it will be overwritten. */
	private String name;
	/** 
	 * Value of the variable. Can contain other variables in {@code {}} and may start with ! to 
	 * indicate that this text should be parsed.
	 */
	private String value;

	/** Create an action that stores a variable. */
	public StoreVariable(Workflow workflow, DataTreeNode dfNode) {
		this(workflow, dfNode, "", "");
	}

	/** Create an action that stores a variable. */
	public StoreVariable(Workflow workflow, DataTreeNode dfNode, String name, String value) {
		super(workflow, Icons.ID.STORE_VARIABLE);

		// The input supplies the magic string used when evaluating the value.
		storeInput(dfNode);
		this.name = name;
		this.value = value;
	}

	/** Copy another workflow action. */
	public StoreVariable(StoreVariable other) {
		super(other);

		this.name = other.name;
		this.value = other.value;
	}

	@Override
	public StoreVariable copy() {
		return new StoreVariable(this);
	}

	@Override
	public boolean edit() throws EdelweissException {
		// Fields change only after both dialogs succeed. Blank text is accepted here and rejected
		// only when performed.
		String name = StringDialog.getString(shell, "Store variable", "Variable name:", this.name);
		if (name == null) {
			return false;
		}

		String value = StringDialog.getString(shell, "Store variable", "Value:", this.value);
		if (value == null) {
			return false;
		}

		this.name = name;
		this.value = value;

		return super.edit();
	}

	@Override
	public void performAll() throws ActionException, ParseException {
		// A null or blank name or value fails at run time.
		if (name == null || name.isBlank() || value == null || value.isBlank()) {
			throw new ActionException("Variable name and value must not be blank!");
		}

		// Variables and the first input's magic string are substituted now, so the stored value is
		// the evaluated string, not the raw template.
		String substitutedValueString = workflow.getProject().evaluateAndParse(value, getFirstInput());

		workflow.getProject().storeVariable(name, substitutedValueString);
		Message.showPopupAndLog(shell, Message.Type.INFO, "Stored global variable", name + " = " + substitutedValueString);
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) {
		return null;
	}

	@Override
	public String print() {
		// The raw, unevaluated value is shown.
		return name + " = " + value;
	}

	@Override
	public String inputDescription() {
		return "Table for magic string";
	}
}
