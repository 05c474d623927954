package com.bribemex.edelweiss.gui;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.EditablePlotCode;
import com.bribemex.edelweiss.core.EditableText;
import com.bribemex.edelweiss.core.Plot;
import com.bribemex.edelweiss.core.PlotDataSeries;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.core.WindowContent;
import com.bribemex.edelweiss.exception.ColumnException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.IncompatibleItemException;
import com.bribemex.edelweiss.exception.UnknownTypeError;
import com.bribemex.edelweiss.gui.dialog.ProcessingDialog;
import com.bribemex.edelweiss.gui.dialog.SettingsDialog;
import com.bribemex.edelweiss.gui.dialog.StringDialog;
import com.bribemex.edelweiss.gui.dialog.UpdateDialog;
import com.bribemex.edelweiss.license.LicenseManager;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;
import com.bribemex.edelweiss.workflow.plot.ExportPlotAsHTML;
import com.bribemex.edelweiss.workflow.project.AddNewNode;
import com.bribemex.edelweiss.workflow.project.ImportProject;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class MainWindow implements SelectionListener {

	
	public static final int version = calculateVersionNumber();
	
	private Project project;
	
	public static LicenseManager lm = new LicenseManager();

	private static Shell shell;
	private Display display;
	private Tree tree;
	private SashForm mainSashForm;
	private Browser plotBrowser;
	private Table table;
	private Text textEditor;
	private Composite windowComposite;
	private StackLayout compositeLayout;
	private Composite workflowBar;

	private TreeItem currentItem;
	private DataFrame previousDataFrame;

	private TreeUtils tu;
	private PlotDataSelectFunction dataSelection;
	private Action selectedAction;
	private HashMap<Action, Label> actionLabels;

	private String[] mainArgs;

	private MenuItem mntmContextHelp;
	private ToolItem tltmContextHelp;

	private void showPlotCodePlot(TreeItem item) throws IncompatibleItemException {
		DataTreeNode node = TreeUtils.getNode(item);
		if (node != null && node.isPlotCode()) {
			EditablePlotCode code = node.getPlotCode();
			plotBrowser.setText(code.getPlotlyHTML(true));
			compositeLayout.topControl = plotBrowser;
			windowComposite.layout();
			currentItem = item;
		} else {
			throw new IncompatibleItemException("No plot code to show.");
		}
	}

	private boolean exitWithConfirmation() {
		if (askToSaveProjectAndProceed()) {
			Message.log(Message.Type.INFO, "Exiting...");
			saveSettings();
			shell.dispose();
			return true;
		} else
			return false;
	}
	
	private boolean askToSaveProjectAndProceed() {
		if (project != null && project.hasUnsavedChanges()) {
			int response = Message.showQuestion(shell, "Unsaved changes will be lost",
					"Would you like to save the current changes to the project first?",
					SWT.YES | SWT.NO | SWT.CANCEL);
			if (response == SWT.CANCEL) {
				return false;
			} else if (response == SWT.YES) {
				return saveProject();
			} else {
				return true;
			}
		}
		return true;
	}
	
	private void newProjectWithConfirmation() {
		if (askToSaveProjectAndProceed()) 		 		
			newProject(true);
	}
	
	private void newProject(boolean createProjectFolder) {
		try {
			clearTreeTableAndWorkflow();
			WindowContent.resetID();
			shell.setText("Edelweiss - New Project");
			
			project = new Project();
			
			if (createProjectFolder)
				performNewAction(new AddNewNode(project), null);

			Message.log(Message.Type.INFO, "New project created");
			
			setUnsavedChanges(false);
		} catch (EdelweissException e) {
			Message.logError(e, "Couldn't create a new project.");
		}
	}
	
	private void setUnsavedChanges(boolean hasChanges) {
		project.setUnsavedChanges(hasChanges);
		String text = shell.getText();
		boolean hasStar = text.endsWith("*");
		if (hasChanges == hasStar)
			return;
		else if (hasChanges)
			shell.setText(text + '*');
		else 
			shell.setText(text.substring(0, text.length() - 1));
	}
	
	private void showPlotInExternalBrowser(TreeItem item) throws IOException, EdelweissException {
		DataTreeNode node = TreeUtils.getNode(item);
		if (node == null || !(node.isPlot() || node.isPlotCode()))
			return;
		
		Message.log(Message.Type.VERBOSE, "Creating temporary plot file... ");
		File tempFile = File.createTempFile("edelweiss", ".html");
		tempFile.deleteOnExit();
		
		new ExportPlotAsHTML(node, tempFile.getPath()).performAll();
		Program.launch(tempFile.getAbsolutePath());
		Message.log(Message.Type.INFO, "Opening plot in external browser...");
	}
	
	/**
	 * @return true if the project was saved (success), false if not (error or user canceled)
	 */
	private boolean saveProject() {
		if (project.hasFilename())
			return writeProjectToFile(null);
		else
			return saveProjectAs();
	}
	
	/**
	 * @return true if the project was saved (success), false if not (error or user canceled)
	 */
	private boolean saveProjectAs() {		
		String filename = askForProjectFilename(SWT.SAVE, "Save Edelweiss project", Utils.removePath(project.getFilename()));
		if (filename == null)
			return false;
		else
			return writeProjectToFile(filename);
	}
	
	/**
	 * @param newFilename Filename to save to, or null to use existing filename
	 * @return true if the project was saved (success), false if not (error or user canceled)
	 */
	private boolean writeProjectToFile(String newFilename) {
		tu.updateExpandedNodes();
		ProcessingDialog pd = new ProcessingDialog(shell, "Saving project", "Saving project...", Icons.ID.SAVE);		
		StringBuilder errorMessage = new StringBuilder();
		
		Thread thread = new Thread() {
			public void run() {
				try {
					project.writeToFile(errorMessage, newFilename);
				} catch (Exception e) {
					errorMessage.append(e.getMessage());
					Message.logError(e, "Couldn't write project to file.");
				} finally {
					pd.closeAsync(display);
				}
			}
		};
		
		thread.start();
		if (pd.open(200)) {
			thread.interrupt();
			return false;
		} else {
			if (!errorMessage.isEmpty()) {
				Message.show(shell, Message.Type.ERROR, "Couldn't save project. Please try again.\n\n" + errorMessage.toString());
				return false;
			} else {
				setUnsavedChanges(false);
				if (newFilename != null)
					updateCurrentAndRecentProjects(newFilename);
				Message.showPopupAndLog(shell, Message.Type.INFO, "Project saved!", project.getFilename());
				return true;
			}
		}		
	}
	
	/**
	 * @return true if the project was opened (success), false if not (error or user canceled)
	 */
	private boolean openProject(String filename, boolean askForConfirmation) {
		if (filename != null && assertFileNotModifiedAfterLicenseExpiry(filename)) {
			if (askForConfirmation && !askToSaveProjectAndProceed()) 
				return false;
			Project newProject = ImportProject.readProject(shell, display, filename);
			if (newProject == null)
				return false;
			else {
				project = newProject;
				updateTreeFromProject();
				updateWorkflowBarFromProject();
				showNothing();
			}
			updateCurrentAndRecentProjects(filename);
			Message.log(Message.Type.INFO, "Project " + project.getFilename() + " opened!");
			return true;
		}
		return false;
	}
	
	private void updateCurrentAndRecentProjects(String filename) {
		Settings.pushRecentProject(filename);
		updateRecentProjectsMenu();
		shell.setText("Edelweiss - " + Utils.removePath(filename));		
	}
	
	private void updateGUIFromProject() throws EdelweissException {
		updateTreeFromProject();
		updateWorkflowBarFromProject();
		showLatestAction();
	}
	
	private void updateTreeFromProject() {
		tu.updateExpandedNodes();
		for (Control child : tree.getChildren())
			child.dispose();
		tree.removeAll();
		tu.addAllChildrenToTree(project.getDataTree());
	}
	
	private void updateWorkflowBarFromProject() {
		if (workflowBar == null)
			return;
		Workflow workflow = project.getWorkflow();
		clearWorkflowBar();
		for (Action action : workflow.getActionList())
			addWorkflowBarAction(action);
		for (int i = workflow.getCurrentPosition(); i < workflow.getNumActions(); i++)
			actionLabels.get(workflow.getAction(i)).setEnabled(false);
		workflowBar.layout();
		workflowBar.setSize(workflowBar.computeSize(-1, -1));
	}
		
	private void openProject() {
		if (!askToSaveProjectAndProceed())
			return;
		openProject(askForProjectFilename(SWT.OPEN, "Open Edelweiss project", ""), false);
	}
	
	private boolean assertFileNotModifiedAfterLicenseExpiry(String filename) {
		if (!lm.fileLastModifiedBeforeExpiry(filename)) {
			Message.showAndLog(shell, Message.Type.ERROR, "File could not be loaded.");
			return false;
		}
		return true;
	}
	
	private void clearTreeTableAndWorkflow() {
		for (Control child : tree.getChildren())
			child.dispose();
		tree.removeAll();
		showNothing();
		clearWorkflowBar();
	}
	
	private void clearWorkflowBar() {
		if (workflowBar == null)
			return;
		selectedAction = null;
		actionLabels.clear();
		for (Control child : workflowBar.getChildren())
			child.dispose();
	}

	private void showSelectedItem() {
		showItem(tu.getFirstSelectedItem());
	}

	private void showUpdateCurrentItem() {
		showItem(currentItem);
	}

	private void showItem(TreeItem item) {
		DataTreeNode node = TreeUtils.getNode(item);
		if (node == null)
			return;
		currentItem = item;
		TreeUtils.expandItem(item.getParentItem());

		if (node.isFolder())
			showNothing();
		else if (node.isDataFrame())
			showTable(node.getDataFrame());
		else if (node.isPlot()) {
			Plot plot = node.getPlot();
			String html = plot.getPlotlyHTML(true, true, true, false);
			plotBrowser.setText(html);
			dataSelection.resetPlot(plot);
			compositeLayout.topControl = plotBrowser;
			windowComposite.layout();
		}
		else if (node.isEditableText()) {
			EditableText text = node.getEditableText();
			textEditor.setText(text.getText());
			compositeLayout.topControl = textEditor;
			windowComposite.layout();
		}
		else
			throw new UnknownTypeError("Unknown DataTreeNode type: " + node.toString());
	}	
	
	private void showTable(final DataFrame df) {
		ProcessingDialog pd = new ProcessingDialog(shell, "Opening table", "Creating spark lines...", Icons.ID.PLOT);
		
		Thread thread = new Thread() {
			public void run() {
				try {
					df.createSparkLines();				
				} catch (Exception e) {
					Message.showAndLogErrorAsync(display, shell, e, "Couldn't create table spark lines.");
				} finally {
					pd.closeAsync(display);
				}
			}
		};
		
		thread.start();
		if (pd.open(200)) {
			thread.interrupt();
			showNothing();
		} else {
			disposeOldSparkLines(df);
			TablePopulator.populateTableWithInfo(0, 16777216, df);
			compositeLayout.topControl = table;
			windowComposite.layout();
		}
	}
	
	private void disposeOldSparkLines(DataFrame newDF) {
		if (previousDataFrame != null && previousDataFrame != newDF)
			previousDataFrame.disposeSparkLines();
		previousDataFrame = newDF;
	}

	private void showTableData(TreeItem item) throws IncompatibleItemException {
		showTableData(item, 200);
	}
	
	private void showTableData(TreeItem item, int maximumColumns) throws IncompatibleItemException {
		DataTreeNode node = TreeUtils.getNode(item);
		if (node != null && node.isDataFrame()) {
			DataFrame df = node.getDataFrame();
			currentItem = item;
			showTableData(df, true, maximumColumns);
		} else  {
			throw new IncompatibleItemException("Please choose a table to show data.");
		}
	}
	
	private void showTableData(DataFrame df, boolean showUnit) {
		showTableData(df, showUnit, 200);
	}
	
	private void showTableData(DataFrame df, boolean showUnit, int maximumColumns) {
		if (df == null)
			return;	
		disposeOldSparkLines(df);
		TablePopulator.populateTableWithData(0, 16777216, maximumColumns, df, showUnit);
		compositeLayout.topControl = table;
		windowComposite.layout();
	}
	
	private void showTableInformation(TreeItem... treeItems) throws ColumnException, IncompatibleItemException {
		DataFrame combined = null;		
		for (TreeItem item : treeItems) {
			DataTreeNode node = TreeUtils.getNode(item);
			if (node != null && node.isDataFrame()) {
				DataFrame df = node.getDataFrame().createInfo();
				if (combined == null)
					combined = df;
				else
					combined.appendDataFrameAsRows(df);
			}
		}
		if (combined == null)
			throw new IncompatibleItemException("Please choose a table to show information.");
		
		disposeOldSparkLines(null);
		currentItem = null;
		showTableData(combined, false);
	}
	
	private void showURL() {
		String url = StringDialog.getString(shell, "Show URL", "URL:", "");
		if (url == null)
			return;
		showURL(url);	
		Message.log(Message.Type.INFO, "Showing URL: " + url);
	}
	
	private void showURL(String url) {
		plotBrowser.setUrl(url);
		compositeLayout.topControl = plotBrowser;
		windowComposite.layout();			
	}
	
	private void showHTMLFile(String filename, String anchor) {
		showURL("file://" + new File(filename).getAbsolutePath() + anchor);		
	}
	
	private void showHTML(String html) {
		plotBrowser.setText(html);
		compositeLayout.topControl = plotBrowser;
		windowComposite.layout();		
	}
	
	private void showNothing() {
		compositeLayout.topControl = null;
		windowComposite.layout();
		currentItem = null;
	}
		
	private String askForProjectFilename(int type, String title, String defaultFilename) {
		return GUIUtils.askForFilename(shell, type, title, defaultFilename, Utils.getPath(project.getFilename()), 
				new String[] {"*.ewp"}, new String[] {"Edelweiss project"});
	}
	
	private void updateWindowSizeSettings() {
		Settings.setWindowSize(shell.getSize());
		Settings.windowMaximized = shell.getMaximized();
		Settings.sashWeights = mainSashForm.getWeights();
	}
	
	private void setWindowSizeFromSettings() {
		if (Settings.windowMaximized)
			shell.setMaximized(true);
		else
			shell.setSize(Settings.windowWidth, Settings.windowHeight);
		mainSashForm.setWeights(Settings.sashWeights);
	}
	
	private static void saveSettings() {
		Settings.writeToFile(shell);
	}
	
	private void showSettingsDialog() {
		SettingsDialog.open(shell);
		saveSettings();
		updateRecentProjectsMenu();
		updateWorkflowMenu();
		
		// Shrink the plot browser by one pixel to force a relayout
		Point plotSize = plotBrowser.getSize();
		plotBrowser.setSize(plotSize.x - 1, plotSize.y);
	}
	
	public void storeMainArgs(String[] args) {
		mainArgs = args;
	}
	
	private boolean checkShowContextHelp(Item item) {
		if (tltmContextHelp.getSelection() || mntmContextHelp.getSelection()) {
			String anchor = item.getText();
			if (anchor.isEmpty() && item instanceof ToolItem) 
				anchor = ((ToolItem)item).getToolTipText();
			anchor = anchor.replaceAll("[ &.\\(\\)\\-\\/]", "").toLowerCase();
			int tabIdx = anchor.indexOf(9); // ASCII code for TAB
			if (tabIdx > 0)
				anchor = anchor.substring(0, tabIdx);
			showHTMLFile("help.html", "#" + anchor);
			tltmContextHelp.setSelection(false);
			mntmContextHelp.setSelection(false);
			return true;
		}
		return false;		
	}
	
	public static void checkForUpdates() {
		try {
			UpdateDialog updater = new UpdateDialog(shell);
			updater.downloadInfo();
			Message.log(Message.Type.INFO, "Checked for update - Current version: 1.0.5.0 (" + version + ")" + " - Newest version: " + updater.versionName + " (" + updater.version + ")");
			if (version < updater.version && Message.showQuestion(shell, "Update available", "A new version of Edelweiss is available. Would you like to install it now?", SWT.YES | SWT.NO) == SWT.YES)
				downloadUpdate();
		} catch (Exception e) {
			Message.logError(e, "Error checking for updates.");
		}

	}
	
	public static void downloadUpdate() {
		String installer = UpdateDialog.getUpdate(shell);
		if (installer == null)
			return;
		shell.dispose();
		Program.launch(installer);		
	}
	
	private void saveNodeAsProjectFile(DataTreeNode node) throws IOException, IncompatibleItemException {
		String filename = askForProjectFilename(SWT.SAVE, "Save Edelweiss item", "");

		if (filename == null)
			return;
		
		if (node == null)
			throw new IncompatibleItemException("Please select an item to save.");
		
		Project p;
		
		if (node.isDataFrame())
			p = tableAsProject(node.getDataFrame());
		else if (node.isPlot())
			p = plotAsProject(node.getPlot());
		else
			throw new IncompatibleItemException("Please select a table or a plot to save.");
		
		StringBuilder errorMessage = new StringBuilder();
		boolean success = p.writeToFile(errorMessage, filename);
		
		if (!success) {
			errorMessage.insert(0, "Couldn't save item.\n\n");
			throw new IOException(errorMessage.toString());
		} else {
			Message.showPopupAndLog(shell, Message.Type.INFO, "Item saved!", "Use 'import project/table/plot' to load it into another project.");
		}			
	}
	
	private static Project tableAsProject(DataFrame df) {
		Project p = new Project();
		p.getDataTree().addDataFrame(df);
		return p;
	}
	
	private static Project plotAsProject(Plot plot) {
		Project p = new Project();
		p.getDataTree().addPlot(plot);
		DataTreeNode dataFolder = p.addFolder("Data");
		ArrayList<DataFrame> dfs = new ArrayList<>(); 
		for (PlotDataSeries pds : plot.getAllDataSeries())
			pds.addAllTables(dfs);
		for (DataFrame df : dfs)
			dataFolder.addDataFrame(df);
		return p;
	}
	
	protected void repairProject() {
		project.getDataTree().repackIDs();
		Message.showAndLog(shell, Message.Type.INFO, "Project repaired.");
	}
	
	private static int calculateVersionNumber() {
		try {
			return Integer.parseInt("1.0.5.0".replaceAll("\\.", ""));
		} catch (Exception e) {
			Message.logError(e, "Couldn't parse version name.");
			return -1;
		}
	}

	public Browser getPlotBrowser() {
		return plotBrowser;
	}
	
	public static Shell getShell() {
		return shell;
	}

}
