package com.bribemex.edelweiss.workflow;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.NonCriticalException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.ProcessingDialog;
import com.bribemex.edelweiss.workflow.table.DataLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Abstract superclass for anything doable within Edelweiss workflows. Since actions can be edited and repeated, the
 * input and output nodes are stored. When an Action is initiated automatically, the input and column selection
 * can be taken from the GUI before performing it. When reading Actions from file, there's the
 * {@link Action#initAfterRead(Project)} method to call after reading.
 */
public abstract class Action implements Serializable
{
	/**
	 * Changing this value makes previously saved actions unreadable by Java serialization.
	 */
	private static final long serialVersionUID = -7570138661636772230L;
	
	/** 
	 * The default type for a created node: what to show after creating an action.
	 */
	public enum Show {
		/** Explicitly remain wherever we are. No exceptions to this. **/
		NONE,
		/** Do what the action does: do nothing or plot as usual. **/
		NOTHING,
		/** Show what auto-show would show. **/
		NODE_DEFAULT,
		/** Show the main data tab. **/
		TABLE_DATA,
		/** Show meta data format. **/
		TABLE_META,
		/** Show table info. **/
		TABLE_INFO,
		/** Show code tab. **/
		CODE_PLOT,
		/** Show HTML view. **/
		HTML,
		/** Show URL. **/
		URL
	}
	
	/** Does this action influence the GUI and treenode icons? */
	protected boolean updateGUI;
	/** Does this action ask for multiselect? */
	protected boolean askMultiSelect;
	/** Does this action open a dialog on import? */
	protected boolean editOnImport;
	/** Is this a greedy input action that affects all the related dataframes? */
	protected boolean greedyInput;
	/** Does this action take main tree node selection into consideration? */
	protected boolean takeNodeSelection;
	/** Does this action take column selection into consideration? */
	protected boolean takeColumnSelection;
	/** Depending on the type of action, the id is used for displaying icons. */
	protected Icons.ID iconID;
	/** The workflow this action belongs to. **/
	protected transient Workflow workflow;
	/** Input list for performing all actions again. */
	protected ArrayList<DataTreeNode> input;
	/** Output list for staying informed about what has happened. */
	protected ArrayList<DataTreeNode> output;
	/** Type of mode to show on creation. **/
	protected Show showMode;
	
	/** History of created and edited steps. **/
	private ArrayList<Event> history;
	
	/** Shell object reference for all intents and purposes. **/
	protected static transient Shell shell;
	/** Display object reference for all intents and purposes. **/
	protected static transient Display display;
	
	/**
	 * Constructs a new action of a particular type. The default for showMode is {@link Show#NODE_DEFAULT}.
	 * 
	 * @param id The id of the action icon in the GUI.
	 * @param workflow The associated workflow where the action is created.
	 */
	public Action(Workflow workflow, Icons.ID id) { this(workflow, id, Show.NODE_DEFAULT); }
	
	/**
	 * Constructs a new action of a particular type.
	 * 
	 * @param id The id of the action icon in the GUI.
	 * @param workflow The associated workflow where the action is created.
	 */
	public Action(Workflow workflow, Icons.ID id, Show mode)
	{
		// Defaults are applied first so that the three setters below override them.
		initDefaultSettings();
		setWorkflow(workflow);
		setIcon(id);
		setShowMode(mode);
	}
	
	/**
	 * Constructs a shallow copy of an action.
	 * @param other
	 */
	public Action(Action other)
	{
		// The copy is shallow. The input list is copied, but output and history are the same list
		// objects as in other, so events added to either action appear in both.
		copyFrom(other);
	}
	
	/**
	 * Create a copy of anything of this type.
	 * @return A new Action object copied from this one.
	 */
	public abstract Action copy();
	
	protected void copyFrom(Action other)
	{
		// A null source gives the same state as a new action with no workflow and Icons.ID.NONE.
		if (other == null) {
			// nothing to copy from, fall back to the defaults
			initDefaultSettings();
		} else {
			setAskMultiSelect(other.askMultiSelect);
			setUpdateGUI(other.updateGUI);
		    setEditOnImport(other.editOnImport);
		    setGreedyInput(other.greedyInput);
		    setTakeColumnSelection(other.takeColumnSelection);
		    setTakeNodeSelection(other.takeNodeSelection);
			setIcon(other.iconID);
			copyInput(other.input);
			output = other.output;
			setWorkflow(other.workflow);
			setShowMode(other.showMode);
			history = other.history;
		}
	}
	
	private void initDefaultSettings()
	{
		// askMultiSelect is the only flag that defaults to true.
		setAskMultiSelect(true);
		setUpdateGUI(false);
		setEditOnImport(false);
		setGreedyInput(false);
		setTakeColumnSelection(false);
	    setTakeNodeSelection(false);
		setIcon(Icons.ID.NONE);
		input = null;
		output = null;
		setWorkflow(null);
		setShowMode(Show.NODE_DEFAULT);
		history = null;
	}
	
	/**
	 * Initialize default settings before the user sees anything related to the action. Nothing to be done by default.
	 */
	public void initDefault() {}
	
	/**
	 * Open a dialog for editing. The return value is only used when editing on import; for others it's just because
	 * of the inheritance.
	 * @return True if the dialog was successfully closed (OK), false otherwise (Cancel).
	 */
	public boolean edit() throws EdelweissException
	{
		// The edit event is recorded only once addCreateEvent has created the history. Returning
		// true lets editOnImport proceed when a subclass has no dialog.
		addEditEvent();
		return true;
	}
	
	/**
	 * Reload the data for this action and use the possibly updated settings and input dataframe to perform it
	 * all again.
	 * @throws EdelweissException if the action cannot be performed.
	 */
	public void reloadAndPerform() throws EdelweissException
	{
		// Reloading must come first, because performAll iterates over whatever input holds
		// afterwards. Nodes that fail to reload are not performed.
		reloadInput(); // reload input from origins
		performAll(); // perform for all input
	}
	
	/**
	 * Store the selected nodes for automation. Just pass over as input by default.
	 * @param nodeSelection The selected nodes.
	 */
	protected void storeInputForAutomation(ArrayList<DataTreeNode> nodeSelection)
	{
		// nodeSelection must not be null. It is stored by reference, not copied.
		Message.log(Message.Type.VERBOSE, "storeInputForAutomation, n=" + nodeSelection.size());
		storeInput(nodeSelection);
	}
	
	/**
	 * Initiate the columns for automation. Nothing to be done by default.
	 * @param currentNode The node in question.
	 * @param columnSelection The indices of the columns selected in the GUI.
	 */
	protected void setColumnsForAutomation(DataTreeNode currentNode, int[] columnSelection) throws EdelweissException {}
	
	/**
	 * Take all the related dataframes as input.
	 */
	protected void storeGreedyInput()
	{
	    // This builds on the current input, so it must run after any node selection has been
	    // stored.
	    storeInput(getGreedy(input));
	}
	
	protected ArrayList<DataTreeNode> getGreedy(ArrayList<DataTreeNode> nodes)
	{
	    ArrayList<DataTreeNode> greedyNodes = new ArrayList<>();
	    // nodes must be non-null and each node must have an origin. The result keeps first-seen
	    // order and drops duplicates by equals. For example, two inputs from the same origin yield
	    // that origin's outputs once.
	    for(DataTreeNode node : nodes) {
	        for(DataTreeNode outputNode : node.getOrigin().getOutput()) {
	            if(!greedyNodes.contains(outputNode))
	                greedyNodes.add(outputNode);
	        }
	    }
	    return greedyNodes;
	}
	
	/**
	 * Reload the data for this action and use the possibly updated settings and input dataframe to perform it
	 * all again.
	 * @param nodeSelection The nodes selected in the main tree viewer during automation.
	 * @param currentNode The currently selected node.
	 * @param columnSelection The indices of the columns selected in the GUI.
	 * @return False if the action was cancelled, otherwise true.
	 * @throws EdelweissException if the action cannot be performed.
	 */
	public boolean reloadAndPerformAutomation(ArrayList<DataTreeNode> nodeSelection, DataTreeNode currentNode, int[] columnSelection) throws EdelweissException
	{
		// Order matters: the node selection replaces input, greedy expansion then widens it, and
		// columns are set on the final input. On cancel the changed input stays, but nothing is
		// performed and output is untouched.
		if(takeNodeSelection) storeInputForAutomation(nodeSelection); // set the selected nodes as input
		if(greedyInput) storeGreedyInput(); // take all related dataframes as input
		if(takeColumnSelection) setColumnsForAutomation(currentNode, columnSelection); // set the column selection based on the GUI
		if(editOnImport && !edit()) return false; // open the dialog
		reloadAndPerform(); // all nodes
		return true;
	}
	
	/**
	 * Perform an action once for each node in the input.
	 * @throws EdelweissException if the output cannot be computed.
	 */
	public void performAll() throws EdelweissException
	{
		// Output is rebuilt from scratch, and input must be non-null. Null results from performOne
		// are skipped, and origins are numbered only after all nodes are done.
		resetOutput();
    	for(DataTreeNode node : input)
    		addOutput(performOne(node));
    	updateOutputOrigin();
    	// If print throws, performAll fails even though the output is already stored.
    	Message.log(Message.Type.INFO, print());
	}
	
	/**
	 * Perform an action once for a certain node. Usually just one node is returned when one node is taken as input.
	 * @param inputNode The input node.
	 * @return The new node(s) created.
	 * @throws EdelweissException If the output couldn't be created.
	 */
	protected abstract ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws EdelweissException;
	
	/**
	 * Print out a summary of the action in English.
	 * @return The somewhat describable sentence.
	 */
	public abstract String print() throws EdelweissException;
	
	/**
	 * What to repeat for.
	 * @return The item(s) which the action concerns.
	 */
	public abstract String inputDescription();
	
	/**
	 * Create string representation of this Action.
	 */
	@Override
	public String toString()
	{
		try {
			return print();
		} catch(EdelweissException e) {
			Message.logError(e, "Couldn't print action.");
			// Falling back to the verb means toString never throws.
			return verb();
		}
	}
	
	/**
	 * Get the icon related to the action. Using SWT Image method.
	 * @return The icon for this Action.
	 */
	public Image getIcon() { return Icons.get(iconID); }
	
    /**
     * Sets the icon, referring to an enumerated image resource used in the GUI.
     */
    public void setIcon(Icons.ID id) { iconID = id; }
    
    /**
     * Get the associated workflow.
     * @return The associated workflow where the action was created.
     */
    public Workflow getWorkflow() { return workflow; }
    
    /**
     * Set the associated workflow.
     * @param workflow The workflow where the action was created.
     */
    public void setWorkflow(Workflow workflow) { this.workflow = workflow; }
    
    /**
     * Does the action want a warning message with the possibility to repeat for all the selected objects, if they
     * are more than one?
     * @return True or false.
     */
    public boolean shouldAskMultiSelect() { return askMultiSelect; }
    
    /**
     * Set whether a warning message is asked before proceeding, if multiple objects are affected.
     * @param allowMultiSelect
     */
    protected void setAskMultiSelect(boolean allowMultiSelect) { this.askMultiSelect = allowMultiSelect; }
    
    /**
     * Does this iteration of the action update the editing dialog and redraw the dataframe and/or plot in GUI?
     * @return True or false.
     */
    public boolean shouldUpdateGUI() { return updateGUI; }
    
    /**
     * Set this iteration of the action to update the editing dialog and redraw the dataframe and/or plot in GUI?
     */
    protected void setUpdateGUI(boolean updateGUI) { this.updateGUI = updateGUI; }
    
    /**
     * Should editing automatically be opened when importing and missing parameters would previously be asked for?
     * @return True or false.
     */
    public boolean shouldEditOnImport() { return editOnImport; }
    
    /**
     * Sets whether editing automatically be opened when importing and missing parameters would previously be asked for.
     * This will only work if {@link Action#edit()} is implemented and a corresponding dialog exists.
     */
    public void setEditOnImport(boolean editOnImport) { this.editOnImport = editOnImport; }
    
    /**
     * Is this a greedy action? Should it take all the related dataframes as input?
     * @return True or false.
     */
    public boolean isGreedyInput() { return greedyInput; }
    
    /**
     * Set whether an action is greedy or not. If an action is greedy, it will take all the related dataframes as input.
     * @param greedyInput
     */
    public void setGreedyInput(boolean greedyInput) { this.greedyInput = greedyInput; }
    
    /**
     * Does this action process the currently selected node(s) from the main tree viewer?
     * @return True or false.
     */
    public boolean shouldTakeNodeSelection() { return takeNodeSelection; }
    
    /**
     * Set whether this action uses the currently selected node(s) from the main tree viewer.
     */
    public void setTakeNodeSelection(boolean takeNodeSelection) { this.takeNodeSelection = takeNodeSelection; }
    
    /**
     * Is this a column action that uses selection and its source as input?
     * @return True or false.
     */
    public boolean shouldTakeColumnSelection() { return takeColumnSelection; }
    
    /**
     * Set whether this is a column action that uses selection and its source as input?
     */
    public void setTakeColumnSelection(boolean takeColumnSelection) { this.takeColumnSelection = takeColumnSelection; }
    
    /**
     * Get the mode to show on creation.
     */
    public Show getShowMode() { return showMode; }
    
    /**
     * Set the mode to show on creation.
     */
    protected void setShowMode(Show showMode) { this.showMode = showMode; }
    
    /**
     * Get the output dataframe.
     */
    public ArrayList<DataTreeNode> getOutput() { return output; }
    
    /**
     * Get an output dataframe.
     * @param idx The index of the dataframe.
     * @return The output dataframe.
     */
    public DataTreeNode getOutput(int idx)
    {
    	// Missing or out-of-range output returns null rather than throwing.
    	if(output != null && idx >= 0 && idx < output.size())
    		return output.get(idx);
    	else
    		return null;
    }
    
    /**
     * Get the first output dataframe.
     */
    public DataTreeNode getFirstOutput() { return getOutput(0); }
    
    public DataTreeNode getLastOutput()
    {
        // Empty output asks for index -1, which also returns null.
        if(output == null) return null;
        else return getOutput(output.size()-1);
    }
    
    /**
     * Get a node as a list. The list is always of length one, but in the case of a null node given as input, empty.
     * @param node The node to be in the list.
     * @return The node as a one-element list.
     */
    public static ArrayList<DataTreeNode> toList(DataTreeNode node)
    {
        ArrayList<DataTreeNode> nodeList = new ArrayList<>();
        // This always returns a new mutable list, so callers may add to it.
        if(node != null) nodeList.add(node);
        return nodeList;
    }
    
    /**
     * Store output with a single node.
     * @param outputNode The output node.
     */
    protected void storeOutput(DataTreeNode outputNode)
    { storeOutput(toList(outputNode)); }
    
    /**
     * Store output.
     * @param outputNodes The list of output.
     */
    protected void storeOutput(ArrayList<DataTreeNode> outputNodes)
	{
		// The list is kept by reference, so later changes by the caller affect this action's
		// output.
		output = outputNodes;
		updateOutputOrigin();
	}
    
    public void updateOutputOrigin()
    {
        if(output != null) {
            for(int i = 0; i < output.size(); ++i) {
                DataTreeNode outputNode = output.get(i);
                // Each node records this action and its position, which redirectInput reads back
                // through getOriginOutputIndex. Null entries are not allowed.
                outputNode.setOrigin(this, i);
            }
        }
    }
    
    /**
     * Reset output.
     */
    protected void resetOutput() { output = new ArrayList<>(); }
    
    /**
     * Add the output dataframe.
     * @param outputNode The dataframe to be added.
     */
    public void addOutput(DataTreeNode outputNode)
    { if(outputNode != null) output.add(outputNode); }
    
    /**
     * Add the output dataframe.
     * @param outputNodes The list of dataframes to be added.
     */
    public void addOutput(ArrayList<DataTreeNode> outputNodes)
    { if(outputNodes != null) output.addAll(outputNodes); }
    
    /**
     * Reloads the input nodes from their origins. Nodes that cannot be reloaded are left out with a warning.
     */
    protected void reloadInput()
    {
    	// With no input, input stays null rather than becoming empty.
    	if(input==null) return;
    	ArrayList<DataTreeNode> reloadedInput = new ArrayList<>();
    	for(DataTreeNode inputNode : input) {
    		if(inputNode != null) {
    			// addReloadedFromOrigin appends to reloadedInput. Null entries and nodes that fail
    			// to reload are dropped, so input can shrink.
    			if(inputNode.addReloadedFromOrigin(reloadedInput))
    				Message.log(Message.Type.VERBOSE, "Reloaded node \"" + inputNode.getTitle() + "\" from origin for " + verb() + ".");
    			else
    				Message.logWarning("Cannot reload node \"" + inputNode.getTitle() + "\" from origin for " + verb() + "!");
    		}
    	}
        storeInput(reloadedInput);
    }
    
    /**
     * Get the input dataframes in the list.
     * @return The input list of dataframes.
     */
    public ArrayList<DataTreeNode> getInput() { return input; }
    
    /**
     * Get an input dataframe.
     * @param idx The index of the dataframe.
     * @return The input dataframe.
     */
    public DataTreeNode getInput(int idx)
    {
    	if(input != null && idx >= 0 && idx < input.size())
    		return input.get(idx);
    	else
    		return null;
    }
    
    /**
     * Get the first input dataframe.
     */
    public DataTreeNode getFirstInput() { return getInput(0); }
    
    /**
     * Store a single global input dataframe.
     * @param inputNode The dataframe.
     */
    public void storeInput(DataTreeNode inputNode)
    { storeInput(toList(inputNode)); }
    
    /**
     * Store global input dataframes.
     * @param inputNodes The input list of dataframes.
     */
    public void storeInput(ArrayList<DataTreeNode> inputNodes)
    { input = inputNodes; }
    
    /**
     * Copy global input dataframes into a new list. The nodes themselves are not copied.
     */
    public void copyInput(ArrayList<DataTreeNode> inputNodes)
    {
        // This makes a new list holding the same node objects, so later list changes in either
        // action stay separate.
        if(inputNodes == null) {
            input = null;
        } else {
            input = new ArrayList<>();
            input.addAll(inputNodes);
        }
    }
    
    /**
     * Set input and column selection when performing the action using automation.
     */
    public void setInputAndColumnsFrom(Action other)
    {
        // This shares other's list by reference, so later additions to either list show in both.
        storeInput(other.input);
    }
    
    /**
     * Add an input dataframe. 
     * @param inputNode The dataframe to add.
     */
    public void addInput(DataTreeNode inputNode)
    { if(inputNode != null) input.add(inputNode); }
    
    /**
     * Add an input dataframe. 
     * @param inputNode The dataframe to add.
     */
    public boolean addInput(int idx, DataTreeNode inputNode)
    { 
    	// An idx equal to size is rejected, so this can insert but never append. input must be
    	// non-null.
    	if(inputNode != null && (idx >= 0 && idx < input.size())) {
    		input.add(idx, inputNode); 
    		return true;
    	}
    	return false;
	}
    
    /**
     * Add several input dataframes.
     */
    public void addInput(ArrayList<DataTreeNode> inputNodes)
    { if(inputNodes != null) input.addAll(inputNodes); }
    
    /**
     * Update the first input node.
     * @param node The new node.
     * @return True if the node was updated or stored, otherwise false.
     */
    public boolean updateFirstInput(DataTreeNode node) { return updateInput(0, node); }
    
    /**
     * Update an input node. Replaces a particular index in the list with the given node and removes the node's
     * previous occurrence from the list.
     * @param idx The idx of the input node.
     * @param node The dataframe to use instead.
     * @return True if the node was updated or stored, otherwise false.
     */
    public boolean updateInput(int idx, DataTreeNode node)
    {
	    // With no input yet, the node becomes the only input whatever idx is. True is returned
	    // even for a null node, which leaves input empty.
	    if(input == null || input.isEmpty())
	    	storeInput(node);
	    else {
	    	// This comparison uses identity, while indexOf below uses equals.
	    	if(node == getInput(idx)) {
	    		return false; // just return without updating if the node isn't different
	    	} else {
	    		// The old position is read before the set. Example: [A, B, C] with updateInput(0,
	    		// C) gives [C, B, C] after the set, then [C, B] after removing index 2.
	    		int existingIdx = input.indexOf(node);
		      	if(!setInput(idx, node)) return false;
		      	else if(existingIdx >= 0) input.remove(existingIdx);
	    	}
	    }
	    return true;
    }
    
    /**
     * Set an input node.
     * @param idx The idx of the input node.
     * @param node The dataframe to be set input.
     * @return True if successful, false if the given index isn't among input nodes.
     */
    private boolean setInput(int idx, DataTreeNode node)
    {
    	if(idx >= 0 && idx < input.size()) {
    		input.set(idx, node);
    		return true;
    	} else {
    		return false;
    	}
	}
    
    /**
     * Create empty input list.
     */
    protected void resetInput() { input = new ArrayList<>(); }
    
    /**
     * Get the main verb representing the action.
     */
    protected String verb() { return "action"; }
    
    /**
     * A message title to be used if asking for repeat if applied for multiple data frames.
     */
    public String getRepeatMessageTitle() { return "Repeat " + verb() + " for multiple items?"; }
	
	/**
	 * A message to ask whether to repeat, if applied for multiple data frames.
	 */
	public String getRepeatMessage() { return "There are multiple items selected in the data tree. "
			+ "Would you like to repeat the " + verb() + " for all the selected items?"; }
	
	/**
	 * Get HTML or URL as a string for HTML view. None by default.
	 * @return A string containing the HTML code for rendering, i.e. the HTML document as a string.
	 */
	public String getHTMLorURL() { return null; }
	
    /**
     * Set up the shell and display. When initiating Actions without GUI, especially while reading from files, it is
     * required to initiate the shell and the display.
     * @param shell The Main Edelweiss shell.
     * @param display The Main Edelweiss display.
     */
    public static void setShellAndDisplay(Shell shell, Display display) 
    {
    	Action.shell = shell; 
    	Action.display = display;
    }
    
    /**
     * See if a data tree node is a dataframe or not.
     * @param node The data tree node.
     * @return See if a data tree node is a dataframe or not.
     */
    protected static boolean isDataFrame(DataTreeNode node)
    {
    	// Null-safe: a null node is simply not a dataframe.
    	if (node != null && node.isDataFrame()) return true;
    	else return false;
    }

    /**
     * Get the dataframe of a node or null if it isn't a dataframe.
     * @param node The node with or without a dataframe inside.
     * @return The dataframe inside the node, or null if there isn't one.
     */
    protected static DataFrame getDataFrame(DataTreeNode node)
    {
    	if(isDataFrame(node)) return node.getDataFrame();
    	else return null;
    }
    
    /**
     * Wait for a dataframe buffer to appear, showing a blocking message dialog with an abort button.
     * @param nodes Several data frame nodes.
     * @return False if one of the nodes isn't a dataframe, otherwise true.
     * @throws NonCriticalException if the process should abort.
     */
    protected static boolean waitForDataFrameBuffers(DataTreeNode... nodes) throws NonCriticalException
    {
    	for(DataTreeNode node : nodes) {
    		if(!waitForDataFrameBuffer(node))
    			return false;
    	}
    	return true;
    }
    
    /**
     * Wait for the input dataframe buffers before processing.
     * @return False if one of the input nodes isn't a dataframe, otherwise true.
     * @throws NonCriticalException if the process should abort.
     */
    protected boolean waitForInputDataFrameBuffers() throws NonCriticalException
    {
    	// The loop stops at the first node that isn't a dataframe, and earlier nodes have already
    	// been waited for. input must be non-null.
    	for(DataTreeNode node : input) {
    		if(!waitForDataFrameBuffer(node))
    			return false;
    	}
    	return true;
    }
    
    /**
     * Wait for a dataframe buffer to appear, showing a blocking message dialog with an abort button.
     * @return False if the node isn't a dataframe, otherwise true.
     * @throws NonCriticalException if the process should abort.
     */
    protected static boolean waitForDataFrameBuffer(DataTreeNode node) throws NonCriticalException
    {
    	if(node==null || !node.isDataFrame())
    		return false;
    	
    	DataFrame df = node.getDataFrame();
    	DataLoader loader = df.getDataLoader();
    	
    	// check that waiting is necessary
    	if(df.hasBuffer() || loader==null || !loader.isBufferingOngoing()) {
    		Message.log(Message.Type.VERBOSE, "No need to wait for dataframe buffer:");
    		// The conditions are read again here and may have changed since the test above; that
    		// is the only way the last branch is reached.
    		if(df.hasBuffer())
    			Message.log(Message.Type.VERBOSE, "\tDataframe already has buffer.");
    		else if(loader==null)
    			Message.log(Message.Type.VERBOSE, "\tData loader is null.");
    		else if(!loader.isBufferingOngoing())
    			Message.log(Message.Type.VERBOSE, "\tData loader is not buffering: " + loader);
    		else
    			Message.log(Message.Type.VERBOSE, "\tData loader probably just started buffering!");
    		return true;
    	}
    	
    	Message.log(Message.Type.VERBOSE, "Waiting for dataframe buffer...");
    	
    	// This requires the shell and display from setShellAndDisplay, which the dialog and the
    	// async calls below use.
    	ProcessingDialog pd = new ProcessingDialog(shell, "Buffering", "Buffering data in table " + df.getTitle() + "...", Icons.ID.TABLE);
        ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor();
		// The task polls once a second, after a one-second delay, on its own thread. The dialog is
		// therefore closed through display, and every exit path shuts the executor down to stop
		// later runs.
		exec.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				try {
					Message.log(Message.Type.VERBOSE, "Checking for buffer...");
					if(df.hasBuffer()) {
						Message.log(Message.Type.VERBOSE, "Buffer has appeared, continuing...");
						exec.shutdown();
						pd.closeAsync(display);
					}
				} catch(Exception e) {
	            	// Any polling error is reported and ends both the polling and the dialog.
	            	Message.showAndLogErrorAsync(display, shell, e, "An error occurred while waiting for data buffering.");
					exec.shutdown();
					pd.closeAsync(display);
	            }
			}
		}, 1, 1, TimeUnit.SECONDS);
		
		// block until the buffer appears or the user aborts
		if(pd.open()) {
			// A true result from open means the user aborted. The executor is stopped so that
			// polling does not outlive the dialog.
			exec.shutdown();
			throw new NonCriticalException("Waiting for data buffering was aborted.");
		}
		
		return true;
    }
    
    /**
     * Add a create event to history.
     */
    public void addCreateEvent()
	{
		// Only the first call creates the history, so edits and comments made before it are
		// silently dropped.
		if(history == null) {
			history = new ArrayList<>();
			history.add(new Event(Event.Type.CREATE, this));
		}
	}
    
    /**
     * Add an edit event to history.
     */
    public void addEditEvent()
	{ if(history != null) history.add(new Event(Event.Type.EDIT, this)); }
    
    /**
     * Add a comment event to history.
     */
    public void addComment(String comment)
	{ if(history != null) history.add(new Event(comment, this)); }
    
    /**
     * Get the action history based on logged events.
     */
    public ArrayList<Event> getHistory()
    {
    	// The empty list is not stored, so adding to it changes nothing.
    	if(history == null)
    		return new ArrayList<Event>();
    	else
    		return history;
    }
    
    /**
     * Initiate the action after reading from a serialized file.
     * @param p The project of the file, useful for finding file locations in case of need.
     */
    public void initAfterRead(Project p) {}
    
    /**
     * Register this action as the replacement of another one and redirect the input nodes whose origin has a
     * replacement in the map.
     * @param oldAction The action replaced by this one.
     * @param actionMap Map to be used for redirection.
     */
    public void redirectInput(Action oldAction, HashMap<Action, Action> actionMap)
    {
    	// The mapping is registered before the loop, so inputs produced by oldAction itself are
    	// redirected to this action.
    	actionMap.put(oldAction, this);
    	
    	if (input == null) return;
    	
    	for(int i = 0; i < input.size(); ++i) {
    		DataTreeNode inputNode = input.get(i);
    		// Every input node must be non-null. Origins that are not in the map are left alone.
    		Action origin = inputNode.getOrigin();
    		if(actionMap.containsKey(origin)) {
    			// there's a redirection for this input node
    			Action redirectedOrigin = actionMap.get(origin);
    			int originOutputIdx = inputNode.getOriginOutputIndex();
    			input.remove(i);
    			// The replacement is a new node that points at the redirected action with the same
    			// output index, and it keeps the list position.
    			input.add(i, new DataTreeNode(redirectedOrigin, originOutputIdx));
    		}
    	}
	}
}
