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
 * A dialog prompting the user to choose one item from a list.
 */
public class ListDialog extends Dialog {

	protected int result = -1;
	protected Shell shell;
	protected org.eclipse.swt.widgets.List list;
	protected String label;
	private Object[] items;
	private int prefilled;

	/**
	 * Create the dialog.
	 * @param parent the parent shell
	 * @param title the window title
	 * @param label the message shown above the list
	 * @param items the items to choose from, shown by their {@code toString()}
	 * @param prefilled index of the item selected at first
	 */
	public ListDialog(Shell parent, String title, String label, Object[] items, int prefilled) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		setText(title);
		this.label = label;
		this.items = items;
		this.prefilled = prefilled;
	}

	/**
	 * Open the dialog.
	 * @return the index of the chosen item, or -1 if none was chosen
	 */
	public int open() {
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
		shell.setLayout(new GridLayout(2, true));

		Label lblLabel = new Label(shell, SWT.NONE);
		lblLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		lblLabel.setText(label);

		list = new org.eclipse.swt.widgets.List(shell, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		GridData gd_list = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		gd_list.heightHint = 200;
		list.setLayoutData(gd_list);
		for (Object item : items)
			list.add(String.valueOf(item));
		list.select(prefilled); // an index out of range selects nothing
		list.showSelection();

		Button btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(ID.OK));
		btnOk.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				try {
					result = list.getSelectionIndex();
					shell.close();
				}
				catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't update the list selection.");
				}
			}
		});

		Button btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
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

		shell.setDefaultButton(btnOk);
		shell.pack();
	}

	/**
	 * Shows a dialog prompting the user to choose one of the given items.
	 * @return the index of the chosen item, or -1 if the dialog was cancelled
	 */
	public static int getListItem(Shell parent, String title, String label, Object[] items, int prefilled) {
		return new ListDialog(parent, title, label, items, prefilled).open();
	}

	public static int getListItem(Shell parent, String title, String label, Object[] items, Object prefilled) {
		return getListItem(parent, title, label, items, Arrays.asList(items).indexOf(prefilled));
	}

	public static int getListItem(Shell parent, String title, String label, List<?> items, int prefilled) {
		return getListItem(parent, title, label, items.toArray(), prefilled);
	}

	public static int getListItem(Shell parent, String title, String label, List<?> items, Object prefilled) {
		return getListItem(parent, title, label, items.toArray(), items.indexOf(prefilled));
	}
}
