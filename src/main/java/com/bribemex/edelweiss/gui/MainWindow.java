/*
 * Builds and runs the SWT main window: a tree of project nodes on the left and a stacked panel on
 * the right that shows a table, a browser page (plot, HTML or URL) or a text editor. Almost every
 * command from menus, the tool bar, context menus, key shortcuts and drag-and-drop is wrapped in a
 * workflow Action, which editThenPerformNewAction lets the user edit and performNewAction runs
 * through the project's Workflow. The tree, the workflow bar of action labels and the right panel
 * are then rebuilt from the project. The shared state is the project, currentItem (the tree item
 * whose content is shown), selectedAction in the workflow bar and the static shell. createContents
 * must run its setup steps in order, because later steps use the widgets made by
 * initializeMainWindow. open runs the event loop until the shell is disposed.
 */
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
import com.bribemex.edelweiss.exception.LicenseException;
import com.bribemex.edelweiss.exception.NonCriticalException;
import com.bribemex.edelweiss.exception.UnknownTypeError;
import com.bribemex.edelweiss.exception.WorkflowException;
import com.bribemex.edelweiss.gui.Icons.ID;
import com.bribemex.edelweiss.gui.Message.Type;
import com.bribemex.edelweiss.gui.dialog.AboutDialog;
import com.bribemex.edelweiss.gui.dialog.ProcessingDialog;
import com.bribemex.edelweiss.gui.dialog.SettingsDialog;
import com.bribemex.edelweiss.gui.dialog.StringDialog;
import com.bribemex.edelweiss.gui.dialog.TableDialog;
import com.bribemex.edelweiss.gui.dialog.UpdateDialog;
import com.bribemex.edelweiss.gui.dialog.workflow.ActionInputDialog;
import com.bribemex.edelweiss.gui.dialog.workflow.EventHistoryDialog;
import com.bribemex.edelweiss.gui.dialog.workflow.WorkflowDialog;
import com.bribemex.edelweiss.gui.imageexport.ImageExportFunction;
import com.bribemex.edelweiss.gui.imageexport.ImageExporter;
import com.bribemex.edelweiss.license.LicenseManager;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;
import com.bribemex.edelweiss.workflow.automation.StoreVariable;
import com.bribemex.edelweiss.workflow.automation.WorkflowAction;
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
import com.bribemex.edelweiss.workflow.data.SummarizeColumn;
import com.bribemex.edelweiss.workflow.data.SummarizeTables;
import com.bribemex.edelweiss.workflow.data.smoothing.SmoothData;
import com.bribemex.edelweiss.workflow.plot.AddDataToPlot;
import com.bribemex.edelweiss.workflow.plot.ConvertPlotToCode;
import com.bribemex.edelweiss.workflow.plot.EditPlot;
import com.bribemex.edelweiss.workflow.plot.ExportPlotAsHTML;
import com.bribemex.edelweiss.workflow.plot.ExportPlotAsImage;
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
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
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
import org.eclipse.swt.events.ArmEvent;
import org.eclipse.swt.events.ArmListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.internal.DPIUtil;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.wb.swt.SWTResourceManager;
import tech.tablesaw.api.ColumnType;
import tech.tablesaw.plotly.components.TemplateUtils;

/**
 * The main window for the Edelweiss GUI.
 */
public class MainWindow implements SelectionListener {

	static {
		// Tablesaw's ColumnType first, before any table is made: when a first DoubleColumn.create initialises
		// DoubleColumnType before ColumnType, ColumnType.DOUBLE becomes a second instance of it, and the readers that
		// compare types by identity (XlsxReader) then drop the values of a column that turns from integers to doubles.
		ColumnType.values();
	}

	/**
	 * Shown in the start-up log line. The numeric build number below is derived from the same
	 * literal and is what update checks compare.
	 */
	public static final String versionName = "1.0.5.0";
	/**
	 * Computed once at class load by calculateVersionNumber; checkForUpdates compares it with the
	 * number the update dialog downloads.
	 */
	public static final int version = calculateVersionNumber();
	/** The current project */
	private Project project;
	/** The license manager */
	public static LicenseManager lm = new LicenseManager();
	/** The main application shell */
	private static Shell shell;
	/**
	 * Set in open() before any widget is built; the timers for plot resizing and autosave, and the
	 * waits in printing, all run through it.
	 */
	private Display display;
	private Tree tree;
	/**
	 * Splits the tree from windowComposite; its weights are restored from settings at start-up and
	 * stored again after each settled resize.
	 */
	private SashForm mainSashForm;
	/**
	 * Shows plots, plot code, help pages, URLs and HTML. It also handles the in-plot selection
	 * through dataSelection and the image export used for printing and export.
	 */
	private Browser plotBrowser;
		/** The table widget. */
	private Table table;
	/**
	 * Shows the text of notes and plot code; edits reach the project only when saveTextEditor
	 * turns them into an EditNote action.
	 */
	private Text textEditor;
	/**
	 * Right-hand panel holding the table, browser and text editor as stacked children. It is also
	 * a drop target, and drops there always go to currentItem.
	 */
	private Composite windowComposite;
	/**
	 * Every show method sets topControl and then calls windowComposite.layout(), since without
	 * that call the old child stays visible; null shows an empty panel. printCurrentItem reads
	 * topControl to tell whether a plot is on screen.
	 */
	private StackLayout compositeLayout;
	/**
	 * Only created when Settings.showWorkflow is on at start-up. Otherwise it stays null,
	 * updateWorkflowBarFromProject and clearWorkflowBar return at once, and the workflow tool
	 * items and menu items stay null too.
	 */
	private Composite workflowBar;
	/**
	 * Column cap passed to TablePopulator when raw table data is shown; the showTableData
	 * overloads without a limit use it.
	 */
	private static final int defaultMaxColumnsInTable = 200;
	/** The currently selected tree item. */
	private TreeItem currentItem;
	/**
	 * The table whose spark lines are currently kept. disposeOldSparkLines frees them when another
	 * table is shown, and main frees the last one on exit by passing null.
	 */
	private DataFrame previousDataFrame;
	/**
	 * Helper that maps between TreeItems and data tree nodes and reads the tree's selection; most
	 * commands ask it for their target items.
	 */
	private TreeUtils tu;
	/**
	 * Tracks the data selected inside the shown plot. showItem resets it for each newly shown
	 * plot, and the Plot selection commands turn its statistics, peaks or fit into a table.
	 */
	private PlotDataSelectFunction dataSelection;
	private ToolBar toolBar;
	private Menu menuBar;
	/**
	 * Kept so updateRecentProjectsMenu can re-insert the recent-projects cascade into it.
	 */
	private Menu menuProject;
	/** The context menus. */
	private Menu contextMenuFolder;
	/**
	 * One popup per node type. The tree's right-click handler, the plot browser and the text
	 * editor choose among them; contextMenuData is attached to the table itself.
	 */
	private Menu contextMenuTable;
	private Menu contextMenuPlot;
	private Menu contextMenuNote;
	private Menu contextMenuPlotCode;
	private Menu contextMenuData;
	private Menu contextMenuAction;
	/**
	 * Action last clicked in the workflow bar; the Selected action commands act on it. It is
	 * cleared whenever the bar is rebuilt, so those commands then warn through noActionSelected.
	 */
	private Action selectedAction;
	/**
	 * Filled by addWorkflowBarAction and emptied by clearWorkflowBar, so each label can be found
	 * for highlighting, enabling and greying out.
	 */
	private HashMap<Action,Label> actionLabels;
	/**
	 * Command-line arguments, or null when none were given. In that case
	 * openFileOrCreateNewProject falls back to crash recovery or to the last project.
	 */
	private String[] mainArgs;

	/**
	 * SWT MouseEvent.button numbers for the first and the third mouse button, compared in the
	 * mouse listeners.
	 */
	private static final int LEFT_BUTTON = 1;
	private static final int RIGHT_BUTTON = 3;

	private final String tagDTN = "DTN"; // used to indicate Data Tree Node in drag-drop event
	private final String tagCol = "COL"; // used to indicate table column in drag-drop event

	//MENUS
	//file
	private MenuItem mntmNewProject;
	/**
	 * Menu, context menu and tool item fields are kept so that widgetSelected can identify the
	 * clicked item by identity. Items built only when a setting or licensed feature is on stay
	 * null otherwise and never match.
	 */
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
	private MenuItem mntmApplications;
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
	private MenuItem mntmImBored;
	private MenuItem mntmAbout;
	private MenuItem mntmQuickStart;
	private MenuItem mntmManual;
	private MenuItem mntmContextHelp;
	private MenuItem mntmTutorial;
	/** The folder context menu items. */
	private MenuItem cmNewRootFolder;
	private MenuItem cmNewFolder;
	private MenuItem cmRenameFolder;
	private MenuItem cmDeleteFolder;
	private MenuItem cmDuplicateFolder;
	private MenuItem cmNewNote;
	private MenuItem cmNewTable;
	private MenuItem cmNewPlot;
	/** The note context menu items. */
	private MenuItem cmSaveNote;
	private MenuItem cmRenameNote;
	private MenuItem cmDuplicateNote;
	private MenuItem cmDeleteNote;
	private MenuItem cmConvertNoteToTable;
	private MenuItem cmInsertImageInNote;
	private MenuItem cmShowNote;
	/** The plot code context menu items. */
	private MenuItem cmRenamePlotCode;
	private MenuItem cmDeletePlotCode;
	private MenuItem cmDuplicatePlotCode;
	private MenuItem cmShowPlotCode;
	private MenuItem cmShowPlotCodePlot;
	/** The table context menu items . */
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
	/** The plot context menu items. */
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
	/** The plot selection context menu items. */
	private MenuItem cmPlotSelectionStats;
	private MenuItem cmPlotSelectionPeak;
	private MenuItem cmPlotSelectionFit;
	/** The revert context menu item. */
	private MenuItem cmRevertToSelected;
	/** The action context menu items. */
	private MenuItem cmEditAction;
	private MenuItem cmDeleteAction;
	private MenuItem cmDeleteSubsequentActions;
	private MenuItem cmEditActionNodes;
	private MenuItem cmExportAction;
	private MenuItem cmShowActionHistory;
	/**
	 * Tool items go through addToolItem, which registers this window as listener and stores false
	 * as each item's data.
	 */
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

	/**
	 * Settings are read before the window is built, so that open() and createContents see them.
	 * registerNoCrash is only reached when open returns without throwing.
	 */
	public static void main(String[] args) {
		MainWindow window = new MainWindow();
		try {
			Settings.readFromFile();
			Message.log(Message.Type.ALWAYS_LOG, "* * * * * * * * * * Edelweiss version " + MainWindow.versionName + " launched at " + LocalDateTime.now() + " * * * * * * * * * *");
			// Arguments are stored only when present, which leaves mainArgs null for a plain
			// start.
			if(args.length > 0) window.storeMainArgs(args);
			window.open();
			Settings.registerNoCrash();
		}
		catch(Exception e) {
			// Any exception escaping the window is only logged, and the finally block still
			// releases resources.
			Message.logError(e, "Exception in main, closing...");
		}
		finally {
			// Passing null disposes the spark lines of the last shown table without keeping a new
			// one.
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
		// Creates or returns the display of the UI thread; every widget and timer below uses it,
		// so it must exist before createContents.
		display = Display.getDefault();
		createContents();
		shell.open();
		shell.layout();
		// Runs after the shell is shown, so that the update question has a visible parent.
		if(Settings.checkForUpdates) checkForUpdates();
		// Standard SWT loop: dispatch pending events and sleep when there are none. It ends once
		// the shell is disposed, for example by exitWithConfirmation or downloadUpdate.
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
		// Creates the shell and all main widgets that every later step refers to.
		initializeMainWindow();
		// A failed license check has already disposed the shell, so no browser setup, menus,
		// listeners or project are created.
		if(!initializeAndVerifyLicense()) return;
		initializePlotBrowser();
		createDragAndDrop();
		createContextMenus();
		createMainMenu();

		// openFileOrCreateNewProject returns false only when a workflow or data files came from
		// the command line, so the welcome page is skipped only then.
		if(openFileOrCreateNewProject()) {
			if(Settings.showWelcome) showWelcomeMessage();
		}

		// Listeners are added once a project exists, because their handlers read project and
		// currentItem.
		addDataTreeListeners();
		addTableListeners();
		addPlotBrowserListeners();
		addTextEditorListeners();

		// Scheduled last; the first save happens one interval after start-up.
		startAutosavingInBackground();
	}

	private void initializeMainWindow() {
		// Icons are read before any shell, menu or tool item asks for an image.
		Icons.readIcons(display);
		shell = new Shell(display);
		shell.setText("Edelweiss");
		shell.setImage(Icons.get(Icons.ID.EDELWEISS));
		shell.setLayout(new GridLayout(1, false));

		// Actions get the shell and display as shared static state, so their edit dialogs can open
		// before any action is performed.
		Action.setShellAndDisplay(shell, display);
		addConfirmationToCloseWindow();

		// Create main GUI components including the tool bar.
		createToolBar();
		// The sash holds the tree on the left and windowComposite on the right, and it fills the
		// space left by the tool bar.
		mainSashForm = new SashForm(shell, SWT.NONE);
		mainSashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		tree = new Tree(mainSashForm, SWT.BORDER | SWT.MULTI);
		tu = new TreeUtils(tree);
		windowComposite = new Composite(mainSashForm, SWT.BORDER);
		compositeLayout = new StackLayout();
		windowComposite.setLayout(compositeLayout);
		// Each row stands for one column of the shown data, so its selection indices are passed as
		// column indices to column actions and column drags.
		table = new Table(windowComposite, SWT.FULL_SELECTION | SWT.MULTI);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		TablePopulator.setTable(table); // inject table into populator class
		// SWT.EDGE asks for the Edge engine on Windows; plots are Plotly HTML with JavaScript that
		// runs here.
		plotBrowser = new Browser(windowComposite, SWT.EDGE);
		textEditor = new Text(windowComposite, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);

		// The workflow bar is only built when enabled at start-up; changing the setting later does
		// not create it.
		if(Settings.showWorkflow) createWorkflowBar();
		// Applied after all children exist, so the sash weights match its two children.
		setWindowSizeFromSettings();
	}

	private void createDragAndDrop() {
		// enable drag operations from tree and from table
		TextTransfer textTransfer = TextTransfer.getInstance();
		FileTransfer fileTransfer = FileTransfer.getInstance();
		Transfer[] fileAndTextTransfer = new Transfer[] { fileTransfer, textTransfer };

		createDataTreeDragSource(textTransfer);
		createColumnDragSource(textTransfer);

		// One adapter serves both drop targets, which are told apart inside drop by the control of
		// the event's DropTarget.
		DropTargetAdapter dropTargetAdapter = createDropTargetAdapter(textTransfer, fileTransfer);

		// add drop targets for both the data tree and the table/html widget
		DropTarget treeTarget = new DropTarget(tree, DND.DROP_MOVE|DND.DROP_COPY|DND.DROP_DEFAULT);
		// The tree accepts both files and text, and so does windowComposite below.
		treeTarget.setTransfer(fileAndTextTransfer);
		treeTarget.addDropListener(dropTargetAdapter);
		DropTarget windowTarget = new DropTarget(windowComposite, DND.DROP_MOVE|DND.DROP_COPY|DND.DROP_DEFAULT);
		windowTarget.setTransfer(fileAndTextTransfer);
		windowTarget.addDropListener(dropTargetAdapter);
	}

	/**
	 * The payload is the node tag followed by the IDs of the selected nodes. For selected nodes
	 * with IDs 4 and 9 it is "DTN;4;9". The drop handler only checks the tag and reads the tree
	 * selection again, so the IDs end up only in the log.
	 */
	private void createDataTreeDragSource(TextTransfer textTransfer) {
		DragSource treeSource = new DragSource(tree, DND.DROP_MOVE | DND.DROP_COPY);
		treeSource.setTransfer(new Transfer[] { textTransfer });
		treeSource.addDragListener(new DragSourceAdapter() {
			@Override public void dragSetData(DragSourceEvent event) {
				try {
					if(textTransfer.isSupportedType(event.dataType)) {
						// Built only when text is the requested type; otherwise event.data is left
						// unset.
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

	/**
	 * The payload is the column tag followed by the selected row indices, for example "COL;0;2"
	 * for rows 0 and 2. The drop handler parses them back into column indices of currentItem's
	 * table.
	 */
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

	/**
	 * Drop handling for both targets. It first resolves the target tree item, then branches on the
	 * transfer type: node text, column text, foreign text or a file list.
	 */
	private DropTargetAdapter createDropTargetAdapter(TextTransfer textTransfer, FileTransfer fileTransfer) {
		DropTargetAdapter dropTargetAdapter = new DropTargetAdapter() {
			@Override public void dragOver(DropTargetEvent event) {
				try {
					// Scroll, expand and select feedback lets the user aim at a tree item during
					// the drag; that item arrives as event.item on drop.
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
					// Pending warnings are read here and checked again at the end, the same
					// pairing every event handler in this class uses around its command.
					Message.readWarningMessages();
					// Extract the destination item from the event selection
					TreeItem targetItem = null;
					// If the drop occurs in the tree, event.item is the node over which it's dropped.
					// But if it's dropped in the text window, use the current item instead.
					if(((DropTarget)event.widget).getControl().equals(windowComposite) && currentItem!=null) {
						targetItem = currentItem;
					}
					else if(event.item == null) {
						// A drop on empty tree space has no item, so the selected item or a
						// default item is used.
						targetItem = tu.getSelectedOrDefaultItem(project.getDataTree());
					}
					else if(event.item instanceof TreeItem) {
						targetItem = (TreeItem)event.item;
					}
					else return;

					// Text drops are either one of this window's tagged payloads or arbitrary text
					// from elsewhere.
					if(textTransfer.isSupportedType(event.currentDataType)) {
						// Only DROP_COPY counts as a copy; a move or default operation moves the
						// nodes or columns.
						boolean isCopy = (event.detail == DND.DROP_COPY);
						if(!(event.data instanceof String)) return;
						String eventData = (String)event.data;
						String[] data = eventData.split(";");
						// split drops trailing empty strings, so a payload of only separators such
						// as ";;" gives an empty array and is ignored.
						if(data.length == 0) return;
						if(data[0].equals(tagDTN)) {
							// The dragged nodes are taken from the current tree selection, not
							// from the IDs in the payload.
							TreeItem[] source = tu.getSelectedItems();
							performTreeItemDragAndDrop(source, targetItem, isCopy);
						}
						else if(data[0].equals(tagCol)) {
							// Columns dropped on the item they came from do nothing. That includes
							// every column drop on the right-hand panel, whose target is
							// currentItem.
							if(targetItem != currentItem) {
								// Element 0 is the tag, so element i+1 holds the i-th index:
								// "COL;3;5" gives {3, 5}. A non-number makes parseInt throw, and
								// the error is shown through the general catch.
								int[] colIdx = new int[data.length-1];
								for(int i=0; i<colIdx.length; i++)
									colIdx[i] = Integer.parseInt(data[i+1]);
								performColumnDragAndDrop(colIdx, targetItem, isCopy);
							}
						}
						else {
							// Any other text, such as text dragged from another program, is parsed
							// into a new table at the target without an edit dialog.
							performNewAction(new ConvertTextToTable(project.getWorkflow(),
									TreeUtils.getNode(targetItem), eventData), targetItem);
						}
					}
					else if(fileTransfer.isSupportedType(event.currentDataType)) {
						if(!(event.data instanceof String[])) return;
						String[] files = (String[])event.data;
						// Only the first file's extension decides. A .ewp is opened as a project
						// and a .eww is imported into the current workflow; anything else loads
						// all dropped files, or only the first one if it is a folder.
						String ext = Utils.getExtension(files[0]);
						// The true flag makes openProject ask to save unsaved changes first.
						if(ext.equalsIgnoreCase(".ewp")) openProject(files[0], true);
						else if(ext.equalsIgnoreCase(".eww")) importWorkflow(files[0], true);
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

	/*//////////////////////////////////////////////////////////////
	 * SETUP
	 *//////////////////////////////////////////////////////////////

	private void updateWorkflowMenu() {
		// Rebuilds the Applications menu from scratch: the old cascade is disposed and a new one
		// is inserted at position 6 of the menu bar. It runs at start-up and again after settings
		// changes, exports or workflow editing.
		if(mntmApplications != null) mntmApplications.dispose();
		mntmApplications = new MenuItem(menuBar, SWT.CASCADE, 6);
		mntmApplications.setText("&Applications");
				
		// Entries from the local workflow folder come first, then those from the configured
		// applications path. Subfolders with the same name share one submenu, because
		// populateCustomWorkflowMenu reuses an existing one.
		Menu menuApplications = new Menu(menuBar);
		mntmApplications.setMenu(menuApplications);
		
		//Add items added by user (in application folder or workflow folder)
		populateCustomWorkflowMenu(menuApplications, "workflow");
		populateCustomWorkflowMenu(menuApplications, Settings.applicationsPath);
		
		Settings.updateTopApplications(menuApplications);
		
		//Hide apps by user request.
		for(String hidden : Settings.hiddenApplications) {
			// Hidden names are matched without regard to case, against top-level entries only;
			// each name removes at most the first match, and entries inside submenus are not
			// searched.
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
		// The opening order is: command-line file, then crash recovery from the autosaved
		// workflow, then the last project. If the chosen attempt fails, or none applies, a blank
		// project is made at the end.
		boolean createNewProject = true, noDataLoaded = true;
		// Read once at start; a detected crash is what makes the autosave file a candidate for
		// loading.
		boolean crash = Settings.checkForCrash();
		
		try {
			if(mainArgs != null) {
				//Edelweiss was invoked from the commandline.
				String ext = Utils.getExtension(mainArgs[0]);
				// Only the first argument's extension picks the mode; with data files every
				// argument is loaded.
				if(ext.equalsIgnoreCase(".ewp")) {
					// openProject returns false on failure, which leaves createNewProject true so
					// a blank project follows.
					createNewProject = !openProject(mainArgs[0], false);
				} else if(ext.equalsIgnoreCase(".eww")) {
					// A workflow file becomes a fresh project that is built by replaying the
					// workflow.
					createNewProject = !openWorkflow(mainArgs[0], false);
					noDataLoaded = false;
				} else if(ext.equalsIgnoreCase(".calc")) {
					// Only opens the calculator; createNewProject stays true, so a blank project
					// is still created below.
					Calculator.open(shell);
				} else {
					// Other arguments count as data files. A project with its default folder is
					// created first, so that the files have a location.
					newProject(true);
					loadFilesOrFolder(tu.getSelectedOrDefaultItem(project.getDataTree()), mainArgs);
					noDataLoaded = false;
					createNewProject = false;
				}
			} else if(Settings.autosaveMinutes != 0 && crash && (Settings.autoLoadAfterCrash || Settings.askToLoadAfterCrash && Message.showWarningConfirmation(shell, "Load autosave", "Edelweiss might have previously exited unexpectedly.\n\nWould you like to attempt to recover your last project?"))) {
				// The autosave holds only the workflow, so recovery rebuilds the data by replaying
				// it. The condition above needs autosave on and a crash; since && binds tighter
				// than ||, the question is only asked when askToLoadAfterCrash is set and
				// automatic loading is off.
				createNewProject = !openWorkflow(Settings.autosaveFile, false);
			} else if(Settings.openLastProject && !Settings.getLastProjectFilename().isBlank()) {
				createNewProject = !openProject(Settings.getLastProjectFilename(), false);
			}
		} catch(Exception e) {
			Message.showAndLogError(shell, e, "Error opening file.");
		}
		// Also reached after an exception. createNewProject is only cleared once a load has
		// returned, so a failed load still ends with a blank project.
		if(createNewProject) newProject(true);
		return noDataLoaded;
	}
	
	/*//////////////////////////////////////////////////////////////
	 * GUI EVENTS
	 *//////////////////////////////////////////////////////////////
	
	private void addPlotResizeListener() {
		// Converts the reported DPI back to the native value. With a device zoom of 200 and a
		// native zoom of 100 the scale is 2, so a reported 192 DPI becomes 96. The result is the
		// reference for the plot size.
		float scale = (float)DPIUtil.getDeviceZoom() / (float)DPIUtil.getNativeDeviceZoom();
		Point nativeDPI = Display.getCurrent().getDPI();
		Message.log(Type.VERBOSE, "DPI: " + nativeDPI.x + "x" + nativeDPI.y);
		nativeDPI.x /= scale;
		nativeDPI.y /= scale;
		Message.log(Type.VERBOSE, "Device Zoom: " + DPIUtil.getDeviceZoom());
		Message.log(Type.VERBOSE, "Native Device Zoom: " + DPIUtil.getNativeDeviceZoom());
		Message.log(Type.VERBOSE, "Native DPI: " + nativeDPI.x + "x" + nativeDPI.y);
		
		// Resize events are debounced. Each event records its time and only the first one starts a
		// timer; the timer re-arms every 100 ms until no event has arrived for 100 ms, and only
		// then resizes the plot.
		Listener resizeListener = new Listener() {
			// Pixels subtracted from the browser's width and height before the plot size is
			// computed.
			final int border = 30;
			final int delay = 100;
			long lastResize;
			boolean resizing = false;
			final Runnable plotResizer = new Runnable() {
				public void run() {
					try {
						// Resizes only when the last event is older than the delay; otherwise the
						// runnable schedules itself again.
						if(lastResize + delay < System.currentTimeMillis()) {
							Point plotSize = plotBrowser.getSize();
							Point dpi = Display.getCurrent().getDPI();
							// For a 830 x 630 browser the border leaves 800 x 600. With the
							// current DPI equal to the native DPI and zoom 1.0 the plot is 800 x
							// 600; at 144 against a native 96 it becomes 1200 x 900.
							Plot.setPlotSize((int)((float)((plotSize.x - border) * dpi.x) / nativeDPI.x * Settings.plotZoomLevel), (int)((float)((plotSize.y - border) * dpi.y) / nativeDPI.y * Settings.plotZoomLevel));
							// Window size, maximized state and sash weights are stored after each
							// settled resize, not only on exit.
							updateWindowSizeSettings();
							
							// Only a shown plot is redrawn at the new size; a shown table or text
							// keeps its view.
							if(TreeUtils.getNode(currentItem) != null && TreeUtils.getNode(currentItem).isPlot()) {
								showUpdateCurrentItem();
							}
							
							// Cleared only after the resize has been applied, so events during the
							// wait cannot start a second timer.
							resizing = false;
							Message.log(Message.Type.VERBOSE, "Resized plot: " + Plot.plotWidth + ", " + Plot.plotHeight);
							Message.log(Message.Type.VERBOSE, "DPI: " + dpi.x + "x" + dpi.y);
							org.eclipse.swt.graphics.Rectangle screenSize = display.getBounds();
							Message.log(Message.Type.VERBOSE, "Screen size: " + screenSize.width + "x" + screenSize.height);
							Message.log(Message.Type.VERBOSE, "Resolution: " + dpi.x);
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
					// The first event of a burst starts the timer; later ones only move lastResize
					// forward.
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
		// handleEvent ignores its argument, so a null event works. This sets the plot size once at
		// start-up, before any real resize.
		resizeListener.handleEvent(null); //INITIAL CALL
	}
	
	private void initializePlotBrowser() {
		//Initialize plot browser stuff.
		HTMLPageFunction.initialize(plotBrowser);
		// The browser is handed to the page helper, the image exporter and the selection function,
		// which all work through it. The exporter also gets this window.
		ImageExporter.initializeBrowserFunctions(plotBrowser);
		ImageExporter.setWindow(this);

		// Tablesaw's Plotly templates are looked up in the relative folder templates, so they are
		// resolved against the working directory.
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
		// Zero or a negative value disables autosave; openFileOrCreateNewProject also skips crash
		// recovery when the value is zero.
		if(Settings.autosaveMinutes <= 0) return; //Disabled
		// Only the workflow is written, to Settings.autosaveFile, and it overwrites the previous
		// autosave each time.
		Runnable autosaver = new Runnable() {
			public void run() {
				try {
					project.getWorkflow().writeToFile(Settings.autosaveFile);
					Message.log(Type.VERBOSE, "Autosaved project workflow!");
					// timerExec fires once, so the runnable re-arms itself after each write; 5
					// minutes give a delay of 300000 ms.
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
				// Only LicenseException is caught below, so this path leads to the error message
				// and the disposed shell.
				throw new LicenseException("Invalid license.");
			}
			// Expiry is checked after initialisation; an expired license is rejected the same way
			// as an invalid one.
			lm.initLicense();
			if(lm.isExpired()) throw new LicenseException("License has expired.");
			return true;
		} catch(LicenseException e) {
			// The shell is disposed after the message, and the false result stops createContents.
			Message.showAndLogError(shell, e, "Could not verify license. Please contact Acme Labs.");
			shell.dispose();
			return false;
		}
	}
	
	private void addConfirmationToCloseWindow() {
		//Add confirmation listener to the shell to close window
		shell.addListener(SWT.Close, new Listener() {
			// Any way of closing the window, such as the title bar or a system shortcut, goes
			// through exitWithConfirmation. doit false keeps the window open after Cancel, after a
			// failed save or after an error.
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
	
	/**
	 * One label per action. It is put into actionLabels before styling, so the map stays complete
	 * even when the icon or tool tip fails.
	 */
	private void addWorkflowBarAction(final Action action) {
		Label label = new Label(workflowBar, SWT.NONE);
		actionLabels.put(action, label);
		try {
			label.setImage(action.getIcon());
			label.setToolTipText(action.print());
		} catch(Exception e) {
			Message.logError(e, "Couldn't apply action attributes to label.");
		}
		
		// A double-click edits the action and replays the workflow. A press selects it, and a
		// right-button press also opens the action context menu, whose commands then act on
		// selectedAction.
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
					if(e.button == RIGHT_BUTTON) {
						contextMenuAction.setVisible(true);
					}
				} catch(Exception e1) {
					Message.showAndLogError(shell, e1);
				}
			}
		});
	}
	
	/**
	 * Moves the highlight: the previous label, if any, gets its default background back and the
	 * new one gets the highlight colour. oldLabel is null on the first selection and after the bar
	 * was rebuilt.
	 */
	private void selectAction(Action action) {
		Label oldLabel = actionLabels.get(selectedAction);
		Label newLabel = actionLabels.get(action);
		selectedAction = action;
		if(oldLabel != null) oldLabel.setBackground(null);
		newLabel.setBackground(SWTResourceManager.getColor(205, 232, 255));
		Message.log(Type.VERBOSE, "Selected action " + action);
	}
	
	private void performTreeItemDragAndDrop(TreeItem[] items, TreeItem dest, boolean copy) throws EdelweissException {
		// Nothing to do without dragged items or a target.
		if(items == null || dest == null || items.length == 0) return;
		
		DataTreeNode source = TreeUtils.getNode(items[0]);
		DataTreeNode destination = TreeUtils.getNode(dest);
		// Dropping an item on itself does nothing. Only the first dragged item is compared with
		// the target and checked for its type.
		if(source == null || destination == null || source == destination) return;
		
		// The target type decides the action: folder means move or copy nodes, table means merge
		// tables, plot means merge plots or add data, and note means edit the note with the items.
		if(destination.isFolder()) {
			for(TreeItem item : items) {
				// Refuses to move a folder into its own subtree, checked for every dragged item;
				// dragging folder A onto A/B/C throws.
				if(destination.isChildOf(TreeUtils.getNode(item))) {
					throw new IncompatibleItemException("Cannot move folder (" + item.getText() + ") to its own subfolder (" + destination.getTitle() + ")!");
				}
			}
			// The copy flag from the drop is used only here; the other target types ignore it.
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
	
	/**
	 * Columns always come from currentItem's table, since the column drag source is the table that
	 * shows it.
	 */
	private void performColumnDragAndDrop(int[] indices, TreeItem dest, boolean copy) throws EdelweissException {
		DataTreeNode destination = TreeUtils.getNode(dest);
		// A folder or table receives the moved or copied columns; a plot gets them as new data
		// series.
		if(destination.isFolder() || destination.isDataFrame()) {
			editThenPerformNewAction(new MoveOrCopyColumns(project.getWorkflow(), destination, TreeUtils.getNode(currentItem), indices, copy));
		} else if(destination.isPlot()) {
			editThenPerformNewAction(new AddDataToPlot(project.getWorkflow(), destination, TreeUtils.getNode(currentItem), indices));
		} else if(destination.isNote()) {
			// For a table titled "Run 1" with columns t and V, the added note text is "Run 1",
			// then "t" and "V", each on its own CRLF line.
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
	
	/**
	 * Disposes and rebuilds the recent-projects cascade at position 2 of the Project menu, after
	 * New and Open project. When recent projects are not remembered the item is only removed.
	 */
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
		// Recreated on each rebuild, so the identity check in widgetSelected compares against the
		// current item.
		mntmClearRecent = addMainMenuItem(menuRecent, SWT.NONE, "&Clear recent projects", ID.NONE);
	}
	
	/**
	 * Also fills the fresh popup behind the Open project tool item. Blank slots are skipped, and
	 * an empty list shows one disabled entry.
	 */
	private void fillRecentProjectsMenu(Menu menuRecent) {
		//Fill last projects submenu
		boolean empty = true;
		// Reads the ten slots of Settings.recentProjects. Slot i gets mnemonic digit i, so "[&3] "
		// plus the filename is chosen by pressing 3.
		for(int i = 0; i < 10; i++) {
			if(!Settings.recentProjects[i].isBlank()) {
				empty = false;
				MenuItem menuItem = new MenuItem(menuRecent, SWT.NONE);
				// Captured per entry, so each listener opens its own file.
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
							// In What's this? mode the click shows the help for the
							// recent-projects menu instead of opening the file.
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
	
	/**
	 * Turns unsaved edits in the text editor into an EditNote action, so text changes enter the
	 * workflow like any other change. It runs on focus loss and at the start of every menu or tool
	 * bar command.
	 */
	private void saveTextEditor() {
		try {
			Message.readWarningMessages();
			DataTreeNode node = TreeUtils.getNode(currentItem);
			// Does nothing unless the shown node is editable text and its stored text differs from
			// the editor's, so repeated calls add no empty edits.
			if(node != null && node.isEditableText() && !node.getEditableText().getText().equals(textEditor.getText())) {
				// currentItem is passed as the location, so the edited note stays the shown item.
				editThenPerformNewAction(new EditNote(project.getWorkflow(), TreeUtils.getNode(currentItem), textEditor.getText()), currentItem);
				GUIUtils.checkForWarningMessages(shell);
			}
		} catch(Exception ex) {
			Message.showAndLogError(shell, ex, "Error editing text. Please make sure that your edits are saved before proceeding.");
		}
	}
	
	//Construct and return menu item.
	private MenuItem addContextMenuItem(Menu menu, int style, String text, ID icon) {
		// Context and main menu items are built the same way and both select through this window;
		// they differ only in the flag, which is true for context menu items.
		return GUIUtils.addMenuItem(menu, style, text, icon, 0, true, this);
	}
	/**
	 * Passes 0 as accelerator; main menu items that need a key shortcut call GUIUtils.addMenuItem
	 * directly.
	 */
	private MenuItem addMainMenuItem(Menu menu, int style, String text, ID icon) {
		return GUIUtils.addMenuItem(menu, style, text, icon, 0, false, this);
	}
	
	//Construct and return tool item.
	private ToolItem addToolItem(ToolBar toolBar, int style, String text, ID icon) {
		// Tool items have no text, so the tool tip doubles as their name for context help.
		ToolItem temp = new ToolItem(toolBar, style);
		temp.setImage(Icons.get(icon));
		temp.setToolTipText(text);
		temp.addSelectionListener(this);
		// widgetSelected casts this data to Boolean and passes it to tu.getItem when choosing the
		// item to act on.
		temp.setData(false);
		return temp;
	}

    /** Handle the loading of files or a folder onto some location in the data tree.  A folder is
     * loaded with a FolderLoader; files are loaded with a DataLoader with automatically detected settings. */
    private void loadFilesOrFolder(TreeItem location, String[] files) throws EdelweissException {
    	// Only the first path is checked. A folder is loaded alone, with a trailing separator;
    	// other paths all go to one DataLoader.
    	if(new File(files[0]).isDirectory()) {
    		performNewAction(new FolderLoader(project.getWorkflow(), TreeUtils.getNode(location), files[0] + File.separator),
    			location);
    	} else {
	    	DataLoader l = new DataLoader(project.getWorkflow(), TreeUtils.getNode(location), "", files);
	    	// Settings are detected automatically and performNewAction skips the edit step, so
	    	// dropped or passed files load without a dialog.
	    	l.autoDetectSettings();
	    	performNewAction(l, location);
    	}
    }
    
    private void createToolBar() {
    	// Every item registers this window as listener. Open project becomes a drop-down only when
    	// recent projects are remembered, and its arrow is handled in widgetSelected.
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
    	// Workflow buttons exist only with the workflow view; their fields stay null otherwise.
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
    	// A check item: while pressed, the next command shows its help topic instead of running.
    	tltmContextHelp = addToolItem(toolBar, SWT.CHECK, "What's this?", Icons.ID.HELP);
    }
    
    /**
     * Create the workflow bar as a Composite with a FillLayout inside a horizontally scrolling
     * ScrolledComposite in the shell.
     */
    private void createWorkflowBar() {
    	// Spans the shell's width below the sash and scrolls horizontally when there are more
    	// labels than fit.
    	ScrolledComposite scrolledComposite = new ScrolledComposite(shell, SWT.BORDER | SWT.H_SCROLL);
    	scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
    	workflowBar = new Composite(scrolledComposite, SWT.NONE);
    	// The content size is not set here; updateWorkflowBarFromProject sets it after each
    	// rebuild, so the scroll range fits the labels.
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
	    			// Every shortcut needs a selected item; without one the key is ignored and
	    			// left to the tree.
	    			TreeItem selectedItem = tu.getFirstSelectedItem();
	    			if(selectedItem == null)
	    				return;
	    			// Shortcuts only work while tree is in focus and are handled here.
		    		switch(event.keyCode) {
		    			case 127: 	// Delete
		    				// Delete removes all selected nodes in one action, not only the first.
		    				DeleteNode dn = new DeleteNode(project.getWorkflow(), tu.getSelectedNodesList());
		    				editThenPerformNewAction(dn);
		    				break;
		    			case 13: 	// Enter
		    				// Enter shows the first selected item the same way a double-click
		    				// does.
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
		    				// The modifier state must be exactly MOD1 (Ctrl, or Command on macOS),
		    				// so Ctrl+Shift+D is ignored.
		    				if(event.stateMask != SWT.MOD1)
		    					return;
		    				// Duplicates every selected node in one action.
		    				MoveOrCopyNodes cn = new MoveOrCopyNodes(project.getWorkflow(), tu.getSelectedNodesList());
		    				editThenPerformNewAction(cn);
		    				break;
		    			case (int)'o':
		    			case (int)'O':
		    				// Developer-only diagnostic on exactly Ctrl+Shift+O; it shows which
		    				// action created the node and at which output index.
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
		    				// Ctrl+C exports a table through performNewAction, so without an edit
		    				// dialog, or copies a plot or plot code as an image; other node types
		    				// are ignored.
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
        		// Reached after handled keys and after caught errors; the early returns above skip
        		// it, which leaves unhandled keys to the tree.
        		event.doit = false;
    		}
    	});
    	
    	// right-click, double-click
    	tree.addMouseListener(new MouseAdapter() {
    		public void mouseUp(MouseEvent event) {
    			try {
    				// Uses the release of the right button, after the press has already updated
    				// the tree selection.
    				if(event.button == RIGHT_BUTTON) { // right-click
    					// The menu depends on the type of the first selected node; with nothing
    					// selected the folder menu opens, so new items can still be created.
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
    				// Double-click shows the first selected item, just like Enter.
    				if(event.button == LEFT_BUTTON) {
    					showSelectedItem();
        			}
    			} catch (Exception e) {
    				Message.showAndLogError(shell, e, "Couldn't open the selected item.");
    			}
    		}
    	});
    }

	/**
	 * Create all the context menu items.
	 */
	private void createContextMenus() {

		// folder context menu items
		contextMenuFolder = new Menu(shell, SWT.POP_UP);	
		// Text after a tab in these labels is only a hint; the matching keys are handled by the
		// key listeners of the tree, table and browser, or by main menu accelerators.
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
		// Plot code entries exist only with the licensed feature; otherwise the field stays null
		// and never matches in widgetSelected.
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
		// The data menu is attached directly to the table, so SWT opens it on right-click without
		// a listener.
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
		// Keys act on currentItem's table and its selected rows, which stand for columns.
		// Unhandled keys return before doit is cleared, so normal table navigation still works.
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
						// Exactly Ctrl+C exports the shown table through performNewAction, so
						// without a dialog.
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
						// Exactly Ctrl+Shift+U runs ChangeUnit on the first selected column
						// through performNewAction, so without a dialog. The menu's Ctrl+U
						// accelerator opens the dialog instead.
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

					// Delete removes all selected columns after the DeleteColumns dialog.
					case SWT.DEL:
						editThenPerformNewAction(
								new DeleteColumns(
										project.getWorkflow(), 
										TreeUtils.getNode(currentItem), 
										table.getSelectionIndices()), 
								currentItem);

						break;

					// Enter edits the meta data of the first selected column, the same as a
					// double-click.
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
					
					// The index is -1 when no row is selected, and then nothing happens.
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

	/**
	 * Adds listeners for interacting with the plot browser in the main window.
	 */
	private void addPlotKeyListener() {
		plotBrowser.addKeyListener(new KeyListener() {
			// Runs on key down inside the browser. doit is cleared at the end, which keeps every
			// key from the browser except those whose case returns early: debug keys when
			// debugging is licensed, Ctrl with +, - or 0 for zoom, and Ctrl+S, Ctrl+P and Ctrl+F.
			// Returning also skips the warning check.
			@Override public void keyPressed(KeyEvent event) {
				try {
					Message.readWarningMessages();
					switch (event.keyCode) {
						
						case SWT.F5:
							if (lm.getFeatureEnabled(LicenseManager.Feature.DEBUG)) return; // Debug shortcut, only when debugging is enabled
							break;					    
						    
						case 'j':
						case 'J':
						if (lm.getFeatureEnabled(LicenseManager.Feature.DEBUG)) return; // Debug shortcut, only when debugging is enabled
							break;
						case 'i':
						case 'I':	
							if (event.stateMask == (SWT.MOD1 | SWT.MOD2) && lm.getFeatureEnabled(LicenseManager.Feature.DEBUG)) return; // Debug shortcut, only when debugging is enabled
							break;
							
						case '+':
						case '-':
						case '0':
							if (event.stateMask == SWT.MOD1) return; // Zoom actions are left to the browser.
							break;
						case 's':
						case 'S':
							if (event.stateMask == SWT.MOD1) return;
							break;
						case 'p':
						case 'P':
							if (event.stateMask == SWT.MOD1) return;
							break;
						case 'f':
						case 'F':
							if (event.stateMask == SWT.MOD1) return;
							break;
					}
					GUIUtils.checkForWarningMessages(shell);
				} catch (Exception e) { Message.showAndLogError(shell, e); }
				event.doit = false; // Prevent the browser from handling the key press.
			}

			// Shortcuts fire on key release and act on currentItem, the plot being shown. Keys
			// without a matching case fall through, so the warning check still runs and doit is
			// cleared.
			@Override public void keyReleased(KeyEvent event) {
				try {
					Message.readWarningMessages();
					switch (event.keyCode) { 
						case 'c':
						case 'C':
							if (event.stateMask != SWT.MOD1) return; // Copy plot image to clipboard
							exportPlotAsImage(currentItem, true);
							break;
						case 'd':
						case 'D':
							if (event.stateMask != SWT.MOD1) return; // Duplicate (copy) node
							editThenPerformNewAction(new MoveOrCopyNodes(project.getWorkflow(), TreeUtils.getNode(currentItem)));
							break; 
						case 'e':
						case 'E':
							if (event.stateMask != SWT.MOD1) return; // Edit node
							editPlot(project.getWorkflow(), currentItem);
							break;
						case 'q':
						case 'Q':
							// Needs exactly Ctrl+Shift+Q and the plot code feature.
							if (event.stateMask != (SWT.MOD1 | SWT.MOD2) || !lm.getFeatureEnabled(LicenseManager.Feature.PLOTCODE)) return; // Convert plot to plot code
							editThenPerformNewAction(new ConvertPlotToCode(project.getWorkflow(), TreeUtils.getNode(currentItem)), currentItem);
							break;
						case SWT.DEL:
							// Delete removes only the shown node, not the whole tree selection.
							editThenPerformNewAction(new DeleteNode(project.getWorkflow(), TreeUtils.getNode(currentItem))); // Delete node
							break;
					}
					GUIUtils.checkForWarningMessages(shell);
				} catch (NonCriticalException e) {
					Message.logError(e, "Non-critical exception in plot key listener.");
				} catch (Exception e) { Message.showAndLogError(shell, e); }
				event.doit = false; // Prevent the browser from handling the key press.
			}
		});
	}
	
	/**
	 * Adds listener for menu in the plot browser.
	 */
	private void addPlotMenuListener() {
		plotBrowser.addMenuDetectListener(new MenuDetectListener() {
			@Override
			public void menuDetected(MenuDetectEvent event) {
				try {
					event.doit = false;  // Suppress the browser's own context menu
					if (currentItem != null) { // Don't show pop-up menu if there's nothing to operate on
						tree.deselectAll(); tree.select(currentItem); // Make the TreeItem currently selected in the project tree (on the left) coincide with the TreeItem hosting the plot displayed in the plot browser (on the right). This highlights which plot will be operated upon with the pop-up menu actions.
						contextMenuPlot.setVisible(true); // Various commands live in the pop-up menu of the plot browser
					}
				} catch (Exception e) { Message.showAndLogError(shell, e, "Couldn't create the plot context menu."); }
			}
		});
	}

	/**
	 * Adds listeners for the text editor in the main window.
	 */
	private void addTextEditorListeners() {
		// Chooses between the note and plot code menus by the type of the shown node; any other
		// type raises IncompatibleItemException, which is shown as an error.
		textEditor.addMenuDetectListener(new MenuDetectListener() {
			@Override
			public void menuDetected(MenuDetectEvent event) {
				try {
					event.doit = false;
					tree.deselectAll(); tree.select(currentItem); // Make the TreeItem currently selected in the project tree (on the left) coincide with the TreeItem hosting the text displayed in the text editor (on the right). This highlights which text will be operated upon with the pop-up menu actions.
					DataTreeNode node = TreeUtils.getNode(currentItem);
					if (node.isNote())
						contextMenuNote.setVisible(true);
					else if (node.isPlotCode())
						contextMenuPlotCode.setVisible(true);
					else throw new IncompatibleItemException("Current node (" + node.getTitle() + ") is not text!");
				} catch (Exception e) { Message.showAndLogError(shell, e, "Couldn't create the text editor context menu."); }
			}
		});

		// Leaving the editor commits its text as an EditNote action; a menu command also commits
		// it first, through widgetSelected.
		textEditor.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent event) {
				saveTextEditor();
			}
		});
	}

	/**
	 * Builds the menu bar. Items with accelerators call GUIUtils.addMenuItem directly, the others
	 * use addMainMenuItem. Workflow, licensed and debug items are only created when their setting
	 * or feature is on and stay null otherwise.
	 */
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

		// Reset before updateRecentProjectsMenu, which disposes an existing item first.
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

		// F5 to F11 are real accelerators here, so they work wherever the window has focus, unlike
		// the hints in the context menus.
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
			// Ctrl+Enter shows the rendered plot of plot code.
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
		// Builds the Applications menu at position 6 of the bar, before the Tools and Help menus
		// are added.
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
		// Debug tools need both the setting and the licensed feature; the developer entries also
		// need the developer feature.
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

	/**
	 * Single dispatcher for every menu, context menu and tool item built with this window as
	 * listener, matched by identity against the stored fields. Most branches wrap the command in
	 * an Action and hand it to editThenPerformNewAction. An unmatched item raises
	 * UnknownTypeError.
	 */
	public void widgetSelected(SelectionEvent e) {
		try {
			// Commits pending text edits before any command, so the command sees the current note
			// text.
			saveTextEditor();
			// The cast holds because only menu items and tool items register this listener. A null
			// widget and the two What's this? toggles return at once, since the toggles only
			// change their check state.
			Item selectedItem = (Item) e.widget;
			//in case something goes wrong and no item is found, just return
			if (selectedItem == null || selectedItem == tltmContextHelp || selectedItem == mntmContextHelp) return;
			// In help mode the command is replaced by its help page.
			if (checkShowContextHelp(selectedItem))return;
		
			Workflow workflow = project.getWorkflow();
			// location is the current or default folder, where new nodes go.
			TreeItem location = tu.getCurrentOrDefaultFolder(project.getDataTree());
			// The item's Boolean data lets tu.getItem choose the target, so context menu and main
			// menu versions of a command can act on different items.
			TreeItem currentItemOrFolder = tu.getItem((Boolean) selectedItem.getData(), currentItem);

			//FILE			
			if (selectedItem == mntmNewProject || selectedItem == tltmNewProject) {
				newProjectWithConfirmation();
			}else if (selectedItem == mntmOpenProject || selectedItem == tltmOpenProject) {
				// SWT.ARROW marks a click on the drop-down arrow of the Open project tool item,
				// which shows the recent projects instead.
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
				// The import dialog belongs to the action, so cancelling it changes nothing.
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
				// Context menu deletes act on the whole tree selection; the main menu versions
				// further down delete only currentItem.
				editThenPerformNewAction(new DeleteNode(project.getWorkflow(), tu.getSelectedNodesList()));
			}else if (selectedItem == cmNewRootFolder|| selectedItem == mntmNewRootFolder) {
				// A null parent node and a null location create the folder at the top level.
				editThenPerformNewAction(new AddNewNode(workflow, AddNewNode.Type.FOLDER, null), null);
			}else if (selectedItem == mntmConvertNoteToTable || selectedItem == cmConvertNoteToTable) {
				editThenPerformNewAction(new ConvertNoteToTable(workflow, TreeUtils.getNode(currentItemOrFolder)), currentItemOrFolder);
			}else if (selectedItem == cmShowNote || selectedItem == cmShowPlotCode || selectedItem == cmShowTable || selectedItem == cmShowPlot) {
				showSelectedItem();
			}else if (selectedItem == mntmShowPlotCodePlot || selectedItem == cmShowPlotCodePlot) {
				showPlotCodePlot(currentItemOrFolder);

				// REPORTS
			}else if (selectedItem == mntmCreateReport || selectedItem == tltmCreateReport) {
				// Without a tree selection the report covers the whole project, otherwise only the
				// selected nodes.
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
				// Plain loading uses performNewAction, with no edit step, unlike the advanced
				// loader above.
				performNewAction(new DataLoader(workflow, TreeUtils.getNode(location)), location);

			}else if (selectedItem == mntmReduceTable || selectedItem == cmReduceTable) {				
				editThenPerformNewAction(new ReduceTable(workflow, TreeUtils.getNode(currentItemOrFolder)), currentItemOrFolder);
			}else if (selectedItem == cmChangeTableSize || selectedItem == mntmChangeTableSize) {
				editThenPerformNewAction(new ResizeTable(workflow, TreeUtils.getNode(currentItemOrFolder)), currentItemOrFolder);
			}else if (selectedItem == cmSortTable || selectedItem == mntmSortTable) {
				// Sorting uses every selected column of the shown table.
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
				// Table or plot nodes only; any other type makes saveNodeAsProjectFile throw.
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
				// From the main menu the shown table is the target and the selected ones are
				// merged into it; from the context menu only the selection is passed.
				editThenPerformNewAction(new MergeTables(workflow, TreeUtils.getNode(currentItem), tu.getSelectedNodesList()));
			}else if (selectedItem == cmMergeTables) {
				editThenPerformNewAction(new MergeTables(workflow, tu.getSelectedNodesList()));
			}else if (selectedItem == mntmDigitizeImage) {
				editThenPerformNewAction(new ImageDigitizer(workflow, TreeUtils.getNode(location)), location);

				// PROCESS DATA
			}else if (selectedItem == cmShowEditDataPoint || selectedItem == mntmShowEditDataPoint) {
				editThenPerformNewAction(new EditDataPoint(workflow, TreeUtils.getNode(currentItem), table.getSelectionIndex()), currentItem);
			}else if (selectedItem == cmPlotSelectedData || selectedItem == mntmPlotSelectedData || selectedItem == tltmPlotData) {			
				// The new plot takes the tree selection, the shown table and its selected columns.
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
				// The first argument is true only for the context menu item, so context menu and
				// main menu exports can resolve to different items.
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
				// The fit result is shown as a table; the folder argument is not used by
				// fitPlotSelection.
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
				// Reached only by an item that is built with this listener but has no branch
				// above.
				throw new UnknownTypeError("Unknown menu item selected: " + selectedItem.getText());
			}
			GUIUtils.checkForWarningMessages(shell);
		}catch (NonCriticalException e1){
			Message.logError(e1, "Non-critical exception encountered.");
		}catch (Exception e1) {
			Message.showAndLogError(shell, e1);
		}
	}

    private void printCurrentItem() throws IncompatibleItemException, PrinterException {

        boolean printPlot = compositeLayout.topControl == plotBrowser;

        // Only a shown plot on Windows is printed by the browser; everything else uses the Java
        // printer below.
        if (printPlot && SWT.getPlatform().equals("win32")) {  // elsewhere the browser doesn't print on Ctrl+P: the key comes back here
            try {
                // The browser needs focus for the simulated keys to reach it.
                plotBrowser.forceFocus();

                // send Ctrl+P to the browser to use its own print function
                Robot robot = new Robot();
                // java.awt.Robot types Ctrl+P, so the browser opens its own print dialog.
                robot.keyPress(java.awt.event.KeyEvent.VK_CONTROL);
                robot.keyPress(java.awt.event.KeyEvent.VK_P);
                robot.keyRelease(java.awt.event.KeyEvent.VK_P);
                robot.keyRelease(java.awt.event.KeyEvent.VK_CONTROL);

                return;
            } catch (Exception e) {
                Message.logError(e, "Couldn't print plot via browser interface. Using Edelweiss printer instead...");
            }
        }

        // Used for tables, notes and plots when the browser path is not taken or fails; Printer
        // gets the node and whether a plot is shown.
        PrinterJob job = PrinterJob.getPrinterJob();

        DataTreeNode node = TreeUtils.getNode(currentItem);
        job.setPrintable(new Printer(node, printPlot));
        // The wait runs the SWT loop instead of blocking, so browser callbacks can still be
        // handled on the UI thread.
        while (printPlot && ImageExportFunction.imageData == null)  // the browser exports the plot's image meanwhile
            if (!display.readAndDispatch()) display.sleep();
        // Returns false when the user cancels the print dialog, and then nothing is printed.
        if(!job.printDialog()){
            return;
        }

        job.print();

        Message.showPopupAndLog(shell, Message.Type.INFO, "Item sent to printer!", node.getTitle());

    }

    private void showVariables(){
        String[][] data      = project.getVariables();
        String[][] selection = TableDialog.getTableItems(shell,
                                                         "Global variables",
                                                         "Access variables with the magic string %VAR[Variable name]. Press OK to copy to clipboard.",
                                                         new String[] {"Variable name", "Value"},
                                                         data);

        // A cancelled or empty selection leaves the clipboard unchanged.
        if(selection == null || selection.length==0 || selection[0].length==0){
            return;
        }

        // Only the first selected row counts: choosing a variable named X puts "%VAR[X]" on the
        // clipboard.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("%VAR[" + selection[0][0] + "]"), null);
    }

    private void editPlot(Workflow workflow, TreeItem actionItem) throws EdelweissException {
        DataTreeNode node = TreeUtils.getNode(actionItem);
        if(node == null){
            return;
        }

        // Plot code has no edit dialog of its own, so it is shown with showItem instead.
        if(node.isPlotCode()){
            showItem(actionItem);
        } else {
            editThenPerformNewAction(new EditPlot(workflow, node), actionItem);
        }
    }

    private void showOpenRecentProjectMenu(SelectionEvent e){
        Menu menuRecent = new Menu(shell, SWT.POP_UP);
        fillRecentProjectsMenu(menuRecent);

        // toDisplay turns the click position, given in tool bar coordinates, into screen
        // coordinates for the popup.
        menuRecent.setLocation(toolBar.toDisplay(e.x, e.y));
        menuRecent.setVisible(true);
    }

    public void widgetDefaultSelected(SelectionEvent e) {
    }

    /**
     * The image comes from the browser, so the plot must be on screen. A different item is shown
     * first, plot code through showPlotCodePlot so that its rendered plot appears.
     */
    private void exportPlotAsImage(TreeItem item, boolean clipboard) throws EdelweissException{

        if(item != currentItem){
            if(TreeUtils.getNode(item).isPlotCode()){
                showPlotCodePlot(item);
            } else {
                showItem(item);
            }
        }

        ExportPlotAsImage exportPlot = new ExportPlotAsImage(project.getWorkflow(), TreeUtils.getNode(item), clipboard);
        // A clipboard copy skips the edit dialog; a file export runs only when the dialog is
        // confirmed.
        if(clipboard || exportPlot.edit()){
            exportPlot.reloadAndPerform();
        }

    }

    private void summarizeData() throws EdelweissException {

        Workflow workflow = project.getWorkflow();

        // Asks only with several tree items selected: Yes makes one combined summary of the
        // selected tables, No falls through to the per-column summary of the shown table, Cancel
        // stops.
        if(tree.getSelectionCount()>1){
            int response = Message.showQuestion(shell, "Summarize tables combined or separate",
                    "There are multiple items selected in the data tree. Would you like to make one summary of all the data in the selected tables?",
                    SWT.TOP | SWT.YES | SWT.NO | SWT.CANCEL);

            if(response == SWT.CANCEL){
                return;
            } else if(response == SWT.YES){
                editThenPerformNewAction(new SummarizeTables(workflow, tu.getSelectedNodesList()), currentItem);
                return;
            }
        }

        editThenPerformNewAction(new SummarizeColumn(workflow, TreeUtils.getNode(currentItem), table.getSelectionIndices()), currentItem);
    }

    private void showPlotSelectionStatistics() throws EdelweissException{
        // Selection results are shown with units as a separate table; they are neither added to
        // the tree nor recorded in the workflow.
        showTableData(dataSelection.getStatistics(), true);
        Message.log(Message.Type.INFO, "Calculated plot selection statistics.");
    }

    private void showPlotSelectionPeakAnalysis() throws EdelweissException{
        showTableData(dataSelection.getPeakAnalysis(), true);
        Message.log(Message.Type.INFO, "Found peaks for plot selection.");
    }

    private void fitPlotSelection(TreeItem locationItem) throws EdelweissException{
        showTableData(dataSelection.fit(), true);
        Message.log(Message.Type.INFO, "Fitted plot selection.");
    }

    private void showWelcomeMessage(){
        // welcome.html is resolved relative to the working directory, with no anchor.
        showHTMLFile("welcome.html", "");
    }

    private void editActionThenUpdate(Action action) throws EdelweissException{
        if(noActionSelected(action)){
            return;
        }

        // The edit changes the action in place, and the whole workflow is then replayed, so later
        // actions see the new result; a cancelled edit changes nothing.
        if(action.edit()){
            updateWorkflow(true);
            Message.log(Message.Type.VERBOSE, "Edited action: " + action);
        }
    }

    private void editActionInputThenUpdate(Action action) throws EdelweissException{
        if(noActionSelected(action)){
            return;
        }

        // A workflow action without input has no input to re-point, so its own edit dialog is used
        // instead.
        if(action instanceof WorkflowAction && action.getInput()==null){
            editActionThenUpdate(action);
            return;
        }

        Action edited = ActionInputDialog.editInput(shell, action);
        if(edited == null){
            return;
        }
        // Input and columns are copied from the dialog's edited copy into the original action; an
        // edit event is recorded for its history before the replay.
        action.setInputAndColumnsFrom(edited);
        action.addEditEvent();
        updateWorkflow(true);
        Message.log(Message.Type.VERBOSE, "Edited input for action: " + action);
    }

    private void deleteActionThenUpdate(Action action) throws EdelweissException{
        if(noActionSelected(action)){
            return;
        }

        if(!Message.showWarningConfirmation(shell, "Confirm remove action",
                                                   "The selected action will be removed and the workflow will be updated. This cannot be undone!\n\nDo you want to continue?")){
            return;
        }

        // A false result from removeAction is raised as WorkflowException, and the workflow is not
        // replayed.
        if(!project.getWorkflow().removeAction(action)){
            throw new WorkflowException("Action could not be removed from workflow: " + action.print());
        }

        updateWorkflow(true);
        Message.log(Message.Type.VERBOSE, "Deleted action: " + action);
    }


    private void deleteSubsequentActionsThenUpdate(Action action) throws EdelweissException{
        if(noActionSelected(action)){
            return;
        }

        if(!Message.showWarningConfirmation(shell, "Confirm remove action",
                                                   "All actions after the selected one will be removed and the workflow will be updated. This cannot be undone!\n\nDo you want to continue?")){
            return;
        }

        // The workflow is replayed only when removeAllActionsAfter returns true; otherwise just
        // the bar is redrawn.
        if(project.getWorkflow().removeAllActionsAfter(action)){
            updateWorkflow(true);
        } else {
            updateWorkflowBarFromProject();
        }


        Message.log(Message.Type.VERBOSE, "Deleted all actions after: " + action);
    }


    private void revertToAction(Action action) throws EdelweissException{
        if(noActionSelected(action)){
            return;
        }

        // Errors are reported here. The tree, bar and view are still rebuilt and the project
        // marked changed in every case.
        try{
            project.getWorkflow().updateToAction(action);}
        catch (NonCriticalException e) {
            Message.logError(e, "Non-critical exception while reverting to action.");
        }
        catch(Exception e){
            Message.showAndLogError(shell, e, "An error occurred while updating the workflow.");
        }
        updateGUIFromProject();
        setUnsavedChanges(true);

        Message.log(Message.Type.VERBOSE, "Reverted to action: " + action);

    }

    private void exportAction(Action action){
        if(noActionSelected(action)){
            return;
        }

        WorkflowDialog.exportAction(shell, action);
        updateWorkflowMenu();
    }


    private void updateWorkflow(boolean showGUI) throws EdelweissException{
        boolean success = false;
        // Replays the workflow. Errors are logged or shown, but the finally block rebuilds the
        // tree, bar and view, so the GUI matches whatever state the workflow reached.
        try{
            project.getWorkflow().update();
            // Skipped when update throws, so a failed replay does not add the changed marker.
            setUnsavedChanges(true);
            success = true;
        }
        catch (NonCriticalException e) {
            Message.logError(e, "Non-critical exception while updating workflow.");
        }
        catch(Exception e){
            Message.showAndLogError(shell, e, "An error occurred while updating the workflow. Use 'Workflow > Edit and export workflow' for advanced editing options.");
        }
        finally{
            updateGUIFromProject();
        }

        // The outcome is always logged; with showGUI it is also shown as an INFO or WARNING popup.
        Message.Type type      = success ? Message.Type.INFO : Message.Type.WARNING;
        String       message   = success ? "The workflow was successfully updated!" : "The workflow update was not completed.";

        Message.log(type, message);
        if(showGUI){
            Message.showPopup(shell, type, message, "");
        }
    }

    private void updateWorkflowWithDataReload(boolean showGUI) throws EdelweissException {
        // Buffers are cleared first, then the same replay as updateWorkflow runs; used for Redo
        // workflow and for opened or edited workflows.
        project.getWorkflow().clearDataLoaderBuffers();
        updateWorkflow(showGUI);
    }

    private boolean noActionSelected(Action action){
        // Returns true and warns when action is null, so callers can return at once.
        if(action != null){
            return false;
        }

        Message.showAndLog(shell, Message.Type.WARNING, "Please select an action in the workflow bar first!");
        return true;
    }

    private void showLatestAction() throws EdelweissException {
        // Shows the last output of the latest action using that action's show mode; an empty
        // workflow clears the view.
        Action action = project.getWorkflow().getLatestAction();

        if(action == null){
            showNothing();
        } else {
            showActionItem(tu.getItem(action.getLastOutput()), action);
        }

    }

    private boolean editThenPerformNewAction(Action action) throws EdelweissException {
        // currentItem serves as the place to show output.
        return editThenPerformNewAction(action, currentItem);
    }

    /***
     * Edit action properties, and perform action.
     */
    private boolean editThenPerformNewAction(Action action, TreeItem item) throws EdelweissException {

        // A cancelled edit returns false with nothing changed.
        if(!action.edit()){
            return false;
        }

        // With several tree items selected and an action that asks: Yes stores all selected nodes
        // as its input, No keeps its own input, Cancel aborts.
        if(tree.getSelectionCount()>1 && action.shouldAskMultiSelect()){
            int response = Message.showQuestion(shell, action.getRepeatMessageTitle(), action.getRepeatMessage(),
                    SWT.TOP | SWT.YES | SWT.NO | SWT.CANCEL);

            if(response == SWT.CANCEL){
                return false;
            } else if(response == SWT.YES){
                action.storeInput(tu.getSelectedNodesList());
            }
        }

        // The item is reduced to a location with TreeUtils.getLocation before the action runs.
        performNewAction(action, TreeUtils.getLocation(item));
        return true;
    }


    /***
     * Perform an action, and show the output.
     */
    private void performNewAction(Action action, TreeItem location) throws EdelweissException{
        // Clearing first also resets currentItem, so if the action fails nothing stale stays on
        // screen.
        showNothing();

        Workflow workflow = project.getWorkflow();

        workflow.performNewAction(action);
        // Marked changed right after the action ran, before the GUI update.
        setUnsavedChanges(true);

        // Read after performing, so these are this action's output nodes; a null list means none,
        // and showActionItem then falls back to the input.
        ArrayList<DataTreeNode> newNodes = workflow.getLatestAction().getOutput();
        TreeItem newItem = null;

        // update the GUI, since a new node may be added or an old one removed
        if(action.shouldUpdateGUI()){
            // Actions that reshape the tree get a full rebuild; the others only add their output
            // nodes below.
            updateTreeFromProject();
        }

        if(newNodes != null){
            // Without a rebuild each new node is added under location, and the last one added
            // becomes the item to show.
            if(!action.shouldUpdateGUI()){
                for(DataTreeNode newNode : newNodes){
                    newItem = tu.addDataTreeNode(newNode, location);
                }
            } else if (!newNodes.isEmpty()) {
                // After a rebuild the tree items are new objects, so the last output node is
                // looked up again.
                newItem = tu.getItem(newNodes.get(newNodes.size()-1));
            }
        }

        // Redrawn after every new action, so its label appears and the labels after the current
        // position are greyed.
        updateWorkflowBarFromProject();
        showActionItem(newItem, action);
    }


    /***
     * Show TreeItem according to action's show mode.
     */
    private void showActionItem(TreeItem item, Action action) throws EdelweissException {

        Action.Show showMode = action.getShowMode();

        // Without an output item the first input is shown instead. If that is missing as well,
        // only HTML, URL and NOTHING, which need no item, still run. NONE leaves the view as it
        // is.
        if(item == null){
            item = tu.getItem(action.getFirstInput());   // set to input if output doesn't have a non-null value

            if(item==null && showMode != Action.Show.HTML && showMode != Action.Show.URL && showMode != Action.Show.NOTHING){ // prevent NullPointerException
                return;
            }
        }

        switch(showMode){
            case NONE:             break;
            case NOTHING:          showNothing();                 break;
            case NODE_DEFAULT:     showItem(item);                break;
            case TABLE_DATA:       showTableData(item);           break;
            case TABLE_META:       showMetaDataTable(item);       break;
            case TABLE_INFO:       showTableInformation(item);    break;
            case CODE_PLOT:        showPlotCodePlot(item );       break;
            case HTML:             showHTML(action.getHTMLorURL());   break;
            case URL:              showURL (action.getHTMLorURL());   break;
            default:               throw new UnknownTypeError("Unknown action show mode: " + action.getShowMode());
        }

    }

    /***
     * Perform the next action in the workflow.
     */
    private void performNextAction() throws EdelweissException {
        Workflow workflow = project.getWorkflow();

        // Fetched before performing, since afterwards getNextAction would point past this action.
        Action nextAction = workflow.getNextAction();
        if (workflow.performNextAction()) {
            updateTreeFromProject();
            setUnsavedChanges(true);
            // Enables the label of the action just performed, matching
            // updateWorkflowBarFromProject, which greys out the labels from the current position
            // onward.
            actionLabels.get(nextAction).setEnabled(true);
            showLatestAction();
        }
        else {
            Message.showAndLog(shell, Message.Type.INFO, "The end of the workflow was already reached!");
        }

    }

    private void performSubsequentActions() throws EdelweissException {
        try{
            // Runs all remaining actions; the GUI is rebuilt below even after an error.
            if(project.getWorkflow().goToEnd()){
                setUnsavedChanges(true);
            } else {
                Message.showAndLog(shell, Message.Type.INFO, "The end of the workflow was already reached!");
            }
        }
        catch (NonCriticalException e) {
            Message.logError(e, "Non-critical exception while performing subsequent actions.");
        }
        catch(Exception e){
            Message.showAndLogError(shell, e, "An error occurred while updating the workflow. Use 'Workflow > Edit and export workflow' for advanced editing options.");
        }
        updateGUIFromProject();
    }

    private void editAndExportWorkflow() throws EdelweissException{
        // Returns the edited workflow, or null when cancelled. The applications menu is rebuilt
        // either way, and an edited workflow replaces the project's and is replayed.
        Workflow edited = WorkflowDialog.getProjectWorkflow(shell, project.getWorkflow());
        updateWorkflowMenu();
        if(edited == null){
            return;
        }

        project.setWorkflow(edited);
        Message.log(Message.Type.INFO, "Edited workflow, updating...");
        updateWorkflowWithDataReload(true);
    }

    /***
     * Ask for a workflow file and open it as a new project.
     */
    private void openWorkflow() throws ClassNotFoundException, IOException, EdelweissException {

        // Asks about unsaved changes first, because the workflow replaces the whole project.
        if (!askToSaveProjectAndProceed()) {
            return;
        }

        String filename = GUIUtils.askForWorkflowFilename(shell, SWT.OPEN, "Open workflow", "");
        // Stops on a cancelled dialog or when the file fails the license date check.
        if(filename == null || !assertFileNotModifiedAfterLicenseExpiry(filename)){
            return;
        }

        openWorkflow(filename, true);
    }

    /***
     * Open an existing workflow, and clear data tree. The data tree will
     * be filled by updating the workflow.
     */
    private boolean openWorkflow(String filename, boolean showGUI) throws EdelweissException  {
        try{
            Workflow imported = new Workflow();
            // The file is read into a fresh Workflow first, so a read error leaves the current
            // project untouched.
            Workflow.readFromFile(imported, filename, false);
            // No default folder is made, because replaying the workflow creates the nodes.
            newProject(false);

            project.setWorkflow(imported);
            imported.initAfterRead(project);

            updateWorkflowWithDataReload(false);
        }
        catch(Exception e){
            Message.showAndLogError(shell, e, "An error occurred while opening the workflow.");
            // Returns before the tree is refreshed; the caller decides whether to make a blank
            // project instead.
            return false;
        }

        updateTreeFromProject();
        updateWorkflowBarFromProject();
        showLatestAction();

        if (showGUI) {
            Message.showPopupAndLog(shell, Message.Type.INFO, "Opened workflow!", filename);
        } else {
            Message.log(Message.Type.INFO, "Opened workflow from \"" + filename + "\"!");
        }

        return true;
    }

    private void importWorkflow() throws IOException, EdelweissException {

        String filename = GUIUtils.askForWorkflowFilename(shell, SWT.OPEN, "Import workflow", "");
        if(filename == null || !assertFileNotModifiedAfterLicenseExpiry(filename)){
            return;
        }

        importWorkflow(filename, true);
    }

    /**
     * Adds the actions of a workflow file to the current workflow and runs them on the selected
     * tree nodes, or on the current or default folder when none is selected, plus the shown table
     * and its selected columns. The GUI is rebuilt whether or not the import worked; the result is
     * true only when it completed.
     */
    private boolean importWorkflow(String filename, boolean showGUI) throws IOException, EdelweissException {
        boolean success = false;
        try{
            Workflow workflow = project.getWorkflow();
            Workflow imported = new Workflow();
            Workflow.readFromFile(imported, filename, false);

            imported.initAfterRead(project);
            ArrayList<DataTreeNode> nodeSelection = tu.getSelectedNodesList();
            if(nodeSelection.isEmpty()){
                nodeSelection.add( TreeUtils.getNode(tu.getCurrentOrDefaultFolder(project.getDataTree())) );
            }
            int[] columnSelection = table.getSelectionIndices();
            // Marked changed before the import, so a partly run import still asks to be saved.
            setUnsavedChanges(true);

            if(workflow.importWorkflow(imported, nodeSelection, TreeUtils.getNode(currentItem), columnSelection)){
                success = true;
            } else {
                Message.log(Message.Type.WARNING, "Cancelled edit when importing workflow!");
            }
        }
        catch (NonCriticalException e) {
            Message.logError(e, "Non-critical exception while importing workflow.");
        }
        catch(Exception e){
            Message.showAndLogError(shell, e, "An error occurred while importing the workflow.");
        }

        updateTreeFromProject();
        updateWorkflowBarFromProject();
        showLatestAction();

        if(showGUI && success){
            Message.showPopupAndLog(shell, Message.Type.INFO, "Imported workflow!", filename);
        }

        return success;
    }

    private void populateCustomWorkflowMenu(Menu menu, final String path){

        // A missing folder is logged and leaves the menu as it was.
        final File folder = new File(path);
        if(!folder.isDirectory()){
            Message.log(Message.Type.ERROR, "Couldn't open directory \"" + path + "\".");
            return;
        }

        final String iconfile = "icon.png";

        // One tool tip is shared by the items of this folder; arming an item hides it, sets its
        // texts and shows it again near the cursor.
        final ToolTip tip = new ToolTip(shell, SWT.ICON_INFORMATION);

        // Walks the folder recursively. Subfolders become cascades, with icon.png as their icon
        // when present, and .eww files become items titled by their workflow. An error in one
        // entry is logged and the others continue.
        for(final File file : folder.listFiles()){
            try{
                final String filename = file.getPath();

                if(file.isDirectory()){

                    String text         = Utils.stripFilename(filename);
                    // A cascade with the same name, compared without case, is reused, which merges
                    // same-named folders from both scanned paths.
                    Menu menuWorkflowFolder = getSubMenu(menu, text);

                    if(menuWorkflowFolder == null){
                        MenuItem mntmWorkflowFolder = addMainMenuItem(menu, SWT.CASCADE, text, Icons.ID.NONE);
                        menuWorkflowFolder = new Menu(mntmWorkflowFolder);
                        mntmWorkflowFolder.setMenu(menuWorkflowFolder);

                        String iconFile = filename + File.separator + iconfile;
                        if(new File(iconFile).exists()){
                            mntmWorkflowFolder.setImage(new Image(display, iconFile));
                        }
                    }

                    populateCustomWorkflowMenu(menuWorkflowFolder, filename);

                } else if(Utils.getExtension(file.getName()).equalsIgnoreCase(".eww")){

                    final Workflow wf = new Workflow();
                    // Parsed now only for title, icon, description and usage; the file is read
                    // again through importWorkflow when chosen.
                    Workflow.readFromFile(wf, filename, true);

                    SelectionAdapter listener = new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            try{
                                // In help mode the click shows the help for the Applications menu
                                // instead.
                                if(!checkShowContextHelp(mntmApplications)){
                                    importWorkflow(filename, false);
                                }
                            } catch (Exception ex) {
                                Message.logError(ex, "Couldn't import workflow from file " + filename);
                            }
                        }
                    };

                    // This per-file adapter is the listener, not the window, so widgetSelected
                    // never sees these items.
                    MenuItem item = GUIUtils.addMenuItem(menu, 0, wf.getTitle(), Icons.ID.NONE, 0, false, listener);
                    item.setImage(wf.getIcon());

                    // Arming happens on hover or keyboard focus, which shows the workflow's
                    // description as title and its usage as message.
                    item.addArmListener(new ArmListener() {
                        public void widgetArmed(ArmEvent event) {
                            try{
                                tip.setVisible(false);
                                tip.setText(wf.getDescription());
                                tip.setMessage(wf.getUsage());

                                Point cursorLocation = display.getCursorLocation();
                                tip.setLocation(cursorLocation.x, cursorLocation.y+30);
                                tip.setVisible(true);
                                tip.setAutoHide(true);
                            } catch (Exception e) {
                                Message.logError(e, "Couldn't show tool tip for workflow menu item.");
                            }
                        }
                    });
                }
            } catch (Exception e) {
                Message.logError(e, "Couldn't read workflow file for applications menu.");
            }
        }
    }

    /**
     * Returns the submenu of the first item whose text matches without regard to case, or null. A
     * matching plain item also gives null, since it has no menu.
     */
    private Menu getSubMenu(Menu menu, String text){
        for(MenuItem item : menu.getItems()){
            if(item.getText().equalsIgnoreCase(text)){
                return item.getMenu();
            }
        }

        return null;
    }

    private void showMetaDataTable(TreeItem item) throws IncompatibleItemException {
        DataTreeNode node = TreeUtils.getNode(item);
        if(node != null && node.isDataFrame()){
            DataFrame metaDataList = node.getDataFrame().getTableMetaData();
            // A table without meta data gets an info message and the view stays as it was.
            if(metaDataList==null){
                Message.showAndLog(shell, Message.Type.INFO, "This table has no associated meta data!");
                return;
            }
            currentItem = null;   // the shown meta data belongs to no tree item
            showTableData(metaDataList, false);
        } else {
            throw new IncompatibleItemException("Please choose a table to show meta data.");
        }
    }

	/**
	 * Renders plot code as a plot in the browser and makes the item current; showItem would show
	 * its code text instead.
	 */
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

	/**
	 * Settings are saved only when the exit goes ahead. Disposing the shell ends the loop in open.
	 * The result becomes doit in the Close listener.
	 */
	private boolean exitWithConfirmation() {
		if (askToSaveProjectAndProceed()) {
			Message.log(Message.Type.INFO, "Exiting...");
			saveSettings();
			shell.dispose();
			return true;
		} else
			return false;
	}
	
	/**
	 * Returns false only on Cancel or on a failed or cancelled save; No discards the changes.
	 */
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
		// Only replaces the project after the save question allows it.
		if (askToSaveProjectAndProceed()) 		 		
			newProject(true);
	}
	
	/**
	 * Clears the tree, view and workflow bar and restarts WindowContent IDs before the new Project
	 * is created, so its IDs start afresh.
	 */
	private void newProject(boolean createProjectFolder) {
		try {
			clearTreeTableAndWorkflow();
			WindowContent.resetID();
			shell.setText("Edelweiss - New Project");
			
			project = new Project();
			
			// With createProjectFolder an AddNewNode action creates the first folder, at a null
			// location.
			if (createProjectFolder)
				performNewAction(new AddNewNode(project), null);

			Message.log(Message.Type.INFO, "New project created");
			
			// The folder action marked the project changed, so it is marked unchanged again here.
			setUnsavedChanges(false);
		} catch (EdelweissException e) {
			Message.logError(e, "Couldn't create a new project.");
		}
	}
	
	/**
	 * Keeps a trailing * in the title in step with the flag: "Edelweiss - a.ewp" becomes
	 * "Edelweiss - a.ewp*" when changed and loses the * when saved. A title that already matches
	 * is left as it is.
	 */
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
		// Nodes other than plots and plot code are ignored silently.
		if (node == null || !(node.isPlot() || node.isPlotCode()))
			return;
		
		Message.log(Message.Type.VERBOSE, "Creating temporary plot file... ");
		// The temporary .html is deleted when the JVM exits, so it stays readable while the
		// external browser has it open.
		File tempFile = File.createTempFile("edelweiss", ".html");
		tempFile.deleteOnExit();
		
		new ExportPlotAsHTML(node, tempFile.getPath()).performAll();
		// Program.launch opens the file with the system's default program for .html.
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
		// The dialog suggests the current file name without its path; a cancelled dialog returns
		// false.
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
		// A true result from open is treated as cancelled: the worker is interrupted and false is
		// returned.
		if (pd.open(200)) {
			thread.interrupt();
			return false;
		} else {
			// A non-empty message means an error was reported, either through project.writeToFile
			// or through a caught exception.
			if (!errorMessage.isEmpty()) {
				Message.show(shell, Message.Type.ERROR, "Couldn't save project. Please try again.\n\n" + errorMessage.toString());
				return false;
			} else {
				setUnsavedChanges(false);
				// Only Save As passes a name; then the title and the recent list are updated too.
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
		// A null name or a file failing the license date check returns false before the save
		// question is asked.
		if (filename != null && assertFileNotModifiedAfterLicenseExpiry(filename)) {
			if (askForConfirmation && !askToSaveProjectAndProceed()) 
				return false;
			// Returns null when reading fails, and the current project is then kept.
			Project newProject = ImportProject.readProject(shell, display, filename);
			if (newProject == null)
				return false;
			else {
				project = newProject;
				updateTreeFromProject();
				updateWorkflowBarFromProject();
				showNothing();
			}
			// The opened file goes to the top of the recent list and its name into the title.
			updateCurrentAndRecentProjects(filename);
			Message.log(Message.Type.INFO, "Project " + project.getFilename() + " opened!");
			return true;
		}
		return false;
	}
	
	private void updateCurrentAndRecentProjects(String filename) {
		// Also rebuilds that menu and sets the title to the bare file name, which drops any *
		// marker.
		Settings.pushRecentProject(filename);
		updateRecentProjectsMenu();
		shell.setText("Edelweiss - " + Utils.removePath(filename));		
	}
	
	/**
	 * Rebuild order: tree, then workflow bar, then the latest action's output, which needs the new
	 * tree items.
	 */
	private void updateGUIFromProject() throws EdelweissException {
		updateTreeFromProject();
		updateWorkflowBarFromProject();
		showLatestAction();
	}
	
	private void updateTreeFromProject() {
		// Expanded state is recorded before the items are removed, so addAllChildrenToTree can
		// restore it.
		tu.updateExpandedNodes();
		// Rebuilt items are new objects, so held TreeItems must be looked up again, as
		// performNewAction does after calling this.
		for (Control child : tree.getChildren())
			child.dispose();
		tree.removeAll();
		tu.addAllChildrenToTree(project.getDataTree());
	}
	
	/**
	 * Rebuilds one label per action and greys out those from the current position on: with 5
	 * actions and position 3, labels 3 and 4 are disabled.
	 */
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
		// The bar is sized to its preferred size, so the scrolled composite knows how far to
		// scroll.
		workflowBar.setSize(workflowBar.computeSize(-1, -1));
	}
		
	private void openProject() {
		if (!askToSaveProjectAndProceed())
			return;
		openProject(askForProjectFilename(SWT.OPEN, "Open Edelweiss project", ""), false);
	}
	
	private boolean assertFileNotModifiedAfterLicenseExpiry(String filename) {
		// Files not last modified before the license expiry are refused, with a generic error
		// message.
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
		// showNothing also clears currentItem.
		showNothing();
		clearWorkflowBar();
	}
	
	private void clearWorkflowBar() {
		if (workflowBar == null)
			return;
		// Reset because its label is about to be disposed.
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

	/**
	 * Sets currentItem and expands the parent so the item is visible, then picks the view by node
	 * type: a folder clears the view, a table gets the spark-line overview, a plot renders in the
	 * browser and text goes to the editor.
	 */
	private void showItem(TreeItem item) {
		DataTreeNode node = TreeUtils.getNode(item);
		if (node == null)
			return;
		currentItem = item;
		TreeUtils.expandItem(item.getParentItem());

		// A folder goes through showNothing, which also resets currentItem to null.
		if (node.isFolder())
			showNothing();
		else if (node.isDataFrame())
			showTable(node.getDataFrame());
		else if (node.isPlot()) {
			Plot plot = node.getPlot();
			String html = plot.getPlotlyHTML(true, true, true, false);
			plotBrowser.setText(html);
			// dataSelection is reset to this plot, so later selections refer to its data.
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
		// Spark lines are built on a worker thread behind a processing dialog, which the worker
		// closes when finished.
		ProcessingDialog pd = new ProcessingDialog(shell, "Opening table", "Creating spark lines...", Icons.ID.PLOT);
		
		Thread thread = new Thread() {
			public void run() {
				try {
					df.createSparkLines();				
				} catch (Exception e) {
					// The worker is not the UI thread, so the error is shown through the
					// asynchronous variant.
					Message.showAndLogErrorAsync(display, shell, e, "Couldn't create table spark lines.");
				} finally {
					pd.closeAsync(display);
				}
			}
		};
		
		thread.start();
		// A true result from open is treated as cancelled: the worker is interrupted and nothing
		// is shown.
		if (pd.open(200)) {
			thread.interrupt();
			showNothing();
		} else {
			// Old spark lines are freed only once the new table is ready, then the overview fills
			// the table.
			disposeOldSparkLines(df);
			TablePopulator.populateTableWithInfo(0, 16777216, df);
			compositeLayout.topControl = table;
			windowComposite.layout();
		}
	}
	
	/**
	 * Frees the previous table's spark lines unless it is the table about to be shown, then
	 * remembers the new one; null leaves no table holding spark lines.
	 */
	private void disposeOldSparkLines(DataFrame newDF) {
		if (previousDataFrame != null && previousDataFrame != newDF)
			previousDataFrame.disposeSparkLines();
		previousDataFrame = newDF;
	}

	private void showTableData(TreeItem item) throws IncompatibleItemException {
		// Shows raw data rather than the spark-line overview, capped at defaultMaxColumnsInTable
		// columns, and makes the item current.
		showTableData(item, defaultMaxColumnsInTable);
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
		showTableData(df, showUnit, defaultMaxColumnsInTable);
	}
	
	private void showTableData(DataFrame df, boolean showUnit, int maximumColumns) {
		// A null frame is ignored. Spark lines of any other table are freed first.
		if (df == null)
			return;	
		disposeOldSparkLines(df);
		TablePopulator.populateTableWithData(0, 16777216, maximumColumns, df, showUnit);
		compositeLayout.topControl = table;
		windowComposite.layout();
	}
	
	/**
	 * Combines the info frames of the given items that are tables into one, appending rows: two
	 * tables give the rows of the first, then those of the second. Other items are skipped, and
	 * with no table at all it throws.
	 */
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
		
		// Released here because the combined info frame has no spark lines of its own.
		disposeOldSparkLines(null);
		// The info belongs to no single tree item.
		currentItem = null;
		showTableData(combined, false);
	}
	
	private void showURL() {
		// A cancelled dialog returns null and the view stays as it was.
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
		// Also clears currentItem, so commands acting on the shown item then see none.
		compositeLayout.topControl = null;
		windowComposite.layout();
		currentItem = null;
	}
		
	private String askForProjectFilename(int type, String title, String defaultFilename) {
		// The dialog opens in the folder of the current project file and filters for *.ewp.
		return GUIUtils.askForFilename(shell, type, title, defaultFilename, Utils.getPath(project.getFilename()), 
				new String[] {"*.ewp"}, new String[] {"Edelweiss project"});
	}
	
	private void updateWindowSizeSettings() {
		Settings.setWindowSize(shell.getSize());
		Settings.windowMaximized = shell.getMaximized();
		Settings.sashWeights = mainSashForm.getWeights();
	}
	
	private void setWindowSizeFromSettings() {
		// A maximized window skips the stored size; sash weights are restored either way.
		if (Settings.windowMaximized)
			shell.setMaximized(true);
		else
			shell.setSize(Settings.windowWidth, Settings.windowHeight);
		mainSashForm.setWeights(Settings.sashWeights);
	}
	
	private static void saveSettings() {
		// Static because the shell is static; called on exit and after the settings dialog.
		Settings.writeToFile(shell);
	}
	
	private void showSettingsDialog() {
		// Settings are saved and the menus that depend on them are rebuilt after the dialog
		// closes.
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
		// With either What's this? control on, the item's label becomes a help anchor and the
		// command does not run; both toggles are reset afterwards.
		if (tltmContextHelp.getSelection() || mntmContextHelp.getSelection()) {
			String anchor = item.getText();
			// Tool items have no text, so their tool tip names the topic.
			if (anchor.isEmpty() && item instanceof ToolItem) 
				anchor = ((ToolItem)item).getToolTipText();
			// "&Rename table\tF2" loses the space and the & and becomes "renametable\tf2" after
			// lower-casing.
			anchor = anchor.replaceAll("[ &.\\(\\)\\-\\/]", "").toLowerCase();
			// The cut at the tab removes the shortcut hint: "renametable\tf2" becomes
			// "renametable", giving the anchor "#renametable".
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
			// Any error while checking is only logged, so start-up continues without an update.
			UpdateDialog updater = new UpdateDialog(shell);
			updater.downloadInfo();
			Message.log(Message.Type.INFO, "Checked for update - Current version: 1.0.5.0 (" + version + ")" + " - Newest version: " + updater.versionName + " (" + updater.version + ")");
			// Offers the install only when the downloaded number is higher than this build's and
			// the user answers Yes.
			if (version < updater.version && Message.showQuestion(shell, "Update available", "A new version of Edelweiss is available. Would you like to install it now?", SWT.YES | SWT.NO) == SWT.YES)
				downloadUpdate();
		} catch (Exception e) {
			Message.logError(e, "Error checking for updates.");
		}

	}
	
	public static void downloadUpdate() {
		// A null installer means the download was cancelled or failed, and the window stays open.
		String installer = UpdateDialog.getUpdate(shell);
		if (installer == null)
			return;
		// dispose does not raise SWT.Close, so the close confirmation listener does not run before
		// the installer starts.
		shell.dispose();
		Program.launch(installer);		
	}
	
	private void saveNodeAsProjectFile(DataTreeNode node) throws IOException, IncompatibleItemException {
		// The file name is asked before the node is checked, so an invalid node shows its error
		// after the dialog.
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
		// writeToFile reports problems into errorMessage, which becomes the text of the
		// IOException.
		boolean success = p.writeToFile(errorMessage, filename);
		
		if (!success) {
			errorMessage.insert(0, "Couldn't save item.\n\n");
			throw new IOException(errorMessage.toString());
		} else {
			Message.showPopupAndLog(shell, Message.Type.INFO, "Item saved!", "Use 'import project/table/plot' to load it into another project.");
		}			
	}
	
	/**
	 * Wraps one table in a new Project, so it can be written as a project file that Import project
	 * reads.
	 */
	private static Project tableAsProject(DataFrame df) {
		Project p = new Project();
		p.getDataTree().addDataFrame(df);
		return p;
	}
	
	/**
	 * The plot goes at the top, with the tables used by all its data series in a Data folder
	 * beside it; addAllTables collects them into dfs.
	 */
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
		// Reassigns the IDs of the data tree's nodes; the tree view is not rebuilt here.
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
		// Gives code that holds this window access to the browser that renders plots.
		return plotBrowser;
	}
	
	public static Shell getShell() {
		// Static access to the main shell, which is null before initializeMainWindow runs.
		return shell;
	}

}
