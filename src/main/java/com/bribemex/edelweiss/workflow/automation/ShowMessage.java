/*
 * Shows a user-written message in a dialog when the workflow runs, with project variables
 * substituted into the text at run time. edit asks first for the text and then for a type (info,
 * warning or error), and changes neither field unless both dialogs are confirmed. The action takes
 * no input and produces no output.
 */
package com.bribemex.edelweiss.workflow.automation;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.ListDialog;
import com.bribemex.edelweiss.gui.dialog.StringDialog;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

/**
 * A simple action that displays a message to the user.
 *
 */
public class ShowMessage extends Action {

	private static final long serialVersionUID = -8916673380491940216L;

	/** The message that will be shown. */
	protected String message;
	/** The type of the message. */
	protected Message.Type type;

	/** Create a message block. */
	public ShowMessage(Workflow workflow) {
		super(workflow, Icons.ID.INFO, Show.NOTHING);

		message = "";
		type = Message.Type.INFO;
	}

	/** Copy another workflow action. */
	public ShowMessage(ShowMessage other) {
		super(other);

		message = other.message;
		type = other.type;
	}

	@Override
	public Action copy() {
		return new ShowMessage(this);
	}

	@Override
	public boolean edit() throws EdelweissException {
		String string = StringDialog.getMultiLineString(shell, "Show message", "Message to show:", message);
		// Null means the text dialog was cancelled, and the stored message and type stay as they
		// were.
		if (string == null) {
			return false;
		}

		Message.Type[] types = new Message.Type[] { Message.Type.INFO, Message.Type.WARNING, Message.Type.ERROR };
		int typeIdx = ListDialog.getListItem(shell, "Show message", "Message type:", types, type);

		// A negative index means no type was chosen, and the method returns before any assignment,
		// so a newly typed text is dropped as well.
		if (typeIdx < 0) {
			return false;
		}

		message = string;
		type = types[typeIdx];
		return super.edit();
	}

	@Override
	public void performAll() {
		// Substitution happens on each run and the stored message keeps its placeholders, so each
		// run shows the variable values current at that moment.
		Message.show(shell, type, workflow.getProject().evaluateVariables(message));
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) {
		return null;
	}

	@Override
	public String print() {
		// print shows the raw text, with placeholders not yet substituted.
		return "Show message: \r\n" + message;
	}

	@Override
	public String inputDescription() {
		return "No input";
	}
}
