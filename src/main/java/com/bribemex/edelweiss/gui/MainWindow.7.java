package com.bribemex.edelweiss.gui;

import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.NonCriticalException;
import com.bribemex.edelweiss.exception.UnknownTypeError;
import com.bribemex.edelweiss.gui.dialog.AboutDialog;
import com.bribemex.edelweiss.gui.dialog.workflow.EventHistoryDialog;
import com.bribemex.edelweiss.license.LicenseManager;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;
import com.bribemex.edelweiss.workflow.automation.StoreVariable;
import com.bribemex.edelweiss.workflow.data.ChangeUnit;
import com.bribemex.edelweiss.workflow.data.ColumnFilter;
import com.bribemex.edelweiss.workflow.data.CreateGroup;
import com.bribemex.edelweiss.workflow.data.CreateNewTable;
import com.bribemex.edelweiss.workflow.data.CreateStatistics;
import com.bribemex.edelweiss.workflow.data.CurveFitter;
import com.bribemex.edelweiss.workflow.data.DeleteColumns;
import com.bribemex.edelweiss.workflow.data.EISProcessor;
import com.bribemex.edelweiss.workflow.data.EditColumnMetaData;
import com.bribemex.edelweiss.workflow.data.EditDataPoint;
import com.bribemex.edelweiss.workflow.data.FunctionExpression;
import com.bribemex.edelweiss.workflow.data.ImageDigitizer;
import com.bribemex.edelweiss.workflow.data.InterpolateData;
import com.bribemex.edelweiss.workflow.data.MoveOrCopyColumns;
import com.bribemex.edelweiss.workflow.data.PeakAnalyzer;
import com.bribemex.edelweiss.workflow.data.smoothing.SmoothData;
import com.bribemex.edelweiss.workflow.plot.AddDataToPlot;
import com.bribemex.edelweiss.workflow.plot.ConvertPlotToCode;
import com.bribemex.edelweiss.workflow.plot.ExportPlotAsHTML;
import com.bribemex.edelweiss.workflow.plot.MergePlots;
import com.bribemex.edelweiss.workflow.plot.PlotData;
import com.bribemex.edelweiss.workflow.project.AddNewNode;
import com.bribemex.edelweiss.workflow.project.CreateReport;
import com.bribemex.edelweiss.workflow.project.DeleteNode;
import com.bribemex.edelweiss.workflow.project.ImportProject;
import com.bribemex.edelweiss.workflow.project.MoveOrCopyNodes;
import com.bribemex.edelweiss.workflow.project.RenameNode;
import com.bribemex.edelweiss.workflow.table.AddTableMetaData;
import com.bribemex.edelweiss.workflow.table.ColumnSync;
import com.bribemex.edelweiss.workflow.table.ConvertTextToTable;
import com.bribemex.edelweiss.workflow.table.DataLoader;
import com.bribemex.edelweiss.workflow.table.ExportTable;
import com.bribemex.edelweiss.workflow.table.GetTableMetaDataFromFilename;
import com.bribemex.edelweiss.workflow.table.MergeTables;
import com.bribemex.edelweiss.workflow.table.ReduceTable;
import com.bribemex.edelweiss.workflow.table.ResizeTable;
import com.bribemex.edelweiss.workflow.table.SortTable;
import com.bribemex.edelweiss.workflow.table.SplitTable;
import com.bribemex.edelweiss.workflow.table.TransposeTable;
import com.bribemex.edelweiss.workflow.table.loading.DatabaseLoader;
import com.bribemex.edelweiss.workflow.table.loading.FolderLoader;
import com.bribemex.edelweiss.workflow.text.ConvertNoteToTable;
import com.bribemex.edelweiss.workflow.text.EditNote;
import com.bribemex.edelweiss.workflow.text.ExportNote;
import com.bribemex.edelweiss.workflow.text.OpenTextFileAsNote;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class MainWindow implements SelectionListener {

	//GENERAL
	private Project project;
	public static LicenseManager lm = new LicenseManager();

	//GUI ELEMENTS
	private static Shell shell;
	private Display display;
	private Tree tree;
	private Browser plotBrowser;
	private Table table;

	private TreeItem currentItem;

	private TreeUtils tu;

	private Action selectedAction;

	//MENUS
	//file
	private MenuItem mntmNewProject;
	private MenuItem mntmOpenProject;
	private MenuItem mntmClearRecent;
	private MenuItem mntmSaveProject;
	private MenuItem mntmSaveProjectAs;
	private MenuItem mntmPrint;
	private MenuItem mntmImportProject;
	private MenuItem mntmCreateReport;
	private MenuItem mntmProjectInfo;
	private MenuItem mntmNewFolder;
	private MenuItem mntmNewRootFolder;
	private MenuItem mntmExit;

	//tables
	//create table
	private MenuItem mntmNewTable;
	private MenuItem mntmNewTableFromText;
	private MenuItem mntmLoadDataFromFile;
	private MenuItem mntmLoadDataAdvanced;
	private MenuItem mntmLoadDatabase;
	private MenuItem mntmLoadFolder;
	//table utilities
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
	//data processing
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

	//plots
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

	//notes
	private MenuItem mntmNewNote;
	private MenuItem mntmOpenText;
	private MenuItem mntmSaveNote;
	private MenuItem mntmRenameNote;
	private MenuItem mntmDuplicateNote;
	private MenuItem mntmDeleteNote;
	private MenuItem mntmConvertNoteToTable;
	private MenuItem mntmShowPlotCodePlot;
	private MenuItem mntmInsertImageInNote;

	//workflow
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

	//tools
	private MenuItem mntmCalculator;

	//settings
	private MenuItem mntmSettings;

	//help
	private MenuItem mntmCheckForUpdates;
	private MenuItem mntmRepairProject;
	private MenuItem mntmShowWelcome;
	private MenuItem mntmFeedback;
	private MenuItem mntmTroubleShootPlot;
	private MenuItem mntmShowURL;
	private MenuItem mntmReverseBossKey;

	public void widgetSelected(SelectionEvent e) {
		try {
			saveTextEditor();
			Item selectedItem = (Item) e.widget;
			//in case something goes wrong and no item is found, just return
			if (selectedItem == null || selectedItem == tltmContextHelp || selectedItem == mntmContextHelp) return;
			if (checkShowContextHelp(selectedItem))return;
		
			Workflow workflow = project.getWorkflow();
			TreeItem location = tu.getCurrentOrDefaultFolder(project.getDataTree());
			TreeItem currentItemOrFolder = tu.getItem((Boolean) selectedItem.getData(), currentItem);

			//FILE			
			if (selectedItem == mntmNewProject || selectedItem == tltmNewProject) {
				newProjectWithConfirmation();
			}else if (selectedItem == mntmOpenProject || selectedItem == tltmOpenProject) {
				if (e.detail == SWT.ARROW)
					//Set up the menu and show it.
					showOpenRecentProjectMenu(e);
				else
					openProject();
			}else if (selectedItem == mntmClearRecent) {
				Settings.clearRecentProjects(false);
				updateRecentProjectsMenu();
			}else if (selectedItem == mntmSaveProject || selectedItem == tltmSaveProject) {
				saveProject();
			}else if (selectedItem == mntmSaveProjectAs) {
				saveProjectAs();
			}else if (selectedItem == mntmPrint) {
				printCurrentItem();
			}else if (selectedItem == mntmImportProject) {
				editThenPerformNewAction(new ImportProject(workflow));
			}else if (selectedItem == mntmProjectInfo) {
				Message.showAndLog(shell,Message.Type.INFO, project.printInfo());
			}else if (selectedItem == mntmExit) {
				exitWithConfirmation();

				//TEXTS
			}else if (selectedItem == mntmNewNote || selectedItem == cmNewNote) {
				editThenPerformNewAction(new AddNewNode(workflow, AddNewNode.Type.NOTE, TreeUtils.getNode(location)), location);
			}else if (selectedItem == mntmOpenText) {
				editThenPerformNewAction(new OpenTextFileAsNote(workflow, TreeUtils.getNode(location)), location);
			} else if (selectedItem == mntmSaveNote || selectedItem == cmSaveNote) {
				editThenPerformNewAction(new ExportNote(workflow, TreeUtils.getNode(currentItemOrFolder)), currentItemOrFolder);
			} else if (selectedItem == mntmInsertImageInNote || selectedItem == cmInsertImageInNote) {
				editThenPerformNewAction(new EditNote(project.getWorkflow(), TreeUtils.getNode(currentItemOrFolder), EditNote.Mode.IMAGE_TAG), currentItemOrFolder);

			}else if (selectedItem == cmNewFolder || selectedItem == mntmNewFolder) {
				editThenPerformNewAction(new AddNewNode(workflow, AddNewNode.Type.FOLDER, TreeUtils.getNode(location)), location);
			}else if (selectedItem == mntmRenameTable || selectedItem == mntmRenameNote || selectedItem == cmRenameFolder || selectedItem == cmRenameNote || selectedItem == cmRenameTable || selectedItem == cmRenamePlotCode) {
				editThenPerformNewAction(new RenameNode(workflow, TreeUtils.getNode(currentItemOrFolder)), currentItemOrFolder);
			} else if (selectedItem == cmDeleteFolder || selectedItem == cmDeleteTable || selectedItem == cmDeletePlot || selectedItem == cmDeleteNote || selectedItem == cmDeletePlotCode ) {
				editThenPerformNewAction(new DeleteNode(project.getWorkflow(), tu.getSelectedNodesList()));
			}else if (selectedItem == cmNewRootFolder|| selectedItem == mntmNewRootFolder) {
				editThenPerformNewAction(new AddNewNode(workflow, AddNewNode.Type.FOLDER, null), null);
			}else if (selectedItem == mntmConvertNoteToTable || selectedItem == cmConvertNoteToTable) {
				editThenPerformNewAction(new ConvertNoteToTable(workflow, TreeUtils.getNode(currentItemOrFolder)), currentItemOrFolder);
			}else if (selectedItem == cmShowNote || selectedItem == cmShowPlotCode || selectedItem == cmShowTable || selectedItem == cmShowPlot) {
				showSelectedItem();
			}else if (selectedItem == mntmShowPlotCodePlot || selectedItem == cmShowPlotCodePlot) {
				showPlotCodePlot(currentItemOrFolder);

				// REPORTS
			}else if (selectedItem == mntmCreateReport || selectedItem == tltmCreateReport) {
				if (tree.getSelectionCount() == 0) 
					editThenPerformNewAction(new CreateReport(project));
				else 
					editThenPerformNewAction(new CreateReport(project, tu.getSelectedNodesList()));

				//TABLES
			}else if (selectedItem == mntmNewTable || selectedItem == cmNewTable) {
				editThenPerformNewAction(new CreateNewTable(workflow, TreeUtils.getNode(location)), location);
			}else if (selectedItem == mntmNewTableFromText) {
				editThenPerformNewAction(new ConvertTextToTable(workflow, TreeUtils.getNode(location)), location);
			}else if (selectedItem == mntmLoadDataAdvanced) {
				editThenPerformNewAction(new DataLoader(workflow, TreeUtils.getNode(location), false), location);
			}else if (selectedItem == mntmLoadFolder) {
				editThenPerformNewAction(new FolderLoader(project.getWorkflow(), TreeUtils.getNode(location)), location);
			}else if (selectedItem == mntmLoadDatabase) {
				editThenPerformNewAction(new DatabaseLoader(workflow, TreeUtils.getNode(location)), location);
			}else if (selectedItem == mntmLoadDataFromFile || selectedItem == tltmLoadCSV) {
				performNewAction(new DataLoader(workflow, TreeUtils.getNode(location)), location);

			}else if (selectedItem == mntmReduceTable || selectedItem == cmReduceTable) {				
				editThenPerformNewAction(new ReduceTable(workflow, TreeUtils.getNode(currentItemOrFolder)), currentItemOrFolder);
			}else if (selectedItem == cmChangeTableSize || selectedItem == mntmChangeTableSize) {
				editThenPerformNewAction(new ResizeTable(workflow, TreeUtils.getNode(currentItemOrFolder)), currentItemOrFolder);
			}else if (selectedItem == cmSortTable || selectedItem == mntmSortTable) {
				editThenPerformNewAction(new SortTable(workflow, TreeUtils.getNode(currentItem), table.getSelectionIndices()), currentItem);
			}else if (selectedItem == mntmDuplicateTable || selectedItem == mntmDuplicatePlot || selectedItem == mntmDuplicateNote) {
				editThenPerformNewAction(new MoveOrCopyNodes(workflow, TreeUtils.getNode(currentItem)));
			}else if (selectedItem == cmDuplicateFolder || selectedItem == cmDuplicateTable || selectedItem == cmDuplicatePlot || selectedItem == cmDuplicateNote || selectedItem == cmDuplicatePlotCode) {
				editThenPerformNewAction(new MoveOrCopyNodes(workflow, tu.getSelectedNodesList()));
			}else if (selectedItem == mntmDeleteTable || selectedItem == mntmDeletePlot || selectedItem == mntmDeleteNote) {
				editThenPerformNewAction(new DeleteNode(project.getWorkflow(), TreeUtils.getNode(currentItem)));
			}else if (selectedItem == mntmExportTable || selectedItem == cmExportTable) {
				editThenPerformNewAction(new ExportTable(workflow, TreeUtils.getNode(currentItemOrFolder)), currentItemOrFolder);
			}else if (selectedItem == mntmSummarizeData || selectedItem == tltmSummarizeData || selectedItem == cmSummarizeData) {
				summarizeData();
			}else if (selectedItem == mntmSaveTable || selectedItem == cmSaveTable || selectedItem == mntmSavePlot || selectedItem == cmSavePlot) {
				saveNodeAsProjectFile(TreeUtils.getNode(currentItemOrFolder));
			}else if (selectedItem == mntmShowData) {
				showTableData(currentItem);
			}else if (selectedItem == mntmShowMetaData || selectedItem == tltmShowMeta) {
				showMetaDataTable(currentItem);
			}else if (selectedItem == mntmShowTableInfo) {
				showTableInformation(currentItem);
			}else if (selectedItem == cmShowData) {
				showTableData(tu.getFirstSelectedItem());
			}else if (selectedItem == cmShowmetaData) {
				showMetaDataTable(tu.getFirstSelectedItem());
			}else if (selectedItem == cmShowTableInfo) {
				showTableInformation(tu.getSelectedItems());
			}else if (selectedItem == mntmAddMetaData || selectedItem == cmAddMetaData) {
				editThenPerformNewAction(new AddTableMetaData(project.getWorkflow(), TreeUtils.getNode(currentItemOrFolder)), currentItemOrFolder);
			}else if (selectedItem == mntmGetMetaDataFromFileName || selectedItem == cmGetMetaDataFromFileName) {
				editThenPerformNewAction(new GetTableMetaDataFromFilename(project.getWorkflow(), TreeUtils.getNode(currentItemOrFolder)), currentItemOrFolder);
			}else if (selectedItem == mntmTransposeTable || selectedItem == cmTransposeTable) {
				editThenPerformNewAction(new TransposeTable(workflow, TreeUtils.getNode(currentItemOrFolder)), currentItemOrFolder);
			}else if (selectedItem == mntmMergeTables) {
				editThenPerformNewAction(new MergeTables(workflow, TreeUtils.getNode(currentItem), tu.getSelectedNodesList()));
			}else if (selectedItem == cmMergeTables) {
				editThenPerformNewAction(new MergeTables(workflow, tu.getSelectedNodesList()));
			}else if (selectedItem == mntmDigitizeImage) {
				editThenPerformNewAction(new ImageDigitizer(workflow, TreeUtils.getNode(location)), location);

				// PROCESS DATA
			}else if (selectedItem == cmShowEditDataPoint || selectedItem == mntmShowEditDataPoint) {
				editThenPerformNewAction(new EditDataPoint(workflow, TreeUtils.getNode(currentItem), table.getSelectionIndex()), currentItem);
			}else if (selectedItem == cmPlotSelectedData || selectedItem == mntmPlotSelectedData || selectedItem == tltmPlotData) {			
				editThenPerformNewAction(new PlotData(workflow, tu.getSelectedNodesList(), TreeUtils.getNode(currentItem), table.getSelectionIndices()), currentItem);
			}else if (selectedItem == mntmNewPlot || selectedItem == cmNewPlot) {
				editThenPerformNewAction(new PlotData(workflow), location);
			} else if (selectedItem == mntmAddToPlot || selectedItem == cmAddToPlot) {
				editThenPerformNewAction(new AddDataToPlot(workflow, TreeUtils.getNode(tu.getFirstSelectedItem()), TreeUtils.getNode(currentItem), table.getSelectionIndices()), currentItem);
			} else if (selectedItem == mntmCreateMap || selectedItem == cmCreateMap) {
				editThenPerformNewAction(new PlotData(workflow, tu.getSelectedNodesList(), TreeUtils.getNode(currentItem), table.getSelectionIndices(), true), currentItem);
			}else if (selectedItem == mntmPerformFunction || selectedItem == cmPerformFunction || selectedItem == tltmPerformFunction) {
				editThenPerformNewAction(new FunctionExpression(project.getWorkflow(), TreeUtils.getNode(currentItem), table.getSelectionIndices()));
			}else if (selectedItem == mntmFilterData || selectedItem == cmFilterData || selectedItem == tltmFilterData) {
				editThenPerformNewAction(new ColumnFilter(workflow, TreeUtils.getNode(currentItem), table.getSelectionIndex()), currentItem);
			}else if (selectedItem == mntmSplitData || selectedItem == cmSplitData) {
				editThenPerformNewAction(new SplitTable(workflow, TreeUtils.getNode(currentItem), table.getSelectionIndex()), currentItem);
			}else if (selectedItem == mntmSyncData || selectedItem == tltmSyncData|| selectedItem == cmSyncData) {
				editThenPerformNewAction(new ColumnSync(workflow, tu.getSelectedNodesList(), table.getSelectionIndex()), currentItem);
			}else if (selectedItem == mntmDataPeakAnalysis || selectedItem == cmDataPeakAnalysis) {				
				editThenPerformNewAction(new PeakAnalyzer(workflow, TreeUtils.getNode(currentItem), table.getSelectionIndices()), currentItem);
			}else if (selectedItem == mntmInterpolateData || selectedItem == cmInterpolateData) {				
				editThenPerformNewAction(new InterpolateData(workflow, tu.getSelectedNodesList(), table.getSelectionIndex()));
			}else if (selectedItem == mntmFitData || selectedItem == cmFitData) {				
				editThenPerformNewAction(new CurveFitter(workflow, TreeUtils.getNode(currentItem), table.getSelectionIndices()), currentItem);
			}else if (selectedItem == mntmGroupData || selectedItem == cmGroupData) {				
				editThenPerformNewAction(new CreateGroup(workflow, TreeUtils.getNode(currentItem), table.getSelectionIndex()), currentItem);
			}else if (selectedItem == mntmDataStatistics || selectedItem == cmDataStatistics) {				
				editThenPerformNewAction(new CreateStatistics(workflow, TreeUtils.getNode(currentItem), table.getSelectionIndices()), currentItem);
			} else if (selectedItem == mntmChangeUnit || selectedItem == cmChangeUnit) {
				editThenPerformNewAction(new ChangeUnit(workflow, TreeUtils.getNode(currentItem), table.getSelectionIndex()), currentItem);
			}else if (selectedItem == mntmMoveData || selectedItem == cmMoveData) {
				editThenPerformNewAction(new MoveOrCopyColumns(workflow, TreeUtils.getNode(currentItem), table.getSelectionIndices(), false), currentItem);
			}else if (selectedItem == mntmCopyData || selectedItem == cmCopyData) {
				editThenPerformNewAction(new MoveOrCopyColumns(workflow, TreeUtils.getNode(currentItem), table.getSelectionIndices(), true), currentItem);
			}else if (selectedItem == mntmEditColumnMetaData || selectedItem == cmEditColumnMetaData) {
				editThenPerformNewAction(new EditColumnMetaData(workflow, TreeUtils.getNode(currentItem), table.getSelectionIndex()), currentItem);
			}else if (selectedItem == mntmDeleteSelectedData || selectedItem == cmDeleteSelectedData) {
				editThenPerformNewAction(new DeleteColumns(workflow, TreeUtils.getNode(currentItem), table.getSelectionIndices()), currentItem); 

			}
			else if (selectedItem == mntmEISProcess || selectedItem == cmEISProcess) {
				editThenPerformNewAction(new EISProcessor(workflow, TreeUtils.getNode(currentItem)), currentItem);					
			}			
			else if (selectedItem == mntmSmoothData || selectedItem == cmSmoothData) {
				editThenPerformNewAction(new SmoothData(workflow, TreeUtils.getNode(currentItem), table.getSelectionIndex()));
			}

			//PLOTS
			else if (selectedItem == mntmEditPlot || selectedItem == tltmEditPlot || selectedItem == cmEditPlot) {
				editPlot(workflow, currentItemOrFolder);
			}else if (selectedItem == cmRedrawPlot || selectedItem == mntmRedrawPlot) {
				showUpdateCurrentItem();
			}else if (selectedItem == mntmsavePlotHTML || selectedItem == tltmSavePlotHTML || selectedItem == cmSavePlotHTML ) {
				editThenPerformNewAction(new ExportPlotAsHTML(workflow, TreeUtils.getNode(currentItemOrFolder)), currentItemOrFolder);
			}else if (selectedItem == mntmExportImage || selectedItem == tltmSavePlotImage || selectedItem == cmExportImage) {
				exportPlotAsImage(tu.getItem(selectedItem == cmExportImage, currentItem), false);
		
			}else if (selectedItem == mntmOpenPlotHTML) { 
				showPlotInExternalBrowser(currentItem);
			}else if (selectedItem == mntmCreatePlotCode || selectedItem == cmCreatePlotCode) {
				editThenPerformNewAction(new ConvertPlotToCode(workflow, TreeUtils.getNode(currentItemOrFolder)), currentItemOrFolder);
			}else if (selectedItem == mntmMergePlots || selectedItem == cmMergePlots) {
				editThenPerformNewAction(new MergePlots(workflow, tu.getSelectedNodesList()));
			}else if (selectedItem == cmOpenPlotHTML) { 
				showPlotInExternalBrowser(tu.getFirstSelectedItem());
			} else if(selectedItem == mntmPlotSelectionStats || selectedItem == cmPlotSelectionStats) {
				showPlotSelectionStatistics();
			} else if(selectedItem == mntmPlotSelectionPeak || selectedItem == cmPlotSelectionPeak) {
				showPlotSelectionPeakAnalysis();
			} else if(selectedItem == mntmPlotSelectionFit || selectedItem == cmPlotSelectionFit) {
				fitPlotSelection(tu.getCurrentOrDefaultFolder(project.getDataTree()));
			}
 
			//WORKFLOW
			else if (selectedItem  == mntmRevertToSelected || selectedItem == cmRevertToSelected) {
				revertToAction(selectedAction);
			} else if (selectedItem == mntmPerformNextAction || selectedItem == tltmPerformNextAction) {
				performNextAction();
			} else if (selectedItem == mntmPerformSubsequentActions || selectedItem == tltmPerformSubsequentActions) {
				performSubsequentActions();
			}else if (selectedItem == mntmRedoAllActions || selectedItem == tltmRedoAllActions) {
				updateWorkflowWithDataReload(true);
			}else if (selectedItem  == mntmEditAction || selectedItem == cmEditAction) {
				editActionThenUpdate(selectedAction);
			}else if (selectedItem  == mntmEditActionNodes || selectedItem == cmEditActionNodes) {
				editActionInputThenUpdate(selectedAction);
			}else if (selectedItem  == mntmShowActionHistory || selectedItem == cmShowActionHistory) {
				EventHistoryDialog.showEventHistory(shell, selectedAction);
			} else if (selectedItem == mntmDeleteAction || selectedItem == cmDeleteAction) {
				deleteActionThenUpdate(selectedAction);
			}else if (selectedItem == mntmDeleteSubsequentActions || selectedItem == cmDeleteSubsequentActions) {
				deleteSubsequentActionsThenUpdate(selectedAction);
			}else if(selectedItem  == mntmExportAction || selectedItem == cmExportAction) {
				exportAction(selectedAction);
			} else if (selectedItem == mntmOpenWorkflow) {
				openWorkflow();
			} else if (selectedItem == mntmImportWorkflow || selectedItem == tltmImportWorkflow) {
				importWorkflow();
			} else if (selectedItem == mntmEditExportWorkflow || selectedItem == tltmExportWorkflow) {
				editAndExportWorkflow();
			} else if(selectedItem  == mntmShowWorkflowHistory) {
				EventHistoryDialog.showEventHistory(shell, project.getWorkflow());				
			} else if(selectedItem  == mntmShowVariables) {
				showVariables();
			} else if(selectedItem  == mntmStoreVariable) {
				editThenPerformNewAction(new StoreVariable(workflow, TreeUtils.getNode(currentItem)), currentItem);
			}
			
			//TOOLS
			else if (selectedItem == mntmCalculator || selectedItem == tltmCalculator) {
				Calculator.open(shell);
			}

			//settings
			else if (selectedItem == mntmSettings || selectedItem == tltmSettings)
				showSettingsDialog();

			//HELP
			else if (selectedItem == mntmCheckForUpdates) 
				downloadUpdate();
			else if (selectedItem == mntmRepairProject) 
				repairProject();
			else if (selectedItem == mntmShowWelcome)
				showWelcomeMessage();
			else if (selectedItem == mntmFeedback || selectedItem == tltmFeedback) {
				String feedbackLocation = lm.getFeatureEnabled(LicenseManager.Feature.INTERNAL)	? "\\\\storage.example\\shared\\Software\\Releases\\Development\\Feedback\\" : "";
				GUIUtils.sendFeedback(shell, display, feedbackLocation, "1.0.5.0");	
			} else if (selectedItem == mntmTroubleShootPlot)
				showHTML(Troubleshooting.troubleshootPlot(shell, plotBrowser));
			else if(selectedItem == mntmShowURL)
				showURL();
			else if(selectedItem == mntmReverseBossKey)
				showURL("https://orteil.dashnet.org/cookieclicker/");
			else if(selectedItem == mntmImBored)
				showURL("https://en.wikipedia.org/wiki/Special:Random");
			else if(selectedItem == mntmAbout)
				AboutDialog.open(shell);
			else if(selectedItem == mntmQuickStart)
				GUIUtils.openExternalBrowser("quickstart.html");
			else if (selectedItem == mntmTutorial) 
				GUIUtils.openExternalBrowser("https://www.youtube.com/watch?v=7F1CSVPqrzs&list=PLkYu3xiQ0w7ZjxY718uRByAPbONsxGpgB");
			else if (selectedItem == mntmManual)
				GUIUtils.openExternalBrowser("help.html");
			else {
				throw new UnknownTypeError("Unknown menu item selected: " + selectedItem.getText());
			}
			GUIUtils.checkForWarningMessages(shell);
		}catch (NonCriticalException e1){
			Message.logError(e1, "Non-critical exception encountered.");
		}catch (Exception e1) {
			Message.showAndLogError(shell, e1);
		}
	}

}
