/*
 * Builds and runs a modal settings dialog. It copies the application's static settings into SWT
 * controls, lets the user edit them one page at a time, and writes them back only when OK is
 * pressed. open() calls createContents(), which creates a list of page names beside a StackLayout
 * stack of eleven page composites, fills each control from Settings, Calculator, ForLoop,
 * ELNUploader and Message, and wires the buttons. open() then runs the event loop until the shell
 * is disposed. The controls are kept in fields so that updateResult() can read them back into the
 * same static stores, while Reset applies the defaults and Cancel simply closes.
 */
package com.bribemex.edelweiss.gui.dialog;

import com.bribemex.edelweiss.core.ELNUploader;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.gui.Calculator;
import com.bribemex.edelweiss.gui.GUIUtils;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.MainWindow;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.Settings;
import com.bribemex.edelweiss.gui.TablePopulator;
import com.bribemex.edelweiss.license.LicenseManager;
import com.bribemex.edelweiss.workflow.automation.ForLoop;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * A dialog used to define the software settings.
 */
public class SettingsDialog extends Dialog {

	/**
	 * Top-level window of the dialog. It is null until createContents() runs, and the listeners
	 * and setUserAvatarImage() use it as the parent for messages and for layout.
	 */
	protected Shell shell;
	
	// Controls
	private Composite cmpInterface, cmpTableHeaders, cmpCalculator, cmpMagicStrings, cmpDateTimeFormats, cmpUser, cmpPlotting,
						cmpWorkflow, cmpApplications, cmpELN, cmpLogFiles; 
	/**
	 * Check boxes and buttons are held as fields so that updateResult() can read their state after
	 * the pages are built.
	 */
	private Button btnOpenLastProject, btnShowWelcomeMessage, btnCheckForUpdates, btnRememberRecentlyOpened, btnEnableDebugging,
					btnShowWorkflow, btnEnableAutosave, btnEnableSpeedMode, btnOpenUserAvatar, btnOpenScript, btnChangeWorkflowpath,
					btnOpenWorkflowpath, btnChangeMessageLog, btnOpenMessageLog, btnChangeErrorLog, btnOpenErrorLog;
	/**
	 * Text fields whose contents are copied back to the settings, the log files and the notebook
	 * uploader in updateResult().
	 */
	private Text txtDateTimeFormats, txtMagicStringFormat, txtUserName, txtScriptpath, txtWorkflowpath, txtMessageLog, txtErrorLog,
					txtHostUri, txtApiKey;
	/**
	 * Spinners without an explicit minimum and maximum keep SWT's default range of 0 to 100, and
	 * setSelection() adjusts an out-of-range stored value to fit that range.
	 */
	private Spinner spnrMagicStringLimit, spnrIterationLimit, spnrAutosave, spnrPlotZoom, spnrDefaultToLinePlot,
					spnrSuggestSpeedMode, spnrSpeedModeTrace, spnrSpeedModeSize, spnrCalculatorDecimals;
	/**
	 * Read-only combos whose selection index, not their text, is mapped back to settings in
	 * updateResult().
	 */
	private Combo comboLogLevel, comboCrashBehaviour;
	/**
	 * Shows the avatar image and also carries the avatar file path as its text, which
	 * updateResult() stores as the avatar file.
	 */
	private Label lblUserAvatar;
	/**
	 * Multi-selection lists in which list index i matches source array index i, so selection
	 * indices map straight back to header positions or application names.
	 */
	private List listTableHeaders, listApplications;
	
	/**
	 * Creates the dialog.
	 * @param parent the parent shell
	 */
	public SettingsDialog(Shell parent) {
		// Application-modal with a title bar and border, so the parent window receives no input
		// while the dialog is open.
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		// Stored on the Dialog and later copied onto the shell by createContents().
		setText("Settings");
	}
	
	
	////////////////////
	// PUBLIC METHODS //
	////////////////////
	
	/**
	 * Opens the dialog.
	 */
	public void open() {
		// Builds every control and fills it from the current settings before the shell becomes
		// visible.
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Local event loop: open() blocks until OK, Reset, Cancel or the window's close box
		// disposes the shell, so the caller continues only after the settings were applied or
		// discarded.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
	}
	
	
	/////////////////////
	// PRIVATE METHODS //
	/////////////////////
	
	// Initializes the dialog
	private void createContents() {

		// Main shell
		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		shell.setImage(Icons.get(Icons.ID.SETTINGS));
		// Three columns: the page list takes the first, the title and page stack take the other
		// two, and the OK, Reset and Cancel buttons fill one cell each in the bottom row.
		shell.setLayout(new GridLayout(3, false));
		
		// List with pages to choose from
		List listPages = new List(shell, SWT.BORDER | SWT.V_SCROLL);
		// Spans two rows so that it sits beside both the title label and the page stack.
		listPages.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));
		
		// Label for page title
		Label lblPageTitle = new Label(shell, SWT.NONE);
		lblPageTitle.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.BOLD));
		lblPageTitle.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		
		// Composite holding all pages
		Composite cmpMain = new Composite(shell, SWT.BORDER);
		// StackLayout shows only its topControl. Switching pages just changes that reference and
		// lays out cmpMain again, so every page's controls exist and keep their edits while the
		// dialog is open.
		StackLayout lytMain = new StackLayout();
		cmpMain.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		cmpMain.setLayout(lytMain);
		
		// Interface
		{
			// Each page is a child of cmpMain and also appears in the pages array further down.
			// Adding a page needs a composite here plus matching entries in both pageNames and
			// pages.
			cmpInterface = new Composite(cmpMain, 0);
			cmpInterface.setLayout(new GridLayout(2, false));
			{
				Label lblInterface = new Label(cmpInterface, SWT.NONE);
				lblInterface.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
				lblInterface.setText("Note: Changes to interface settings require restart to take effect.");
				btnOpenLastProject = new Button(cmpInterface, SWT.CHECK);
				btnOpenLastProject.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
				btnOpenLastProject.setText("Open last project on launch");
				btnOpenLastProject.setSelection(Settings.openLastProject);
				btnRememberRecentlyOpened = new Button(cmpInterface, SWT.CHECK);
				btnRememberRecentlyOpened.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
				btnRememberRecentlyOpened.setText("Remember recently opened projects");
				btnRememberRecentlyOpened.setSelection(Settings.rememberRecentProjects);
				btnShowWelcomeMessage = new Button(cmpInterface, SWT.CHECK);
				btnShowWelcomeMessage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
				btnShowWelcomeMessage.setText("Show welcome message");
				btnShowWelcomeMessage.setSelection(Settings.showWelcome);
				btnCheckForUpdates = new Button(cmpInterface, SWT.CHECK);
				btnCheckForUpdates.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
				btnCheckForUpdates.setText("Check for updates on startup");
				btnCheckForUpdates.setSelection(Settings.checkForUpdates);
				btnShowWorkflow = new Button(cmpInterface, SWT.CHECK);
				btnShowWorkflow.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
				btnShowWorkflow.setText("Enable workflow");
				btnShowWorkflow.setSelection(Settings.showWorkflow);
				btnEnableDebugging = new Button(cmpInterface, SWT.CHECK);
				btnEnableDebugging.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
				btnEnableDebugging.setText("Enable debugging tools");
				btnEnableDebugging.setSelection(Settings.enableDebugging);
				// Greyed out unless the license enables the DEBUG feature; its current selection
				// is still written back by updateResult().
				btnEnableDebugging.setEnabled(MainWindow.lm.getFeatureEnabled(LicenseManager.Feature.DEBUG));
				btnEnableAutosave = new Button(cmpInterface, SWT.CHECK);
				btnEnableAutosave.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
				btnEnableAutosave.setText("Enable autosave - interval (minutes):");
				spnrAutosave = new Spinner(cmpInterface, SWT.BORDER);
				spnrAutosave.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
				// The range is 1 to 999 minutes. Zero is not selectable because zero is how
				// "autosave off" is stored.
				spnrAutosave.setMinimum(1);
				spnrAutosave.setMaximum(999);
				Label lblCrashBehaviour = new Label(cmpInterface, SWT.NONE);
				lblCrashBehaviour.setText("After Edelweiss was not closed properly:");
				comboCrashBehaviour = new Combo(cmpInterface, SWT.READ_ONLY);
				comboCrashBehaviour.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
				comboCrashBehaviour.add("Do nothing");
				comboCrashBehaviour.add("Ask to load autosave");
				comboCrashBehaviour.add("Load autosave automatically");
				// Maps the two crash flags to one index. Auto-load is tested first, so if both
				// flags are true the combo shows index 2. updateResult() writes them back as index
				// == 1 and index == 2, so after OK at most one flag is true.
				if (Settings.autoLoadAfterCrash) comboCrashBehaviour.select(2);
				else if (Settings.askToLoadAfterCrash)  comboCrashBehaviour.select(1);
				else comboCrashBehaviour.select(0);
				// An autosaveMinutes of 0 means autosave is off. The check box is cleared, the
				// spinner gets 15 as a starting value for when it is switched on, and the crash
				// combo is forced to "Do nothing" whatever the flags above said. Example:
				// autosaveMinutes 10 shows checked and 10, while 0 shows unchecked and 15.
				if (Settings.autosaveMinutes == 0) {
					btnEnableAutosave.setSelection(false);
					spnrAutosave.setSelection(15);
					comboCrashBehaviour.select(0);
				} else {
					btnEnableAutosave.setSelection(true);
					spnrAutosave.setSelection(Settings.autosaveMinutes);
				}
			}
		}
		
		// Table headers
		{
			cmpTableHeaders = new Composite(cmpMain, 0);
			cmpTableHeaders.setLayout(new GridLayout(1, false));
 			{
				Label lblTableHeaders = new Label(cmpTableHeaders, SWT.NONE);
				lblTableHeaders.setText("Choose what information to show for tables. Use Ctrl to select multiple entries.");
				listTableHeaders = new List(cmpTableHeaders, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
				listTableHeaders.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
				// Header names are added in array order, so list index i is header i;
				// Settings.getShowTableHeader(i) preselects the headers that are shown.
				for (int i = 0; i < TablePopulator.tableHeaderNames.length; i++) {
					listTableHeaders.add(TablePopulator.tableHeaderNames[i]);
					if (Settings.getShowTableHeader(i)) listTableHeaders.select(i);
				}
			}
		}
		
		// Calculator
		{
			cmpCalculator = new Composite(cmpMain, 0);
			cmpCalculator.setLayout(new GridLayout(2, false));
			{
				Label lblCalculatorFormat = new Label(cmpCalculator, SWT.NONE);
				lblCalculatorFormat.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
				lblCalculatorFormat.setText("Number of decimals to display:");
				spnrCalculatorDecimals = new Spinner(cmpCalculator, SWT.BORDER);
				spnrCalculatorDecimals.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
				// No range is set, so the spinner uses SWT's default range of 0 to 100.
				spnrCalculatorDecimals.setSelection(Calculator.resultDecimals);
			}
		}
			
		// Magic strings
		{
			cmpMagicStrings = new Composite(cmpMain, 0);
			cmpMagicStrings.setLayout(new GridLayout(2, false));
			{
				Label lblMagicStringFormat = new Label(cmpMagicStrings, SWT.NONE);
				lblMagicStringFormat.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
				// SWT treats a single ampersand as a mnemonic marker, so "&&" displays one literal
				// ampersand.
				lblMagicStringFormat.setText("Number format (%VL, %MDI, && %MDN):");
				txtMagicStringFormat = new Text(cmpMagicStrings, SWT.BORDER);
				txtMagicStringFormat.setText(Settings.magicStringNumberFormat);
				txtMagicStringFormat.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
			}
			{
				Label lblMagicStringLimit = new Label(cmpMagicStrings, SWT.NONE);
				lblMagicStringLimit.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
				lblMagicStringLimit.setText("Shorten strings above (%NS && %TN):");
				spnrMagicStringLimit = new Spinner(cmpMagicStrings, SWT.BORDER);
				spnrMagicStringLimit.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
				// Also left at SWT's default 0 to 100 range.
				spnrMagicStringLimit.setSelection(Settings.magicStringCharacterLimit);
			}
		}
		
		// Date and time formats
		{
			cmpDateTimeFormats = new Composite(cmpMain, 0);
			cmpDateTimeFormats.setLayout(new GridLayout(1, false));
			{
				Label lblDateTimeHint = new Label(cmpDateTimeFormats, SWT.NONE);
				lblDateTimeHint.setText("Specify up to 10 date/time formats, used e.g. for syncing (does not affect data loading).");
				txtDateTimeFormats = new Text(cmpDateTimeFormats, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
				txtDateTimeFormats.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
				// Joins exactly ten format slots, each followed by CRLF, so Settings.dateFormats
				// must hold at least ten entries. updateResult() splits on the same separator.
				// Example: slots "yyyy-MM-dd" and "HH:mm" plus eight empty ones give
				// "yyyy-MM-dd\r\nHH:mm\r\n" followed by eight more CRLFs.
				String dateTimeFormats = "";
				for (int i = 0; i < 10; i++) {
					dateTimeFormats += Settings.dateFormats[i] + "\r\n";
				}
				txtDateTimeFormats.setText(dateTimeFormats);
			}
		}
		
		// User
		{
			cmpUser = new Composite(cmpMain, 0);
			cmpUser.setLayout(new GridLayout(2, false));
			{
				Label lblUserName = new Label(cmpUser, SWT.NONE);
				lblUserName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
				lblUserName.setText("User name:");
				txtUserName = new Text(cmpUser, SWT.BORDER);
				txtUserName.setText(Settings.userName);
				txtUserName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			}
			{
				Label lblAvatarTitle = new Label(cmpUser, SWT.NONE);
				lblAvatarTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
				lblAvatarTitle.setText("Avatar:");
				// Created empty; setUserAvatarImage() sets its text and image once the whole
				// dialog exists.
				lblUserAvatar = new Label(cmpUser, 0);
				btnOpenUserAvatar = new Button(cmpUser, 0);
				btnOpenUserAvatar.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						try {
							// Starts the image chooser in the res\avatars folder under the working
							// directory. A null result means the user cancelled, and nothing
							// changes.
							String filename = GUIUtils.getImageFile(shell, "Choose user avatar", "", System.getProperty("user.dir") + "\\res\\avatars\\");
							if (filename == null) return;
							// Loads and shows the image at once, but Settings.userAvatarFile
							// changes only when updateResult() runs on OK.
							setUserAvatarImage(filename);
						} catch (Exception e1) {
							Message.showAndLogError(shell, e1, "Couldn't choose user avatar.");
						}
					}
				});
				btnOpenUserAvatar.setText("Change");
			}
		}
		
		// Plotting
		{
			cmpPlotting = new Composite(cmpMain, 0);
			// Four columns. The bare new Label(...) calls below are empty filler cells that push
			// each following control into the intended column so the rows line up.
			cmpPlotting.setLayout(new GridLayout(4, false));
			{
				Label lblScriptpath = new Label(cmpPlotting, SWT.NONE);
				lblScriptpath.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
				lblScriptpath.setText("Plotting script:");
				new Label(cmpPlotting, SWT.NONE);
				new Label(cmpPlotting, SWT.NONE);
				txtScriptpath = new Text(cmpPlotting, SWT.BORDER);
				txtScriptpath.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
				txtScriptpath.setText(Settings.localScriptSource);
				btnOpenScript = new Button(cmpPlotting, SWT.NONE);
				btnOpenScript.setText("Change");
				btnOpenScript.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						try {
							String filename = txtScriptpath.getText();
							// Offers the current text as the default file name and its folder,
							// taken via Utils.getPath, as the start directory. Cancelling returns
							// null and leaves the field unchanged.
							filename = GUIUtils.askForFilename(shell, SWT.OPEN, "Choose local javascript file", filename, 
										Utils.getPath(filename), new String[] {"*.js", "*"}, new String[] {"Javascript", "Any file"});
							if (filename == null) return;
							txtScriptpath.setText(filename);
						} catch (Exception e1) {
							Message.showAndLogError(shell, e1, "Couldn't open plotting script.");
						}
					}
				});
			}
			{
				Label lblPlotZoom = new Label(cmpPlotting, SWT.NONE);
				lblPlotZoom.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
				lblPlotZoom.setText("Plot zoom level (%):");
				spnrPlotZoom = new Spinner(cmpPlotting, SWT.BORDER);				
				spnrPlotZoom.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
				spnrPlotZoom.setMinimum(10);
				spnrPlotZoom.setMaximum(1000);
				// Settings keep the zoom as a factor while the spinner shows percent. For example,
				// 1.25 becomes Math.round(125.0f) = 125, and updateResult() divides by 100.0f to
				// store 1.25 again. The 10 to 1000 range limits the factor to 0.1 through 10.0.
				spnrPlotZoom.setSelection(Math.round(Settings.plotZoomLevel * 100.0f));
				new Label(cmpPlotting, SWT.NONE);
				new Label(cmpPlotting, SWT.NONE);
				Label lblDefaultToLinePlot = new Label(cmpPlotting, SWT.NONE);
				lblDefaultToLinePlot.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
				lblDefaultToLinePlot.setText("Default to line plot above:");
				spnrDefaultToLinePlot = new Spinner(cmpPlotting, SWT.BORDER);				
				spnrDefaultToLinePlot.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
				// -1 is the lowest value so that the disable choice named by the label beside it
				// stays reachable.
				spnrDefaultToLinePlot.setMinimum(-1);
				spnrDefaultToLinePlot.setMaximum(2000000);
				spnrDefaultToLinePlot.setSelection(Settings.defaultToLinePlotLimit);
				Label lblDisable1 = new Label(cmpPlotting, SWT.NONE);
				lblDisable1.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
				lblDisable1.setText("(-1 to disable)");
			}
			new Label(cmpPlotting, SWT.NONE);
			{
				btnEnableSpeedMode = new Button(cmpPlotting, SWT.CHECK);
				btnEnableSpeedMode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
				btnEnableSpeedMode.setText("Enable speed mode for plots with many data points");
				btnEnableSpeedMode.setSelection(Settings.enablePlotSpeedMode);
			}
			{
				new Label(cmpPlotting, SWT.NONE);
				new Label(cmpPlotting, SWT.NONE);
				Label lblSuggestSpeedMode = new Label(cmpPlotting, SWT.NONE);
				lblSuggestSpeedMode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
				lblSuggestSpeedMode.setText("Suggest speed mode above:");
				spnrSuggestSpeedMode = new Spinner(cmpPlotting, SWT.BORDER);				
				spnrSuggestSpeedMode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
				spnrSuggestSpeedMode.setMinimum(-1);
				spnrSuggestSpeedMode.setMaximum(2000000);
				spnrSuggestSpeedMode.setSelection(Settings.suggestSpeedModeLimit);
				Label lblDisable2 = new Label(cmpPlotting, SWT.NONE);
				lblDisable2.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
				lblDisable2.setText("(-1 to disable)");
			}
			new Label(cmpPlotting, SWT.NONE);
			{
				Label lblSpeedModeTrace = new Label(cmpPlotting, SWT.NONE);
				lblSpeedModeTrace.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
				lblSpeedModeTrace.setText("Speed mode only for traces above:");
				spnrSpeedModeTrace = new Spinner(cmpPlotting, SWT.BORDER);				
				spnrSpeedModeTrace.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
				// Zero is the lowest trace limit; unlike the two limits above, this one has no -1
				// disable value.
				spnrSpeedModeTrace.setMinimum(0);
				spnrSpeedModeTrace.setMaximum(2000000);
				spnrSpeedModeTrace.setSelection(Settings.speedModeTraceLimit);
			}
			{
				new Label(cmpPlotting, SWT.NONE);
				new Label(cmpPlotting, SWT.NONE);
				Label lblSpeedModeSize = new Label(cmpPlotting, SWT.NONE);
				lblSpeedModeSize.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
				lblSpeedModeSize.setText("Speed mode trace size:");
				spnrSpeedModeSize = new Spinner(cmpPlotting, SWT.BORDER);				
				spnrSpeedModeSize.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
				// A reduced trace keeps at least 2 and at most 100000 points.
				spnrSpeedModeSize.setMinimum(2);
				spnrSpeedModeSize.setMaximum(100000);
				spnrSpeedModeSize.setSelection(Settings.speedModeReducedSize);
			}
		}
		
		// Workflow
		{
			cmpWorkflow = new Composite(cmpMain, 0);
			cmpWorkflow.setLayout(new GridLayout(2, false));
			{
				Label lblIterationLimit = new Label(cmpWorkflow, SWT.NONE);
				lblIterationLimit.setText("Maximum loop iterations:");
				spnrIterationLimit = new Spinner(cmpWorkflow, SWT.BORDER);
				spnrIterationLimit.setMinimum(1);
				// Allows up to one billion iterations, well inside the int range the spinner
				// holds.
				spnrIterationLimit.setMaximum(1000000000);
				spnrIterationLimit.setSelection(ForLoop.iterationLimit);
			}
		}
		
		// Applications
		{
			cmpApplications = new Composite(cmpMain, 0);
			cmpApplications.setLayout(new GridLayout(3, false));
			{
				Label lblCustomApplicationsLocation = new Label(cmpApplications, SWT.NONE);
				lblCustomApplicationsLocation.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1));
				lblCustomApplicationsLocation.setText("Custom applications location:");
				txtWorkflowpath = new Text(cmpApplications, SWT.BORDER);
				txtWorkflowpath.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
				txtWorkflowpath.setText(Settings.applicationsPath);
				btnChangeWorkflowpath = new Button(cmpApplications, SWT.NONE);
				btnChangeWorkflowpath.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
				btnChangeWorkflowpath.setText("Change");
				btnChangeWorkflowpath.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						try {
							// The chooser starts at the saved Settings.applicationsPath, not at
							// the text field. A second Change therefore starts from the stored
							// location until OK is pressed.
							String dirname = GUIUtils.askForPathname(shell, SWT.OPEN, "Choose location of custom applications", 
									Settings.applicationsPath);
							if (dirname == null) return;
							txtWorkflowpath.setText(dirname);
							// Rebuilds the list from Settings.allTopApplications and
							// Settings.hiddenApplications, neither of which the new path changes,
							// so any unsaved selection changes in the list are reset.
							updateApplicationsList();
						} catch (Exception e1) {
							Message.showAndLogError(shell, e1, "Couldn't select custom applications location.");
						}
					}
				});
				btnOpenWorkflowpath = new Button(cmpApplications, SWT.NONE);
				btnOpenWorkflowpath.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
				btnOpenWorkflowpath.setText("Open");
				btnOpenWorkflowpath.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						try {
							// Program.launch hands the path to the operating system, which opens a
							// folder or file with its associated program.
							Program.launch(txtWorkflowpath.getText());
						} catch (Exception e1) {
							Message.showAndLogError(shell, e1, "Couldn't open custom applications location.");
						}
					}
				});
			}
			{
				Label lblApplicationsMenu = new Label(cmpApplications, SWT.NONE);
				lblApplicationsMenu.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1));
				lblApplicationsMenu.setText("Applications menu:");
				listApplications = new List(cmpApplications, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
				GridData gd_listApplications = new GridData(SWT.LEFT, SWT.FILL, true, true, 3, 1);
				// A fixed preferred height makes a long applications list scroll instead of
				// stretching the dialog.
				gd_listApplications.heightHint = 200;
				listApplications.setLayoutData(gd_listApplications);
				// Must run after listApplications is created, because it clears and refills that
				// field.
				updateApplicationsList();
				Label lblApplicationsHint = new Label(cmpApplications, SWT.NONE);
				lblApplicationsHint.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1));
				lblApplicationsHint.setText("Choose what applications to show in the menu. Use Ctrl to select multiple entries.");
			}
		}
		
		// Electronic lab notebook
		{
			cmpELN = new Composite(cmpMain, 0);
			cmpELN.setLayout(new GridLayout(2, false));
			{
				Label lblHostUri = new Label(cmpELN, SWT.NONE);
				lblHostUri.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
				lblHostUri.setText("Host URI:");
				txtHostUri = new Text(cmpELN, SWT.BORDER);
				txtHostUri.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
				txtHostUri.setText(ELNUploader.getHostURI());
				Label lblApiKey = new Label(cmpELN, SWT.NONE);
				lblApiKey.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
				lblApiKey.setText("API key:");
				// PASSWORD style masks the typed characters, but updateResult() still reads the
				// key back as plain text.
				txtApiKey = new Text(cmpELN, SWT.BORDER | SWT.PASSWORD);
				GridData gd_txtApiKey = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
				gd_txtApiKey.widthHint = 300;
				txtApiKey.setLayoutData(gd_txtApiKey);
				txtApiKey.setText(ELNUploader.getApiKey());
			}
		}
		
		// Log files
		{
			cmpLogFiles = new Composite(cmpMain, 0);
			cmpLogFiles.setLayout(new GridLayout(4, false));
			{
				Label lblLogLevel = new Label(cmpLogFiles, SWT.NONE);
				lblLogLevel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
				lblLogLevel.setText("Log level:");
				comboLogLevel = new Combo(cmpLogFiles, SWT.READ_ONLY);
				comboLogLevel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
				// Only the types returned by logLevels() are offered, and the current level is
				// selected by its ordinal. updateResult() maps the combo index back through
				// Message.Type.values(), so combo index i must correspond to enum constant i. That
				// holds while logLevels() returns constants from the first one in declaration
				// order.
				for (Message.Type type : Message.Type.logLevels()) {
					comboLogLevel.add(type.name);
				}
				comboLogLevel.select(Message.logLevel.ordinal());
			}
			{
				Label lblMessageLog = new Label(cmpLogFiles, SWT.NONE);
				lblMessageLog.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
				lblMessageLog.setText("Message log:");
				txtMessageLog = new Text(cmpLogFiles, SWT.BORDER);
				txtMessageLog.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
				txtMessageLog.setText(Message.getMessageLogFile());
				btnChangeMessageLog = new Button(cmpLogFiles, SWT.NONE);
				btnChangeMessageLog.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
				btnChangeMessageLog.setText("Change");
				btnChangeMessageLog.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						try {
							String filename = txtMessageLog.getText();
							// Like the script chooser, starts from the current path and its
							// folder. New log files take effect only through Message.setLogFiles()
							// when OK is pressed.
							filename = GUIUtils.askForFilename(shell, SWT.OPEN, "Choose message log file", filename, 
										Utils.getPath(filename), new String[] {"*.log", "*"}, new String[] {"Log file", "Any file"});
							if (filename == null) return;
							txtMessageLog.setText(filename);
						} catch (Exception e1) {
							Message.showAndLogError(shell, e1, "Couldn't change message log file.");
						}
					}
				});
				btnOpenMessageLog = new Button(cmpLogFiles, SWT.NONE);
				btnOpenMessageLog.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
				btnOpenMessageLog.setText("Open");
				btnOpenMessageLog.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						try {
							Program.launch(txtMessageLog.getText());
						} catch (Exception e1) {
							Message.showAndLogError(shell, e1, "Couldn't open message log file.");
						}
					}
				});
				Label lblErrorLog = new Label(cmpLogFiles, SWT.NONE);
				lblErrorLog.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
				lblErrorLog.setText("Error log:");
				txtErrorLog = new Text(cmpLogFiles, SWT.BORDER);
				txtErrorLog.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
				txtErrorLog.setText(Message.getErrorLogFile());
				btnChangeErrorLog = new Button(cmpLogFiles, SWT.NONE);
				btnChangeErrorLog.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
				btnChangeErrorLog.setText("Change");
				btnChangeErrorLog.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						try {
							String filename = txtErrorLog.getText();
							// Same pattern as the message log chooser, applied to the error log
							// field.
							filename = GUIUtils.askForFilename(shell, SWT.OPEN, "Choose error log file", filename, 
										Utils.getPath(filename), new String[] {"*.log", "*"}, new String[] {"Log file", "Any file"});
							if (filename == null) return;
							txtErrorLog.setText(filename);
						} catch (Exception e1) {
							Message.showAndLogError(shell, e1, "Could't change error log file.");
						}
					}
				});
				btnOpenErrorLog = new Button(cmpLogFiles, SWT.NONE);
				btnOpenErrorLog.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
				btnOpenErrorLog.setText("Open");
				btnOpenErrorLog.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						try {
							Program.launch(txtErrorLog.getText());
						} catch (Exception e1) {
							Message.showAndLogError(shell, e1, "Couldn't open message log file.");
						}
					}
				});
			}
		}
		
		// OK button
		Button btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(Icons.ID.OK));
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// Applies every control's value first and closes only if that succeeds. If
					// updateResult() throws, the shell stays open and the error is shown, while
					// settings assigned before the failing step keep their new values.
					updateResult();
					shell.close();
				} catch (Exception e1) {
					Message.showAndLogError(shell, e1, "Couldn't update the settings.");
				}
			}
		});
		
		// Reset button
		{
			Button btnReset = new Button(shell, SWT.NONE);
			btnReset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			btnReset.setText("Reset to default");
			btnReset.setImage(Icons.get(Icons.ID.RESET_DEFAULT));
			btnReset.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					try {
						if (Message.showWarningConfirmation(shell, "Reset settings to default", 
								"Are you sure you wish to reset the settings to default values? This action cannot be undone!")) {
							// Resets the stored settings and closes without calling
							// updateResult(), so anything edited in the dialog is discarded.
							Settings.resetToDefault();
							Message.showAndLog(shell, Message.Type.INFO, "Settings reset to default values!");
							shell.close();
						}
					} catch (Exception e1) {
						Message.showAndLogError(shell, e1, "Couldn't reset the settings.");
					}
				}
			});
		}
		
		// Cancel button
		{
			Button btnCancel = new Button(shell, SWT.NONE);
			btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			btnCancel.setText("Cancel");
			btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
			btnCancel.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					try {
						// Closing without updateResult() discards every edit, and the stored
						// settings keep their earlier values.
						shell.close();
					} catch (Exception e1) {
						Message.showAndLogError(shell, e1, "An error occurred while closing the window.");
					}
				}
			});
		}
		
		// Page titles, GUI controls, and contents
		final String[] pageNames = new String[] {"Interface", "Table headers", "Calculator", "Magic strings", "Date/time formats", "User", 
										"Plotting", "Workflow", "Applications", "Electronic lab notebook", "Message and error logs"};
		// Parallel to pageNames: entry i of each array describes the same page. Both arrays must
		// keep the same order and length (eleven here) for the list to show the right page.
		final Composite[] pages = new Composite[] {cmpInterface, cmpTableHeaders, cmpCalculator, cmpMagicStrings, cmpDateTimeFormats, cmpUser, 
										cmpPlotting, cmpWorkflow, cmpApplications, cmpELN, cmpLogFiles};
		
		// Appends two more empty cells to the plotting page's four-column grid after its last row.
		new Label(cmpPlotting, SWT.NONE);
		new Label(cmpPlotting, SWT.NONE);
		
		// Add titles to list and add listener
		for (String name : pageNames) listPages.add(name);
		// A click shows the page at the clicked index. The bounds check ignores -1, which
		// getSelectionIndex() returns when nothing is selected.
		listPages.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					int idx = listPages.getSelectionIndex();
					if (idx >= 0 && idx < pages.length) {
						lytMain.topControl = pages[idx];
						lblPageTitle.setText(pageNames[idx]);
						cmpMain.layout();
					}
				} catch (Exception e1) {
					Message.showAndLogError(shell, e1, "An error occurred while switching settings pages.");
				}
			}
		});
		
		// Default selection
		listPages.select(0);
		// List.select() sends no selection event in SWT, so the first page and its title are set
		// here directly rather than through the listener.
		lytMain.topControl = pages[0];
		lblPageTitle.setText(pageNames[0]);
		
		// Update avatar image
		setUserAvatarImage(Settings.userAvatarFile);
		
		// Enter in a single-line field triggers OK. pack() then sizes the shell around the largest
		// page, because StackLayout measures all its children, including the avatar image set just
		// before.
		shell.setDefaultButton(btnOk);
		shell.pack();
	}
	
	// Updates the list of applications
	private void updateApplicationsList() {
		// Starts from an empty list so that list index i equals array index i below.
		listApplications.removeAll();
		for (int i = 0; i < Settings.allTopApplications.length; i++) {
			listApplications.add(Settings.allTopApplications[i]);
			// Each application starts selected (shown in the menu) and is deselected if its name
			// matches any hidden entry, ignoring case. Example: with "Plot" in hiddenApplications,
			// an application named "plot" ends up unselected.
			listApplications.select(i);
			for (int j = 0; j < Settings.hiddenApplications.length; j++) {
				if (Settings.allTopApplications[i].equalsIgnoreCase(Settings.hiddenApplications[j])) {
					listApplications.deselect(i);
					break;
				}
			}
		}
	}
	
	// Updates the settings according to the selections made in the dialog
	protected void updateResult() {
		// Copies each control back into its static store. Nothing is changed before this runs, so
		// Cancel and Reset need no undo.
		Settings.openLastProject = btnOpenLastProject.getSelection();
		Settings.showWelcome = btnShowWelcomeMessage.getSelection();
		Settings.checkForUpdates = btnCheckForUpdates.getSelection();
		Settings.rememberRecentProjects = btnRememberRecentlyOpened.getSelection();
		Settings.showWorkflow = btnShowWorkflow.getSelection();
		// An unchecked box stores 0, the value createContents() reads as "autosave off"; the
		// spinner value is kept only when the box is checked.
		Settings.autosaveMinutes = btnEnableAutosave.getSelection() ? spnrAutosave.getSelection() : 0;
		Settings.askToLoadAfterCrash = comboCrashBehaviour.getSelectionIndex() == 1;
		Settings.autoLoadAfterCrash = comboCrashBehaviour.getSelectionIndex() == 2;
		Settings.enableDebugging = btnEnableDebugging.getSelection();
		Settings.setShowTableHeaders(listTableHeaders.getSelectionIndices());
		Calculator.resultDecimals = spnrCalculatorDecimals.getSelection();
		Settings.magicStringNumberFormat = txtMagicStringFormat.getText();
		Settings.magicStringCharacterLimit = spnrMagicStringLimit.getSelection();
		Settings.userName = txtUserName.getText();
		// Stores whatever the avatar label holds, which is the last chosen path, or "-" after a
		// failed load.
		Settings.userAvatarFile = lblUserAvatar.getText();
		Settings.localScriptSource = txtScriptpath.getText();
		// Converts integer percent back to a factor; for example, 75 becomes 0.75f.
		Settings.plotZoomLevel = spnrPlotZoom.getSelection() / 100.0f;
		Settings.defaultToLinePlotLimit = spnrDefaultToLinePlot.getSelection();
		Settings.enablePlotSpeedMode = btnEnableSpeedMode.getSelection();
		Settings.suggestSpeedModeLimit = spnrSuggestSpeedMode.getSelection();
		Settings.speedModeTraceLimit = spnrSpeedModeTrace.getSelection();
		Settings.speedModeReducedSize = spnrSpeedModeSize.getSelection();
		ELNUploader.setHostURI(txtHostUri.getText());
		ELNUploader.setApiKey(txtApiKey.getText());
		ForLoop.iterationLimit = spnrIterationLimit.getSelection();
		Settings.applicationsPath = txtWorkflowpath.getText();
		// Hidden applications are the unselected rows. With 6 items and 4 selected, the array gets
		// 6 - 4 = 2 slots, and j fills them in list order, so the count and the loop agree.
		Settings.hiddenApplications = new String[listApplications.getItemCount() - listApplications.getSelectionCount()];
		int j = 0;
		for (int i = 0; i < listApplications.getItemCount(); i++) {
			if (listApplications.isSelected(i)) continue;
			Settings.hiddenApplications[j++] = listApplications.getItem(i);
		}
		// Inverse of the ordinal lookup in createContents(); relies on the same match between
		// combo index and enum order.
		Message.logLevel = Message.Type.values()[comboLogLevel.getSelectionIndex()];
		Message.setLogFiles(txtMessageLog.getText(), txtErrorLog.getText());
		// Splits on CRLF. String.split drops trailing empty strings, so the second loop fills the
		// unused slots with empty strings, and lines after the tenth are ignored. Example:
		// "a\r\n\r\nc\r\n" splits into "a", "", "c", which fill slots 0 to 2, and slots 3 to 9
		// become empty.
		String[] dateFormats = txtDateTimeFormats.getText().split("\r\n");
		for (int i = 0; i < dateFormats.length && i < 10; i++) {
			Settings.dateFormats[i] = dateFormats[i];
		}
		// Starts at the number of parsed lines, so when ten or more lines were entered the loop
		// body never runs.
		for (int i = dateFormats.length; i < 10; i++) {
			Settings.dateFormats[i] = "";
		}
		// Clear recent projects if user chooses not to remember them
		if (!Settings.rememberRecentProjects) Settings.clearRecentProjects(true);
	}
	
	// Updates the avatar image
	private void setUserAvatarImage(String filename) {
		// The path is set as text before loading, so on success the label text carries the new
		// path for updateResult().
		try {
			lblUserAvatar.setText(filename);
			// ImageLoader returns one ImageData per frame. Only the first frame is used, scaled to
			// a square of Settings.userAvatarSize pixels.
			ImageData imageData = new ImageLoader().load(filename)[0];
			lblUserAvatar.setImage(new Image(shell.getDisplay(), imageData.scaledTo(Settings.userAvatarSize, Settings.userAvatarSize)));
		} catch (Exception ex) {
			// Any read failure, such as a missing file, an unknown format or an empty frame array,
			// replaces the path with "-" and is logged without showing a message box.
			lblUserAvatar.setText("-");
			Message.logError(ex, "Couldn't read avatar image from file.");
		}
		// Lays out the shell again so the label resizes to fit a newly chosen image.
		shell.layout();
	}
	
	
	//////////////////////
	// PUBLIC FUNCTIONS //
	//////////////////////
	
	/**
	 * Opens the settings dialog.
	 * @param shell		the parent shell
	 */
	public static void open(Shell shell) {
		// Convenience entry that creates and runs the dialog. It returns only after the dialog has
		// been closed.
		new SettingsDialog(shell).open();
	}
	
}
