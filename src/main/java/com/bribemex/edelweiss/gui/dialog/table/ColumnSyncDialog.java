/*
 * Lets the user edit a copy of a column synchronization: two data series picked through table,
 * type and data combos, plus a text offset, an offset mode and an output mode for each series, and
 * a recalculation mode. The constructor builds the working copy, and open creates the widgets from
 * it and then runs a modal event loop until the shell is disposed. When OK is pressed,
 * updateResult copies every widget value back into the copy and the dialog closes. One
 * widgetSelected handler serves all six buttons by comparing widget identity; the "use meta data"
 * and "use file date" buttons only rewrite an offset field. The returned result stays null unless
 * OK completes.
 */
package com.bribemex.edelweiss.gui.dialog.table;

import static com.bribemex.edelweiss.gui.ColumnPicker.getColumnSelection;
import static com.bribemex.edelweiss.gui.ColumnPicker.getNode;
import static com.bribemex.edelweiss.gui.ColumnPicker.getSelectedDataFrame;
import static com.bribemex.edelweiss.gui.ColumnPicker.initializeCombosAndSelect;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.UnknownTypeError;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Icons.ID;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.ListDialog;
import com.bribemex.edelweiss.workflow.table.ColumnSync;
import com.bribemex.edelweiss.workflow.table.ColumnSync.CalculationMode;
import com.bribemex.edelweiss.workflow.table.ColumnSync.OffsetMode;
import com.bribemex.edelweiss.workflow.table.ColumnSync.OutputMode;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ColumnSyncDialog extends Dialog implements SelectionListener {

	/**
	 * Working copy that the dialog edits; the constructor always builds a new object, so the
	 * caller's sync is never touched.
	 */
	protected ColumnSync		editing;
	/**
	 * Stays null until updateResult runs to its end, so open returns null for Cancel, for closing
	 * the window, or when an update fails.
	 */
	protected ColumnSync		result;
	protected Shell				shell;

	/**
	 * Fetched once in the constructor; the ColumnPicker helpers resolve table combo selections
	 * against this list to get nodes and data frames.
	 */
	private ArrayList<DataTreeNode>	dataframes;

	private Combo				comboCol1Table;
	private Combo				comboCol1Type;
	private Combo				comboCol1Data;
	private Combo				comboCol2Table;
	private Combo				comboCol2Type;
	private Combo				comboCol2Data;
	private Combo				comboCol1Output;
	private Combo				comboCol2Output;
	private Combo				comboRecalculate;
	private Combo				comboOffsetMode1;
	private Combo				comboOffsetMode2;
	/**
	 * Offsets are stored as raw text and may hold a placeholder written by insertMetaData or
	 * insertFileDate.
	 */
	private Text				textOffset1;
	private Text				textOffset2;
	private Button				btnOffset1Meta;
	private Button				btnOffset2Meta;
	private Button				btnOffset1FileDate;
	private Button				btnOffset2FileDate;
	private Button				btnOk;
	private Button				btnCancel;
	private Label				lblOffsetRefersTo;

	/** Initializes the Column Sync Dialog
	 * 
	 * @param parent The parent shell
	 * @param project The current project
	 * @param sync An optional column sync object. If <code>null</code>, a new one is created. In either case, a new object is created. No changes are applied to this object. */
	public ColumnSyncDialog(Shell parent, Project project, ColumnSync sync) {
		// The modal trim style is passed on to the shell by createContents through getStyle.
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		setText("Synchronize data series");
		dataframes = project.getAllDataFrameNodes();
		if (sync == null)
			editing = new ColumnSync(project.getWorkflow());
		else
			editing = new ColumnSync(sync);
	}

	/** Opens the dialog for interactive editing. Returns the edited object or <code>null</code> if user cancels.
	 * 
	 * @return An edited column sync object or null. */
	public ColumnSync open() {
		// createContents also packs the shell, so it has its final size before it is shown.
		createContents();
		shell.open();
		shell.layout();

		Display display = getParent().getDisplay();
		// SWT modal loop: it dispatches events and blocks this call until shell.close disposes the
		// shell, so result is read only after the user has finished.
		while (!shell.isDisposed())
			if (!display.readAndDispatch())
				display.sleep();

		return result;
	}

	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		shell.setImage(Icons.get(ID.SYNC));
		// Two shell columns: both groups span the two columns, and OK and Cancel take one column
		// each on the last row.
		shell.setLayout(new GridLayout(2, false));

		Group grpData = new Group(shell, SWT.NONE);
		// Four cells per row: a right-aligned series label, then the data, select-by and table
		// combos, under a header row made of an empty cell and three captions.
		grpData.setLayout(new GridLayout(4, false));
		grpData.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		grpData.setText("Data");
		new Label(grpData, SWT.NONE); // empty label
		Label lblData = new Label(grpData, SWT.NONE);
		lblData.setText("Data");
		Label lblSelectBy = new Label(grpData, SWT.NONE);
		lblSelectBy.setText("Select by...");
		Label lblTable = new Label(grpData, SWT.NONE);
		lblTable.setText("Table");
		Label lblColAData = new Label(grpData, SWT.NONE);
		lblColAData.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblColAData.setText("Data series 1:");
		comboCol1Data = new Combo(grpData, SWT.READ_ONLY);
		comboCol1Type = new Combo(grpData, SWT.READ_ONLY);
		comboCol1Table = new Combo(grpData, SWT.READ_ONLY);
		Label lblCol2Data = new Label(grpData, SWT.NONE);
		lblCol2Data.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblCol2Data.setText("Data series 2:");
		comboCol2Data = new Combo(grpData, SWT.READ_ONLY);
		comboCol2Type = new Combo(grpData, SWT.READ_ONLY);
		comboCol2Table = new Combo(grpData, SWT.READ_ONLY);

		// Fills and preselects each series' three combos from the copy's current columns; this
		// must run after all six combos have been created, because they are passed in.
		initializeCombosAndSelect(shell, editing.getColumn1(), dataframes, comboCol1Table, comboCol1Type, comboCol1Data, 1, 1, true);
		initializeCombosAndSelect(shell, editing.getColumn2(), dataframes, comboCol2Table, comboCol2Type, comboCol2Data, 1, 1, true);

		Group grpSync = new Group(shell, SWT.NONE);
		// Six cells per row: series label, offset text, meta data button, file date button, offset
		// mode combo and output combo; the header row leaves the label cell and both button cells
		// empty.
		grpSync.setLayout(new GridLayout(6, false));
		grpSync.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		grpSync.setText("Synchronization");
		new Label(grpSync, SWT.NONE);
		Label lblOffset = new Label(grpSync, SWT.NONE);
		lblOffset.setText("Offset");
		new Label(grpSync, SWT.NONE);
		new Label(grpSync, SWT.NONE);
		lblOffsetRefersTo = new Label(grpSync, SWT.NONE);
		lblOffsetRefersTo.setText("Offset refers to");
		Label lblOutput = new Label(grpSync, SWT.NONE);
		lblOutput.setText("Output");
		Label lblCol1DataSync = new Label(grpSync, SWT.NONE);
		lblCol1DataSync.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblCol1DataSync.setText("Data series 1:");
		textOffset1 = new Text(grpSync, SWT.BORDER);
		textOffset1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textOffset1.setText(editing.getColumn1Offset());
		btnOffset1Meta = new Button(grpSync, SWT.NONE);
		btnOffset1Meta.setText("Use meta data");
		btnOffset1Meta.addSelectionListener(this);
		btnOffset1FileDate = new Button(grpSync, SWT.NONE);
		btnOffset1FileDate.setText("Use file date");
		btnOffset1FileDate.addSelectionListener(this);
		comboOffsetMode1 = new Combo(grpSync, SWT.READ_ONLY);
		comboOffsetMode1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		comboCol1Output = new Combo(grpSync, SWT.READ_ONLY);
		comboCol1Output.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		Label lblCol2DataSync = new Label(grpSync, SWT.NONE);
		lblCol2DataSync.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblCol2DataSync.setText("Data series 2:");
		textOffset2 = new Text(grpSync, SWT.BORDER);
		textOffset2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textOffset2.setText(editing.getColumn2Offset());
		btnOffset2Meta = new Button(grpSync, SWT.NONE);
		btnOffset2Meta.setText("Use meta data");
		btnOffset2Meta.addSelectionListener(this);
		btnOffset2FileDate = new Button(grpSync, SWT.NONE);
		btnOffset2FileDate.setText("Use file date");
		btnOffset2FileDate.addSelectionListener(this);
		comboOffsetMode2 = new Combo(grpSync, SWT.READ_ONLY);
		comboOffsetMode2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		comboCol2Output = new Combo(grpSync, SWT.READ_ONLY);
		comboCol2Output.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		Label lblRecalculate = new Label(grpSync, SWT.NONE);
		lblRecalculate.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblRecalculate.setText("Recalculate:");
		comboRecalculate = new Combo(grpSync, SWT.READ_ONLY);
		comboRecalculate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Only two recalculation modes are offered. The combo index is selected from the mode's
		// ordinal and handed back unchanged by updateResult through setRecalculationIdx, so the
		// item order must match the enum ordinals.
		comboRecalculate.add(CalculationMode.NONE.recalculationText);
		comboRecalculate.add(CalculationMode.COL_1.recalculationText);
		comboRecalculate.select(editing.getRecalculation().ordinal());

		// Every enum constant is added in declaration order, so a combo index equals the ordinal,
		// both when selecting here and when updateResult stores it.
		for (OffsetMode mode : OffsetMode.values()) {
			comboOffsetMode1.add(mode.text);
			comboOffsetMode2.add(mode.text);
		}
		comboOffsetMode1.select(editing.getOffsetMode1().ordinal());
		comboOffsetMode2.select(editing.getOffsetMode2().ordinal());
		for (OutputMode mode : OutputMode.values()) {
			comboCol1Output.add(mode.text);
			comboCol2Output.add(mode.text);
		}
		comboCol1Output.select(editing.getColumn1Output().ordinal());
		comboCol2Output.select(editing.getColumn2Output().ordinal());

		btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(ID.OK));
		btnOk.addSelectionListener(this);
		btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnCancel.setText("Cancel");
		btnCancel.setImage(Icons.get(ID.CANCEL));
		btnCancel.addSelectionListener(this);

		// Enter in the dialog activates OK.
		shell.setDefaultButton(btnOk);
		shell.pack();
	}

	/**
	 * Copies all widget values into the working copy and only then publishes it. Because result is
	 * assigned last, a setter that throws leaves result null, and the error caught in
	 * widgetSelected keeps the dialog open. The columns are stored at indices 0 and 1, each with
	 * the column chosen by its combos and the node of its selected table.
	 */
	protected void updateResult() {
		editing.setColumn(0, getColumnSelection(dataframes, comboCol1Table, comboCol1Type, comboCol1Data), getNode(dataframes, comboCol1Table));
		editing.setColumn(1, getColumnSelection(dataframes, comboCol2Table, comboCol2Type, comboCol2Data), getNode(dataframes, comboCol2Table));
		editing.setRecalculationIdx(comboRecalculate.getSelectionIndex());
		editing.setColumn1Offset(textOffset1.getText());
		editing.setColumn2Offset(textOffset2.getText());
		editing.setOffsetMode1Idx(comboOffsetMode1.getSelectionIndex());
		editing.setOffsetMode2Idx(comboOffsetMode2.getSelectionIndex());
		editing.setColumn1OutputIdx(comboCol1Output.getSelectionIndex());
		editing.setColumn2OutputIdx(comboCol2Output.getSelectionIndex());

		result = editing;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		try {
			// Only buttons register this listener, so the cast holds. Any exception, including the
			// null and unknown-button cases below, is caught and shown with this shell as parent.
			Button button = (Button) e.widget;
			if (button == btnOffset1Meta)
				insertMetaData(comboCol1Table, textOffset1);
			else if (button == btnOffset2Meta)
				insertMetaData(comboCol2Table, textOffset2);
			else if (button == btnOffset1FileDate)
				insertFileDate(comboOffsetMode1, textOffset1);
			else if (button == btnOffset2FileDate)
				insertFileDate(comboOffsetMode2, textOffset2);
			else if (button == btnOk) {
				// updateResult runs before close, so a failing update skips the close and leaves
				// the dialog open for correction.
				updateResult();
				shell.close();
			}
			else if (button == btnCancel)
				shell.close();
			else if (button == null)
				throw new NullPointerException("Null button selected!");
			else
				throw new UnknownTypeError("Unknown button selected: " + button.getText());
		} catch (Exception exception) {
			Message.showAndLogError(shell, exception, "An error occurred while defining the synchonization.");
		}
	}

	/**
	 * Lets the user pick a column of the selected table's meta data frame and writes a placeholder
	 * naming it; for example, header "Start time" gives "%MDN-[Start time]". It returns without
	 * touching the text if no table is selected, the table has no meta data, the meta data has no
	 * columns, or the list dialog returns a negative index.
	 */
	private void insertMetaData(Combo comboTable, Text offsetValue) {
		DataFrame df = getSelectedDataFrame(dataframes, comboTable);
		if (df == null)
			return;

		DataFrame meta = df.getTableMetaData();
		if (meta == null)
			return;

		List<String> metaDataHeaders = meta.getTable().columnNames();
		if (metaDataHeaders.size() == 0)
			return;

		// Preselects the first header, index 0.
		int idx = ListDialog.getListItem(shell, "Use meta data as offset", "Please chose offset meta data", metaDataHeaders, 0);
		if (idx < 0)
			return;

		offsetValue.setText("%MDN-[" + metaDataHeaders.get(idx) + "]");
	}

	@SuppressWarnings("static-method")
	private void insertFileDate(Combo comboMode, Text offsetValue) {
		// Writes the fixed file-creation-time placeholder and forces this series' offset mode to
		// END, replacing the mode the combo showed. Neither change reaches the copy until OK runs
		// updateResult.
		offsetValue.setText("%MDN-[File creation time]");
		comboMode.select(OffsetMode.END.ordinal());
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {}

	/** Interactively ask the user to edit a ColumnSync object. Note: No changes are applied to the input object.
	 * 
	 * @param parent Parent shell
	 * @param project Current project
	 * @param sync An optional input sync object. If <code>null</code>, a new object is created.
	 * @return The (possibly edited) new sync object. */
	public static ColumnSync getSync(Shell parent, Project project, ColumnSync sync) {
		// Blocks until the dialog closes and returns null if the user cancels.
		return new ColumnSyncDialog(parent, project, sync).open();
	}
}
