package com.bribemex.edelweiss.gui.dialog;

import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.MainWindow;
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
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog showing the program's name, version and license information.
 */
public class AboutDialog extends Dialog {

	protected Shell shell;

	/**
	 * Creates the dialog.
	 * @param parent the parent shell
	 */
	public AboutDialog(Shell parent) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		setText("About Edelweiss");
	}

	/**
	 * Opens the dialog.
	 */
	public void open() {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
	}

	// Initializes the dialog
	private void createContents() {

		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		shell.setImage(Icons.get(Icons.ID.INFO));
		shell.setLayout(new GridLayout(2, false));

		// Program icon
		Label lblIcon = new Label(shell, SWT.NONE);
		lblIcon.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		lblIcon.setImage(Icons.get(Icons.ID.EDELWEISS));

		// Name, version and license information
		Label lblInfo = new Label(shell, SWT.NONE);
		lblInfo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		lblInfo.setText("Edelweiss\nVersion " + MainWindow.versionName + "\n\n" + MainWindow.lm.getInfo());

		Button btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 2, 1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(Icons.ID.OK));
		btnOk.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				try {
					shell.close();
				}
				catch (Exception e) {
					Message.showAndLogError(shell, e, "An error occurred while closing the window.");
				}
			}
		});

		shell.setDefaultButton(btnOk);
		shell.pack();
	}

	/**
	 * Opens the modal dialog showing the program's name, version and license information.
	 * @param parent the parent shell
	 */
	public static void open(Shell parent) {
		new AboutDialog(parent).open();
	}
}
