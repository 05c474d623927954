package com.bribemex.edelweiss.workflow.table.loading;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.HttpException;
import com.bribemex.edelweiss.exception.NonCriticalException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.ProcessingDialog;
import com.bribemex.edelweiss.gui.dialog.table.DatabaseLoaderDialog;
import com.bribemex.edelweiss.workflow.Workflow;
import com.bribemex.edelweiss.workflow.table.DataLoader;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;

/**
 * Data loader to load data from a database via SQL query.
 * 
 *
 */
public class DatabaseLoader extends DataLoader {
	
	private static final long serialVersionUID = 7534842288475632926L;

	/** The protocol part of the JDBC connection URL. */
	public String protocol;
	
	/** The host part of the JDBC connection URL. */
	public String host;
	
	/** The port part of the JDBC connection URL. Can be empty if the default port is used. */
	public String port;
	
	/** The name of the database part of the JDBC connection URL. */
	public String database;
	
	/** The name of the database table. */
	public String tableName;
	
	/** The columns to select from the table. Default: "*". */
	public String select;
	
	/** Additional parts of the SQL query, e.g. a "where" clause. Can be empty. */
	public String extra;
	
	/** The database user name. */
	public String user;
	
	/** The password of the database user. */
	public String pass;
	
	/** A DatabaseLoader containing the last settings used to prefill the dialog. */
	private static DatabaseLoader defaultLoader = null;

	/**
	 * Constructor.
	 * Sets the icons ID and initializes the loaders properties.
	 * 
	 * @param workflow The workflow the loader belongs to.
	 * @param location Location for loaded data.
	 */
	public DatabaseLoader(Workflow workflow, DataTreeNode location) {
		super(workflow, location);
		setIcon(Icons.ID.CLOUD_IMPORT);
		// Fields are copied from the last edited loader if there is one, otherwise set to fixed
		// defaults.
		initDefault();
	}

	/**
	 * Copy constructor. Creates a new DatabaseLoader as a copy of the passed DatabaseLoader.
	 *
	 * @param other The DatabaseLoader to copy.
	 */
	public DatabaseLoader(DatabaseLoader other) {
		super(other);
		copyFrom(other);
	}

	/**
	 * Creates a copy of the DatabaseLoader.
	 * 
	 * @return A new DatabaseLoader as a copy of this.
	 */
	@Override
	public DatabaseLoader copy() {
		return new DatabaseLoader(this);
	}

	/**
	 * Copy the values from the passed DatabaseLoader.
	 * 
	 * @param other The DatabaseLoader to copy from.
	 */
	private void copyFrom(DatabaseLoader other) {
		super.copyFrom(other);
		// A null source resets to defaults. initDefault calls back here only with a non-null
		// defaultLoader, so the recursion stops.
		if (other == null) {
			initDefault();
		} else {
			protocol = other.protocol;
			host = other.host;
			port = other.port;
			database = other.database;
			tableName = other.tableName;
			select = other.select;
			extra = other.extra;
			user = other.user;
			pass = other.pass;
		}
	}

	/**
	 * Initializes the DatabaseLoader properties. If the defaultLoader is not yet defined as a previously used database loader,
	 * the default properties will be set, otherwise it will be initialized from the defaultLoader.
	 */
	@Override
	public void initDefault() {
		if (defaultLoader == null) {
			// Initial defaults: MySQL protocol, all columns selected, and everything else empty.
			protocol = "jdbc:mysql:";
			host = "";
			port = "";
			database = "";
			tableName = "";
			select = "*";
			extra = "";
			user = "";
			pass = "";
		} else {
			// This also copies the base-class state of defaultLoader, because copyFrom calls
			// super.copyFrom first.
			copyFrom(defaultLoader);
		}
	}

	/**
	 * Open the {@link DatabaseLoaderDialog} to change the DatabaseLoaders properties.
	 * 
	 * @return False if the dialog was canceled and true otherwise.
	 * @throws EdelweissException If error.
	 */
	@Override
	public boolean edit() throws EdelweissException {
		// Returns null when the dialog is cancelled, otherwise a loader holding the entered
		// settings.
		DatabaseLoader action = DatabaseLoaderDialog.getDatabaseLoader(shell, this);

		if (action == null) {
			return false;
		} else {
			copyFrom(action);
			// Without clearing, the next run would return the DataFrame buffered under the old
			// settings.
			clearDataFrameBuffer();
			addEditEvent();
			// A copy is stored so that later edits to this loader do not change the defaults given
			// to new loaders.
			defaultLoader = copy();
			return true;
		}
	}

	/**
	 * Performs the action, where everything is done at once.
	 * 
	 * @throws HttpException If error.
	 */
	@Override
	public void performAll() throws HttpException, NonCriticalException, ActionException {
		Message.log(Message.Type.VERBOSE, "Database loader start...");
		resetOutput();

		// read the table and add it to the workflow
		ArrayList<DataFrame> dfs = readDataFrame();
		// loadTable adds at most one DataFrame. The list is empty after a load error, and then no
		// output is stored.
		if (!dfs.isEmpty()) {
			storeOutput(workflow.getProject().addDataFrame(dfs.get(0), getFirstInput()));
		}

		updateOutputOrigin();
		Message.log(Message.Type.INFO, "Database loader done.");
	}

	/**
	 * Creates a {@link ProcessingDialog} and creates a thread to {@link #loadTable}.
	 * 
	 * @return The read table/package.
	 * @throws ActionException If a {@link DataLoader} is already reading a table.
	 * @throws NonCriticalException If the table loading is aborted.
	 */
	private ArrayList<DataFrame> readDataFrame() throws NonCriticalException, ActionException {
		final ProcessingDialog pd = new ProcessingDialog(shell, "Loading", "Loading table from database...",
				iconID);
		final ArrayList<DataFrame> dfs = new ArrayList<>();
		
		// A second read on this loader fails while the first is still running.
		if (loadingOngoing) {
			throw new ActionException("Data loading from database already ongoing.");
		} else {
			loadingOngoing = true;
		}

		// load the table in a new thread
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					// A buffered DataFrame is used first. If buffering is still running, the wait
					// decides; when it returns false, the database is queried.
					if (hasDataFrameBuffer()
							|| (isBufferingOngoing() && waitForDataFrameBuffering(pd))) {
						// has a buffered DataFrame or was recently buffering
						loadDataFrameBuffer(dfs);
					} else {
						// read table
						loadTable(dfs);
					}
					// The flag is cleared before the dialog closes, so a new load can start as
					// soon as pd.open returns.
					loadingOngoing = false;
					pd.closeAsync(display);
					if(storeDfBuffer) {
						storeDataFrameBuffer(dfs);
					}
				} catch (Exception e) {
					// The error is shown on the UI thread. dfs stays empty because loadTable adds
					// only after a complete read.
					loadingOngoing = false;
					pd.closeAsync(display);
					Message.showAndLogErrorAsync(display, shell, e,
							"Error loading table from database.");
				}
			}
		};
		thread.start();
		
		// open the dialog until it's closed
		if(pd.open()) {
			loadingOngoing = false;
			throw new NonCriticalException("Database loading aborted.");
		}
		return dfs;
	}

	/**
	 * Loads the table and sets the meta data.
	 *
	 * @param dfs The list to add the loaded {@link DataFrame} to.
	 * @throws SQLException If error creating the connection or executing the SQL query.
	 */
	private void loadTable(ArrayList<DataFrame> dfs) throws SQLException {

		// create URL
		String url = createURL();

		// create connection
		Message.log(Message.Type.INFO, "Connecting to \"" + url + "\"...");
		// Try-with-resources closes the result set, statement and connection in reverse order,
		// even on exceptions.
		try (Connection con = DriverManager.getConnection(url, user, pass)) {
			Message.log(Message.Type.VERBOSE, "Database connection to \"" + url + "\" established!");

			// create statement
			try (Statement stmt = con.createStatement()) {
				Message.log(Message.Type.VERBOSE, "Statement created!");

				// create query
				String query = createQuery(select, tableName, extra);
				
				// execute query and store result in table
				try (ResultSet results = stmt.executeQuery(query)) {
					Message.log(Message.Type.VERBOSE, "Query \"" + query + "\" executed!");

					// All result rows are read into an in-memory table named after tableName.
					Table table = Table.read().db(results, tableName);
					DataFrame df = new DataFrame(table, DataFrame.Type.RAW);
					DataFrame meta = new DataFrame(DataFrame.Type.META);
					// The meta data records the URL and query; user and password are not included.
					meta.addColumn(StringColumn.create("Source URL", url));
					meta.addColumn(StringColumn.create("SQL query", query));
					df.setTableMetaData(meta);
					dfs.add(df);
				}
			}
		}
	}

	/**
	 * Creates the URL for the database connection.
	 *
	 * @return The URL for the database connection.
	 */
	private String createURL() {
		return protocol + "//" + host + (port.isBlank() ? "" : ":" + port) + "/" + database;
	}
	
	/**
	 * Creates the SQL query.
	 *
	 * @param select The columns to select.
	 * @param tableName The name of the table to query from.
	 * @param extra Additional parts of the query.
	 * @return The SQL query.
	 */
	public static String createQuery(String select, String tableName, String extra) {
		// The parts are inserted verbatim. Example: ("*", "samples", "where id > 5") gives "select
		// * from samples where id > 5"; with an empty extra the query ends in a space.
		return "select " + select + " from " + tableName + " " + extra;
	}

	/**
	 * Not used, returns null.
	 */
	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) {
		return null;
	}

	/**
	 * Returns the Action as text.
	 */
	@Override
	public String print() {
		return "Database table " + tableName;
	}
	
	/**
	 * Describes the allowed input: only the location for loaded data.
	 */
	@Override
	public String inputDescription() {
		return "Only one input allowed: Location for loaded data.";
	}
}
