package com.bribemex.edelweiss.gui;

import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.NonCriticalException;
import com.bribemex.edelweiss.license.LicenseManager;
import com.bribemex.edelweiss.workflow.data.ChangeUnit;
import com.bribemex.edelweiss.workflow.data.DeleteColumns;
import com.bribemex.edelweiss.workflow.data.EditColumnMetaData;
import com.bribemex.edelweiss.workflow.project.MoveOrCopyNodes;
import com.bribemex.edelweiss.workflow.project.RenameNode;
import com.bribemex.edelweiss.workflow.table.ExportTable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The main window for the Edelweiss GUI.
 */
public class MainWindow implements SelectionListener {

	/** The current project */
	private Project project;
	
	/** The license manager */
	public static LicenseManager lm = new LicenseManager();		 
	
	/** The main application shell */
	private static Shell shell;

		/** The table widget. */
	private Table table;
	
	/** The currently selected tree item. */
	private TreeItem currentItem;
	
	/** The context menus. */
	private Menu contextMenuFolder, contextMenuTable, contextMenuPlot, contextMenuNote,
				contextMenuPlotCode, contextMenuData, contextMenuAction;

	/** The folder context menu items. */
	private MenuItem cmNewRootFolder, cmNewFolder, cmRenameFolder, cmDeleteFolder,
			cmDuplicateFolder, cmNewNote, cmNewTable, cmNewPlot;

	/** The note context menu items. */
	private MenuItem cmSaveNote, cmRenameNote, cmDuplicateNote, cmDeleteNote,
		cmConvertNoteToTable, cmInsertImageInNote, cmShowNote;

	/** The table context menu items . */
	private MenuItem cmRenameTable, cmDuplicateTable, cmDeleteTable,  
			cmMergeTables, cmReduceTable, cmChangeTableSize, cmSortTable, cmExportTable,
			cmShowTable, cmShowData, cmShowmetaData, cmShowTableInfo, 
			cmGetMetaDataFromFileName, cmAddMetaData, cmTransposeTable, cmSaveTable,
			
			cmSplitData, cmSummarizeData, cmInterpolateData, cmPerformFunction,
			cmFilterData, cmSyncData, 
			cmChangeUnit, cmMoveData, cmCopyData, cmEditColumnMetaData,	cmDeleteSelectedData,
			cmPlotSelectedData, cmAddToPlot, cmCreateMap,
			cmShowEditDataPoint, cmDataPeakAnalysis, cmFitData,  cmGroupData, cmDataStatistics,
			cmSmoothData, cmEISProcess;
	
	/** The plot code context menu items. */
	private MenuItem cmRenamePlotCode, cmDeletePlotCode, cmDuplicatePlotCode, cmShowPlotCode, 
					cmShowPlotCodePlot;
	
	/** The plot context menu items. */
	private MenuItem cmEditPlot, cmDuplicatePlot, cmDeletePlot, cmRedrawPlot,
					 cmSavePlotHTML, cmExportImage, cmShowPlot, cmOpenPlotHTML, cmCreatePlotCode,
					 cmMergePlots, cmSavePlot;
	
	/** The plot selection context menu items. */
	private MenuItem cmPlotSelectionStats, cmPlotSelectionPeak, cmPlotSelectionFit;
	
	/** The revert context menu item. */
	private MenuItem cmRevertToSelected;
	
	/** The action context menu items. */
	private MenuItem cmEditAction, cmDeleteAction, cmDeleteSubsequentActions,
					 cmEditActionNodes, cmExportAction, cmShowActionHistory;

		
	/**
	 * Create all the context menu items.
	 */
	private void createContextMenus() {

		// folder context menu items
		contextMenuFolder = new Menu(shell, SWT.POP_UP);	
		cmRenameFolder = 	addContextMenuItem(contextMenuFolder, 
				SWT.NONE, "&Rename folder\tF2", Icons.ID.RENAME);
		cmDuplicateFolder = addContextMenuItem(contextMenuFolder, 
				SWT.NONE, "D&uplicate folder\tCtrl+D", Icons.ID.COPY);
		cmDeleteFolder = 	addContextMenuItem(contextMenuFolder, 
				SWT.NONE, "&Delete folder\tDel", Icons.ID.DELETE_FOLDER);
		new MenuItem(contextMenuFolder, SWT.SEPARATOR);
		cmNewRootFolder = 	addContextMenuItem(contextMenuFolder, 
				SWT.NONE, "New &root folder", Icons.ID.FOLDER_TREE);
		cmNewFolder = 		addContextMenuItem(contextMenuFolder, 
				SWT.NONE, "New &folder\tCtrl+Shift+F", Icons.ID.ADD_FOLDER);
		cmNewTable = 		addContextMenuItem(contextMenuFolder, 
				SWT.NONE, "New &table\tCtrl+Shift+T", Icons.ID.ADD_TABLE);
		cmNewPlot = 		addContextMenuItem(contextMenuFolder, 
				SWT.NONE, "New &plot\tCtrl+Shift+P", Icons.ID.ADD_PLOT);
		cmNewNote = 		addContextMenuItem(contextMenuFolder, 
				SWT.NONE, "New &note\tCtrl+Shift+N", Icons.ID.ADD_DOCUMENT);

		// table context menu items	
		contextMenuTable = new Menu(shell, SWT.POP_UP);	
		cmAddMetaData = addContextMenuItem(contextMenuTable, 
				SWT.NONE, "Add table meta data", Icons.ID.ADD_META);
		cmGetMetaDataFromFileName = addContextMenuItem(contextMenuTable, 
				SWT.NONE, "&Get meta data from filename", Icons.ID.ADV_META);
		new MenuItem(contextMenuTable, SWT.SEPARATOR);	
		cmMergeTables = addContextMenuItem(contextMenuTable, 
				SWT.NONE, "&Merge tables", Icons.ID.MERGE);
		cmReduceTable = addContextMenuItem(contextMenuTable, 
				SWT.NONE, "Redu&ce data", Icons.ID.REDUCE);	
		cmChangeTableSize = addContextMenuItem(contextMenuTable, 
				SWT.NONE, "Change table si&ze", Icons.ID.RESIZE);
		cmTransposeTable = addContextMenuItem(contextMenuTable, 
				SWT.NONE, "&Transpose table", Icons.ID.TRANSPOSE);
		new MenuItem(contextMenuTable, SWT.SEPARATOR);	
		cmRenameTable = addContextMenuItem(contextMenuTable, 
				SWT.NONE, "&Rename table\tF2", Icons.ID.RENAME);
		cmDuplicateTable = addContextMenuItem(contextMenuTable, 
				SWT.NONE, "D&uplicate table\tCtrl+D", Icons.ID.COPY);
		cmDeleteTable = addContextMenuItem(contextMenuTable, 
				SWT.NONE, "&Delete table\tDel", Icons.ID.DELETE_TABLE);
		cmExportTable = addContextMenuItem(contextMenuTable, 
				SWT.NONE, "E&xport table\tCtrl+Shift+C", Icons.ID.EXPORT_CSV);
		cmSaveTable = addContextMenuItem(contextMenuTable, 
				SWT.NONE, "&Save table", Icons.ID.SAVE);
		new MenuItem(contextMenuTable, SWT.SEPARATOR);	
		cmShowTable = addContextMenuItem(contextMenuTable, 
				SWT.NONE, "Sho&w table\tEnter", Icons.ID.TABLE_GREEN);
		cmShowData = addContextMenuItem(contextMenuTable, 
				SWT.NONE, "Show d&ata\tF3", Icons.ID.TABLE);
		cmShowmetaData = addContextMenuItem(contextMenuTable, 
				SWT.NONE, "Show &meta data\tF4", Icons.ID.SHOW_META);
		cmShowTableInfo = addContextMenuItem(contextMenuTable, 
				SWT.NONE, "Show table &info", Icons.ID.INFO);

		// plot context menu items	
		contextMenuPlot = new Menu(shell, SWT.POP_UP);	
		cmEditPlot = addContextMenuItem(contextMenuPlot, 
				SWT.NONE, "&Edit plot\tCtrl+E", Icons.ID.EDIT_PLOT);
		cmDuplicatePlot = addContextMenuItem(contextMenuPlot, 
				SWT.NONE, "D&uplicate plot\tCtrl+D", Icons.ID.COPY);	
		cmDeletePlot = addContextMenuItem(contextMenuPlot, 
				SWT.NONE, "&Delete plot\tDel", Icons.ID.DELETE_PLOT);
		cmMergePlots = addContextMenuItem(contextMenuPlot, 
				SWT.NONE, "&Merge plots", Icons.ID.MERGE);
		cmRedrawPlot = addContextMenuItem(contextMenuPlot, 
				SWT.NONE, "&Redraw plot", Icons.ID.REFRESH);
		new MenuItem(contextMenuPlot, SWT.SEPARATOR);	
		cmSavePlotHTML = addContextMenuItem(contextMenuPlot, 
				SWT.NONE, "Save interactive plot as &HTML", Icons.ID.CLOUD_EXPORT);
		cmExportImage = addContextMenuItem(contextMenuPlot, 
				SWT.NONE, "E&xport image", Icons.ID.EXPORT_IMAGE);
		cmSavePlot = addContextMenuItem(contextMenuPlot, 
				SWT.NONE, "&Save plot", Icons.ID.SAVE);
		cmOpenPlotHTML = addContextMenuItem(contextMenuPlot, 
				SWT.NONE, "&Open in external browser", Icons.ID.BROWSER);
		if (lm.getFeatureEnabled(LicenseManager.Feature.PLOTCODE)) {
			cmCreatePlotCode = addContextMenuItem(contextMenuPlot, 
					SWT.NONE, "&Create editable plot code\tCtrl+Shift+Q", Icons.ID.CODE);
		}
		new MenuItem(contextMenuPlot, SWT.SEPARATOR);	
		cmShowPlot = addContextMenuItem(contextMenuPlot, 
				SWT.NONE, "Sho&w plot\tEnter", Icons.ID.PLOT);

		new MenuItem(contextMenuPlot, SWT.SEPARATOR);		
		MenuItem cmPlotSelection = addContextMenuItem(contextMenuPlot, 
					SWT.CASCADE, "&Plot selection", Icons.ID.SELECTION);
		Menu menuCmPlotSelection = new Menu(cmPlotSelection);
		cmPlotSelection.setMenu(menuCmPlotSelection);
		cmPlotSelectionPeak = addContextMenuItem(menuCmPlotSelection, 
				SWT.NONE, "&Peak analysis", Icons.ID.PEAK);
		cmPlotSelectionFit = addContextMenuItem(menuCmPlotSelection, 
				SWT.NONE, "Fi&t data", Icons.ID.FIT);
		cmPlotSelectionStats = addContextMenuItem(menuCmPlotSelection, 
				SWT.NONE, "C&reate statistics", Icons.ID.STATISTICS);
		
		// note context menu items
		contextMenuNote = new Menu(shell, SWT.POP_UP);	
		cmSaveNote = addContextMenuItem(contextMenuNote, 
				SWT.NONE, "&Save text file", Icons.ID.SAVE);
		cmRenameNote = addContextMenuItem(contextMenuNote, 
				SWT.NONE, "&Rename note\tF2", Icons.ID.RENAME);
		cmDuplicateNote = addContextMenuItem(contextMenuNote, 
				SWT.NONE, "D&uplicate note\tCtrl+D", Icons.ID.COPY);
		cmDeleteNote = addContextMenuItem(contextMenuNote, 
				SWT.NONE, "&Delete note\tDel", Icons.ID.CANCEL);
		new MenuItem(contextMenuNote, SWT.SEPARATOR);	
		cmConvertNoteToTable = addContextMenuItem(contextMenuNote, 
				SWT.NONE, "&Convert note to table", Icons.ID.ADD_TABLE);
		cmInsertImageInNote = addContextMenuItem(contextMenuNote, 
				SWT.NONE, "&Insert image tag (for report)", Icons.ID.IMPORT_IMAGE);
		cmShowNote = addContextMenuItem(contextMenuNote, 
				SWT.NONE, "Sho&w note\tEnter", Icons.ID.DOCUMENT);

		// plot code context menu items
		contextMenuPlotCode = new Menu(shell, SWT.POP_UP);	
		cmRenamePlotCode = addContextMenuItem(contextMenuPlotCode, 
				SWT.NONE, "&Rename plot code\tF2", Icons.ID.RENAME);
		cmDuplicatePlotCode = addContextMenuItem(contextMenuPlotCode, 
				SWT.NONE, "D&uplicate plot code\tCtrl+D", Icons.ID.COPY);
		cmDeletePlotCode = addContextMenuItem(contextMenuPlotCode, 
				SWT.NONE, "&Delete plot code\tDel", Icons.ID.CANCEL);
		new MenuItem(contextMenuPlotCode, SWT.SEPARATOR);	
		cmShowPlotCode = addContextMenuItem(contextMenuPlotCode, 
				SWT.NONE, "Sho&w code\tEnter", Icons.ID.CODE);
		cmShowPlotCodePlot = addContextMenuItem(contextMenuPlotCode, 
				SWT.NONE, "Show &plot\tCtrl+Enter", Icons.ID.PLOT);

		
		// workflow action context menu items	
		contextMenuAction = new Menu(shell, SWT.POP_UP);	
		cmRevertToSelected = addContextMenuItem(contextMenuAction, 
				SWT.NONE, "&Revert here", Icons.ID.REWIND);
		cmDeleteSubsequentActions = addContextMenuItem(contextMenuAction, 
				SWT.NONE, "Delete all &subsequent actions", Icons.ID.STOP);
		new MenuItem(contextMenuAction, SWT.SEPARATOR);	
		cmEditAction = addContextMenuItem(contextMenuAction, 
				SWT.NONE, "&Edit action", Icons.ID.EDIT_ACTION);
		cmEditActionNodes = addContextMenuItem(contextMenuAction, 
				SWT.NONE, "Edit &input", Icons.ID.EDIT_INPUT);
		cmDeleteAction = addContextMenuItem(contextMenuAction, 
				SWT.NONE, "&Delete action", Icons.ID.DELETE_ACTION);
		cmExportAction = addContextMenuItem(contextMenuAction, 
				SWT.NONE, "Ex&port action", Icons.ID.EXPORT_ACTION);
		cmShowActionHistory = addContextMenuItem(contextMenuAction, 
				SWT.NONE, "Show action &history", Icons.ID.SYNC);
		
		// table data context menu items	
		contextMenuData = new Menu(shell, SWT.POP_UP);	
		table.setMenu(contextMenuData);

		cmPerformFunction = addContextMenuItem(contextMenuData, 
				SWT.NONE, "Perform &function\tF5", Icons.ID.MATH);
		cmFilterData = addContextMenuItem(contextMenuData, 
				SWT.NONE, "F&ilter data\tF6", Icons.ID.FILTER);	
		cmSummarizeData = addContextMenuItem(contextMenuData, 
				SWT.NONE, "&Summarize data\tF7", Icons.ID.SUMMARIZE);
		cmSyncData = addContextMenuItem(contextMenuData, 
				SWT.NONE, "Syn&c data\tF8", Icons.ID.SYNC);
		cmSplitData = addContextMenuItem(contextMenuData, 
				SWT.NONE, "Sp&lit data\tF9", Icons.ID.SPLIT);	
		cmDataPeakAnalysis = addContextMenuItem(contextMenuData, 
				SWT.NONE, "&Peak analysis\tF10", Icons.ID.PEAK);
		cmInterpolateData = addContextMenuItem(contextMenuData, 
				SWT.NONE, "I&nterpolate data", Icons.ID.INTERPOLATE);
		cmFitData = addContextMenuItem(contextMenuData, 
				SWT.NONE, "Fi&t data\tF11", Icons.ID.FIT);
		cmGroupData = addContextMenuItem(contextMenuData, 
				SWT.NONE, "Create &group data series", Icons.ID.STEP);
		cmDataStatistics = addContextMenuItem(contextMenuData, 
				SWT.NONE, "C&reate statistics", Icons.ID.STATISTICS);
		cmSmoothData = addContextMenuItem(contextMenuData, 
				SWT.NONE, "Smoot&h data", Icons.ID.SMOOTH);
		
		cmEISProcess = addContextMenuItem(contextMenuData, 
				SWT.NONE, "&Process time domain EIS data", Icons.ID.SPECTRUM);
		
		cmSortTable = addContextMenuItem(contextMenuData, 
				SWT.NONE, "Sort ta&ble", Icons.ID.SORT);	
		
		
		// edit data submenu items (cascade)
		new MenuItem(contextMenuData, SWT.SEPARATOR);	
		MenuItem cmEditData = addMainMenuItem(contextMenuData, 
				SWT.CASCADE, "&Edit", Icons.ID.EDIT);
		Menu contextMenuEditData = new Menu(cmEditData);
		cmEditData.setMenu(contextMenuEditData);

		cmEditColumnMetaData = addContextMenuItem(contextMenuEditData, 
				SWT.NONE, "&Edit meta data\tEnter", Icons.ID.EDIT_META);
		cmChangeUnit = addContextMenuItem(contextMenuEditData, 
				SWT.NONE, "Change &unit\tCtrl+U", Icons.ID.UNIT);
		cmMoveData = addContextMenuItem(contextMenuEditData, 
				SWT.NONE, "&Move data", Icons.ID.RIGHT);
		cmCopyData = addContextMenuItem(contextMenuEditData, 
				SWT.NONE, "Cop&y data", Icons.ID.COPY);
		cmDeleteSelectedData = addContextMenuItem(contextMenuEditData, 
				SWT.NONE, "&Delete data\tDel", Icons.ID.DELETE_DATA);
		cmShowEditDataPoint = addContextMenuItem(contextMenuEditData, 
				SWT.NONE, "Sho&w/edit data point", Icons.ID.POINT);

		// plot data submenu items (cascade)
		MenuItem cmPlotData = addMainMenuItem(contextMenuData, 
				SWT.CASCADE, "P&lot data", Icons.ID.PLOT);
		Menu contextMenuPlotData = new Menu(cmPlotData);
		cmPlotData.setMenu(contextMenuPlotData);

		cmPlotSelectedData = addContextMenuItem(contextMenuPlotData, 
				SWT.NONE, "P&lot data\tCtrl+P", Icons.ID.PLOT);
		cmAddToPlot = addContextMenuItem(contextMenuPlotData, 
				SWT.NONE, "&Add data to selected plot", Icons.ID.ADD_TO_PLOT);
		cmCreateMap = addContextMenuItem(contextMenuPlotData, 
				SWT.NONE, "Plot data as &map", Icons.ID.MAP);
	}

	/**
	 * Add table listeners.
	 */
	private void addTableListeners() {
		table.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent event) {
				try {

					// read warning messages
					Message.readWarningMessages();		

					switch (event.keyCode) {

					case SWT.F2: 
						editThenPerformNewAction(
								new RenameNode(project.getWorkflow(), 
										TreeUtils.getNode(currentItem)), 
										currentItem);

						break;

					case SWT.F3: 
						showTableData(currentItem);
				
						break;

					case SWT.F4: 
						showMetaDataTable(currentItem);
						
						break;

					case 'c':
					case 'C':
						if (event.stateMask != SWT.MOD1) {
							return;
						}

						performNewAction(
								new ExportTable(project.getWorkflow(), 
										TreeUtils.getNode(currentItem), true), 
										currentItem);
										
						break;

					case 'u':
					case 'U':
						if (event.stateMask != (SWT.MOD1 | SWT.MOD2)) {
							return;
						}

						performNewAction(
							new ChangeUnit(
									project.getWorkflow(), 
									TreeUtils.getNode(currentItem), 
									table.getSelectionIndex(), true), 
							currentItem);
						
						break;

					case 'd':
					case 'D':
						if (event.stateMask != SWT.MOD1) {
							return;
						}

						editThenPerformNewAction(
								new MoveOrCopyNodes(
										project.getWorkflow(), 
										TreeUtils.getNode(currentItem)));

						break;

					case SWT.DEL:
						editThenPerformNewAction(
								new DeleteColumns(
										project.getWorkflow(), 
										TreeUtils.getNode(currentItem), 
										table.getSelectionIndices()), 
								currentItem);

						break;

					case SWT.CR:
						editThenPerformNewAction(
								new EditColumnMetaData(
									project.getWorkflow(), 
									TreeUtils.getNode(currentItem), 
									table.getSelectionIndex()), 
									currentItem);

						break;

					default:
						return;
					}

					// check table warning and error message
					GUIUtils.checkForWarningMessages(shell);	

				} catch (NonCriticalException e) {
					Message.logError(e, "Non-critical exception in table key listener.");
				} catch (Exception e) {
					Message.showAndLogError(shell, e);
				}
				event.doit = false;
			}
		});

		table.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent event) {				
				try {	

					// read warning messages
					Message.readWarningMessages();	
					
					int idx = table.getSelectionIndex();
					if (idx == -1) {
						return;
					}

					editThenPerformNewAction(
							new EditColumnMetaData(
									project.getWorkflow(), 
									TreeUtils.getNode(currentItem), idx), 
									currentItem);

					// check table warning and error message
					GUIUtils.checkForWarningMessages(shell);
						
				} catch (NonCriticalException e) {
					Message.logError(e, "Non-critical exception in table mouse listener.");
				} catch (Exception e) {
					Message.showAndLogError(shell, e);
				}
			}
		});
		

	}

	
	/**
	 * Adds the plot browser listeners.
	 */
	private void addPlotBrowserListeners() {

		// add plot key listener
		addPlotKeyListener();

		// add context menu listener
		addPlotMenuListener();

		// add resize listener
		addPlotResizeListener();
	}

}
