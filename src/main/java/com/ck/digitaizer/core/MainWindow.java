package com.ck.digitaizer.core;

import com.ck.digitaizer.gui.DigitAIzerDialog;
import com.ck.digitaizer.gui.DigitAIzerWizard;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

import tech.tablesaw.api.Table;
import tech.tablesaw.io.csv.CsvWriteOptions;

/**
 * DigitAIzer demo application main window, with a button that starts the
 * digitization wizard and saves the detected data to file.
 */
public class MainWindow extends ApplicationWindow
{

	/**
	 * Create the application window.
	 */
	public MainWindow()
	{
		// No parent shell, so this is a top-level window.
		super(null);
	}

	/**
	 * Create contents of the application window.
	 * @param parent
	 */
	@Override
	protected Control createContents(Composite parent)
	{
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		Shell shell = container.getShell();
		shell.setText("DigitAIzer Demo");
		
		Button btnDigitaize = new Button(container, SWT.NONE);
		btnDigitaize.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				int returnCode;
				ArrayList<Table> tables;

				try {
					DigitAIzerWizard wizard = new DigitAIzerWizard();
					DigitAIzerDialog dialog = new DigitAIzerDialog(getShell(), wizard);
					// Blocks until the wizard dialog closes.
					returnCode = dialog.open();
					
					// If we clicked Close or cancelled, just end without doing anything more
					if (returnCode == Window.CANCEL) {
						return;
					}
					
					// ---- OK clicked, save detected data to file ----
					
					// Print detected tables to console/log
					System.out.println("--- Detected data ---");
					// Read only after the dialog closed with OK.
					tables = wizard.getPlotProcessor().getDataTables();

					for (Table t : tables) {
						System.out.println(t.print());
					}
					System.out.println("--- Data end ---");

					// Ask where to save it to
					FileDialog fd = new FileDialog(shell, SWT.SAVE);
					fd.setText("Save digitized data");
					// Filter extensions and names pair up by index.
					fd.setFilterExtensions(new String[] {"*.txt", "*"});
					fd.setFilterNames(new String[] {"Text file", "Any file"});
					String filename = fd.open();
					
					// null means the save dialog was cancelled; nothing is written.
					if (filename == null) {
						return;
					}
					
					System.out.println("Saving data to " + filename + "...");
					
					// Write all detected tables to a single file below each other
					try (BufferedWriter bw = new BufferedWriter(new FileWriter(filename))) {
						bw.write("Data produced by DigitAIzer\n(C) 2024 Alex Example\n");

						// Every table writes through the same writer, tab separated, after a blank
						// line and a line with its name.
						CsvWriteOptions options = CsvWriteOptions.builder(bw)
								.separator('\t')
								.build();
						
						for (Table t : tables) {
							bw.write('\n');
							bw.write(t.name());
							bw.write('\n');
							t.write().csv(options);
						}
						System.out.println("Done!");
						MessageDialog.openInformation(shell, 
								"Digitization complete!", "Digitized data was saved to "
										+ filename + "!");
					}
					catch (Exception e) {
						// Write errors are reported here and return, so the outer handler only
						// sees errors from the wizard and the dialogs.
						e.printStackTrace();
						MessageDialog.openError(shell, "Error writing data", 
								"An error occurred while saving the digitized data to file! ("
										+ e.getMessage() + ")");
						return;
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					MessageDialog.openError(shell, "Digitization error", 
							"An error occurred in the digitization process! ("
									+ e.getMessage() + ")");
				}
			}
		});
		btnDigitaize.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		btnDigitaize.setText("Press to digitize image!");

		return container;
	}

	/**
	 * Create the menu manager.
	 * @return the menu manager
	 */
	@Override
	protected MenuManager createMenuManager()
	{
		MenuManager menuManager = new MenuManager("menu");
		return menuManager;
	}

	/**
	 * Create the toolbar manager.
	 * @return the toolbar manager
	 */
	@Override
	protected ToolBarManager createToolBarManager(int style)
	{
		ToolBarManager toolBarManager = new ToolBarManager(style);
		return toolBarManager;
	}

	/**
	 * Create the status line manager.
	 * @return the status line manager
	 */
	@Override
	protected StatusLineManager createStatusLineManager()
	{
		StatusLineManager statusLineManager = new StatusLineManager();
		return statusLineManager;
	}

	/**
	 * Launch the application.
	 * @param args
	 */
	public static void main(String args[])
	{
		try {
			MainWindow window = new MainWindow();
			// open() then blocks until the window closes, so the disposal below runs at exit.
			window.setBlockOnOpen(true);
			window.open();
			Display.getCurrent().dispose();
			// Frees colors, fonts and images cached by SWTResourceManager.
			SWTResourceManager.dispose();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Return the initial size of the window.
	 */
	@Override
	protected Point getInitialSize()
	{
		// Initial size in pixels: 450 wide, 300 high.
		return new Point(450, 300);
	}
	
}
