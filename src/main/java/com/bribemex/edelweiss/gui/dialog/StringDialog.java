/*
 * Shows a modal window with a label and one text field, returns the entered text when OK is
 * pressed and null otherwise, and offers static helpers that turn that text into an int, a double
 * or a Constant. createContents builds the widgets from the flags given to the constructor:
 * multi-line gives a larger field, and read-only hides Cancel so that OK or the window frame are
 * the ways to close it.
 */
package com.bribemex.edelweiss.gui.dialog;

import com.bribemex.edelweiss.core.Constant;
import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Icons.ID;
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
import org.eclipse.swt.widgets.Text;

public class StringDialog extends Dialog {

	protected Shell shell;
	protected Text text;
	protected String label;
	/**
	 * Null until OK copies the text into it.
	 */
	protected String result;
	protected String prefilled;
	protected boolean multiLine;
	protected boolean readOnly;

	public StringDialog(Shell parent, String title, String label, String prefilled, boolean multiLine, boolean readOnly) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		setText(title);
		this.label = label;
		// A null prefill becomes an empty string, since it is later passed to Text.setText.
		if (prefilled == null) this.prefilled = "";
		else this.prefilled = prefilled;
		this.multiLine = multiLine;
		this.readOnly = readOnly;
	}

	public String open() {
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
		shell.setImage(Icons.get(ID.RENAME));
		shell.setLayout(new GridLayout(2, true));

		Label lblPleaseInputText = new Label(shell, SWT.NONE);
		lblPleaseInputText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		lblPleaseInputText.setText(label);

		int style = SWT.BORDER;
		if (multiLine) style |= SWT.MULTI;
		if (readOnly) style |= SWT.READ_ONLY;
		text = new Text(shell, style);
		GridData textGridData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		text.setLayoutData(textGridData);
		text.setText(prefilled);
		// Selecting the prefilled text lets typing replace it at once.
		text.selectAll();
		// The size hints go on the GridData already attached to the field and take effect at the
		// pack below, giving a multi-line field of about 500 by 200 pixels.
		if (multiLine) {
			textGridData.widthHint = 500;
			textGridData.heightHint = 200;
		}

		// With no Cancel button in read-only mode, OK spans both columns to fill the row.
		int okButtonSpan = readOnly ? 2 : 1;
		
		Button btnOk = new Button(shell,SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, okButtonSpan, 1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(ID.OK));
		btnOk.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				try {
					updateResult();
					shell.close();
				}
				catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't update the text.");
				}
			}
		});
		
		if (!readOnly) {
			
			Button btnCancel = new Button(shell,SWT.NONE);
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
		}

		shell.setDefaultButton(btnOk);
		shell.pack();
	}

	private void updateResult() {
		result = text.getText();
	}
	
	public static String getString(Shell parent, String title, String label, String prefilled) {
		return new StringDialog(parent, title, label, prefilled, false, false).open();
	}
	
	public static String getMultiLineString(Shell parent, String title, String label, String prefilled) {
		return new StringDialog(parent, title, label, prefilled, true, false).open();
	}
	
	/**
	 * Nothing is returned; the text is shown read-only and the dialog can only be closed.
	 */
	public static void showString(Shell parent, String title, String label, String string, boolean multiLine) {
		new StringDialog(parent, title, label, string, multiLine, true).open();
	}

	public static Integer getInt(Shell parent, String title, String label, int prefilled) {
		// Returns null when the dialog is cancelled; otherwise Integer.parseInt throws
		// NumberFormatException for text such as 12a or an empty field.
		String string = new StringDialog(parent, title, label, Integer.toString(prefilled), false, false).open();
		if (string == null) return null;
		return Integer.parseInt(string);
	}
		
	public static Double getDouble(Shell parent, String title, String label, double prefilled) {
		// The prefill uses Double.toString, so 2 shows as 2.0, and an entry such as 3,5 is read as
		// 3.5.
		String string = new StringDialog(parent, title, label, Double.toString(prefilled), false, false).open();
		if (string == null) return null;
		return Double.parseDouble(string.replace(',', '.')); // Accept a comma as decimal separator
	}
	
	public static Constant getConstant(Shell parent, String title, String label, Constant prefilled) throws ParseException {
		// prefilled must not be null, since its print() fills the field; the returned text is
		// parsed by the Constant constructor, which may throw ParseException.
		String string = new StringDialog(parent, title, label, prefilled.print(), false, false).open();
		if (string == null) return null;
		return new Constant(string);
	}
}
