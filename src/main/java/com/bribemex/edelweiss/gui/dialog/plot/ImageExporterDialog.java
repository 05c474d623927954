/*
 * Shows a resizable dialog that configures an ImageExporter for an ExportPlotAsImage action. It
 * sets the output target (clipboard, upload or a file in a chosen format), a size preset with
 * custom width and height, and shows a preview of the first input plot in an embedded browser.
 * getImageExporter builds the dialog and calls open, which creates the widgets and runs the event
 * loop until the shell is disposed. createExporterFromGUI turns the current widget values into a
 * new ImageExporter. Preview passes one to previewImage, while Export passes one to updateResult,
 * which stores it on the action and, for Upload, exports and uploads every input plot as PNG.
 */
package com.bribemex.edelweiss.gui.dialog.plot;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.ELNUploader;
import com.bribemex.edelweiss.core.Plot;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.IncompatibleItemException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.UploadDialog;
import com.bribemex.edelweiss.gui.imageexport.ImageExporter;
import com.bribemex.edelweiss.gui.imageexport.ImageSize;
import com.bribemex.edelweiss.workflow.plot.ExportPlotAsImage;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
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

public class ImageExporterDialog extends Dialog 
{
	protected ExportPlotAsImage editing;   
	protected ExportPlotAsImage result;
	/**
	 * Settings used to seed the widgets; Export replaces it with an exporter built from the
	 * widgets.
	 */
	protected ImageExporter exporter;
    protected Shell shell;

	private Spinner spnWidth;
	private Spinner spnHeight;
	private Combo comboImageFormat;
	private Combo comboSize;
	private Button btnSaveFile;
	private Button btnCopyToClipboard;
	private Button btnUpload;
	private Browser browserPreview;
	private Group grpOutput;
	private Group grpSize;
	private Group grpPreview;
    
    public ImageExporterDialog(Shell parent, ExportPlotAsImage action) 
    {
        super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        setText("Export plot as image");
        editing = action;
        exporter = editing.getImageExporter();
        // An action without an exporter gets a default one, so the widget setup below can read a
        // format, a clipboard flag and a size from it.
        if (exporter == null)
        	exporter = new ImageExporter();
    }

    public ExportPlotAsImage open()
    {
    	createContents();
        shell.open();
        shell.layout();
        Display display = getParent().getDisplay();
        
		while (!shell.isDisposed()) 
		{
			if (!display.readAndDispatch()) 
				display.sleep();
		}
		return result;
    }

    private void createContents() {
        // Uses a fixed resizable style rather than the constructor's style, so the window can be
        // resized and the preview group grows with it.
        shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE);
        shell.setText(getText());
        shell.setImage(Icons.get(Icons.ID.EXPORT_IMAGE));
        shell.setLayout(new GridLayout(3, false));
        
        // Shared by all three radios. SWT fires it for both the button losing and the one gaining
        // selection, and it reads only btnSaveFile, so the outcome is the same whichever fired.
        SelectionAdapter radioListener = new SelectionAdapter() {
        	@Override
            public void widgetSelected(final SelectionEvent event) {
        		try 
				{
        			if (btnSaveFile.getSelection())
        				comboImageFormat.setEnabled(true);
        			else
        			{
        				// Clipboard and Upload are tied to PNG: the combo shows PNG and is locked,
        				// and uploadImage sets PNG again regardless of the combo.
        				comboImageFormat.select(ImageExporter.Format.PNG.ordinal());
        				comboImageFormat.setEnabled(false);
        			}
				} 
        		catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't update the image size.");
				}
            }
        };
        
        grpOutput = new Group(shell, SWT.NONE);
        grpOutput.setText("Output");
        grpOutput.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 3, 1));
        // Four columns keep the clipboard, upload and save radios and the format combo on one row.
        grpOutput.setLayout(new GridLayout(4, false));
        
        btnCopyToClipboard = new Button(grpOutput, SWT.RADIO);
        btnCopyToClipboard.setText("Copy to clipboard");
        btnCopyToClipboard.addSelectionListener(radioListener);
        
        btnUpload = new Button(grpOutput, SWT.RADIO);
        btnUpload.setText("Upload");
        btnUpload.addSelectionListener(radioListener);
        
        btnSaveFile = new Button(grpOutput, SWT.RADIO);
        btnSaveFile.setText("Save file:");
        btnSaveFile.addSelectionListener(radioListener);
        
        comboImageFormat = new Combo(grpOutput, SWT.READ_ONLY);
        comboImageFormat.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        // Formats are added in enum order, so the combo index equals the Format ordinal that
        // createExporterFromGUI reads back.
        for(ImageExporter.Format format : ImageExporter.Format.values())
        	comboImageFormat.add(format.name);
        comboImageFormat.select(exporter.getFormat().ordinal());

        // Restores the stored target and disables the format combo by hand, since setSelection
        // fires no event. Upload is never restored because the exporter only records clipboard or
        // not.
        if (exporter.isClipboard())
        {
        	btnCopyToClipboard.setSelection(true);
        	comboImageFormat.setEnabled(false);
        }
        else
        	btnSaveFile.setSelection(true);
        
        grpSize = new Group(shell, SWT.NONE);
        grpSize.setText("Size");
        grpSize.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 3, 1));
        // Five columns put the size combo, width label and spinner, and height label and spinner
        // on one row.
        grpSize.setLayout(new GridLayout(5, false));
        
        comboSize = new Combo(grpSize, SWT.READ_ONLY);
        comboSize.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        for(ImageSize.Size size : ImageSize.Size.values())
        	comboSize.add(size.name);
        comboSize.addSelectionListener(new SelectionAdapter() {
        	@Override
            public void widgetSelected(final SelectionEvent event) { 
        		try 
				{
	        		// WINDOW copies Plot.plotWidth and plotHeight, any other preset except CUSTOM
	        		// copies its own width and height, and CUSTOM keeps the spinner values.
	        		ImageSize.Size size = ImageSize.Size.values()[comboSize.getSelectionIndex()]; 
	        		if (size == ImageSize.Size.WINDOW)
	        		{
	    	    		spnWidth.setSelection(Plot.plotWidth);
	    	    		spnHeight.setSelection(Plot.plotHeight);
	        		}
	        		else if (size != ImageSize.Size.CUSTOM)
	        		{
	            		spnWidth.setSelection(size.width);
	            		spnHeight.setSelection(size.height);
	        		}
				}
				catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't update the image size.");
				}
            }
        });
        // select sends no event, which matters because the spinners it would update are only
        // created below.
        comboSize.select(exporter.getSize().getSize().ordinal());
        
        SelectionAdapter customSizeChangedListener = new SelectionAdapter() {
        	@Override
            public void widgetSelected(final SelectionEvent event) { 
        		try {
            		// A manual edit of either spinner moves the combo back to its first entry
            		// without re-running the size listener.
            		comboSize.select(0);
				}
				catch (Exception e) {
					Message.showAndLogError(shell, e);
				}
            }
        };
        
        Label lblWidth = new Label(grpSize, SWT.NONE);
        lblWidth.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblWidth.setText("Width:");
        spnWidth = new Spinner(grpSize, SWT.BORDER);
        spnWidth.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        spnWidth.setMaximum(10000);
        spnWidth.setMinimum(1);
        // The spinner is bounded to 1..10000 and starts at the stored custom width; the height
        // spinner below works the same way.
        spnWidth.setSelection(exporter.getSize().getCustomWidth());
        spnWidth.addSelectionListener(customSizeChangedListener);

        Label lblHeight = new Label(grpSize, SWT.NONE);
        lblHeight.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblHeight.setText("Height:");
        spnHeight = new Spinner(grpSize, SWT.BORDER);
        spnHeight.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        spnHeight.setMaximum(10000);
        spnHeight.setMinimum(1);
        spnHeight.setSelection(exporter.getSize().getCustomHeight());
        spnHeight.addSelectionListener(customSizeChangedListener);

        grpPreview = new Group(shell, SWT.NONE);
        grpPreview.setText("Preview");
		// The preview group takes all spare space in both directions but never shrinks below 640
		// by 490 pixels.
		GridData gd_grpPreview = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		gd_grpPreview.minimumWidth = 640;
		gd_grpPreview.minimumHeight = 490;
		grpPreview.setLayoutData(gd_grpPreview);
        grpPreview.setLayout(new GridLayout(1, false));
        
		browserPreview = new Browser(grpPreview, SWT.NONE);
		browserPreview.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		Button btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnOk.setText("Export");
		btnOk.setImage(Icons.get(Icons.ID.OK));
        btnOk.addSelectionListener(new SelectionAdapter() {
        	@Override
            public void widgetSelected(final SelectionEvent event) {
        		try {
					updateResult();
	                shell.close();
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't update the image exporter.");
				}
            }
        });
        
        Button btnPreview= new Button(shell, SWT.NONE);
        btnPreview.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        btnPreview.setText("Preview");
        btnPreview.setImage(Icons.get(Icons.ID.PREVIEW));
        btnPreview.addSelectionListener(new SelectionAdapter() {
        	@Override
            public void widgetSelected(final SelectionEvent event) {
        		try {
					previewImage();
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't preview the plot image.");
				}
            }
        });
        
        Button btnCancel = new Button(shell, SWT.NONE);
        btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        btnCancel.setText("Cancel");
        btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
        btnCancel.addSelectionListener(new SelectionAdapter() {
        	@Override
            public void widgetSelected(final SelectionEvent event) {
            	try {
                    shell.close();
            	}
            	catch (Exception e) {
            		Message.showAndLogError(shell, e, "An error occurred while closing the window.");
            	}
            }
        });
        
        // The first preview runs only now because createExporterFromGUI reads every widget above.
        // A failure is only logged, so the dialog still opens.
        try {
			previewImage();
		} catch (Exception e) {
			Message.logError(e, "Couldn't show plot image preview.");
		}
        shell.setDefaultButton(btnOk);
        shell.pack();
    }
    
	protected void updateResult() throws IncompatibleItemException 
	{
		exporter = createExporterFromGUI();
		// The action receives the new exporter before any upload runs.
		editing.setImageExporter(exporter);

		if (btnUpload.getSelection())
			uploadImage();
		result = editing;
	}
	
	private void uploadImage() throws IncompatibleItemException 
	{
		Project project = editing.getWorkflow().getProject();
		ELNUploader uploader = project.getCreateELNUploader();
		// Every plot is written to the same temporary plot.png and overwritten on each pass, so
		// each export must be followed by its upload before the next one.
		String filename = new File(System.getProperty("java.io.tmpdir"), "plot.png").getPath();
		exporter.setFilename(filename);
		exporter.setFormat(ImageExporter.Format.PNG);
		
		ArrayList<DataTreeNode> plotNodes = editing.getInput();
		for(DataTreeNode plot : plotNodes) 
		{
			exporter.exportPlotAsImage(plot);
			UploadDialog.uploadFile(shell, uploader, filename);
		}
		// Clearing editing makes updateResult store null in result, so after an upload open
		// returns null rather than the action.
		editing = null;
	}

	protected void previewImage() throws IncompatibleItemException 
	{	
		// A separate exporter, so previewing never replaces the exporter field or the action's
		// settings.
		ImageExporter previewExporter = createExporterFromGUI();
		// The extension comes from the chosen format's plotlyFormat field, so each format previews
		// into its own temporary file.
		String filename = new File(System.getProperty("java.io.tmpdir"), "plot." + previewExporter.getFormat().plotlyFormat).getPath();
		previewExporter.setFilename(filename);
		// Keeps a preview from writing to the clipboard even when Copy to clipboard is selected.
		previewExporter.setClipboard(false);

		ImageSize size = previewExporter.getSize();
		final int margin = 20;
		// The browser is sized to the image plus a 20-pixel margin, capped at 1600 by 800: 800 by
		// 600 gives 820 by 620, while 2000 by 1000 gives 1600 by 800.
		int w = Math.min(size.getWidth() + margin, 1600);
		int h = Math.min(size.getHeight() + margin, 800);
		browserPreview.setSize(w, h); 
				
		// Only the first input plot is previewed, even when the action has several.
		DataTreeNode plotNode = editing.getFirstInput();
		previewExporter.exportPlotAsImage(plotNode);
		previewExporter.previewDialog = this;
	}

	public void updateImagePreview(String filename) 
	{
		// Loads the exported file through a file URL, then sets the browser to 620 by 470 and
		// repacks the shell around it.
		browserPreview.setUrl("file://" + filename); 
		browserPreview.setSize(620, 470);
		shell.pack();
		Message.log(Message.Type.VERBOSE, "Updated plot image exporter preview: " + filename);
	}
	
	private ImageExporter createExporterFromGUI() 
	{
		// The index lookups rely on both combos being filled in enum order and always having a
		// selection. A new exporter is built on every call, and the clipboard flag comes straight
		// from the clipboard radio.
		return new ImageExporter(ImageExporter.Format.values()[comboImageFormat.getSelectionIndex()], 
								 btnCopyToClipboard.getSelection(),
								 ImageSize.Size.values()[comboSize.getSelectionIndex()],
								 spnWidth.getSelection(),
								 spnHeight.getSelection());
	}

	public static ExportPlotAsImage getImageExporter(Shell shell, ExportPlotAsImage action) 
	{
		// Blocks until the dialog closes and returns what open returned.
		return new ImageExporterDialog(shell, action).open();
	}
}
