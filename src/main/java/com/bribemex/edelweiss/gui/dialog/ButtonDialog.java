package com.bribemex.edelweiss.gui.dialog;

import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Icons.ID;
import com.bribemex.edelweiss.gui.Message;

import java.util.Arrays;
import java.util.List;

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
 * A dialog prompting the user to choose one item by clicking its button.
 * 
 * @param <T> the type of the items
 */
public class ButtonDialog<T> extends Dialog {

	protected T result;
	protected Shell shell;
	protected String label;
	private List<T> items;
	private int numColumns;

	/**
	 * Create the dialog.
	 * @param parent the parent shell
	 * @param title the window title
	 * @param label the message shown above the buttons
	 * @param items the items to choose from, one button each labelled by its {@code toString()}
	 * @param numColumns the number of button columns
	 */
	public ButtonDialog(Shell parent, String title, String label, List<T> items, int numColumns) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		setText(title);
		this.label = label;
		this.items = items;
		this.numColumns = numColumns;
	}

	/**
	 * Open the dialog.
	 * @return the chosen item, or {@code null} if none was chosen
	 */
	public T open() {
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

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {

		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		shell.setImage(Icons.get(ID.SELECTION));
		shell.setLayout(new GridLayout(numColumns, true));

		Label lblLabel = new Label(shell, SWT.NONE);
		lblLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, numColumns, 1));
		lblLabel.setText(label);

		for (final T item : items) {
			Button btnItem = new Button(shell, SWT.NONE);
			btnItem.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
			btnItem.setText(String.valueOf(item));
			btnItem.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					try {
						result = item;
						shell.close();
					}
					catch (Exception e) {
						Message.showAndLogError(shell, e, "Couldn't update the selection.");
					}
				}
			});
		}

		Button btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, numColumns, 1));
		btnCancel.setText("Cancel");
		btnCancel.setImage(Icons.get(ID.CANCEL));
		btnCancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				try {
					shell.close();
				}
				catch (Exception e) {
					Message.showAndLogError(shell, e, "An error occurred while closing the window.");
				}
			}
		});

		shell.pack();
	}

	/**
	 * Shows a dialog prompting the user to click the button of one of the given items.
	 * @return the chosen item, or {@code null} if the dialog was cancelled
	 */
	public static <T> T getListItem(Shell parent, String title, String label, List<T> items, int numColumns) {
		return new ButtonDialog<T>(parent, title, label, items, numColumns).open();
	}

	public static <T> T getListItem(Shell parent, String title, String label, T[] items, int numColumns) {
		return getListItem(parent, title, label, Arrays.asList(items), numColumns);
	}
}
