package com.ck.digitaizer.gui;

import com.ck.digitaizer.core.Axis;
import com.ck.digitaizer.core.AxisDetective;
import com.ck.digitaizer.core.AxisDetective.AxisType;
import com.ck.digitaizer.core.Line;
import com.ck.digitaizer.core.TextLabel;
import com.ck.digitaizer.core.TextLabelList;

import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page to allow modification of the plot axes that have been detected.
 * Uses a canvas to show the loaded image, and draws the current axes on top of
 * this.
 * <p>
 * The canvas is initiated during page creation
 * 
 * @see AxisDetective
 */
public class EditAxesPage extends DigitAIzerWizardPage {
	// Widgets
	private Button	btnBottomXaxis, btnLeftYaxis, btnTopXaxis, btnRightYaxis;
	private Button	btnGetTitleBX, btnGetTitleLY, btnGetTitleTX, btnGetTitleRY;
	private Text	txtBottomXaxisTitle, txtLeftYaxisTitle, txtTopXaxisTitle, txtRightYaxisTitle;
	// Flag to know whether the mouse button is held down or not, updated by
	// mouseUp and MouseDown listeners
	private boolean	draggingMouse;
	// When true, adds mouse clicks to the title of the current axis.
	// Set when a 'Get title from image' button has been pressed
	private boolean	selectingText;
	// The currently selected axis
	private AxisType	selectedAxis;
	// List of used text labels, to make sure we don't select the same label
	// twice
	private TextLabelList	usedLabels;

	/**
	 * Basic class constructor for this page
	 */
	public EditAxesPage() {
		super("editAxes");
		setTitle("Axis detection");
		setDescription("Please check that the plot axes were correctly identified (marked in red), and modify as needed by left clicking and dragging axes.");
		draggingMouse = false;
		selectingText = false;
		selectedAxis = AxisType.NONE;
		usedLabels = new TextLabelList();
	}

	/**
	 * @see DigitAIzerWizardPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		// Initialize the layout: two columns, the image spanning 13 rows
		initShellAndContainer(parent, 2);
		// Two columns. The image fills the first column across 13 rows. The second column holds 4
		// x 3 axis widgets plus one empty label, which makes the 13 rows.
		initImage(1, 13);
		// Start listening for mouse clicks, in order to determine what
		// axis to move
		canvas.addMouseListener(new MouseAdapter() {
			// A press starts a drag. In text mode it picks a label; otherwise it picks the axis
			// under the pointer.
			public void mouseDown(MouseEvent e) {
				draggingMouse = true;
				if (selectingText) {
					performSelectText(e.x, e.y);
				} else {
					performSelectAxis(e.x, e.y);
				}
			}

			// Releasing ends the drag and text mode together, so one title selection is a single
			// press-drag-release. Clearing usedLabels lets the next selection reuse labels.
			public void mouseUp(MouseEvent e) {
				// Used to disable dragging axes when mouse button is released
				draggingMouse = false;
				selectingText = false;
				usedLabels.clear();
				setMessage(null);
			}
		});

		// Listen to mouse moves to be able to drag the selected axis:
		canvas.addMouseMoveListener(new MouseMoveListener() {
			public void mouseMove(MouseEvent e) {
				// Moves act only while the button is held.
				if (!draggingMouse) {
					return;
				}
				if (selectingText) {
					performSelectText(e.x, e.y);
				} else if(selectedAxis != AxisType.NONE){
					performDragAxis(e.x, e.y);
				}
			}
		});

		/*
		 * Axis widgets
		 */
		// Enable checkbox, title text input and title button
		btnBottomXaxis = new Button(container, SWT.CHECK);
		btnBottomXaxis.setText("Bottom x axis");
		txtBottomXaxisTitle = new Text(container, SWT.BORDER);
		txtBottomXaxisTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnGetTitleBX = new Button(container, SWT.NONE);
		btnGetTitleBX.setText("Get title from image");
		// Enable checkbox, title text input and title button
		btnLeftYaxis = new Button(container, SWT.CHECK);
		btnLeftYaxis.setText("Left y axis");
		txtLeftYaxisTitle = new Text(container, SWT.BORDER);
		txtLeftYaxisTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnGetTitleLY = new Button(container, SWT.NONE);
		btnGetTitleLY.setText("Get title from image");
		// Enable checkbox, title text input and title button
		btnTopXaxis = new Button(container, SWT.CHECK);
		btnTopXaxis.setText("Top x axis");
		txtTopXaxisTitle = new Text(container, SWT.BORDER);
		txtTopXaxisTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnGetTitleTX = new Button(container, SWT.NONE);
		btnGetTitleTX.setText("Get title from image");
		// Enable checkbox, title text input and title button
		btnRightYaxis = new Button(container, SWT.CHECK);
		btnRightYaxis.setText("Right y axis");
		txtRightYaxisTitle = new Text(container, SWT.BORDER);
		txtRightYaxisTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnGetTitleRY = new Button(container, SWT.NONE);
		btnGetTitleRY.setText("Get title from image");
		// Empty label to fill the remaining grid cell
		new Label(container, SWT.NONE);
		// Add the selection listeners (buttons that are user interactive)
		addButtonActions();

		// Update image (without updating the axis info)
		updateImage();
	}

	protected void performSelectAxis(int x, int y) {
		selectedAxis = getAxisAtPos(x, y);
		if (selectedAxis == AxisType.NONE) {
			setMessage("No axis selected. Click on an axis to drag it.", DialogPage.WARNING);
		} else {
			setMessage("Editing " + selectedAxis.name + " axis.", DialogPage.INFORMATION);
		}
	}

	/**
	 * Starts listening for mouse clicks to read in a text label selection from
	 * the image.
	 * <p>
	 * When a click on a text labels is detected its contents are added to the
	 * title of the axis passed as parameter.
	 * 
	 * @param axis
	 */
	protected void startSelectingText(AxisType axis) {
		setMessage("Selecting image text for " + axis.name + " axis.", DialogPage.INFORMATION);
		// Clear old text and indicate that we want to read selected text to the
		// given axis's title
		this.getAxisTitleText(axis).setText("");
		selectingText = true;
		// Sets the target axis that performSelectText appends to.
		selectedAxis = axis;
	}

	/**
	 * Draws a line for a given <code>Axis</code> and <code>Display</code>
	 * 
	 * @param display
	 *            Display to draw on
	 * @param gc
	 *            the GC to draw on
	 * @param axis
	 *            the axis to draw a line for
	 * @param linewidth
	 *            the width of the line
	 * @param color
	 *            the color ID to use, uses <code>display.getSystemColor(...)</code>
	 */
	private static void drawLine(Display display, GC gc, Axis axis, int linewidth, int color) {
		// Don't draw disabled axes:
		if (!axis.enabled) {
			return;
		}
		gc.setForeground(display.getSystemColor(color));
		gc.setLineWidth(linewidth);
		// Line coordinates are truncated to whole pixels for drawing.
		gc.drawLine((int) axis.line.x1, (int) axis.line.y1, (int) axis.line.x2, (int) axis.line.y2);
	}

	/**
	 * Get the axis based on current mouse position
	 * 
	 * @param x
	 *            X-coordinate of mouse
	 * @param y
	 *            Y-coordinate of mouse
	 * @return The first axis that lies closer to the given coordinates than a
	 *         fixed margin, otherwise NONE is returned
	 */
	private AxisType getAxisAtPos(int x, int y) {
		// Distance is measured to the line segment, in pixels. When two axes are within 10 px, for
		// example near a corner, the first one in AxisType.axes() order wins.
		int margin = 10;
		for (AxisType axis : AxisType.axes()) {
			Line tangent = plotProcessor.ad.getAxis(axis).line;
			if (tangent.ptSegDist(x, y) < margin) {
				return axis;
			}
		}
		return AxisType.NONE;
	}

	/**
	 * Function to be called to drag the axes and redraw them on the canvas
	 * 
	 * @param x
	 *            the new x position of the mouse
	 * @param y
	 *            the new y position of the mouse
	 */
	protected void performDragAxis(int x, int y) {
		// Moves the axis line stored in the plot processor itself, not a copy of it.
		Line axis = plotProcessor.ad.getAxis(selectedAxis).line;
		if (selectedAxis == AxisType.BOTTOM_X || selectedAxis == AxisType.TOP_X) {
			// Move horizontal axes up and down
			axis.y1 = y;
			axis.y2 = y;
		} else {
			// Move vertical axes left or right
			axis.x1 = x;
			axis.x2 = x;
		}
		// Redraw image:
		drawImage();
	}

	/**
	 * Function to be called once for every move while the mouse is 'dragged' to select
	 * text to be added to an axis title. Adds any text if a text label
	 * (in plotProcessor.td.textLabels) is hit and is not already in use (usedLabels).
	 * 
	 * @param x
	 *            The x-position of the mouse
	 * @param y
	 *            The y-position of the mouse
	 */
	protected void performSelectText(int x, int y) {
		// At most one label is appended per mouse event. usedLabels stops a label from being
		// appended again while the pointer stays over it.
		int margin = 5;
		// Look through text labels to identify label close to mouse position
		for (TextLabel text : plotProcessor.td.textLabels) {
			if (text.closeTo(x, y, margin) && !usedLabels.contains(text)) {
				addTextToAxisTitle(text.text, selectedAxis);
				usedLabels.add(text);
				return;
			}
		}
	}

	/**
	 * Appends <code>text</code> to the title of the given <code>axis</code>
	 * 
	 * @param text
	 *            the new text to append to title
	 * @param axis
	 *            the axis whose title we want to update
	 */
	private void addTextToAxisTitle(String text, AxisType axis) {
		Text txtAxisTitle = getAxisTitleText(axis);
		// Append to current text:
		txtAxisTitle.setText(txtAxisTitle.getText() + text + " ");
	}

	/**
	 * Updates the title of each axis and their enabled status
	 * <p>
	 * modifies: axisTitleText and axisEnabledButton GUI elements
	 */
	protected void updateAxisInfoGUI() {
		// Overwrites the widgets with the processor's values, discarding any edits not yet stored.
		for (AxisType axisType : AxisType.axes()) {
			Axis axis = plotProcessor.ad.getAxis(axisType);
			getAxisTitleText(axisType).setText(axis.title);
			getAxisEnabledButton(axisType).setSelection(axis.enabled);
		}
	}

	/**
	 * The reverse of updateAxisInfoGUI. It runs on Next, so typed titles reach the processor
	 * before the next step.
	 */
	protected void updatePlotProcessorAxisInfo() {
		for (AxisType axisType : AxisType.axes()) {
			Axis axis = plotProcessor.ad.getAxis(axisType);
			axis.title = getAxisTitleText(axisType).getText();
			axis.enabled = getAxisEnabledButton(axisType).getSelection();
		}
	}

	/**
	 * This method draws the current axes in red
	 */
	@Override
	protected void drawImageComponents() {
		// During a paint, gc here is the paint event's GC. Disabled axes are skipped.
		drawLine(display, gc, plotProcessor.ad.bXaxis, 3, SWT.COLOR_RED);
		drawLine(display, gc, plotProcessor.ad.tXaxis, 3, SWT.COLOR_RED);
		drawLine(display, gc, plotProcessor.ad.lYaxis, 3, SWT.COLOR_RED);
		drawLine(display, gc, plotProcessor.ad.rYaxis, 3, SWT.COLOR_RED);
	}


	/**
	 * Get the correct title <code>Text</code> control object for the specified
	 * axis.
	 * 
	 * @param axis
	 *            the axis you wish to retrieve the <code>Text</code> control
	 *            from
	 * @return the <code>Text</code> control or null if the input axis doesn't
	 *         match any known axes
	 */
	protected Text getAxisTitleText(AxisType axis) {
		switch (axis) {
		case BOTTOM_X:
			return txtBottomXaxisTitle;
		case TOP_X:
			return txtTopXaxisTitle;
		case LEFT_Y:
			return txtLeftYaxisTitle;
		case RIGHT_Y:
			return txtRightYaxisTitle;
		// Only the four axes have controls. Callers dereference the result, so they must not pass
		// NONE.
		default:
			return null;
		}
	}

	/**
	 * Get the correct <code>Button</code> control object for the specified axis.
	 * 
	 * @param axis
	 *            the axis you wish to retrieve the <code>Button</code> control
	 *            from
	 * @return the <code>Button</code> control or null if the input axis doesn't
	 *         match any known axes
	 */
	protected Button getAxisEnabledButton(AxisType axis) {
		switch (axis) {
		case BOTTOM_X:
			return btnBottomXaxis;
		case TOP_X:
			return btnTopXaxis;
		case LEFT_Y:
			return btnLeftYaxis;
		case RIGHT_Y:
			return btnRightYaxis;
		default:
			return null;
		}
	}
	
	protected Button getGetTitleButton(AxisType axis) {
		switch (axis) {
		case BOTTOM_X:
			return btnGetTitleBX;
		case TOP_X:
			return btnGetTitleTX;
		case LEFT_Y:
			return btnGetTitleLY;
		case RIGHT_Y:
			return btnGetTitleRY;
		default:
			return null;
		}
	}

	/**
	 * Adds the selection listeners to the specific page <code>Button</code>
	 * objects
	 */
	private void addButtonActions() {
		for (final AxisType axis : AxisType.axes()) {
			// Listen for when the 'enabled' axis checkbox is clicked
			final Button btnAxisEnabled = getAxisEnabledButton(axis);
			btnAxisEnabled.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// Checking the box updates the processor at once and redraws. It also leaves
					// text selection mode.
					plotProcessor.ad.getAxis(axis).enabled = btnAxisEnabled.getSelection();
					drawImage();
					selectingText = false;
				}
			});

			// Listen for when the 'get title from image' button is pressed
			final Button btnGetTitle = getGetTitleButton(axis);
			btnGetTitle.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// Clears this axis's title and enters text selection mode for it.
					startSelectingText(axis);
				}
			});
		}
	}

	/**
	 * Update this page's data/components.
	 * <p>
	 * This method updates the axes info and calls <code>updateImage()</code>.
	 * 
	 * @see DigitAIzerWizardPage#updatePage()
	 */
	protected void updatePage() {
		// Widgets are refreshed from the processor first, then the image is redrawn.
		updateAxisInfoGUI();
		updateImage();
	}

	/**
	 * Stores the axis info from the GUI in the plot processor. Never blocks
	 * going to the next page.
	 */
	@Override
	protected boolean blockGoToNext() {
		updatePlotProcessorAxisInfo();
		return false;
	}
}
