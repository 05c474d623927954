/*
 * Lets the user edit a plotly MapLayout's style, center and zoom in a modal, resizable SWT dialog.
 * The constructor keeps the given layout, or a default built one if none is given, and
 * createContents fills the widgets from it. The layout is only read, never changed. On OK,
 * updateResult builds a new MapLayout from the widgets into result, which open() returns after its
 * event loop ends; Cancel leaves result null. Latitude and longitude are held in the spinners as
 * whole tenths of a degree.
 */
package com.bribemex.edelweiss.gui.dialog.plot;

import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

import tech.tablesaw.plotly.components.MapLayout;

/**
 * A dialog for map properties.
 */
public class MapDialog extends Dialog {
    
    /**
     * Source of the initial widget values only.
     */
    protected MapLayout editing;
    
    protected MapLayout result;
    
    /* Widgets */
    protected Shell shell;
    private Combo cmbStyle;
    private Spinner spnrCenterLat;
    private Spinner spnrCenterLong;
    private Spinner spnrZoom;

    /**
     * Create the dialog.
     * @param parent Parent shell.
     * @param map Map layout to edit.
     */
    public MapDialog(Shell parent, MapLayout map) {
        super(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.RESIZE);
        setText("Map");
        // A null argument is replaced by a default layout, so createContents can always read
        // style, center and zoom.
        editing = map;
        if (editing == null)
            editing = MapLayout.builder().build();
    }
    
    /**
     * Open the dialog.
     * @return New plotly MapLayout object, or null if the dialog was cancelled.
     */
    public MapLayout open() {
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
        shell.setText(getText());
        shell.setImage(Icons.get(Icons.ID.MAP));
        
        // The options group spans both columns, leaving OK and Cancel side by side beneath it.
        shell.setLayout(new GridLayout(2, false));
        
        Group grpMapLayoutOptions = new Group(shell, SWT.NONE);
        grpMapLayoutOptions.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        grpMapLayoutOptions.setText("Map layout options");
        grpMapLayoutOptions.setLayout(new GridLayout(5, false));
        
        Label lblStyle = new Label(grpMapLayoutOptions, SWT.NONE);
        lblStyle.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
        lblStyle.setText("Style:");
        
        cmbStyle = new Combo(grpMapLayoutOptions, SWT.READ_ONLY);
        cmbStyle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
        
        // Names go in the same order as MapLayout.STYLES, because the combo's selection index
        // picks the style both here and in updateResult.
        for (String styleName : MapLayout.STYLE_NAMES)
            cmbStyle.add(styleName);
        
        int idx = Utils.indexOf(MapLayout.STYLES, editing.style);
        // A negative index, meaning the current style was not found, leaves the combo with nothing
        // selected.
        if (idx >= 0)
            cmbStyle.select(idx);
        
        Label lblCenter = new Label(grpMapLayoutOptions, SWT.NONE);
        lblCenter.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
        lblCenter.setText("Center:");
        
        spnrCenterLat = new Spinner(grpMapLayoutOptions, SWT.BORDER);
        spnrCenterLat.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        // With one decimal digit the spinner shows its integer value divided by ten, so -900..900
        // covers -90.0 to 90.0 degrees.
        spnrCenterLat.setMaximum(900);
        spnrCenterLat.setMinimum(-900);
        spnrCenterLat.setDigits(1);
        // The cast truncates toward zero, so 45.67 becomes 456 and shows 45.6; SWT moves values
        // outside the spinner's range to the nearest bound.
        spnrCenterLat.setSelection((int) (10.0 * editing.centerLat));
        
        Label lblCenterLat = new Label(grpMapLayoutOptions, SWT.NONE);
        lblCenterLat.setText("°N     ");
        
        spnrCenterLong = new Spinner(grpMapLayoutOptions, SWT.BORDER);
        spnrCenterLong.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        // Same tenths scaling: -1800..1800 covers -180.0 to 180.0 degrees.
        spnrCenterLong.setMaximum(1800);
        spnrCenterLong.setMinimum(-1800);
        spnrCenterLong.setDigits(1);
        spnrCenterLong.setSelection((int) (10.0 * editing.centerLong));
    
        Label lblCenterLong = new Label(grpMapLayoutOptions, SWT.NONE);
        lblCenterLong.setText("°E");
        
        Label lblZoomLevel = new Label(grpMapLayoutOptions, SWT.NONE);
        lblZoomLevel.setText("Zoom level:");
        
        spnrZoom = new Spinner(grpMapLayoutOptions, SWT.BORDER);
        spnrZoom.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        // The minimum stays at the Spinner default of 0, so zoom runs from 0 to 24.
        spnrZoom.setMaximum(24);
        spnrZoom.setSelection(editing.zoom);
        
        // With the label and spinner, these three empty labels complete the five-cell zoom row.
        new Label(grpMapLayoutOptions, SWT.NONE);
        
        new Label(grpMapLayoutOptions, SWT.NONE);
        
        new Label(grpMapLayoutOptions, SWT.NONE);
        
        Button btnOk = new Button(shell, SWT.NONE);
        btnOk.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        btnOk.setText("OK");
        btnOk.setImage(Icons.get(Icons.ID.OK));
        btnOk.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                try {
                    updateResult();
                    shell.close();
                }
                catch (Exception e) {
                    Message.showAndLogError(shell, e, "Couldn't update the map layout.");
                }
            }
        });
        
        Button btnCancel = new Button(shell, SWT.NONE);
        btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        btnCancel.setText("Cancel");
        btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
        btnCancel.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                try {
                    shell.close();
                }
                catch (Exception e) {
                    Message.showAndLogError(shell, e, "An error occurred while closing the window.");
                }
            }
        });
        shell.setDefaultButton(btnOk);
        shell.pack();
    }
    
    protected void updateResult() {
        // With no style selected, getSelectionIndex is -1 and the array access throws; the OK
        // handler catches this, shows the error and keeps the dialog open. The centers are scaled
        // back by dividing by 10.0, so 456 becomes 45.6.
        result = MapLayout.builder()
                .style(MapLayout.STYLES[cmbStyle.getSelectionIndex()])
                .center(spnrCenterLat.getSelection() / 10.0, spnrCenterLong.getSelection() / 10.0)
                .zoom(spnrZoom.getSelection())
                .build();
    }
    
    /**
     * Opens a dialog for the given layout, or a default one for null, and blocks; returns a new
     * MapLayout, or null if cancelled.
     */
    public static MapLayout getMapLayout(Shell parent, MapLayout map) {
        return new MapDialog(parent, map).open();
    }
}
