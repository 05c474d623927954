/*
 * Lets the user edit a plot legend's title, border, orientation and position in a modal SWT
 * dialog. The constructor builds a separate Legend object from the argument, and createContents
 * sets every widget from it. open() runs the event loop until the shell is disposed. On OK,
 * updateResult writes the widget state back into that object and stores it in result; Cancel or
 * closing the window leaves result null. Sixteen radio buttons stand for every pairing of the
 * legend's horizontal and vertical positions, and getLegend wraps construction and open in one
 * call.
 */
package com.bribemex.edelweiss.gui.dialog.plot;

import com.bribemex.edelweiss.core.Legend;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class LegendDialog extends Dialog {
    
    /* Internal */
    protected Legend editing;
    
    /* Return value */
    protected Legend result;
    
    /* Widgets */
    protected Shell shell;
    private Text txtTitle;
    private Button btnBorder;
    /**
     * Only btnHorizontal is read back in updateResult; btnVertical shares its group, so SWT's
     * radio behaviour keeps exactly one of the pair selected and deselecting horizontal means
     * vertical.
     */
    private Button btnVertical;
    private Button btnHorizontal;
    /**
     * The sixteen position buttons form a grid: rows top, center, bottom and below-plot by columns
     * left, center, right and right-of-plot. Each button maps to one (posX, posY) pair, with
     * OUTSIDE meaning the right-of-plot column or the below-plot row.
     */
    private Button btnTopLeft;
    private Button btnTopCenter;
    private Button btnTopRight;
    private Button btnTopRightOfPlot;
    private Button btnCenterLeft;
    private Button btnTrueCenter;
    private Button btnCenterRight;
    private Button btnCenterRightOfPlot;
    private Button btnBottomLeft;
    private Button btnBottomCenter;
    private Button btnBottomRight;
    private Button btnBottomRightOfPlot;
    private Button btnBelowPlotLeft;
    private Button btnBelowPlotCenter;
    private Button btnBelowPlotRight;
    private Button btnBelowAndRightOfPlot;
    
    /**
     * Create the dialog.
     * @param parent Parent shell.
     * @param legend Legend object to modify. (Not null!)
     */
    public LegendDialog(Shell parent, Legend legend) {
        // APPLICATION_MODAL blocks input to the application's other windows while the dialog is
        // open; createContents passes these style bits on to the shell through getStyle().
        super(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
        setText("Legend");
        // Widgets read from and write to this new object rather than to the argument, so changes
        // only reach the caller through the return value of open().
        editing = new Legend(legend);
    }
    
    /**
     * Open the dialog.
     * @return Modified copy of the Legend object, or null if the dialog was cancelled.
     */
    public Legend open() {
        // The shell field only exists after createContents, so it has to run before the shell is
        // opened or laid out.
        createContents();
        shell.open();
        shell.layout();
        Display display = getParent().getDisplay();
        // readAndDispatch returns false when no events are queued, and sleep then waits for the
        // next one; the loop ends once the OK or Cancel handler closes, and thereby disposes, the
        // shell.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        // Null unless updateResult completed, because result is assigned nowhere else.
        return result;
    }
    
    /**
     * Create contents of the dialog.
     */
    private void createContents() {
        shell = new Shell(getParent(), getStyle());
        shell.setText(getText());
        shell.setImage(Icons.get(Icons.ID.LEGEND));
        
        // Two equal columns: the title group sits top left, the position group spans two rows on
        // the right, orientation sits under the title, and OK and Cancel share the last row.
        shell.setLayout(new GridLayout(2, true));

//////////////////////////////////////////
//  TITLE
        
        // Main group
        Group grpTitle = new Group(shell, SWT.NONE);
        grpTitle.setText("Title");
        grpTitle.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        grpTitle.setLayout(new GridLayout(1, false));
            
        /* Title */
        txtTitle = new Text(grpTitle, SWT.BORDER);
        txtTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        // SWT's Text.setText rejects null, so the legend's title must be non-null when the dialog
        // opens.
        txtTitle.setText(editing.title);
        
        /* Border */
        btnBorder = new Button(grpTitle, SWT.CHECK);
        btnBorder.setText("Border");
        // The border is reduced to on/off: any positive width checks the box, and on OK the width
        // is written back as 1 or 0, so a width of 3 left checked becomes 1.
        btnBorder.setSelection((editing.borderWidth > 0));

//////////////////////////////////////////
//  POSITION
        
        Group grpPosition = new Group(shell, SWT.NONE);
        // Five columns: three for the in-plot positions, one for the vertical separator and one
        // for the right-of-plot column. Widgets fill cells left to right in creation order, so the
        // order below is what places each button.
        grpPosition.setLayout(new GridLayout(5, false));
        grpPosition.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 2));
        grpPosition.setText("Position");
                
        /* Top left */
        btnTopLeft = new Button(grpPosition, SWT.RADIO);
        
        /* Top center */
        btnTopCenter = new Button(grpPosition, SWT.RADIO);
        
        /* Top right */
        btnTopRight = new Button(grpPosition, SWT.RADIO);
        
        /* Separator right */
        Label lblSeparatorRight = new Label(grpPosition, SWT.VERTICAL | SWT.SEPARATOR);
        // Spanning three rows, the separator takes column 4 in the top, center and bottom rows, so
        // each ...RightOfPlot button created after a row's third button lands in column 5. The
        // zero height hint keeps the separator from asking for height of its own; FILL stretches
        // it across the rows.
        GridData gd_lblRight = new GridData(SWT.CENTER, SWT.FILL, false, false, 1, 3);
        gd_lblRight.heightHint = 0;
        lblSeparatorRight.setLayoutData(gd_lblRight);
        
        // The position buttons carry no text; their meaning comes only from their cell in the
        // grid.
        btnTopRightOfPlot = new Button(grpPosition, SWT.RADIO);
        
        /* Center left */
        btnCenterLeft = new Button(grpPosition, SWT.RADIO);
    
        /* True center */
        btnTrueCenter = new Button(grpPosition, SWT.RADIO);
        
        /* Center right */
        btnCenterRight = new Button(grpPosition, SWT.RADIO);
        
        btnCenterRightOfPlot = new Button(grpPosition, SWT.RADIO);
        
        /* Bottom left */
        btnBottomLeft = new Button(grpPosition, SWT.RADIO);
        
        /* Bottom center */
        btnBottomCenter = new Button(grpPosition, SWT.RADIO);
        
        /* Bottom right */
        btnBottomRight = new Button(grpPosition, SWT.RADIO);
        
        btnBottomRightOfPlot = new Button(grpPosition, SWT.RADIO);
        
        /* Separator bottom */
        Label lblSeparatorBottom = new Label(grpPosition, SWT.HORIZONTAL | SWT.SEPARATOR);
        // The horizontal separator spans the three in-plot columns of the fourth row, and the zero
        // width hint keeps it from widening those columns.
        GridData gd_lblBottom = new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1);
        gd_lblBottom.widthHint = 0;
        lblSeparatorBottom.setLayoutData(gd_lblBottom);
        
        /* Empty */
        new Label(grpPosition, SWT.NONE);
        // These two empty labels fill columns 4 and 5 of the separator row, so btnBelowPlotLeft
        // starts a new row in column 1.
        new Label(grpPosition, SWT.NONE);
        
        btnBelowPlotLeft = new Button(grpPosition, SWT.RADIO);
        
        btnBelowPlotCenter = new Button(grpPosition, SWT.RADIO);
        
        btnBelowPlotRight = new Button(grpPosition, SWT.RADIO);
        
        /* Empty */
        new Label(grpPosition, SWT.NONE);
        
        // The empty label before it keeps the separator column blank, so this button lines up
        // under the right-of-plot column.
        btnBelowAndRightOfPlot = new Button(grpPosition, SWT.RADIO);
                
/////////////////////////////////////////////
//  ORIENTATION

        Group grpOrientation = new Group(shell, SWT.NONE);
        grpOrientation.setText("Orientation");
        grpOrientation.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        grpOrientation.setLayout(new GridLayout(2, false));
        
        /* HORIZONTAL */
        btnHorizontal = new Button(grpOrientation, SWT.RADIO);
        btnHorizontal.setText("Horizontal");
        // Orientation is stored as a single boolean, so exactly one of the two radios starts out
        // selected.
        btnHorizontal.setSelection(editing.horizontal);
        
        /* VERTICAL */
        btnVertical = new Button(grpOrientation, SWT.RADIO);
        btnVertical.setText("Vertical");
        btnVertical.setSelection(!editing.horizontal);

////////////////////////////////////////////
//  POSITION

        switch (editing.posX) {
            // The outer switch on posX picks the column and the inner switch on posY picks the
            // row; for example posX RIGHT with posY OUTSIDE selects btnBelowPlotRight. A value
            // matching no case leaves every position button unselected.
            case LEFT: {
                switch (editing.posY) {
                    case TOP: {
                        btnTopLeft.setSelection(true);
                        break;
                    }
                    case CENTER: {
                        btnCenterLeft.setSelection(true);
                        break;
                    }
                    case BOTTOM: {
                        btnBottomLeft.setSelection(true);
                        break;
                    }
                    case OUTSIDE: {
                        btnBelowPlotLeft.setSelection(true);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case CENTER: {
                switch (editing.posY) {
                    case TOP: {
                        btnTopCenter.setSelection(true);
                        break;
                    }
                    case CENTER: {
                        btnTrueCenter.setSelection(true);
                        break;
                    }
                    case BOTTOM: {
                        btnBottomCenter.setSelection(true);
                        break;
                    }
                    case OUTSIDE: {
                        btnBelowPlotCenter.setSelection(true);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case RIGHT: {
                switch (editing.posY) {
                    case TOP: {
                        btnTopRight.setSelection(true);
                        break;
                    }
                    case CENTER: {
                        btnCenterRight.setSelection(true);
                        break;
                    }
                    case BOTTOM: {
                        btnBottomRight.setSelection(true);
                        break;
                    }
                    case OUTSIDE: {
                        btnBelowPlotRight.setSelection(true);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case OUTSIDE: {
                switch (editing.posY) {
                    case TOP: {
                        btnTopRightOfPlot.setSelection(true);
                        break;
                    }
                    case CENTER: {
                        btnCenterRightOfPlot.setSelection(true);
                        break;
                    }
                    case BOTTOM: {
                        btnBottomRightOfPlot.setSelection(true);
                        break;
                    }
                    case OUTSIDE: {
                        btnBelowAndRightOfPlot.setSelection(true);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // All position buttons share grpPosition, so selecting one at most makes SWT's radio
            // handling keep the rest cleared.
            default:
                break;
        }
        
////////////////////////////////////////////////
//  OK
        
        Button btnOk = new Button(shell, SWT.NONE);
        // OK and Cancel take the two columns of the bottom row of the shell's grid.
        btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        btnOk.setText("OK");
        btnOk.setImage(Icons.get(Icons.ID.OK));
        btnOk.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                // If updateResult throws, close is skipped: the dialog stays open with the error
                // shown, and result stays null because it is assigned only at the end of
                // updateResult.
                try {
                    updateResult();
                    shell.close();
                }
                catch (Exception e) {
                    Message.showAndLogError(shell, e, "Couldn't update the plot legend.");
                }
            }
        });
        // Pressing Enter in the dialog triggers OK.
        shell.setDefaultButton(btnOk);
        shell.pack();
        
//////////////////////////////////////
//  CANCEL
        
        Button btnCancel = new Button(shell, SWT.NONE);
        btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        btnCancel.setText("Cancel");
        btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
        btnCancel.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                try {
                    // Closing without calling updateResult leaves result null, which open()
                    // returns to signal a cancel.
                    shell.close();
                }
                catch (Exception e) {
                    Message.showAndLogError(shell, e, "An error occurred while closing the window.");
                }
            }
        });
    }
    
    /**
     * Update the result value depending on the GUI's state.
     */
    protected void updateResult() {
        /* Title */
        editing.title = txtTitle.getText();
        
        /* Border width (0/1) */
        editing.borderWidth = (btnBorder.getSelection() ? 1 : 0);
        
        /* Orientation */
        editing.horizontal = btnHorizontal.getSelection();
        
        /* Left, center, or right */
        if (btnTopLeft.getSelection()
                || btnCenterLeft.getSelection()
                || btnBottomLeft.getSelection()
                || btnBelowPlotLeft.getSelection()) {
            // Each chain checks one column's or one row's four buttons. If no position button is
            // selected, no branch matches and posX and posY keep the values the legend had when
            // the dialog opened.
            editing.posX = Legend.PosX.LEFT;
        } else if (btnTopCenter.getSelection()
                || btnTrueCenter.getSelection()
                || btnBottomCenter.getSelection()
                || btnBelowPlotCenter.getSelection()) {
            editing.posX = Legend.PosX.CENTER;
        } else if (btnTopRight.getSelection()
                || btnCenterRight.getSelection()
                || btnBottomRight.getSelection()
                || btnBelowPlotRight.getSelection()) {
            editing.posX = Legend.PosX.RIGHT;
        } else if (btnTopRightOfPlot.getSelection()
                || btnCenterRightOfPlot.getSelection()
                || btnBottomRightOfPlot.getSelection()
                || btnBelowAndRightOfPlot.getSelection()) {
            editing.posX = Legend.PosX.OUTSIDE;
        }
        
        /* Top, center, or bottom */
        if (btnTopLeft.getSelection()
                || btnTopCenter.getSelection()
                || btnTopRight.getSelection()
                || btnTopRightOfPlot.getSelection()) {
            editing.posY = Legend.PosY.TOP;
        } else if (btnCenterLeft.getSelection()
                || btnTrueCenter.getSelection()
                || btnCenterRight.getSelection()
                || btnCenterRightOfPlot.getSelection()) {
            editing.posY = Legend.PosY.CENTER;
        } else if (btnBottomLeft.getSelection()
                || btnBottomCenter.getSelection()
                || btnBottomRight.getSelection()
                || btnBottomRightOfPlot.getSelection()) {
            editing.posY = Legend.PosY.BOTTOM;
        } else if (btnBelowPlotLeft.getSelection()
                || btnBelowPlotCenter.getSelection()
                || btnBelowPlotRight.getSelection()
                || btnBelowAndRightOfPlot.getSelection()) {
            // For example, btnBelowAndRightOfPlot makes both chains choose OUTSIDE, while
            // btnCenterRightOfPlot gives posX OUTSIDE and posY CENTER.
            editing.posY = Legend.PosY.OUTSIDE;
        }
        // Set last, so result is only non-null once every field has been written. It is the
        // editing object itself, not a further copy.
        result = editing;
    }
    
    /**
     * Opens a dialog for the given legend and blocks until it closes; returns the edited legend,
     * or null if cancelled.
     */
    public static Legend getLegend(Shell parent, Legend legend) {
        return new LegendDialog(parent, legend).open();
    }
}
