package com.bribemex.edelweiss.workflow.table;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.NonCriticalException;
import com.bribemex.edelweiss.gui.GUIUtils;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.MainWindow;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.Message.Type;
import com.bribemex.edelweiss.gui.dialog.ProcessingDialog;
import com.bribemex.edelweiss.gui.dialog.table.DataLoaderDialog;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;
import com.bribemex.edelweiss.workflow.table.loading.BiologicFileReader;
import com.bribemex.edelweiss.workflow.table.loading.CompreDriveFileReader;
import com.bribemex.edelweiss.workflow.table.loading.NovaFileReader;
import com.bribemex.edelweiss.workflow.table.loading.NovocontrolFileReader;
import com.univocity.parsers.fixed.FixedWidthFields;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;

import tech.tablesaw.api.ColumnType;
import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;
import tech.tablesaw.columns.Column;
import tech.tablesaw.io.Source;
import tech.tablesaw.io.csv.CsvReadOptions;
import tech.tablesaw.io.csv.CsvReader;
import tech.tablesaw.io.fixed.FixedWidthReadOptions;
import tech.tablesaw.io.fixed.FixedWidthReader;
import tech.tablesaw.io.xlsx.XlsxReadOptions;
import tech.tablesaw.io.xlsx.XlsxReader;

public class DataLoader extends Action {
    private static final long serialVersionUID = -7999126745464682752L;

    private String pathname;

    private ArrayList<String> filenames; // TODO list of abs filenames instead?

    private boolean header;  // Whether the table provides column names
    private boolean skipInvalidRows;
    /**
     * Whether to remove empty columns from the table after loading
     */
    private boolean skipEmptyCols;
    /**
     * Whether to put any data rows containing only one value into the meta data table
     */
    private boolean singleRowsAreMeta;
    private boolean combineMeta;

    private boolean fixedWidth;

    /**
     * Whether to automatically set the file loading settings (separators, etc.) before loading
     * this is useful before calling read*()
     */
    private boolean autoSettings;

    private char columnSeparator;
    private char decimal;

    private int nMetaDataLines;
    private int nTableHeaderLines;
    private int nSkipLines;
    private int excelSheet; // which sheet to read
    // Datetime formats
    private String dateFormat;
    private String timeFormat;
    private String dateTimeFormat;
    private String charset;

    private String missingValue;
    private String metaDataSeparator;
    private String fixedWidths;

    /**
     * Data frame buffer of raw data (not shown in any tabs!)
     */
    private transient ArrayList<DataFrame> dfBuffer;
    /**
     * Static switch shared by all loaders; when false, loading never builds a buffer.
     */
    public static boolean storeDfBuffer = true;

    /**
     * Whether the loading action is currently ongoing
     */
    protected transient boolean loadingOngoing;
    /**
     * Set while storeDataFrameBuffer copies frames; readDataFrames waits on it.
     */
    private transient boolean bufferingOngoing;

    // MISC
    public static final String[] columnSeparatorStrings = {"Tab (\u2192)", "Space", "Semicolon (;)", "Comma (,)"};
    public static final String[] decimalSeparatorStrings = {"Point (.)", "Comma (,)"};
    public static final String[] charSets = {"UTF-8", "ISO-8859-1", "US-ASCII", "UTF-16", "UTF-16BE", "UTF-16LE"};
    // TODO make Observable and add a listener to apply to all DataLoaders (need Collection of all DataLoaders in program for that? weak references?)

    public static final Character[] columnSeparators = {'\t', ' ', ';', ','};
    /**
     * Index-aligned with decimalSeparatorStrings, as columnSeparators is with
     * columnSeparatorStrings.
     */
    public static final Character[] decimalSeparators = {'.', ','};

    // Column headers for automatically created metadata columns
    public final static String filenameHeader = "Filename";
    public final static String creationTimeHeader = "File creation time";
    public final static String modificationTimeHeader = "File modification time";

    /**
     * Unique converters from CRV one-character column ID to table header for the column
     */
    private static transient Map<Character, String> crvColumnIDs;

    public DataLoader() {
        this(null, null);
    }

    /**
     * Import CSV file(s)
     */
    public DataLoader(Workflow workflow, DataTreeNode location) {
        super(workflow, Icons.ID.IMPORT_CSV, Show.NODE_DEFAULT);
        setAskMultiSelect(false);
        setTakeNodeSelection(true);
        storeInput(location);
        setDefault();
    }

    public DataLoader(Workflow workflow, DataTreeNode location, boolean autoSettings) {
        this(workflow, location);
        this.autoSettings = autoSettings;
    }

    /**
     * Import CSV file(s)
     */
    public DataLoader(Workflow workflow, DataTreeNode location, String filename) {
        this(workflow, location, "", new String[]{filename});
    }

    public DataLoader(String filename) {
        this(null, null, filename);
    }

    public DataLoader(Workflow workflow, DataTreeNode location, String pathname,
                      String[] filenames) {
        this(workflow, location);
        setFilenames(pathname, filenames);
    }

    public DataLoader(DataLoader other) {
        super(other);
        copyFrom(other);
    }

    @Override
    public DataLoader copy() {
        return new DataLoader(this);
    }

    private void copyFrom(DataLoader other) {
        super.copyFrom(other);
        if (other == null) {
            setDefault();
        } else {
            // other's file names are copied into a new list.
            setFilenames(other.pathname, other.filenames.toArray(new String[0]));
            header = other.header;
            columnSeparator = other.columnSeparator;
            decimal = other.decimal;
            metaDataSeparator = other.metaDataSeparator;
            missingValue = other.missingValue;
            nMetaDataLines = other.nMetaDataLines;
            nTableHeaderLines = other.nTableHeaderLines;
            nSkipLines = other.nSkipLines;
            skipInvalidRows = other.skipInvalidRows;
            dateFormat = other.dateFormat;
            timeFormat = other.timeFormat;
            dateTimeFormat = other.dateTimeFormat;
            charset = other.charset;
            excelSheet = other.excelSheet;
            skipEmptyCols = other.skipEmptyCols;
            singleRowsAreMeta = other.singleRowsAreMeta;
            combineMeta = other.combineMeta;
            fixedWidth = other.fixedWidth;
            fixedWidths = other.fixedWidths;
            autoSettings = other.autoSettings;
            // The buffer list is shared with other, not duplicated.
            dfBuffer = other.dfBuffer;
            // If we are copying a data loader that is ongoing,
            // the loading that happens here is not, thus we must set this to false
            loadingOngoing = false;
            bufferingOngoing = false;
        }
    }

    public void setDefault() {
        clearFilenames();
        header = true;
        columnSeparator = '\t';
        decimal = '.';
        metaDataSeparator = ":";
        missingValue = "";
        // -1 means the count is detected per file when read.
        nMetaDataLines = -1;
        nTableHeaderLines = 1;
        nSkipLines = 0;
        skipInvalidRows = true;
        dateFormat = "yyyy-MM-dd";
        timeFormat = "HH:mm:ss";
        dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
        charset = "UTF-8";
        excelSheet = -1; // -1 = all
        skipEmptyCols = true;
        singleRowsAreMeta = true;
        combineMeta = false;
        fixedWidth = false;
        fixedWidths = "";
        autoSettings = true;
        loadingOngoing = false;
        bufferingOngoing = false;
        clearDataFrameBuffer();
    }

    /**
     * @return Whether the file is supported on its file extension.
     */
    public boolean isSupportedFormat(String filename) {
        // Must match the first filter in createFileDialog. The extension is compared in lower
        // case.
        String[] supportedFormats = {".txt", ".csv", ".tsv", ".tab", ".dat", ".xlsx", ".cdd", ".mpr", ".mpt", ".dcd",
                                     ".crv", ".nox", ".lvm"};
        return Utils.indexOf(supportedFormats, Utils.getExtension(filename).toLowerCase()) != -1;
    }

    /**
     * @return Whether the file type is binary (not text-based)
     */
    public boolean isBinary(int idx) {
        // ".mpt" is not listed, so those files take the text path.
        String[] binaryFormats = {".xlsx", ".cdd", ".mpr", ".dcd", ".nox"};
        return Utils.indexOf(binaryFormats, Utils.getExtension(getSource(idx)).toLowerCase()) != -1;
    }

    public boolean isExcel(int idx) {
        return Utils.getExtension(getSource(idx)).equalsIgnoreCase(".xlsx");
    }

    /**
     * Origalys curve file
     */
    public boolean isCrv(int idx) {
        return Utils.getExtension(getSource(idx)).equalsIgnoreCase(".crv");
    }

    /**
     * Read data frames from the data loader files into the list.
     * Meta data is stored in {@link DataFrame#getTableMetaData()}
     */
    public void readTables(ArrayList<DataFrame> dfs, ProcessingDialog dialog, StringBuilder errorMessage) {
        Message.log(Type.VERBOSE, "Reading tables from " + getNumFiles() + " file(s)...");
        // Make sure path ends with a slash
        if (!pathname.isBlank() && !pathname.endsWith(File.separator)) {
            pathname += File.separator;
        }

        for (int i = 0; i < filenames.size(); i++) {
            String strippedFilename = Utils.removePath(filenames.get(i));
            try {
                if (dialog != null) {
                    dialog.setMessageAsync("Loading table from " + strippedFilename + "...");
                }
                readTable(i, dfs);
            } catch (Exception e) {
                // A failing file is logged and added to errorMessage, and the remaining files are
                // still read.
                Message.logError(e, "Error reading file \"" + strippedFilename + "\".");
                errorMessage.append('\n').append(strippedFilename).append(": ").append(e.getMessage());
            }
        }
        if (combineMeta) {
            // Make one combined metadata table
            if (dialog != null) {
                dialog.setMessageAsync("Combining meta data...");
            }
            combineMetaDataTables(dfs);
        }
        if (dfs.isEmpty()) {
            Message.log(Type.WARNING, "Data loading finished without reading any tables.");
        } else {
            Message.log(Type.INFO, "Finished reading tables! Created in total " + dfs.size() + " table(s).");
        }
    }

    private void combineMetaDataTables(ArrayList<DataFrame> dfs) {
        // 1) Combine meta data tables into one
        ArrayList<DataFrame> metaDataFrames = new ArrayList<>();
        for (DataFrame df : dfs) {
            DataFrame md = df.getTableMetaData();
            if (md != null) {
                metaDataFrames.add(md);
            }
        }
        try {
            // With zero or one metadata table, nothing is added.
            if (metaDataFrames.size() > 1) {
                // One metadata row per file
                // Assume that all metadata tables have the same columns in same order
                Table combinedMetaTable = metaDataFrames.get(0).getTable().emptyCopy();
                String name = "Meta data";
                if (!pathname.isBlank()) {
                    name += " - " + pathname;
                }
                combinedMetaTable.setName(name);
                for (DataFrame mdf : metaDataFrames) {
                    // Tables with a different column count, e.g. after single-value rows added
                    // columns, are left out without a message.
                    if (mdf.getNumColumns() == combinedMetaTable.columnCount()) {
                        combinedMetaTable.append(mdf.getTable().row(0));
                    }
                }
                DataFrame combinedMetaDataFrame = new DataFrame(combinedMetaTable, DataFrame.Type.META);
                // The combined table is appended as one more META frame after all loaded frames.
                dfs.add(combinedMetaDataFrame);
            }
        } catch (Exception e) {
            // A failure only logs a warning; the loaded frames stay in the list.
            Message.logError(Message.Type.WARNING, e, "Could not make one combined meta data table for all files.");
        }
    }

    /**
     * Load tables immediately (blocking) using the current settings. Loads only the first table from a multi-table
     * file (e.g. Excel) Meta data is stored in {@link DataFrame#getTableMetaData()}
     *
     * @return DataFrame with raw data, or null if none found
     */
    public DataFrame readTable() throws IOException, EdelweissException {
        ArrayList<DataFrame> dfs = new ArrayList<>();
        readTable(0, dfs);
        if (dfs.isEmpty()) {
            return null;
        }
        return dfs.get(0);
    }

    /**
     * Read the data table(s) without doing any GUI stuff.
     * Updates meta data within outputs dataframes.
     *
     * @param idx The index of the file to read.
     * @param dfs This is where new dataframes are added
     */
    private void readTable(int idx, ArrayList<DataFrame> dfs) throws IOException, EdelweissException {
        // Set up input
        String filename = getSource(idx);
        Message.log(Type.VERBOSE, "Reading table from file #" + idx + ": \"" + filename + "\"...");
        // Table for file meta data
        Table metaDataTable = createTableWithFileMetaData(filename);
        ArrayList<Table> tables;
        // TODO Warning if file does not exist!

        if (isBinary(idx)) {
            tables = readBinary(filename, metaDataTable);
        } else if (isCrv(idx)) {
            tables = readCrv(filename, metaDataTable);
        } else {
            tables = readTextTable(filename, metaDataTable);
        }
        // Create a new DataFrame for each
        for (Table table : tables) {
            DataFrame df = new DataFrame(table, DataFrame.Type.RAW); // Raw DataFrame
            dfs.add(df);
            df.setDataLoader(this, idx); // Register this data loader
            df.updateColumnMetaDataBasedOnHeaders();
            df.updateSparkLines();
            // Each table gets its own META frame built on this file's metaDataTable, which may
            // already hold values added by the readers.
            DataFrame newMetaDataFrame = new DataFrame(metaDataTable, DataFrame.Type.META);
            df.setTableMetaData(newMetaDataFrame);

            if (singleRowsAreMeta) {
                // Put single-valued rows into meta data table; overwrites existing columns of the same name
                df.putSingleDataRowsInMetaData();
            }
            // Runs last, after single-value rows have been moved into the meta data.
            if (skipEmptyCols) {
                df.removeEmptyColumns();
            }
        }
        Message.log(Type.INFO, "Completed reading file! Created " + tables.size() + " table(s).");
    }

    private ArrayList<Table> readBinary(String filename, Table metaDataTable) throws IOException, EdelweissException {
        // Binary files
        String extension = Utils.getExtension(filename).toLowerCase();
        if (extension.equals(".xlsx")) {
            return readXlsx(filename);
        } else if (extension.equals(".cdd")) {
            return new CompreDriveFileReader(filename, metaDataTable).readFile();
        } else if (extension.equals(".mpr")) {
            return new BiologicFileReader(filename, metaDataTable).readFile();
        } else if (extension.equals(".dcd")) {
            return new NovocontrolFileReader(filename, metaDataTable).readFile();
        } else if (extension.equals(".nox")) {
            return new NovaFileReader(filename, metaDataTable).readFile();
        }
        // Not reached from readTable, because isBinary lets only these five extensions through.
        return null;
    }

    /**
     * Origalys curve file
     *
     * @throws IOException
     */
    private ArrayList<Table> readCrv(String filename, Table metaDataTable) throws IOException {
        Message.log(Type.VERBOSE, "Reading Origalys curve file...");
        Table table;
        String headerIDs;

        // 1) Meta data
        try (InputStream is = new FileInputStream(filename)) {
            String line;

            // The header lines are read in a fixed order from this same stream, so only the data
            // is left for readCsvTable afterwards.
            Utils.readLine(is); // Test == 0
            // One character per data column; each is mapped to a column name below.
            headerIDs = Utils.readLine(is).trim();
            metaDataTable.addColumns(StringColumn.create("Technique", Utils.readLine(is).trim()));
            metaDataTable.addColumns(StringColumn.create("Options", Utils.readLine(is).trim()));
            metaDataTable.addColumns(StringColumn.create("Working electrode area (cm2)", Utils.readLine(is).trim()));
            metaDataTable.addColumns(StringColumn.create("Counter electrode area (cm2)", Utils.readLine(is).trim()));
            Utils.readLine(is); // Comment
            line = Utils.readLine(is).trim(); // Start date
            metaDataTable.addColumns(StringColumn.create("Started on", line));
            line = Utils.readLine(is).trim(); // Number of data points
            metaDataTable.addColumns(StringColumn.create("Number of data points", line));

            String name = Utils.stripFilename(filename);
            // This changes the loader's own setting, so it also stays off for any later file this
            // loader reads.
            singleRowsAreMeta = false; // Cannot combine data rows and meta data in one for CRV files
            // Parsed without a header row; the columns are named from headerIDs below.
            table = readCsvTable(is, name, null);
        }

        // 2) Real column names and table
        if (crvColumnIDs == null) { // Read once and store permanently in static class map
            Message.log(Type.VERBOSE, "Reading CRV column types from file...");
            crvColumnIDs = new HashMap<>();
            try (InputStream idStream = new FileInputStream("crvids")) {
                char id = Utils.readChar(idStream);
                // The loop ends when readChar returns (char) -1.
                while (id != (char) -1) {
                    Utils.readChar(idStream); // Comma
                    crvColumnIDs.put(id, Utils.readLine(idStream).trim());
                    id = Utils.readChar(idStream);
                }
                Message.log(Type.VERBOSE, "Read " + crvColumnIDs.size() + " column types.");
            }
        }

        // Rename data columns
        for (int i = 0; i < table.columnCount() && i < headerIDs.length(); i++) {
            String header = crvColumnIDs.get(headerIDs.charAt(i));
            if (header == null) {
                // An unknown ID names the column by its raw ID character.
                header = headerIDs.substring(i, i + 1); // Set to raw ID
                Message.logWarning(
                        "Unknown column type: \"" + header + "\". Please add the column type to the file \"crvids\".");
            }
            table.column(i).setName(header);
        }

        ArrayList<Table> tables = new ArrayList<>();
        tables.add(table);
        return tables;
    }

    /**
     * Read a table from a CSV, TSV, TXT, DAT or similar file. Updates meta data in dataframe.
     *
     * @param filename
     * @throws ActionException
     * @throws IOException
     */
    private ArrayList<Table> readTextTable(String filename, Table metaDataTable) throws IOException, ActionException {
        Message.log(Type.VERBOSE, "Reading table from text file...");
        // With automatic settings every file is detected again, overwriting separators and meta
        // data and header settings chosen by hand. Fixed width files are never detected, and a
        // negative meta data line count then reads no meta data lines.
        if (autoSettings && !fixedWidth) {
            autoDetectSettings(filename);
        } else if (nMetaDataLines < 0 && !fixedWidth) {
            // Number of meta data lines not yet detected
            autoDetectNumMetaDataLines(filename);
        }

        // Checked after detection, so detected values are covered as well.
        if (columnSeparator == decimal) {
            throw new ActionException(
                    "Column separator cannot be the same as the decimal separator (" + columnSeparator + ")!");
        }

        // 1) Reading meta data
        File dataFile = new File(filename);
        try (InputStream is = new FileInputStream(dataFile)) {
            String metaDataLine = "";
            // A negative count, meaning not detected, runs no iterations.
            for (int i = 0; i < nMetaDataLines; i++) {
                try {
                    metaDataLine = Utils.readLine(is);
                    // Only the first separator splits the line, so "Time: 12:30" gives the name
                    // "Time" and the value "12:30". An index of 0, meaning an empty name, is
                    // ignored.
                    int metaDataSepIdx = metaDataLine.indexOf(metaDataSeparator);
                    if (metaDataSepIdx >= 1) {
                        String name = metaDataLine.substring(0, metaDataSepIdx).strip();
                        String value = metaDataLine.substring(metaDataSepIdx + 1).strip();
                        // The first occurrence of a name wins. The file name and time columns
                        // added earlier are never overwritten.
                        if (!name.isEmpty() && !value.isEmpty() && !metaDataTable.containsColumn(name)) {
                            // TODO ensure unique name? Would have to change name in the file too in order to be able to transfer the same data
                            metaDataTable.addColumns(StringColumn.create(name, value));
                        }
                    }
                } catch (Exception e) {
                    // A failing line is logged and the remaining meta data lines are still read.
                    Message.logError(e, "Error reading CSV file \"" + filename + "\".");
                }
            }

            // 2) Loading actual CSV data table
            String name = Utils.stripFilename(filename);
            ArrayList<Table> tables = new ArrayList<>();
            // nTableHeaderLines must not be negative, or creating this array throws.
            String[] headerLines = new String[nTableHeaderLines];
            // Header lines are taken off the stream before parsing, so the parser sees only data
            // rows and gives default column names that applyTableHeaders replaces. In fixed width
            // mode the reader handles the header row itself.
            if (!fixedWidth) {
                for (int i = 0; i < nTableHeaderLines; i++) {
                    headerLines[i] = Utils.readLine(is);
                    Message.log(Type.VERBOSE, "Read header line: [" + headerLines[i] + "]");
                }
            }
            Table table;
            if (fixedWidth) {
                table = readFixedWidth(is, name);
            } else {
                // The three-argument call parses without a header row.
                table = readCsvTable(is, name, null);
            }

            if (nTableHeaderLines > 0 && !fixedWidth) {
                applyTableHeaders(table, headerLines);
            }
            // Runs on every table, including fixed width ones whose headers came from the reader.
            cleanTableHeaders(table);
            tables.add(table);
            return tables;
        }
    }

    private static void cleanTableHeaders(Table table) {
        // Remove weird chars from headers
        for (Column<?> col : table.columnArray()) {
            // Strips Unicode control, format, unassigned and private-use characters, e.g. the
            // carriage return left at the end of the last header in a file with CRLF line ends.
            col.setName(col.name().replaceAll("\\p{C}", ""));
        }
    }

    /**
     * Load XLSX spreadsheets. Uses settings: dateFormat
     * TODO set excel sheet setting using GUI combobox listing names of spreadsheets
     *
     * @throws IOException
     */
    private ArrayList<Table> readXlsx(String filename) throws IOException {
        ArrayList<Table> tables = new ArrayList<>();
        if (excelSheet < 0) {
            // Try all sheets until there are no more (an IndexOutOfBoundsException
            // is thrown when we try to read past the last sheet)
            // TODO figure out how to get the number of sheets
            try {
                // The excelSheet field itself is the loop counter, because readXlsxOneSheet reads
                // the sheet index from it. It is set back to -1 at the end, so reading all sheets
                // stays selected.
                for (excelSheet = 0; true; excelSheet++) {
                    try {
                        tables.add(readXlsxOneSheet(filename));
                    } catch (IllegalArgumentException e) {
                        Message.logError(e, "Error reading Excel spreadsheet " + excelSheet + ", ignoring sheet...");
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                Message.logError(Type.VERBOSE, e, "End of Excel spreadsheet range reached (" + excelSheet + " sheets).");
                excelSheet = -1;
            }
        } else {
            tables.add(readXlsxOneSheet(filename));
        }
        return tables;
    }

    /**
     * Read a single XLSX spreadsheet.
     * Uses {@link #excelSheet}.
     *
     * @return Table of data
     * @throws IOException
     */
    private Table readXlsxOneSheet(String filename) throws IOException {
        Message.log(Type.VERBOSE, "Reading XLSX table from sheet " + excelSheet + "...");
        // The file is opened again for every sheet.
        try (InputStream is = new FileInputStream(new File(filename))) {
            // TODO error if spreadsheet names are missing?
            Source source = new Source(is, parseCharset());
            XlsxReadOptions.Builder builder = XlsxReadOptions.builder(source);
            builder.tableName(Utils.stripFilename(filename));
            // Any positive header line count makes the first row the header.
            builder.header(nTableHeaderLines > 0);
            // TODO the true column separator: as cell delimiter and any others in cells replaced with , or .?
            builder.skipRowsWithInvalidColumnCount(skipInvalidRows);
            builder.allowDuplicateColumnNames(true);
            builder.sheetIndex(excelSheet);
            if (!missingValue.isEmpty()) {
                builder.missingValueIndicator(missingValue);
            }
            // Formatters
            if (!dateFormat.isBlank()) {
                builder.dateFormat(DateTimeFormatter.ofPattern(dateFormat));
            }
            if (!timeFormat.isBlank()) {
                builder.timeFormat(DateTimeFormatter.ofPattern(timeFormat));
            }
            if (!dateTimeFormat.isBlank()) {
                builder.dateTimeFormat(DateTimeFormatter.ofPattern(dateTimeFormat));
            }
            return new XlsxReader().read(builder.build());
        }
    }

    /**
     * Read fixed width file.
     */
    private Table readFixedWidth(InputStream is, String name) {
        Message.log(Type.VERBOSE, "Reading fixed width table...");
        FixedWidthReadOptions.Builder builder = FixedWidthReadOptions.builder(is);
        builder.tableName(name);
        builder.header(nTableHeaderLines > 0);
        builder.skipInvalidRows(skipInvalidRows);
        builder.skipRowsWithInvalidColumnCount(skipInvalidRows);
        builder.allowDuplicateColumnNames(true);
        builder.padding(columnSeparator); // For final missing values (ignored)
        builder.recordEndsOnNewline(true);
        builder.skipTrailingCharsUntilNewline(true);
        if (!fixedWidths.isEmpty()) {
            builder.columnSpecs(getFixedWidthFields());
        }
        if (!missingValue.isEmpty()) {
            builder.missingValueIndicator(missingValue);
        }
        // Formatters
        if (!dateFormat.isBlank()) {
            builder.dateFormat(DateTimeFormatter.ofPattern(dateFormat));
        }
        if (!timeFormat.isBlank()) {
            builder.timeFormat(DateTimeFormatter.ofPattern(timeFormat));
        }
        if (!dateTimeFormat.isBlank()) {
            builder.dateTimeFormat(DateTimeFormatter.ofPattern(dateTimeFormat));
        }

        FixedWidthReadOptions options = builder.build();
        return new FixedWidthReader().read(options);
    }

    /**
     * Automatically detect/autofill the loader settings from the first file,
     * or keep the current ones if not loading from files.
     *
     * @return Whether auto-detection succeeded
     */
    public boolean autoDetectSettings() {
        // Try all files until one is successful
        for (int i = 0; i < getNumFiles(); i++) {
            // Stops at the first file where every step succeeded. Settings from failed attempts
            // are not undone.
            if (autoDetectSettings(i)) {
                return true;
            }
        }
        return false;
    }

    public boolean autoDetectSettings(int idx) {
        // Returns without changing any setting.
        if (isBinary(idx) || isCrv(idx) || fixedWidth) {
            return false; // Binary file type or fixed width; nothing to auto-detect
        }
        return autoDetectSettings(getSource(idx));
    }

    /**
     * Detect separators, number of meta data lines, meta data separator and header lines.
     *
     * @param file Filename to read settings from
     * @return True if all settings could be successfully auto-detected,
     * false if partly or unsuccessful
     */
    public boolean autoDetectSettings(String file) {
        Message.log(Type.VERBOSE, "Autodetecting file loading settings for \"" + file + "\"...");
        boolean success = true;
        fixedWidth = false; // Files are not fixed width by default. User must set this manually
        // Order matters and every step runs even if an earlier one fails. Meta data line detection
        // counts the column separator, and the header and meta data separator steps skip the
        // detected meta data lines.
        if (!autoDetectSeparators(file)) {
            success = false;
        }
        if (!autoDetectNumMetaDataLines(file)) {
            success = false;
        }
        if (!autoDetectMetaDataSeparator(file)) {
            success = false;
        }
        if (!autoDetectHeaderLines(file)) {
            success = false;
        }
        return success;
    }

    public boolean autoDetectSeparators(String file) {
        try {
            columnSeparator = '\t'; // Default
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                String line;
                // Use the last of the first 200 lines. Might not work for all file formats...
                int numReadLines = 200;
                String readLine = "";
                // Keeps the last line read. A file shorter than 200 lines uses its final line, and
                // an empty file leaves an empty string and the tab default.
                for (int i = 0; i < numReadLines && (line = br.readLine()) != null; i++) {
                    readLine = line;
                }
                br.close();

                // Detect separators
                char[] separators = {'\t', ' ', ';', ','};
                for (char c : separators) {
                    if (readLine.indexOf(c) != -1) {
                        columnSeparator = c;
                        break;
                    }
                }
                // Examples: "1,5;2,7" gives separator ';' and decimal ','. "1.5,2.7" gives
                // separator ',' and decimal '.'.
                if (columnSeparator != ',' && readLine.indexOf('.') == -1 && readLine.indexOf(',') != -1) {
                    // Comma must be decimal separator, if there is no period and the column separator is not a ','
                    decimal = ',';
                } else {
                    decimal = '.';
                }
            }
        } catch (IOException e) {
            Message.logError(e, "Couldn't autodetect separators in file \"" + file + "\".");
            columnSeparator = '\t';
            decimal = '.';
            return false;
        }
        Message.log(Type.VERBOSE, "Column separator: [" + columnSeparator + "] - Decimal separator: [" + decimal + "]");
        return true;
    }

    /**
     * Detect headers from first two lines that are not meta data.
     * Lines are assumed to be various text and then numerical data.
     * If the first row contains letters and the second row has no numbers, both rows are headers.
     * If the first row contains no letters, the table is assumed to not have headers.
     * Assumes meta data lines have already been detected.
     *
     * @return Whether detection succeeded.
     */
    private boolean autoDetectHeaderLines(String file) {
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            // A negative meta data line count skips nothing.
            for (int i = 0; i < nMetaDataLines; i++) {
                br.readLine();
            }
            String line1 = br.readLine();
            String line2 = br.readLine();
            // String retains whitespace
            // May be improved by detecting if one column has numbers only but neighboring columns contain text, etc...
            if (line1.matches(".*[a-zA-Z].*")) { // Does first line contain letters?
                if (!line2.matches(".*\\d.*")) { // Does second line contain no number?
                    nTableHeaderLines = 2; // Yes: both lines are headers
                    header = false; // TODO set true?
                } else {
                    nTableHeaderLines = 1;
                    // If number of columns is the same, the header is the first line
                    header = Utils.countOccurrences(line1, columnSeparator) == Utils.countOccurrences(line2,
                                                                                                      columnSeparator);
                }
            } else {
                nTableHeaderLines = 0;
                header = false;
            }
        } catch (IOException e) {
            Message.logError(e, "Couldn't autodetect header in file \"" + file + "\".");
            nTableHeaderLines = 1;
            header = true;
            return false;
        }
        Message.log(Type.VERBOSE,
                    "Autodetected " + nTableHeaderLines + " header lines - Auto = " + header);
        return true;
    }

    // Detect the meta-data separator from the meta data lines
    private boolean autoDetectMetaDataSeparator(String file) {
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            for (int i = 0; i < nMetaDataLines; i++) {
                String line = br.readLine();
                if (line.indexOf(':') != -1) {
                    metaDataSeparator = ":";
                    return true;
                }
            }
            // Reached when no meta data line holds ':' or when there are none. '=' is then used
            // and detection counts as successful.
            metaDataSeparator = "=";
        } catch (IOException e) {
            Message.logError(e, "Couldn't autodetect meta data separator in file \"" + file + "\".");
            metaDataSeparator = ":";
            return false;
        }
        Message.log(Type.VERBOSE, "Meta data separator: [" + metaDataSeparator + "]");
        return true;
    }

    /**
     * @param is
     * @param name
     * @return Table, or an empty table on error
     */
    public Table readCsvTable(InputStream is, String name, ArrayList<Integer> breaks) {
        return readCsvTable(is, name, breaks, null, false);
    }

    public Table readCsvTable(InputStream is, String name, ArrayList<Integer> breaks, HashMap<String, ColumnType> dataTypes,
                              boolean header) {
        InputStreamReader reader;
        // When the decimal is not '.', it is handed to the wrapping reader. A non-empty breaks
        // list takes precedence.
        if (breaks == null || breaks.isEmpty()) {
            // Check whether decimal separator is a point
            if (decimal == '.') {
                reader = new InputStreamReader(is, parseCharset());
            } else {
                reader = new DecimalInputStreamReader(is, parseCharset(), decimal);
            }
        } else {
            reader = new BreakInputStreamReader(is, parseCharset(), decimal, breaks);
        }
        // The comment prefix is the NUL character, so no ordinary line start marks a comment.
        // Callers of the shorter overload get no header row.
        CsvReadOptions.Builder builder = CsvReadOptions.builder(reader)
                                                       .tableName(name)
                                                       .header(header)
                                                       .commentPrefix('\0')
                                                       .skipRowsWithInvalidColumnCount(skipInvalidRows)
                                                       .separator(columnSeparator);
        // TODO: Autodetect allowDuplicate ColumnNames?

        // TODO: Implement nSkipLines
        if (!missingValue.isEmpty()) {
            builder.missingValueIndicator(missingValue);
        }
        if (!dateFormat.isBlank()) {
            builder.dateFormat(DateTimeFormatter.ofPattern(dateFormat));
        }
        if (!timeFormat.isBlank()) {
            builder.timeFormat(DateTimeFormatter.ofPattern(timeFormat));
        }
        if (!dateTimeFormat.isBlank()) {
            builder.dateTimeFormat(DateTimeFormatter.ofPattern(dateTimeFormat));
        }
        if (dataTypes != null) {
            // Types are given by column name; other columns are still detected by the parser.
            builder.columnTypesPartial(dataTypes);
        }
        CsvReadOptions options = builder.build();
        try {
            return new CsvReader().read(options);
        } catch (NullPointerException e) {
            Message.logError(e, "Error reading CSV table from file. Creating empty table instead.");
            return Table.create(name);
        }
    }

    /**
     * @param filename
     * @return New table containing file name, creation and modification time
     */
    private static Table createTableWithFileMetaData(String filename) {
        Table metaDataTable = Table.create("Meta data - " + Utils.stripFilename(filename));
        try {
            // Filename is added first, so it is present even when the attributes cannot be read.
            // The table has one row, and the times are FileTime strings in ISO-8601 form.
            metaDataTable.addColumns(StringColumn.create(filenameHeader, filename));
            BasicFileAttributes attr = Files.readAttributes(Path.of(filename), BasicFileAttributes.class);
            metaDataTable.addColumns(StringColumn.create(creationTimeHeader, attr.creationTime().toString()));
            metaDataTable.addColumns(StringColumn.create(modificationTimeHeader, attr.lastModifiedTime().toString()));
        } catch (IOException e) {
            Message.logError(e, "Couldn't create file meta data table.");
        }
        return metaDataTable;
    }

    // Getters/setters

    public boolean isSkipInvalidRows() {
        return skipInvalidRows;
    }

    public void setSkipInvalidRows(boolean skipInvalidRows) {
        this.skipInvalidRows = skipInvalidRows;
    }

    public char getColumnSeparator() {
        return columnSeparator;
    }

    public void setColumnSeparator(char columnSeparator) {
        this.columnSeparator = columnSeparator;
    }

    public char getDecimal() {
        return decimal;
    }

    public void setDecimal(char decimal) {
        this.decimal = decimal;
    }

    public int getNumMetaDataLines() {
        return nMetaDataLines;
    }

    public void setNumMetaDataLines(int nMetaDataLines) {
        this.nMetaDataLines = nMetaDataLines;
    }

    public boolean shouldAutoDetectNumMetaDataLines() {
        if (nMetaDataLines < 0) {
            return true;
        }
        return false;
    }

    /**
     * Should call detectNumMetaDataLines() on each file
     */
    public void setAutoDetectNumMetaDataLines() {
        nMetaDataLines = -1;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String pattern) {
        this.dateFormat = pattern;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public void setTimeFormat(String pattern) {
        this.timeFormat = pattern;
    }

    public String getDateTimeFormat() {
        return dateTimeFormat;
    }

    public void setDateTimeFormat(String pattern) {
        Message.log(Type.VERBOSE, "Set date time format \"" + pattern + "\".");
        this.dateTimeFormat = pattern;
    }

    public String getPathname() {
        return pathname;
    }

    public void setPathname(String pathname) {
        this.pathname = pathname;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    private Charset parseCharset() {
        try {
            return Charset.forName(charset);
        } catch (IllegalArgumentException e) {
            Message.logWarning("Invalid character set, defaulting to UTF-8...");
            // The field is replaced too, so later calls use UTF-8 without a warning. A null name
            // also ends up here.
            charset = "UTF-8";
            return StandardCharsets.UTF_8;
        }
    }

    public int getNumTableHeaderLines() {
        return nTableHeaderLines;
    }

    public void setNumTableHeaderLines(int nTableHeaderLines) {
        this.nTableHeaderLines = nTableHeaderLines;
        // Single headers may be explicitly entered by hand, meaning header=true
        if (nTableHeaderLines != 1) {
            header = false;
        }
    }

    public int getNumSkipLines() {
        return nSkipLines;
    }

    public void setNumSkipLines(int nSkipLines) {
        this.nSkipLines = nSkipLines;
    }

    public String getMissingValueIndicator() {
        return missingValue;
    }

    public void setMissingValueIndicator(String missingValue) {
        this.missingValue = missingValue;
    }

    public String getMetaDataSeparator() {
        return metaDataSeparator;
    }

    public void setMetaDataSeparator(String metaDataSeparator) {
        this.metaDataSeparator = metaDataSeparator;
    }

    public int getExcelSheet() {
        return excelSheet;
    }

    public void setExcelSheet(int excelSheet) {
        this.excelSheet = excelSheet;
    }

    /**
     * Read ALL excel worksheets
     */
    public void setReadAllExcelSheets() {
        this.excelSheet = -1;
    }

    public boolean isSkipEmptyCols() {
        return skipEmptyCols;
    }

    public void setSkipEmptyCols(boolean skipEmptyCols) {
        this.skipEmptyCols = skipEmptyCols;
    }

    public boolean isSingleRowsAreMeta() {
        return singleRowsAreMeta;
    }

    public void setSingleRowsAreMeta(boolean singleRowsAreMeta) {
        this.singleRowsAreMeta = singleRowsAreMeta;
    }

    public boolean isCombineMeta() {
        return combineMeta;
    }

    public void setCombineMeta(boolean combineMeta) {
        this.combineMeta = combineMeta;
    }

    public boolean isFixedWidth() {
        return fixedWidth;
    }

    public void setFixedWidth(boolean fixedWidth) {
        this.fixedWidth = fixedWidth;
    }

    public String getFixedWidths() {
        if (fixedWidths == null) {
            fixedWidths = "";
        }
        return fixedWidths;
    }

    /**
     * @return FixedWidthFields generated from the set widths
     */
    private FixedWidthFields getFixedWidthFields() {
        // Widths are separated by runs of ';', ',' or spaces, so "10, 8;12" gives 10, 8 and 12. A
        // non-numeric entry throws NumberFormatException.
        String[] fwStrs = getFixedWidths().trim().split("[;, ]+");
        int[] widths = new int[fwStrs.length];
        for (int i = 0; i < fwStrs.length; i++) {
            widths[i] = Integer.parseInt(fwStrs[i]);
        }
        return new FixedWidthFields(widths);
    }

    public void setFixedWidths(String fixedWidths) {
        this.fixedWidths = fixedWidths;
    }

    public boolean isAutoSettings() {
        return autoSettings;
    }

    public void setAutoSettings(boolean autoSettings) {
        this.autoSettings = autoSettings;
    }

    /**
     * @param idx
     * @return Filename of file at given index with path prepended, or null if non-existent
     */
    public String getSource(int idx) {
        if (idx < 0 || idx >= getNumFiles()) {
            return null;
        }
        // Names stored under an empty pathname already include their path.
        return pathname + filenames.get(idx);
    }

    public int getNumFiles() {
        return filenames.size();
    }

    public ArrayList<String> getFilenames() {
        return filenames;
    }

    public void setFilenames(String pathname, String[] files) {
        // The path is set before adding, so addFilenames sees the same path and appends the names
        // unchanged.
        this.pathname = pathname;
        this.filenames = new ArrayList<>();
        addFilenames(pathname, files);
    }

    public void addFilename(String file) {
        filenames.add(file);
    }

    public void addFilenames(String path, String[] files) {
        // Check if path is the same and whether we need to add it to every item in the file list
        if (!path.equals(pathname)) {
            // An empty list simply takes the new path.
            if (getNumFiles() == 0) {
                pathname = path;
            } else {
                // Files have different paths, add path to each filename in the old path
                for (int i = 0; i < getNumFiles(); i++) {
                    filenames.set(i, pathname + filenames.get(i));
                }
                pathname = "";
                // Add new path as well
                for (String file : files) {
                    filenames.add(path + file);
                }
                return; // Do not add files again
            }
        }
        for (String file : files) {
            filenames.add(file);
        }
    }

    /**
     * Detects the number of meta data lines from the CSV file.
     *
     * @return true if succeeded
     */
    public boolean autoDetectNumMetaDataLines(int idx) {
        return autoDetectNumMetaDataLines(getSource(idx));
    }

    /**
     * Detects the number of meta data lines from the CSV file.
     *
     * @return true if succeeded
     */
    public boolean autoDetectNumMetaDataLines(String file) {
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            // The mark lets findMostCommonOccurenceInFile reset to the start of the file and count
            // the first line as well.
            br.mark(1000);

            String firstValidString;
            // Reads the first line
            firstValidString = br.readLine();
            if (firstValidString.equals("EC-Lab ASCII FILE")) {
                // Bio-Logic format stores number of header lines on second line: Nb header lines : 72
                String line = br.readLine().substring(18, 22).trim();
                int bioLogicNMetaDataLines = Integer.parseInt(line);
                // One less than the stated count, so the last of those lines is left to be read as
                // the table header line. Example: 72 gives 71 meta data lines.
                nMetaDataLines = bioLogicNMetaDataLines - 1;
            } else {
                // Look for the first (or most common) occurrence of the number of column separators
                nMetaDataLines = findMostCommonOccurenceInFile(br, columnSeparator, 10000, false);
            }
        } catch (Exception e) { // NullPointer... or IOException
            Message.logError(e, "Couldn't auto-detect number of meta data lines in file \"" + file + "\"");
            return false;
        }
        Message.log(Type.VERBOSE, "Number of meta data lines: " + nMetaDataLines);
        return true;
    }

    //// Methods to get the most common text line occurrence. Algorithms could be improved

    /**
     * Read number of column delimiters and return the most common or first one found this
     * many times. For example, 20 lines with 5 columns and 200
     * lines with 6 columns is a typical file with 20 lines of header.
     *
     * @param br
     * @param c          Character to search for
     * @param ignoreLast Whether to ignore the last character on the line (for fixed width files)
     * @return Index of first line
     * @throws IOException
     */
    public static int findMostCommonOccurenceInFile(BufferedReader br, char c, int maxLines, boolean ignoreLast) throws IOException {
        HashMap<Long, Integer> counts = new HashMap<>();
        HashMap<Long, Integer> lines = new HashMap<>(); // Index of first occurrence
        // Make sure there is always an item to avoid exceptions
        lines.put(-1L, -1);
        String line;
        // Rewinds to the mark the caller set, so the first line the caller already read is counted
        // too. The reader must have been marked.
        br.reset();

        for (int i = 0; i < maxLines && (line = br.readLine()) != null; i++) {
            if (ignoreLast && line.length() > 0) {
                line = line.substring(0, line.length() - 1);
            }
            long count = Utils.countOccurrences(line, c);
            if (counts.containsKey(count)) {
                counts.put(count, counts.get(count) + 1);
            } else {
                counts.put(count, 1);
                lines.put(count, i);
            }
        }
        long maximumCount = -1; // Number of occurrences of character
        int maximumLineCount = -1; // Maximum number of lines with given occurrences
        for (Map.Entry<Long, Integer> set : counts.entrySet()) {
            // Counts of zero are skipped, so lines without any separator never win, even when they
            // are the majority. On equal line counts, the first entry met in the map's iteration
            // order is kept.
            if (set.getValue() > maximumLineCount && set.getKey() > 0) {
                maximumCount = set.getKey();
                maximumLineCount = set.getValue();
            }
        }

        // The most common or first one found this many times
        int firstLine = lines.get(maximumCount);

        // If the first line with one separator more comes directly before, use that
        Integer maxPlusOneLine = lines.get(maximumCount + 1);
        if (maxPlusOneLine != null && maxPlusOneLine == firstLine - 1) {
            return maxPlusOneLine;
        }

        return firstLine;
    }

    /**
     * Look for column headers from given lines. Adjusts table column names if
     * there is valid headers.
     * TODO How to ensure unique column names while keeping it as original as possible?
     *
     * @param table
     */
    private void applyTableHeaders(Table table, String[] headerLines) {
        // TODO What if line lengths and delimiter positions vary? E.g. if some lines mention units and others don't, read in a separate file?
        Map<String, Integer> nameCounter = new HashMap<>();
        // Each header line is split at the column separator in step with the columns. startIdx[j]
        // is where the next field of line j begins.
        int[] startIdx = new int[headerLines.length];
        for (int j = 0; j < headerLines.length; j++) {
            startIdx[j] = 0;
        }

        // Read headers
        for (int i = 0; i < table.columnCount(); i++) {
            // Fields from all header lines are joined with spaces, so lines "Time\tVoltage" and
            // "s\tV" give "Time s" and "Voltage V". Each field is prefixed with a space, and the
            // first one is removed below.
            StringBuilder name = new StringBuilder(); // Combine all header lines
            for (int j = 0; j < headerLines.length; j++) {
                // A line with fewer fields than the table has columns adds nothing to the
                // remaining columns.
                if (startIdx[j] < headerLines[j].length()) {
                    int endIdx = headerLines[j].indexOf(this.columnSeparator, startIdx[j]);
                    if (endIdx == -1) {
                        endIdx = headerLines[j].length(); // Last column: to the line end (a carriage return is cleaned later)
                    }
                    name.append(' ').append(headerLines[j].substring(startIdx[j], endIdx));
                    startIdx[j] = endIdx + 1;
                }
            }

            // A length of 1 or less means no line contributed a field, so the column keeps the
            // name the parser gave it.
            if (name.length() > 1) {
                // Ensure unique column names (no duplicates): Append a dash and a counter
                Integer count = nameCounter.get(name.toString().toLowerCase());
                if (count == null) {
                    nameCounter.put(name.toString().toLowerCase(), 1);
                } else {
                    count++;
                    nameCounter.put(name.toString().toLowerCase(), count);
                    name.append("-").append(count);
                }
                // substring(1) drops the leading space added before the first field.
                table.column(i).setName(name.substring(1));
            } else {
                Message.log(Type.VERBOSE, "No table header found for column " + i + "!");
            }
        }
    }

    /**
     * @return Whether successfully edited
     */
    @Override
    public boolean edit() throws EdelweissException {
        // If there are no files yet, choose filename first by opening the bigger dialog
        DataLoader loader = DataLoaderDialog.getDataLoader(shell, this, getNumFiles() == 0);
        if (loader == null) {
            return false; // User cancelled
        }
        copyFrom(loader);
        // Settings may have changed, so frames buffered under the old settings are dropped.
        clearDataFrameBuffer(); // Clear buffered data frames
        return super.edit();
    }

    /**
     * Load the data, asking for files first if none are set.
     *
     * @throws EdelweissException
     */
    @Override
    public void performAll() throws EdelweissException {
        resetOutput();
        if (getNumFiles() == 0) {
            // If nothing is selected, ask for filenames
            if (!pickFilename()) {
                // User cancelled file selection
                throw new NonCriticalException("File loading cancelled.");
            }
        }
        perform();
        Message.log(Type.INFO, "Data loader done.");
    }

    @Override
    protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) {
        // Loading is not done per input node; perform reads all files at once.
        return null;
    }

    protected void perform() throws ActionException, NonCriticalException {
        // All input files must have been modified before the expiry date
        if (!allFilesModifiedBeforeExpiry()) {
            throw new ActionException("Data loading could not be completed.");
        }

        ArrayList<DataFrame> dfs = null;
        dfs = readDataFrames();

        // Nothing is added to the project when no frame was read; the output origin is updated
        // either way.
        if (dfs != null && !dfs.isEmpty()) {
            addOutput(addDataFramesToProject(dfs));
        }
        updateOutputOrigin();
    }

    private ArrayList<DataFrame> readDataFrames() throws ActionException, NonCriticalException {
        ProcessingDialog pd = new ProcessingDialog(shell, "Loading", "Loading table(s)...", iconID);
        StringBuilder errorMessage = new StringBuilder();
        ArrayList<DataFrame> dfs = new ArrayList<>();

        // Rejects a second load on this loader while one runs. The flag is cleared by the loading
        // thread, on cancel, or on error.
        if (loadingOngoing) { // Check only once
            throw new ActionException("Data loading already ongoing.");
        }
        loadingOngoing = true;
        // Reading runs on a separate thread while the processing dialog runs on this one. The
        // thread fills dfs and errorMessage, and they are only read here after the dialog has
        // closed.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // A finished buffer is used directly. If buffering is still running, this
                    // waits and uses the buffer when buffering ends in time; otherwise the files
                    // are read again.
                    if (hasDataFrameBuffer() || (bufferingOngoing && waitForDataFrameBuffering(pd))) {
                        // Load stored data frames from buffer
                        loadDataFrameBuffer(dfs);
                    } else {
                        // If buffer was initiated but we didn't get the buffer, read tables
                        readTables(dfs, pd, errorMessage);
                    }
                    // Cleared before buffering starts, because storeDataFrameBuffer drops the
                    // buffer while loadingOngoing is set.
                    loadingOngoing = false;
                    pd.closeAsync(display);
                    if (storeDfBuffer) {
                        storeDataFrameBuffer(dfs);
                    }
                } catch (Exception e) {
                    loadingOngoing = false;
                    pd.closeAsync(display);
                    Message.showAndLogErrorAsync(display, shell, e, "Error loading tables from file.");
                }
            }
        };
        thread.start();

        // Open progress/message dialog until done. If cancelled, make it throw an exception
        if (pd.open()) {
            thread.interrupt();
            loadingOngoing = false;
            throw new NonCriticalException("File loading aborted.");
        }
        // Loading done
        if (!errorMessage.isEmpty()) {
            errorMessage.insert(0, "The following files did not load correctly:\n");
            Message.showAndLog(shell, Type.ERROR, errorMessage.toString());
        } else if (dfs.isEmpty()) {
            Message.showAndLog(shell, Type.WARNING,
                               "Loading finished without errors, but no data was read. Please adjust the settings by editing the data loader action, or by " +
                               "using 'Load tables (advanced)'.");
        } else {
            Message.log(Type.INFO, "Data loaded successfully!");
        }
        return dfs;
    }

    private ArrayList<DataTreeNode> addDataFramesToProject(ArrayList<DataFrame> dfs) {
        Project project = workflow.getProject();
        ArrayList<DataTreeNode> nodes = new ArrayList<DataTreeNode>();
        DataTreeNode location = DataTreeNode.getLocation(getFirstInput());
        for (DataFrame df : dfs) {
            nodes.add(project.addDataFrame(df, location));
        }
        return nodes;
    }

    /**
     * Copy all loaded data frames by cloning them (which includes a fresh table metadata frame clone)
     * and column metadata.
     * For creating a buffer for fast multi-step loading.
     */
    protected void storeDataFrameBuffer(ArrayList<DataFrame> dfs) {
        try { // Clone each data frame and add it to the buffer
            // Set first, so a load that starts now waits for this buffer instead of reading the
            // files.
            bufferingOngoing = true;
            Message.log(Type.VERBOSE, "Storing " + dfs.size() + " dataframes in buffer... ");
            ArrayList<DataFrame> buffer = new ArrayList<DataFrame>();
            for (DataFrame df : dfs) {
                // A new load has started, so all frames are unmarked and nothing is kept.
                if (loadingOngoing) {
                    for (DataFrame d : dfs) {
                        d.setHasBuffer(false);
                    }
                    throw new ActionException("Loading already ongoing. Discarding buffer.");
                }
                try { // Catch exceptions to avoid that buffering crashes the whole program.
                    // For example, if a dataframe gets deleted by the user during buffering, this might lead to a NPE
                    Message.log(Type.VERBOSE, "Buffering dataframe " + df.getTitle());
                    // The copy goes into the buffer and the original is handed out, so the
                    // buffered frames are never the ones already shown.
                    DataFrame copy = new DataFrame(df); // Store a complete copy
                    buffer.add(copy);
                    // Register data loader with the copy and with original
                    copy.setDataLoader(this, df.getDataLoaderIdx());
                    df.setHasBuffer(true); // Mark buffered
                } catch (Exception e) {
                    Message.logError(e, "Couldn't store dataframe buffer for " + df.getTitle());
                }
            }
            // Assigned only after all copies are made, so hasDataFrameBuffer is never true for a
            // partly built buffer.
            dfBuffer = buffer;
            bufferingOngoing = false;
            Message.log(Type.VERBOSE, "Dataframe buffering complete! (" + dfBuffer.size() + " dataframes.)");
        } catch (Exception e) {
            bufferingOngoing = false;
            Message.logError(e, "Couldn't store dataframe buffer.");
        }
    }

    /**
     * Load data frames from buffer by adding them to existing ones.
     */
    protected void loadDataFrameBuffer(ArrayList<DataFrame> dfs) {
        if (dfBuffer == null) {
            return; // Do nothing
        }
        Message.log(Type.VERBOSE, "Loading dataframes from buffer...");
        // Buffered frames are handed out once and the buffer is cleared. A new buffer is then
        // copied from these frames after loading.
        dfs.addAll(dfBuffer);
        clearDataFrameBuffer();
    }

    /**
     * True while buffering is ongoing; the buffer may not be accessed in this case.
     */
    public boolean isBufferingOngoing() {
        return bufferingOngoing;
    }

    protected boolean waitForDataFrameBuffering(ProcessingDialog pd) throws InterruptedException {
        pd.setMessageAsync("Buffering table data...");
        ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor();
        // Checks bufferingOngoing once per second, first after one second, and shuts the executor
        // down once it is false.
        exec.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {

                try {
                    Message.log(Type.VERBOSE, "Checking for ongoing buffering...");
                    if (!bufferingOngoing) {
                        // Buffering completed
                        Message.log(Type.VERBOSE, "Buffering was completed, continuing...");
                        pd.setMessageAsync("Buffering was completed, continuing...");
                        exec.shutdown();
                    }
                } catch (Exception e) {
                    Message.showAndLogErrorAsync(display, shell, e,
                                                 "An error occurred while waiting for data buffering.");
                    exec.shutdown();
                    pd.closeAsync(display);
                }
            }
        }, 1, 1, TimeUnit.SECONDS);
        // True if buffering ended within one hour. On timeout it is false and the files are read
        // again.
        return exec.awaitTermination(1, TimeUnit.HOURS);
    }

    public void clearDataFrameBuffer() {
        dfBuffer = null;
    }

    public boolean hasDataFrameBuffer() {
        if (dfBuffer != null) {
            return true;
        }
        return false;
    }

    /**
     * @return Dialog to select file(s), starting in the given path.
     */
    public static FileDialog createFileDialog(String path) {
        // The two arrays match by position, 11 filters to 11 names. The first filter lists the
        // same extensions as isSupportedFormat.
        return GUIUtils.createFileDialog(shell, SWT.OPEN | SWT.MULTI, "Load data from files", "", path,
                                         new String[]{"*.txt;*.csv;*.tsv;*.tab;*.dat;*.xlsx;*.cdd;*.mpr;*.mpt;*.dcd;*.crv;*.nox;*.lvm",
                                                      "*.txt;*.csv;*.tsv;*.tab;*.dat", "*.xlsx", "*.cdd", "*.mpr",
                                                      "*.mpt", "*.dcd", "*.crv", "*.nox",
                                                      "*.lvm", "*.*"},
                                         new String[]{"All supported file formats", "Text data file", "Excel spreadsheet",
                                                      "CompreDriveControl raw data", "EC-lab raw file", "EC-lab text file",
                                                      "Detachem data", "Origalys curve", "Nova data", "LabVIEW measurement",
                                                      "Any file"}, true);
    }

    /**
     * Prompt user for files and set the path and file names.
     *
     * @return Whether files were picked
     */
    public boolean pickFilename() {
        FileDialog fd = createFileDialog("");
        String absoluteFilename = fd.open();
        if (absoluteFilename == null) { // User cancelled :(
            return false;
        }
        String[] multiFiles = fd.getFileNames();

        // The separator is appended because getSource joins pathname and name directly.
        setFilenames(fd.getFilterPath() + File.separator, multiFiles);
        Message.log(Type.VERBOSE, "Picked file(s): " + pathname + "; absoluteFilename=\"" + absoluteFilename + "\"");

        if (autoSettings) {
            // Settings come from the first file for which detection fully succeeds.
            autoDetectSettings();
        }
        return true;
    }

    public void clearFilenames() {
        filenames = new ArrayList<>();
        pathname = "";
    }

    /**
     * @return True if all input files were last modified before the expiry, false otherwise
     */
    public boolean allFilesModifiedBeforeExpiry() {
        for (int i = 0; i < getNumFiles(); i++) {
            // Stops at the first file that fails the check. An empty file list gives true.
            if (!MainWindow.lm.fileLastModifiedBeforeExpiry(getSource(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String print() throws EdelweissException {
        // For one file, print its name; for more, show the count
        if (getNumFiles() == 1) {
            // A name added under a different path includes that path.
            return filenames.get(0);
        }
        return pathname + "(" + getNumFiles() + " files)";
    }

    @Override
    public String inputDescription() {
        return "Only one input allowed: Location for loaded data.";

    }

    /**
     * Registers this data loader with each output data frame, using the output index as file index.
     * Used after removing an action from a workflow to restore correspondence.
     */
    public void updateDataLoaderForOutput() {
        // Assumes output i came from file i, which holds when every file gave exactly one frame.
        for (int i = 0; i < output.size(); i++) {
            output.get(i).getDataFrame().setDataLoader(this, i);
        }
    }
}
