package com.bribemex.edelweiss.gui.dialog;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.Constant;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.gui.GUIUtils;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.table.DataLoader;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * A dialog with a periodic table for choosing an element, and a list of known
 * physical properties of that element.
 * <p>
 * The constants used for the properties are loaded from a file as specified by
 * {@code elementPropertyTableFilename}.
 * 
 */
public class PeriodicTableDialog extends Dialog {

	protected Constant result;
	protected Constant currentValue;
	protected Shell shell;
	protected Group groupElements;
	protected Combo comboCategory;
	protected Combo comboProperty;
	protected Label lblElementName;
	protected Label lblPropertyValue;
	/**
	 * Shared by every instance and loaded only once. If loading fails it stays empty, so the next
	 * dialog tries the file again.
	 */
	private static DataFrame elementPropertyTable = new DataFrame();
	private static final String elementPropertyTableFilename = "element properties.xlsx";
	private static final int COL_NAME = 0; // name column
	private static final int COL_SYMBOL = 1; // symbol column
	private static final int ROW_CATEGORY = 0; // category row
	private static final int ROW_COMMENT = 1; // comment row
	private static final int ROW_SOURCES = 2; // sources row
	/**
	 * Equals ROW_SOURCES. Element index idx reads row ROW_ELEMENTS_OFFSET + idx, so idx starts at
	 * 1: Hydrogen (1) is row 3, and idx 0 would read the sources row.
	 */
	private static final int ROW_ELEMENTS_OFFSET = 2; // elements start on this row

	/**
	 * Static, so the element, category and property chosen last are shown again when the dialog is
	 * next opened.
	 */
	private static int currentElement = 3; // currently chosen element
	private static String currentCategory = "Atomic"; // currently chosen category of property displayed
	private static String currentProperty = "Symbol"; // currently chosen property displayed
	private ColumnMetaData propertyColumn;

	/**
	 * Create the dialog.
	 * 
	 * @param parent
	 *            the parent shell
	 */
	public PeriodicTableDialog(Shell parent) {
		super(parent, SWT.DIALOG_TRIM);
		setText("Periodic table");

		// load the element property table from the file
		if (elementPropertyTable.isEmpty()) {
			try {
				elementPropertyTable = new DataLoader(elementPropertyTableFilename).readTable();
				elementPropertyTable.setColumnUnitsFromNames();
			} catch (Exception e) {
				// The shell has not been created yet, so it is still null here.
				Message.showAndLogError(shell, e, "Error reading element property table from file.");
			}
		}

		propertyColumn = elementPropertyTable.getColumn(currentProperty);
	}

	/**
	 * Open the dialog.
	 * 
	 * @return the result
	 */
	public Constant open() {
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
		shell.setImage(Icons.get(Icons.ID.ATOM));
		shell.setText(getText());
		shell.setLayout(new GridLayout(2, true));

		groupElements = new Group(shell, SWT.NONE);
		groupElements.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		// The grid wraps every 18 cells. The spacer counts below are what put each button in its
		// column. For example, H, then 16 spacers, puts element 2 in column 18. The 20 spacers
		// before the lanthanides fill one blank row plus the first 2 cells of the next row.
		groupElements.setLayout(new GridLayout(18, true));

		// main table row by row; lanthanides and actinides follow in separate rows below
		addElementButton(1); // Hydrogen in place
		for (int i = 0; i < 16; i++)
			new Label(groupElements, SWT.NONE); // spacer

		for (int i = 2; i < 5; i++)
			addElementButton(i);
		for (int i = 0; i < 10; i++)
			new Label(groupElements, SWT.NONE); // spacer
		for (int i = 5; i < 13; i++)
			addElementButton(i);
		for (int i = 0; i < 10; i++)
			new Label(groupElements, SWT.NONE); // spacer
		// Runs across rows: 13..18 end row 3, 19..36 and 37..54 fill rows 4 and 5, and 55 and 56
		// start row 6 before the lanthanide gap.
		for (int i = 13; i < 57; i++)
			addElementButton(i);
		new Label(groupElements, SWT.NONE); // spacer
		for (int i = 72; i < 89; i++)
			addElementButton(i);
		new Label(groupElements, SWT.NONE); // spacer
		for (int i = 104; i < 119; i++)
			addElementButton(i);
		for (int i = 0; i < 20; i++)
			new Label(groupElements, SWT.NONE); // spacer
		for (int i = 57; i < 72; i++)
			addElementButton(i); // lanthanides
		for (int i = 0; i < 3; i++)
			new Label(groupElements, SWT.NONE); // spacer
		for (int i = 89; i < 104; i++)
			addElementButton(i); // actinides

		Group groupProperty = new Group(shell, SWT.NONE);
		groupProperty.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		groupProperty.setLayout(new GridLayout(2, true));

		Font largeFont = SWTResourceManager.getFont("Segoe UI", 14, SWT.NORMAL);

		comboCategory = new Combo(groupProperty, SWT.READ_ONLY);
		comboCategory.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboCategory.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// Order matters. The property list is rebuilt for the new category and its
					// first item selected before currentProperty is read back from it.
					currentCategory = comboCategory.getText();
					addPropertiesToCombo();
					currentProperty = comboProperty.getText();
					showProperty();
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't show element property.");
				}
			}
		});

		comboProperty = new Combo(groupProperty, SWT.READ_ONLY);
		comboProperty.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboProperty.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					currentProperty = comboProperty.getText();
					showProperty();
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't show element property.");
				}
			}
		});

		lblElementName = new Label(groupProperty, SWT.NONE);
		lblElementName.setAlignment(SWT.RIGHT);
		lblElementName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblElementName.setFont(largeFont);

		lblPropertyValue = new Label(groupProperty, SWT.NONE);
		lblPropertyValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblPropertyValue.setFont(largeFont);

		Button btnCopyValue = new Button(shell, SWT.NONE);
		btnCopyValue.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		btnCopyValue.setText("Copy value");
		btnCopyValue.setImage(Icons.get(Icons.ID.COPY));
		btnCopyValue.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					copyPropertyValue();
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't copy element property.");
				}
			}
		});

		Button btnShowInfo = new Button(shell, SWT.NONE);
		btnShowInfo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		btnShowInfo.setText("Details and sources");
		btnShowInfo.setImage(Icons.get(Icons.ID.INFO));
		btnShowInfo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// Uses the column of the property shown last.
					String message = propertyColumn.getName() + "\nDetails: "
							+ propertyColumn.getElementValueString(ROW_COMMENT) + "\nSources: "
							+ propertyColumn.getElementValueString(ROW_SOURCES);
					Message.show(shell, Message.Type.INFO, message);
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't show details and sources.");
				}
			}
		});

		Button btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(Icons.ID.OK));
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// currentValue is null when the shown cell was not a number, so OK can also
					// return null. Cancel and the window close button leave result null.
					result = currentValue;
					shell.close();
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "An error occurred while closing the window.");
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

		addCategoriesToCombo();
		// On a read-only combo, setText only selects an existing item. An unknown saved category
		// leaves index 0 (All properties) selected.
		comboCategory.setText(currentCategory);
		addPropertiesToCombo();
		comboProperty.setText(currentProperty);

		shell.setDefaultButton(btnOk);

		showProperty();
		shell.pack();
	}

	/**
	 * Add button for element in position {@code idx}.
	 * 
	 * @param idx
	 *            the position in the table
	 */
	private void addElementButton(final int idx) {
		Button btn = new Button(groupElements, SWT.NONE);
		btn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		btn.setText(elementPropertyTable.getColumn(COL_SYMBOL).getElementString(ROW_ELEMENTS_OFFSET + idx));
		btn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					currentElement = idx;
					showProperty();
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't show element property.");
				}
			}
		});
	}

	/**
	 * Add all possible values for categories from the element property table to the {@code comboCategory}.
	 */
	private void addCategoriesToCombo() {
		comboCategory.removeAll();
		comboCategory.add("All properties");
		ColumnMetaData property;
		String category;
		// Starts at 1 to skip the name column. The symbol column is included and appears as a
		// property.
		for (int i = 1; i < elementPropertyTable.getNumColumns(); i++) {
			property = elementPropertyTable.getColumn(i);
			category = property.getElementValueString(ROW_CATEGORY);
			comboCategory.add(category);
		}
		// Many columns share a category, so duplicates are removed. "All properties" was added
		// first, at index 0.
		GUIUtils.removeDuplicatesAndBlanksFromCombo(comboCategory);
		comboCategory.select(0);
	}

	/**
	 * Add all properties matching the selected category to the {@code comboProperty}. If <i>All properties</i> is
	 * selected, add all properties.
	 */
	private void addPropertiesToCombo() {
		comboProperty.removeAll();
		ColumnMetaData property;
		String category;
		// Index 0 is the "All properties" entry.
		if (comboCategory.getSelectionIndex() != 0) {
			category = comboCategory.getText();
			for (int i = 1; i < elementPropertyTable.getNumColumns(); i++) {
				property = elementPropertyTable.getColumn(i);
				if (property.getElementValueString(ROW_CATEGORY).equals(category))
					comboProperty.add(property.getName());
			}
		} else
			addAllPropertiesToCombo();
		comboProperty.select(0);
	}

	/**
	 * Add all properties from the element property table to the {@code comboProperty}, in alphabetical order.
	 */
	private void addAllPropertiesToCombo() {
		String propertyName;
		int pos;
		for (int i = 1; i < elementPropertyTable.getNumColumns(); i++) {
			propertyName = elementPropertyTable.getColumn(i).getName();
			pos = 0;
			// Insertion sort. A name goes after all items that compare less than or equal to it,
			// so duplicates keep table order. compareTo is case-sensitive, so "Zeta" sorts before
			// "alpha".
			while (pos < comboProperty.getItemCount() && comboProperty.getItem(pos).compareTo(propertyName) <= 0)
				pos++;
			comboProperty.add(propertyName, pos);
		}
	}

	/**
	 * Display the property value for the current element and property chosen by the user.
	 */
	private void showProperty() {
		// An index below 1 would read the header rows.
		if (currentElement < 1 || currentProperty == null)
			return;

		// text for element name and property
		ColumnMetaData nameColumn = elementPropertyTable.getColumn(COL_NAME);
		lblElementName.setText(nameColumn.getElementValueString(ROW_ELEMENTS_OFFSET + currentElement) + ": ");

		// determine property value to display
		propertyColumn = elementPropertyTable.getColumn(currentProperty);
		try {
			// getElement throws NumberFormatException for cells that are not numbers, such as
			// names. The raw text is shown instead, and currentValue becomes null so OK returns no
			// value.
			currentValue = propertyColumn.getElement(ROW_ELEMENTS_OFFSET + currentElement);
			lblPropertyValue.setText(currentValue.print());
		} catch (NumberFormatException e) {
			currentValue = null;
			lblPropertyValue.setText(propertyColumn.getElementValueString(ROW_ELEMENTS_OFFSET + currentElement));
		}
	}

	/**
	 * Copy the property value to the clipboard.
	 */
	private void copyPropertyValue() {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		// Copies the label text, so non-numeric values can be copied too.
		clipboard.setContents(new StringSelection(lblPropertyValue.getText()), null);
	}

	/**
	 * Open the modal dialog for choosing an element property.
	 * 
	 * @param parent
	 *            the parent shell
	 * @return the element property value the user chose, or {@code null} if no element was chosen
	 */
	public static Constant getElementProperty(Shell parent) {
		PeriodicTableDialog dialog = new PeriodicTableDialog(parent);
		return dialog.open();
	}

}
