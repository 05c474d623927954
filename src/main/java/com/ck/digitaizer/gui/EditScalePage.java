/*
 * Lets the user check and edit the tick marks of the bottom x, left y, top x and right y axes, and
 * the scale fitted to each axis. The canvas mouse handlers dispatch on the shared mouseMode field.
 * A left click selects a tick and a second click on it starts a drag. A right press starts
 * deleting. "Add ticks" switches to adding mode, and "Pick text from image" appends detected image
 * text to the tick value field. Each tick edit invalidates that axis's scale, redraws the image
 * and refreshes the axis's status icon and combo through updateAxisScaleGUI. Before the wizard
 * advances, blockGoToNext recomputes stale scales and asks for confirmation when warnings remain
 * or fewer than two axes have scales.
 */
package com.ck.digitaizer.gui;

import com.ck.digitaizer.core.Axis;
import com.ck.digitaizer.core.AxisDetective.AxisType;
import com.ck.digitaizer.core.AxisScale;
import com.ck.digitaizer.core.AxisScale.ScaleType;
import com.ck.digitaizer.core.AxisTick;
import com.ck.digitaizer.core.AxisTickList;
import com.ck.digitaizer.core.TextLabel;
import com.ck.digitaizer.core.TextLabelList;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class EditScalePage extends DigitAIzerWizardPage {

	/**
	 * Each axis has its own row of widgets, reached through the switch getters below so that
	 * addActions can wire all axes in one loop.
	 */
	private Button btnBottomXaxis, btnLeftYaxis, btnTopXaxis, btnRightYaxis;
	private Button btnRecalculateBX, btnRecalculateLY, btnRecalculateTX, btnRecalculateRY;
	private Button btnAddTicksBX, btnAddTicksTX, btnAddTicksLY, btnAddTicksRY;
	private Combo comboPlotTypeBX, comboPlotTypeTX, comboPlotTypeLY, comboPlotTypeRY;
	private Label lblBXStatus, lblLYStatus, lblTXStatus, lblRYStatus;
	private Text txtTickValue;
	
	/**
	 * Current mouse interaction state. It is set by buttons and mouse presses, and mouseUp resets
	 * it to NONE except in the two adding modes, which persist across clicks.
	 */
	private MouseMode mouseMode; 
	/**
	 * Tick edited by the value field, or null when nothing is selected; performDragTick
	 * dereferences it without a check.
	 */
	private AxisTick selectedTick;
	/**
	 * Axis whose tick list and scale receive edits. It is set when a tick is selected or an "Add
	 * ticks" button is pressed.
	 */
	private AxisType selectedAxis;
	/**
	 * Text labels already appended during the current pick gesture, so each label is appended at
	 * most once; cleared on mouse up.
	 */
	private TextLabelList usedLabels;
	
	public EditScalePage() {
		super("editScalePage");
		this.setTitle("Edit axis scales");
		this.setDescription("Please check that the axis scales were identified correctly, and modify as needed. Left click to select ticks, right click to remove, and drag to move their position on the axis.");
		usedLabels = new TextLabelList();
		
		selectedAxis = AxisType.NONE;
		mouseMode = MouseMode.NONE;
		selectedTick = null;
	}

	@Override
	public void createControl(Composite parent) {

		initShellAndContainer(parent, 3);
		initImage(1, 13);
		gc.setLineWidth(2);
		
		// Canvas event handling		
		canvas.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// SWT reports the left button as 1 and the right as 3. Text picking takes
				// precedence over every other mode, and in adding mode any non-left button leaves
				// the mode instead of deleting.
				final int LEFT = 1, RIGHT = 3;
				if (mouseMode == MouseMode.SELECTING_TEXT) {
					performSelectText(e.x,e.y);
				} else if (mouseMode == MouseMode.ADDING_TICK_HOR || mouseMode == MouseMode.ADDING_TICK_VER) {
					if (e.button == LEFT) {
						performAddTick(e.x, e.y);
					} else {
						mouseMode = MouseMode.NONE;
					}
				} else if (e.button == RIGHT) {
					performDeleteTick(e.x, e.y);
				} else {
					performSelectTick(e.x, e.y);
				}
			}
			@Override
			public void mouseUp(MouseEvent e) {
				// Returning early keeps the adding mode alive, so every further left click adds
				// another tick until a non-left click.
				if (mouseMode == MouseMode.ADDING_TICK_HOR || mouseMode == MouseMode.ADDING_TICK_VER) {
					return;
				}
				// Ends a text pick gesture, so the next pick may append the same labels again.
				if (mouseMode == MouseMode.SELECTING_TEXT || mouseMode == MouseMode.DRAG_SELECTING_TEXT) {
					usedLabels.clear();
				}
				mouseMode = MouseMode.NONE;
				// Clears transient messages such as "Deleting ticks." when the gesture ends.
				setMessage(null);
			}
		});
		canvas.addMouseMoveListener(new MouseMoveListener() {
			@Override
			public void mouseMove(MouseEvent e) {
				// Only modes entered on mouse down react to movement: a second click on the
				// selected tick, a right press, or the first click of a text pick.
				switch(mouseMode) {
				case DRAGGING_TICK:
					performDragTick(e.x, e.y);
					break;
				case DELETING_TICKS:
					performDeleteTick(e.x, e.y);
					break;
				case DRAG_SELECTING_TEXT:
					performSelectText(e.x, e.y);
					break;
				default:
					break;
				}
			}
		});
		
		//Options panel
		btnBottomXaxis = new Button(container, SWT.CHECK);
		btnBottomXaxis.setText("Bottom x axis");
		lblBXStatus = new Label(container, SWT.NONE);
		// The status label spans two grid rows and shows the icon chosen in updateAxisScaleGUI.
		lblBXStatus.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 2));
		comboPlotTypeBX = new Combo(container, SWT.READ_ONLY);
		comboPlotTypeBX.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		// Items are added in ScaleType.values() order, so a combo index equals the enum ordinal;
		// updateAxisScaleGUI and getAxisType both depend on this.
		for (ScaleType type : ScaleType.values()) {
			comboPlotTypeBX.add(type.name);
		}
		
		btnAddTicksBX = new Button(container, SWT.NONE);
		btnAddTicksBX.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnAddTicksBX.setText("Add ticks");
		btnRecalculateBX = new Button(container, SWT.NONE);
		btnRecalculateBX.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnRecalculateBX.setText("Recalculate");

		btnLeftYaxis = new Button(container, SWT.CHECK);
		btnLeftYaxis.setText("Left y axis");
		lblLYStatus = new Label(container, SWT.NONE);
		lblLYStatus.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 2));
		comboPlotTypeLY = new Combo(container, SWT.READ_ONLY);
		comboPlotTypeLY.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		for (ScaleType type : ScaleType.values()) {
			comboPlotTypeLY.add(type.name);
		}
		
		btnAddTicksLY = new Button(container, SWT.NONE);
		btnAddTicksLY.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnAddTicksLY.setText("Add ticks");
		btnRecalculateLY = new Button(container, SWT.NONE);
		btnRecalculateLY.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnRecalculateLY.setText("Recalculate");

		btnTopXaxis = new Button(container, SWT.CHECK);
		btnTopXaxis.setText("Top x axis");
		lblTXStatus = new Label(container, SWT.NONE);
		lblTXStatus.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 2));
		comboPlotTypeTX = new Combo(container, SWT.READ_ONLY);
		comboPlotTypeTX.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		for (ScaleType type : ScaleType.values()) {
			comboPlotTypeTX.add(type.name);
		}
		
		btnAddTicksTX = new Button(container, SWT.NONE);
		btnAddTicksTX.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnAddTicksTX.setText("Add ticks");
		btnRecalculateTX = new Button(container, SWT.NONE);
		btnRecalculateTX.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnRecalculateTX.setText("Recalculate");

		btnRightYaxis = new Button(container, SWT.CHECK);
		btnRightYaxis.setText("Right y axis");
		lblRYStatus = new Label(container, SWT.NONE);
		lblRYStatus.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 2));
		comboPlotTypeRY = new Combo(container, SWT.READ_ONLY);
		comboPlotTypeRY.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		for (ScaleType type : ScaleType.values()) { 
			comboPlotTypeRY.add(type.name);
		}
		btnAddTicksRY = new Button(container, SWT.NONE);
		btnAddTicksRY.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnAddTicksRY.setText("Add ticks");
		btnRecalculateRY = new Button(container, SWT.NONE);
		btnRecalculateRY.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnRecalculateRY.setText("Recalculate");

		Group grpEditTick = new Group(container, SWT.NONE);
		grpEditTick.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, false, true, 2, 1));
		grpEditTick.setLayout(new GridLayout(2, false));
		Label lblSelectedTickValue = new Label(grpEditTick, SWT.NONE);
		lblSelectedTickValue.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblSelectedTickValue.setText("Selected tick value:");
		txtTickValue = new Text(grpEditTick, SWT.BORDER);
		txtTickValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtTickValue.addTraverseListener(new TraverseListener() {
			@Override
			public void keyTraversed(TraverseEvent e) {
				// Return applies the value like the Change button; clearing doit cancels the
				// traversal so the key is consumed by the field.
				if (e.detail == SWT.TRAVERSE_RETURN) {
					changeTickValue();
					e.doit = false;
				}
			}
		});
		Button btnPickText = new Button(grpEditTick, SWT.NONE);
		btnPickText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnPickText.setText("Pick text from image");
		btnPickText.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Moves the caret to the start, dropping any selectAll selection; picked text is
				// appended to the existing content, not substituted for it.
				txtTickValue.setSelection(0);
				mouseMode = MouseMode.SELECTING_TEXT;
				setMessage("Selecting image text for axis tick.", IMessageProvider.INFORMATION);
			}
		});
		Button btnChangeTickValue = new Button(grpEditTick, SWT.NONE);
		btnChangeTickValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnChangeTickValue.setText("Change");
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		
		btnChangeTickValue.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				changeTickValue();
			}
		});
	    
		// Must run after every per-axis widget exists, because the getters return these fields.
		addActions();
	}
	
	/**
	 * Adds a new axis tick where the mouse was left clicked and selects it.
	 */
	protected void performAddTick(int x, int y) {
		// The new tick's orientation comes from the adding mode that the "Add ticks" button chose
		// for selectedAxis.
		selectedTick = new AxisTick();
		selectedTick.horizontalAxis = (mouseMode == MouseMode.ADDING_TICK_HOR);
		// Sets the tick position from the click and invalidates selectedAxis's scale, then the
		// tick joins that axis's list.
		performDragTick(x,y);
		plotProcessor.sd.getTicks(selectedAxis).add(selectedTick);
		updateTickValueGUI();
		// The text is selected so that typing replaces it; the value only applies after Change or
		// Return.
		txtTickValue.selectAll();
		txtTickValue.setFocus();
	}

	/**
	 * Sets the text and value for the currently selected tick,
	 * based on the current text in the text entry
	 */
	protected void changeTickValue() {
		if (selectedTick == null) {
			setMessage("No selected tick. First left click on a tick in the plot to select it.", IMessageProvider.WARNING);
		} else {
			// The field's content becomes the tick's text and value.
			selectedTick.setTextAndValue(txtTickValue.getText());
			setMessage("Changed tick value to \"" + selectedTick.text + "\".", IMessageProvider.INFORMATION);
			// Tick values feed the scale, so it is marked stale; its status shows the question
			// icon until it is recalculated.
			plotProcessor.sd.getScale(selectedAxis).invalidate();
			drawImage();
			updateAxisScaleGUI(selectedAxis);
		}
	}

	/**
	 * Selects the current tick where the mouse was left clicked; if the tick
	 * was already selected, enter drag mode.
	 */
	protected void performSelectTick(int x, int y) {
		AxisTick tick = getTickAtPos(x,y);
		
		// Second click initiates drag mode
		if (tick != null && tick == selectedTick) {
			mouseMode = MouseMode.DRAGGING_TICK;
		}
		
		// Clicking empty space clears the selection.
		selectedTick = tick;
		if(selectedTick != null) {
			setMessage("Selected tick \"" + selectedTick.text + "\". Click on the tick again and drag to move it.", IMessageProvider.INFORMATION);
			// Finds the axis whose list holds the tick. There is no break, so the last matching
			// axis in axes() order wins.
			for (AxisType axisType : AxisType.axes()) {
				if (plotProcessor.sd.getTicks(axisType).contains(tick)) {
					selectedAxis = axisType;
				}
			}
		} else {
			setMessage("No selected tick. First left click on a tick in the plot to select it.", IMessageProvider.WARNING);
		}
		updateTickValueGUI();
		txtTickValue.selectAll();
		txtTickValue.setFocus();
	}

	/**
	 * If there is a tick at the mouse location, delete it.
	 */
	protected void performDeleteTick(int x, int y) {
		// A right press enters DELETING_TICKS. mouseMove then calls this method for every
		// movement, so a right drag sweeps away every tick it passes until release.
		if (mouseMode != MouseMode.DELETING_TICKS) {
			setMessage("Deleting ticks.", IMessageProvider.INFORMATION);
			mouseMode = MouseMode.DELETING_TICKS;
		}

		// Delete any tick at this location
		AxisTick tick = getTickAtPos(x, y);
		if (tick == null) return;

		// Identify the selected tick's axis type and delete it
		for (AxisType axisType : AxisType.axes()) {
			// remove returns true only for the list that held the tick. The selection is cleared
			// even if a different tick was selected.
			if (plotProcessor.sd.getTicks(axisType).remove(tick)) {
				selectedTick = null;
				plotProcessor.sd.getScale(axisType).invalidate();
				updateAxisScaleGUI(axisType);
				updateTickValueGUI();
				drawImage();
			}
		}
	}

	/**
	 * Updates the tick text based on the currently selected tick
	 */
	private void updateTickValueGUI() {
		if (selectedTick == null) {
			txtTickValue.setText("");
		} else {
			txtTickValue.setText(selectedTick.text);
		}
	}

	/**
	 * Returns the first AxisTick of an enabled axis that has a marker at or adjacent
	 * to the supplied canvas location, or null if no such tick is found.
	 */ 
	protected AxisTick getTickAtPos(int x, int y) {
		// The first match wins, in axes() order and then list order. Ticks of disabled axes are
		// skipped, so hidden ticks cannot be picked, dragged or deleted.
		final int margin = 10; //Pixel tolerance around the tick
		for (AxisType axisType : AxisType.axes()) {
			Axis axis = plotProcessor.ad.getAxis(axisType);
			if (getAxisEnabledButton(axisType).getSelection()) {
				for (AxisTick tick : plotProcessor.sd.getTicks(axisType)) {
					if (tick.tickCloseTo(axis.line, x, y, margin)) {
						return tick;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Draws a marker for each axis tick in accordingly colored lines perpendicular
	 * to each of the enabled axes, and labeled these with their respective values.
	 */
	protected void drawTicks(AxisType axisType, int length, int color) {
		// Disabled axes draw nothing, matching getTickAtPos, which ignores them.
		if(!getAxisEnabledButton(axisType).getSelection()) return; 
		Axis axis = plotProcessor.ad.getAxis(axisType);
		AxisTickList ticks = plotProcessor.sd.getTicks(axisType);
		gc.setForeground(display.getSystemColor(color));
		for (AxisTick tick : ticks) {
			if (tick.horizontalAxis) {
				// For a horizontal axis the marker is vertical at x = tickPos, with the label
				// below it. Example: with length 5, y1 = 300 and tickPos 120, the line runs from
				// (120,295) to (120,305) and the text starts at (120,310).
				gc.drawLine((int) tick.tickPos, (int) axis.line.y1 - length, (int) tick.tickPos, (int) axis.line.y1 + length);
				gc.drawText(tick.text, (int) tick.tickPos, (int) axis.line.y1 + 2 * length);
			} else {
				// For a vertical axis the marker is horizontal at y = tickPos, with the label
				// 2*length pixels to the right of the axis line.
				gc.drawLine((int) axis.line.x1 - length, (int) tick.tickPos, (int) axis.line.x1 + length, (int) tick.tickPos);
				gc.drawText(tick.text, (int) axis.line.x1 + 2 * length, (int) tick.tickPos);
			}
		}
	}

	/**
	 * Repositions the selected tick at the mouse cursor and triggers a redraw
	 */
	protected void performDragTick(int x, int y) {
		// Only the coordinate along the axis is kept, so the tick slides along its axis line
		// whatever the other coordinate is.
		if (selectedTick.horizontalAxis) {
			selectedTick.tickPos = x;
		} else {
			selectedTick.tickPos = y;
		}
		// Callers must have set selectedTick and selectedAxis; the scale of selectedAxis is marked
		// stale after every move.
		plotProcessor.sd.getScale(selectedAxis).invalidate();
		drawImage();
		updateAxisScaleGUI(selectedAxis);
	}

	/**
	 * If there is a TextLabel at the current (x,y) location, adds it to the
	 * tick value input
	 */
	protected void performSelectText(int x, int y) {
		// Switching to the drag variant lets mouseMove keep picking while the button is held.
		mouseMode = MouseMode.DRAG_SELECTING_TEXT;
		final int margin = 5;
		for (TextLabel text : plotProcessor.td.textLabels) {
			// At most one label is taken per event, and labels already used are skipped. Sweeping
			// across labels "1" and then "5" therefore yields "15" rather than repeats.
			if (text.closeTo(x, y, margin) && !usedLabels.contains(text)) {
				addTextToTickValue(text.text);
				usedLabels.add(text);
				break;
			}
		}
	}

	/**
	 * Add the text to the current value.
	 */
	private void addTextToTickValue(String text) {
		// Appends rather than replaces, so several labels can build one value.
		txtTickValue.setText(txtTickValue.getText()+text);
		txtTickValue.setFocus();
	}

	/**
	 * Updates the status icons, enable check boxes and combos for all axes
	 */
	public void updateAxisScalesGUI() {
		// Runs in axes() order; since each warning overwrites the message, the last axis with a
		// warning is the one shown.
		for (AxisType axis : AxisType.axes()) {
			updateAxisScaleGUI(axis);
		}
	}

	/**
	 * Updates the status icon, enable check box and combo for the specified axis
	 */
	private void updateAxisScaleGUI(AxisType axis) {
		String iconfile;
		AxisScale scale = plotProcessor.sd.getScale(axis);
		ScaleType scaleType = scale.getScaleType();

		Button axisEnabledButton = getAxisEnabledButton(axis);
		String warningMessage = null;

		// The icon is chosen by precedence. A stale scale shows a question mark. An unknown type
		// shows a cross, with a message only if the axis is enabled. A categorical scale shows the
		// category icon without checking warnings. A warning shows the warning icon and message,
		// even for a disabled axis. Anything else shows a check.
		if(!scale.isUpToDate()) {
			iconfile ="/question.png";
		} else if (scaleType == ScaleType.UNKNOWN) {
			iconfile ="/cross.png";
			if (axisEnabledButton.getSelection()) {
				warningMessage = "The " + axis.name + " axis scale unknown. Please check that all axis ticks are correct."; 
			}
		} else if (scaleType == ScaleType.CATEGORICAL) {
			iconfile ="/category.png";
		} else if (scale.hasWarning()) {
			iconfile ="/warning.png";
			warningMessage = "The " + axis.name + " axis scale has a warning. Please check that all axis ticks are correct.";
		} 
		else {
			iconfile ="/check.png";
		}
		getStatusLabel(axis).setImage(SWTResourceManager.getImage(EditScalePage.class, iconfile));

		// Only an up-to-date scale drives the checkbox, so editing ticks does not switch off an
		// axis whose scale is stale.
		if(scale.isUpToDate()) {
			axisEnabledButton.setSelection(scale.hasScale());
		}
		// Relies on the combo items being in ScaleType order.
		getAxisTypeCombo(axis).select(scaleType.ordinal());

		// Only warnings replace the page message; otherwise the previous message stays.
		if (warningMessage != null)
			setMessage(warningMessage, IMessageProvider.WARNING);
	}

	/**
	 * Adds listeners and actions to the widgets for the various axes.
	 */
	private void addActions() {
		for (AxisType axis : AxisType.axes()){

			// Toggle axis usage
			Button btnAxisEnabled = getAxisEnabledButton(axis);
			// Toggling an axis only redraws; its scale is reset or recalculated later in
			// updateAllScales.
			btnAxisEnabled.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					drawImage();
				}
			});

			// Add tick
			Button btnAddTicks = getAddTicksButton(axis);
			btnAddTicks.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Bottom and top axes are horizontal, so their ticks are positioned by x; the
					// left and right axes use y.
					mouseMode = ((axis == AxisType.BOTTOM_X || axis == AxisType.TOP_X) ?
							MouseMode.ADDING_TICK_HOR : MouseMode.ADDING_TICK_VER);
					// The axis is enabled automatically, because ticks on disabled axes are
					// neither drawn nor hit-tested.
					if (!btnAxisEnabled.getSelection()) {
						btnAxisEnabled.setSelection(true);
						drawImage();
					}
					selectedAxis = axis;
					setMessage("Adding ticks to " + axis.name + " axis. Specify a tick value and click Change to set it.", IMessageProvider.INFORMATION);
				}
			});

			// Recalculate axis scale
			Button btnRecalculate = getRecalculateButton(axis);
			btnRecalculate.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					plotProcessor.sd.updateScaleFromTicks(axis);
					setMessage("Recalculated " + axis.name + " axis.", IMessageProvider.INFORMATION);
					updateAxisScaleGUI(axis);
					drawImage();
				}
			});

			// Change scale type
			Combo combo = getAxisTypeCombo(axis);
			combo.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Refits the axis to the chosen scale type; the size of the returned list is
					// shown in brackets in the message.
					AxisTickList list = plotProcessor.sd.fitAxisScale(axis, getAxisType(combo));
					int num = list.size();
					setMessage("Choose new scale type for " + axis.name + " axis. [" + num + "]", IMessageProvider.INFORMATION);
					updateAxisScaleGUI(axis);
					drawImage();
				}
			});
		}
	}

	/**
	 * Returns the on/off button widget for the specified axis
	 */
	protected Button getAxisEnabledButton(AxisType axis) {
		// Callers must pass one of the four axes, since any other value returns null.
		switch(axis) {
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

	/**
	 * Returns the "add ticks" button widget for the specified axis
	 */
	protected Button getAddTicksButton(AxisType axis) {
		switch(axis) {
		case BOTTOM_X:
			return btnAddTicksBX;
		case TOP_X:
			return btnAddTicksTX;
		case LEFT_Y:
			return btnAddTicksLY;
		case RIGHT_Y:
			return btnAddTicksRY;
		default:
			return null;
		}
	}

	/**
	 * Returns the combo box widget for the specified axis
	 */
	protected Combo getAxisTypeCombo(AxisType axis) {
		switch(axis) {
		case BOTTOM_X:
			return comboPlotTypeBX;
		case TOP_X:
			return comboPlotTypeTX;
		case LEFT_Y:
			return comboPlotTypeLY;
		case RIGHT_Y:
			return comboPlotTypeRY;
		default:
			return null;
		}
	}


	/**
	 * Returns the ScaleType specified by the supplied combo box
	 */
	protected ScaleType getAxisType(Combo axisTypeCombo) {
		// Requires a selection: getSelectionIndex returns -1 when nothing is selected, which is
		// not a valid array index.
		return ScaleType.values()[axisTypeCombo.getSelectionIndex()];
	}

	/**
	 * Returns the recalculate button widget for the specified axis
	 */
	protected Button getRecalculateButton(AxisType axis) {
		switch(axis) {
		case BOTTOM_X:
			return btnRecalculateBX;
		case TOP_X:
			return btnRecalculateTX;
		case LEFT_Y:
			return btnRecalculateLY;
		case RIGHT_Y:
			return btnRecalculateRY;
		default:
			return null;
		}
	}

	/**
	 * Returns the status indicator label widget corresponding to the specified axis
	 */
	protected Label getStatusLabel(AxisType axis) {
		switch(axis) {
		case BOTTOM_X:
			return lblBXStatus;
		case TOP_X:
			return lblTXStatus;
		case LEFT_Y:
			return lblLYStatus;
		case RIGHT_Y:
			return lblRYStatus;
		default:
			return null;
		}
	}

	/**
	 * Resets the scales of disabled axes and recalculates the scales of
	 * enabled axes that are not up to date.
	 */
	protected void updateAllScales() {
		// Disabled axes are reset so that getNumAxesWithScales does not count them. Stale enabled
		// axes are refitted from their ticks, and up-to-date ones are left as chosen.
		for (AxisType axis : AxisType.axes()) {
			AxisScale scale = plotProcessor.sd.getScale(axis);
			if(!getAxisEnabledButton(axis).getSelection()) {
				scale.reset();
			} else if (!scale.isUpToDate()) {
				plotProcessor.sd.updateScaleFromTicks(axis);
			} 
		}
	}

	/**
	 * Returns true if and only if there are no axis scale warnings for enabled axes
	 */
	protected boolean enabledAxesHaveNoWarnings() {
		for (AxisType axis : AxisType.axes()) {
			// Warnings on disabled axes are ignored.
			if (getAxisEnabledButton(axis).getSelection() && plotProcessor.sd.getScale(axis).hasWarning()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the number of AxisScales set to a scale type with an assigned scale
	 */
	protected int getNumAxesWithScales() {
		int num = 0;
		for (AxisType axis : AxisType.axes()) {
			// Counts every axis without checking the enable button; this relies on updateAllScales
			// having reset the disabled ones first.
			if (plotProcessor.sd.getScale(axis).hasScale()) {
				num++;
			}
		}
		return num;
	}
	
	@Override
	protected void drawImageComponents() {
		//Add axis ticks
		for(AxisType axis : AxisType.axes()) {
			// Called during image drawing to overlay red tick markers with a half-length of 5
			// pixels.
			drawTicks(axis, 5, SWT.COLOR_RED);
		}
	}
	
	@Override
	protected void updatePage() {
		// Status widgets are refreshed before the image is redrawn.
		updateAxisScalesGUI();
		updateImage();
	}

	@Override
	protected boolean blockGoToNext() {
		// Recalculates first so that the warning and count checks reflect the current ticks.
		updateAllScales();
		if(!enabledAxesHaveNoWarnings()) {
			// openQuestion returns true for Yes, and the negation turns Yes into "do not block".
			// Accepting the warnings returns at once, so the axis count questions are skipped.
			return !MessageDialog.openQuestion(this.getShell(),
					"Axis scale warning", 
					"One or more axis scales still have warnings. Would you like to continue anyway?");
		}
		int nAxisScales = getNumAxesWithScales();
		// Two or more scaled axes with no warnings fall through to false, and the page advances
		// without a prompt.
		if(nAxisScales == 0) {
			return !MessageDialog.openQuestion(this.getShell(),
					"Axis scale warning", 
					"No axes are enabled. No data will be output. Would you like to continue anyway?");		
		} else if(nAxisScales == 1) {
			return !MessageDialog.openQuestion(this.getShell(),
					"Axis scale warning", 
					"Only one axis is enabled. Output data will be one-dimensional. Would you like to continue anyway?");		
		}
		return false;
	}

		
	/**
	 * The drag variants are entered on mouse down and react in mouseMove; the adding modes persist
	 * across mouse up.
	 */
	static private enum MouseMode {
		NONE, SELECTING_TICK, DRAGGING_TICK, ADDING_TICK_HOR, ADDING_TICK_VER, DELETING_TICKS, SELECTING_TEXT, DRAG_SELECTING_TEXT;
	}
}
