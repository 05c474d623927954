package com.ck.digitaizer.gui;

import com.ck.digitaizer.core.PlotProcessor;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Custom extension to the <code>WizardDialog</code> class to start threads when the 'Next' button
 * is pressed.
 *
 * @see org.eclipse.jface.wizard.WizardDialog
 */
public class DigitAIzerDialog extends WizardDialog {
	private PlotProcessor	plotProcessor;

	public DigitAIzerDialog(Shell parentShell, DigitAIzerWizard newWizard) {
		super(parentShell, newWizard);
		plotProcessor = newWizard.getPlotProcessor();
		setBlockOnOpen(true);
	}

	/**
	 * Runs the detection step that belongs to the page being entered. A page that is not one of
	 * the three known ones raises an exception, which is printed, after the dialog has already
	 * moved to it.
	 */
	protected void nextPressed() {
		try {
			// blockGoToNext also lets the current page store its GUI state in the plot processor
			// before any processing starts.
			DigitAIzerWizardPage page = getCurrentPage();
			// Check whether we should block the 'Next' press (i.e. if we stay in this page)
			if (page.blockGoToNext()) {
				// Stay on this page and refresh it
				page.updatePage();
				return;
			}
			// Must run before the page type check below, so that the check sees the page being
			// entered, not the page being left.
			super.nextPressed();
			page = getCurrentPage();
			if (page instanceof EditAxesPage) {
				// Detect axes, start by running a ProcessingThread in a ProgressDialog:
				ProgressDialog progressDialog = new ProgressDialog(getShell(), "Processing image", "Detecting text...");
				// Text detection and recognition run before axis detection. Abort is checked
				// between steps, so a cancel stops the thread before the next stage starts.
				ProcessingThread thread = new ProcessingThread(progressDialog) {
					public void run() {
						plotProcessor.td.detectText();
						if (processingAborted()) {
							return;
						}
						setMessage("Recognizing text...");
						plotProcessor.td.recognizeText();
						if (processingAborted()) {
							return;
						}
						setMessage("Detecting plot axes...");
						plotProcessor.ad.detectAxes();
						closeDialog();
					}
				};
				thread.start();
				// Wait for the ProcessingThread to finish (if not aborted)
				if (progressDialog.open()) {
					// If cancel was pressed, force the thread to stop and go back
					abortProcessing(thread);
				} else {
					page.updatePage();
				}
			} else if (page instanceof EditScalePage) {
				/*
				 * First, we read in the scale.
				 */
				ProgressDialog progressDialog = new ProgressDialog(getShell(), "Processing image", "Reticulating splines...");
				ProcessingThread thread = new ProcessingThread(progressDialog) {
					public void run() {
						plotProcessor.sd.detectAxisScales();
						closeDialog();
					}
				};
				thread.start();
				// Wait for the ProcessingThread to finish (if not aborted)
				if (progressDialog.open()) {
					// If cancel was pressed, force the thread to stop and go back
					abortProcessing(thread);
				} else {
					page.updatePage();
				}
			} else if (page instanceof EditDataPage) {
				/*
				 * Next we read in the data points
				 */
				// First detect the plot type, then the data points
				ProgressDialog progressDialog = new ProgressDialog(getShell(), "Processing image", "Detecting plot type...");
				ProcessingThread thread = new ProcessingThread(progressDialog) {
					public void run() {
						plotProcessor.dd.detectPlotType();
						if (processingAborted()) {
							return;
						}
						setMessage("Detecting data points...");
						plotProcessor.dd.detectData();
						closeDialog();
					}
				};
				thread.start();
				if (progressDialog.open()) {
					// If cancel was pressed, force the thread to stop and go back
					abortProcessing(thread);
				} else {
					page.updatePage();
				}
			} else {
				throw new Exception("Page not yet implemented! (" + page.getName() + ")");
			}
		} catch (Exception e) {
			System.out.println("Error while going to next page: " + e.getMessage());
			e.printStackTrace();
		}
	}

	protected void abortProcessing(Thread thread) {
		// Interrupt, then join, so the worker has stopped touching the plot processor before the
		// previous page redraws from it.
		thread.interrupt();
		try {
			thread.join(); // wait for the worker before reading its data
		} catch (InterruptedException ex) {
			// Restores the interrupt flag that catching InterruptedException cleared.
			Thread.currentThread().interrupt();
		}
		backPressed();
	}

	protected void backPressed() {
		super.backPressed();
		DigitAIzerWizardPage page = getCurrentPage();
		// Every move back refreshes the page it lands on, including after an aborted step.
		page.updatePage();
	}

	public DigitAIzerWizardPage getCurrentPage() {
		return (DigitAIzerWizardPage) super.getCurrentPage();
	}
}
