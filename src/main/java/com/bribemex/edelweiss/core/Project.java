/*
 * Holds a project's data tree, workflow, creation details and named text variables, and handles
 * adding, duplicating, querying, saving and loading its nodes. Saving builds a zip in the system
 * temp directory and then copies it to the project's filename. The first entry, "project", holds
 * the serialized Project object, and each DataFrame follows as its own entry. Loading fills an
 * existing Project from that first entry, checks the file version, then reads the remaining
 * entries by frame ID and refreshes plot column selections. Text is evaluated by replacing
 * %VAR[name] tokens with variable values, then applying frame- or column-specific substitution.
 */
package com.bribemex.edelweiss.core;

import com.bribemex.edelweiss.exception.UnknownTypeError;
import com.bribemex.edelweiss.exception.VersionException;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.Settings;
import com.bribemex.edelweiss.workflow.Workflow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serial;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Project class for the whole structure underlying the GUI, as well as the workflow.
 *
 */
public class Project implements Serializable {
	
	@Serial
	private static final long serialVersionUID = -720656521211504897L;
	/**
	 * Transient, so it is not stored in the file; readFromFile sets it to the path that was
	 * loaded.
	 */
	private transient String filename;
    private DataTree dataTree;
    private Workflow workflow;
    private String createdByUser;
    private Instant createdTime;
    private boolean unsavedChanges;
    protected final static String projectMainFile = "project";
    /**
     * Stamped into every saved file. On load, a lower version of at least 4 is upgraded, a version
     * below 4 is rejected, and a higher version only triggers a warning.
     */
    protected final static int latestFileVersion = 10;
    /**
     * The version the loaded file was written with; it is reset to latestFileVersion on save or
     * upgrade.
     */
    private int currentFileVersion;
    private ELNUploader elnUploader;
	/**
	 * Name-to-value map for %VAR[name] substitution. It is serialized with the project and emptied
	 * by reset().
	 */
	private HashMap<String, String> variables;


    public Project() {
		super();
		resetToDefault();
	}
	
	/**
	 * Built through copyFrom, so this project shares the other's tree, workflow, uploader and
	 * variables map rather than owning copies.
	 */
	public Project(Project other) {
		super();
		copyFrom(other);
	}
	
	private void resetToDefault() {
		filename = "";
		this.dataTree = new DataTree();
		// The new workflow is given this project.
		this.workflow = new Workflow(this);
		unsavedChanges = false;
		createdByUser = Settings.userName;
		createdTime = Instant.now();
		currentFileVersion = latestFileVersion;
		elnUploader = null;
		variables = new HashMap<>();
	}
	
	/**
	 * Copies all fields from another project.
	 * @param other the project to copy from
	 */
	public void copyFrom(Project other) {
		// Every field is assigned by reference, and the transient filename is copied too. A null
		// variables map is replaced by an empty one, so storeVariable and evaluateVariables never
		// see null here.
		this.filename = other.filename;
		this.dataTree = other.dataTree;
		this.workflow = other.workflow;
		this.unsavedChanges = other.unsavedChanges;
		this.createdByUser = other.createdByUser;
		this.createdTime = other.createdTime;
		this.currentFileVersion = other.currentFileVersion;
		this.elnUploader = other.elnUploader;
		this.variables = other.variables;
		if(this.variables == null) this.variables = new HashMap<>();
	}
	
	/**
	 * Weak reset: replaces the dataTree with an empty one and clears all variables.
	 */
	public void reset() {
		// Only the tree and variables are reset; the workflow, filename and creation details stay.
		this.dataTree = new DataTree();
		clearVariables();
	}
	
	/**
	 * @return the dataTree
	 */
	public DataTree getDataTree() {
		return dataTree;
	}
	
    public String getFilename() {
		return filename;
	}
    
    public void setFilename(String fn) {
    	filename = fn;
    }
    
    public boolean hasFilename() {
    	// Null and the empty string, which a fresh project starts with, both count as having no
    	// filename.
    	if(filename != null && !filename.isEmpty()) return true;
    	return false;
    }
    
    public boolean hasUnsavedChanges() {
		return unsavedChanges;
	}
	public void setUnsavedChanges(boolean unsaved) {
		this.unsavedChanges = unsaved;
	}
	
	//actions:
	
	private DataTreeNode getExpandLocation(DataTreeNode location) {
		// The location is resolved through DataTreeNode.getLocation, and a non-null result is
		// marked expanded before the caller adds a child to it.
		location = DataTreeNode.getLocation(location);
		if(location != null) location.setExpanded(true);
		return location;
	}

    public DataTreeNode addFolder(String title) {
    	return dataTree.addFolder(new Folder(title));
    }

    public DataTreeNode addFolder(String title, DataTreeNode location) {
    	location = getExpandLocation(location);
    	// A location that resolves to null falls back to adding the folder at the root of the data
    	// tree.
    	if(location == null) return addFolder(title);
    	return location.addFolder(new Folder(title));
    }

    public DataTreeNode addEmptyDataFrame(String title, DataTreeNode location) {
    	DataFrame df = new DataFrame(title, DataFrame.Type.RAW);
    	return addDataFrame(df, location);
    }
    
    public DataTreeNode addDataFrame(DataFrame df, DataTreeNode location) {
    	// Unlike addFolder, there is no root fallback here, so the location must resolve to a
    	// non-null node.
    	return getExpandLocation(location).addDataFrame(df);
    }

    public DataTreeNode addPlot(Plot plot, DataTreeNode location) {
    	return getExpandLocation(location).addPlot(plot);
    }
    
    public DataTreeNode addNote(Note note, DataTreeNode location) {
    	return getExpandLocation(location).addNote(note);
    }

    public DataTreeNode addPlotCode(EditablePlotCode code, DataTreeNode location) {
    	return getExpandLocation(location).addPlotCode(code);
    }

    public DataTreeNode addNewNote(String title, DataTreeNode location) {
    	return getExpandLocation(location).addNote(new Note(title));
    }
    
    public DataTreeNode addNewPlotCode(Plot plot, DataTreeNode location) {
    	return getExpandLocation(location).addPlotCode(new EditablePlotCode(plot));
    }
    
    public DataTreeNode addDuplicateNode(DataTreeNode node) {
    	// The duplicate is placed under the same parent as the original.
    	return addDuplicateNode(node, node.getParentNode());
    }
    
    /**
     * Data frames, plots, notes and plot code are copied through their copy constructors and
     * attached at location. A folder is recreated by title, and its children are duplicated
     * recursively into it, copying the whole subtree. Any other node type raises UnknownTypeError.
     */
    public DataTreeNode addDuplicateNode(DataTreeNode node, DataTreeNode location) {
    	if(node.isDataFrame()) {
    		return addDataFrame(new DataFrame(node.getDataFrame()), location);
    	}
    	if(node.isPlot()) {
    		return addPlot(new Plot(node.getPlot()), location);
    	}
    	if(node.isFolder()) {
    		// The folder must exist before the recursive calls, because it is their target
    		// location.
    		DataTreeNode newFolder = addFolder(node.getTitle(), location);
    		for(DataTreeNode child : node.getChildren()) {
    			addDuplicateNode(child, newFolder);
    		}
    		return newFolder;
    	}
    	if(node.isNote()) {
    		return addNote(new Note(node.getNote()), location);
    	}
    	if(node.isPlotCode()) {
    		return addPlotCode(new EditablePlotCode(node.getPlotCode()), location);
    	}
    	throw new UnknownTypeError("Unknown node type of "+node.getTitle());
	}
    
    /**
     * A null node is ignored.
     */
    public static void removeNode(DataTreeNode node) {
    	if(node != null) {
        	node.remove();
        }
    }
    
    //data structure queries:
    
    public ArrayList<DataTreeNode> getAllNodes() {
    	return dataTree.getAllNodes();
    }
    
    private ArrayList<DataFrame> getAllDataFrames() {
    	return getAllDataFrames(false);
    }
    
    /**
     * Gets a list of all DataFrames in this project, as collected by each DataFrame node.
     * @param includeMetaDataFrame If true, meta DataFrames are included as well.
     * @return A list of all DataFrames referenced in this Project.
     */
    private ArrayList<DataFrame> getAllDataFrames(boolean includeMetaDataFrame) {
    	ArrayList<DataTreeNode> nodes = getAllNodes();
    	ArrayList<DataFrame> dataframes = new ArrayList<>();
    	for(DataTreeNode node : nodes){
    		if(node.isDataFrame()) {
				// Each DataFrame node adds its frames through addToArrayList, which receives the
				// includeMetaDataFrame flag.
				node.getDataFrame().addToArrayList(dataframes, includeMetaDataFrame);
			}
    	}
    	return dataframes;
    }
    
    public ArrayList<DataTreeNode> getAllDataFrameNodes() {
    	ArrayList<DataTreeNode> nodes = getAllNodes();
    	ArrayList<DataTreeNode> dataframes = new ArrayList<>();
    	for(DataTreeNode node : nodes) {
    		if(node.isDataFrame()) {
    			dataframes.add(node);
    		}
    	}
    	return dataframes;
    }
    
    public ArrayList<Plot> getAllPlots() {
    	ArrayList<DataTreeNode> nodes = getAllNodes();
    	ArrayList<Plot> plots = new ArrayList<>();
    	for(DataTreeNode node : nodes){
    		if(node.isPlot()) {
    			plots.add(node.getPlot());
    		}
    	}
    	return plots;
    }

    
    public DataTreeNode findNodeByID(int id) {
    	return dataTree.findNodeByID(id);
    }
    
    /**
     * Linear search that returns the first frame with a matching ID, or null if there is none.
     */
    public static DataFrame findDataFrameByID(ArrayList<DataFrame> dataframes, int id) {
    	for(DataFrame df : dataframes) {
			if(df.getID() == id) return df;
		}
    	return null;
    }
    
    //read/write:
    
    public boolean writeToFile(StringBuilder errorMessage, String newFilename) throws IOException {
    	// The project is written to a fixed name in the temp directory and copied to the
    	// destination only after the zip streams are closed. A failure while writing therefore
    	// does not touch the existing file at the destination.
    	String tempfilename = new File(System.getProperty("java.io.tmpdir"), projectMainFile).getPath();
    	// Set before serialization so the saved object records the latest version.
    	currentFileVersion = latestFileVersion;
        ArrayList<DataFrame> dataframes = getAllDataFrames();
        try (FileOutputStream fos = new FileOutputStream(tempfilename);
		ZipOutputStream zos = new ZipOutputStream(fos, Charset.forName("UTF-8"));)
        {
        	Message.log(Message.Type.VERBOSE, "Writing project to "+tempfilename+"...");
        	// This must be the first entry, because readFromFile reads the first entry as the
        	// Project object without checking its name.
        	zos.putNextEntry(new ZipEntry(projectMainFile));
        	try (ObjectOutputStream oos = new ObjectOutputStream(zos);) {
        		oos.writeObject(this);
                // A failed frame write returns false before the copy step, so neither the
                // destination file nor filename changes; the details are in errorMessage.
                if(!writeDataFramesToFile(zos, dataframes, errorMessage)){
                	return false;
                }
        	}
        	
        }
        // Null keeps the current filename, as for a plain save; a non-null value saves under a new
        // name.
        if(newFilename != null) {
        	setFilename(newFilename);
        }
        Message.log(Message.Type.VERBOSE, "Copying temporary save file to "+filename+"...");
        Path tempfile = Path.of(tempfilename);
        Path destination = Path.of(filename);
        // An existing file at the destination is overwritten, and the temp file is removed
        // afterwards.
        Files.copy(tempfile, destination, StandardCopyOption.REPLACE_EXISTING);
        Files.delete(tempfile);
        Message.log(Message.Type.VERBOSE, "Project save complete!");
        return true;
    }
    
    /**
     * Fills the given project in place instead of returning a new one, so p shares the objects
     * deserialized from the file.
     */
    public static boolean readFromFile(Project p, String filename, StringBuilder errorMessage) throws IOException, VersionException, ClassNotFoundException, InterruptedException {
    	Message.log(Message.Type.INFO, "Loading project from file \""+filename+"\"...");
        try (FileInputStream fis = new FileInputStream(filename);
		ZipInputStream zis = new ZipInputStream(fis, Charset.forName("UTF-8"));)
        {
        	zis.getNextEntry();

			ObjectInputStream ois = new ObjectInputStream(zis);
			// Only classes under the listed packages, java.*, and the single RGB class may be
			// deserialized; the trailing !* rejects every other class.
			ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("com.bribemex.edelweiss.**;tech.tablesaw.plotly.**;org.eclipse.swt.graphics.RGB;java.**;!*"));
        	Project topNode = (Project)ois.readObject();
        	p.copyFrom(topNode);
        	// Filename is transient and must be set here; the stored unsaved flag is cleared
        	// because the loaded state matches the file.
        	p.filename = filename;
            p.unsavedChanges = false;
            // initAfterRead receives the live project p, not the deserialized topNode.
            p.workflow.initAfterRead(p);
            zis.closeEntry();

			// The version is checked only after deserialization. For example, with latest 10 and
			// file 12, the project still loads, a warning goes into errorMessage, and the field
			// stays 12 until the next save resets it.
			if(p.currentFileVersion > latestFileVersion){
				Message.logWarning("The project file "+filename+" was saved with a newer Edelweiss version: "+
						"(Edelweiss project v"+latestFileVersion+" / File project v"+p.currentFileVersion+
						"). Please update to the latest version of Edelweiss. ");
				errorMessage.append(" The project file was saved with a newer Edelweiss version. It is recommended to " +
						"update Edelweiss to the latest version.");
			}else if(p.currentFileVersion < latestFileVersion){
				Message.logWarning("The project file "+filename+" was saved with an older version of Edelweiss. "+
						"The file format will be updated the next time it is saved. (Program v"+latestFileVersion+
						"/File v"+p.currentFileVersion+").");
				p.updateFileVersion();
			}
            // The returned result reflects only whether the data frames were read successfully.
            boolean success = p.readDataFramesAndUpdateLinks(zis);

			return success;
        }
    }

	private void updateFileVersion() throws VersionException {
		if(currentFileVersion < 4){
			throw new VersionException("Project file format is outdated and can only be loaded with an early " +
					"Edelweiss beta version!");
		}
		currentFileVersion = latestFileVersion;
		Message.log(Message.Type.INFO, "File format will be updated to v"+currentFileVersion);
	}
    
    /**
     * Meta frames are included, so entries written for them can be matched. Each remaining entry
     * name is parsed as a frame ID, and the matching frame reads its data from that entry. Only
     * IOException is caught: a non-integer name or an ID with no frame propagates out.
     */
    private boolean readDataFramesAndUpdateLinks(ZipInputStream zis) throws IOException {
    	boolean success = true;
    	ArrayList<DataFrame> dataframes = getAllDataFrames(true);
        ZipEntry entry = zis.getNextEntry();
        while(entry != null) {
            try{
            	int id = Integer.parseInt(entry.getName());
                DataFrame df = findDataFrameByID(dataframes, id);
                df.readData(zis);
            }catch(IOException e) {
            	Message.logError(e, "Error reading DataFrame in project.");
            	success = false;
            }
            zis.closeEntry();
            entry = zis.getNextEntry();
        }
        // Plots are refreshed only after every frame has read its data, using the full list that
        // includes meta frames.
        ArrayList<Plot> plots = getAllPlots();
        for(Plot plot : plots) {
        	plot.updateColumnSelections(dataframes);
        }
        return success;
    }
    
    /**
     * Each frame writes its own zip entry. A failure on one frame does not stop the others, and
     * every error message is appended to errorMessage, separated by blank lines.
     */
    private boolean writeDataFramesToFile(ZipOutputStream zos, ArrayList<DataFrame> dataframes, StringBuilder errorMessage) {
    	boolean success = true;
        for(DataFrame df : dataframes) {
        	try{
        		df.writeTableAsNewEntry(zos);
        	}catch(IOException e) {
				String message = "Error writing DataFrame \""+df.getTitle()+"\".";
        		Message.logError(e, message);
        		errorMessage.append(message).append(' ').append(e.getMessage()).append("\n\n");
        		success = false;
        	}
        }
        return success;
    }

	//Accessor:
	/**
	 * Gets the workflow.
	 *
	 * @return the workflow
	 */
	public Workflow getWorkflow() {
		return workflow;
	}

	/**
	 * Sets the workflow.
	 *
	 * @param workflow the new workflow
	 */
	public void setWorkflow(Workflow workflow) {
		this.workflow = workflow;
	}

	/**
	 * Checks if is empty, i.e. no DataTreeNode items in the DataTree.
	 *
	 * @return true, if is empty
	 */
	public boolean isEmpty() {
		// Only the top-level children of the tree are counted.
		if(dataTree.getNumChildren() == 0) return true;
		return false;
	}
	
	public String getCreatedByUser() {
		return createdByUser;
	}

	public Instant getCreatedTime() {
		return createdTime;
	}

	/**
	 * Size is reported as bytes divided by 1E6, so 2,500,000 bytes shows as 2.5 MB. A blank
	 * filename or a missing file gives the "not saved" line instead.
	 */
	public String printInfo() {
		StringBuilder info =  new StringBuilder();
		info.append("Project name:\t").append(Utils.stripFilename(filename)).append("\nCreated by:\t").append(createdByUser).append("\nCreated time:\t").append(createdTime);
		info.append("\nFile format:\tv").append(currentFileVersion).append("\nTotal items:\t").append(dataTree.countNodes());
		info.append("\nWorkflow actions:\t").append(workflow.getNumActions());
		File file = new File(filename);
		if(!filename.isBlank() && file.exists()){
			info.append("\nLocation:\t").append(Utils.getPath(filename)).append("\nSize on disk:\t").append((float) file.length() / 1E6);
			info.append(" MB\nLast modified:\t").append(Instant.ofEpochMilli(file.lastModified()).toString());
		}else{
			info.append("\nProject is not saved to disk!");
		}
		return info.toString();
	}

	/**
	 * The other project's root nodes are passed to addChild as the same objects, not copies, under
	 * a new folder titled with its stripped filename. dataTree.repackIDs runs once after all of
	 * them are attached.
	 */
	public DataTreeNode appendProject(Project newProject){
		DataTreeNode newProjectFolder = addFolder(Utils.stripFilename(newProject.filename));
		for(DataTreeNode rootNode : newProject.dataTree.getChildren()){
			newProjectFolder.addChild(rootNode);
		}
		dataTree.repackIDs();
		return newProjectFolder;
	}

	/**
	 * The uploader is created lazily on first request and is serialized with the project from then
	 * on.
	 */
	public ELNUploader getCreateELNUploader(){
		if(elnUploader == null){
			elnUploader = new ELNUploader();
		}
		return elnUploader;
	}

	/**
	 * Returns the previous value for the name, or null if the name was not set.
	 */
	public String storeVariable(String name, String value){
		return variables.put(name, value);
	}

	/**
	 * The value must be non-null, because toString is called on it.
	 */
	public String storeVariable(String name, Object value){
		return variables.put(name, value.toString());
	}

	public void clearVariables(){
		variables.clear();
	}

	public String getVariable(String name){
		return variables.get(name);
	}

	/**
	 * Each stored variable replaces every %VAR[name] token in the text, so T = "300" turns "Temp
	 * %VAR[T] K" into "Temp 300 K". Tokens for unknown names are left unchanged. HashMap order is
	 * unspecified, so a value that itself contains a token may or may not be expanded.
	 */
	public String evaluateVariables(String text){
		for(String variable : variables.keySet()){
			// names and values are substituted literally, not as regex syntax
			String value = getVariable(variable);
			// Without quoting, a $ or backslash in a value such as "$5" would be read as a group
			// reference.
			if(value != null) value = Matcher.quoteReplacement(value);
			text = text.replaceAll("%VAR\\["+Pattern.quote(variable)+"\\]", value);
		}
		return text;
	}

	public String evaluate(String text, DataFrame df){
		text = evaluateVariables(text);

		// Variables are substituted first; a null frame skips the frame-specific step.
		if(df != null) text = df.getSubstitutedString(text);
		return text;
	}

	public String evaluate(String text, ColumnMetaData col){
		text = evaluateVariables(text);

		if(col != null) text = col.getSubstitutedString(text);
		return text;
	}

	public String evaluateAndParse(String text, ColumnMetaData col){
		return Expression.tryParseString(evaluate(text, col));
	}

	public String evaluateAndParse(String text, DataFrame df){
		return Expression.tryParseString(evaluate(text, df));
	}

	public String evaluateAndParse(String text, DataTreeNode dfNode){
		DataFrame df = null;
		// A null node, or one that is not a data frame, is evaluated with no frame.
		if(dfNode != null && dfNode.isDataFrame()) df = dfNode.getDataFrame();
		return evaluateAndParse(text, df);
	}

	/**
	 * Row 0 holds the names and row 1 the values, matched by column index in HashMap iteration
	 * order. An empty map gives two zero-length rows.
	 */
	public String[][] getVariables(){
		String[][] data = new String[2][variables.size()];
		int i = 0;
		for(String variable : variables.keySet()){
			data[0][i] = variable;
			data[1][i++] = getVariable(variable);
		}
		return data;
	}
}
