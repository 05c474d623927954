package com.bribemex.edelweiss.gui;
import com.bribemex.edelweiss.gui.Icons.ID;
import com.bribemex.edelweiss.license.LicenseManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

public class MainWindow implements SelectionListener
{
	public static LicenseManager lm = new LicenseManager();

	private static Shell shell;

	private Menu menuBar;

	private Menu menuProject;
	private MenuItem mntmNewProject;
	private MenuItem mntmOpenProject;
	private MenuItem mntmRecentProject;
	private MenuItem mntmSaveProject;
	private MenuItem mntmSaveProjectAs;
	private MenuItem mntmPrint;
	private MenuItem mntmImportProject;
	private MenuItem mntmCreateReport;

	private MenuItem mntmProjectInfo;
	private MenuItem mntmNewFolder;
	private MenuItem mntmNewRootFolder;
	private MenuItem mntmExit;

	private MenuItem mntmNewTable;
	private MenuItem mntmNewTableFromText;

	private MenuItem mntmLoadDataFromFile;
	private MenuItem mntmLoadDataAdvanced;
	private MenuItem mntmLoadDatabase;
	private MenuItem mntmLoadFolder;
	private MenuItem mntmReduceTable;
	private MenuItem mntmChangeTableSize;
	private MenuItem mntmRenameTable;
	private MenuItem mntmDuplicateTable;
	private MenuItem mntmDeleteTable;
	private MenuItem mntmMergeTables;
	private MenuItem mntmSortTable;

	private MenuItem mntmExportTable;
	private MenuItem mntmShowData;
	private MenuItem mntmShowMetaData;
	private MenuItem mntmShowTableInfo;
	private MenuItem mntmGetMetaDataFromFileName;
	private MenuItem mntmAddMetaData;
	private MenuItem mntmTransposeTable;
	private MenuItem mntmSaveTable;

	private MenuItem mntmAddToPlot;
	private MenuItem mntmPerformFunction;
	private MenuItem mntmFilterData;
	private MenuItem mntmSplitData;
	private MenuItem mntmSummarizeData;
	private MenuItem mntmInterpolateData;
	private MenuItem mntmPlotSelectedData;
	private MenuItem mntmCreateMap;
	private MenuItem mntmSyncData;

	private MenuItem mntmChangeUnit;
	private MenuItem mntmMoveData;
	private MenuItem mntmCopyData;
	private MenuItem mntmEditColumnMetaData;
	private MenuItem mntmDeleteSelectedData;
	private MenuItem mntmShowEditDataPoint;

	private MenuItem mntmDataPeakAnalysis;
	private MenuItem mntmFitData;
	private MenuItem mntmGroupData;
	private MenuItem mntmDataStatistics;
	private MenuItem mntmEISProcess;
	private MenuItem mntmDigitizeImage;
	private MenuItem mntmSmoothData;

	private MenuItem mntmNewPlot;
	private MenuItem mntmDuplicatePlot;
	private MenuItem mntmEditPlot;
	private MenuItem mntmRedrawPlot;
	private MenuItem mntmCreatePlotCode;
	private MenuItem mntmsavePlotHTML;
	private MenuItem mntmExportImage;

	private MenuItem mntmOpenPlotHTML;
	private MenuItem mntmDeletePlot;
	private MenuItem mntmMergePlots;
	private MenuItem mntmSavePlot;

	private MenuItem mntmPlotSelectionStats;
	private MenuItem mntmPlotSelectionPeak;
	private MenuItem mntmPlotSelectionFit;

	private MenuItem mntmNewNote;
	private MenuItem mntmOpenText;
	private MenuItem mntmSaveNote;
	private MenuItem mntmRenameNote;
	private MenuItem mntmDuplicateNote;
	private MenuItem mntmDeleteNote;
	private MenuItem mntmConvertNoteToTable;
	private MenuItem mntmShowPlotCodePlot;
	private MenuItem mntmInsertImageInNote;

	private MenuItem mntmRevertToSelected;
	private MenuItem mntmEditAction;
	private MenuItem mntmDeleteAction;
	private MenuItem mntmDeleteSubsequentActions;
	private MenuItem mntmEditActionNodes;
	private MenuItem mntmShowActionHistory;
	private MenuItem mntmPerformNextAction;
	private MenuItem mntmPerformSubsequentActions;
	private MenuItem mntmExportAction;
	private MenuItem mntmRedoAllActions;
	private MenuItem mntmOpenWorkflow;
	private MenuItem mntmImportWorkflow;
	private MenuItem mntmEditExportWorkflow;
	private MenuItem mntmShowWorkflowHistory;
	private MenuItem mntmStoreVariable;
	private MenuItem mntmShowVariables;

	private MenuItem mntmCalculator;
	private MenuItem mntmSettings;
	private MenuItem mntmCheckForUpdates;
	private MenuItem mntmRepairProject;
	private MenuItem mntmShowWelcome;
	private MenuItem mntmFeedback;

	private MenuItem mntmTroubleShootPlot;
	private MenuItem mntmShowURL;
	private MenuItem mntmReverseBossKey;
	private MenuItem mntmImBored;

	private MenuItem mntmAbout;
	private MenuItem mntmQuickStart;
	private MenuItem mntmManual;

	private void createMainMenu()
	{
		menuBar = new Menu(shell, SWT.BAR);
		shell.setMenuBar(menuBar);
		// create menu items
		MenuItem mntmProject = addMainMenuItem(menuBar, SWT.CASCADE, "P&roject", ID.NONE);

		menuProject = new Menu(mntmProject);
		mntmProject.setMenu(menuProject);

		mntmNewProject = GUIUtils.addMenuItem(menuProject, SWT.NONE, "&New project", ID.FILE, SWT.MOD1 | 'N', false, this);
		mntmOpenProject = GUIUtils.addMenuItem(menuProject, SWT.NONE, "&Open project", ID.FOLDER, SWT.MOD1 | 'O', false, this);
		mntmSaveProject = GUIUtils.addMenuItem(menuProject, SWT.NONE, "&Save project", ID.SAVE, SWT.MOD1 | 'S', false, this);
		mntmSaveProjectAs = GUIUtils.addMenuItem(menuProject, SWT.NONE, "Save project &as...", ID.SAVE_AS, SWT.MOD1 | SWT.MOD2 | 'S', false, this);
		new MenuItem(menuProject, SWT.SEPARATOR);
		mntmImportProject = addMainMenuItem(menuProject, SWT.NONE, "&Import project/table/plot", ID.IMPORT_PROJECT);
		mntmProjectInfo = addMainMenuItem(menuProject, SWT.NONE, "Pro&ject info", ID.INFO);
		new MenuItem(menuProject, SWT.SEPARATOR);
		mntmCreateReport = GUIUtils.addMenuItem(menuProject, SWT.NONE, "Create &report", ID.REPORT, SWT.MOD1 | 'R', false, this);
		mntmPrint = GUIUtils.addMenuItem(menuProject, SWT.NONE, "&Print", ID.PRINT, SWT.MOD1 | 'P', false, this);
		new MenuItem(menuProject, SWT.SEPARATOR);
		mntmNewFolder = GUIUtils.addMenuItem(menuProject, SWT.NONE, "New &folder", ID.ADD_FOLDER, SWT.MOD1 | SWT.MOD2 | 'F', false, this);
		mntmNewRootFolder = addMainMenuItem(menuProject, SWT.NONE, "New root f&older", ID.FOLDER_TREE);
		new MenuItem(menuProject, SWT.SEPARATOR);
		mntmExit = addMainMenuItem(menuProject, SWT.NONE, "E&xit", ID.NONE);

		mntmRecentProject = null;
		updateRecentProjectsMenu();

		MenuItem mntmTable = addMainMenuItem(menuBar, SWT.CASCADE, "&Table", ID.NONE);

		Menu menuTable = new Menu(mntmTable);
		mntmTable.setMenu(menuTable);

		mntmNewTable = GUIUtils.addMenuItem(menuTable, SWT.NONE, "&New table with data series", ID.ADD_DATA, SWT.MOD1 | SWT.MOD2 | 'T', false, this);
		mntmNewTableFromText = addMainMenuItem(menuTable, SWT.NONE, "New table from te&xt", ID.ADD_TABLE);
		mntmLoadDataFromFile = GUIUtils.addMenuItem(menuTable, SWT.NONE, "L&oad tables from file", ID.IMPORT_CSV, SWT.MOD1 | 'L', false, this);
		mntmLoadDataAdvanced = GUIUtils.addMenuItem(menuTable, SWT.NONE, "Load tables (&advanced)", ID.IMPORT_CSV_ADVANCED, SWT.MOD1 | SWT.MOD2 | 'L', false, this);
		mntmLoadFolder = addMainMenuItem(menuTable, SWT.NONE, "Load all tables from folder", ID.LOAD_FOLDER);
		mntmLoadDatabase = addMainMenuItem(menuTable, SWT.NONE, "Load table from database", ID.DATABASE);
		new MenuItem(menuTable, SWT.SEPARATOR);
		mntmMergeTables = addMainMenuItem(menuTable, SWT.NONE, "&Merge tables", ID.MERGE);
		mntmReduceTable = addMainMenuItem(menuTable, SWT.NONE, "Redu&ce data", ID.REDUCE);
		mntmChangeTableSize = addMainMenuItem(menuTable, SWT.NONE, "Change table si&ze", ID.RESIZE);
		mntmTransposeTable = addMainMenuItem(menuTable, SWT.NONE, "&Transpose table", ID.TRANSPOSE);
		new MenuItem(menuTable, SWT.SEPARATOR);
		mntmRenameTable = addMainMenuItem(menuTable, SWT.NONE, "&Rename table\tF2", ID.RENAME);
		mntmDuplicateTable = addMainMenuItem(menuTable, SWT.NONE, "D&uplicate table\tCtrl+D", ID.COPY);
		mntmDeleteTable = addMainMenuItem(menuTable, SWT.NONE, "&Delete table\tDel", ID.DELETE_TABLE);
		mntmExportTable = GUIUtils.addMenuItem(menuTable, SWT.NONE, "E&xport table", ID.EXPORT_CSV, SWT.MOD1 | SWT.MOD2 | 'C', false, this);
		mntmSaveTable = addMainMenuItem(menuTable, SWT.NONE, "&Save table", ID.SAVE);
		new MenuItem(menuTable, SWT.SEPARATOR);
		mntmAddMetaData = addMainMenuItem(menuTable, SWT.NONE, "Add table meta data", ID.ADD_META);
		mntmGetMetaDataFromFileName = addMainMenuItem(menuTable, SWT.NONE, "&Get meta data from filename", ID.ADV_META);
		mntmShowData = addMainMenuItem(menuTable, SWT.NONE, "Sho&w data\tF3", ID.TABLE);
		mntmShowMetaData = addMainMenuItem(menuTable, SWT.NONE, "S&how meta data\tF4", ID.SHOW_META);
		mntmShowTableInfo = addMainMenuItem(menuTable, SWT.NONE, "Show table &info", ID.INFO);

		MenuItem mntmData = addMainMenuItem(menuBar, SWT.CASCADE, "&Data", ID.NONE);

		Menu menuData = new Menu(mntmData);
		mntmData.setMenu(menuData);

		mntmPerformFunction = GUIUtils.addMenuItem(menuData, SWT.NONE, "Perform &function", ID.MATH, SWT.F5, false, this);
		mntmFilterData = GUIUtils.addMenuItem(menuData, SWT.NONE, "F&ilter data", ID.FILTER, SWT.F6, false, this);
		mntmSummarizeData = GUIUtils.addMenuItem(menuData, SWT.NONE, "&Summarize data", ID.SUMMARIZE, SWT.F7, false, this);
		mntmSyncData = GUIUtils.addMenuItem(menuData, SWT.NONE, "Syn&c data", ID.SYNC, SWT.F8, false, this);
		mntmSplitData = GUIUtils.addMenuItem(menuData, SWT.NONE, "Sp&lit data", ID.SPLIT, SWT.F9, false, this);

		mntmDataPeakAnalysis = GUIUtils.addMenuItem(menuData, SWT.NONE, "&Peak analysis", ID.PEAK, SWT.F10, false, this);
		mntmFitData = GUIUtils.addMenuItem(menuData, SWT.NONE, "Fi&t data", ID.FIT, SWT.F11, false, this);
		mntmInterpolateData = addMainMenuItem(menuData, SWT.NONE, "I&nterpolate data", ID.INTERPOLATE);
		mntmGroupData = addMainMenuItem(menuData, SWT.NONE, "Create &group data series", ID.STEP);
		mntmDataStatistics = addMainMenuItem(menuData, SWT.NONE, "C&reate statistics", ID.STATISTICS);
		mntmSmoothData = addMainMenuItem(menuData, SWT.NONE, "Smoot&h data", ID.SMOOTH);
		mntmEISProcess = addMainMenuItem(menuData, SWT.NONE, "&Process time domain EIS data", ID.SPECTRUM);

		mntmSortTable = addMainMenuItem(menuData, SWT.NONE, "Sort ta&ble", ID.SORT);
		new MenuItem(menuData, SWT.SEPARATOR);
		MenuItem mntmEditData = addMainMenuItem(menuData, SWT.CASCADE, "&Edit", ID.EDIT);

		Menu menuEditData = new Menu(mntmEditData);
		mntmEditData.setMenu(menuEditData);

		mntmEditColumnMetaData = addMainMenuItem(menuEditData, SWT.NONE, "&Edit meta data\tEnter", ID.EDIT_META);
		mntmChangeUnit = GUIUtils.addMenuItem(menuEditData, SWT.NONE, "Change &unit", ID.UNIT, SWT.MOD1 | 'U', false, this);
		mntmMoveData = addMainMenuItem(menuEditData, SWT.NONE, "&Move data", ID.RIGHT);
		mntmCopyData = addMainMenuItem(menuEditData, SWT.NONE, "Cop&y data", ID.COPY);
		mntmDeleteSelectedData = addMainMenuItem(menuEditData, SWT.NONE, "&Delete data\tDel", ID.DELETE_DATA);
		mntmShowEditDataPoint = addMainMenuItem(menuEditData, SWT.NONE, "Sho&w/edit data point", ID.POINT);

		MenuItem mntmPlotData = addMainMenuItem(menuData, SWT.CASCADE, "P&lot data", ID.PLOT);

		Menu menuPlotData = new Menu(mntmPlotData);
		mntmPlotData.setMenu(menuPlotData);

		mntmPlotSelectedData = GUIUtils.addMenuItem(menuPlotData, SWT.NONE, "Pl&ot data", ID.PLOT, SWT.MOD2 | 'P', false, this);
		mntmAddToPlot = addMainMenuItem(menuPlotData, SWT.NONE, "&Add data to selected plot", ID.ADD_TO_PLOT);
		mntmCreateMap = addMainMenuItem(menuPlotData, SWT.NONE, "Plot data as &map", ID.MAP);

		MenuItem mntmPlot = addMainMenuItem(menuBar, SWT.CASCADE, "&Plot", ID.NONE);

		Menu menuPlot = new Menu(mntmPlot);
		mntmPlot.setMenu(menuPlot);

		mntmNewPlot = GUIUtils.addMenuItem(menuPlot, SWT.NONE, "&New plot", ID.ADD_PLOT, SWT.MOD1 | SWT.MOD2 | 'P', false, this);
		mntmEditPlot = GUIUtils.addMenuItem(menuPlot, SWT.NONE, "&Edit plot", ID.EDIT_PLOT, SWT.MOD1 | 'E', false, this);
		mntmDuplicatePlot = addMainMenuItem(menuPlot, SWT.NONE, "D&uplicate plot\tCtrl+D", ID.COPY);
		mntmDeletePlot = addMainMenuItem(menuPlot, SWT.NONE, "&Delete plot\tDel", ID.DELETE_PLOT);
		mntmMergePlots = addMainMenuItem(menuPlot, SWT.NONE, "&Merge plots", ID.MERGE);
		mntmRedrawPlot = addMainMenuItem(menuPlot, SWT.NONE, "&Redraw plot", ID.REFRESH);
		new MenuItem(menuPlot, SWT.SEPARATOR);
		mntmsavePlotHTML = addMainMenuItem(menuPlot, SWT.NONE, "Save interactive plot as &HTML", ID.CLOUD_EXPORT);
		mntmExportImage = addMainMenuItem(menuPlot, SWT.NONE, "E&xport image", ID.EXPORT_IMAGE);
		mntmSavePlot = addMainMenuItem(menuPlot, SWT.NONE, "&Save plot", ID.SAVE);
		mntmOpenPlotHTML = addMainMenuItem(menuPlot, SWT.NONE, "&Open in external browser", ID.BROWSER);
		if (lm.getFeatureEnabled(LicenseManager.Feature.PLOTCODE))
		{
			mntmCreatePlotCode = GUIUtils.addMenuItem(menuPlot, SWT.NONE, "&Create editable plot code", ID.CODE, SWT.MOD1 | SWT.MOD2 | 'Q', false, this);
		}
		new MenuItem(menuPlot, SWT.SEPARATOR);

		MenuItem mntmPlotSelection = addMainMenuItem(menuPlot, SWT.CASCADE, "&Plot selection", ID.SELECTION);

		Menu menuPlotSelection = new Menu(mntmPlot);
		mntmPlotSelection.setMenu(menuPlotSelection);

		mntmPlotSelectionPeak = addMainMenuItem(menuPlotSelection, SWT.NONE, "&Peak analysis", ID.PEAK);
		mntmPlotSelectionFit = addMainMenuItem(menuPlotSelection, SWT.NONE, "Fi&t data", ID.FIT);
		mntmPlotSelectionStats = addMainMenuItem(menuPlotSelection, SWT.NONE, "C&reate statistics", ID.STATISTICS);

		MenuItem mntmText = addMainMenuItem(menuBar, SWT.CASCADE, "Te&xt", ID.NONE);

		Menu menuText = new Menu(mntmText);
		mntmText.setMenu(menuText);

		mntmNewNote = GUIUtils.addMenuItem(menuText, SWT.NONE, "New &note", ID.ADD_DOCUMENT, SWT.MOD1 | SWT.MOD2 | 'N', false, this);
		mntmOpenText = addMainMenuItem(menuText, SWT.NONE, "&Open text file", ID.FOLDER);
		mntmSaveNote = addMainMenuItem(menuText, SWT.NONE, "&Save text file", ID.SAVE);
		new MenuItem(menuText, SWT.SEPARATOR);

		mntmRenameNote = addMainMenuItem(menuText, SWT.NONE, "&Rename note\tF2", ID.RENAME);
		mntmDuplicateNote = addMainMenuItem(menuText, SWT.NONE, "&Duplicate note\tCtrl+D", ID.COPY);
		mntmDeleteNote = addMainMenuItem(menuText, SWT.NONE, "&Delete note\tDel", ID.CANCEL);
		new MenuItem(menuText, SWT.SEPARATOR);

		mntmConvertNoteToTable = addMainMenuItem(menuText, SWT.NONE, "&Convert note to table", ID.ADD_TABLE);
		if (lm.getFeatureEnabled(LicenseManager.Feature.PLOTCODE))
		{
			mntmShowPlotCodePlot = GUIUtils.addMenuItem(menuText, SWT.NONE, "&Show plot code plot", ID.PLOT, SWT.MOD1 | SWT.CR, false, this);
		}
		mntmInsertImageInNote = addMainMenuItem(menuText, SWT.NONE, "&Insert image tag (for report)", ID.IMPORT_IMAGE);

		if (Settings.showWorkflow)
		{
			MenuItem mntmworkflow = addMainMenuItem(menuBar, SWT.CASCADE, "&Workflow", ID.NONE);

			Menu menuWorkflow = new Menu(mntmworkflow);
			mntmworkflow.setMenu(menuWorkflow);

			mntmPerformNextAction = GUIUtils.addMenuItem(menuWorkflow, SWT.NONE, "Perform &next action", ID.NEXT, SWT.MOD1 | 'Y', false, this);
			mntmDeleteSubsequentActions = addMainMenuItem(menuWorkflow, SWT.NONE, "Delete all &subsequent actions", ID.STOP);
			mntmRevertToSelected = addMainMenuItem(menuWorkflow, SWT.NONE, "&Revert to selected action", ID.REWIND);

			mntmPerformSubsequentActions = addMainMenuItem(menuWorkflow, SWT.NONE, "Perform all subse&quent actions", ID.FAST_FORWARD);
			mntmRedoAllActions = addMainMenuItem(menuWorkflow, SWT.NONE, "Re&do workflow", ID.REFRESH);
			new MenuItem(menuWorkflow, SWT.SEPARATOR);
			mntmOpenWorkflow = addMainMenuItem(menuWorkflow, SWT.NONE, "&Open workflow", ID.OPEN_WORKFLOW);
			mntmImportWorkflow = addMainMenuItem(menuWorkflow, SWT.NONE, "I&mport workflow or action", ID.IMPORT_WORKFLOW);
			mntmEditExportWorkflow = addMainMenuItem(menuWorkflow, SWT.NONE, "Edit and e&xport workflow", ID.EDIT_WORKFLOW);

			mntmShowWorkflowHistory = addMainMenuItem(menuWorkflow, SWT.NONE, "Show &workflow history", ID.SYNC);
			new MenuItem(menuWorkflow, SWT.SEPARATOR);
			mntmShowVariables = addMainMenuItem(menuWorkflow, SWT.NONE, "Show variables", ID.ALPHA);
			mntmStoreVariable = addMainMenuItem(menuWorkflow, SWT.NONE, "Store variable", ID.STORE_VARIABLE);
			new MenuItem(menuWorkflow, SWT.SEPARATOR);

			MenuItem mntmWorkflowAction = addMainMenuItem(menuWorkflow, SWT.CASCADE, "Selected &action", ID.NEXT);

			Menu menuWorkflowAction = new Menu(mntmWorkflowAction);
			mntmWorkflowAction.setMenu(menuWorkflowAction);

			mntmEditAction = addMainMenuItem(menuWorkflowAction, SWT.NONE, "&Edit action", ID.EDIT_ACTION);
			mntmEditActionNodes = addMainMenuItem(menuWorkflowAction, SWT.NONE, "Edit &input", ID.EDIT_INPUT);
			mntmDeleteAction = addMainMenuItem(menuWorkflowAction, SWT.NONE, "&Delete action", ID.DELETE_ACTION);

			mntmExportAction = addMainMenuItem(menuWorkflowAction, SWT.NONE, "Ex&port action", ID.EXPORT_ACTION);
			mntmShowActionHistory = addMainMenuItem(menuWorkflowAction, SWT.NONE, "Show action &history", ID.SYNC);
		}
		updateWorkflowMenu();

		MenuItem mntmTools = addMainMenuItem(menuBar, SWT.CASCADE, "T&ools", ID.NONE);

		Menu menuTools = new Menu(mntmTools);
		mntmTools.setMenu(menuTools);

		mntmCalculator = GUIUtils.addMenuItem(menuTools, SWT.NONE, "&Calculator", ID.CALCULATOR, SWT.F12, false, this);
		if (lm.getFeatureEnabled(LicenseManager.Feature.DIGITAIZER))
		{
			mntmDigitizeImage = addMainMenuItem(menuTools, SWT.NONE, "&AI assisted plot image digitization", ID.AI);
		}
		if (lm.getFeatureEnabled(LicenseManager.Feature.INTERNAL))
		{
			mntmFeedback = addMainMenuItem(menuTools, SWT.NONE, "Save &feedback", ID.FEEDBACK);
		}
		mntmSettings = addMainMenuItem(menuTools, SWT.NONE, "&Settings", ID.SETTINGS);
		mntmRepairProject = addMainMenuItem(menuTools, SWT.NONE, "&Repair project", ID.REPAIR);
		mntmCheckForUpdates = addMainMenuItem(menuTools, SWT.NONE, "Check for &updates", ID.UPDATE);
		if (Settings.enableDebugging && lm.getFeatureEnabled(LicenseManager.Feature.DEBUG))
		{
			new MenuItem(menuTools, SWT.SEPARATOR);
			mntmTroubleShootPlot = addMainMenuItem(menuTools, SWT.NONE, "Troubleshoot &plot", ID.BUG);
			mntmShowURL = addMainMenuItem(menuTools, SWT.NONE, "Show UR&L", ID.CLOUD_EXPORT);
			if (lm.getFeatureEnabled(LicenseManager.Feature.DEVELOPER))
			{
				mntmReverseBossKey = addMainMenuItem(menuTools, SWT.NONE, "Show &cookies", ID.COOKIE);
				mntmImBored = addMainMenuItem(menuTools, SWT.NONE, "&I'm bored", ID.MANUAL);
			}
		}

		MenuItem mntmHelp = addMainMenuItem(menuBar, SWT.CASCADE, "&Help", ID.NONE);

		Menu menuHelp = new Menu(mntmHelp);
		mntmHelp.setMenu(menuHelp);

		mntmAbout = addMainMenuItem(menuHelp, SWT.NONE, "&About", ID.INFO);
		mntmShowWelcome = addMainMenuItem(menuHelp, SWT.NONE, "Show &tip", ID.TIP);
		mntmQuickStart = addMainMenuItem(menuHelp, SWT.NONE, "&Quick-start guide", ID.QUICKSTART);
		mntmTutorial = addMainMenuItem(menuHelp, SWT.NONE, "Tutorial &videos", ID.VIDEO);

		mntmContextHelp = addMainMenuItem(menuHelp, SWT.CHECK, "&What's this?", ID.HELP);
		mntmManual = GUIUtils.addMenuItem(menuHelp, SWT.NONE, "&Help", ID.MANUAL, SWT.F1, false, this);
	}
}
