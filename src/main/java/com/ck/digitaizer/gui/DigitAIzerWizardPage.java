package com.ck.digitaizer.gui;

import com.ck.digitaizer.core.PlotProcessor;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Abstract wizard page that enforces (suggests) a common structure for all
 * wizard pages. The page has a single canvas on which the image is displayed
 * together with all image components.
 * 
 * Implements functionality to update the image and redraw the image components
 * on the canvas's <code>GC</code>.
 * 
 */
public abstract class DigitAIzerWizardPage extends WizardPage {
	// The PlotProcessor is static and common to all wizard pages
	protected static PlotProcessor	plotProcessor	= null;
	// The wizard image is static and common to all wizard pages
	protected static ImageData		image			= null;

	/**
	 * Shared by all pages, like image. It is disposed and recreated on each updateImage.
	 */
	protected static Image			swtImage;
	// The shell belonging to this page, initiated in createControl()
	protected Shell					shell			= null;
	// The default display
	protected Display				display;
	// The wizard page container (also created in createControl)
	protected Composite				container		= null;
	// The canvas that we will draw the image on (also created in createControl)
	protected Canvas				canvas			= null;
	// The layout data of the canvas, is reused in updateImage()
	protected GridData				canvasLayoutData	= null;

	protected GC					gc				= null;

	/**
	 * Constructor for the wizard page. Resets the shared plot processor and image.
	 * 
	 * @param pageName
	 */
	public DigitAIzerWizardPage(String pageName) {
		super(pageName);
		// Constructing any page wipes the shared processor and image, so both must be set only
		// after every page exists.
		plotProcessor = null;
		image = null;
	}

	/**
	 * Attach the plot processor to which all data operations are performed
	 */
	public static void setPlotProcessor(PlotProcessor pp) {
		plotProcessor = pp;
	}

	/**
	 * Set the wizard image
	 */
	public static void setImage(ImageData img) {
		image = img;
	}

	/**
	 * Updates the image on the current page.
	 * 
	 * This method checks if the image has been initialized and returns if not.
	 * <p>
	 * It then sets the canvas size to that of the current image and packs it.
	 * <p>
	 * It also redraws the image, forcing each of the image components to be
	 * redrawn.
	 * 
	 */
	protected void updateImage() {
		if (image == null) {
			return;
		}
		// Release the previous image and create new image
		if (swtImage != null && !swtImage.isDisposed()) {
			swtImage.dispose();
		}
		// Width and height below are in image pixels. For example, an 800x600 image gives an
		// 800x600 canvas and hints, and pack() then resizes the shell around it.
		swtImage = new Image(display, image);
		// Update the size
		canvas.setSize(image.width, image.height);
		// Update size of layout data
		canvasLayoutData.widthHint = image.width;
		canvasLayoutData.heightHint = image.height;
		shell.layout();
		shell.pack();
		drawImage();
	}

	/**
	 * Redraw the image (and all components)
	 */
	protected void drawImage() {
		// Queued on the UI thread, so this can be called from a non-UI thread. The repaint happens
		// after the current event finishes.
		display.asyncExec(new Runnable() {
			public void run() {
				canvas.redraw();
			}
		});
	}

	/**
	 * Draws the page-specific components on top of the image
	 */
	protected abstract void drawImageComponents();

	/**
	 * This function initiates the top level container and sets a grid layout
	 * with the given number of columns for the container.
	 * <p>
	 * Parts of this method must be called during the page creation.
	 * <p>
	 * 
	 * @param page
	 * @param containerColumns
	 *            number of columns in the container
	 */
	protected void initShellAndContainer(Composite page, int containerColumns) {
		// Set class variables
		shell = getShell();
		display = Display.getDefault();
		// Create the top level container
		container = new Composite(page, SWT.NONE);
		setControl(container);
		container.setLayout(new GridLayout(containerColumns, false));
	}

	/**
	 * Initializes the image GUI element (<code>canvas</code>).
	 * <p>
	 * This is always the same canvas element using specific layout data
	 * together with a single-column grid layout to always fill the container.
	 * 
	 * <p>
	 * Parts of this method must be called during the page creation.
	 * <p>
	 * 
	 */
	protected void initImage(int hSpan, int vSpan) {
		// Image composite to separate the image from other elements
		Composite imageComposite = new Composite(container, SWT.BORDER);
		imageComposite.setLayout(new GridLayout(1, false));
		imageComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, hSpan, vSpan));

		// Create canvas
		canvas = new Canvas(imageComposite, SWT.NONE);
		// Initialize but don't update yet the canvas layout data
		canvasLayoutData = new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1);
		canvas.setLayoutData(canvasLayoutData);

		// Set GC for the canvas, which keeps the page's settings; paint on the paint event's GC
		gc = new GC(canvas);
		canvas.addPaintListener(e -> {
			// Nothing is painted until updateImage has created an image.
			if (swtImage == null) {
				return;
			}
			GC pageGC = gc;
			gc = e.gc;
			gc.setLineWidth(pageGC.getLineWidth());
			gc.drawImage(swtImage, 0, 0);
			drawImageComponents();
			// Restores the page GC, since e.gc is only valid during this paint event.
			gc = pageGC;
		});
	}

	/**
	 * Called when arriving at a new page and the page must be updated with data
	 * from the plot processor.
	 * 
	 * Must at least update the image with a call to updateImage()
	 */
	protected abstract void updatePage();

	/**
	 * Called before leaving the page, made sure that the data in the plot
	 * processor has been set for the page. Can verify the 'status' of the page
	 * and return true if it makes sense to block from leaving until certain
	 * parameters are set.
	 */
	protected boolean blockGoToNext() {
		// By default a page never blocks going to the next page.
		return false;
	}
}
