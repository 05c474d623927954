/*
 * Shows a modal SWT dialog where the user edits a DataLoader's file list and parsing settings and
 * previews the selected file as text. The constructor builds the working loader `editing` from the
 * given one and may first ask for filenames. `open` builds the widgets with `createContents` and
 * then runs the event loop until the shell is disposed. Only OK with at least one file calls
 * `updateResult`, which copies every widget value into `editing` and publishes it as `result`;
 * every other way out returns null. Which widgets are enabled depends on the automatic settings
 * checkbox, the fixed width checkbox and whether the previewed file is text, Excel or binary.
 */
package com.bribemex.edelweiss.gui.dialog.table;

import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.gui.GUIUtils;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.ListEditor;
import com.bribemex.edelweiss.workflow.table.DataLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class DataLoaderDialog extends Dialog {
	
	/**
	 * Working loader that the widgets read from and that `updateResult` writes to; set to null
	 * when it has no first source.
	 */
	protected DataLoader editing;
	/**
	 * Stays null unless OK is pressed while at least one file is listed, so null is what `open`
	 * returns on cancel or close.
	 */
	protected DataLoader result;
	protected Shell shell;
	private Label lblCharset;
	private Label lblNumPreviewLines;
	private Label lblMetaDataSeparator;
	private Label lblNumberOfMetaData;
	private Label lblNumberOfHeaders;
	private Label lblColumnSeparator;
	private Label lblDecimalSeparator;
	private Label lblMissingValue;
	private Label lblExcelSheet;
	private Table tableFiles;
	private Combo cmbColumnSep;
	private Combo cmbDecimalSep;
	private Combo cmbCharset;
	private Text txtFixedWidths;
	private Text txtMetaDataSep;
	private Text txtMissingValue;
	private Text txtDateFormat;
	private Text txtDateTimeFormat;
	private Text txtTimeFormat;
	private Text txtFilePreview;
	private Button btnAddFiles;
	private Button btnRemoveFiles;
	private Button btnShowPreview;
	private Button btnAutoDetect;
	private Button btnLoadAllSheets;
	private Button btnAutoSettings;
	private Button btnSkipInvalidRows;
	private Button btnSkipEmptyCols;
	private Button btnSingleRowIsMeta;
	private Button btnFixedWidth;
	private Button btnAutoMetaData;
	private Button btnCombineMeta;
	private Button btnDateFormat;
	private Button btnTimeFormat;
	private Button btnDateTimeFormat;
	private Spinner spnrExcelSheet;
	private Spinner spnrPreviewLines;
	private Spinner spnrMetaDataLines;
	private Spinner spnrHeaderLines;
	private ListEditor listEditor;
	/**
	 * When true, the constructor asks for filenames, and the three date/time format checkboxes
	 * start unchecked whatever formats the loader holds.
	 */
	private boolean chooseFile;

	/**
	 * The shell is created here, before any widgets exist. When chooseFile is set, `pickFilename`
	 * runs before the dialog appears, and meta-data line detection is switched on for the new
	 * files.
	 */
	public DataLoaderDialog(Shell parent, DataLoader loader, boolean chooseFile) {
		super(parent, SWT.TITLE | SWT.RESIZE | SWT.BORDER | SWT.CLOSE | SWT.APPLICATION_MODAL);
		setText("Load data from file");
		
		editing = new DataLoader(loader);
		shell = new Shell(getParent(), getStyle());
		this.chooseFile = chooseFile; 
		if(chooseFile) {
			editing.pickFilename();
			editing.setAutoDetectNumMetaDataLines();
		}
	}
	
	/**
	 * Returns null without showing the shell when `createContents` fails. Otherwise it blocks in
	 * the event loop until OK, Cancel or the window's close button disposes the shell, then
	 * returns `result`.
	 */
	public DataLoader open() {
		if(this.createContents()) {
			shell.open();
			shell.layout();
			Display display = getParent().getDisplay();
			while(!shell.isDisposed()) {
				if(!display.readAndDispatch()) {
					display.sleep();
				}
			}
		}
		return result;
	}
	
	/**
	 * Creates the contents of the dialog.
	 * @return True if successful.
	 */
	private boolean createContents() {
		// With no first source, for example when the file picker in the constructor produced none,
		// nothing is built and `open` returns the still-null `result`.
		if(editing.getSource(0)==null) {
			editing = null;
			return false;
		}
		
		shell.setText(getText());
		shell.setImage(Icons.get(Icons.ID.IMPORT_CSV_ADVANCED));
		shell.setLayout(new GridLayout(4, false));
		
		// GRP: source files /////////////////////////////////////////////////////
		
		Group grpSourceFiles = new Group(shell, SWT.NONE);
		grpSourceFiles.setText("Source files");
		grpSourceFiles.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 4, 1));
		grpSourceFiles.setLayout(new GridLayout(2, false));
		
		tableFiles = new Table(grpSourceFiles, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		GridData tableLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 4);
		tableLayoutData.heightHint = 100;
		tableFiles.setLayoutData(tableLayoutData);
		tableFiles.setHeaderVisible(false);
		tableFiles.setLinesVisible(false);
		new TableColumn(tableFiles, SWT.NONE); 				// dummy column to ensure complete width is used
		// Fills the table once so the layout sees the filenames; the table is rebuilt again after
		// the preview at the end of this method.
		updateFileTable();
		
		// btn: add files
		btnAddFiles = new Button(grpSourceFiles, SWT.NONE);
		btnAddFiles.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
		btnAddFiles.setText("&Add files");
		btnAddFiles.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// Exceptions from the file dialog or from adding files are shown in a message
					// box rather than escaping the SWT listener.
					addFiles();
				} catch(Exception e) {
					Message.showAndLogError(shell, e, "Couldn't add files to data loader.");
				}
			}
		});
		btnAddFiles.setImage(Icons.get(Icons.ID.ADD));
		
		// btn: remove files
		btnRemoveFiles = new Button(grpSourceFiles, SWT.NONE);
		btnRemoveFiles.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
		btnRemoveFiles.setText("&Remove files");
		btnRemoveFiles.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// Removal is delegated to `listEditor`, which was given the same filename list
					// and table at the end of `createContents`; the table is then rebuilt from
					// `editing`.
					listEditor.remove();
					updateFileTable();
				} catch(Exception e) {
					Message.showAndLogError(shell, e, "Couldn't remove files from data loader.");
				}
			}
		});
		btnRemoveFiles.setImage(Icons.get(Icons.ID.DELETE));
		
		// btn: file preview
		btnShowPreview = new Button(grpSourceFiles, SWT.NONE);
		btnShowPreview.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
		btnShowPreview.setText("Show &preview");
		btnShowPreview.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// `getSelectionIndex` is -1 when nothing is selected, and `showFilePreview`
					// maps any negative index to 0, so the first file is previewed.
					showFilePreview(tableFiles.getSelectionIndex());
				} catch(Exception e) {
					Message.showAndLogError(shell, e, "Couldn't show file preview.");
				}
			}
		});
		btnShowPreview.setImage(Icons.get(Icons.ID.PREVIEW));
		
		// btn: auto detect settings
		btnAutoDetect = new Button(grpSourceFiles, SWT.NONE);
		btnAutoDetect.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
		btnAutoDetect.setText("&Detect settings");
		btnAutoDetect.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// A missing selection gives -1, which `autoDetectSettings` turns into the
					// first file.
					autoDetectSettings(tableFiles.getSelectionIndex());
				} catch(Exception e) {
					Message.showAndLogError(shell, e, "Couldn't autodetect data loader settings.");
				}
			}
		});
		btnAutoDetect.setImage(Icons.get(Icons.ID.REFRESH));
		
		
		// GRP: preview //////////////////////////////////////////////////////////
		
		Group grpPreview = new Group(shell, SWT.NONE);
		grpPreview.setText("File preview");
		grpPreview.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
		grpPreview.setLayout(new GridLayout());
		
		// text: file preview
		txtFilePreview = new Text(grpPreview, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI | SWT.H_SCROLL | SWT.READ_ONLY);
		// A monospaced font keeps the preview's columns aligned, which helps when choosing fixed
		// widths or separators.
		txtFilePreview.setFont(SWTResourceManager.getFont("Courier New", 8, SWT.NORMAL));
		GridData gd_text_5 = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_text_5.heightHint = 200;
		txtFilePreview.setLayoutData(gd_text_5);
		
		// GRP: table settings ///////////////////////////////////////////////////
		
		Group grpTableSettings = new Group(shell, SWT.NONE);
		grpTableSettings.setText("Settings");
		grpTableSettings.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 2));
		grpTableSettings.setLayout(new GridLayout(2, false));
		
		// lbl: charset
		lblCharset = new Label(grpTableSettings, SWT.NONE);
		lblCharset.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblCharset.setText("Character set:");
		
		// cmb: character set
		cmbCharset = new Combo(grpTableSettings, SWT.NONE);
		cmbCharset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		// The combo is editable (SWT.NONE), so the user may type a charset name not in the list.
		// `showFilePreview` and `updateResult` both read it back with `getText`.
		for(String cs : DataLoader.charSets)
			cmbCharset.add(cs);
		int csIdx = Utils.indexOf(DataLoader.charSets, editing.getCharset());
		// A loader charset that is not in `DataLoader.charSets` falls back to the first entry
		// rather than leaving the combo blank.
		if(csIdx < 0)
			cmbCharset.select(0);
		else
			cmbCharset.select(csIdx);
		
		// lbl: number of preview lines
		lblNumPreviewLines = new Label(grpTableSettings, SWT.NONE);
		lblNumPreviewLines.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNumPreviewLines.setText("Preview lines:");
		
		// spnr: number of preview lines
		spnrPreviewLines = new Spinner(grpTableSettings, SWT.BORDER);
		spnrPreviewLines.setMaximum(10000);
		spnrPreviewLines.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Default of 200 lines with a maximum of 10000. A value of 0 makes the preview loop read
		// nothing.
		spnrPreviewLines.setSelection(200);
		
		// btn: auto settings
		btnAutoSettings = new Button(grpTableSettings, SWT.CHECK);
		btnAutoSettings.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		btnAutoSettings.setText("Automatic settings");
		btnAutoSettings.setSelection(editing.isAutoSettings());
		
		// btn: fixed width
		btnFixedWidth = new Button(grpTableSettings, SWT.CHECK);
		btnFixedWidth.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnFixedWidth.setText("Fixed widths:");
		btnFixedWidth.setSelection(editing.isFixedWidth());
		
		// txt: fixed width
		txtFixedWidths = new Text(grpTableSettings, SWT.BORDER);
		txtFixedWidths.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Only the enabled state is set here; the widths text itself is filled by
		// `updateSettingsGUI`.
		txtFixedWidths.setEnabled(editing.isFixedWidth());
		
		// GRP: meta data ///////////////////////////////////////////////////////////
		
		Group grpMetaData = new Group(shell, SWT.NONE);
		grpMetaData.setText("Meta data");
		grpMetaData.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 2));
		grpMetaData.setLayout(new GridLayout(2, false));
		
		// lbl: meta data sep
		lblMetaDataSeparator = new Label(grpMetaData, SWT.NONE);
		lblMetaDataSeparator.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblMetaDataSeparator.setText("Meta data separator:");
		
		// txt: meta data sep
		txtMetaDataSep = new Text(grpMetaData, SWT.BORDER);
		txtMetaDataSep.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtMetaDataSep.setText(editing.getMetaDataSeparator());
		
		// lbl: number of meta data lines
		lblNumberOfMetaData = new Label(grpMetaData, SWT.NONE);
		lblNumberOfMetaData.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNumberOfMetaData.setText("Meta data lines:");
		
		// spnr: number of meta data lines
		spnrMetaDataLines = new Spinner(grpMetaData, SWT.BORDER);
		spnrMetaDataLines.setMaximum(10000);
		spnrMetaDataLines.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Only the enabled state is set here; the spinner's value comes from `updateSettingsGUI`
		// or `autoDetectMetaDataLines`.
		spnrMetaDataLines.setEnabled(!editing.shouldAutoDetectNumMetaDataLines());
		
		// btn: auto detect meta data lines
		btnAutoMetaData = new Button(grpMetaData, SWT.CHECK);
		btnAutoMetaData.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		btnAutoMetaData.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					spnrMetaDataLines.setEnabled(!btnAutoMetaData.getSelection());
				} catch(Exception e) {
					Message.showAndLogError(shell, e);
				}
			}
		});
		// Setting the selection programmatically does not fire the listener above, so the
		// spinner's initial enabled state depends on the earlier `setEnabled` call.
		btnAutoMetaData.setSelection(editing.shouldAutoDetectNumMetaDataLines());
		btnAutoMetaData.setText("Find automatically");
		
		// btn: single rows are meta data
		btnSingleRowIsMeta = new Button(grpMetaData, SWT.CHECK);
		btnSingleRowIsMeta.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		btnSingleRowIsMeta.setText("Single rows are meta data");
		btnSingleRowIsMeta.setSelection(editing.isSingleRowsAreMeta());
		btnCombineMeta = new Button(grpMetaData, SWT.CHECK);
		
		// btn: combine meta data
		btnCombineMeta.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		btnCombineMeta.setText("Combine meta data");
		btnCombineMeta.setSelection(editing.isCombineMeta());
		
		// GRP: data settings //////////////////////////////////////////////////////////
		
		Group grpDataSettings = new Group(shell, SWT.NONE);
		grpDataSettings.setText("Data");
		grpDataSettings.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 2));
		grpDataSettings.setLayout(new GridLayout(2, false));
		
		// lbl: num of data headers
		lblNumberOfHeaders = new Label(grpDataSettings, SWT.NONE);
		lblNumberOfHeaders.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNumberOfHeaders.setText("Header lines:");
		
		// spnr: num of data headers
		spnrHeaderLines = new Spinner(grpDataSettings, SWT.BORDER);
		spnrHeaderLines.setMaximum(10000);
		// The header line count is filled by `updateSettingsGUI`.
		spnrHeaderLines.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		// lbl: column separator
		lblColumnSeparator = new Label(grpDataSettings, SWT.NONE);
		lblColumnSeparator.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblColumnSeparator.setText("Column separator:");
		lblColumnSeparator.setEnabled(!editing.isFixedWidth());
		
		// cmb: column separator
		cmbColumnSep = new Combo(grpDataSettings, SWT.READ_ONLY);
		cmbColumnSep.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		for(String s : DataLoader.columnSeparatorStrings)
			cmbColumnSep.add(s);
		// The combo lists `columnSeparatorStrings`, but its selected index is used to look up
		// `DataLoader.columnSeparators`. The two arrays must therefore have the same order and
		// length.
		cmbColumnSep.setEnabled(!editing.isFixedWidth());
		
		// toggle fixed width columns
		btnFixedWidth.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// Checking fixed width disables the column separator and the automatic
					// settings checkbox, and unchecking re-enables them. The automatic settings
					// listener in turn unchecks fixed width, so the two options cannot both end up
					// selected through these listeners.
					boolean enableFW = btnFixedWidth.getSelection();
					txtFixedWidths.setEnabled(enableFW);
					lblColumnSeparator.setEnabled(!enableFW);
					cmbColumnSep.setEnabled(!enableFW);
					btnAutoSettings.setEnabled(!enableFW);
				} catch(Exception e) {
					Message.showAndLogError(shell, e);
				}
			}
		});
		
		// lbl: decimal separator
		lblDecimalSeparator = new Label(grpDataSettings, SWT.NONE);
		lblDecimalSeparator.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblDecimalSeparator.setText("Decimal separator:");
		
		// cmb: decimal separator
		cmbDecimalSep = new Combo(grpDataSettings, SWT.READ_ONLY);
		cmbDecimalSep.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		// As with the column separator, the combo index maps into `DataLoader.decimalSeparators`,
		// so both decimal arrays must stay in the same order.
		for(String s : DataLoader.decimalSeparatorStrings)
			cmbDecimalSep.add(s);
		
		// lbl: missing value indicator
		lblMissingValue = new Label(grpDataSettings, SWT.NONE);
		lblMissingValue.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblMissingValue.setText("Missing value indicator:");
		
		// txt: missing value indicator
		txtMissingValue = new Text(grpDataSettings, SWT.BORDER);
		txtMissingValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		// btn: skip invalid rows
		btnSkipInvalidRows = new Button(grpDataSettings, SWT.CHECK);
		// The selection is set later by `updateSettingsGUI`, unlike the skip empty columns box
		// below, which is set only here.
		btnSkipInvalidRows.setText("Skip invalid &rows");
		
		// btn: skip empty columns
		btnSkipEmptyCols = new Button(grpDataSettings, SWT.CHECK);
		btnSkipEmptyCols.setText("Skip empty &columns");
		btnSkipEmptyCols.setSelection(editing.isSkipEmptyCols());
		
		// GRP: date & time formats ////////////////////////////////////////////////////
		
		Group grpFormats = new Group(shell, SWT.NONE);
		// In SWT a single `&` marks a mnemonic, so `&&` is needed to display a literal ampersand.
		grpFormats.setText("Date && time format");
		grpFormats.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		grpFormats.setLayout(new GridLayout(2, false));
		
		// btn: date format
		boolean dateFormatEnabled = !chooseFile && !editing.getDateFormat().isBlank(); 
		btnDateFormat = new Button(grpFormats, SWT.CHECK);
		btnDateFormat.setSelection(dateFormatEnabled);
		btnDateFormat.setText("Date format:");
		btnDateFormat.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					txtDateFormat.setEnabled(btnDateFormat.getSelection());
				} catch(Exception e) {
					Message.showAndLogError(shell, e);
				}
			}
		});
		
		// txt: date format
		txtDateFormat = new Text(grpFormats, SWT.BORDER);
		txtDateFormat.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtDateFormat.setText(editing.getDateFormat());
		txtDateFormat.setEnabled(dateFormatEnabled);
		
		// btn: time format
		boolean timeFormatEnabled = !chooseFile && !editing.getTimeFormat().isBlank(); 
		btnTimeFormat = new Button(grpFormats, SWT.CHECK);
		btnTimeFormat.setSelection(timeFormatEnabled);
		btnTimeFormat.setText("Time format:");
		btnTimeFormat.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					txtTimeFormat.setEnabled(btnTimeFormat.getSelection());
				} catch(Exception e) {
					Message.showAndLogError(shell, e);
				}
			}
		});
		
		// txt: time format
		txtTimeFormat = new Text(grpFormats, SWT.BORDER);
		txtTimeFormat.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtTimeFormat.setText(editing.getTimeFormat());
		txtTimeFormat.setEnabled(timeFormatEnabled);
		
		// btn: date/time format
		boolean dateTimeFormatEnabled = !chooseFile && !editing.getDateTimeFormat().isBlank(); 
		btnDateTimeFormat = new Button(grpFormats, SWT.CHECK);
		btnDateTimeFormat.setSelection(dateTimeFormatEnabled);
		btnDateTimeFormat.setText("Date/time format:");
		btnDateTimeFormat.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					txtDateTimeFormat.setEnabled(btnDateTimeFormat.getSelection());
				} catch(Exception e) {
					Message.showAndLogError(shell, e);
				}
			}
		});
		
		// txt: date/time format
		txtDateTimeFormat = new Text(grpFormats, SWT.BORDER);
		txtDateTimeFormat.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtDateTimeFormat.setText(editing.getDateTimeFormat());
		txtDateTimeFormat.setEnabled(dateTimeFormatEnabled);
		
		// GRP: excel /////////////////////////////////////////////////////////////////
		
		Group grpExcel = new Group(shell, SWT.NONE);
		grpExcel.setText("Excel");
		grpExcel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		grpExcel.setLayout(new GridLayout(3, false));
		
		// lbl: excel sheet number
		lblExcelSheet = new Label(grpExcel, SWT.NONE);
		lblExcelSheet.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblExcelSheet.setText("Sheet number:");
		
		// spnr: excel sheet number
		spnrExcelSheet = new Spinner(grpExcel, SWT.BORDER);
		spnrExcelSheet.setMaximum(10000);
		spnrExcelSheet.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// A negative sheet number means all sheets: the spinner is disabled and "Load all sheets"
		// is checked. A value of 0 or more enables the spinner with that number.
		spnrExcelSheet.setSelection(editing.getExcelSheet());
		spnrExcelSheet.setEnabled(editing.getExcelSheet()>=0? true : false);
		
		// btn: load all excel sheets
		btnLoadAllSheets = new Button(grpExcel, SWT.CHECK);
		btnLoadAllSheets.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnLoadAllSheets.setText("Load all sheets");
		// Mirrors the spinner state: checked exactly when the stored sheet number is negative.
		btnLoadAllSheets.setSelection(editing.getExcelSheet()<0? true : false);
		btnLoadAllSheets.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// Unchecking "Load all sheets" lets a single sheet number be chosen again;
					// `updateResult` reads only one of the two.
					spnrExcelSheet.setEnabled(!btnLoadAllSheets.getSelection());
				} catch(Exception e) {
					Message.showAndLogError(shell, e);
				}
			}
		});
		
		///////////////////////////////////////////////////////////////////////////////
		
		// toggle auto settings
		btnAutoSettings.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// toggle automatic/manual settings
					boolean enabled = !btnAutoSettings.getSelection();
					if(enabled == false)
						btnFixedWidth.setSelection(false);
					btnFixedWidth.setEnabled(enabled);
					lblMetaDataSeparator.setEnabled(enabled);
					txtMetaDataSep.setEnabled(enabled);
					btnAutoMetaData.setEnabled(enabled);
					lblNumberOfMetaData.setEnabled(enabled);
					// The meta-data spinner stays disabled under manual settings while "Find
					// automatically" is checked.
					spnrMetaDataLines.setEnabled(enabled && !btnAutoMetaData.getSelection());
					lblNumberOfHeaders.setEnabled(enabled);
					spnrHeaderLines.setEnabled(enabled);
					lblColumnSeparator.setEnabled(enabled);
					cmbColumnSep.setEnabled(enabled);
					lblDecimalSeparator.setEnabled(enabled);
					cmbDecimalSep.setEnabled(enabled);
				} catch(Exception e) {
					Message.showAndLogError(shell, e);
				}
			}
		});
		
		// button: OK
		Button btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnOk.setText("&OK");
		btnOk.setImage(Icons.get(Icons.ID.OK));
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// OK with an empty file list just closes the dialog, leaving `result` null, so
					// the caller sees the same outcome as Cancel.
					if(editing.getNumFiles() > 0)
						updateResult();
					shell.close();
				} catch(Exception e) {
					Message.showAndLogError(shell, e, "Couldn't update the data loader.");
				}
			}
		});
		
		// button: cancel
		Button btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnCancel.setText("Cancel");
		btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					shell.close();
				} catch(Exception e) {
					Message.showAndLogError(shell, e, "An error occurred while closing the window.");
				}
			}
		});
		
		// initial states
		updateSettingsGUI();
		if(editing.shouldAutoDetectNumMetaDataLines())
			autoDetectMetaDataLines();
		shell.setDefaultButton(btnOk);
		// The preview is filled after `pack`, so long preview lines do not count toward the packed
		// dialog size.
		shell.pack();
		showFilePreview();
		updateFileTable();
		// Created last, over the same filename list and table that `updateFileTable` uses, so
		// removals and table rebuilds stay in step.
		listEditor = new ListEditor(editing.getFilenames(), tableFiles);
		return true;
	}
	
	
	/**
	 * Automatically detects the settings based on the file
	 * at the given index (first file if negative).
	 */
	protected void autoDetectSettings(int idx) {
		// Clears fixed width before detection, so detection runs in separator mode. It then
		// refreshes the settings widgets and previews the same file.
		if(idx < 0)
			idx = 0;
		editing.setFixedWidth(false);
		editing.autoDetectSettings(idx);
		updateSettingsGUI();
		showFilePreview(idx);
	}
	
	/**
	 * Updates GUI elements to reflect the settings
	 * of the data loader.
	 */
	protected void updateSettingsGUI() {
		
		// update GUI
		btnFixedWidth.setSelection(editing.isFixedWidth());
		txtFixedWidths.setText(editing.getFixedWidths());
		txtMetaDataSep.setText(editing.getMetaDataSeparator());
		spnrMetaDataLines.setSelection(editing.getNumMetaDataLines());
		spnrHeaderLines.setSelection(editing.getNumTableHeaderLines());
		int sepIdx = Utils.indexOf(DataLoader.columnSeparators, editing.getColumnSeparator());
		// When the loader's separator is not in the table, the combo keeps its previous selection,
		// which may be none (-1).
		if(sepIdx >= 0)
			cmbColumnSep.select(sepIdx);
		int decIdx = Utils.indexOf(DataLoader.decimalSeparators, editing.getDecimal());
		if(decIdx >= 0)
			cmbDecimalSep.select(decIdx);
		txtMissingValue.setText(editing.getMissingValueIndicator());
		btnSkipInvalidRows.setSelection(editing.isSkipInvalidRows());
	}
	
	/**
	 * Updates the file table to show the current files.
	 */
	private void updateFileTable() {
		// Redraw is suspended while every row is removed and re-added, then restored. Each
		// filename becomes one row in the single column.
		tableFiles.setRedraw(false);
		tableFiles.removeAll();
		for(String file : editing.getFilenames()) {
			TableItem ti = new TableItem(tableFiles, SWT.NONE);
			ti.setText(file);
		}
		// The column is packed to its content and then widened to the table, so short names still
		// fill the whole width.
		tableFiles.getColumn(0).pack();
		GUIUtils.expandFirstColumnToTable(tableFiles);
		tableFiles.setRedraw(true);
	}
	
	private boolean addFiles() {
		FileDialog fd = DataLoader.createFileDialog(editing.getPathname());
		// `open` returns null on cancel, and the method then returns false without changing
		// anything.
		String filename = fd.open();
		if(filename == null)
			return false;
		// The count before adding is the index of the first new file. For example, with 3 files
		// listed, adding 2 places them at 3 and 4, and row 3 is selected and previewed.
		int idx = editing.getNumFiles();
		// `getFileNames` gives names relative to the dialog's filter path, so the directory and a
		// separator are passed as a prefix.
		editing.addFilenames(fd.getFilterPath()+File.separator, fd.getFileNames());
		updateFileTable();
		tableFiles.select(idx);
		showFilePreview(idx);
		return true;
	}
	
	private void autoDetectMetaDataLines() {
		// Detection uses the separator currently chosen in the combo, so it is pushed into
		// `editing` first. A combo with no selection gives index -1 here.
		editing.setColumnSeparator(DataLoader.columnSeparators[cmbColumnSep.getSelectionIndex()]);
		int idx = tableFiles.getSelectionIndex();
		// The spinner is updated only when detection reports success; otherwise it keeps its
		// value.
		if(editing.autoDetectNumMetaDataLines(idx<0? 0:idx))
			spnrMetaDataLines.setSelection(editing.getNumMetaDataLines());
	}
	
	private void showFilePreview() {
		showFilePreview(0);
	}
	
	private void showFilePreview(int idx) {
		try {
			// A negative index, as from an empty table selection, previews the first file.
			if(idx < 0)
				idx = 0;
			// Excel and binary files get a fixed message instead of content, and the widgets are
			// enabled for that file type before returning.
			if(editing.isExcel(idx)) {
				txtFilePreview.setText("No preview for Excel files.");
				enableGUIElements(true, false);
				return;
			}
			else if(editing.isBinary(idx)) {
				txtFilePreview.setText("No preview for binary files.");
				enableGUIElements(false, true);
				return;
			}
			// Widgets are switched to text-file mode before reading, so they stay in that mode
			// even if reading fails below.
			enableGUIElements(false, false);
			String filename = editing.getSource(idx);
			Message.log(Message.Type.VERBOSE, "Showing file preview... ["+filename+"] ["+cmbCharset.getText()+"]");
			BufferedReader br = new BufferedReader(
					new FileReader(filename, Charset.forName(cmbCharset.getText())));
			StringBuilder preview = new StringBuilder();
			int linesToShow = spnrPreviewLines.getSelection();
			// Reads at most the chosen number of lines and stops early at end of file.
			for(int i=1; i<=linesToShow; i++) {
				String line = br.readLine();
				if(line == null)
					break;
				preview.append("[").append(i).append("]\t| ")
					.append(line.replace("\t", "\t\u2192")).append("\n");
			}
			br.close();
			txtFilePreview.setText(preview.toString());
		} catch(IOException|IllegalArgumentException e) {
			Message.logError(e, "Couldn't generate file preview.");
		}
	}
	
	/**
	 * Enables and disables GUI elements depending on the file preview type
	 * and automatic settings.
	 * @param xlsx true if the previewed file is an Excel file
	 * @param binary true if the previewed file is a binary file
	 */
	private void enableGUIElements(boolean xlsx, boolean binary) {
		// Text-only settings need both a text file and manual mode. Charset, missing value, skip
		// invalid rows and formats need only a non-binary file, and the sheet controls need an
		// Excel file. For example, an Excel file with manual mode still has charset and date
		// formats enabled but its separators disabled.
		boolean csv = !xlsx && !binary;
		boolean manual = !btnAutoSettings.getSelection();
		
		lblCharset.setEnabled(!binary);
		cmbCharset.setEnabled(!binary);
		btnAutoSettings.setEnabled(csv);
		btnFixedWidth.setEnabled(csv && manual);
		lblMetaDataSeparator.setEnabled(csv && manual);
		txtMetaDataSep.setEnabled(csv && manual);
		lblNumberOfMetaData.setEnabled(csv && manual);
		// Even in manual mode for a text file, the meta-data spinner stays disabled while
		// automatic detection of meta-data lines is checked.
		spnrMetaDataLines.setEnabled(csv && manual && !btnAutoMetaData.getSelection());
		btnAutoMetaData.setEnabled(csv && manual);
		lblNumberOfHeaders.setEnabled(csv && manual);
		spnrHeaderLines.setEnabled(csv && manual);
		// Fixed width takes the place of a column separator, so both the separator label and combo
		// are disabled while it is checked.
		lblColumnSeparator.setEnabled(csv && manual && !btnFixedWidth.getSelection());
		cmbColumnSep.setEnabled(csv && manual && !btnFixedWidth.getSelection());
		lblDecimalSeparator.setEnabled(csv && manual);
		cmbDecimalSep.setEnabled(csv && manual);
		
		lblMissingValue.setEnabled(!binary);
		txtMissingValue.setEnabled(!binary);
		btnSkipInvalidRows.setEnabled(!binary);
		btnDateFormat.setEnabled(!binary);
		btnTimeFormat.setEnabled(!binary);
		btnDateTimeFormat.setEnabled(!binary);
		// Each format text field follows its checkbox, so a file type change does not re-enable a
		// field whose box is unchecked.
		txtDateFormat.setEnabled(!binary && btnDateFormat.getSelection());
		txtTimeFormat.setEnabled(!binary && btnTimeFormat.getSelection());
		txtDateTimeFormat.setEnabled(!binary && btnDateTimeFormat.getSelection());
		
		btnLoadAllSheets.setEnabled(xlsx);
		// The sheet spinner needs an Excel file and "Load all sheets" unchecked.
		spnrExcelSheet.setEnabled(xlsx && !btnLoadAllSheets.getSelection());
		lblExcelSheet.setEnabled(xlsx);
		
	}
	
	/**
	 * Called on OK.
	 */
	protected void updateResult() {
		// Every widget is copied into `editing` whether or not it is enabled, so values in
		// disabled fields, such as the fixed widths text, are stored too.
		editing.setAutoSettings(btnAutoSettings.getSelection());
		editing.setCharset(cmbCharset.getText());
		if(btnLoadAllSheets.getSelection())
			editing.setReadAllExcelSheets();
		else
			editing.setExcelSheet(spnrExcelSheet.getSelection());
		editing.setFixedWidth(btnFixedWidth.getSelection());
		editing.setFixedWidths(txtFixedWidths.getText());
		if(btnAutoMetaData.getSelection())
			editing.setAutoDetectNumMetaDataLines();
		else
			editing.setNumMetaDataLines(spnrMetaDataLines.getSelection());
		editing.setMetaDataSeparator(txtMetaDataSep.getText());
		editing.setNumTableHeaderLines(spnrHeaderLines.getSelection());	
		// Both combos are read-only, and their indices index the parallel separator arrays. The
		// lookup relies on each combo having a selection.
		editing.setColumnSeparator(DataLoader.columnSeparators[cmbColumnSep.getSelectionIndex()]);
		editing.setDecimal(DataLoader.decimalSeparators[cmbDecimalSep.getSelectionIndex()]);
		editing.setMissingValueIndicator(txtMissingValue.getText());
		editing.setSkipInvalidRows(btnSkipInvalidRows.getSelection());
		editing.setSkipEmptyCols(btnSkipEmptyCols.getSelection());
		editing.setSingleRowsAreMeta(btnSingleRowIsMeta.getSelection());
		editing.setCombineMeta(btnCombineMeta.getSelection());
		// An unchecked format box stores an empty string rather than the text, clearing that
		// format in the loader.
		if(btnDateFormat.getSelection())
			editing.setDateFormat(txtDateFormat.getText());
		else
			editing.setDateFormat("");
		if(btnTimeFormat.getSelection())
			editing.setTimeFormat(txtTimeFormat.getText());
		else
			editing.setTimeFormat("");
		if(btnDateTimeFormat.getSelection())
			editing.setDateTimeFormat(txtDateTimeFormat.getText());
		else
			editing.setDateTimeFormat("");
		
		// Publishing `editing` is the last step, so `open` returns a loader only after all
		// settings above have been applied.
		result = editing;
	}
	
	
	/**
	 * Builds the dialog and blocks until it closes. It returns null on cancel, on close, when
	 * there is no first source, or on OK with no files.
	 */
	public static DataLoader getDataLoader(Shell parent, DataLoader loader, boolean chooseFile) {
		return new DataLoaderDialog(parent, loader, chooseFile).open();
	}

}
