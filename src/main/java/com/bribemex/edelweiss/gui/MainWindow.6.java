package com.bribemex.edelweiss.gui;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Plot;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.IncompatibleItemException;
import com.bribemex.edelweiss.exception.LicenseException;
import com.bribemex.edelweiss.exception.NonCriticalException;
import com.bribemex.edelweiss.gui.Icons.ID;
import com.bribemex.edelweiss.gui.Message.Type;
import com.bribemex.edelweiss.gui.imageexport.ImageExporter;
import com.bribemex.edelweiss.license.LicenseManager;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.data.MoveOrCopyColumns;
import com.bribemex.edelweiss.workflow.plot.AddDataToPlot;
import com.bribemex.edelweiss.workflow.plot.MergePlots;
import com.bribemex.edelweiss.workflow.project.MoveOrCopyNodes;
import com.bribemex.edelweiss.workflow.table.MergeTables;
import com.bribemex.edelweiss.workflow.text.EditNote;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.HashMap;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.internal.DPIUtil;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.wb.swt.SWTResourceManager;

import tech.tablesaw.plotly.components.TemplateUtils;

public class MainWindow implements SelectionListener {

	//THE CURRENT PROJECT
	private Project project;
	
	//LICENSE MANAGER
	public static LicenseManager lm = new LicenseManager();
	
	//GUI VARIABLES
	private static Shell shell;
	private Display display;
	private Browser plotBrowser;
	private Text textEditor;
	private Menu menuBar;
	private Menu menuProject;
	private Menu contextMenuAction;
	private Composite workflowBar;
	
	private Action selectedAction;
	private TreeItem currentItem;

	//GUI COMPONENT HANDLERS
	private TreeUtils tu;
	private PlotDataSelectFunction dataSelection;
	
	//MISC
	private String[] mainArgs;
	private HashMap<Action, Label> actionLabels;
	private MenuItem mntmRecentProject;
	private MenuItem mntmClearRecent;
	private MenuItem mntmApplications;

	/*//////////////////////////////////////////////////////////////
	 * SETUP
	 *//////////////////////////////////////////////////////////////

	private void updateWorkflowMenu() {
		if(mntmApplications != null) mntmApplications.dispose();
		mntmApplications = new MenuItem(menuBar, SWT.CASCADE, 6);
		mntmApplications.setText("&Applications");
				
		Menu menuApplications = new Menu(menuBar);
		mntmApplications.setMenu(menuApplications);
		
		//Add items added by user (in application folder or workflow folder)
		populateCustomWorkflowMenu(menuApplications, "workflow");
		populateCustomWorkflowMenu(menuApplications, Settings.applicationsPath);
		
		Settings.updateTopApplications(menuApplications);
		
		//Hide apps by user request.
		for(String hidden : Settings.hiddenApplications) {
			for(MenuItem item : menuApplications.getItems()) {
				if(item.getText().equalsIgnoreCase(hidden)) {
					item.dispose();
					break;
				}
			}
		}
	}
	
	//Returns true if no data was loaded.
	private boolean openFileOrCreateNewProject() {
		boolean createNewProject = true, noDataLoaded = true;
		boolean crash = Settings.checkForCrash();
		
		try {
			if(mainArgs != null) {
				//Edelweiss was invoked from the commandline.
				String ext = Utils.getExtension(mainArgs[0]);
				if(ext.equalsIgnoreCase(".ewp")) {
					createNewProject = !openProject(mainArgs[0], false);
				} else if(ext.equalsIgnoreCase(".eww")) {
					createNewProject = !openWorkflow(mainArgs[0], false);
					noDataLoaded = false;
				} else if(ext.equals(".calc")) {
					Calculator.open(shell);
				} else {
					newProject(true);
					loadFilesOrFolder(tu.getSelectedOrDefaultItem(project.getDataTree()), mainArgs);
					noDataLoaded = false;
					createNewProject = false;
				}
			} else if(Settings.autosaveMinutes != 0 && crash && (Settings.autoLoadAfterCrash || Settings.askToLoadAfterCrash && Message.showWarningConfirmation(shell, "Load autosave", "Edelweiss might have previously exited unexpectedly.\n\nWould you like to attempt to recover your last project?"))) {
				createNewProject = !openWorkflow(Settings.autosaveFile, false);
			} else if(Settings.openLastProject && !Settings.getLastProjectFilename().isBlank()) {
				createNewProject = !openProject(Settings.getLastProjectFilename(), false);
			}
		} catch(Exception e) {
			Message.showAndLogError(shell, e, "Error opening file.");
		}
		if(createNewProject) newProject(true);
		return noDataLoaded;
	}
	
	/*//////////////////////////////////////////////////////////////
	 * GUI EVENTS
	 *//////////////////////////////////////////////////////////////
	
	private void addPlotResizeListener() {
		float scale = (float)DPIUtil.getDeviceZoom() / (float)DPIUtil.getNativeDeviceZoom();
		Point nativeDPI = Display.getCurrent().getDPI();
		Message.log(Type.VERBOSE, "DPI: " + nativeDPI.x + "x" + nativeDPI.y);
		nativeDPI.x /= scale;
		nativeDPI.y /= scale;
		Message.log(Type.VERBOSE, "Device Zoom: " + DPIUtil.getDeviceZoom());
		Message.log(Type.VERBOSE, "Native Device Zoom: " + DPIUtil.getNativeDeviceZoom());
		Message.log(Type.VERBOSE, "Native DPI: " + nativeDPI.x + "x" + nativeDPI.y);
		
		Listener resizeListener = new Listener() {
			final int border = 30;
			final int delay = 100;
			long lastResize;
			boolean resizing = false;
			final Runnable plotResizer = new Runnable() {
				public void run() {
					try {
						if(lastResize + delay < System.currentTimeMillis()) {
							Point plotSize = plotBrowser.getSize();
							Point dpi = Display.getCurrent().getDPI();
							Plot.setPlotSize((int)((float)((plotSize.x - border) * dpi.x) / nativeDPI.x * Settings.plotZoomLevel), (int)((float)((plotSize.y - border) * dpi.y) / nativeDPI.y * Settings.plotZoomLevel));
							updateWindowSizeSettings();
							
							if(TreeUtils.getNode(currentItem) != null && TreeUtils.getNode(currentItem).isPlot()) {
								showUpdateCurrentItem();
							}
							
							resizing = false;
							Message.log(Message.Type.VERBOSE, "Resized plot: " + Plot.plotWidth + ", " + Plot.plotHeight);
							Message.log(Message.Type.VERBOSE, "DPI: " + dpi.x + "x" + dpi.y);
							Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
							Message.log(Message.Type.VERBOSE, "Screen size: " + screenSize.width + "x" + screenSize.height);
							Message.log(Message.Type.VERBOSE, "Resolution: " + Toolkit.getDefaultToolkit().getScreenResolution());
						} else {
							display.timerExec(delay, this);
						}
					} catch(Exception e) {
						Message.logError(e, "Error when resizing plot.");
					}
				}
			};
			public void handleEvent(Event e) {
				try {
					lastResize = System.currentTimeMillis();
					if(!resizing) {
						resizing = true;
						display.timerExec(delay, plotResizer);
					}
				} catch(Exception ex) {
					Message.logError(ex, "Error when resizing window.");
				}
			}
		};
		
		plotBrowser.addListener(SWT.Resize, resizeListener);
		resizeListener.handleEvent(null); //INITIAL CALL
	}
	
	private void initializePlotBrowser() {
		//Initialize plot browser stuff.
		HTMLPageFunction.initialize(plotBrowser);
		ImageExporter.initializeBrowserFunctions(plotBrowser);
		ImageExporter.setWindow(this);

		TemplateUtils.setTemplateLocations("templates");
		dataSelection = new PlotDataSelectFunction(plotBrowser);
		
		//Check if enabled, show warning.
		if(!plotBrowser.getJavascriptEnabled()) {
			Message.showAndLog(shell, Type.WARNING, "Javascript is not enabled in the built-in browser! Plotting will not be available. Plots can still be displayed in an external browser.");
		}
		
		//Check if local file was found and set.
		if(!Settings.localScriptSourceFound()) {
			Message.showAndLog(shell, Type.WARNING, "No local plotting javascript source file could be found. Please specify its location in the settings. Meanwhile, an online version will be used.");
		}
	}
	
	//Autosave method, called in background every X minutes if enabled.
	private void startAutosavingInBackground() {
		if(Settings.autosaveMinutes <= 0) return; //Disabled
		Runnable autosaver = new Runnable() {
			public void run() {
				try {
					project.getWorkflow().writeToFile(Settings.autosaveFile);
					Message.log(Type.VERBOSE, "Autosaved project workflow!");
					display.timerExec(Settings.autosaveMinutes * 60000, this);
				} catch(Exception e) {
					Message.logError(e, "Error autosaving project workflow.");
				}
			}
		};
		display.timerExec(Settings.autosaveMinutes * 60000, autosaver);
	}
	
	private boolean initializeAndVerifyLicense() {
		try {
			//A dummy license is only accepted in the development workspace.
			if(lm.isDummy() && !System.getProperty("user.dir").equalsIgnoreCase("C:\\Users\\devuser\\eclipse-workspace\\edelweiss")) {
				throw new LicenseException("Invalid license.");
			}
			lm.initLicense();
			if(lm.isExpired()) throw new LicenseException("License has expired.");
			return true;
		} catch(LicenseException e) {
			Message.showAndLogError(shell, e, "Could not verify license. Please contact Acme Labs.");
			shell.dispose();
			return false;
		}
	}
	
	private void addConfirmationToCloseWindow() {
		//Add confirmation listener to the shell to close window
		shell.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event event) {
				try {
					event.doit = exitWithConfirmation();
				} catch(Exception e) {
					Message.showAndLogError(shell, e, "An error occurred while closing the application.");
					event.doit = false;
				}
			}
		});
	}
	
	private void addWorkflowBarAction(final Action action) {
		Label label = new Label(workflowBar, SWT.NONE);
		actionLabels.put(action, label);
		try {
			label.setImage(action.getIcon());
			label.setToolTipText(action.print());
		} catch(Exception e) {
			Message.logError(e, "Couldn't apply action attributes to label.");
		}
		
		label.addMouseListener(new MouseAdapter() {
			//Double-click: editThenPerformNewAction and update workflow.
			public void mouseDoubleClick(MouseEvent e) {
				try {
					editActionThenUpdate(action);
				} catch(NonCriticalException e1) {
					Message.logError(e1, "Non-critical exception in action mouse listener.");
				} catch(Exception e1) {
					Message.showAndLogError(shell, e1);
				}
			}
			//Mouse down: Select, show context menu on right click.
			public void mouseDown(MouseEvent e) {
				try {
					selectAction(action);
					
					//Right click: Show context menu.
					if(e.button == 3) {
						contextMenuAction.setVisible(true);
					}
				} catch(Exception e1) {
					Message.showAndLogError(shell, e1);
				}
			}
		});
	}
	
	private void selectAction(Action action) {
		Label oldLabel = actionLabels.get(selectedAction);
		Label newLabel = actionLabels.get(action);
		selectedAction = action;
		if(oldLabel != null) oldLabel.setBackground(null);
		newLabel.setBackground(SWTResourceManager.getColor(205, 232, 255));
		Message.log(Type.VERBOSE, "Selected action " + action);
	}
	
	private void performTreeItemDragAndDrop(TreeItem[] items, TreeItem dest, boolean copy) throws EdelweissException {
		if(items == null || dest == null || items.length == 0) return;
		
		DataTreeNode source = TreeUtils.getNode(items[0]);
		DataTreeNode destination = TreeUtils.getNode(dest);
		if(source == null || destination == null || source == destination) return;
		
		if(destination.isFolder()) {
			for(TreeItem item : items) {
				if(destination.isChildOf(TreeUtils.getNode(item))) {
					throw new IncompatibleItemException("Cannot move folder (" + item.getText() + ") to its own subfolder (" + destination.getTitle() + ")!");
				}
			}
			editThenPerformNewAction(new MoveOrCopyNodes(project.getWorkflow(), destination, TreeUtils.getNodesList(items), copy));
		} else if(destination.isDataFrame()) {
			if(!source.isDataFrame()) throw new IncompatibleItemException("Cannot drag this item to a table!");
			editThenPerformNewAction(new MergeTables(project.getWorkflow(), destination, TreeUtils.getNodesList(items)));
		} else if(destination.isPlot()) {
			if(source.isPlot()) {
				editThenPerformNewAction(new MergePlots(project.getWorkflow(), destination, TreeUtils.getNodesList(items)));
			} else if(source.isDataFrame()) {
				editThenPerformNewAction(new AddDataToPlot(project.getWorkflow(), destination, TreeUtils.getNodesList(items)));
			} else {
				throw new IncompatibleItemException("Cannot drag this item to a plot!");
			}
		} else if(destination.isNote()) {
			editThenPerformNewAction(new EditNote(project.getWorkflow(), destination, TreeUtils.getNodesList(items)));
		} else {
			throw new IncompatibleItemException("Cannot drag to " + destination.getTitle() + "!");
		}
	}
	
	private void performColumnDragAndDrop(int[] indices, TreeItem dest, boolean copy) throws EdelweissException {
		DataTreeNode destination = TreeUtils.getNode(dest);
		if(destination.isFolder() || destination.isDataFrame()) {
			editThenPerformNewAction(new MoveOrCopyColumns(project.getWorkflow(), destination, TreeUtils.getNode(currentItem), indices, copy));
		} else if(destination.isPlot()) {
			editThenPerformNewAction(new AddDataToPlot(project.getWorkflow(), destination, TreeUtils.getNode(currentItem), indices));
		} else if(destination.isNote()) {
			DataFrame df = TreeUtils.getNode(currentItem).getDataFrame();
			String text = df.getTitle();
			for(int i = 0; i < indices.length; i++) {
				text += "\r\n" + df.getColumn(indices[i]).getName();
			}
			editThenPerformNewAction(new EditNote(project.getWorkflow(), destination, text, EditNote.Mode.ADD));
		} else {
			throw new IncompatibleItemException("Cannot drag to " + destination.getTitle() + "!");
		}
	}
	
	private void updateRecentProjectsMenu() {
		if(mntmRecentProject != null) mntmRecentProject.dispose();
		if(!Settings.rememberRecentProjects) return;
		mntmRecentProject = new MenuItem(menuProject, SWT.CASCADE, 2);
		mntmRecentProject.setImage(Icons.get(ID.OPEN_RECENT));
		mntmRecentProject.setText("Open re&cent project...");
		
		Menu menuRecent = new Menu(mntmRecentProject);
		mntmRecentProject.setMenu(menuRecent);
		
		fillRecentProjectsMenu(menuRecent);
		
		new MenuItem(menuRecent, SWT.SEPARATOR);
		mntmClearRecent = addMainMenuItem(menuRecent, SWT.NONE, "&Clear recent projects", ID.NONE);
	}
	
	private void fillRecentProjectsMenu(Menu menuRecent) {
		//Fill last projects submenu
		boolean empty = true;
		for(int i = 0; i < 10; i++) {
			if(!Settings.recentProjects[i].isBlank()) {
				empty = false;
				MenuItem menuItem = new MenuItem(menuRecent, SWT.NONE);
				String filename = Settings.recentProjects[i];
				if(i < 10) {
					menuItem.setText("[&" + i + "] " + filename);
				} else {
					menuItem.setText(filename);
				}
				menuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						try {
							if(!checkShowContextHelp(mntmRecentProject)) {
								openProject(filename, true);
							}
						} catch(Exception ex) {
							Message.showAndLogError(shell, ex, "Couldn't open recent project.");
						}
					}
				});
			}
		}
		if(empty) {
			MenuItem menuItem = new MenuItem(menuRecent, SWT.NONE);
			menuItem.setText("No recent projects");
			menuItem.setEnabled(false);
		}
	}
	
	private void saveTextEditor() {
		try {
			Message.readWarningMessages();
			DataTreeNode node = TreeUtils.getNode(currentItem);
			if(node != null && node.isEditableText() && !node.getEditableText().getText().equals(textEditor.getText())) {
				editThenPerformNewAction(new EditNote(project.getWorkflow(), TreeUtils.getNode(currentItem), textEditor.getText()), currentItem);
				GUIUtils.checkForWarningMessages(shell);
			}
		} catch(Exception ex) {
			Message.showAndLogError(shell, ex, "Error editing text. Please make sure that your edits are saved before proceeding.");
		}
	}
	
	//Construct and return menu item.
	private MenuItem addContextMenuItem(Menu menu, int style, String text, ID icon) {
		return GUIUtils.addMenuItem(menu, style, text, icon, 0, true, this);
	}
	private MenuItem addMainMenuItem(Menu menu, int style, String text, ID icon) {
		return GUIUtils.addMenuItem(menu, style, text, icon, 0, false, this);
	}
	
	//Construct and return tool item.
	private ToolItem addToolItem(ToolBar toolBar, int style, String text, ID icon) {
		ToolItem temp = new ToolItem(toolBar, style);
		temp.setImage(Icons.get(icon));
		temp.setToolTipText(text);
		temp.addSelectionListener(this);
		temp.setData(false);
		return temp;
	}
	
}
