/*
 * Lets the user correct detected plot data on a wizard page: the canvas shows each data series as
 * rings, and mouse input adds, deletes or moves points or pulls image text into a series name. One
 * mouseMode field routes canvas events: buttons set add, transfer or text-picking mode, a right or
 * middle click toggles delete mode, and press, drag and release call the matching point method.
 * The series list mirrors plotProcessor.dd.getData() in the same order, so list selection indices
 * are used directly as model indices. Choosing a plot type reruns detection on a ProcessingThread
 * under a modal ProgressDialog, then rebuilds the list and the image.
 */
package com.ck.digitaizer.gui;

import com.ck.digitaizer.core.DataDetective;
import com.ck.digitaizer.core.DataSeries;
import com.ck.digitaizer.core.DataSeriesList;
import com.ck.digitaizer.core.TextLabel;
import com.ck.digitaizer.core.TextLabelList;

import java.awt.Point;
import java.util.ArrayList;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

public class EditDataPage extends DigitAIzerWizardPage {
	
	private Combo comboPlotType;
	private List listDataSeries;
	
	private Text txtDataSeriesName;

	// mouse options
	private enum MouseMode {
		NONE,
		ADD_POINTS,
		DELETE_POINTS,
		TRANSFER_POINTS,
		SELECTING_TEXT,
	}
	/**
	 * Decides what a press or drag on the canvas does; starts as NONE, so clicks do nothing until
	 * a button or a right or middle click picks a mode.
	 */
	private MouseMode mouseMode;
	/**
	 * True only between mouseDown and mouseUp, so mouseMove edits points only while a button is
	 * held.
	 */
	private boolean draggingMouse;
	/**
	 * Set true when delete mode is entered with the middle button and passed to pointsCloseTo as
	 * its last argument, so middle-drag and right-drag hit points differently.
	 */
	private boolean carefulMouse;
	/**
	 * Pixel radius for hit tests on points; starts at 5 and the scroll wheel changes it, never
	 * below 1.
	 */
	private int mouseMargin;
	
	
	/**
	 * Labels already appended during the current text pick, so dragging across one label adds its
	 * text once; cleared each time picking starts.
	 */
	private TextLabelList usedLabels;
	
	// CONSTRUCTOR
	public EditDataPage ()
	{
		super("editDataPage");
		setTitle("Edit data points");
		setDescription(
				"Remove data points by right clicking."
				+ " Data points can also be added or transferred to the selected data series by left clicking.");
		
		mouseMode = MouseMode.NONE;
		draggingMouse = false;
		carefulMouse = false;
		mouseMargin = 5;
		
		usedLabels = new TextLabelList();
	}
	
	
	// GUI METHODS
	
	// DIGITAIZER PAGE
	public void createControl(Composite parent) {
		
		// page layout
		initShellAndContainer(parent, 3);
		
		// image at top
		initImage(1,5);
		gc.setLineWidth(1);
		
		// image interaction
		canvas.addMouseListener(new MouseAdapter() {
			// check for mouse buttons
			@Override public void mouseDown(MouseEvent e) {
				
				final int MIDDLE = 2, RIGHT = 3;
				// Set before mode handling so mouseMove starts acting on the very next movement.
				draggingMouse = true;
				
				// select no mode (or delete mode) if right-clicked or center-clicked
				if (e.button == RIGHT || e.button == MIDDLE) {
					// Right or middle click toggles: from NONE it enters delete mode and deletes
					// under the cursor at once; from any other mode, including add or transfer, it
					// returns to NONE and the switch below then does nothing.
					if (mouseMode == MouseMode.NONE) {
						mouseMode = MouseMode.DELETE_POINTS;
						carefulMouse = e.button == MIDDLE;
						deleteDataPoint(e.x, e.y);
						setMessage("Deleting data points.", IMessageProvider.INFORMATION);
					} else {
						mouseMode = MouseMode.NONE;
						setMessage(null);
					}
				}
				// handle mouse input depending on mode
				switch (mouseMode) {
					case ADD_POINTS:
						addDataPoint(e.x, e.y);
						break;
					case DELETE_POINTS:
						deleteDataPoint(e.x, e.y);
						break;
					case TRANSFER_POINTS:
						transferDataPoint(e.x, e.y);
						break;
					case SELECTING_TEXT:
						selectText(e.x, e.y);
						break;
					default:
						break;
				}
			}

			// reset mouse mode
			@Override public void mouseUp(MouseEvent e) {
				// update image if points deleted or transferred
				if (mouseMode == MouseMode.DELETE_POINTS
						|| mouseMode == MouseMode.TRANSFER_POINTS) {
					// Delete and transfer only paint individual rings while dragging, so the full
					// redraw on release restores the normal colouring of all series.
					updateImage();
				}
				// set mode back to none if delete or text selection
				if (mouseMode == MouseMode.DELETE_POINTS
						|| mouseMode == MouseMode.SELECTING_TEXT) {
					mouseMode = MouseMode.NONE;
					setMessage(null);
				}
				
				draggingMouse = false;
			}
		});
		// check for mouse movement
		canvas.addMouseMoveListener(new MouseMoveListener() {
			@Override public void mouseMove(MouseEvent e) {
				if (!draggingMouse) { return; }
				switch (mouseMode) {
					case DELETE_POINTS:
						deleteDataPoint(e.x, e.y);
						break;	
					case TRANSFER_POINTS:
						transferDataPoint(e.x, e.y);
						break;
					case SELECTING_TEXT:
						selectText(e.x, e.y);
						break;
					default:
						break;
				}
			}
		});
		// check for scroll wheel for mouse margin
		canvas.addMouseWheelListener(new MouseWheelListener() {
			@Override public void mouseScrolled(MouseEvent e) {
				final int markerColor = 1;
				final int markerColorSelected = 3;
				// Diameter of the ring before the margin changes, used to paint over the old ring
				// before drawing the new one.
				final int circleDiameter = mouseMargin*2;
				// remove circle around mouse and update margin
				drawDataPoint(e.x, e.y, mouseMargin, circleDiameter, markerColor);
				// Example: margin 5 and a wheel count of 3 gives 8; a count of -10 gives -5,
				// clamped to 1 below.
				mouseMargin += e.count;
				if (mouseMargin < 1) { mouseMargin = 1; }
				// draw new circle
				drawDataPoint(e.x, e.y, mouseMargin, mouseMargin*2, markerColorSelected);
			}
		});

		// plot type options
		comboPlotType = new Combo(container, SWT.READ_ONLY);
		comboPlotType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		// Combo entries follow the order of PlotType.types(), so changePlotType can use the combo
		// selection index as an index into that array.
		for (DataDetective.PlotType type : DataDetective.PlotType.types()) {
			comboPlotType.add(type.name);
		}
		comboPlotType.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) {
				changePlotType();
			}
		});
		
		// list of data series
		listDataSeries = new List(container, SWT.BORDER);
		listDataSeries.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 2, 1));
		listDataSeries.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) {
				updateNameTextGUI();
				// The image redraw colours the newly selected series differently from the rest.
				updateImage(); // highlight selected series
			}
		});
		
		// data series management
		final Button btnAddDataSeries = new Button(container, SWT.NONE);
		btnAddDataSeries.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) {
				addDataSeries();
			}
		});
		btnAddDataSeries.setLayoutData(
				new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnAddDataSeries.setText("Add data series");
		Button btnRemoveDataSeries = new Button(container, SWT.NONE);
		btnRemoveDataSeries.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) {
				removeDataSeries();
			}
		});
		btnRemoveDataSeries.setText("Remove data series");
		
		// data point management
		Button btnAddData = new Button(container, SWT.NONE);
		btnAddData.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) {
				mouseMode = MouseMode.ADD_POINTS;
				setMessage("Adding data points.", IMessageProvider.INFORMATION);
			}
		});
		btnAddData.setLayoutData(
				new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnAddData.setText("Add data points");
		Button btnTransferDataPoints = new Button(container, SWT.NONE);
		btnTransferDataPoints.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) {
				mouseMode = MouseMode.TRANSFER_POINTS;
				setMessage("Transferring data points.", IMessageProvider.INFORMATION);
			}
		});
		btnTransferDataPoints.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnTransferDataPoints.setText("Transfer data points");
		
		// data series labeling
		Group grpEditDataSeriesName = new Group(container, SWT.NONE);
		grpEditDataSeriesName.setText("Data series name");
		grpEditDataSeriesName.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, false, false, 2, 1));
		grpEditDataSeriesName.setLayout(new GridLayout(2, false));
		txtDataSeriesName = new Text(grpEditDataSeriesName, SWT.BORDER);
		txtDataSeriesName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// check for enter to set data series name
		txtDataSeriesName.addTraverseListener(new TraverseListener() {
			@Override public void keyTraversed(TraverseEvent e) {
				if (e.detail == SWT.TRAVERSE_RETURN) {
					changeDataSeriesName();
					// Stops Enter from also triggering the wizard's default button.
					e.doit = false;
				}
			}
		});
		Button btnPickText = new Button(grpEditDataSeriesName, SWT.NONE);
		btnPickText.setLayoutData(
				new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnPickText.setText("Pick text from image");
		btnPickText.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) {
				mouseMode = MouseMode.SELECTING_TEXT;
				usedLabels.clear();
				setMessage("Selecting image text for data series title.", IMessageProvider.INFORMATION);
			}
		});
		Button btnChangeDataSeriesName = new Button(grpEditDataSeriesName, SWT.NONE);
		btnChangeDataSeriesName.setLayoutData(
				new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnChangeDataSeriesName.setText("Set");
		// GUI effect same as when a user presses enter
		btnChangeDataSeriesName.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) {
				changeDataSeriesName();
			}
		});
	}
	
	
	// PAGE METHODS
	
	protected void updateNameTextGUI() {
		// Assumes a selection exists; getSelectionIndex returns -1 when nothing is selected.
		txtDataSeriesName.setText(listDataSeries.getItem(listDataSeries.getSelectionIndex()));
	}


	protected void changePlotType() {
		// Reads the chosen type before asking the user, since a cancel reverts the combo to the
		// model's current type.
		DataDetective.PlotType type = DataDetective.PlotType.types()[comboPlotType.getSelectionIndex()];
		
		// check to see if data exists and changing the type of plot will affect existing data
		if (plotProcessor.dd.hasData()) {
			// Button indices of the dialog below: 0 keeps data, 1 removes it, 2 cancels.
			final int NO = 1, CANCEL = 2;
			MessageDialog msgDialog = new MessageDialog(shell, "Change plot type", null,
					type.name + " plot data will be detected. Would you like to keep or remove the current data series?",
					MessageDialog.QUESTION_WITH_CANCEL, 0, new String[] {"Keep current data", "Remove current data", "Cancel"} );

			// keep all if Cancel is pressed
			int response = msgDialog.open();
			if (response == CANCEL) {
				updatePlotTypeGUI();
				return;
			}
			
			// delete current data if that option is selected
			if (response == NO) { plotProcessor.dd.getData().clear(); }
		}
		
		ProgressDialog progressDialog = new ProgressDialog(getShell(), "Processing image", "Detecting data points...");
		// Type is stored on the UI thread before the worker starts, so detectData sees it.
		plotProcessor.dd.setPlotType(type);
		ProcessingThread thread = new ProcessingThread(progressDialog) {
			@Override public void run() {
				plotProcessor.dd.detectData(false);
				closeDialog(); // only closes if processing isn't aborted
			}
		};
		thread.start();
		// open runs a modal event loop here on the UI thread while the worker detects; it returns
		// once the worker closes the dialog or the user aborts.
		if (progressDialog.open()) { // returns true if aborted
			thread.interrupt();
			try {
				thread.join(); // wait for the worker before reading its data
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}
		// Both paths end here, so the combo, list and image reflect whatever data the worker left
		// behind.
		updatePlotTypeGUI();
		updateDataSeriesList();
		updateImage();
	}


	protected void changeDataSeriesName() {
		int idx = listDataSeries.getSelectionIndex();
		if (idx < 0) { return; }
		String name = txtDataSeriesName.getText();
		plotProcessor.dd.getData().get(idx).name = name;
		// The list item is replaced by remove and re-add at the same index, which loses the
		// selection, so it is selected again afterwards.
		listDataSeries.remove(idx);
		listDataSeries.add(name, idx);
		listDataSeries.select(idx);
	}


	protected void addDataSeries() {
		// The new series is appended at the end of the model, matching the list item added next,
		// so selecting the last index selects it.
		DataSeries newSeries = plotProcessor.dd.getData().add();
		listDataSeries.add(newSeries.name);
		listDataSeries.select(listDataSeries.getItemCount() - 1);
		txtDataSeriesName.setText(newSeries.name);
		// Selecting and focusing the default name lets the user type a replacement straight away.
		txtDataSeriesName.selectAll();
		txtDataSeriesName.setFocus();
		updateImage();
	}


	protected void removeDataSeries() {
		if (!MessageDialog.openQuestion(getShell(), "Remove data series",
				"Are you sure you want to remove the data series along with all its data points?"
				+ " This action cannot be undone!")) {
			return;
		}
		// The index is checked only after the user confirms; with no selection the confirmation
		// has no effect.
		int idx = listDataSeries.getSelectionIndex();
		if (idx < 0) { return; }
		// Model and list are cut at the same index to keep their orders aligned.
		plotProcessor.dd.getData().remove(idx);
		listDataSeries.remove(idx);
		updateImage();
	}


	protected void transferDataPoint(int x, int y) {
		int idx = listDataSeries.getSelectionIndex();
		// Transfer needs a target series; with none selected, clicks and drags in transfer mode do
		// nothing.
		if (idx < 0) { return; }
		
		final int markerSize = 6;
		final int markerColor = 3;
		DataSeriesList list = plotProcessor.dd.getData();
		ArrayList<Point> points = list.pointsCloseTo(x, y, mouseMargin, carefulMouse);
		for (Point point : points) {
			// Each point near the cursor, in any series, is moved to the selected series and its
			// ring repainted right away; a full redraw follows on mouse release.
			list.transferPoint(point, list.get(idx));
			drawDataPoint(point, markerSize, markerColor);
		}
	}


	protected void selectText(int x, int y) {
		final int margin = 5;
		// Only the first label within 5 pixels that was not used yet in this pick is taken, so one
		// event adds at most one label.
		for (TextLabel text : plotProcessor.td.textLabels) {
			if (text.closeTo(x, y, margin) && !usedLabels.contains(text)) {
				addTextToSeriesName(text.text);
				usedLabels.add(text);
				return;
			}
			
		}
		
	}

	private void addTextToSeriesName(String text) {
		// Appends with a separating space: name "Series" and label "A" become "Series A". The name
		// is only stored when the user presses Enter or Set.
		txtDataSeriesName.setText(txtDataSeriesName.getText() + " " + text);
		txtDataSeriesName.setFocus();
	}


	protected void deleteDataPoint(int x, int y) {
		final int markerSize = 6;
		final int markerColorDeleted = 15;
		
		DataSeriesList list = plotProcessor.dd.getData();
		// Unlike add and transfer, deletion needs no selected series and removes matching points
		// from every series.
		ArrayList<Point> points = list.pointsCloseTo(x, y, mouseMargin, carefulMouse);
		for (Point point : points) {
			list.removePoint(point);
			drawDataPoint(point, markerSize, markerColorDeleted);
		}
	
	}
	
	protected void addDataPoint(int x, int y) {
		int idx = listDataSeries.getSelectionIndex();
		// With no selected series, clicks in add mode do nothing.
		if (idx < 0) { return; }
		Point point = new Point(x, y);
		plotProcessor.dd.getData().get(idx).add(point);
		// Uses the class fields markerSize and markerColorSelected, since this method declares no
		// local constants.
		drawDataPoint(point, markerSize, markerColorSelected);
		setMessage("Added data point.", IMessageProvider.INFORMATION);
	}


	public void updatePlotTypeGUI() {
		int idx = plotProcessor.dd.getPlotType().id;
		// A negative plot type id leaves the combo selection as it is.
		if (idx >= 0) { comboPlotType.select(idx); }
	}
	
	
	protected void updateDataSeriesList() {
		listDataSeries.removeAll();
		DataSeriesList list = plotProcessor.dd.getData();
		// With an empty model the list stays empty and the name field keeps its old text.
		if (list.size() == 0) { return; }
		for (DataSeries dataSeries : list) {
			listDataSeries.add(dataSeries.name);
		}
		// The first series is selected and its name copied so the name field always matches the
		// selection.
		listDataSeries.select(0);
		updateNameTextGUI();
	}

	
	// DRAWING METHODS
	
	protected void drawDataSeries(DataSeries data, int size, int color) {
		// Integer halving: size 6 gives radius 3, so the ring spans from x-3 to x+3, centred on
		// the point.
		int radius = size/2;
		gc.setForeground(display.getSystemColor(color));
		for (Point point : data) {
			gc.drawOval(point.x - radius, point.y - radius, size, size);
		}
	}
	protected void drawDataPoint(Point point, int size, int color) {
		drawDataPoint(point.x, point.y, size/2, size, color);
	}
	/**
	 * Draws an axis-aligned circle whose bounding box starts at (x - radius, y - radius); callers
	 * pass diameter as twice radius to centre it.
	 */
	protected void drawDataPoint(int x, int y, int radius, int diameter, int color) {
		gc.setForeground(display.getSystemColor(color));
		gc.drawOval(x - radius, y - radius, diameter, diameter);
	}
	
	/**
	 * No page follows this one, so the wizard's Next button stays disabled.
	 */
	public boolean canFlipToNextPage() { return false; }
	
	
	@Override protected void drawImageComponents() {
		int selection = listDataSeries.getSelectionIndex();
		DataSeriesList data = plotProcessor.dd.getData();
		for (int i = 0; i < data.size(); i++) {
			// A larger black ring goes down first and the coloured 6-pixel ring is drawn inside
			// it, so each marker gets a dark outline.
			drawDataSeries(data.get(i), 8, SWT.COLOR_BLACK);
			if (i == selection) {
				drawDataSeries(data.get(i), 6, markerColorSelected);
			} else {
				drawDataSeries(data.get(i), 6, markerColor);
			}
		}
	}

	
	@Override protected void updatePage() {
		updateDataSeriesList();
		updatePlotTypeGUI();
		updateImage();
		// Makes the wizard re-query canFlipToNextPage and the other button states after the
		// refresh.
		getWizard().getContainer().updateButtons();
	}
	
	
	// GUI COMPONENTS
	
	private final int markerSize = 6;
	/**
	 * Colour constants are SWT system colour ids, passed through display.getSystemColor when
	 * drawing.
	 */
	private final int markerColor = SWT.COLOR_BLUE;
	private final int markerColorSelected = SWT.COLOR_RED;
	private final int markerColorDeleted = SWT.COLOR_GRAY;
	
	
}
