package com.bribemex.edelweiss.gui;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.NonCriticalException;
import com.bribemex.edelweiss.license.LicenseManager;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.table.ConvertTextToTable;
import java.time.LocalDateTime;
import java.util.HashMap;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.wb.swt.SWTResourceManager;

public class MainWindow implements SelectionListener {

	public static final String versionName = "1.0.5.0";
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
	private static final int defaultMaxColumnsInTable = 200;
	private TreeItem currentItem;
	private DataFrame previousDataFrame;
	private TreeUtils tu;
	private PlotDataSelectFunction dataSelection;
	private ToolBar toolBar;
	private Menu menuBar;
	private Menu menuProject;
	private Menu contextMenuFolder;
	private Menu contextMenuTable;
	private Menu contextMenuPlot;
	private Menu contextMenuNote;
	private Menu contextMenuPlotCode;
	private Menu contextMenuData;
	private Menu contextMenuAction;
	private Action selectedAction;
	private HashMap<Action,Label> actionLabels;
	private String[] mainArgs;

	@SuppressWarnings("unused") private static final int LEFT_BUTTON = 1;
	@SuppressWarnings("unused") private static final int RIGHT_BUTTON = 3;

	private final String tagDTN = "DTN"; // used to indicate Data Tree Node in drag-drop event
	private final String tagCol = "COL"; // used to indicate table column in drag-drop event

	private MenuItem mntmNewProject;
	private MenuItem mntmOpenProject;
	private MenuItem mntmRecentProject;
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
	private MenuItem mntmApplications;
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
	private MenuItem mntmContextHelp;
	private MenuItem mntmTutorial;
	private MenuItem cmNewRootFolder;
	private MenuItem cmNewFolder;
	private MenuItem cmRenameFolder;
	private MenuItem cmDeleteFolder;
	private MenuItem cmDuplicateFolder;
	private MenuItem cmNewNote;
	private MenuItem cmNewTable;
	private MenuItem cmNewPlot;
	private MenuItem cmSaveNote;
	private MenuItem cmRenameNote;
	private MenuItem cmDuplicateNote;
	private MenuItem cmDeleteNote;
	private MenuItem cmConvertNoteToTable;
	private MenuItem cmInsertImageInNote;
	private MenuItem cmShowNote;
	private MenuItem cmRenamePlotCode;
	private MenuItem cmDeletePlotCode;
	private MenuItem cmDuplicatePlotCode;
	private MenuItem cmShowPlotCode;
	private MenuItem cmShowPlotCodePlot;
	private MenuItem cmRenameTable;
	private MenuItem cmDuplicateTable;
	private MenuItem cmDeleteTable;
	private MenuItem cmMergeTables;
	private MenuItem cmReduceTable;
	private MenuItem cmChangeTableSize;
	private MenuItem cmSortTable;
	private MenuItem cmExportTable;
	private MenuItem cmShowTable;
	private MenuItem cmShowData;
	private MenuItem cmShowmetaData;
	private MenuItem cmShowTableInfo;
	private MenuItem cmGetMetaDataFromFileName;
	private MenuItem cmAddMetaData;
	private MenuItem cmTransposeTable;
	private MenuItem cmSaveTable;
	private MenuItem cmSplitData;
	private MenuItem cmSummarizeData;
	private MenuItem cmInterpolateData;
	private MenuItem cmPerformFunction;
	private MenuItem cmFilterData;
	private MenuItem cmSyncData;
	private MenuItem cmChangeUnit;
	private MenuItem cmMoveData;
	private MenuItem cmCopyData;
	private MenuItem cmEditColumnMetaData;
	private MenuItem cmDeleteSelectedData;
	private MenuItem cmPlotSelectedData;
	private MenuItem cmAddToPlot;
	private MenuItem cmCreateMap;
	private MenuItem cmShowEditDataPoint;
	private MenuItem cmDataPeakAnalysis;
	private MenuItem cmFitData;
	private MenuItem cmGroupData;
	private MenuItem cmDataStatistics;
	private MenuItem cmSmoothData;
	private MenuItem cmEISProcess;
	private MenuItem cmEditPlot;
	private MenuItem cmDuplicatePlot;
	private MenuItem cmDeletePlot;
	private MenuItem cmRedrawPlot;
	private MenuItem cmSavePlotHTML;
	private MenuItem cmExportImage;
	private MenuItem cmShowPlot;
	private MenuItem cmOpenPlotHTML;
	private MenuItem cmCreatePlotCode;
	private MenuItem cmMergePlots;
	private MenuItem cmSavePlot;
	private MenuItem cmPlotSelectionStats;
	private MenuItem cmPlotSelectionPeak;
	private MenuItem cmPlotSelectionFit;
	private MenuItem cmRevertToSelected;
	private MenuItem cmEditAction;
	private MenuItem cmDeleteAction;
	private MenuItem cmDeleteSubsequentActions;
	private MenuItem cmEditActionNodes;
	private MenuItem cmExportAction;
	private MenuItem cmShowActionHistory;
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
	private ToolItem tltmFeedback;
	private ToolItem tltmContextHelp;

	public static void main(String[] args) {
		MainWindow window = new MainWindow();
		try {
			Settings.readFromFile();
			Message.log(Message.Type.ALWAYS_LOG, "* * * * * * * * * * Edelweiss version " + MainWindow.versionName + " launched at " + LocalDateTime.now() + " * * * * * * * * * *");
			if(args.length > 0) window.storeMainArgs(args);
			window.open();
			Settings.registerNoCrash();
		}
		catch(Exception e) {
			Message.logError(e, "Exception in main, closing...");
		}
		finally {
			window.disposeOldSparkLines(null);
			SWTResourceManager.dispose();
			Message.closeLogStreams();
		}
	}

	public MainWindow() {
		currentItem = null;
		previousDataFrame = null;
		actionLabels = new HashMap<Action,Label>();
		mainArgs = null;
	}

	/**
	 * Open the window.
	 */
	public void open() {
		display = Display.getDefault();
		createContents();
		shell.open();
		shell.layout();
		if(Settings.checkForUpdates) checkForUpdates();
		while(!shell.isDisposed()) {
			if(!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * Create contents of the window.
	 */
	protected void createContents() {
		initializeMainWindow();
		if(!initializeAndVerifyLicense()) return;
		initializePlotBrowser();
		createDragAndDrop();
		createContextMenus();
		createMainMenu();

		if(openFileOrCreateNewProject()) {
			if(Settings.showWelcome) showWelcomeMessage();
		}

		addDataTreeListeners();
		addTableListeners();
		addPlotBrowserListeners();
		addTextEditorListeners();

		startAutosavingInBackground();
	}

	private void initializeMainWindow() {
		Icons.readIcons(display);
		shell = new Shell(display);
		shell.setText("Edelweiss");
		shell.setImage(Icons.get(Icons.ID.EDELWEISS));
		shell.setLayout(new GridLayout(1, false));

		Action.setShellAndDisplay(shell, display);
		addConfirmationToCloseWindow();

		// Create main GUI components including the tool bar.
		createToolBar();
		mainSashForm = new SashForm(shell, SWT.NONE);
		mainSashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		tree = new Tree(mainSashForm, SWT.BORDER | SWT.MULTI);
		tu = new TreeUtils(tree);
		windowComposite = new Composite(mainSashForm, SWT.BORDER);
		compositeLayout = new StackLayout();
		windowComposite.setLayout(compositeLayout);
		table = new Table(windowComposite, SWT.FULL_SELECTION | SWT.MULTI);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		TablePopulator.setTable(table); // inject table into populator class
		plotBrowser = new Browser(windowComposite, SWT.EDGE);
		textEditor = new Text(windowComposite, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);

		if(Settings.showWorkflow) createWorkflowBar();
		setWindowSizeFromSettings();
	}

	private void createDragAndDrop() {
		// enable drag operations from tree and from table
		TextTransfer textTransfer = TextTransfer.getInstance();
		FileTransfer fileTransfer = FileTransfer.getInstance();
		Transfer[] fileAndTextTransfer = new Transfer[] { fileTransfer, textTransfer };

		createDataTreeDragSource(textTransfer);
		createColumnDragSource(textTransfer);

		DropTargetAdapter dropTargetAdapter = createDropTargetAdapter(textTransfer, fileTransfer);

		// add drop targets for both the data tree and the table/html widget
		DropTarget treeTarget = new DropTarget(tree, DND.DROP_MOVE|DND.DROP_COPY|DND.DROP_DEFAULT);
		treeTarget.setTransfer(fileAndTextTransfer);
		treeTarget.addDropListener(dropTargetAdapter);
		DropTarget windowTarget = new DropTarget(windowComposite, DND.DROP_MOVE|DND.DROP_COPY|DND.DROP_DEFAULT);
		windowTarget.setTransfer(fileAndTextTransfer);
		windowTarget.addDropListener(dropTargetAdapter);
	}

	private void createDataTreeDragSource(TextTransfer textTransfer) {
		DragSource treeSource = new DragSource(tree, DND.DROP_MOVE | DND.DROP_COPY);
		treeSource.setTransfer(new Transfer[] { textTransfer });
		treeSource.addDragListener(new DragSourceAdapter() {
			@Override public void dragSetData(DragSourceEvent event) {
				try {
					if(textTransfer.isSupportedType(event.dataType)) {
						String data = tagDTN;
						for(TreeItem node : tu.getSelectedItems())
							data += ";"+TreeUtils.getNode(node).getContent().getID();
						event.data = data;
						Message.log(Message.Type.VERBOSE, "Dragging node: " + data);
					}
				}
				catch(Exception e) {
					Message.logError(e, "Error setting drag data for Tree source.");
				}
			}
		});
	}

	private void createColumnDragSource(TextTransfer textTransfer) {
		DragSource tableSource = new DragSource(table, DND.DROP_MOVE | DND.DROP_COPY);
		tableSource.setTransfer(new Transfer[] { textTransfer });
		tableSource.addDragListener(new DragSourceAdapter() {
			@Override public void dragSetData(DragSourceEvent event) {
				try {
					if(textTransfer.isSupportedType(event.dataType)) {
						String data = tagCol;
						for(int idx : table.getSelectionIndices())
							data += ";"+idx;
						event.data = data;
					}
				}
				catch(Exception e) {
					Message.logError(e, "Error setting drag data for Table source.");
				}
			}
		});
	}

	private DropTargetAdapter createDropTargetAdapter(TextTransfer textTransfer, FileTransfer fileTransfer) {
		DropTargetAdapter dropTargetAdapter = new DropTargetAdapter() {
			@Override public void dragOver(DropTargetEvent event) {
				try {
					event.feedback = DND.FEEDBACK_SCROLL |
									 DND.FEEDBACK_EXPAND |
									 DND.FEEDBACK_SELECT;
				}
				catch(Exception e) {
					Message.logError(e, "Error while dragging over item.");
				}
			}

			// events dropped either in the tree or the text display window
			@Override public void drop(DropTargetEvent event) {
				try {
					Message.readWarningMessages();
					// Extract the destination item from the event selection
					TreeItem targetItem = null;
					// If the drop occurs in the tree, event.item is the node over which it's dropped.
					// But if it's dropped in the text window, use the current item instead.
					if(((DropTarget)event.widget).getControl().equals(windowComposite) && currentItem!=null) {
						targetItem = currentItem;
					}
					else if(event.item == null) {
						targetItem = tu.getSelectedOrDefaultItem(project.getDataTree());
					}
					else if(event.item instanceof TreeItem) {
						targetItem = (TreeItem)event.item;
					}
					else return;

					if(textTransfer.isSupportedType(event.currentDataType)) {
						boolean isCopy = (event.detail == DND.DROP_COPY);
						if(!(event.data instanceof String)) return;
						String eventData = (String)event.data;
						String[] data = eventData.split(";");
						if(data.length == 0) return;
						if(data[0].equals(tagDTN)) {
							TreeItem[] source = tu.getSelectedItems();
							performTreeItemDragAndDrop(source, targetItem, isCopy);
						}
						else if(data[0].equals(tagCol)) {
							if(targetItem != currentItem) {
								int[] colIdx = new int[data.length-1];
								for(int i=0; i<colIdx.length; i++)
									colIdx[i] = Integer.parseInt(data[i+1]);
								performColumnDragAndDrop(colIdx, targetItem, isCopy);
							}
						}
						else {
							performNewAction(new ConvertTextToTable(project.getWorkflow(),
									TreeUtils.getNode(targetItem), eventData), targetItem);
						}
					}
					else if(fileTransfer.isSupportedType(event.currentDataType)) {
						if(!(event.data instanceof String[])) return;
						String[] files = (String[])event.data;
						String ext = Utils.getExtension(files[0]);
						if(ext.equals(".ewp")) openProject(files[0], true);
						else if(ext.equals(".eww")) importWorkflow(files[0], true);
						else loadFilesOrFolder(TreeUtils.getLocation(targetItem), files);
					}
					GUIUtils.checkForWarningMessages(shell);
				}
				catch(NonCriticalException e) {
					Message.logError(e, "Non-critical exception in main window drop listener.");
				}
				catch(Exception e) {
					Message.showAndLogError(shell, e, "Couldn't complete drag-and-drop action.");
				}
			}
		};
		return dropTargetAdapter;
	}

}
