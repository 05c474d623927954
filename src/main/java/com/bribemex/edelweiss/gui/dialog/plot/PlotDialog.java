package com.bribemex.edelweiss.gui.dialog.plot;

import com.bribemex.edelweiss.core.Legend;
import com.bribemex.edelweiss.core.Plot;
import com.bribemex.edelweiss.core.PlotAxis;
import com.bribemex.edelweiss.core.PlotDataSeries;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.UnknownTypeError;
import com.bribemex.edelweiss.gui.GUIUtils;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Icons.ID;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.ListEditor;
import com.bribemex.edelweiss.workflow.plot.EditPlot;
import com.bribemex.edelweiss.workflow.plot.PlotAction;
import com.bribemex.edelweiss.workflow.plot.PlotData;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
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
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import tech.tablesaw.plotly.components.MapLayout;

/**
 * GUI dialog for editing a {@link Plot}.
 * 
 */
public class PlotDialog extends Dialog implements SelectionListener
{
	private Shell shell;
	private Project project;
	private ListEditor listEditor;
	private PlotAction plotAction;
	private PlotAction result;
	private Plot plot;
	private Combo comboTitle;
	private Table tableDataSeries;
	private Button btnDrawTitle;
	private Button btnEditable;
	private Button btnSpeedMode;
	private Button btnEditFonts;
	private Button btnAddSeries;
	private Button btnRemoveSeries;
	private Button btnEdit;
	private Button btnDuplicate;
	private Button btnMoveUp;
	private Button btnMoveDown;
	private Button btnEditXaxis;
	private Button btnEditYaxis;
	private Button btnEditSecondaryAxis;
	private Button btnEditMap;
	private Button btnOk;
	private Button btnCancel;
	public static final String formattingGuide = "Formatting guide:\n" +
			"^{superscript text}^\n" +
			"_{subscript text}_";
	private Button btnLegend;

	/**
	 * Create the dialog.
	 * 
	 * @param parent The plot dialog parent shell.
	 * @param project The project.
	 * @param plotAction The plot action.
	 * @param title The title.
	 */
	private PlotDialog(Shell parent, Project project, PlotAction plotAction,
			String title)
	{
		// APPLICATION_MODAL blocks input to the other application windows until this shell is
		// disposed.
		super(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		this.project = project;
		this.plotAction = plotAction;
		// Every edit made in this dialog and its child dialogs goes to this plot object.
		this.plot = plotAction.getPlot();

		setText(title);
	}

	/**
	 * Create the dialog.
	 * 
	 * @param parent The parent shell.
	 * @param project The project.
	 * @param plotData Data for the new plot.
	 */
	public PlotDialog(Shell parent, Project project, PlotData plotData)
	{
		// The dialog works on a new PlotData built from the one passed in; the caller only gets it
		// back through open() after Plot is pressed.
		this(parent, project, new PlotData(plotData), "Create new plot");
	}

	/**
	 * Create the dialog.
	 * 
	 * @param parent The parent shell.
	 * @param project The project.
	 * @param editPlot The plot to edit.
	 */
	public PlotDialog(Shell parent, Project project, EditPlot editPlot)
	{
		// As with new plots, edits go to a new EditPlot built from the argument, and it is only
		// returned on Plot.
		this(parent, project, new EditPlot(editPlot), "Edit plot");
	}

	/**
	 * Open the dialog.
	 * 
	 * @return Returns the plotted action.
	 */
	public PlotAction open()
	{
		createContents();
		shell.open();
		shell.layout();

		//Add a data series, if there are none.
		if (tableDataSeries.getItemCount() == 0)
		{
			// A plot with no traces is not left open; cancelling the first add closes the shell,
			// so open() returns null.
			if (!addDataSeries())
				shell.close();
		}

		Display display = getParent().getDisplay();
		// Blocks until the shell is disposed; result stays null unless the Plot button set it, so
		// Cancel, closing the window and a cancelled first add all return null.
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
				display.sleep();
		}

		return result;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents()
	{
		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		shell.setImage(Icons.get(ID.PLOT));
		shell.setLayout(new GridLayout(2, false));

		Group grpStyle = new Group(shell, SWT.NONE);
		grpStyle.setText("Style");
		grpStyle.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 3, 1));
		grpStyle.setLayout(new GridLayout(7, false));

		Label lblTitle = new Label(grpStyle, SWT.NONE);
		lblTitle.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblTitle.setText("Title:");

		comboTitle = new Combo(grpStyle, SWT.BORDER);
		GridData gridDataTitle = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		gridDataTitle.widthHint = 200;
		comboTitle.setLayoutData(gridDataTitle);
		comboTitle.setToolTipText(formattingGuide);

		//Add name suggestions to combo box.
		try
		{
			//Custom name.
			comboTitle.add(plot.getRawTitle());

			//First data series name.
			PlotDataSeries firstTrace = plot.getDataSeries(0);

			comboTitle.add(firstTrace.getRawName());

			comboTitle.add(firstTrace.getYColumnSelection().getDataFrame().getTitle());

			comboTitle.add(firstTrace.getYColumn().printTitle(false));
			comboTitle.add(firstTrace.getYColumn().printTitle(true));

			comboTitle.add(firstTrace.getYColumn().getName());
		}
		catch (Exception e)
		{
			Message.log(Message.Type.VERBOSE, "Could not add all name suggestions: " + e.getMessage());
		}

		// Runs after all suggestions so the duplicates and blanks they produce are dropped;
		// select(0) then picks the custom title when it is non-blank, otherwise the next remaining
		// suggestion.
		GUIUtils.removeDuplicatesAndBlanksFromCombo(comboTitle);
		comboTitle.select(0);

		GUIUtils.createInsertSpecialCharacterButton(shell, grpStyle, comboTitle);

		btnEditFonts = new Button(grpStyle, SWT.NONE);
		btnEditFonts.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 2));
		btnEditFonts.setText("&Font");
		btnEditFonts.setImage(Icons.get(ID.FONT));
		btnEditFonts.addSelectionListener(this);

		btnLegend = new Button(grpStyle, SWT.NONE);
		btnLegend.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 2));
		btnLegend.setText("&Legend");
		btnLegend.setImage(Icons.get(ID.LEGEND));
		btnLegend.addSelectionListener(this);

		//Draw title.
		btnDrawTitle = new Button(grpStyle, SWT.CHECK);
		btnDrawTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		btnDrawTitle.setText("Draw &title");
		btnDrawTitle.setSelection(plot.doDrawTitle());

		//Editable.
		btnEditable = new Button(grpStyle, SWT.CHECK);
		btnEditable.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnEditable.setText("Edita&ble");
		btnEditable.setSelection(plot.isEditable());

		//Speed mode.
		btnSpeedMode = new Button(grpStyle, SWT.CHECK);
		btnSpeedMode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnSpeedMode.setText("&Speed mode");
		btnSpeedMode.setSelection(plot.isSpeedMode());

		//Data series
		Group grpDataSeries = new Group(shell, SWT.NONE);
		grpDataSeries.setText("Traces");
		grpDataSeries.setLayout(new GridLayout(3, true));
		grpDataSeries.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		tableDataSeries = new Table(grpDataSeries, SWT.MULTI | SWT.BORDER
				| SWT.V_SCROLL);
		GridData gd_listDataSeries = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		gd_listDataSeries.heightHint = 100;
		tableDataSeries.setLayoutData(gd_listDataSeries);
		tableDataSeries.setHeaderVisible(false);
		tableDataSeries.setLinesVisible(false);
		// A single column is needed for TableItem text to show; its width is set by
		// expandFirstColumnToTable after each rebuild.
		new TableColumn(tableDataSeries, SWT.NONE);

		//Add mouse listener.
		tableDataSeries.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseDoubleClick(MouseEvent event)
			{
				try
				{
					editDataSeries();
				}
				catch (Exception e)
				{
					Message.showAndLogError(shell, e, "Couldn't edit plot data series.");
				}
			}
		});

		//Add keyboard listener.
		tableDataSeries.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent event)
			{
				try
				{
					//Remove data series when delete is pressed.
					if (event.keyCode == 127)
						removeDataSeries();

					//Select all when MOD1+A is pressed.
					else if (event.stateMask == SWT.MOD1 &&
							event.keyCode == 97)
						tableDataSeries.selectAll();

					else
						return;
					
					event.doit = false;
				}
				catch (Exception e)
				{
					Message.showAndLogError(shell, e, "An error occurred while processing the key press.");
				}
			}
		});

		//Add new data series button.
		btnAddSeries = new Button(grpDataSeries, SWT.NONE);
		btnAddSeries.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnAddSeries.setText("&Add trace");
		btnAddSeries.addSelectionListener(this);
		btnAddSeries.setImage(Icons.get(ID.ADD));

		//Edit data series button.
		btnEdit = new Button(grpDataSeries, SWT.NONE);
		btnEdit.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnEdit.setText("&Edit");
		btnEdit.addSelectionListener(this);
		btnEdit.setImage(Icons.get(ID.EDIT));

		//Move up button.
		btnMoveUp = new Button(grpDataSeries, SWT.NONE);
		btnMoveUp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnMoveUp.setText("&Move up     ");
		btnMoveUp.addSelectionListener(this);
		btnMoveUp.setImage(Icons.get(ID.UP));

		//Remove the selected data series button.
		btnRemoveSeries = new Button(grpDataSeries, SWT.NONE);
		btnRemoveSeries.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnRemoveSeries.setText("&Remove trace");
		btnRemoveSeries.addSelectionListener(this);
		btnRemoveSeries.setImage(Icons.get(ID.DELETE));

		//Duplicate selected data series button.
		btnDuplicate = new Button(grpDataSeries, SWT.NONE);
		btnDuplicate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnDuplicate.setText("D&uplicate");
		btnDuplicate.addSelectionListener(this);
		btnDuplicate.setImage(Icons.get(ID.COPY));

		//Move down button.
		btnMoveDown = new Button(grpDataSeries, SWT.NONE);
		btnMoveDown.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnMoveDown.setText("Move &down");
		btnMoveDown.addSelectionListener(this);
		btnMoveDown.setImage(Icons.get(ID.DOWN));

		if (plot.isMap())
		{
			//Map options.
			Group grpMap = new Group(shell, SWT.NONE);			
			grpMap.setLayout(new GridLayout(1, false));
			grpMap.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
			grpMap.setText("Map");

			btnEditMap = new Button(grpMap, SWT.NONE);
			btnEditMap.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			btnEditMap.setText("&Edit map layout options");
			btnEditMap.setImage(Icons.get(ID.MAP));
			btnEditMap.addSelectionListener(this);
		}
		else
		{
			//Axes
			Group grpAxes = new Group(shell, SWT.NONE);
			grpAxes.setLayout(new GridLayout(3, true));
			grpAxes.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
			grpAxes.setText("Axes");

			//Edit X axis.
			btnEditXaxis = new Button(grpAxes, SWT.NONE);
			btnEditXaxis.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			btnEditXaxis.setText("&X-axis");
			btnEditXaxis.setImage(Icons.get(ID.X_AXIS));
			btnEditXaxis.addSelectionListener(this);

			//Edit Y axis.
			btnEditYaxis = new Button(grpAxes, SWT.NONE);
			btnEditYaxis.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			btnEditYaxis.setText("&Y-axis");
			btnEditYaxis.setImage(Icons.get(ID.Y_AXIS));
			btnEditYaxis.addSelectionListener(this);

			//Edit right Y axis (secondary), or Z axis (for 3D plots).
			btnEditSecondaryAxis = new Button(grpAxes, SWT.NONE);
			btnEditSecondaryAxis.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			btnEditSecondaryAxis.addSelectionListener(this);
			// Must follow button creation, since it sets the button's text and image.
			updateSecondaryAxisButton();
		}

		btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnOk.setText("&Plot");
		btnOk.setImage(Icons.get(ID.OK));
		btnOk.addSelectionListener(this);

		btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnCancel.setText("&Cancel");
		btnCancel.setImage(Icons.get(ID.CANCEL));
		btnCancel.addSelectionListener(this);

		// The editor is built over the plot's series list and this table; remove() and move()
		// below go through it.
		listEditor = new ListEditor(plot.getAllDataSeries(), tableDataSeries);

		//If "Return" is pressed, click OK button.
		shell.setDefaultButton(btnOk);
		shell.pack();

		// Fills the table after pack(); open() reads the item count set here to decide whether to
		// prompt for a first trace.
		updateTableItems();
	}

	private boolean secondaryAxisIsZ()
	{
		//If the plot has a Z column, display the Z axis button,
		//otherwise a "right YAxis" button.
		if (plot.getFirstZColumn() != null) return true;
		return false;
	}

	private void updateSecondaryAxisButton()
	{
		// The button is only created for non-map plots, so it is null for maps.
		if (btnEditSecondaryAxis == null) return;

		if (secondaryAxisIsZ())
		{
			btnEditSecondaryAxis.setText("&Z-axis");
			btnEditSecondaryAxis.setImage(Icons.get(ID.Z_AXIS));
		}
		else
		{
			btnEditSecondaryAxis.setText("R&ight Y-axis");
			btnEditSecondaryAxis.setImage(Icons.get(ID.RIGHT_Y_AXIS));
		}
	}

	/**
	 * Call when data series change, this updates the list items
	 * according to them.
	 */
	private void updateTableItems()
	{
		// Redraw is suspended while every item is removed and recreated; the selection is lost, so
		// callers reselect afterwards.
		tableDataSeries.setRedraw(false);
		tableDataSeries.removeAll();
		for (PlotDataSeries series : plot.getAllDataSeries())
		{
			new TableItem(tableDataSeries, SWT.NONE)
				.setText(PlotDataSeriesDialog.getNonBlankName(series.getName()));
		}

		GUIUtils.expandFirstColumnToTable(tableDataSeries);
		tableDataSeries.setRedraw(true);
	}

	/**
	 * All buttons share this listener and are told apart by identity; any exception from an action
	 * is shown and logged instead of propagating into the SWT loop.
	 */
	public void widgetSelected(SelectionEvent event)
	{
		try
		{
			Button button = (Button) event.widget;

			if (button == btnLegend)
				editLegend();

			else if (button == btnEditFonts)
				editFonts();

			else if (button == btnAddSeries)
				addDataSeries();

			else if (button == btnRemoveSeries)
				removeDataSeries();

			else if (button == btnEdit)
				editDataSeries();

			else if (button == btnDuplicate)
				duplicateDataSeries();

			else if (button == btnMoveUp)
				moveDataSeries(false);

			else if (button == btnMoveDown)
				moveDataSeries(true);

			else if (button == btnEditXaxis)
				editAxis(plot.getxAxis());

			else if (button == btnEditYaxis)
				editAxis(plot.getyAxis());

			else if (button == btnEditSecondaryAxis)
			{
				// Decided at click time, because editing a trace can add or remove the Z column.
				if (secondaryAxisIsZ())
					editAxis(plot.getzAxis());
				else
					editAxis(plot.getyAxis2());
			}
			
			else if (button == btnEditMap)
				editMap();

			else if (button == btnOk)
			{
				// Pushes the title and check boxes into the plot before it is handed back as the
				// result.
				updateEditingPlot();
				result = plotAction;
				shell.close();
			}
			
			else if (button == btnCancel)
				shell.close();

			else if (button == null)
			{
				throw new NullPointerException("Null button selected!");
			}
			else
			{
				throw new UnknownTypeError(
						"Unknown button selected: " + button.getText());
			}
		}
		catch (Exception exception)
		{
			Message.showAndLogError(shell, exception);
		}
	}

	private void editMap()
	{
		MapLayout map = MapDialog.getMapLayout(shell, plot.getMapLayout());

		if (map == null)
			return;

		plot.setMapLayout(map);
		Message.log(Message.Type.VERBOSE, "Edited map options.");
	}

	private void editLegend()
	{
		Legend legend = LegendDialog.getLegend(shell, plot.getLegend());

		if (legend == null)
			return;

		plot.setLegend(legend);
		Message.log(Message.Type.VERBOSE, "Edited plot legend.");
	}

	private void editFonts()
	{
		if (PlotFontDialog.editFonts(shell, plot) != null)
			Message.log(Message.Type.VERBOSE, "Edited plot fonts.");
	}

	private void editAxis(PlotAxis axis)
	{
		// A null result means the axis dialog was cancelled. Otherwise the values are copied into
		// the existing axis so the plot keeps the same axis object.
		PlotAxis newAxis = AxisDialog.getAxis(shell, plot, axis);

		//Canceled
		if (newAxis == null)
			return;

		axis.copyFrom(newAxis);
		Message.log(Message.Type.VERBOSE, "Edited axis");
	}

	/**
	 * Opens a new dialog to create a data series for the plot.
	 * 
	 * @return Returns true if the series is added, false if the dialog is cancelled.
	 */
	private boolean addDataSeries()
	{
		// Stores the current title and check box values in the plot before a child dialog opens.
		updateEditingPlot();

		PlotDataSeries series = PlotDataSeriesDialog
				.getPlotDataSeries(shell, project, null, null);

		if (series == null)
			return false;

		plot.addDataSeries(series);
		updateTableItems();
		// Appended series are last, so this selects the new row.
		tableDataSeries.select(tableDataSeries.getItemCount() - 1);
		Message.log(Message.Type.VERBOSE, "Data series added.");

		return true;
	}

	/**
	 * Remove the selected data series.
	 */
	private void removeDataSeries()
	{
		updateEditingPlot();
		int num = tableDataSeries.getSelectionCount();
		if (num == 0) return;

		// The empty-selection check above means at least one index comes back; followers are
		// re-derived starting at the first index returned.
		int[] indices = listEditor.remove();

		//Update the data series following the removed ones from their previous ones.
		plot.updateDataSeriesFromPrevious(indices[0]);

		updateTableItems();

		Message.log(Message.Type.VERBOSE, "Removed " + indices.length + " data series from plot.");
	}

	/**
	 * Edit currently selected data series.
	 */
	private void editDataSeries()
	{
		updateEditingPlot();
		if (tableDataSeries.getSelectionCount() > 1)
		{
			editMultipleDataSeries();
			return;
		}
		int idx = tableDataSeries.getSelectionIndex();
		// With nothing selected, an empty plot goes to adding a trace; otherwise the first trace
		// is edited.
		if (idx == -1)
		{
			if (plot.getNumDataSeries() == 0)
			{
				addDataSeries();
				return;
			}
			else
			{
				idx = 0;
			}
		}		

		PlotDataSeries series = plot.getDataSeries(idx);
		// For the first trace this passes index -1.
		PlotDataSeries previous = plot.getDataSeries(idx - 1);

		PlotDataSeries edited = PlotDataSeriesDialog
				.getPlotDataSeries(shell, project, series, previous);

		//Canceled
		if (edited == null)
			return;

		// Copies into the existing series object rather than replacing it in the list.
		series.copyFrom(edited, previous);
		updateTableItems();

		//Update the following data series from the edited one.
		plot.updateDataSeriesFromPrevious(idx + 1);

		// The edit may add or remove a Z column, which changes the secondary axis button.
		updateSecondaryAxisButton();
		
		Message.log(Message.Type.VERBOSE, "Data series " + idx + " edited.");
	}

	/**
	 * Edit all selected data series.
	 */
	private void editMultipleDataSeries()
	{
		int[] indices = tableDataSeries.getSelectionIndices();
		ArrayList<PlotDataSeries> series = new ArrayList<PlotDataSeries>();
		for (int i = 0; i < indices.length; i++)
			series.add(plot.getDataSeries(indices[i]));

		if (!PlotDataSeriesDialog.editPlotDataSeries(shell, project, series)) return;

		tableDataSeries.select(indices);
		// Several scattered series may have changed, so every series is re-derived from the start.
		plot.updateDataSeriesFromPrevious(0);
		updateTableItems();

		Message.log(Message.Type.VERBOSE, indices.length + " data series edited.");
	}

	/**
	 * Copy the currently selected data series, adding them after the last selected one.
	 */
	private void duplicateDataSeries()
	{
		updateEditingPlot();
		int num = tableDataSeries.getSelectionCount();
		if (num == 0) return;

		//List of indices of the selected items.
		int[] indices = tableDataSeries.getSelectionIndices();

		//Position to add the copies.
		int idx = Utils.max(indices) + 1;

		// Going backwards while always inserting at idx keeps the copies in their original order.
		// Example: [0,1,2,3,4] with 1 and 3 selected becomes [0,1,2,3,3',4], then
		// [0,1,2,3,1',3',4].
		for (int i = num - 1; i >= 0; i--)
		{
			plot.addDataSeries(new PlotDataSeries(plot.getDataSeries(indices[i])), idx);
		}

		//Update all data series from their previous ones.
		plot.updateDataSeriesFromPrevious(0);
		
		updateTableItems();
		
		Message.log(Message.Type.VERBOSE, num + " data series duplicated.");
	}

	/**
	 * Move the selected data series, up or down.
	 * 
	 * @param down True to move down, false to move up.
	 */
	private void moveDataSeries(boolean down)
	{
		int[] indices = listEditor.move(down);

		updateTableItems();
		// Reselects the moved rows at their new indices, since the table rebuild cleared the
		// selection.
		tableDataSeries.select(indices);

		Message.log(Message.Type.VERBOSE, indices.length + " data series moved.");
	}

	/**
	 * Does nothing.
	 */
	public void widgetDefaultSelected(SelectionEvent event) {}

	/**
	 * Updates {@link #plot} to the newly entered values.
	 */
	private void updateEditingPlot()
	{
		// Stores the combo text as typed, so the raw title can keep the formatting markup
		// described in the tooltip.
		plot.setTitle(comboTitle.getText());
		plot.setDrawTitle(btnDrawTitle.getSelection());
		plot.setEditable(btnEditable.getSelection());
		plot.setSpeedMode(btnSpeedMode.getSelection());
	}

	/**
	 * Opens a dialog to allow user to edit plot data.
	 * 
	 * @param parent Parent shell.
	 * @param project The project.
	 * @param plotData Data for the new plot.
	 * @return Returns the plot action, or null if the user cancelled.
	 */
	public static PlotAction getNewPlot(Shell parent, Project project, PlotData plotData)
	{
		return new PlotDialog(parent, project, plotData).open();
	}

	/**
	 * Opens a dialog to allow user to edit an existing plot.
	 * 
	 * @param parent Parent shell.
	 * @param project The project.
	 * @param editPlot The plot to edit.
	 * @return Returns the plot action, or null if the user cancelled.
	 */
	public static PlotAction getEditPlot(Shell parent, Project project, EditPlot editPlot)
	{
		return new PlotDialog(parent, project, editPlot).open();
	}
}
