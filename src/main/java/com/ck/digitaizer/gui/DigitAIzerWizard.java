package com.ck.digitaizer.gui;

import com.ck.digitaizer.core.PlotProcessor;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.Wizard;

public class DigitAIzerWizard extends Wizard {
	private PlotProcessor	plotProcessor;

	public DigitAIzerWizard() {
		setWindowTitle("DigitAIzer");
		plotProcessor = new PlotProcessor();
	}

	/**
	 * Override of Wizard#addPages()
	 */
	public void addPages() {
		// The order matters: the dialog starts processing when it enters EditAxesPage,
		// EditScalePage and EditDataPage, and canFinish depends on EditDataPage.
		addPage(new SelectImagePage());
		addPage(new EditAxesPage());
		addPage(new EditScalePage());
		addPage(new EditDataPage());
		
		// Make PlotProcessor available to all wizard pages
		DigitAIzerWizardPage.setPlotProcessor(plotProcessor);
	}

	/**
	 * Override of Wizard#performFinish()
	 */
	public boolean performFinish() {
		return true;
	}

	/**
	 * Override of Wizard#performCancel()
	 */
	public boolean performCancel() {
		// Returning false keeps the wizard open.
		return MessageDialog.openQuestion(getShell(), "Abort digitization", "Are you sure you wish to abort the digitization?");
	}

	/**
	 * If the last page is open, 'Finish' is enabled
	 */
	public boolean canFinish() {
		return getCurrentPage() instanceof EditDataPage;
	}

	public PlotProcessor getPlotProcessor() {
		return plotProcessor;
	}
	
	/**
	 * @return the current wizard page
	 */
	public DigitAIzerWizardPage getCurrentPage() {
		return (DigitAIzerWizardPage) getContainer().getCurrentPage();
	}
}
