/*
 * Base thread for long work that reports to a ProgressDialog: subclasses put the work in run, and
 * all dialog access goes through display.asyncExec on the UI thread. The abort flag is set when
 * the dialog's label is gone, and subclasses check processingAborted to stop early.
 */
package com.ck.digitaizer.gui;

import org.eclipse.swt.widgets.Display;

// extend this class and override the run function
public class ProcessingThread extends Thread {
	
	// class properties
	protected Display display;
	protected ProgressDialog progressDialog;
	protected boolean abort;
	
	
	// CONSTRUCTOR
	public ProcessingThread (ProgressDialog dialog)
	{
		// Display.getDefault is called on the constructing thread, so the thread should be created
		// on the UI thread.
		display = Display.getDefault();
		progressDialog = dialog;
		abort = false;
	}
	
	// GUI METHODS
	
	protected void setMessage(final String message) {
		display.asyncExec(new Runnable() {
			@Override public void run() {
				// setMessage on the dialog returns false once its label is disposed, which marks
				// the work as aborted.
				abort = !progressDialog.setMessage(message);
			}
		});
	}
	
	protected void closeDialog() {
		// After an abort the user has already closed the dialog, so no close is queued.
		if (!processingAborted()) {
			display.asyncExec(new Runnable() {
				@Override public void run() {
					progressDialog.close();
				}
			});
		}
	}
	protected boolean processingAborted() {
		if (abort || display.isDisposed()) { return true; }
		return false;
	}
	
}
