/*
 * Lets the user edit a report definition (title, font, header color, local plotting script flag,
 * plot height and an ordered list of data-tree items) in a modal window, then either hand it back
 * for export or build and upload it at once. Every button event goes to widgetSelected, which
 * routes by the button pressed. Item changes go through listEditor, which shares the report's
 * input list with the table, and updateTableItems rebuilds the rows from that list after each
 * change. The text, checkbox and spinner values reach the report only through updateResult, which
 * Export and Upload call, and open returns the report only after Export and null in every other
 * case.
 */
package com.bribemex.edelweiss.gui.dialog;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.UnknownTypeError;
import com.bribemex.edelweiss.gui.GUIUtils;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Icons.ID;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.Message.Type;
import com.bribemex.edelweiss.gui.dialog.plot.PlotFontDialog;
import com.bribemex.edelweiss.workflow.project.CreateReport;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Registered as the selection listener of every button, so one handler serves all of them.
 */
public class ReportDialog extends Dialog implements SelectionListener {
	
	/**
	 * Working copy that all edits go to; it is built in the constructor from the report passed in,
	 * and set to null after an upload.
	 */
	protected CreateReport editing;
	/**
	 * Stays null unless Export runs updateResult, so Cancel, Upload or closing the window all make
	 * open return null.
	 */
	protected CreateReport result;
	protected Shell shell;

	private Project project;
	private Text txtTitle;
	private Button btnLocalScript;
	private Button btnEditFonts;
	private Button btnColor;
	private Button btnAddItems;
	private Button btnRemoveItems;
	private Button btnMoveUp;
	private Button btnMoveDown;
	private Button btnUpload;
	private Button btnOk;
	private Button btnCancel;
	private Table tableItems;
	private Spinner spinnerPlotHeight;
	/**
	 * Created at the end of createContents, after the first table fill, and bound to the report's
	 * input list and to the table.
	 */
	private ListEditor listEditor;
	
	public ReportDialog(Shell parent, Project project, CreateReport createReport) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		setText("Create report");
		// Edits go to a new CreateReport made from the argument rather than to the argument
		// itself.
		editing = new CreateReport(createReport);
		this.project = project;
	}

	/**
	 * Blocks in the SWT event loop until the shell is disposed, which happens when the Export,
	 * Upload or Cancel handler closes it or the user closes the window.
	 */
	public CreateReport open() {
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
		shell.setImage(Icons.get(ID.REPORT));
		// Three columns, one for each bottom button, so Export, Upload and Cancel sit side by side
		// in one row.
		shell.setLayout(new GridLayout(3, false));

		Group grpStyle = new Group(shell, SWT.NONE);
		grpStyle.setText("Style");
		grpStyle.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 3, 1));
		// Six columns: the first row holds the title label (1), the title field (3) and the Font
		// and Color buttons (1 each, two rows tall); the second row has the checkbox (2), the
		// height label (1) and the spinner (1), which with the two tall buttons again makes 6.
		grpStyle.setLayout(new GridLayout(6, false));

		Label lblTitle = new Label(grpStyle, SWT.NONE);
		lblTitle.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblTitle.setText("Title:");
		
		txtTitle = new Text(grpStyle, SWT.BORDER);
		txtTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1));
		txtTitle.setText(editing.getTitle());

		btnEditFonts = new Button(grpStyle, SWT.NONE);
		btnEditFonts.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 2));
		btnEditFonts.setText("&Font");
		btnEditFonts.setImage(Icons.get(ID.FONT));
		btnEditFonts.addSelectionListener(this);
		
		btnColor = new Button(grpStyle, SWT.NONE);
		btnColor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 2));
		btnColor.setText("&Color");
		btnColor.setImage(Icons.get(ID.COLOR));
		btnColor.addSelectionListener(this);

		btnLocalScript = new Button(grpStyle, SWT.CHECK);
		btnLocalScript.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		btnLocalScript.setText("Use local plotting script");
		btnLocalScript.setSelection(editing.isUseLocalScript());

		Label lblPlotHeight = new Label(grpStyle, SWT.NONE);
		lblPlotHeight.setText("Plot height:");
		
		spinnerPlotHeight = new Spinner(grpStyle, SWT.BORDER);
		// The maximum is raised before the value is set because SWT clamps a selection to the
		// range and the default maximum is 100, so a stored height of 400 would otherwise show as
		// 100.
		spinnerPlotHeight.setMaximum(10000);
		spinnerPlotHeight.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		spinnerPlotHeight.setSelection(editing.getPlotHeight());

		/*
		 * Report items
		 */

		Group grpItems = new Group(shell, SWT.NONE);
		grpItems.setText("Report items");
		// Two equal columns: the table spans both, and the four buttons then fill two rows in
		// creation order, so Add and Move up share the first row and Remove and Move down the
		// second.
		grpItems.setLayout(new GridLayout(2, true));
		grpItems.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));

		tableItems = new Table(grpItems, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		GridData gd_tableItems = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		gd_tableItems.heightHint = 200;
		tableItems.setLayoutData(gd_tableItems);
		tableItems.setHeaderVisible(false);
		tableItems.setLinesVisible(false);
		
		// A single headerless column carries each node's icon and title; updateTableItems relies
		// on column 0 existing.
		new TableColumn(tableItems, SWT.NONE);
		// This first fill runs before listEditor exists and reads only the report's input list.
		updateTableItems();

		btnAddItems = new Button(grpItems, SWT.NONE);
		btnAddItems.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnAddItems.setText("&Add items");
		btnAddItems.addSelectionListener(this);
		btnAddItems.setImage(Icons.get(ID.ADD));

		btnMoveUp = new Button(grpItems, SWT.NONE);
		btnMoveUp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnMoveUp.setText("Move &up     ");
		btnMoveUp.addSelectionListener(this);
		btnMoveUp.setImage(Icons.get(ID.UP));
		
		btnRemoveItems = new Button(grpItems, SWT.NONE);
		btnRemoveItems.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnRemoveItems.setText("&Remove items");
		btnRemoveItems.addSelectionListener(this);
		btnRemoveItems.setImage(Icons.get(ID.DELETE));

		btnMoveDown = new Button(grpItems, SWT.NONE);
		btnMoveDown.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnMoveDown.setText("Move &down");
		btnMoveDown.addSelectionListener(this);
		btnMoveDown.setImage(Icons.get(ID.DOWN));
		
		/*
		 * Buttons
		 */
		
		btnOk = new Button(shell,SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnOk.setText("Export");
		btnOk.setImage(Icons.get(ID.OK));
		btnOk.addSelectionListener(this);

		btnUpload = new Button(shell,SWT.NONE);
		btnUpload.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnUpload.setText("Upload");
		btnUpload.setImage(Icons.get(ID.CLOUD_EXPORT));
		btnUpload.addSelectionListener(this);

		btnCancel = new Button(shell,SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnCancel.setText("Cancel");
		btnCancel.setImage(Icons.get(ID.CANCEL));
		btnCancel.addSelectionListener(this);

		/*
		 * Layout
		 */

		shell.setDefaultButton(btnOk);
		shell.pack();
		// Runs after pack so the column is widened to the table's final width.
		GUIUtils.expandFirstColumnToTable(tableItems);
		listEditor = new ListEditor(editing.getInput(), tableItems);
	}

	public void widgetSelected(SelectionEvent event) {
		try {
			// Every widget this listener is registered on is a Button, so the cast holds for all
			// events routed here.
			Button button = (Button) event.widget;

			if (button == btnEditFonts)
				editFont();
			else if (button == btnColor)
				editColor();
			else if (button == btnAddItems)
				addItems();
			else if (button == btnRemoveItems)
				removeItems();
			else if (button == btnMoveUp)
				moveItems(false);
			else if (button == btnMoveDown)
				moveItems(true);
			else if (button == btnOk) {
				// Copies the field values into the report and marks it as the result before
				// closing.
				updateResult();
				shell.close();
			}
			else if (button == btnUpload) {
				uploadReport();
				editing = null;
				shell.close();
			}
			else if (button == btnCancel)
				shell.close();
			else if (button == null)
				throw new NullPointerException("Null button selected!");
			else
				throw new UnknownTypeError("Unknown button selected: "+button.getText());
		}
		catch (Exception exception) {
			// Any failure, including one from building or uploading the report, is shown and
			// logged before the close call is reached, so the dialog stays open for another try.
			Message.showAndLogError(shell, exception);
		}
	}
	
	private void uploadReport() throws ActionException {
		updateResult();
		result = null; // An uploaded report is not returned to the caller
		// Always the same path, report.html in the system temp directory; the report is given this
		// name before performAll runs, and the same path is passed to the uploader.
		String filename = new File(System.getProperty("java.io.tmpdir"), "report.html").getPath();
		editing.setFilename(filename);
		editing.performAll();
		UploadDialog.uploadFile(shell, project.getCreateELNUploader(), filename);
	}
	
	private void editFont() {
		
		String[] allSystemFonts = PlotFontDialog.getAllSystemFonts();
		
		// A negative index is treated as no choice and leaves the font unchanged.
		int idx = ListDialog.getListItem(shell, "Font", "Choose font for report",
				allSystemFonts, editing.getFont());
		if (idx < 0) return;
		String font = allSystemFonts[idx];
		editing.setFont(font);
		Message.log(Message.Type.INFO, "Edited report font: "+font);
	}
	
	private void editColor() {

		ColorDialog cd = new ColorDialog(shell);
		cd.setText("Choose background color for header lines");
		RGB color = cd.open();
		// SWT's ColorDialog returns null when cancelled, which leaves the header color unchanged.
		if (color == null) return;
		editing.setHeaderColor(color);
		Message.log(Message.Type.INFO, "Edited report header color: "+color.toString());
	}
	
	private void addItems() {
		
		// A null list ends the call with the report unchanged; otherwise the nodes are appended
		// after the existing items, with no check for ones already in the report.
		ArrayList<DataTreeNode> nodes = TreeDialog.getDataTreeNodes(shell, project);
		if (nodes == null) return;
		editing.getInput().addAll(nodes);
		updateTableItems();
		Message.log(Type.INFO, "Added items to report.");
	}
	
	private void removeItems() {
		
		// listEditor works on the report's input list, the table is then rebuilt from that list,
		// and the returned index count feeds the log line.
		int[] indices = listEditor.remove();
		updateTableItems();
		Message.log(Type.INFO, "Removed " + indices.length + " items from report.");
	}
	
	private void moveItems(boolean down) {
		
		int[] indices = listEditor.move(down);
		updateTableItems();
		// Rebuilding the rows clears the table selection, so the indices returned by move are
		// selected again to keep the moved items highlighted for another move.
		tableItems.select(indices);
		Message.log(Type.INFO, "Moved " + indices.length + " items in report.");
	}

	private void updateTableItems() {

		// Redraw is suspended while all rows are removed and recreated from the input list in list
		// order, so the table mirrors the list.
		tableItems.setRedraw(false);
		tableItems.removeAll();
		for (DataTreeNode node : editing.getInput()) {
			TableItem ti = new TableItem(tableItems, SWT.NONE);
			ti.setImage(Icons.get(node.getIcon()));
			ti.setText(node.getTitle());
		}
		// The column is first packed to its widest title, then widened to fill the table.
		tableItems.getColumn(0).pack();
		GUIUtils.expandFirstColumnToTable(tableItems);
		tableItems.setRedraw(true);
	}

	/**
	 * Text, checkbox and spinner values are read only here, while font and color were written into
	 * the report as soon as they were chosen.
	 */
	private void updateResult() {
		editing.setTitle(txtTitle.getText());
		editing.setUseLocalScript(btnLocalScript.getSelection());
		editing.setPlotHeight(spinnerPlotHeight.getSelection());
		result = editing;
	}

	public void widgetDefaultSelected(SelectionEvent e) {
		// Nothing to implement, required by SelectionListener
	}
	
	/**
	 * Returns the edited report after Export, or null.
	 */
	public static CreateReport getReport(Shell parent, Project project, CreateReport report) {
		return new ReportDialog(parent, project, report).open();
	}
}
