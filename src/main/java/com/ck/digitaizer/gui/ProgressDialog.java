/*
 * Modal dialog with a message, an indeterminate progress bar and an Abort button, shown while a
 * worker thread runs. open builds the shell and spins the display's event loop until the shell is
 * disposed, either by Abort or by close called from the UI thread, then reports whether Abort was
 * pressed. setMessage and close return false once their widgets are gone, so a worker's late
 * updates after an abort do nothing.
 */
package com.ck.digitaizer.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class ProgressDialog extends Dialog {
	
	private String message;
	
	
	/**
	 * Set only by the Abort button; open returns it, so a normal close from a worker returns
	 * false.
	 */
	protected boolean aborted;
	protected Shell shell;
	protected Label lblMessage;
	
	/**
	 * Create the dialog.
	 * @param parent
	 * @param title
	 * @param message
	 */
	public ProgressDialog(Shell parent, String title, String message) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		setText(title);
		aborted = false;
		this.message = message;
	}
	
	/**
	 * 
	 * @return abort status
	 */
	public boolean open() {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Nested event loop: blocks the caller while still processing UI events, including the
		// worker's asyncExec calls, until the shell is disposed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return aborted;
	}
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		shell.setLayout(new GridLayout(1, false));
		Point parentLocation = getParent().getLocation();
		// Places the dialog 200 pixels right of and below the parent's top-left corner.
		shell.setLocation(parentLocation.x + 200, parentLocation.y + 200);
		
		lblMessage = new Label(shell, SWT.NONE);
		lblMessage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblMessage.setText(message);
		
		ProgressBar progressBar = new ProgressBar(shell, SWT.INDETERMINATE);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Button btnAbort = new Button(shell, SWT.NONE);
		btnAbort.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) {
				aborted = true;
				// Closing the shell ends the loop in open, which then returns true.
				close();
			}
		});
		btnAbort.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		btnAbort.setText("Abort");
		
		shell.pack();
	}
	
	// GUI METHODS
	
	/**
	 * Returns true if message was successfully updated
	 * @param message
	 */
	public boolean setMessage(String message) {
		// Returns false after the dialog is gone so a worker can detect that the user closed it.
		if (lblMessage.isDisposed()) { return false; }
		this.message = message;
		lblMessage.setText(message);
		return true;
	}
	
	/**
	 * Returns true if shell was successfully closed
	 */
	public boolean close() {
		// A close after Abort, or a second close, finds the shell disposed and returns false
		// instead of closing again.
		if (shell.isDisposed()) {
			return false;
		}
		shell.close();
		return true;
	}
	
	public static boolean showProgressDialog(Shell parent, String title, String message) {
		// Blocks until the dialog closes; with no worker attached it ends only through Abort, so
		// it then returns true.
		return new ProgressDialog(parent, title, message).open();
	}
}
