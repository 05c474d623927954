package com.bribemex.edelweiss.gui.dialog.workflow;

import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.GUIUtils;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.Settings;
import com.bribemex.edelweiss.gui.dialog.StringDialog;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Event;
import com.bribemex.edelweiss.workflow.Workflow;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;

import lombok.SneakyThrows;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Dialog for displaying the event history for an action.
 * @see Event
 */
public class EventHistoryDialog extends Dialog {
	
	protected Shell shell;
	private Table table;
	private Button btnAddComment;
	private Button btnExport;
	private Button btnOk;
	
	private ArrayList<Event> history;
	private Workflow workflow;

	/**
	 * Create the dialog to record an action + event history.
	 * @param parent
	 * @param action
	 * @throws ActionException
	 */
	public EventHistoryDialog(Shell parent, Action action) throws ActionException {
		super(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.RESIZE);
		setText("Action history");

		if (action == null) {
			throw new ActionException("Please specify an action first.");
		}
		
		// A single action is wrapped in its own Workflow so that updateHistoryFromWorkflow, run
		// after adding a comment, rebuilds history from this action alone.
		workflow = new Workflow();
		history = action.getHistory();
		workflow.addAction(action);
	}
	
	/**
	 * Create the dialog to record an entire workflow's event history.
	 * @param parent
	 * @param workflow
	 */
	public EventHistoryDialog(Shell parent, Workflow workflow) {
		super(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.RESIZE);
		setText("Workflow history");
		this.workflow = workflow;
		updateHistoryFromWorkflow();
	}

	/**
	 * Open the dialog.
	 */
	public void open() {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		// the shell
		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		shell.setImage(Icons.get(Icons.ID.SYNC));
		// Three equal columns: the log group spans all three, and OK, Add comment and Export share
		// the row below.
		shell.setLayout(new GridLayout(3, true));
		
		// event table group
		Group grpLog = new Group(shell, SWT.NONE);
		grpLog.setText("Event log");
		grpLog.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 3, 1));
		grpLog.setLayout(new GridLayout(1, false));
		
		// the event table
		table = new Table(grpLog, SWT.BORDER | SWT.FULL_SELECTION);
		GridData gd_table = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_table.heightHint = 400;
		table.setLayoutData(gd_table);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		// layout the table columns
		TableColumn tcAction = new TableColumn(table, SWT.LEFT);
		tcAction.setText("Action");
		TableColumn tcEvent = new TableColumn(table, SWT.LEFT);
		tcEvent.setText("Event");
		TableColumn tcUser = new TableColumn(table, SWT.LEFT);
		tcUser.setText("User");
		TableColumn tcTime = new TableColumn(table, SWT.LEFT);
		tcTime.setText("Time");
		
		// flesh out the table
		updateTable();

		// ok button
		btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(Icons.ID.OK));
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					shell.close();
				} catch (Exception exception) {
					Message.showAndLogError(shell, exception);
				}
			}
		});
		
		// add comment button
		btnAddComment = new Button(shell, SWT.NONE);
		btnAddComment.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnAddComment.setText("Add comment");
		btnAddComment.setImage(Icons.get(Icons.ID.ADD_DOCUMENT));
		btnAddComment.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					int idx = table.getSelectionIndex();
					// With no selection the comment goes to the first event's action. With an
					// empty history get(0) throws, and that is reported as "Couldn't add new
					// comment".
					if (idx < 0) idx = 0;
					Action action = history.get(idx).getAction();
					String comment = StringDialog.getString(shell, "Add new comment to " + action.print(), "Comment:", "");
					if (comment != null) {
						action.addComment(comment);
						updateHistoryFromWorkflow();
						updateTable();
					}
				} catch (Exception exception) {
					Message.showAndLogError(shell, exception, "Couldn't add new comment");
				}
			}
		});
		
		// export button
		btnExport = new Button(shell, SWT.NONE);
		btnExport.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnExport.setText("Export");
		btnExport.setImage(Icons.get(Icons.ID.SAVE));
		btnExport.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// this could hit multiple errors, so we'll log and display them instead of throwing them
				try {
					exportEventHistory();
				} catch (Exception exception) {
					Message.showAndLogError(shell, exception, "Couldn't export event log!");
				}
			}
		});
		
		// resize and order the shell
		shell.layout();
		updateTable();
	}
	
	/**
	 * Export the entire event log for the workflow to a text file.
	 */
	@SneakyThrows
	protected void exportEventHistory() {
		// where is the file going? and what shall we be calling it?
		String filename = GUIUtils.askForFilename(shell, SWT.SAVE, "Export event history", "edelweiss-event-history.txt", "", new String[]{"*.txt"}, new String[]{"Text file"});
		// Null means the save dialog was cancelled; nothing is written.
		if (filename == null) return;
		
		// write the event history
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(filename, StandardCharsets.UTF_8))) {
			// header
			bw.write("EDELWEISS EVENT HISTORY\r\n");
			bw.write("Exported by ");
			bw.write(Settings.userName);
			bw.write(" ");
			bw.write(LocalDateTime.now().toString());
			bw.write("\r\n\r\n");
			
			// column titles
			bw.write("Action\tEvent\tUser\tTime\r\n");
			
			// print all the things
			for (Event event : history) {
				// A row that fails part-way keeps the fields already written, then ends with the
				// placeholder. Export carries on with the next event.
				try {
					// Fields follow the header's column order, separated by tabs, with CRLF line
					// endings.
					bw.write(event.getAction().print());
					bw.write("\t");
					bw.write(event.getText());
					bw.write("\t");
					bw.write(event.getUser());
					bw.write("\t");
					bw.write(event.getTimestamp().toString());
					bw.write("\r\n");
				} catch (EdelweissException ex) {
					Message.logError(ex, "Error writing event history.");
					bw.write("(See error log for details)\r\n");
				}
			}
			
			// final border
			bw.write("---\t---\t---\t---");
			
		} catch (IOException e) {
			Message.showAndLogError(shell, e, "Couldn't export event history to text file.");
			// Skips the success message. The file may already hold part of the log.
			return;
		}
		
		// all done!
		Message.showAndLog(shell, Message.Type.INFO, "Exported event history to " + filename + "!");
	}

	/**
	 * Populate the table with data.
	 */
	private void updateTable() {
		// stop redraw while adding items
		table.setRedraw(false);
		table.removeAll();
		
		// populate items
		for (Event event : history) {
			TableItem ti = new TableItem(table, SWT.NONE);
			try {
				// The action supplies its icon directly, while the event's icon goes through
				// Icons.get.
				ti.setImage(0, event.getAction().getIcon());
				ti.setText(0, event.getAction().print());
				ti.setImage(1, Icons.get(event.getIcon()));
				ti.setText(1, event.getText());
				ti.setText(2, event.getUser());
				ti.setText(3, event.getTimestamp().toString());
			} catch (Exception e) {
				Message.logError(e, "Error populating action event log table.");
				// A failing event still gets a row, marked "...", so the table lists every event.
				ti.setText(0, "...");
			}
		}
		
		// pick a reasonable width for the columns
		for (TableColumn col : table.getColumns()) {
			col.pack();
			// Each column is capped at 400 pixels so long text cannot make the dialog arbitrarily
			// wide.
			if (col.getWidth() > 400) col.setWidth(400);
		}
		
		// resume drawing
		table.setRedraw(true);
		// The dialog is resized to fit the table after every refresh, including after a comment is
		// added.
		shell.pack();
	}
	
	/**
	 * Update action history from workflow.
	 */
	private void updateHistoryFromWorkflow() {
		// A new list is built rather than clearing the old one, so the list obtained from an
		// action's getHistory is never emptied here.
		history = new ArrayList<Event>();
		for (Action action : workflow.getActionList()) {
			// Events are concatenated action by action in workflow order, not sorted by timestamp.
			history.addAll(action.getHistory());
		}
	}
	
	/**
	 * Show event history for an action. Wrapper for creating and displaying.
	 * @param parent
	 * @param action
	 * @throws ActionException
	 */
	public static void showEventHistory(Shell parent, Action action) throws ActionException {
		new EventHistoryDialog(parent, action).open();
	}
	
	/**
	 * Show event history for a workflow. Wrapper for creating and displaying.
	 * @param parent
	 * @param workflow
	 */
	public static void showEventHistory(Shell parent, Workflow workflow) {
		new EventHistoryDialog(parent, workflow).open();
	}
}
