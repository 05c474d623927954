package com.bribemex.edelweiss.gui.dialog;

import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows a custom dialog window that shows a message while processing is taking place that can be closed, and supports
 * getting messages updated during the processing, and cancelling.
 * 
 */
public class ProcessingDialog extends Dialog {

	protected Shell shell;
	protected Label lblMessage;
	private String message;
	private Icons.ID iconID; // icon to display
	private boolean cancelled;
	/**
	 * Can be set by close or closeAsync before either open method runs. open then returns false
	 * without building a shell.
	 */
	private boolean closed;

	/**
	 * Create the dialog.
	 * 
	 * @param parent
	 *            the parent shell
	 * @param title
	 *            the title on the dialog
	 * @param message
	 *            the message to show
	 * @param iconID
	 *            the ID of the icon to display
	 */
	public ProcessingDialog(Shell parent, String title, String message, Icons.ID iconID) {
		super(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
		setText(title);
		this.message = message;
		cancelled = false;
		closed = false;
		this.iconID = iconID;
	}

	/**
	 * Open the dialog.
	 * 
	 * @return {@code true} if user cancelled the processing, {@code false} if it completed naturally
	 */
	public boolean open() {
		if (closed)
			return false;

		createContents();
		shell.open();
		shell.layout();

		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return cancelled;
	}

	/**
	 * Open the dialog after a delay.
	 * <p>
	 * This allows a processing dialog to be created and potentially closed, without actually showing the dialog if
	 * processing completes very fast.
	 * 
	 * @param delayMilliseconds
	 *            the delay in milliseconds
	 * @return {@code true} if user cancelled the processing, {@code false} if it completed naturally
	 */
	public boolean open(int delayMilliseconds) {
		if (closed)
			return false;

		createContents();
		Display display = getParent().getDisplay();
		// timerExec will show the dialog asynchronously, which may be closed by now in another thread
		Runnable autosaver = new Runnable() {
			@Override
			public void run() {
				try {
					if (closed || shell.isDisposed())
						return;
					shell.open();
					shell.layout();
				} catch (Exception e) {
					Message.logError(e, "Error opening processing dialog with delay.");
				}
			}
		};
		display.timerExec(delayMilliseconds, autosaver);

		// Unlike open(), this loop also ends as soon as closed is set, even if the shell was never
		// shown.
		while (!closed && !shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return cancelled;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		// Adds SWT.RESIZE to the style; the style given to the constructor is not used here.
		shell = new Shell(getParent(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.RESIZE);
		shell.setText(getText());
		shell.setImage(Icons.get(Icons.ID.EDELWEISS));
		shell.setLayout(new GridLayout(1, false));

		Label lblIcon = new Label(shell, SWT.NONE);
		lblIcon.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		lblIcon.setImage(Icons.get(iconID));

		lblMessage = new Label(shell, SWT.WRAP);
		lblMessage.setAlignment(SWT.CENTER);
		lblMessage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblMessage.setText(message);

		// Replaces the layout data set above. widthHint 400 makes the SWT.WRAP label wrap at 400
		// pixels, instead of pack widening the shell to fit the text on one line.
		GridData gridData = new GridData();
		gridData.grabExcessVerticalSpace = true;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.widthHint = 400;
		lblMessage.setLayoutData(gridData);

		ProgressBar progressBar = new ProgressBar(shell, SWT.INDETERMINATE);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Button btnCancel = new Button(shell, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// Set before closing so that open returns true.
					cancelled = true;
					shell.close();
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "An error occurred while closing the window.");
				}
			}
		});
		btnCancel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
		btnCancel.setText("Cancel");

		shell.pack();
	}

	/**
	 * Update the message in the dialog.
	 * 
	 * @param message
	 *            the new message
	 * @return {@code true} if successful, {@code false} if there was an error in showing the message and it was
	 *         ignored
	 */
	public boolean setMessage(String message) {
		// Must run on the UI thread. Before the shell exists the message is dropped and not
		// stored, because this check comes first.
		if (shell == null || shell.isDisposed())
			return false;

		this.message = message;
		lblMessage.setText(message);
		shell.layout(); // resize label
		// pack after layout so the shell grows or shrinks to the wrapped text.
		shell.pack(); // and the shell to fit if necessary
		return true;
	}

	/**
	 * Update the message in the dialog asynchronously in the SWT thread.
	 * <p>
	 * This may be used if the modification is likely to be made over a background thread.
	 * <p>
	 * This method is thread safe.
	 * 
	 * @param message
	 *            the new message
	 */
	public void setMessageAsync(final String message) {
		// Checked on the calling thread. If the shell is disposed before the runnable runs,
		// setMessage just returns false.
		if (shell == null || shell.isDisposed())
			return;

		shell.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				try {
					setMessage(message);
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't set processing dialog message: " + message);
				}
			}
		});
	}

	/**
	 * Closes the processing dialog immediately, if it was shown.
	 * 
	 * @return {@code true} if it was open, {@code false} if it was not
	 */
	public boolean close() {
		// Set first so that a pending delayed open does nothing and the open(int) loop exits, even
		// when there is no shell to close yet.
		closed = true;
		if (shell == null || shell.isDisposed())
			return false;
		shell.close();
		return true;
	}

	/**
	 * Close the processing dialog in the SWT thread <i>asynchronously</i>.
	 * <p>
	 * This method is thread safe.
	 * 
	 * @param display
	 *            the SWT display of the shell that will be closed
	 */
	public void closeAsync(Display display) {
		// Set on the calling thread at once, so the delayed opener sees it before the queued close
		// runs.
		closed = true;
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				try {
					close();
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "An error occurred while closing the processing dialog.");
				}
			}
		});
	}

}
