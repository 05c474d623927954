/*
 * Shows a modal dialog that edits an ExportPlotAsHTML action's size and fill-width settings. With
 * Upload chosen, it also writes each input plot to a temporary HTML file and uploads it.
 * getHTMLExporter builds the dialog and calls open, which creates the widgets in createContents
 * and then runs the event loop until the shell is disposed. OK writes the widget values back into
 * the action through updateResult before closing. Cancel or the close box leaves result untouched,
 * so open returns null. The size combo and the width and height spinners keep each other in step
 * through selection listeners.
 */
package com.bribemex.edelweiss.gui.dialog.plot;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.ELNUploader;
import com.bribemex.edelweiss.core.Plot;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.UploadDialog;
import com.bribemex.edelweiss.gui.imageexport.ImageSize;
import com.bribemex.edelweiss.workflow.plot.ExportPlotAsHTML;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

public class HTMLExporterDialog extends Dialog 
{
	/**
	 * The action passed in; updateResult changes its size and fill-width settings on this object
	 * before anything is returned.
	 */
	protected ExportPlotAsHTML editing;   
	/**
	 * Stays null until OK gets through updateResult; open returns it, so Cancel or the window's
	 * close box yields null.
	 */
	protected ExportPlotAsHTML result;
    protected Shell shell;
    
	private Spinner spnWidth;
	private Spinner spnHeight;
	private Combo comboSize;
	private Button btnSaveFile;
	private Button btnUpload;
	private Button btnFillWindow;
    
    public HTMLExporterDialog(Shell parent, ExportPlotAsHTML action) 
    {
        super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        setText("Export interactive plot");
        editing = action;
    }

    public ExportPlotAsHTML open()
    {
    	createContents();
        shell.open();
        shell.layout();
        Display display = getParent().getDisplay();
        
		// Standard SWT modal loop: it dispatches events, sleeps while the queue is empty and only
		// returns once OK, Cancel or the close box has disposed the shell.
		while (!shell.isDisposed()) 
		{
			if (!display.readAndDispatch()) 
				display.sleep();
		}
		return result;
    }

    private void createContents() {
        shell = new Shell(getParent(), getStyle());
        shell.setText(getText());
        shell.setImage(Icons.get(Icons.ID.CLOUD_EXPORT));
        // Three-column grid with these rows: Save (two cells) and Upload; size label and combo;
        // width label, spinner and Fill window; height label, spinner and padding label; then OK
        // (two cells) and Cancel.
        shell.setLayout(new GridLayout(3, false));
        
        btnSaveFile = new Button(shell, SWT.RADIO);
        btnSaveFile.setText("Save file");
        btnSaveFile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        // Save file starts selected; Upload is never preselected, whatever was used last time.
        btnSaveFile.setSelection(true);
        
        btnUpload = new Button(shell, SWT.RADIO);
        btnUpload.setText("Upload");
        
        ImageSize imgSize = editing.getSize();

        Label lblSize = new Label(shell, SWT.NONE);
        lblSize.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblSize.setText("Size:");
        comboSize = new Combo(shell, SWT.READ_ONLY);
        comboSize.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        // Items are added in enum order, so a combo index equals the Size ordinal, which the
        // listener and updateResult rely on when indexing values().
        for(ImageSize.Size size : ImageSize.Size.values())
        	comboSize.add(size.name);
        comboSize.addSelectionListener(new SelectionAdapter() {
        	@Override
            public void widgetSelected(final SelectionEvent event) { 
        		try 
				{
	        		// WINDOW copies Plot.plotWidth and plotHeight into the spinners, every other
	        		// preset except CUSTOM copies its own width and height, and CUSTOM leaves the
	        		// spinners as they are.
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
        // SWT's programmatic select sends no selection event, which matters here because spnWidth
        // and spnHeight are only created below.
        comboSize.select(imgSize.getSize().ordinal());
        
        Label lblWidth = new Label(shell, SWT.NONE);
        lblWidth.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblWidth.setText("Width:");
        spnWidth = new Spinner(shell, SWT.BORDER);
        spnWidth.setMaximum(10000);
        spnWidth.setMinimum(1);
        spnWidth.setSelection(imgSize.getCustomWidth());
        spnWidth.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        
        btnFillWindow = new Button(shell, SWT.CHECK);
        btnFillWindow.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        btnFillWindow.setText("Fill window");
        btnFillWindow.addSelectionListener(new SelectionAdapter() {
        	@Override
            public void widgetSelected(final SelectionEvent event) {
        		try {
        			// The width spinner is greyed out while Fill window is ticked, but
        			// updateResult still saves its value as the custom width.
        			spnWidth.setEnabled(!btnFillWindow.getSelection());
				}	
				catch (Exception e) {
					Message.showAndLogError(shell, e);
				}
            }
        });
        // Restores the stored fill-width state by hand, because setSelection fires no event and
        // the checkbox listener would not disable the spinner.
        if (editing.isFillWidth())
        {
        	btnFillWindow.setSelection(true);
        	spnWidth.setEnabled(false);
        }

        Label lblHeight = new Label(shell, SWT.NONE);
        lblHeight.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblHeight.setText("Height:");
        spnHeight = new Spinner(shell, SWT.BORDER);
        spnHeight.setMaximum(10000);
        spnHeight.setMinimum(1);
        spnHeight.setSelection(imgSize.getCustomHeight());
        spnHeight.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        SelectionAdapter customSizeChangedListener = new SelectionAdapter() {
        	@Override
            public void widgetSelected(final SelectionEvent event) { 
        		try {
            		// Any manual spinner change moves the combo back to its first entry; select
            		// sends no event, so the combo listener does not overwrite the typed value.
            		comboSize.select(0);
				}
				catch (Exception e) {
					Message.showAndLogError(shell, e);
				}
            }
        };
        
        spnWidth.addSelectionListener(customSizeChangedListener);
        spnHeight.addSelectionListener(customSizeChangedListener);
        
		// Empty label fills the third cell of the height row, so the OK button starts a new row.
		new Label(shell, SWT.NONE);
        Button btnOk = new Button(shell, SWT.NONE);
        btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
        btnOk.setText("OK");
        btnOk.setImage(Icons.get(Icons.ID.OK));
        btnOk.addSelectionListener(new SelectionAdapter() {
        	@Override
            public void widgetSelected(final SelectionEvent event) {
        		try {
					updateResult();
	                shell.close();
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't update the plot exporter.");
				}
            }
        });
        
        Button btnCancel = new Button(shell, SWT.NONE);
        btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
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
        
        shell.setDefaultButton(btnOk);
        shell.pack();
    }

	protected void updateResult() throws ActionException 
	{
		ImageSize size = editing.getSize();
		// The combo always has a selection from the earlier select call, so the index is a valid
		// ordinal.
		size.setSize(ImageSize.Size.values()[comboSize.getSelectionIndex()]);
		size.setCustomHeight(spnHeight.getSelection());
		size.setCustomWidth(spnWidth.getSelection());
		editing.setFillWidth(btnFillWindow.getSelection());
		
		// Upload runs only after the new size and fill flag are stored, so each export uses them.
		if (btnUpload.getSelection())
			uploadFile();
		result = editing;
	}
	
	private void uploadFile() throws ActionException 
	{
		Project project = editing.getWorkflow().getProject();
		ELNUploader uploader = project.getCreateELNUploader();
		// Every plot goes to the same temporary plot.html, and each pass overwrites it, so each
		// export must be followed by its upload before the next one.
		String filename = new File(System.getProperty("java.io.tmpdir"), "plot.html").getPath();
		editing.setFilename(filename);
		
		ArrayList<DataTreeNode> plotNodes = editing.getInput();
		for(DataTreeNode plot : plotNodes) 
		{
			editing.exportPlotAsHTML(plot);
			UploadDialog.uploadFile(shell, uploader, filename);
		}
		// Clearing editing makes updateResult store null in result, so after an upload open
		// returns null rather than the action.
		editing = null;
	}

	public static ExportPlotAsHTML getHTMLExporter(Shell shell, ExportPlotAsHTML action) 
	{
		// Blocks until the dialog closes and returns what open returned.
		return new HTMLExporterDialog(shell, action).open();
	}
}
