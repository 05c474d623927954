/*
 * Shows a modal SWT dialog for editing a DatabaseLoader's connection settings, credentials and
 * table query, and hands the edited loader back to the caller. open builds the widgets through
 * createContents, then runs the display event loop until the shell is disposed, and returns
 * result. Only the OK handler sets result, through updateResult, so Cancel or closing the window
 * returns null. The values are written straight into the loader passed to the constructor, so the
 * caller's object changes once OK is pressed. Edits to the table name, select and extra fields
 * refresh a preview of the SQL built by DatabaseLoader.createQuery.
 */
package com.bribemex.edelweiss.gui.dialog.table;

import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.table.loading.DatabaseLoader;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DatabaseLoaderDialog extends Dialog {
	
	/**
	 * The loader given to the constructor: its fields fill the text boxes, and updateResult writes
	 * the boxes back into it on OK.
	 */
	protected DatabaseLoader editing;
	/**
	 * Stays null until OK succeeds, which is how open tells the caller that the dialog was
	 * cancelled.
	 */
	protected DatabaseLoader result;
	protected Shell shell;
	
	private Text txtProtocol;
	private Text txtHost;
	private Text txtPort;
	private Text txtDatabase;
	private Text txtTableName;
	private Text txtSelect;
	private Text txtUsername;
	private Text txtPassword;
	private Text txtExtra;
	private Label lblQuery;

	public DatabaseLoaderDialog(Shell parent, DatabaseLoader loader) {
		super(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		setText("Load table from database");
		editing = loader;
	}

	/**
	 * Blocks the caller by running display events itself until OK, Cancel or the window's close
	 * box disposes the shell, then returns the edited loader or null.
	 */
	public DatabaseLoader open() {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		shell.setImage(Icons.get(Icons.ID.DATABASE));
		// Two columns: the connection and credentials groups sit side by side, the table group
		// spans both, and OK and Cancel share the last row.
		shell.setLayout(new GridLayout(2, false));
		
		// The table name, select and extra fields share this listener. It ignores the event and
		// rebuilds the preview from the current text of all three fields, so it can also be called
		// directly with null. Failures are only logged, so typing is never interrupted by an error
		// dialog.
		ModifyListener modifyListener = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				try {
					lblQuery.setText(DatabaseLoader.createQuery(txtSelect.getText(), txtTableName.getText(),
							txtExtra.getText()));
				} catch (Exception e) {
					Message.logError(e, "Couldn't update the query text.");
				}
			}
		};
		
		Group grpDatabaseConnection = new Group(shell, SWT.NONE);
		grpDatabaseConnection.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		grpDatabaseConnection.setText("Database connection");
		grpDatabaseConnection.setLayout(new GridLayout(2, false));
		
		Label lblProtocol = new Label(grpDatabaseConnection, SWT.NONE);
		lblProtocol.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblProtocol.setText("Protocol:");
		
		txtProtocol = new Text(grpDatabaseConnection, SWT.BORDER);
		txtProtocol.setText(editing.protocol);
		txtProtocol.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblHost = new Label(grpDatabaseConnection, SWT.NONE);
		lblHost.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblHost.setText("Host:");
		
		txtHost = new Text(grpDatabaseConnection, SWT.BORDER);
		txtHost.setText(editing.host);
		txtHost.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblPort = new Label(grpDatabaseConnection, SWT.NONE);
		lblPort.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPort.setText("Port:");
		
		txtPort = new Text(grpDatabaseConnection, SWT.BORDER);
		txtPort.setText(editing.port);
		txtPort.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblDatabase = new Label(grpDatabaseConnection, SWT.NONE);
		lblDatabase.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblDatabase.setText("Database:");
		
		txtDatabase = new Text(grpDatabaseConnection, SWT.BORDER);
		txtDatabase.setText(editing.database);
		txtDatabase.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Group grpCredentials = new Group(shell, SWT.NONE);
		grpCredentials.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		grpCredentials.setText("Credentials");
		grpCredentials.setLayout(new GridLayout(2, false));
		
		Label lblUsername = new Label(grpCredentials, SWT.NONE);
		lblUsername.setText("Username:");
		
		txtUsername = new Text(grpCredentials, SWT.BORDER);
		txtUsername.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtUsername.setText(editing.user);
		
		Label lblPassword = new Label(grpCredentials, SWT.NONE);
		lblPassword.setText("Password:");
		
		txtPassword = new Text(grpCredentials, SWT.BORDER | SWT.PASSWORD);
		txtPassword.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtPassword.setText(editing.pass);
		
		// An empty cell in the two-column grid, so the checkbox lands under the text fields rather
		// than under the labels.
		new Label(grpCredentials, SWT.NONE);
		
		Button btnShowPassword = new Button(grpCredentials, SWT.CHECK);
		btnShowPassword.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// An echo char of zero shows the typed text, and the filled circle masks it
					// again when the box is unchecked.
					txtPassword.setEchoChar(btnShowPassword.getSelection() ? '\0' : '\u25CF');
				} catch (Exception e) {
					Message.logError(e, "Couldn't toggle showing password.");
				}
			}
		});
		btnShowPassword.setText("Show password");
		
		Group grpTable = new Group(shell, SWT.NONE);
		grpTable.setText("Table");
		grpTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		grpTable.setLayout(new GridLayout(2, false));
		
		Label lblTableName = new Label(grpTable, SWT.NONE);
		lblTableName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblTableName.setText("Table name:");
		
		txtTableName = new Text(grpTable, SWT.BORDER);
		txtTableName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtTableName.setText(editing.tableName);
		// The listener is attached after setText, so loading the initial value does not trigger
		// it; createContents fills the preview once at its end instead.
		txtTableName.addModifyListener(modifyListener);
		
		Label lblSelect = new Label(grpTable, SWT.NONE);
		lblSelect.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblSelect.setText("Select:");
		
		txtSelect = new Text(grpTable, SWT.BORDER);
		txtSelect.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtSelect.setText(editing.select);
		txtSelect.addModifyListener(modifyListener);
		
		Label lblExtra = new Label(grpTable, SWT.NONE);
		lblExtra.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblExtra.setText("Extra:");
		
		txtExtra = new Text(grpTable, SWT.BORDER);
		txtExtra.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtExtra.setText(editing.extra);
		txtExtra.addModifyListener(modifyListener);
		
		Label lblSqlQuery = new Label(grpTable, SWT.NONE);
		lblSqlQuery.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, true, 1, 1));
		lblSqlQuery.setText("SQL query:");
		
		// Holds the SQL preview. It stays empty when the dialog opens with a blank table name.
		lblQuery = new Label(grpTable, SWT.NONE);
		lblQuery.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true, 1, 1));
		
		Button btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(Icons.ID.OK));
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// If updateResult or close throws, the error is shown and the shell stays
					// open, so the user can retry or cancel.
					updateResult();
					shell.close();
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't update the database loader.");
				}
			}
		});
		
		Button btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnCancel.setText("Cancel");
		btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					shell.close();
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "An error occurred while closing the window.");
				}
			}
		});
		
		// Fills the preview for an existing table name, because the setText calls above ran before
		// the listener was attached. Passing null is fine because the listener never reads its
		// event.
		if (!editing.tableName.isBlank()) {
			modifyListener.modifyText(null);
		}
		
		// Pressing Enter in a text field activates OK.
		shell.setDefaultButton(btnOk);
		shell.pack();
	}
	
	/**
	 * Copies every text box into the loader the dialog was opened with, then publishes that loader
	 * as result, which open returns after the shell closes.
	 */
	protected void updateResult() {
		editing.protocol = txtProtocol.getText();
		editing.host = txtHost.getText();
		editing.port = txtPort.getText();
		editing.database = txtDatabase.getText();
		editing.tableName = txtTableName.getText();
		editing.select = txtSelect.getText();
		editing.extra = txtExtra.getText();
		editing.user = txtUsername.getText();
		editing.pass = txtPassword.getText();
		result = editing;
	}

	/**
	 * Builds the dialog and blocks until it closes, returning the edited loader, or null when
	 * cancelled.
	 */
	public static DatabaseLoader getDatabaseLoader(Shell parent, DatabaseLoader loader) {
		return new DatabaseLoaderDialog(parent, loader).open();
	}
}
