package com.bribemex.edelweiss.gui;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.NonCriticalException;
import com.bribemex.edelweiss.license.LicenseManager;
import com.bribemex.edelweiss.workflow.project.DeleteNode;
import com.bribemex.edelweiss.workflow.project.MoveOrCopyNodes;
import com.bribemex.edelweiss.workflow.project.RenameNode;
import com.bribemex.edelweiss.workflow.table.DataLoader;
import com.bribemex.edelweiss.workflow.table.ExportTable;
import com.bribemex.edelweiss.workflow.table.loading.FolderLoader;
import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class MainWindow implements SelectionListener {
    private Project project;
    public static LicenseManager lm = new LicenseManager();
    private static Shell shell;
    private Display display;
    private Tree tree;
    private Composite workflowBar;
    private TreeUtils tu;
    private ToolBar toolBar;
    private Menu contextMenuFolder, contextMenuTable, contextMenuPlot, contextMenuNote, contextMenuPlotCode;
    private ToolItem tltmNewProject;
    private ToolItem tltmOpenProject;
    private ToolItem tltmSaveProject;
    private ToolItem tltmCreateReport;
    private ToolItem tltmLoadCSV;
    private ToolItem tltmShowMeta;
    private ToolItem tltmFilterData;
    private ToolItem tltmPerformFunction;
    private ToolItem tltmSummarizeData;
    private ToolItem tltmSyncData;
    private ToolItem tltmPlotData;
    private ToolItem tltmEditPlot;
    private ToolItem tltmSavePlotHTML;
    private ToolItem tltmSavePlotImage;
    private ToolItem tltmRedoAllActions;
    private ToolItem tltmPerformNextAction;
    private ToolItem tltmPerformSubsequentActions;
    private ToolItem tltmImportWorkflow;
    private ToolItem tltmExportWorkflow;
    private ToolItem tltmCalculator;
    private ToolItem tltmSettings;
    private ToolItem tltmContextHelp;
    
    /** Handle the loading of files or a folder onto some location in the data tree.  A folder is
     * loaded with a FolderLoader; files are loaded with a DataLoader with automatically detected settings. */
    private void loadFilesOrFolder(TreeItem location, String[] files) throws EdelweissException {
    	if(new File(files[0]).isDirectory()) {
    		performNewAction(new FolderLoader(project.getWorkflow(), TreeUtils.getNode(location), files[0]),
    			location);
    	} else {
	    	DataLoader l = new DataLoader(project.getWorkflow(), TreeUtils.getNode(location), "", files);
	    	l.autoDetectSettings();
	    	performNewAction(l, location);
    	}
    }
    
    private void createToolBar() {
    	toolBar = new ToolBar(shell, SWT.FLAT | SWT.RIGHT);
    	toolBar.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
    	tltmNewProject = addToolItem(toolBar, SWT.NONE, "New project", Icons.ID.FILE);
    	tltmOpenProject = addToolItem(toolBar, (Settings.rememberRecentProjects) ? SWT.DROP_DOWN : SWT.NONE,
    			"Open project", Icons.ID.FOLDER);
    	tltmSaveProject = addToolItem(toolBar, SWT.NONE, "Save project", Icons.ID.SAVE);
    	tltmCreateReport = addToolItem(toolBar, SWT.NONE, "Create report", Icons.ID.REPORT);
    	new ToolItem(toolBar, SWT.SEPARATOR);
    	tltmLoadCSV = addToolItem(toolBar, SWT.NONE, "Load tables from file", Icons.ID.IMPORT_CSV);
    	tltmShowMeta = addToolItem(toolBar, SWT.NONE, "Show meta data", Icons.ID.SHOW_META);
    	new ToolItem(toolBar, SWT.SEPARATOR);
    	tltmPerformFunction = addToolItem(toolBar, SWT.NONE, "Perform function", Icons.ID.MATH);
    	tltmFilterData = addToolItem(toolBar, SWT.NONE, "Filter data", Icons.ID.FILTER);
    	tltmSummarizeData = addToolItem(toolBar, SWT.NONE, "Summarize data", Icons.ID.SUMMARIZE);
    	tltmSyncData = addToolItem(toolBar, SWT.NONE, "Sync data", Icons.ID.SYNC);
    	new ToolItem(toolBar, SWT.SEPARATOR);
    	tltmPlotData = addToolItem(toolBar, SWT.NONE, "Plot data", Icons.ID.PLOT);
    	tltmEditPlot = addToolItem(toolBar, SWT.NONE, "Edit plot", Icons.ID.EDIT_PLOT);
    	tltmSavePlotHTML = addToolItem(toolBar, SWT.NONE, "Save interactive plot as HTML", Icons.ID.CLOUD_EXPORT);
    	tltmSavePlotImage = addToolItem(toolBar, SWT.NONE, "Export image", Icons.ID.EXPORT_IMAGE);
    	if(Settings.showWorkflow) {
	    	new ToolItem(toolBar, SWT.SEPARATOR);
	    	tltmPerformNextAction = addToolItem(toolBar, SWT.NONE, "Perform next action", Icons.ID.NEXT);
	    	tltmPerformSubsequentActions = addToolItem(toolBar, SWT.NONE, "Perform all subsequent actions",
	    			Icons.ID.FAST_FORWARD);
	    	tltmRedoAllActions = addToolItem(toolBar, SWT.NONE, "Redo workflow", Icons.ID.REFRESH);
	    	tltmImportWorkflow = addToolItem(toolBar, SWT.NONE, "Import workflow or action", Icons.ID.IMPORT_WORKFLOW);
	    	tltmExportWorkflow = addToolItem(toolBar, SWT.NONE, "Edit and export workflow", Icons.ID.EDIT_WORKFLOW);
    	}  
    	new ToolItem(toolBar, SWT.SEPARATOR);
    	tltmCalculator = addToolItem(toolBar, SWT.NONE, "Calculator", Icons.ID.CALCULATOR);
    	tltmSettings = addToolItem(toolBar, SWT.NONE, "Settings", Icons.ID.SETTINGS);
    	new ToolItem(toolBar, SWT.SEPARATOR);
    	tltmContextHelp = addToolItem(toolBar, SWT.CHECK, "What's this?", Icons.ID.HELP);
    }
    
    /**
     * Create the workflow bar as a Composite with a FillLayout inside a horizontally scrolling
     * ScrolledComposite in the shell.
     */
    private void createWorkflowBar() {
    	ScrolledComposite scrolledComposite = new ScrolledComposite(shell, SWT.BORDER | SWT.H_SCROLL);
    	scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
    	workflowBar = new Composite(scrolledComposite, SWT.NONE);
    	scrolledComposite.setContent(workflowBar);
    	
    	FillLayout workflowBoxLayout = new FillLayout();
    	workflowBar.setLayout(workflowBoxLayout);
    	workflowBar.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
    }
    
    private void addDataTreeListeners() {
    	// The Tree must have focus to receive SWT.KeyDown and SWT.KeyUp
    	tree.addKeyListener(new KeyAdapter() {
    		public void keyReleased(KeyEvent event) {
    			try {
	    			Message.readWarningMessages();
	    			TreeItem selectedItem = tu.getFirstSelectedItem();
	    			if(selectedItem == null)
	    				return;
	    			// Shortcuts only work while tree is in focus and are handled here.
		    		switch(event.keyCode) {
		    			case 127: 	// Delete
		    				DeleteNode dn = new DeleteNode(project.getWorkflow(), tu.getSelectedNodesList());
		    				editThenPerformNewAction(dn);
		    				break;
		    			case 13: 	// Enter
		    				showItem(selectedItem);
		    				break;
		    			case SWT.F2:
		    				RenameNode rn = new RenameNode(project.getWorkflow(), TreeUtils.getNode(selectedItem));
		    				editThenPerformNewAction(rn, selectedItem);
		    				break;
		    			case SWT.F3:
		    				showTableData(selectedItem);
		    				break;
		    			case SWT.F4:
		    				showMetaDataTable(selectedItem);
		    				break;
		    			case (int)'d':
		    			case (int)'D':
		    				if(event.stateMask != SWT.MOD1)
		    					return;
		    				MoveOrCopyNodes cn = new MoveOrCopyNodes(project.getWorkflow(), tu.getSelectedNodesList());
		    				editThenPerformNewAction(cn);
		    				break;
		    			case (int)'o':
		    			case (int)'O':
		    				if(!lm.getFeatureEnabled(LicenseManager.Feature.DEVELOPER) ||
		    						event.stateMask != (SWT.MOD1 | SWT.MOD2))
		    					return;
		    				DataTreeNode node = TreeUtils.getNode(selectedItem);
		    				Message.showAndLog(shell, Message.Type.VERBOSE, "Node " + node.getTitle() + " origin: " +
		    						node.getOrigin() + " (idx " + node.getOriginOutputIndex() + ").");
		    				break;
		    			case (int)'c':
		    			case (int)'C':
		    				if(event.stateMask != SWT.MOD1)
		    					return;
		    				DataTreeNode n = TreeUtils.getNode(selectedItem);
		    				if(n.isDataFrame()) {
		    					ExportTable et = new ExportTable(project.getWorkflow(), n, true);
		    					performNewAction(et, selectedItem);
		    				} else if(n.isPlot() || n.isPlotCode()) {
		    					exportPlotAsImage(selectedItem, true);
		    				} else {
		    					return;
		    				}
		    				break;
		    			default:
		    				return;
	    			}
	    			// Only reached after a handled shortcut
        			GUIUtils.checkForWarningMessages(shell);
        		} catch(NonCriticalException e) {
        			Message.logError(e, "Non-critical exception in data tree key listener.");
        		} catch(Exception e) {
        			Message.showAndLogError(shell, e);
        		}
        		event.doit = false;
    		}
    	});
    	
    	// right-click, double-click
    	tree.addMouseListener(new MouseAdapter() {
    		public void mouseUp(MouseEvent event) {
    			try {
    				if(event.button == 3) { // right-click
    					DataTreeNode selection = TreeUtils.getNode(tu.getFirstSelectedItem());
    					if(selection == null || selection.isFolder()) {
    						contextMenuFolder.setVisible(true);
    					} else if(selection.isDataFrame()) {
    						contextMenuTable.setVisible(true);
    					} else if(selection.isPlot()) {
    						contextMenuPlot.setVisible(true);
    					} else if(selection.isNote()) {
    						contextMenuNote.setVisible(true);
    					} else if(selection.isPlotCode()) {
    						contextMenuPlotCode.setVisible(true);
    					} else {
    						Message.log(Message.Type.ERROR, "Unknown data tree selection type!");
    					}
    				}
    			} catch (Exception e) {
    				Message.showAndLogError(shell, e, "Couldn't create the data tree context menu.");
    			}
    		}
    		public void mouseDoubleClick(MouseEvent event) {
    			try {
    				if(event.button == 1) {
    					showSelectedItem();
        			}
    			} catch (Exception e) {
    				Message.showAndLogError(shell, e, "Couldn't open the selected item.");
    			}
    		}
    	});
    }
}
