/*
 * Wizard page where the user picks the plot image to digitize, from a file dialog, the system
 * clipboard or a file dropped onto the page. Each route hands the image to the shared
 * plotProcessor as its source and then shows a preview shrunk to fit the page, along with the file
 * name if there is one. The Next button depends only on plotProcessor having a source image, so
 * the wizard buttons are refreshed after every successful load. When the page is first built, it
 * shows a random splash image from a local folder until an image is chosen.
 */
package com.ck.digitaizer.gui;

import com.ck.digitaizer.core.SWTUtils;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Random;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.opencv.core.Mat;

public class SelectImagePage extends DigitAIzerWizardPage {

	private Label lblFilename;
	/**
	 * Previews are scaled down to fit within 800 by 600 pixels; the splash image fits within a
	 * 250-pixel square.
	 */
	private final int maxImageDisplayWidth = 800;
	private final int maxImageDisplayHeight = 600;
	private final int splashImageDisplaySize = 250;
	
	
	public SelectImagePage() {
		super("selectImage");
		setTitle("Select plot image");
		setDescription("Select the plot image that you want to digitize.");
	}

	@Override
	public void createControl(Composite parent) {
		// The grid has two columns, so widgets fill it in pairs: the file button with the file
		// name label, then the clipboard button and the drop hint, each beside an empty label.
		initShellAndContainer(parent, 2);
		
		Button btnImageFromFile = new Button(container, SWT.NONE);
		btnImageFromFile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnImageFromFile.setText("Load image from file");
		btnImageFromFile.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					FileDialog fd = new FileDialog(shell, SWT.OPEN);
				    fd.setText("Select plot image file");
				    String supportedImageFilters = "*.bmp;*.dib;*.jpeg;*.jpg;*.jpe;*.jp2;*.png;"
				    		+ "*.webp;*.pbm;*.pgm;*.ppm;*.pxm;*.pnm;*.pfm;*.sr;*.ras;*.tiff;*.tif;*.exr;*.hdr;*.pic;";
				    String anyFilters = "*";
					fd.setFilterExtensions(new String[] {supportedImageFilters, anyFilters});
				    fd.setFilterNames(new String[] {"Compatible image files", "Any file"});
				    // SWT's open() returns null when the dialog is cancelled, and loadImageFile
				    // returns early on null.
				    loadImageFile(fd.open());
				} catch (IOException exception) {
					exception.printStackTrace();
				}
			}
		});
		
		lblFilename = new Label(container, SWT.NONE);
		lblFilename.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		Button btnImageFromClipboard = new Button(container, SWT.NONE);
		btnImageFromClipboard.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnImageFromClipboard.setText("Use image in clipboard");
		
		// empty grid cell
		new Label(container, SWT.NONE);
		
		btnImageFromClipboard.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					Transferable clipboardContent = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);					
					// The clipboard may be empty, which gives null, or may hold data that is not
					// an image, such as text.
					if (clipboardContent == null || !clipboardContent.isDataFlavorSupported(DataFlavor.imageFlavor)) {
				        setErrorMessage("No image in clipboard!");
				    } else {
				    	Image clipboardImage = (Image) clipboardContent.getTransferData(DataFlavor.imageFlavor);
				    	BufferedImage bi = SWTUtils.convertAWTImageToBufferedImage(clipboardImage);
				    	Mat mat = SWTUtils.bufferedImage2Mat(bi);
				    	// The full-size image becomes the processing source, and only the preview
				    	// is shrunk. The file name label is cleared because clipboard data has no
				    	// file name.
				    	plotProcessor.setSourceImage(mat);
				    	ImageData imageData = SWTUtils.convertToSWT(bi);
						updateDisplayImage(SWTUtils.shrinkOversizedImage(imageData, maxImageDisplayWidth, maxImageDisplayHeight), "");
				    }
				    
				} catch (UnsupportedFlavorException | IOException e) {
					e.printStackTrace();
					setErrorMessage("Error: " + e.getMessage());
				}
			}
		});
		
		Label lblDropAnywhere = new Label(container, SWT.NONE);
		lblDropAnywhere.setText("...or drag and drop an image here!");
		
		// empty grid cell
		new Label(container, SWT.NONE);
		
		// Only move drops of files are accepted.
		DropTarget dropTarget = new DropTarget(container, DND.DROP_MOVE);
		FileTransfer fileTransfer = FileTransfer.getInstance();
		dropTarget.setTransfer(new Transfer[] { fileTransfer });
		dropTarget.addDropListener(new DropTargetAdapter() {
			@Override
			public void drop(DropTargetEvent event) {
				try {
					if (! fileTransfer.isSupportedType(event.currentDataType)) {
						return;
					}
					String[] files = (String[])event.data;
					if (files.length == 0) {
						return;
					} else if (files.length > 1) {
						setErrorMessage("Cannot load multiple image files.");
					}
					loadImageFile(files[0]);
				} catch (Exception e) {
					e.printStackTrace();
					setErrorMessage("Error: " + e.getMessage());
				}
			}
		});
		
		initImage(2, 1);
		  
		showSplashImage();
	}
	
	private void showSplashImage() {
		try {
			// This relative path is resolved against the working directory.
			String splashImageFolderPath = "Splash images\\";
			File splashImageFolder = new File(splashImageFolderPath);
			File[] images = splashImageFolder.listFiles();
			// no splash folder or no images in it
			if (images == null || images.length == 0) {
				return;
			}
			// Picks an index from 0 to length - 1; with three entries, any of 0, 1 or 2.
			int idx = new Random().nextInt(images.length);
			String imageFilename = images[idx].getPath();
			// Sets the image field that updateImage draws from.
			image = SWTUtils.getImageData(imageFilename, splashImageDisplaySize, splashImageDisplaySize);
			updateImage();
		} catch (IOException e) {
			e.printStackTrace();
			setErrorMessage("Error: " + e.getMessage());
		}
	}

	private void loadImageFile(String filename) throws IOException {
		if (filename == null) {
			return;
		}
		// The source image and the preview are read from the file separately. If the processor
		// cannot load the file, no preview is shown and the current image stays.
		if (! plotProcessor.loadSourceImage(filename)) {
			setErrorMessage("Couldn't load image from file.");
			return;
		}
		updateDisplayImage(SWTUtils.getImageData(filename, maxImageDisplayWidth, maxImageDisplayHeight), filename);
	}
	
	/**
	 * Order matters: the image and label are set first, then redrawn. The buttons are refreshed
	 * next, which makes the wizard re-check canFlipToNextPage, and last the error is cleared.
	 */
	private void updateDisplayImage(ImageData img, String filename) {
		image = img;
		lblFilename.setText(filename);
		lblFilename.pack();
		updateImage();
		getWizard().getContainer().updateButtons();
		setErrorMessage(null);
	}

	@Override
	public boolean canFlipToNextPage() {
		return plotProcessor.hasSourceImage();
	}
	

	@Override
	protected void drawImageComponents() {
	}

	@Override
	protected void updatePage() {
		updateImage();
	}
}
