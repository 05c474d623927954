/*
 * Runs a modal SWT dialog that either edits one plot trace or applies shared settings to a list of
 * traces, and a null editing field marks list mode throughout. In single mode the widgets start
 * from editing, several listeners update it at once, and OK builds a new PlotDataSeries into
 * result. In list mode the legend, right-axis, filter and split controls write into every listed
 * trace immediately, while columns, names and style modes are applied only on OK. open() snapshots
 * those immediate fields first and replays them if result is still null after the event loop.
 * Style combos list two mode entries, then a standard list, then an optional custom entry.
 */
package com.bribemex.edelweiss.gui.dialog.plot;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.ColumnSelection.SelectionMode;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.PlotDataSeries;
import com.bribemex.edelweiss.core.PlotDataSeries.PlotType;
import com.bribemex.edelweiss.core.PlotDataSeries.StyleElement;
import com.bribemex.edelweiss.core.PlotDataSeries.StyleMode;
import com.bribemex.edelweiss.core.PlotDataSeries.SymbolType;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.gui.ColumnPicker;
import com.bribemex.edelweiss.gui.GUIUtils;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.Message.Type;
import com.bribemex.edelweiss.gui.Settings;
import com.bribemex.edelweiss.gui.dialog.data.ColumnSelectionDialog;
import com.bribemex.edelweiss.gui.dialog.data.FilterDialog;
import com.bribemex.edelweiss.workflow.data.ColumnFilter;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import tech.tablesaw.plotly.traces.ScatterTrace;
import tech.tablesaw.plotly.traces.ScatterTrace.YAxis;

/**
 * GUI dialog window to allow users to create or edit a plot data series.
 */
public class PlotDataSeriesDialog extends Dialog {

	/**
	 * Working trace for single-trace mode, built from the caller's series and previous, or a fresh
	 * PlotDataSeries when series is null. It is null exactly in list mode, and methods and
	 * listeners check that to choose between the two behaviors. The color dialog handler can
	 * replace it with a different object.
	 */
	private PlotDataSeries editing;
	/**
	 * Trace before this one, passed to PlotDataSeries.getStyleIdx and used to resolve the Same as
	 * previous and Increment previous entries; it is always null in list mode.
	 */
	private PlotDataSeries previous;
	/**
	 * Stays null until OK succeeds; open() treats null as a cancel, replays the list-mode snapshot
	 * and returns null to the caller.
	 */
	private PlotDataSeries result;
	
	private Project project;
	private ArrayList<DataTreeNode> dataframes;
	
	/**
	 * Traces edited together in list mode, and null in single mode. Listeners write into these
	 * objects directly as the user works, not into copies.
	 */
	private ArrayList<PlotDataSeries> seriesList; // For supporting multi-selection edits
	
	private Shell shell;	
	private Combo comboName;
	private Combo comboTable, comboXAxisType, comboXAxis, comboYAxisType, comboYAxis, comboZAxisType, comboZAxis, 
		comboPlotType, comboColor, comboMarkerStyle, comboMarkerType, comboLineStyle, comboSize;
	private Label lblZAxisData, lblMarkerStyle, lblMarkerType, lblLineStyle;
	private Button btnShowInLegend, btnRightYAxis, btnEnableZAxis;
	/**
	 * Every style combo starts with the two dependentStyleModes entries, so entry i of a standard
	 * list sits at combo index i + 2. STYLE_OFFSET_COLOR is the same shift, picked wherever the
	 * offset is chosen for the COLOR style.
	 */
	private static final int STYLE_OFFSET = 2;
	private static final int STYLE_OFFSET_COLOR = 2;
	/**
	 * Combo index 0 and 1 are read as StyleMode values by getStyleMode, setSeriesStyleMode and
	 * selectComboWithOffset, so this order must match the ordinals of SAME_AS_PREVIOUS and
	 * INCREMENT_PREVIOUS.
	 */
	protected static final String[] dependentStyleModes = new String[] {"Same as previous", "Increment previous"};
	/**
	 * Index at which a custom color entry lands after the mode entries and standard colors. If the
	 * standard list held 10 colors this would be 12, and a color selection index of 12 would mean
	 * the custom color.
	 */
	private static final int stdColorListSize = PlotDataSeries.stdColorList.size() + dependentStyleModes.length;
	/**
	 * Index of the custom size entry that setSizeCombo may append, past the mode entries and
	 * standard sizes; updateResult compares the size selection against it.
	 */
	private static final int stdSizeListSize = PlotDataSeries.stdSizeList.size() + dependentStyleModes.length;
	
	/**
	 * Constructor for the plot data series dialog window.
	 * @param parent The parent shell.
	 * @param project The project; from this, available data series can be utilized.
	 * @param series The plot trace to edit; if null, a new one will be created.
	 * @param previous The previous data plot trace; this can be null.
	 */
	public PlotDataSeriesDialog(Shell parent, Project project, PlotDataSeries series, PlotDataSeries previous) {
		super(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		setText("Plot trace");
		this.project = project;
		// Table nodes are captured once here; lookups such as
		// dataframes.get(comboTable.getSelectionIndex()) assume this list is in the same order as
		// the table combo.
		dataframes = project.getAllDataFrameNodes();
		// Only result, not editing, is handed back to the caller, and it is built anew on OK.
		if(series == null) editing = new PlotDataSeries();
		else editing = new PlotDataSeries(series, previous);
		this.previous = previous;
		// Null seriesList together with a non-null editing marks single-trace mode.
		seriesList = null;
	}
	
	/**
	 * Constructor for editing multiple plot data series traces simultaneously.
	 * @param parent The parent shell.
	 * @param project The project; from this, data series can be utilized.
	 * @param seriesList The list of plot traces to edit.
	 */
	public PlotDataSeriesDialog(Shell parent, Project project, ArrayList<PlotDataSeries> seriesList) {
		super(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		setText("Edit multiple plot traces");
		this.project = project;
		dataframes = project.getAllDataFrameNodes();
		// Null editing is the list-mode marker; previous is null as well, so the dependent style
		// modes have no earlier trace to refer to here.
		editing = null; 
		previous = null;
		this.seriesList = seriesList;
	}
	
	/**
	 * Called to open the plot dialog window and retrieve the result of user choices.
	 * @return The new plot trace.
	 */
	public PlotDataSeries open() {

		// Create the contents of the dialog window and open
		ArrayList<Runnable> restoreActions = saveMultipleEditState();
		// The snapshot has to exist before createContents, because list-mode widgets start writing
		// into the listed traces as soon as they are built and touched.
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Standard SWT modal loop: events are dispatched until OK, Cancel or the window's close
		// button disposes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		// Undo multiple-edit changes if the dialog was not confirmed
		if(result == null)
			for(Runnable restore : restoreActions)
				restore.run();

		// Return the result to the caller
		return result;
	}

	/**
	 * Returns one undo action per listed trace, holding its filter, Y axis, legend flag and the
	 * split columns of six style elements as they were before the dialog. In single mode the list
	 * is empty, so open() has nothing to replay. Columns, names and style modes are not captured
	 * because list mode writes those only from the OK handler.
	 */
	private ArrayList<Runnable> saveMultipleEditState()
	{
		ArrayList<Runnable> restoreActions = new ArrayList<>();
		if(seriesList == null) return restoreActions;
		final StyleElement[] styles = new StyleElement[] {StyleElement.PLOT_TYPE, StyleElement.COLOR, StyleElement.SYMBOL,
				StyleElement.SYMBOL_TYPE, StyleElement.DASH, StyleElement.SIZE};
		for(PlotDataSeries series : seriesList) {
			final ColumnFilter filter = series.getFilter();
			final YAxis yAxisType = series.getyAxisType();
			final boolean showInLegend = series.showInLegend();
			final ColumnSelection[] splits = new ColumnSelection[styles.length];
			for(int i=0; i<styles.length; i++) splits[i] = series.getSplitColumn(styles[i]);
			restoreActions.add(() -> {
				// Setters run only when the value differs by reference, so a trace left alone sees
				// no setter call; the legend flag is a primitive and is simply reassigned.
				if(series.getFilter() != filter) series.setFilter(filter);
				if(series.getyAxisType() != yAxisType) series.setyAxisType(yAxisType);
				series.setShowInLegend(showInLegend);
				for(int i=0; i<styles.length; i++)
					if(series.getSplitColumn(styles[i]) != splits[i]) series.setSplitColumn(styles[i], splits[i]);
			});
		}
		return restoreActions;
	}

	/**
	 * Create the contents of the dialog window and populate with GUI elements.
	 */
	private void createContents() {
		
		// Define settings and basic window layout
		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		shell.setImage(Icons.get(Icons.ID.EDIT_PLOT));
		// Two columns: each group below spans both, and only the OK and Cancel buttons share the
		// last row.
		GridLayout gridLayout = new GridLayout(2, false);
		shell.setLayout(gridLayout);
		Label label;
		
		// Trace name component
		Group grpLegend = new Group(shell, SWT.NONE);
		grpLegend.setLayout(new GridLayout(2, false));
		grpLegend.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		grpLegend.setText("Legend");		
		comboName = new Combo(grpLegend, SWT.NONE);
		GridData gridDataName = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gridDataName.widthHint = 200;
		comboName.setLayoutData(gridDataName);
		StringBuilder formattingGuide = new StringBuilder("Formatting guide:\n^{superscript text}^\n_{subscript text}_");
		formattingGuide.append("\n\nUse the following tokens to include split data series info:\n");
		// The tooltip lists the magic token of every StyleElement, so new enum values appear here
		// without further changes.
		for(PlotDataSeries.StyleElement style : PlotDataSeries.StyleElement.values())
			formattingGuide.append(style.magicString + " - " + style.name + "\n");
		formattingGuide.append("E.g. \"Scan %CL\"\nor \"%LS-[0;20;40;60] °C\"");
		comboName.setToolTipText(formattingGuide.toString());
		GUIUtils.createInsertSpecialCharacterButton(shell, grpLegend, comboName);
		
		// Check box for showing in the legend
		btnShowInLegend = new Button(grpLegend, SWT.CHECK);
		btnShowInLegend.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		btnShowInLegend.setText("Show legend");
		// Single mode only copies the current flag in, and updateResult reads the checkbox on OK.
		// List mode has no starting state and pushes every toggle into all listed traces at once,
		// undone on cancel by the open() snapshot.
		if(editing != null) btnShowInLegend.setSelection(editing.showInLegend());		
		else
			btnShowInLegend.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					for(PlotDataSeries series : seriesList)
						series.setShowInLegend(btnShowInLegend.getSelection());
				}
			});
		
		// X-axis and Y-axis data picker components
		Group grpData = new Group(shell, SWT.NONE);
		grpData.setLayout(new GridLayout(4, false));
		grpData.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		grpData.setText("Data");		
		String textTable = "Table";
		String textXData = "X axis data";
		String textYData = "Y axis data";
		String textZData = "Z axis data";
		label = new Label(grpData, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText(textTable + ":");
		comboTable = new Combo(grpData, SWT.READ_ONLY);
		new Label(grpData, SWT.NONE);
		new Label(grpData, SWT.NONE);
		label = new Label(grpData, SWT.NONE);
		label.setText("Select by...");
		new Label(grpData, SWT.NONE);
		label = new Label(grpData, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText(textXData + ":");
		comboXAxis = new Combo(grpData, SWT.READ_ONLY);
		comboXAxisType = new Combo(grpData, SWT.READ_ONLY);
		new Label(grpData, SWT.NONE);
		label = new Label(grpData, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText(textYData + ":");
		comboYAxis = new Combo(grpData, SWT.READ_ONLY);
		comboYAxisType = new Combo(grpData, SWT.READ_ONLY);
		// Name suggestions depend on the Y column, so each Y pick rebuilds them; in list mode
		// updateNameSuggestions returns at once.
		SelectionAdapter yColumnChangedListener = new SelectionAdapter() { // Allow user to generate a few useful plot data series names
			@Override
			public void widgetSelected(SelectionEvent e) {
				try
				{
					updateNameSuggestions();
				}
				catch(Exception ex)
				{
					Message.showAndLogError(shell, ex, "Couldn't update plot trace name suggestions.");
				}
			}
		};
		comboYAxis.addSelectionListener(yColumnChangedListener);
		btnRightYAxis = new Button(grpData, SWT.CHECK);
		btnRightYAxis.setText("Right axis");
		// Checked only when the working trace already uses the second Y axis. In list mode each
		// toggle writes Y2 or Y into every listed trace.
		if(editing != null) 
			btnRightYAxis.setSelection(editing.getyAxisType() == ScatterTrace.YAxis.Y2);
		else
			btnRightYAxis.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					try
					{
						YAxis yAxisType = btnRightYAxis.getSelection() ? YAxis.Y2 : YAxis.Y;
						for(PlotDataSeries series : seriesList)
							series.setyAxisType(yAxisType);
					}
					catch(Exception ex)
					{
						Message.showAndLogError(shell, ex, "Couldn't change y axis.");
					}
				}
			});

		lblZAxisData = new Label(grpData, SWT.NONE);
		lblZAxisData.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblZAxisData.setText(textZData + ":");
		comboZAxis = new Combo(grpData, SWT.READ_ONLY);
		comboZAxisType = new Combo(grpData, SWT.READ_ONLY);
		
		btnEnableZAxis = new Button(grpData, SWT.CHECK);
		btnEnableZAxis.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try
				{
					// updateEnableZAxis returns its argument, so the script check runs only when
					// 3D is switched on, not when it is switched off.
					if(updateEnableZAxis(btnEnableZAxis.getSelection())) checkFor3DCompatiblePlotlyScript();
				}
				catch(Exception ex)
				{
					Message.showAndLogError(shell, ex, "An error occurred while toggling the Z-axis.");
				}
			}
		});
		btnEnableZAxis.setText("Enable 3D");
		
		// Setup combos with previously chosen column selections
		if(editing != null) {
			// The three pickers share comboTable, so the X, Y and Z selections read back later all
			// come from the table picked there.
			ColumnPicker.initializeCombosAndSelect(shell, editing.getXColumnSelection(), dataframes, comboTable, 
					comboXAxisType, comboXAxis, 3, 
					1, true);
			ColumnPicker.initializeCombosAndSelect(shell, editing.getYColumnSelection(), dataframes, comboTable, 
					comboYAxisType, comboYAxis, 0, 
					1, false);
			ColumnPicker.initializeCombosAndSelect(shell, editing.getZColumnSelection(), dataframes, comboTable, 
					comboZAxisType, comboZAxis, 0, 
					1, false);
			// 3D starts enabled only when the working trace already has a Z selection; name
			// suggestions come last because they read the Y combos initialized just above.
			updateEnableZAxis(editing.getZColumnSelection() != null);
			updateNameSuggestions();
		}
		else // Multiple edit
		{
			// List mode starts with no column picked; updateResultMultipleDataSeries treats an
			// index of -1 in these combos as leave unchanged.
			ColumnPicker.initializeCombos(shell, dataframes, comboTable, 
					comboXAxisType, comboXAxis, 3, 
					1, true);
			ColumnPicker.initializeCombos(shell, dataframes, comboTable, 
					comboYAxisType, comboYAxis, 0, 
					1, false);
			ColumnPicker.initializeCombos(shell, dataframes, comboTable, 
					comboZAxisType, comboZAxis, 0, 
					1, false);
			// 3D starts off in list mode, so Z selections are only written if the user ticks it.
			updateEnableZAxis(false);
			addNamePlaceholdersForMultipleEdit();
		}		
		
		// Filter component
		Group grpFilter = new Group(shell, SWT.NONE);
		grpFilter.setLayout(new GridLayout(4, false));
		grpFilter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		grpFilter.setText("Filter");		
		final Label lblFilter = new Label(grpFilter, SWT.NONE); // Label to explain what the filter does
		lblFilter.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		// In list mode, and when the trace has no filter, the label starts empty rather than
		// showing None.
		ColumnFilter filter = editing == null ? null : editing.getFilter();
		if(filter != null) lblFilter.setText(filter.print());
		Button btnEditFilter = new Button(grpFilter, SWT.NONE); // Button to bring up filter editor
		btnEditFilter.setText("Edit filter");
		btnEditFilter.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try
				{
					ColumnFilter prefilled;
					// List mode models the new filter on the table of the first trace's Y
					// selection, or uses an empty filter when the list is empty.
					if(editing == null) // Model after first column plotted...
					{
						if(seriesList.isEmpty())
							prefilled = new ColumnFilter();
						else
						{
							DataFrame df = seriesList.get(0).getYColumnSelection().getDataFrame();
							prefilled = new ColumnFilter(project.findNodeByID(df.getID()), 0);
						}
					}
					else
					{
						prefilled = editing.getFilter();
						// A trace without a filter gets one built on the table behind the X combos
						// as they stand at this moment.
						if(prefilled == null) // Filter not yet started -- make it based on the plotting column
						{
							DataFrame df = ColumnPicker.getColumnSelection(dataframes, comboTable, comboXAxisType, comboXAxis).getDataFrame();
							prefilled = new ColumnFilter(project.findNodeByID(df.getID()), 0);
						}
						else if(prefilled.getColumn() == null) // newly instantiated filter
							prefilled.setColumn(new ColumnSelection(editing.getYColumnSelection()));
					}
					// A null return from the filter dialog leaves every trace and the label as
					// they were.
					ColumnFilter filter = FilterDialog.getFilter(shell, project, prefilled, false);
					if(filter != null) {
						// The project workflow is attached before the filter is stored. In list
						// mode each trace gets its own new ColumnFilter built from the chosen one,
						// so no two traces hold the same filter instance.
						filter.setWorkflow(project.getWorkflow());
						if(editing == null)
							for(PlotDataSeries series : seriesList)
								series.setFilter(new ColumnFilter(filter));
						else
							editing.setFilter(filter);
						lblFilter.setText(filter.print());
					}
					grpFilter.layout();
				}
				catch(Exception ex)
				{
					Message.showAndLogError(shell, ex, "Couldn't edit filter.");
				}
			}
		});
		Button btnRemoveFilter = new Button(grpFilter, SWT.NONE); // Button to remove the filter
		btnRemoveFilter.setText("Remove filter");
		new Label(grpFilter, SWT.NONE);
		btnRemoveFilter.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try
				{
					// Removal takes effect at once in both modes; in list mode the open() snapshot
					// puts the filters back if the dialog is then cancelled.
					if(editing == null)
						for(PlotDataSeries series : seriesList)
							series.setFilter(null);
					else
						editing.setFilter(null);
					lblFilter.setText("None");
					grpFilter.layout();
				}
				catch(Exception ex)
				{
					Message.showAndLogError(shell, ex, "Couldn't remove filter.");
				}
			}
		});
		
		// Style component
		Group grpStyle = new Group(shell, SWT.NONE);
		// Five columns per style row: label, combo, Split button and split label, with the label
		// spanning two columns, or one column plus a More options button for color and size.
		grpStyle.setLayout(new GridLayout(5, false));
		grpStyle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		grpStyle.setText("Style");	
		
		// Plot type component
		label = new Label(grpStyle, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText("Plot type:");
		comboPlotType = new Combo(grpStyle, SWT.READ_ONLY);
		// Items are the two mode entries followed by the standard plot types, so selection index 2
		// is the first standard type.
		comboPlotType.setItems(dependentStyleModes);
		comboPlotType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1));
		ColumnPicker.addListToCombo(PlotDataSeries.stdPlotTypeList, comboPlotType);
		// List mode selects nothing here, leaving index -1, which setSeriesStyleMode later skips
		// with a log entry.
		if(editing != null) selectComboWithOffset(StyleElement.PLOT_TYPE, comboPlotType);
		setupSplitByColumnComponents(grpStyle, StyleElement.PLOT_TYPE, 2);
		
		// Color component (all)
		label = new Label(grpStyle, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText("Color:");
		comboColor = new Combo(grpStyle, SWT.READ_ONLY);
		comboColor.setItems(dependentStyleModes);
		GridData gd_comboColor = new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1);
		gd_comboColor.minimumWidth = 100;
		comboColor.setLayoutData(gd_comboColor);
		ColumnPicker.addListToCombo(PlotDataSeries.stdColorList, comboColor);
		// setColorCombo may append the trace's custom color after the standard colors, placing it
		// at index stdColorListSize.
		if(editing != null) setColorCombo();
		comboColor.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent arg0)
			{
				try
				{
					// In list mode this combo is only read on OK, through setSeriesStyleMode.
					if(editing == null) return;
					// Picking the appended custom entry keeps its text as the color. Any other
					// pick switches to palette 0 in SPECIFIED mode, stores the combo's resolved
					// index and mode, and clears the custom color; updateResult later copies these
					// values from editing rather than from the combo. E.g. selection index 5 gives
					// an offset index of 3 with SPECIFIED mode.
					if(comboColor.getSelectionIndex() == stdColorListSize)
						editing.setColor(comboColor.getText()); // Preserve custom color
					else
					{
						// Set style to specified index
						editing.setStyleIdx(StyleElement.PALETTE, 0);
						editing.setStyleMode(StyleElement.PALETTE, StyleMode.SPECIFIED);
						editing.setStyleIdx(StyleElement.COLOR, getStyleIdx(StyleElement.COLOR, comboColor));
						editing.setStyleMode(StyleElement.COLOR, getStyleMode(comboColor));
						editing.setColor(null); // Clear custom setting
					}
				}
				catch(Exception e)
				{
					Message.showAndLogError(shell, e, "Couldn't set the plot trace color.");
				}
			}
		});
		// The split label is kept so the color dialog handler can refresh it after that dialog
		// changes the trace.
		Label lblColorSplit = setupSplitByColumnComponents(grpStyle, StyleElement.COLOR, 1);
		Button btnColor = new Button(grpStyle, SWT.NONE);
		btnColor.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		btnColor.setText("More color options");
		// Disabled in list mode, where editing is null and the color dialog would have no trace to
		// work on.
		btnColor.setEnabled(editing != null); // Can't set the color details until we have a plot trace
		btnColor.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				try
				{
					PlotDataSeries edited = PlotColorDialog.editPlotColor(shell, project, editing, previous);
					if(edited == null) return;
					// The returned trace replaces the working one, so the color combo, name
					// suggestions and color split label are all re-read from it.
					editing = edited;
					setColorCombo();
					updateNameSuggestions();
					setSplitByColumnLabelText(lblColorSplit, StyleElement.COLOR);
				}
				catch(Exception e)
				{
					Message.showAndLogError(shell, e, "Couldn't edit plot trace color.");
				}		
			}
		});
		
		// These next three rows of component elements handle the modes for which marker style will be used -- specified (pull-down combo), same as previous, or increment previous
		// Marker style component
		lblMarkerStyle = new Label(grpStyle, SWT.NONE);
		lblMarkerStyle.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblMarkerStyle.setText("Marker style:");
		comboMarkerStyle = new Combo(grpStyle, SWT.READ_ONLY);
		comboMarkerStyle.setItems(dependentStyleModes);
		comboMarkerStyle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1));
		// Marker style and line style lists are added with capitalized text, but their index
		// mapping is the same as for the other style combos.
		ColumnPicker.addListToComboCapitalized(PlotDataSeries.stdSymbolList, comboMarkerStyle);
		if(editing != null) selectComboWithOffset(StyleElement.SYMBOL, comboMarkerStyle);
		setupSplitByColumnComponents(grpStyle, StyleElement.SYMBOL, 2);
		
		// Marker type component
		lblMarkerType = new Label(grpStyle, SWT.NONE);
		lblMarkerType.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblMarkerType.setText("Marker type:");
		comboMarkerType = new Combo(grpStyle, SWT.READ_ONLY);
		comboMarkerType.setItems(dependentStyleModes);
		comboMarkerType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1));
		ColumnPicker.addListToCombo(PlotDataSeries.stdSymbolTypeList, comboMarkerType);
		if(editing != null) selectComboWithOffset(StyleElement.SYMBOL_TYPE, comboMarkerType);
		setupSplitByColumnComponents(grpStyle, StyleElement.SYMBOL_TYPE, 2);
		
		// Line style component
		lblLineStyle = new Label(grpStyle, SWT.NONE);
		lblLineStyle.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblLineStyle.setText("Line style:");
		comboLineStyle = new Combo(grpStyle, SWT.READ_ONLY);
		comboLineStyle.setItems(dependentStyleModes);
		comboLineStyle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1));
		ColumnPicker.addListToComboCapitalized(PlotDataSeries.stdDashList, comboLineStyle);
		if(editing != null) selectComboWithOffset(StyleElement.DASH, comboLineStyle);
		setupSplitByColumnComponents(grpStyle, StyleElement.DASH, 2);
		
		// Size component (all)
		label = new Label(grpStyle, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText("Size:");
		comboSize = new Combo(grpStyle, SWT.READ_ONLY);
		comboSize.setItems(dependentStyleModes);
		comboSize.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1));
		ColumnPicker.addListToCombo(PlotDataSeries.stdSizeList, comboSize);
		// Called in both modes; it returns at once in list mode, which leaves the size combo
		// unselected.
		setSizeCombo();
		// Span 1 leaves the fifth column for the More size options button.
		setupSplitByColumnComponents(grpStyle, StyleElement.SIZE, 1);
		Button btnSize = new Button(grpStyle, SWT.NONE);
		btnSize.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		btnSize.setText("More size options");
		btnSize.setEnabled(editing != null); // Can't set the size details until we have a plot trace
		btnSize.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				try
				{
					// The size dialog also receives this dialog; afterwards setSizeCombo re-reads
					// the working trace's custom size, and the returned object itself is not
					// stored.
					PlotDataSeries edited = PlotTraceSizeDialog.editPlotSize(shell, editing, 
							getPlotType(), getSymbolType(), PlotDataSeriesDialog.this);
					if(edited == null) return;
					setSizeCombo();
				}
				catch(Exception e)
				{
					Message.showAndLogError(shell, e, "Couldn't edit plot trace size.");
				}				
			}
		});
		
		// Determines validity of each style element based on the plot type
		SelectionAdapter plotTypeSelectionListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				try
				{
					// Selection index minus 2: -2 is Same as previous, -1 is Increment previous,
					// and -3 means nothing is selected.
					int idx = comboPlotType.getSelectionIndex() - STYLE_OFFSET;
					// LINE_SYMBOL is the fallback whenever the index stays negative, which is
					// always the case without a previous trace; e.g. index 0 with no previous
					// gives -2 and enables all three style rows.
					PlotType type = PlotType.LINE_SYMBOL;
					if(previous != null) {
						if(idx == -STYLE_OFFSET)
							type = previous.getType();
						else if(idx == -1)
							idx = editing.getStyleIdxIncremented(StyleElement.PLOT_TYPE);
					}
					if(idx >= 0) type = PlotDataSeries.stdPlotTypeList.get(idx);
					setStyleElementsEnabled(type);
					// In list mode the plot type only changes which rows are enabled; the traces
					// receive it on OK.
					if(editing != null)
						editing.setType(type);				
				}
				catch(Exception e)
				{
					Message.showAndLogError(shell, e, "Couldn't update the plot type.");
				}	
			}
			private void setStyleElementsEnabled(PlotType type)
			{
				// For a plot type not handled in this switch the rows keep whatever enabled state
				// they had.
				switch(type)
				{
				case SCATTER:
					setStyleElementsEnabled(true, true, false);
					break;
				case LINE:
					setStyleElementsEnabled(false, false, true);
					break;
				case LINE_SYMBOL:
					setStyleElementsEnabled(true, true, true);
					break;
				case BAR:
					setStyleElementsEnabled(false, true, false);
					break;
				default:
					break;
				
				}
			}
			private void setStyleElementsEnabled(boolean markerStyle, boolean markerType, boolean lineStyle) {
				lblMarkerStyle.setEnabled(markerStyle);
				comboMarkerStyle.setEnabled(markerStyle);
				lblMarkerType.setEnabled(markerType);
				comboMarkerType.setEnabled(markerType);
				lblLineStyle.setEnabled(lineStyle);
				comboLineStyle.setEnabled(lineStyle);
			}
		};
		comboPlotType.addSelectionListener(plotTypeSelectionListener);
		// Run once without an event to set the initial enabled rows and, in single mode, the
		// working trace's type from the combo's initial selection; the handler never reads its
		// event argument.
		plotTypeSelectionListener.widgetSelected(null);

		// Add buttons to confirm and cancel the operation
		Button btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(Icons.ID.OK));
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try
				{
					if(editing == null) updateResultMultipleDataSeries();
					else {					
						// A non-null value names the style whose split column is not discrete;
						// declining the warning returns without closing, so the dialog stays open
						// and result stays null.
						StyleElement nonDiscreteSplitColumn = editing.checkForNonDiscreteSplitColumns();
						if(nonDiscreteSplitColumn != null)
							if(!Message.showWarningConfirmation(shell, "Splitting plot trace on non-discrete data series", 
									"The data series chosen to split " + nonDiscreteSplitColumn.name + " is not discrete (integer, string, or boolean data). "
									+ "Splitting plot traces works best with data series like category, cycle number, step index, etc.\n\nAre you sure that you would "
									+ "like to proceed? Doing so might make the Edelweiss unresponsive!"))
								return;
						updateResult();
					}
					// Closing disposes the shell and ends the loop in open(); an exception above
					// skips this line and leaves the dialog open.
					shell.close();
				}
				catch(Exception ex)
				{
					Message.showAndLogError(shell, ex, "Couldn't update the plot trace.");
				}
			}
		});
		Button btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		btnCancel.setText("Cancel");
		btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try
				{
					shell.close();					
				}
				catch(Exception ex)
				{
					Message.showAndLogError(shell, ex, "An error occurred while closing the window.");
				}
			}
		});
		shell.setDefaultButton(btnOk);
		shell.pack();
	}
	
	/**
	 * Rebuilds the size selection from the working trace: a non-empty custom size becomes one
	 * entry at stdSizeListSize and is selected, otherwise the stored mode and index are selected.
	 * E.g. a custom size of {6.0, 10.0} shows as Custom: 6.0 / 10.0.
	 */
	private void setSizeCombo()
	{
		if(editing == null) return;
		double[] customSize = editing.getCustomSize();
		// Removing the old custom entry first keeps at most one, so calling this again after the
		// size dialog does not pile entries up.
		if(comboSize.getItemCount() > stdSizeListSize) comboSize.remove(stdSizeListSize, comboSize.getItemCount()-1);
		if(customSize == null || customSize.length == 0)
			selectComboWithOffset(StyleElement.SIZE, comboSize);
		else
		{
			StringBuilder customSizeStr = new StringBuilder("Custom: ");
			customSizeStr.append(customSize[0]);
			for(int i=1;i<customSize.length;i++)
			{
				customSizeStr.append(" / ");
				customSizeStr.append(customSize[i]);
			}
			comboSize.add(customSizeStr.toString());
			comboSize.select(stdSizeListSize);
		}
	}
	
	/**
	 * Shows the working trace's color. A color string not found in the standard list is appended
	 * first, because a read-only SWT combo only shows text that matches one of its items.
	 */
	private void setColorCombo()
	{
		// Handle custom color, not in the standard color list
		String color = editing.getColor();
		if(Utils.indexOf(PlotDataSeries.stdColorList.toArray(), color) < 0) // Custom color
			comboColor.add(color);
		comboColor.setText(color);
	}
	
	/**
	 * Rebuilds the name drop-down in single mode: the current text, the raw name, the split-column
	 * suggestion, four texts from the picked Y column and its table, and the first value of each
	 * table metadata column. A failure part-way is only logged and keeps the suggestions added so
	 * far; duplicates and blanks are then removed and the first remaining item is selected,
	 * normally the name already typed.
	 */
	private void updateNameSuggestions()
	{
		if(editing == null) return;
		try
		{
			// Allow users to pick simple plot trace name choices
			String currentName = comboName.getText();
			comboName.removeAll();
			comboName.add(currentName);
			comboName.add(editing.getRawName());
			comboName.add(editing.createNameSuggestionFromSplitColumns());
			ColumnMetaData yColumn = ColumnPicker.getColumnSelection(dataframes, comboTable, comboYAxisType, comboYAxis).getColumn();
			comboName.add(yColumn.printQuantity());
			comboName.add(yColumn.printTitle(true));
			comboName.add(yColumn.getName());
			comboName.add(yColumn.getDataFrame().getTitle());
			
			// Add the first value of each meta data column as a suggestion
			DataFrame meta = yColumn.getDataFrame().getTableMetaData();
			for(int i=0; i<meta.getNumColumns(); i++)
				comboName.add(meta.getColumn(i).getElementString(0));
		}
		catch(Exception e)
		{
			Message.log(Type.VERBOSE, "Could not add all name suggestions: " + e.getMessage());
		}
		GUIUtils.removeDuplicatesAndBlanksFromCombo(comboName);
		comboName.select(0);
	}
	
	/**
	 * Fills the name drop-down with descriptions rather than names, since each listed trace gets
	 * its own name on OK. Their order is the index scheme of setSeriesName: 0 keeps names, 1 to 5
	 * pick a source, and 6 onward stand for metadata columns of the first trace's table.
	 */
	private void addNamePlaceholdersForMultipleEdit()
	{
		comboName.add("Unchanged");
		comboName.add("Based on split columns");
		comboName.add("Y data series quantity");
		comboName.add("Y data series title (quantity, electrode, unit)");
		comboName.add("Y data series name");
		comboName.add("Table name");
		try
		{
			DataFrame meta = seriesList.get(0).getYColumn().getDataFrame().getTableMetaData();
			for(int i=0; i<meta.getNumColumns(); i++)
				comboName.add("Meta data " + i + ": " + meta.getColumn(i).getName());
		}
		catch(Exception e)
		{
			Message.log(Type.VERBOSE, "Could not add meta data names: " + e.getMessage());
		}
	}

	/**
	 * Puts the Z widgets, the 3D checkbox and the right-axis checkbox into one consistent state
	 * and returns enabled for the caller to act on. 3D and the right Y axis exclude each other, so
	 * switching 3D on also clears and disables the right-axis box.
	 */
	private boolean updateEnableZAxis(boolean enabled)
	{
		comboZAxisType.setEnabled(enabled);
		comboZAxis.setEnabled(enabled);
		lblZAxisData.setEnabled(enabled);
		btnEnableZAxis.setSelection(enabled);
		if(enabled) btnRightYAxis.setSelection(false); // Right Y-axis not compatible with 3D plots
		btnRightYAxis.setEnabled(!enabled);
		return enabled;
	}
	
	/**
	 * 3D plots don't work with the basic Plotly script; offers to switch to a compatible one.
	 */
	private void checkFor3DCompatiblePlotlyScript() {
		// Only a script source whose name contains basic triggers the question; Yes replaces the
		// setting with a fixed script file, No leaves it as it is.
		if(Settings.localScriptSource.contains("basic")) {
			int selection = Message.showQuestion(shell, "Incompatible plotting script",
					"The plotting script will be changed to a compatible version"
					+ " for 3D plots. Would you like to proceed?", SWT.YES | SWT.NO);
			if(selection == SWT.YES) Settings.setLocalScriptSource("plotly-1.58.5.min.js");
		}
	}

	/**
	 * Updates the plot details based on what the user chose in the GUI dialog.
	 */
	protected void updateResult() {
		// Choosing the custom size entry passes a size index of -1 and the trace's custom sizes;
		// any other choice passes a resolved index and null custom sizes.
		boolean customSize = comboSize.getSelectionIndex() == stdSizeListSize; // Different from the "Same as previous" and "Increment previous" options
		// Builds a new trace from the widgets plus values they don't hold: color, palette and
		// their modes come from editing, already updated by the color combo and dialog, as do
		// split columns, filter, color column, color scale, raw color and opacity. Z is null
		// unless 3D is on, and a blank name becomes the placeholder.
		result = new PlotDataSeries(ColumnPicker.getColumnSelection(dataframes, comboTable, comboXAxisType, comboXAxis), 
				ColumnPicker.getColumnSelection(dataframes, comboTable, comboYAxisType, comboYAxis), getZColumn(),
				getNonBlankName(comboName.getText()), btnShowInLegend.getSelection(), 
				btnRightYAxis.getSelection() ? YAxis.Y2 : YAxis.Y, getPlotType(), editing.colorIdx, editing.paletteIdx,
				getStyleIdx(StyleElement.SYMBOL, comboMarkerStyle), 
				getStyleIdx(StyleElement.SYMBOL_TYPE, comboMarkerType), getStyleIdx(StyleElement.DASH, comboLineStyle), 
				customSize ? -1 : getStyleIdx(StyleElement.SIZE, comboSize), previous, 
				getStyleMode(comboPlotType), editing.getStyleMode(StyleElement.COLOR), editing.getStyleMode(StyleElement.PALETTE),
				getStyleMode(comboMarkerStyle), getStyleMode(comboMarkerType), getStyleMode(comboLineStyle), getStyleMode(comboSize), 
				editing.getSplitColumn(StyleElement.PLOT_TYPE), editing.getSplitColumn(StyleElement.COLOR), 
					editing.getSplitColumn(StyleElement.PALETTE), editing.getSplitColumn(StyleElement.SYMBOL), 
					editing.getSplitColumn(StyleElement.SYMBOL_TYPE), editing.getSplitColumn(StyleElement.DASH), editing.getSplitColumn(StyleElement.SIZE),
				editing.getFilter(), editing.getColorCol(), editing.getColorscale(), editing.getRawColorString(), editing.getOpacity(),
				customSize ? editing.getCustomSize() : null);
	}
	
	/**
	 * Applies only the choices made in list mode to each trace, then sets result to the first
	 * trace so open() reports success. With a null or empty list it returns with result still
	 * null, which open() handles like a cancel.
	 */
	protected void updateResultMultipleDataSeries()
	{
		if(seriesList == null || seriesList.isEmpty()) return;
		for(PlotDataSeries series : seriesList) {
			// A picked column replaces the whole X selection; otherwise only a picked table or
			// selection mode is applied, and the type combo index is used as a SelectionMode
			// ordinal. The same rule repeats for Y and Z.
			if(comboXAxis.getSelectionIndex() != -1)
				series.getXColumnSelection().copyFrom(ColumnPicker.getColumnSelection(dataframes, comboTable, comboXAxisType, comboXAxis));
			else {
				if(comboTable.getSelectionIndex() != -1)
					series.getXColumnSelection().setDataFrame(dataframes.get(comboTable.getSelectionIndex()).getDataFrame());
				if(comboXAxisType.getSelectionIndex() != -1)
					series.getXColumnSelection().changeSelectionMode(SelectionMode.values()[comboXAxisType.getSelectionIndex()]);
			}
			if(comboYAxis.getSelectionIndex() != -1)
				series.getYColumnSelection().copyFrom(ColumnPicker.getColumnSelection(dataframes, comboTable, comboYAxisType, comboYAxis));
			else {
				if(comboTable.getSelectionIndex() != -1)
					series.getYColumnSelection().setDataFrame(dataframes.get(comboTable.getSelectionIndex()).getDataFrame());
				if(comboYAxisType.getSelectionIndex() != -1)
					series.getYColumnSelection().changeSelectionMode(SelectionMode.values()[comboYAxisType.getSelectionIndex()]);
			}
			// Z is written only with 3D ticked, creating a Z selection on traces that had none;
			// with 3D unticked no Z selection is touched.
			if(btnEnableZAxis.getSelection()) {
				if(comboZAxis.getSelectionIndex() != -1)
					series.getOrCreateZColumnSelection().copyFrom(ColumnPicker.getColumnSelection(dataframes, comboTable, comboZAxisType, comboZAxis));
				else {
					if(comboTable.getSelectionIndex() != -1)
						series.getOrCreateZColumnSelection().setDataFrame(dataframes.get(comboTable.getSelectionIndex()).getDataFrame());
					if(comboZAxisType.getSelectionIndex() != -1)
						series.getOrCreateZColumnSelection().changeSelectionMode(SelectionMode.values()[comboZAxisType.getSelectionIndex()]);
				}
			}
			// No selection or index 0 keeps each trace's current name.
			if(comboName.getSelectionIndex() != -1) setSeriesName(series);
			// A style combo left unselected only logs, leaving that style of the trace as it was.
			setSeriesStyleMode(series, StyleElement.PLOT_TYPE, comboPlotType);
			setSeriesStyleMode(series, StyleElement.COLOR, comboColor);
			setSeriesStyleMode(series, StyleElement.SYMBOL, comboMarkerStyle);
			setSeriesStyleMode(series, StyleElement.SYMBOL_TYPE, comboMarkerType);
			setSeriesStyleMode(series, StyleElement.DASH, comboLineStyle);
			setSeriesStyleMode(series, StyleElement.SIZE, comboSize);
		}
		
		// Use the first series as the result that gets returned to the open() call
		result = seriesList.get(0);
	}
	
	/**
	 * Computes the name from this trace's own data, so one choice can give each trace a different
	 * name. E.g. index 7 takes the first value of metadata column 1 of this trace's table, while
	 * the drop-down labels came from the first trace's table.
	 */
	private void setSeriesName(PlotDataSeries series)
	{
		String name;
		int idx = comboName.getSelectionIndex();
		switch(idx)
		{
		case -1:
		case 0:
			return; // Don't rename this series
		case 1:
			name = series.createNameSuggestionFromSplitColumns();
			break;
		case 2:
			name = series.getYColumn().printQuantity();
			break;
		case 3:
			name = series.getYColumn().printTitle(true);
			break;
		case 4:
			name = series.getYColumn().getName();
			break;
		case 5:
			name = series.getYColumn().getDataFrame().getTitle();
			break;	
		default: // Meta data name
			name = series.getYColumn().getDataFrame().getTableMetaData().getColumn(idx-6).getElementString(0);
				
		}
		series.setName(getNonBlankName(name));
	}
	/**
	 * Maps a style combo index onto the trace: -1 only logs, 0 or 1 become the StyleMode with that
	 * ordinal, and higher indices become SPECIFIED with the offset removed. E.g. index 5 on the
	 * color combo stores SPECIFIED and style index 3.
	 */
	private void setSeriesStyleMode(PlotDataSeries series, StyleElement style, Combo combo)
	{
		int idx = combo.getSelectionIndex();
		int offset = style == StyleElement.COLOR ? STYLE_OFFSET_COLOR : STYLE_OFFSET;
		if(idx < 0) Message.log(Type.VERBOSE, "No plot data series style selection (idx=" + idx + ")");
		else if(idx < offset) // Mode is selected
			series.setStyleMode(style, PlotDataSeries.StyleMode.values()[idx]);
		else // Index is specified based on the combo
		{
			series.setStyleMode(style, PlotDataSeries.StyleMode.SPECIFIED);
			series.setStyleIdx(style, idx - offset);
		}			
	}
		
	/**
	 * Null when 3D is off, and updateResult passes that on as the new trace's Z selection.
	 */
	private ColumnSelection getZColumn() {
		if(btnEnableZAxis.getSelection())
			return ColumnPicker.getColumnSelection(dataframes, comboTable, comboZAxisType, comboZAxis);
		return null;
	}
	
	/**
	 * Null or whitespace-only names become the placeholder <Plot trace>.
	 */
	protected static String getNonBlankName(String name) {
		if(name == null || name.isBlank()) name = "<Plot trace>";
		return name;
	}
	
	/**
	 * Uses the resolved plot type index as a PlotType ordinal, so PlotType order has to match the
	 * index PlotDataSeries.getStyleIdx returns for PLOT_TYPE.
	 */
	private PlotType getPlotType()
	{
		return PlotType.values()[getStyleIdx(StyleElement.PLOT_TYPE, comboPlotType)];
	}
	
	/**
	 * Same ordinal lookup as getPlotType, applied to the marker type combo; the size dialog
	 * receives both results.
	 */
	private SymbolType getSymbolType()
	{
		return SymbolType.values()[getStyleIdx(StyleElement.SYMBOL_TYPE, comboMarkerType)];
	}
		
	/**
	 * Removes the two mode entries and leaves the rest to PlotDataSeries.getStyleIdx with the
	 * combo's mode and previous. E.g. selection 4 passes SPECIFIED with 2, while selection 0
	 * passes SAME_AS_PREVIOUS with -2 for the static method to resolve.
	 */
	protected int getStyleIdx(StyleElement style, Combo combo) {
		int indexWRTOffset = style == StyleElement.COLOR ? 
				combo.getSelectionIndex() - STYLE_OFFSET_COLOR : combo.getSelectionIndex() - STYLE_OFFSET;
		return PlotDataSeries.getStyleIdx(style, getStyleMode(combo), previous, indexWRTOffset);
	}
	
	/**
	 * Index 0 and 1 are the dependent modes; every other index, including -1 for no selection,
	 * counts as SPECIFIED.
	 */
	protected static PlotDataSeries.StyleMode getStyleMode(Combo combo) {
		switch(combo.getSelectionIndex())
		{
		case 0:
			return PlotDataSeries.StyleMode.SAME_AS_PREVIOUS;
		case 1:
			return PlotDataSeries.StyleMode.INCREMENT_PREVIOUS;
		default:
			return PlotDataSeries.StyleMode.SPECIFIED;
		}
	}
	
	protected void selectComboWithOffset(StyleElement style, Combo combo) {
		selectComboWithOffset(editing, previous, style, combo);
	}
	
	/**
	 * A null trace is treated as SPECIFIED with no index, which falls through to the defaults of
	 * the method below.
	 */
	protected static void selectComboWithOffset(PlotDataSeries series, PlotDataSeries previous, StyleElement style, Combo combo) {
		selectComboWithOffset(previous, combo, 
				series == null ? StyleMode.SPECIFIED : series.getStyleMode(style), 
				series == null ? -1 : series.getStyleIdx(style),
				style == StyleElement.COLOR ? STYLE_OFFSET_COLOR : STYLE_OFFSET);
	}

	/**
	 * Inverse of getStyleMode and the offset: SPECIFIED with index 3 and offset 2 selects 5, a
	 * dependent mode selects its ordinal, and SPECIFIED without an index selects the first
	 * standard entry when there is no previous trace, otherwise Same as previous.
	 */
	protected static void selectComboWithOffset(PlotDataSeries previous, Combo combo, StyleMode mode, int idx, int offset) {
		if(mode == StyleMode.SPECIFIED) {
			if(idx < 0) { // Default setting until the plot trace is created
				if(previous == null) combo.select(offset);
				else combo.select(PlotDataSeries.StyleMode.SAME_AS_PREVIOUS.ordinal());
			}
			else combo.select(idx + offset);
		}
		else combo.select(mode.ordinal());
	}

	/**
	 * Raw size combo index, not shifted by the offset, so 0 and 1 are the mode entries and
	 * stdSizeListSize is the custom entry.
	 */
	protected int getSelectedSizeIdx()
	{
		return comboSize.getSelectionIndex();
	}
	
	// Set up components that allow the user to split a plot trace by a discrete column
	private Label setupSplitByColumnComponents(final Composite parent, final StyleElement style, int hSpan)
	{
		// Adds a Split button and a name label to one style row and returns the label so callers
		// can refresh it; hSpan keeps each row at five columns.
		Button btnSplit = new Button(parent, SWT.NONE);
		btnSplit.setText("Split");
		final Label lblSplit = new Label(parent, SWT.NONE);	
		lblSplit.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, hSpan, 1));
		setSplitByColumnLabelText(lblSplit, style);
		btnSplit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try
				{
					ColumnSelection prefilled;
					// List mode prefills from the table of the first trace's Y selection; single
					// mode reuses the current split column or starts one on the table picked in
					// comboTable.
					if(editing == null) {
						if(seriesList.isEmpty())
							prefilled = new ColumnSelection();
						else
							prefilled = new ColumnSelection(seriesList.get(0).getYColumnSelection().getDataFrame());
					} else {
						prefilled = editing.getSplitColumn(style);
						if(prefilled == null) // Split column not yet chosen -- base it on the selected table
							prefilled = new ColumnSelection(ColumnPicker.getSelectedDataFrame(dataframes, comboTable));
					}
					ColumnSelection selection = ColumnSelectionDialog.getEditColumn(shell, project, prefilled, true);
					// A change is applied only when the dialog returns an object other than
					// prefilled. List mode gives each trace its own new ColumnSelection, and
					// single mode stores it in the working trace and rebuilds name suggestions,
					// which draw on split columns.
					if(prefilled != selection)
						if(editing == null)
							for(PlotDataSeries series : seriesList)
								series.setSplitColumn(style, new ColumnSelection(selection));
						else {
							editing.setSplitColumn(style, selection);
							updateNameSuggestions();
						}
					// The label is refreshed and the row re-laid out in every case, as a new
					// column name may change the label's width.
					setSplitByColumnLabelText(lblSplit, style);
					parent.layout();
				}
				catch(Exception ex)
				{
					Message.showAndLogError(shell, ex, "Couldn't split by data series.");
				}
			}
		});
		return lblSplit;
	}
	
	/**
	 * Shows the split column name for a style, taken from the working trace or, in list mode, from
	 * the first listed trace only; any missing link in the chain leaves the label empty.
	 */
	protected void setSplitByColumnLabelText(Label label, StyleElement style)
	{
		PlotDataSeries series = editing == null ? seriesList.get(0) : editing;
		ColumnSelection col = series.getSplitColumn(style);
		if(col == null || col.getColumn() == null || col.getColumn().getName() == null) {
			label.setText("");
		}
		else {
			label.setText(col.getColumn().getName());
		}
	}
	
	/**
	 * Static function for initializing the plot data series details.
	 * @param parent The parent shell.
	 * @param project The project; from this, available data series can be utilized.
	 * @param series The plot trace to edit; if null, a new one will be created.
	 * @param previous The previous data plot trace; this can be null.
	 */
	public static PlotDataSeries getPlotDataSeries(Shell parent, Project project, PlotDataSeries series, PlotDataSeries previous) {
		// Returns the newly built trace after OK, or null when the dialog is closed any other way;
		// the returned object is never the series that was passed in.
		return new PlotDataSeriesDialog(parent, project, series, previous).open();
	}
	
	/**
	 * Static function for initializing multiple plot data series traces.
	 * @param parent The parent shell.
	 * @param project The project; from this, data series can be utilized.
	 * @param seriesList The list of plot traces to edit.
	 * @return Whether or not the operation has proceeded
	 */
	public static boolean editPlotDataSeries(Shell parent, Project project, ArrayList<PlotDataSeries> seriesList) {
		// On false the listed traces have already been restored by open(); on true they hold the
		// settings chosen in the dialog.
		PlotDataSeries result = new PlotDataSeriesDialog(parent, project, seriesList).open();
		return result != null; 
	}
}
